package br.com.meldaria.modelcore.comercial.util.print.converter;

import net.sf.jasperreports.engine.JRException;
import net.sf.jasperreports.engine.JasperExportManager;
import net.sf.jasperreports.engine.JasperPrint;

/**
 * Stand-in for the ERP's conversion of a filled report into a printable document: the PDF bytes of
 * the report, as byte[].
 */
public class PrintConversionService {

	private static final PrintConversionService INSTANCIA = new PrintConversionService();

	public static PrintConversionService getInstance() {
		return INSTANCIA;
	}

	public <T> T convert(JasperPrint relatorio, Class<T> tipo) throws JRException {
		return tipo.cast(JasperExportManager.exportReportToPdf(relatorio));
	}
}
