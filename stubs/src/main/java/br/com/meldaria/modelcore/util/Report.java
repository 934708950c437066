package br.com.meldaria.modelcore.util;

import java.sql.Connection;
import java.util.HashMap;
import java.util.Map;

import net.sf.jasperreports.engine.JRDataSource;
import net.sf.jasperreports.engine.JRException;
import net.sf.jasperreports.engine.JRParameter;
import net.sf.jasperreports.engine.JasperFillManager;
import net.sf.jasperreports.engine.JasperPrint;
import net.sf.jasperreports.engine.JasperReport;

/**
 * Stand-in for a report of the ERP's store: a compiled layout, filled with JasperReports from its
 * own query on the given connection, or from the given data source (also when it comes as the
 * parameter REPORT_DATA_SOURCE).
 */
public class Report {

	private final JasperReport layout;

	Report(JasperReport layout) {
		this.layout = layout;
	}

	public JasperPrint buildJasperPrint(Map<String, Object> parametros, Connection conexao) throws JRException {
		Object dados = parametros.get(JRParameter.REPORT_DATA_SOURCE);
		if (dados instanceof JRDataSource) {
			return buildJasperPrint(parametros, (JRDataSource) dados, conexao);
		}
		return JasperFillManager.fillReport(layout, new HashMap<>(parametros), conexao);
	}

	/** Filled from {@code dados}; the connection stays at hand for the layout's subreports. */
	public JasperPrint buildJasperPrint(Map<String, Object> parametros, JRDataSource dados, Connection conexao) throws JRException {
		Map<String, Object> valores = new HashMap<>(parametros);
		valores.put(JRParameter.REPORT_CONNECTION, conexao);
		return JasperFillManager.fillReport(layout, valores, dados);
	}
}
