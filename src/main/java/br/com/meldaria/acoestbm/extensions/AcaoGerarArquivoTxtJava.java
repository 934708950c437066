/*
 * Builds a fixed-width text file for one selected company and date range and writes it to disk.
 * doAction checks that exactly one row is selected, reads CODEMP, DHMOVINI and DHMOVFIM, and
 * derives the output path. It then calls gerarArquivo, which runs one aggregated query and joins
 * one line per result row. convertTextoToFile passes the text to criaArquivo and then to
 * escreveArquivo. The mensagem field collects the success text or the error text, and the finally
 * block always hands it to the context as the return message.
 */
package br.com.meldaria.acoestbm.extensions;

import br.com.meldaria.extensions.actionbutton.AcaoRotinaJava;
import br.com.meldaria.extensions.actionbutton.ContextoAcao;
import br.com.meldaria.extensions.actionbutton.QueryExecutor;
import br.com.meldaria.extensions.actionbutton.Registro;
import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.modelcore.MGEModelException;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;

import java.io.File;
import java.io.FileWriter;
import java.io.InputStream;
import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Gerar PerdComp.
 */

public class AcaoGerarArquivoTxtJava implements AcaoRotinaJava {

	/**
	 * Instance buffer that doAction appends to on both success and failure; nothing in the shown
	 * code clears it.
	 */
	private StringBuffer mensagem = new StringBuffer();

	@Override
	public void doAction(ContextoAcao contexto) throws Exception {
		contexto.getUsuarioLogado().toString();

		BigDecimal codEmp = BigDecimal.ZERO;

		try {

			Registro[] linhas = contexto.getLinhas();

			// Zero or several selected rows stop the action before any query runs; the text thrown
			// here also lands in mensagem through the catch below.
			if (linhas.length == 0) {
				throw new MGEModelException("Selecione uma Empresa");
			}

			if (linhas.length > 1) {
				throw new MGEModelException("Selecione apenas uma Empresa");
			}

			Registro registro = linhas[0];

			codEmp = (BigDecimal) registro.getCampo("CODEMP");
			Date dhIni = (Date) registro.getCampo("DHMOVINI");
			Date dhFim = (Date) registro.getCampo("DHMOVFIM");
			SimpleDateFormat sdf = new SimpleDateFormat("dd/MM/yyyy");
			String dataIni = sdf.format(dhIni);
			String dataFim = sdf.format(dhFim);

			// This is the whole system property map as text, so the Linux check below passes if
			// any property value contains "Linux".
			String nomeServidor = System.getProperties().toString();

			String arqSaida = null;

			// The file name holds the start day and month, and the end day, month and year. For
			// example, company 5 from 01/02 to 28/02 gives "PerdComp_5_01_02_28_02_" plus the end
			// year and ".txt".
			SimpleDateFormat sdfIni = new SimpleDateFormat("_dd_MM");
			String dataRelIni = sdfIni.format(dhIni);

			SimpleDateFormat sdfFim = new SimpleDateFormat("_dd_MM_yyyy");
			String dataRelFim = sdfFim.format(dhFim);

			// On Linux the file goes under /home/mgeweb; otherwise it goes at the root of the
			// current drive, for example "\PerdComp_5_01_02_28_02_2024" on Windows.
			if (nomeServidor.contains("Linux")) {
				arqSaida = 	File.separator + "home" + File.separator + "mgeweb" + File.separator + "PerdComp" + "_" +
							codEmp + dataRelIni + dataRelFim;
			} else {
				arqSaida = 	File.separator + "PerdComp" + "_" +
							codEmp + dataRelIni + dataRelFim;
			}

			String textoArquivo = gerarArquivo(contexto, codEmp, dataIni, dataFim, dhIni, dhFim);

			System.out.println(textoArquivo);
			// The ".txt" extension is added only here, and the returned File is not used.
			convertTextoToFile(textoArquivo, contexto, arqSaida + ".txt");

			mensagem.append("Processo finalizado com sucesso");

		} catch (Exception e) {

			// The message is recorded before throwMe rethrows, so the finally block still shows it
			// to the user.
			mensagem.append(e.getMessage());
			MGEModelException.throwMe(e);

		} finally {

			contexto.setMensagemRetorno(mensagem.toString());

		}

	}

	private String gerarArquivo(ContextoAcao contexto, BigDecimal codEmp, String dataIni, String dataFim, Date dhIni, Date dhFim) throws MGEModelException {

		// The wrapper is taken only so its session can be closed in finally; the query itself
		// comes from the action context.
		EntityFacade dwf = EntityFacadeFactory.getDWFFacade();
		JdbcWrapper jdbc = dwf.getJdbcWrapper();

		byte[] conteudoTxt = null;
		InputStream in = null;

		StringBuffer texto = new StringBuffer();
		String enter = "\r\n";
		try {
			QueryExecutor queryPerdcomp = contexto.getQuery();

			// Each row is concatenated into a single "header" column: the matrix company's Cgc, 14
			// spaces, the branch Cgc, the partner's cgc_cpf, the note number zero-padded to 9, the
			// series space-padded to 3, two ddmmyyyy dates, the CFOP and three amounts.
			String sqlPerdcomp = " Select to_char('R13')|| ";
			sqlPerdcomp += "        empMat.Cgc|| ";
			sqlPerdcomp += "        rpad(to_char(' '), 14, ' ')|| ";
			sqlPerdcomp += "        emp.Cgc|| ";
			sqlPerdcomp += "        par.cgc_cpf|| ";
			sqlPerdcomp += "        lpad(liv.numnota,9,'0')|| ";
			sqlPerdcomp += "        rpad(liv.serienota,3,' ')|| ";
			sqlPerdcomp += "        to_char(liv.dtdoc, 'ddmmyyyy')||  ";
			sqlPerdcomp += "        to_char(liv.dhmov, 'ddmmyyyy')|| ";
			sqlPerdcomp += "        liv.codcfo|| ";
			// When vlrctb is 0, baseipi is summed instead. Each amount is formatted with 12
			// integer and 2 decimal digits and the point is removed, so 1234.5 becomes
			// "000000001234.50" and then "00000000123450".
			sqlPerdcomp += "        replace(to_char(sum(decode(liv.vlrctb,0,liv.baseipi,liv.vlrctb)), 'FM000000000000.00'), '.', '')|| ";
			sqlPerdcomp += "        replace(to_char(sum(liv.vlripi), 'FM000000000000.00'), '.', '')|| ";
			sqlPerdcomp += "        replace(to_char(sum(liv.vlripi), 'FM000000000000.00'), '.', '') header ";
			sqlPerdcomp += " From tgfliv liv, ";
			sqlPerdcomp += "      tsiemp emp, ";
			sqlPerdcomp += "      tsiemp empMat, ";
			sqlPerdcomp += "      tgfpar par ";
			// Only entries with IPI above zero and no outrasipi are taken, and dhmov is compared
			// with the dd/MM/yyyy strings built in doAction.
			sqlPerdcomp += " Where liv.vlripi > 0 ";
			sqlPerdcomp += " and   liv.outrasipi = 0 ";
			sqlPerdcomp += " and   liv.dhmov between '" + dataIni + "' and '" + dataFim + "' ";
			sqlPerdcomp += " and   emp.codemp = liv.codemp ";
			sqlPerdcomp += " and   emp.codemp = " + codEmp + " ";
			// The second tsiemp alias resolves the selected company's codempmatriz, which supplies
			// the first Cgc on each line.
			sqlPerdcomp += " and   empMat.codemp = emp.codempmatriz ";
			sqlPerdcomp += " and   par.codparc = liv.codparc ";
			// Grouping also by nunota keeps separate notes apart even when their number, series
			// and dates match.
			sqlPerdcomp += " Group by liv.codcfo, ";
			sqlPerdcomp += "		    empMat.Cgc, ";
			sqlPerdcomp += "		    emp.Cgc, ";
			sqlPerdcomp += "          par.cgc_cpf, ";
			sqlPerdcomp += "          liv.numnota, ";
			sqlPerdcomp += "          liv.serienota, ";
			sqlPerdcomp += "          liv.dtdoc, ";
			sqlPerdcomp += "          liv.dhmov, ";
			sqlPerdcomp += "          liv.nunota ";
			sqlPerdcomp += " Order by empMat.Cgc, ";
			sqlPerdcomp += "          emp.Cgc, ";
			sqlPerdcomp += "          liv.codcfo, ";
			sqlPerdcomp += "          liv.nunota ";

			queryPerdcomp.nativeSelect(sqlPerdcomp);
			// Each line ends in CRLF; an empty result yields an empty string, and an empty file is
			// still written.
			while (queryPerdcomp.next()) {
				texto.append(queryPerdcomp.getString("header"));
				texto.append(enter);
			}

		} catch (Exception e) {
			e.printStackTrace();
			MGEModelException.throwMe(e);
		} finally {

			jdbc.closeSession();
		}
		return texto.toString();
	}

	/**
	 * Cria um arquivo TXT com os dados informados.
	 *
	 * @param pTexto Conteúdo do arquivo
	 * @param contexto Contexto da Ação de Rotina Java.
	 * @param fileName Nome do arquivo.
	 * @return Arquivo criado
	 */
	private File convertTextoToFile(String pTexto, ContextoAcao contexto, String fileName) throws Exception {
		// Apostrophes are stripped from the name before the file is recreated.
		File file = criaArquivo(fileName.replaceAll("'", ""));
		try {
			// Append mode is requested, but criaArquivo has just deleted and recreated the file,
			// so the content starts at offset 0.
			escreveArquivo(pTexto, file, true);
			return file;
		} catch (Exception e) {
			// The caller sees only this fixed message in place of the underlying cause.
			throw new Exception(" Erro convertTextoToFile");
		}
	}

	/**
	 * Cria um arquivo por meio do nome informado.
	 *
	 * @param nomeDoArquivo Nome do Arquivo
	 * @return Arquivo criado
	 * @throws Exception
	 */
	public File criaArquivo(String nomeDoArquivo) throws Exception {
		File arquivo = null;
		arquivo = new File(nomeDoArquivo);
		try {
			// An existing file is deleted first so createNewFile starts an empty one; a missing
			// parent directory makes createNewFile throw, which ends in "Erro criaArquivo".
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
	 * Escreve no arquivo informado o texto passado.
	 *
	 * @param conteudo Texto
	 * @param file Arquivo
	 * @param adicionar "true" para anexar o conteúdo ao final do arquivo, "false" para substituir todo o arquivo.
	 * @throws Exception
	 */
	public void escreveArquivo(String conteudo, File file, boolean adicionar) throws Exception {

		try {
			FileWriter fileWriter = new FileWriter(file, adicionar);
			// The inner finally closes the writer even when write fails; any failure is then
			// replaced by a generic exception.
			try {
				fileWriter.write(conteudo);
			} finally {
				fileWriter.close();
			}
		} catch (Exception e) {
			e.printStackTrace();
			throw new Exception("Erro escreveArquivo");
		}
	}
}
