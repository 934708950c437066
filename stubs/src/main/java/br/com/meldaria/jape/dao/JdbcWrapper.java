package br.com.meldaria.jape.dao;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;

import standin.Database;

/**
 * Stand-in for the ERP's JDBC access: a session holds one connection to the stand-in database.
 */
public class JdbcWrapper {

	private Connection conexao;

	public void openSession() throws SQLException {
		if (conexao == null || conexao.isClosed()) {
			conexao = Database.connect();
		}
	}

	public Connection getConnection() throws SQLException {
		openSession();
		return conexao;
	}

	public PreparedStatement getPreparedStatement(String sql) throws SQLException {
		return getConnection().prepareStatement(sql);
	}

	public void closeSession() {
		try {
			if (conexao != null) {
				conexao.close();
			}
		} catch (SQLException e) {
			// closing a finished session has nothing left to report
		}
		conexao = null;
	}
}
