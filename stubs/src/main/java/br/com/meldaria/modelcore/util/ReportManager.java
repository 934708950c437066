package br.com.meldaria.modelcore.util;

import java.io.InputStream;
import java.math.BigDecimal;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.modelcore.MGEModelException;
import net.sf.jasperreports.engine.JasperCompileManager;

/**
 * Stand-in for the ERP's store of reports by number: the layout of report N is the classpath
 * resource relatorios/N.jrxml, compiled when asked for.
 */
public class ReportManager {

	private static final ReportManager INSTANCIA = new ReportManager();

	public static ReportManager getInstance() {
		return INSTANCIA;
	}

	public Report getReport(BigDecimal numero, EntityFacade facade) throws MGEModelException {
		String recurso = "/relatorios/" + numero.toPlainString() + ".jrxml";
		try (InputStream layout = ReportManager.class.getResourceAsStream(recurso)) {
			if (layout == null) {
				throw new MGEModelException("Relatório não encontrado: " + numero);
			}
			return new Report(JasperCompileManager.compileReport(layout));
		} catch (MGEModelException e) {
			throw e;
		} catch (Exception e) {
			throw new MGEModelException("Relatório " + numero + ": " + e.getMessage(), e);
		}
	}
}
