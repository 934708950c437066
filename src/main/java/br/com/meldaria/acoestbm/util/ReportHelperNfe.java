package br.com.meldaria.acoestbm.util;

import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;

import net.sf.jasperreports.engine.JRDataSource;
import net.sf.jasperreports.engine.JasperCompileManager;
import net.sf.jasperreports.engine.JasperExportManager;
import net.sf.jasperreports.engine.JasperFillManager;
import net.sf.jasperreports.engine.JasperPrint;
import net.sf.jasperreports.engine.JasperReport;

/**
 * The NF-e documents the project renders itself: the layouts are the resources relatorios/NAME.jrxml.
 */
public class ReportHelperNfe {

	/**
	 * Fills layout {@code nomeRelatorio} with the parameters and the data source and writes it as PDF
	 * to {@code arquivoPdf}, whose path it returns.
	 *
	 * @param pastaSubRelatorios folder of subreports; the plain layouts have none
	 * @param nuNota the note, named in the error
	 */
	public static String generateReportNfe(String nomeRelatorio, String pastaSubRelatorios, Map<String, Object> parametros,
			JRDataSource dados, String arquivoPdf, long nuNota) throws Exception {
		try (InputStream layout = ReportHelperNfe.class.getResourceAsStream("/relatorios/" + nomeRelatorio + ".jrxml")) {
			if (layout == null) {
				throw new Exception("Layout não encontrado: " + nomeRelatorio);
			}
			JasperReport relatorio = JasperCompileManager.compileReport(layout);
			JasperPrint impressao = JasperFillManager.fillReport(relatorio, new HashMap<>(parametros), dados);
			JasperExportManager.exportReportToPdfFile(impressao, arquivoPdf);
			return arquivoPdf;
		} catch (Exception e) {
			throw new Exception("Erro ao gerar o documento da nota " + nuNota + ": " + e.getMessage(), e);
		}
	}
}
