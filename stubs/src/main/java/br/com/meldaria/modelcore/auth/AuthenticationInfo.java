package br.com.meldaria.modelcore.auth;

import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

import standin.Database;

/**
 * Stand-in for the ERP's authentication of the running user: the user of the run (CODUSU), set by
 * the start, and the NOMEUSU of that user in TSIUSU.
 */
public class AuthenticationInfo {

	private static volatile BigDecimal usuarioAtual = BigDecimal.ZERO;

	private final BigDecimal userID;

	private AuthenticationInfo(BigDecimal userID) {
		this.userID = userID;
	}

	/** Makes {@code codUsu} the user of the run. */
	public static void entrar(BigDecimal codUsu) {
		usuarioAtual = codUsu;
	}

	public static AuthenticationInfo getCurrent() {
		return new AuthenticationInfo(usuarioAtual);
	}

	public BigDecimal getUserID() {
		return userID;
	}

	/** NOMEUSU of the user in TSIUSU; null when the user has no row there. */
	public String getName() throws SQLException {
		try (Connection conexao = Database.connect();
				PreparedStatement ps = conexao.prepareStatement("SELECT NOMEUSU FROM TSIUSU WHERE CODUSU = ?")) {
			ps.setBigDecimal(1, userID);
			try (ResultSet rs = ps.executeQuery()) {
				return rs.next() ? rs.getString(1) : null;
			}
		}
	}
}
