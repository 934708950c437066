package standin;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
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

	/** OPTION_LABEL(table, field, value): the label of the list field's option with that value, or null. */
	public static String optionLabel(Connection conexao, String tabela, String campo, String valor) throws SQLException {
		try (PreparedStatement ps = conexao.prepareStatement(
				"SELECT OPCAO FROM OPCOES_CAMPO WHERE NOMETAB = ? AND NOMECAMPO = ? AND VALOR = ?")) {
			ps.setString(1, tabela);
			ps.setString(2, campo);
			ps.setString(3, valor);
			try (ResultSet rs = ps.executeQuery()) {
				return rs.next() ? rs.getString(1) : null;
			}
		}
	}
}
