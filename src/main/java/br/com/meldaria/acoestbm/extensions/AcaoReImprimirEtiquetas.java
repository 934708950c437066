/*
 * Reprints labels for the selected rows. Each row's ID and NUNOTA go to imprimirRelatorio, which
 * picks a report number by print type and fills the report's parameters. It then renders the
 * report with JasperReports over a session from the DWF facade's JdbcWrapper, converts it to bytes
 * and sends one copy to PrintManager under the current user. doAction passes only the "FIO" type,
 * so only the ID parameter reaches the report.
 */
package br.com.meldaria.acoestbm.extensions;

import br.com.meldaria.acoestbm.services.SkwServicoProducao;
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

public class AcaoReImprimirEtiquetas implements AcaoRotinaJava {

	private SkwServicoProducao skwServicoProducao;
	private String label;

	public void doAction(ContextoAcao contexto) throws Exception {
		this.skwServicoProducao = new SkwServicoProducao(contexto);

		String usuLogado = contexto.getUsuarioLogado().toString();

		StringBuffer mensagem = new StringBuffer();

		BigDecimal idEtiqueta = BigDecimal.ZERO;

		Map<String,Object> pk = new HashMap<String,Object>();

		String msgErro = "";

		String label = null;
		String tipoImpressao = null;

		QueryExecutor queryProd = contexto.getQuery();

		try {
			Registro[] linhas = contexto.getLinhas();

			// An empty selection throws here. The catch copies the text into the message and
			// rethrows it through MGEModelException.throwMe.
			if (linhas.length == 0) {
				throw new MGEModelException("Selecione uma Etiqueta");
			}
			for (Registro registro : linhas) {

				idEtiqueta = (BigDecimal) registro.getCampo("ID");
				BigDecimal nuNota = (BigDecimal) registro.getCampo("NUNOTA");

				// The print type and label are fixed here, so every row prints the "FIO" report
				// of the row's ID.
				tipoImpressao = "FIO";

				label = "0000001426191";

				imprimirRelatorio(tipoImpressao,idEtiqueta,label, nuNota);

			}

		} catch (Exception e) {

			// With msgErro empty, the error text is saved and rethrown. The finally block still
			// closes queryProd and sets the return message before the exception leaves.
			if (msgErro.equals("")) {
				mensagem.append(e.getMessage());
				MGEModelException.throwMe(e);
			} else {
				mensagem.append(msgErro);
			}

		} finally {
			queryProd.close();
			contexto.setMensagemRetorno(mensagem.toString());

		}

	}

	private boolean imprimirRelatorio(String tipoImpressao,
								      BigDecimal idEtiqueta,
								      String label,
								      BigDecimal nuNota) throws MGEModelException {

		EntityFacade dwf = EntityFacadeFactory.getDWFFacade();
		JdbcWrapper jdbc = dwf.getJdbcWrapper();

		Map<String, Object> pk = new HashMap<String, Object>();

		try {
			BigDecimal numRelatorioFormatado = BigDecimal.ZERO;

			// Each print type maps to a fixed report number and its own parameters: FIO sends ID,
			// INSUMOS sends NUNOTA and LABEL, and the two MALHA types send nothing. An unknown
			// type leaves the number at zero and the map empty.
			if (tipoImpressao.equals("FIO")) {

				numRelatorioFormatado = new BigDecimal(30);
				pk.put("ID", idEtiqueta);

			} else if (tipoImpressao.equals("MALHA_CRUA")) {
				numRelatorioFormatado = new BigDecimal(43);

			} else if (tipoImpressao.equals("MALHA_TINTA")) {
				numRelatorioFormatado = new BigDecimal(141);

			} else if (tipoImpressao.equals("INSUMOS")) {
				numRelatorioFormatado = new BigDecimal(142);
				pk.put("NUNOTA", nuNota);

				// A null label is sent as "0".
				if (label != null) {
					pk.put("LABEL", label);
				} else {
					pk.put("LABEL", "0");
				}
			}

			// The session must be open before getConnection is used to fill the report. The
			// finally block closes it whether printing succeeds or fails.
			jdbc.openSession();

			Map<String, Object> reportParams = pk;
			Report report = ReportManager.getInstance().getReport(numRelatorioFormatado, dwf);
			JasperPrint jasperPrint = report.buildJasperPrint(reportParams, jdbc.getConnection());

			// The filled JasperPrint is converted to a byte array, which becomes the print job's
			// document.
			byte[] conteudo = PrintConversionService.getInstance().convert(jasperPrint, byte[].class);

			PrintManager printManager = PrintManager.getInstance();

			AuthenticationInfo authInfo = AuthenticationInfo.getCurrent();
			BigDecimal userId = authInfo.getUserID();
			String userName = authInfo.getName();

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

			// The result from PrintManager is returned, but doAction does not use it.
			return printManager.print(printInfo);

		} catch (Exception e) {
			e.printStackTrace();
			// Errors are printed and passed to throwMe. The false below is reached only if that
			// call returns normally.
			MGEModelException.throwMe(e);
		} finally {
			jdbc.closeSession();
		}

		return false;
	}

}
