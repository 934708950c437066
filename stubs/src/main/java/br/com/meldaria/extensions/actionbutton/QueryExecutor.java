package br.com.meldaria.extensions.actionbutton;

import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import standin.Database;

/**
 * Stand-in for the ERP's query API of an action button. {NAME} placeholders in the SQL are bound
 * as JDBC parameters from setParam; columns are read by label in any case. close() releases the
 * statement and connection, and the executor can be used again afterwards.
 */
public class QueryExecutor {

	private static final Pattern MARCADOR = Pattern.compile("\\{([A-Za-z0-9_]+)\\}");
	private static final Pattern SEGUIDO_DE_AS = Pattern.compile("(?i)\\s+AS\\s");

	private final Map<String, Object> parametros = new HashMap<>();
	private Connection conexao;
	private PreparedStatement comando;
	private ResultSet resultado;

	public void setParam(String nome, Object valor) {
		parametros.put(nome, valor);
	}

	public void nativeSelect(String sql) throws SQLException {
		fecharComando();
		comando = preparar(sql);
		resultado = comando.executeQuery();
	}

	public void update(String sql) throws SQLException {
		fecharComando();
		comando = preparar(sql);
		comando.executeUpdate();
	}

	public boolean next() throws SQLException {
		return resultado != null && resultado.next();
	}

	public String getString(String coluna) throws SQLException {
		return resultado.getString(coluna);
	}

	/** As the ERP's driver: the integer part, 0 for NULL. */
	public int getInt(String coluna) throws SQLException {
		BigDecimal valor = resultado.getBigDecimal(coluna);
		return valor == null ? 0 : valor.intValue();
	}

	public BigDecimal getBigDecimal(String coluna) throws SQLException {
		return resultado.getBigDecimal(coluna);
	}

	public double getDouble(String coluna) throws SQLException {
		return resultado.getDouble(coluna);
	}

	public Timestamp getDate(String coluna) throws SQLException {
		return resultado.getTimestamp(coluna);
	}

	public void close() {
		fecharComando();
		try {
			if (conexao != null) {
				conexao.close();
			}
		} catch (SQLException e) {
			// a closed connection has nothing left to release
		}
		conexao = null;
	}

	private PreparedStatement preparar(String sql) throws SQLException {
		List<Object> valores = new ArrayList<>();
		Matcher m = MARCADOR.matcher(sql);
		StringBuilder texto = new StringBuilder();
		while (m.find()) {
			String nome = m.group(1);
			if (!parametros.containsKey(nome)) {
				throw new SQLException("Parâmetro não informado: {" + nome + "}");
			}
			Object valor = parametros.get(nome);
			valores.add(valor);
			// The ERP's database takes a bind variable as a selected column ({NAME} AS COL) and
			// types it by its value; H2 needs that type given there, as a CAST.
			boolean coluna = valor != null && SEGUIDO_DE_AS.matcher(sql).region(m.end(), sql.length()).lookingAt();
			m.appendReplacement(texto, !coluna ? "?" : "CAST(? AS " + (valor instanceof Number ? "NUMBER"
					: valor instanceof java.util.Date ? "TIMESTAMP" : "VARCHAR") + ")");
		}
		m.appendTail(texto);
		if (conexao == null) {
			conexao = Database.connect();
		}
		PreparedStatement ps = conexao.prepareStatement(texto.toString());
		for (int i = 0; i < valores.size(); i++) {
			ps.setObject(i + 1, valores.get(i));
		}
		return ps;
	}

	private void fecharComando() {
		try {
			if (comando != null) {
				comando.close();
			}
		} catch (SQLException e) {
			// a closed statement has nothing left to release
		}
		comando = null;
		resultado = null;
	}
}
