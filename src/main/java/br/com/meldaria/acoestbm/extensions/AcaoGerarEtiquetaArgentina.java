/*
 * Prints report 30 for one selected note, once for each AD_TPRAVOMOV row of that note with idsta
 * 4, and only when the note has operation type 706. Each row is first checked for STATUSNOTA "L",
 * STATUSNFE "A" and a positive NUNOTA. A passing row sends its ID as the only report parameter to
 * imprimirRelatorio, which fills the report over a JDBC session and submits it to the print
 * manager. A failed check is shown to the user and ends as a return message, not as a thrown
 * error.
 */
package br.com.meldaria.acoestbm.extensions;

import br.com.meldaria.extensions.actionbutton.AcaoRotinaJava;
import br.com.meldaria.extensions.actionbutton.ContextoAcao;
import br.com.meldaria.extensions.actionbutton.QueryExecutor;
import br.com.meldaria.extensions.actionbutton.Registro;
import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.modelcore.MGEModelException;
import br.com.meldaria.modelcore.auth.AuthenticationInfo;
import br.com.meldaria.modelcore.comercial.util.print.PrintManager;
import br.com.meldaria.modelcore.comercial.util.print.converter.PrintConversionService;
import br.com.meldaria.modelcore.comercial.util.print.model.PrintInfo;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import br.com.meldaria.modelcore.util.Report;
import br.com.meldaria.modelcore.util.ReportManager;
import br.com.meldaria.sps.enumeration.DocTaste;
import br.com.meldaria.sps.enumeration.DocType;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.Map;

import net.sf.jasperreports.engine.JasperPrint;

public class AcaoGerarEtiquetaArgentina implements AcaoRotinaJava {

	public void doAction(ContextoAcao contexto) throws Exception {
		
		String usuLogado = contexto.getUsuarioLogado().toString();
		StringBuffer mensagem = new StringBuffer();
		BigDecimal nuNota = BigDecimal.ZERO;
		String  msgErro = "";

		try {

			Registro[] linhas = contexto.getLinhas();
			// Exactly one row must be selected; either failure is thrown on because msgErro is
			// still empty when the catch runs.
			if (linhas.length == 0) {
				throw new MGEModelException("Selecione uma Nota");
			} else if (linhas.length > 1) {
				throw new MGEModelException("Selecione apenas uma Nota");
			}
			Registro registro = linhas[0];

				nuNota = (BigDecimal) registro.getCampo("NUNOTA");

				String sqlCab = "";
				QueryExecutor queryCab = contexto.getQuery();
				queryCab.setParam("NUNOTA", nuNota);
				sqlCab = " Select cab.NUNOTA, ";
				sqlCab += "        cab.CODEMP, ";
				sqlCab += "        cab.CODTIPOPER, ";
				sqlCab += "        cab.STATUSNOTA, ";
				sqlCab += "        cab.STATUSNFE, ";
				sqlCab += "        mov.ID ";
				sqlCab += " From TGFCAB cab, ";
				sqlCab += "      AD_TPRAVOMOV mov ";
				sqlCab += " Where cab.nunota = {NUNOTA} ";
				// A note that is not type 706, or that has no movement row with idsta 4, returns
				// no rows, so nothing prints and the return message stays empty.
				sqlCab += " and   cab.CODTIPOPER IN(706) ";
				sqlCab += " and   mov.nunota = cab.nunota ";
				sqlCab += " and   mov.idsta = 4 ";
				sqlCab += " and   cab.CODTIPOPER IN(706) ";
				queryCab.setParam("NUNOTA", nuNota);
				queryCab.nativeSelect(sqlCab);
				try {
				// One print job runs per matching movement row, and the inner finally closes the
				// query even when a check or the printing fails.
				while (queryCab.next()) {
					BigDecimal idEmbalagem = queryCab.getBigDecimal("ID");
					int codEmp = queryCab.getInt("CODEMP");
					int codTipOper = queryCab.getInt("CODTIPOPER");
					int numUnico = queryCab.getInt("NUNOTA");
					String statusNota = queryCab.getString("STATUSNOTA");
					String statusNfe = queryCab.getString("STATUSNFE");

					Map<String, Object> pk = new HashMap<>();
					// The error is shown through mostraErro, and the throw then skips any
					// remaining rows.
					if (!(statusNota.equals("L") && "A".equals(statusNfe) && numUnico > 0)) {
						msgErro = "As etiquetas não podem ser impressas, sem o Número Único ser confirmado antes ou TOP diferente de 706 [ " + nuNota + " ]";
						contexto.mostraErro(msgErro); 
						throw new Exception(msgErro);
					}

					// The map holds only ID and becomes the report's whole parameter map.
					pk.put("ID", idEmbalagem);
					imprimirRelatorio(pk, codEmp, codTipOper);
				} // queryCab.next()

				} finally {
					queryCab.close();
				}
				
		} catch (Exception e) {
			// An empty msgErro means the failure came from selection, query or printing, and it is
			// handed to throwMe; a failed status check only sets the return message.
			if (msgErro.equals("")) {
				mensagem.append(e.getMessage());
				MGEModelException.throwMe(e);
			} else {
				mensagem.append(msgErro);
			}
		}   finally {  
			contexto.setMensagemRetorno(mensagem.toString());
		}
		  
	}

	/**
	 * Looks up report 30 through the DWF facade and fills it with pk over the connection of a JDBC
	 * session opened here. It then converts the result to bytes and submits one copy with the
	 * current user's id and name, returning the print manager's result. Exceptions are printed and
	 * passed to throwMe, and the session is closed in every case.
	 */
	private boolean imprimirRelatorio(Map<String, Object> pk, int codEmp, int codTipOper) throws MGEModelException {
        EntityFacade dwf = EntityFacadeFactory.getDWFFacade();
        JdbcWrapper jdbc = dwf.getJdbcWrapper();
        try {
            BigDecimal numRelatorioFormatado = BigDecimal.ZERO;
            numRelatorioFormatado = new BigDecimal(30);
          
            jdbc.openSession();

            //Parâmetros do relatório
            final Map<String, Object> reportParams = pk;

            Report report = ReportManager.getInstance().getReport(numRelatorioFormatado, dwf);

            //Geramos o jasper print com os parâmetros passados
            JasperPrint jasperPrint = report.buildJasperPrint(reportParams, jdbc.getConnection());

            //Converte o relatório para um documento em binário com paginas
            byte[] conteudo = (byte[]) PrintConversionService.getInstance().convert(jasperPrint,byte[].class);

            //Montando info do documento
            PrintManager printManager =  PrintManager.getInstance();

            AuthenticationInfo authInfo = AuthenticationInfo.getCurrent();
            BigDecimal userId = authInfo.getUserID();
            String userName = authInfo.getName();

            // The print job is described by the filled report's name.
            String jobDescription = jasperPrint.getName();

            PrintInfo printInfo = new PrintInfo();
            printInfo.setCopies(1);
            printInfo.setDocument(conteudo);
            printInfo.setDocTaste(DocTaste.JASPER);
            printInfo.setDocType(DocType.RELATORIO);
            printInfo.setLocalPrinterName("?");
            printInfo.setJobDescription(jobDescription);
            printInfo.setUserId(userId);
            printInfo.setUserName(userName);

            System.out.println(printInfo);
            
            //Envia o relatório para impressão
            return printManager.print(printInfo);


        } catch (Exception e) {
            e.printStackTrace();
            MGEModelException.throwMe(e);
            return false;
        } finally {
            jdbc.closeSession();
        }
  }
	
}
