/*
 * Exports the HVI fibre test results tied to one invoice number as a space-separated text file on
 * the server's disk. doAction reads the NUNOTA parameter and picks an output path. gerarArquivo
 * then runs one native query and builds a header line plus one CRLF-terminated line per bale.
 * convertTextoToFile hands that text to criaArquivo, which recreates the file, and then to
 * escreveArquivo, which writes it. The outcome text, either success or the exception message, is
 * always returned to the caller through setMensagemRetorno.
 */
package br.com.meldaria.acoestbm.extensions;

import br.com.meldaria.extensions.actionbutton.AcaoRotinaJava;
import br.com.meldaria.extensions.actionbutton.ContextoAcao;
import br.com.meldaria.extensions.actionbutton.QueryExecutor;
import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.modelcore.MGEModelException;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;

import java.io.File;
import java.io.FileWriter;
import java.io.InputStream;
import java.math.BigDecimal;

public class AcaoGerarArquivoTxtHVI implements AcaoRotinaJava
{
	
	/**
	 * Collects the text shown to the user when the action ends. It is only appended to and never
	 * cleared, so repeated doAction calls on the same instance keep adding to it.
	 */
	private StringBuffer mensagem = new StringBuffer();
	
	/* (non-Javadoc)
	 * @see br.com.meldaria.extensions.actionbutton.AcaoRotinaJava#doAction(br.com.meldaria.extensions.actionbutton.ContextoAcao)
	 */
	@Override
	public void doAction(ContextoAcao contexto) throws Exception {
		
		String usuarioPortal = contexto.getUsuarioLogado().toString();
		
		try {
			
			// The invoice number is read as text here and parsed as a BigDecimal later in
			// gerarArquivo, so a non-numeric value fails there and its message reaches the user.
			String nunota = contexto.getParam("NUNOTA").toString();
			// The check looks at the whole text of all system properties, not only the OS name. If
			// any property contains "Linux", the file goes under /home/mgeweb, otherwise to the
			// filesystem root; for NUNOTA 123 that gives NF_123.
			String nomeServidor = System.getProperties().toString();
			String arqSaida = null;
			if(nomeServidor.contains("Linux")) {
				//Servidor
				arqSaida = File.separator+"home"+File.separator+"mgeweb"+File.separator+"NF"+ "_"+ nunota;
			}else {
				//Local
				arqSaida = File.separator+"NF"+ "_"+ nunota;
			}
			
			String textoArquivo = gerarArquivo(contexto,nunota);
			System.out.println(textoArquivo);
			// The extension is added only here, so the final name is NF_<nunota>.txt.
			convertTextoToFile(textoArquivo, contexto, arqSaida + ".txt");
			mensagem.append("Processo finalizado com sucesso");
			
		}catch(Exception e){
			mensagem.append(e.getMessage());
			// The success text is never appended if any earlier step fails, so the message holds
			// either the success text or the failure text.
			MGEModelException.throwMe(e);
		}finally {
			// This runs on both success and failure, so the caller always receives the accumulated
			// message.
			contexto.setMensagemRetorno(mensagem.toString());	
		}
	}
	
	/**
	 * Builds the whole file in memory and closes the JDBC session from the DWF facade in the
	 * finally block, whether the query succeeds or fails.
	 */
	private String gerarArquivo(ContextoAcao contexto, String nunota) throws MGEModelException {

		EntityFacade dwf = EntityFacadeFactory.getDWFFacade();
		JdbcWrapper jdbc = dwf.getJdbcWrapper();
		byte[] conteudoTxt = null;
		InputStream in = null;
		StringBuffer texto = new StringBuffer();
		
		String enter = "\r\n";
		String space = " ";
		
		// The header's column order must match the append order in the loop below, or the file's
		// columns will be mislabeled.
		String header = "Fardo Tipo SCI Tr Area Cnt Len Unf SFI" +
						" Str Elg Mic Mat Rd +b CSP CG Comercial RC"; 

		texto.append(header);
		texto.append(enter);
		
		try {

			QueryExecutor queryPerdcomp = contexto.getQuery();
			String sqlPerdcomp = " SELECT HTD.ID FARDO, ";
			sqlPerdcomp = sqlPerdcomp + "              TRIM(HTD.GRADE) TIPO, ";
			sqlPerdcomp = sqlPerdcomp + "              ROUND((-414.67 + (2.9 * HTD.STRENGTH) - (9.32 * HTD.MICRONAIRE) + ";
			sqlPerdcomp = sqlPerdcomp + "                   (1.94 * HTD.LENGTH) + (4.74 * HTD.UNIFORMITY) + ";
			sqlPerdcomp = sqlPerdcomp + "                   (0.65 * HTD.RD)) + (0.36 * HTD.B)) SCI, ";
			sqlPerdcomp = sqlPerdcomp + "              HTD.TRASH_CODE TR, ";
			sqlPerdcomp = sqlPerdcomp + "              HTD.TRASH_AREA AREA, ";
			sqlPerdcomp = sqlPerdcomp + "              HTD.TRASH_PARTICLE_COUNT CNT, ";
			sqlPerdcomp = sqlPerdcomp + "              ROUND(HTD.LENGTH,2) LEN, ";
			sqlPerdcomp = sqlPerdcomp + "              HTD.UNIFORMITY UNF, ";
			sqlPerdcomp = sqlPerdcomp + "              HTD.SHORT_FIBER_INDEX SFI, ";
			sqlPerdcomp = sqlPerdcomp + "              HTD.STRENGTH STR, ";
			sqlPerdcomp = sqlPerdcomp + "              HTD.ELONGATION ELG, ";
			sqlPerdcomp = sqlPerdcomp + "              HTD.MICRONAIRE MIC, ";
			sqlPerdcomp = sqlPerdcomp + "              HTD.MATURITY MAT, ";
			sqlPerdcomp = sqlPerdcomp + "              HTD.RD, ";
			sqlPerdcomp = sqlPerdcomp + "              HTD.B,  ";
			sqlPerdcomp = sqlPerdcomp + "              ROUND(-741.08 + 8.24 * HTD.STRENGTH - 97.8 * HTD.MICRONAIRE + ";
			sqlPerdcomp = sqlPerdcomp + "                    33.5 * HTD.LENGTH + 15.2 * HTD.UNIFORMITY + 14.84 * HTD.RD - ";
			sqlPerdcomp = sqlPerdcomp + "                    27.87 * HTD.B - 5.02 * HTD.TRASH_CODE) CSP, ";
			sqlPerdcomp = sqlPerdcomp + "              HTD.COLOR_GRADE CG, ";
			// The commercial code is the trimmed grade, a dot, and a length class. The CASE takes
			// its first matching branch, so the 25.15–29.72 bands ignore the identifier's last
			// character. For example, grade X with length 27.0 becomes X.34. Length 30.0 becomes
			// X.38 when the identifier ends in 1, X.40 when it ends in 2, and X._ otherwise.
			// Length 31.0 ending in 1 matches the '39' branch first, and a length below 25.15
			// gives '_' unless the identifier ends in 2.
			sqlPerdcomp = sqlPerdcomp + "              TRIM(HTD.GRADE) || '.' || CASE ";
			sqlPerdcomp = sqlPerdcomp + "              WHEN HTD.LENGTH >= 25.15 AND HTD.LENGTH <= 25.65 THEN ";
			sqlPerdcomp = sqlPerdcomp + "              '32'  ";
			sqlPerdcomp = sqlPerdcomp + "              WHEN HTD.LENGTH > 25.65 AND HTD.LENGTH <= 26.42 THEN  ";
			sqlPerdcomp = sqlPerdcomp + "              '33'  ";
			sqlPerdcomp = sqlPerdcomp + "              WHEN HTD.LENGTH > 26.42 AND HTD.LENGTH <= 27.18 THEN  ";
			sqlPerdcomp = sqlPerdcomp + "              '34'  ";
			sqlPerdcomp = sqlPerdcomp + "              WHEN HTD.LENGTH > 27.18 AND HTD.LENGTH <= 27.94 THEN  ";
			sqlPerdcomp = sqlPerdcomp + "              '35'  ";
			sqlPerdcomp = sqlPerdcomp + "              WHEN HTD.LENGTH > 27.94 AND HTD.LENGTH <= 28.7 THEN  ";
			sqlPerdcomp = sqlPerdcomp + "              '36'  ";
			sqlPerdcomp = sqlPerdcomp + "              WHEN HTD.LENGTH > 28.7 AND HTD.LENGTH <= 29.72 THEN  ";
			sqlPerdcomp = sqlPerdcomp + "              '37'  ";
			sqlPerdcomp = sqlPerdcomp + "              WHEN (HTD.LENGTH > 29.72 AND HTD.LENGTH <= 30.48) AND  ";
			sqlPerdcomp = sqlPerdcomp + "                    SUBSTR(HI.IDENTIFICADOR, -1) = 1 THEN  ";
			sqlPerdcomp = sqlPerdcomp + "              '38'  ";
			sqlPerdcomp = sqlPerdcomp + "              WHEN HTD.LENGTH > 30.48 AND SUBSTR(HI.IDENTIFICADOR, -1) = 1 THEN  ";
			sqlPerdcomp = sqlPerdcomp + "              '39'  ";
			sqlPerdcomp = sqlPerdcomp + "              WHEN HTD.LENGTH <= 30.48 AND SUBSTR(HI.IDENTIFICADOR, -1) = 2 THEN  ";
			sqlPerdcomp = sqlPerdcomp + "              '40'  ";
			sqlPerdcomp = sqlPerdcomp + "              WHEN (HTD.LENGTH > 30.48 AND HTD.LENGTH <= 31.75) AND  ";
			sqlPerdcomp = sqlPerdcomp + "                    SUBSTR(HI.IDENTIFICADOR, -1) = 2 THEN  ";
			sqlPerdcomp = sqlPerdcomp + "              '42'  ";
			sqlPerdcomp = sqlPerdcomp + "              WHEN HTD.LENGTH > 31.75 AND HTD.LENGTH <= 33.27 THEN  ";
			sqlPerdcomp = sqlPerdcomp + "              '44'  ";
			sqlPerdcomp = sqlPerdcomp + "              WHEN HTD.LENGTH > 33.27 AND HTD.LENGTH <= 34.54 THEN  ";
			sqlPerdcomp = sqlPerdcomp + "              '46'  ";
			sqlPerdcomp = sqlPerdcomp + "              WHEN HTD.LENGTH > 34.54 AND HTD.LENGTH <= 36.07 THEN  ";
			sqlPerdcomp = sqlPerdcomp + "              '48'  ";
			sqlPerdcomp = sqlPerdcomp + "              WHEN HTD.LENGTH > 36.07 AND HTD.LENGTH <= 37.34 THEN  ";
			sqlPerdcomp = sqlPerdcomp + "              '50'  ";
			sqlPerdcomp = sqlPerdcomp + "              WHEN HTD.LENGTH > 37.34 THEN  ";
			sqlPerdcomp = sqlPerdcomp + "              '52'  ";
			sqlPerdcomp = sqlPerdcomp + "              ELSE  ";
			sqlPerdcomp = sqlPerdcomp + "              '_'  ";
			sqlPerdcomp = sqlPerdcomp + "              END COMERCIAL,  ";
			// RC is the same literal text for every row.
			sqlPerdcomp = sqlPerdcomp + "              '0%' RC  ";
			sqlPerdcomp = sqlPerdcomp + "         FROM AD_HVI_TEST_DATA HTD, ad_importacaohvi HI  ";
			sqlPerdcomp = sqlPerdcomp + "        WHERE HI.ID = HTD.ID_IDENTIFIER  ";
			// Only a numeric value goes into the query
			sqlPerdcomp = sqlPerdcomp + "          AND HI.NF = " + new BigDecimal(nunota.trim()).toPlainString();
			// Sorting by the ID's text length first puts shorter IDs ahead, so 9 comes before 10
			// instead of after it.
			sqlPerdcomp = sqlPerdcomp + "        ORDER BY LENGTH(HTD.ID), HTD.ID  ";

			queryPerdcomp.nativeSelect(sqlPerdcomp);
			while(queryPerdcomp.next()) {
				// Each row writes the query columns in header order, separated by single spaces
				// and ending in CRLF. A null String passed to StringBuffer.append is written as
				// the word null, so an empty column can show up that way.
				texto.append(queryPerdcomp.getString("FARDO"));
				texto.append(space);
				texto.append(queryPerdcomp.getString("TIPO"));
				texto.append(space);
				texto.append(queryPerdcomp.getString("SCI"));
				texto.append(space);
				texto.append(queryPerdcomp.getString("TR"));
				texto.append(space);
				texto.append(queryPerdcomp.getString("AREA"));
				texto.append(space);
				texto.append(queryPerdcomp.getString("CNT"));
				texto.append(space);
				texto.append(queryPerdcomp.getString("LEN"));
				texto.append(space);
				texto.append(queryPerdcomp.getString("UNF"));
				texto.append(space);
				texto.append(queryPerdcomp.getString("SFI"));
				texto.append(space);
				texto.append(queryPerdcomp.getString("STR"));
				texto.append(space);
				texto.append(queryPerdcomp.getString("ELG"));
				texto.append(space);
				texto.append(queryPerdcomp.getString("MIC"));
				texto.append(space);
				texto.append(queryPerdcomp.getString("MAT"));
				texto.append(space);
				texto.append(queryPerdcomp.getString("RD"));
				texto.append(space);
				texto.append(queryPerdcomp.getString("B"));
				texto.append(space);
				texto.append(queryPerdcomp.getString("CSP"));
				texto.append(space);
				texto.append(queryPerdcomp.getString("CG"));
				texto.append(space);
				texto.append(queryPerdcomp.getString("COMERCIAL"));
				texto.append(space);
				texto.append(queryPerdcomp.getString("RC"));
				texto.append(enter);
				
				
			}
		} catch (Exception e) {
			// The stack trace is printed before the exception goes to MGEModelException.throwMe,
			// so the details still reach the server log.
			e.printStackTrace();
			MGEModelException.throwMe(e);
		}finally{
			jdbc.closeSession();
		}
		
		// If the query finds no rows, the result is just the header line and its CRLF.
		return texto.toString();

	}
	
	private File convertTextoToFile(String pTexto, ContextoAcao contexto,String NomeArquivo) throws Exception{

		// Single quotes are stripped from the name before the file is created.
		File file = criaArquivo(NomeArquivo.replaceAll("'", ""));
		String texto = pTexto;

		try {
			escreveArquivo(texto, file, true);
		} catch (Exception e) {
			// Any write failure is replaced by this generic text, so doAction's returned message
			// shows only this and not the underlying cause.
			throw new Exception(" Erro convertTextoToFile");
		}

		return file;

	}
	
	/**
	 * Deletes an existing file of the same name first, so each run starts from an empty file. Any
	 * exception is logged and rethrown with a generic message.
	 */
	public File criaArquivo(String nomeDoArquivo) throws Exception {

		File arquivo = null;
		arquivo = new File(nomeDoArquivo);
		try {
			if (arquivo.exists()) {
				arquivo.delete();
			}
			arquivo.createNewFile();

		} catch (Exception e) {
			e.printStackTrace();
			throw new Exception("Erro criaArquivo");
		}

		return arquivo;
	}

	/**
	 * With adicionar set to true the writer appends. Because criaArquivo has just recreated the
	 * file empty, the file ends up holding only this content.
	 */
	public void escreveArquivo(String conteudo, File file, boolean adicionar) throws Exception {
		try {
			FileWriter fileWriter = null;
			fileWriter = new FileWriter(file, adicionar);
			try {
				fileWriter.write(conteudo);
			} finally {
				// The writer is closed even if write throws, so the file handle is released before
				// the exception is rewrapped.
				fileWriter.close();
			}
		} catch (Exception e) {
			e.printStackTrace();
			throw new Exception("Erro escreveArquivo");
		}
	}

}
