package br.com.meldaria.acoestbm.util;

import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;

import java.sql.Connection;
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
}
