package br.com.meldaria.acoestbm.util;

import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;

import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Statement;

/**
 * Access to the ERP database outside the action's own queries. The connection comes from the
 * host's JDBC wrapper, so the database setting is the host's.
 */
public class EnviromentUtils {

	/** A new connection to the ERP database, in auto-commit; the caller closes it. */
	public static Connection conectarMeldaria() throws SQLException {
		JdbcWrapper jdbc = EntityFacadeFactory.getDWFFacade().getJdbcWrapper();
		jdbc.openSession();
		return jdbc.getConnection();
	}

	/** Runs one INSERT, UPDATE or DELETE on its own connection. */
	public static void updateQueryConnection(String sql) throws SQLException {
		try (Connection conn = conectarMeldaria(); Statement stmt = conn.createStatement()) {
			stmt.executeUpdate(sql);
		}
	}

	/**
	 * Puts an HTML mail into the ERP's outgoing mail queue (TMDFMG) with code {@code seqFila}, status
	 * 'Pendente', for the ERP to send to {@code email}. The note {@code nuNota} it tells of has no
	 * field of its own in the queue.
	 */
	public static void criarEmailFilaEnvio(int seqFila, String mensagem, Integer nuNota, String email, String codUsu,
			String assunto) throws SQLException {
		String sql = "INSERT INTO TMDFMG (CODFILA, DTENTRADA, STATUS, CODCON, TENTENVIO, MENSAGEM, TIPOENVIO, MAXTENTENVIO,"
				+ " ASSUNTO, EMAIL, CODUSU, DHULTTENTA, DBHASHCODE, MIMETYPE, TIPODOC) VALUES (?, SYSDATE, 'Pendente', 0, 1, ?,"
				+ " 'E', 3, ?, ?, ?, SYSDATE, 'ebeb9eea17452b275e38d0f76f0eb5e22d37537f', 'text/html', 'N')";
		try (Connection conn = conectarMeldaria(); PreparedStatement ps = conn.prepareStatement(sql)) {
			ps.setInt(1, seqFila);
			ps.setString(2, mensagem);
			ps.setString(3, assunto);
			ps.setString(4, email);
			ps.setBigDecimal(5, new BigDecimal(codUsu));
			ps.executeUpdate();
		}
	}
}
