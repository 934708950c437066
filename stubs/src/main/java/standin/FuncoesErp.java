package standin;

import java.math.BigDecimal;
import java.math.RoundingMode;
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

	/**
	 * SNK_MATGIR_GET_MULTCPA: the multiple the supplier sells the product in (TGFPAP.MULTIPLOCOMPRA
	 * of the product and supplier), 1 when none is set. The unit is not taken into account.
	 */
	public static BigDecimal multiploCompra(Connection conexao, BigDecimal codProd, BigDecimal codParc, String codVol)
			throws SQLException {
		try (PreparedStatement ps = conexao.prepareStatement(
				"SELECT MAX(MULTIPLOCOMPRA) FROM TGFPAP WHERE CODPROD = ? AND CODPARC = ? AND MULTIPLOCOMPRA > 0")) {
			ps.setBigDecimal(1, codProd);
			ps.setBigDecimal(2, codParc);
			try (ResultSet rs = ps.executeQuery()) {
				BigDecimal multiplo = rs.next() ? rs.getBigDecimal(1) : null;
				return multiplo == null ? BigDecimal.ONE : multiplo;
			}
		}
	}

	/** SNK_MATGIR_GET_QTDTOTALMULTCPA: the quantity rounded up to the supplier's purchase multiple. */
	public static BigDecimal qtdMultiploCompra(Connection conexao, BigDecimal codProd, BigDecimal codParc,
			BigDecimal quantidade, String codVol) throws SQLException {
		if (quantidade == null) {
			return null;
		}
		BigDecimal multiplo = multiploCompra(conexao, codProd, codParc, codVol);
		return quantidade.divide(multiplo, 0, RoundingMode.CEILING).multiply(multiplo);
	}
}
