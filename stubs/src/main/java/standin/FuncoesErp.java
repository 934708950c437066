package standin;

import java.sql.Timestamp;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;

/**
 * Stand-in for functions of the ERP's database, bound as H2 aliases by standin/erp.sql.
 */
public final class FuncoesErp {

	private static final DateTimeFormatter DIA = DateTimeFormatter.ofPattern("ddMMyyyy");

	private FuncoesErp() {
	}

	/**
	 * TO_DATE without a mask under the Brazilian session: text is read as dd/MM/yyyy, and a date
	 * (which reaches here as ISO text) loses its time.
	 */
	public static Timestamp nlsToDate(String valor) {
		String texto = valor == null ? "" : valor.trim();
		if (texto.isEmpty()) {
			return null;
		}
		if (texto.matches("\\d{4}-\\d{2}-\\d{2}.*")) {
			return Timestamp.valueOf(LocalDate.parse(texto.substring(0, 10)).atStartOfDay());
		}
		// Like the session's DD/MM/YYYY mask, separators need not be there: '0112/2026' is 01/12/2026.
		String digitos = texto.replaceAll("\\D", "");
		return Timestamp.valueOf(LocalDate.parse(digitos.substring(0, 8), DIA).atStartOfDay());
	}
}
