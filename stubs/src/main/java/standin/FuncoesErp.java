package standin;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.time.Duration;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;

import org.h2.value.DataType;
import org.h2.value.Value;
import org.h2.value.ValueNull;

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
	 * TO_DATE with a mask: Oracle first writes a date value as the session's dd/MM/yyyy text, so a
	 * date gives its day; text is read by H2's TO_DATE.
	 */
	public static Timestamp nlsToDate(Connection conexao, Value valor, String mascara) throws SQLException {
		if (DataType.isDateTimeType(valor.getValueType())) {
			return Timestamp.valueOf(LocalDate.parse(valor.getString().substring(0, 10)).atStartOfDay());
		}
		return (Timestamp) primeiro(conexao, "SELECT TO_DATE(?, ?)", valor == ValueNull.INSTANCE ? null : valor.getString(), mascara);
	}

	/**
	 * TO_CHAR of a number with G and D: the session's group separator is '.' and its decimal ','; as
	 * in Oracle, the decimals up to the mask's last 0 after D are written ('D90': 45 gives 45,00).
	 */
	public static String nlsToChar(Connection conexao, BigDecimal valor, String mascara) throws SQLException {
		String texto = (String) primeiro(conexao, "SELECT TO_CHAR(CAST(? AS DECFLOAT), ?)", valor, mascara);
		if (texto == null) {
			return null;
		}
		texto = texto.replace('.', '\0').replace(',', '.').replace('\0', ',');
		int d = mascara.toUpperCase().indexOf('D');
		int casas = d < 0 ? 0 : mascara.substring(d + 1).lastIndexOf('0') + 1;
		int virgula = texto.indexOf(',');
		int escritas = virgula < 0 ? 0 : texto.length() - virgula - 1;
		return casas <= escritas ? texto : (virgula < 0 ? texto + "," : texto) + "0".repeat(casas - escritas);
	}

	/** A value as the session writes it in a concatenation: 500 as 500, 12.5 as 12,5, a date as dd/MM/yyyy. */
	public static String nlsTexto(Value valor) {
		if (valor == ValueNull.INSTANCE) {
			return null;
		}
		if (DataType.isNumericType(valor.getValueType())) {
			return comoNumber(valor.getBigDecimal()).toPlainString().replace('.', ',');
		}
		if (DataType.isDateTimeType(valor.getValueType())) {
			return LocalDate.parse(valor.getString().substring(0, 10)).format(DateTimeFormatter.ofPattern("dd/MM/yyyy"));
		}
		return valor.getString();
	}

	/** NLS_MENOS(a, b): a - b, where two dates give Oracle's number of days between them (H2: an interval). */
	public static BigDecimal nlsMenos(Value a, Value b) {
		if (a == ValueNull.INSTANCE || b == ValueNull.INSTANCE) {
			return null;
		}
		if (DataType.isDateTimeType(a.getValueType()) && DataType.isDateTimeType(b.getValueType())) {
			long segundos = Duration.between(momento(b), momento(a)).getSeconds();
			return comoNumber(BigDecimal.valueOf(segundos).divide(BigDecimal.valueOf(86400), 10, RoundingMode.HALF_UP));
		}
		return a.getBigDecimal().subtract(b.getBigDecimal());
	}

	private static LocalDateTime momento(Value data) {
		String texto = data.getString();
		return texto.length() > 10 ? LocalDateTime.parse(texto.substring(0, 19).replace(' ', 'T')) : LocalDate.parse(texto).atStartOfDay();
	}

	/** A number as Oracle's NUMBER writes it: no trailing zeros, no exponent (10, 12.5). */
	static BigDecimal comoNumber(BigDecimal numero) {
		BigDecimal semZeros = numero.stripTrailingZeros();
		return semZeros.scale() < 0 ? semZeros.setScale(0) : semZeros;
	}

	/** The first column of the query's first row, or null. */
	private static Object primeiro(Connection conexao, String sql, Object... parametros) throws SQLException {
		try (PreparedStatement ps = conexao.prepareStatement(sql)) {
			for (int i = 0; i < parametros.length; i++) {
				ps.setObject(i + 1, parametros[i]);
			}
			try (ResultSet rs = ps.executeQuery()) {
				return rs.next() ? rs.getObject(1) : null;
			}
		}
	}

	/** OPTION_LABEL(table, field, value): the label of the list field's option with that value, or null. */
	public static String optionLabel(Connection conexao, String tabela, String campo, String valor) throws SQLException {
		return (String) primeiro(conexao, "SELECT OPCAO FROM OPCOES_CAMPO WHERE NOMETAB = ? AND NOMECAMPO = ? AND VALOR = ?", tabela,
				campo, valor);
	}

	/**
	 * SNK_MATGIR_GET_MULTCPA: the multiple the supplier sells the product in (TGFPAP.MULTIPLOCOMPRA
	 * of the product and supplier), 1 when none is set. The unit is not taken into account.
	 */
	public static BigDecimal multiploCompra(Connection conexao, BigDecimal codProd, BigDecimal codParc, String codVol)
			throws SQLException {
		BigDecimal multiplo = (BigDecimal) primeiro(conexao,
				"SELECT MAX(MULTIPLOCOMPRA) FROM TGFPAP WHERE CODPROD = ? AND CODPARC = ? AND MULTIPLOCOMPRA > 0", codProd, codParc);
		return multiplo == null ? BigDecimal.ONE : multiplo;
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

	/**
	 * SNK_GET_PRECO(nutab, codprod, date): the product's price (VLRVENDA) in the price-table version
	 * NUTAB, or null when that version does not hold the product. The caller picks the version, so
	 * the date does not change the answer here.
	 */
	public static BigDecimal snkGetPreco(Connection conexao, BigDecimal nuTab, BigDecimal codProd, Timestamp data)
			throws SQLException {
		return (BigDecimal) primeiro(conexao, "SELECT VLRVENDA FROM TGFEXC WHERE NUTAB = ? AND CODPROD = ?", nuTab, codProd);
	}

	/**
	 * OBTEMCUSTO(codprod, _, codemp, _, _, _, _, date, _): the product's average cost in the company
	 * in force at the date (the newest TGFCUS row up to it), or null. The other arguments choose among
	 * the ERP's kinds of cost; the stand-in keeps the average cost only.
	 */
	public static BigDecimal obtemCusto(Connection conexao, BigDecimal codProd, String opcao1, BigDecimal codEmp,
			String opcao2, BigDecimal opcao3, String opcao4, String opcao5, Timestamp data, BigDecimal opcao6)
			throws SQLException {
		return (BigDecimal) primeiro(conexao, "SELECT CUSMED FROM TGFCUS WHERE CODPROD = ? AND CODEMP = ? AND DTATUAL <= ?"
				+ " ORDER BY DTATUAL DESC", codProd, codEmp, data);
	}
}
