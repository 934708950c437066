/*
 * Downloads the inbox of every active mail account listed in AD_EMAILCONTAS. Account rows are read
 * through the facade's JDBC wrapper inside an open session. Each account's host, user and password
 * go to Email.downloadCaixaEmailEntrada together with one shared message buffer.
 */
package br.com.meldaria.acoestbm.jobs;

import br.com.meldaria.acoestbm.entity.Email;
import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;

import java.sql.PreparedStatement;
import java.sql.ResultSet;

import org.cuckoo.core.ScheduledAction;
import org.cuckoo.core.ScheduledActionContext;

public class JobDownloadEmailContas implements ScheduledAction {

	@Override
	public void onTime(ScheduledActionContext ctx) {

		JapeSession.SessionHandle hnd = null;
		EntityFacade entityFacade = EntityFacadeFactory.getDWFFacade();
		JdbcWrapper jdbc = entityFacade.getJdbcWrapper();
		PreparedStatement pstmt = null;
		ResultSet rs = null;
		// The same buffer is handed to every account's download, so whatever the downloads append
		// builds up across accounts.
		StringBuffer mensagem = new StringBuffer();

		try {

			// The session handle is opened before the JDBC session, and the finally block closes
			// them in reverse order.
			hnd = JapeSession.open();
			jdbc.openSession();

			String from = "";
			String pass = "";
			String host = "";
			// A null ATIVO counts as 'N', so only accounts explicitly marked 'S' are read.
			String sql = "SELECT USUARIO, SENHA, HOST FROM AD_EMAILCONTAS WHERE NVL(ATIVO,'N') = 'S' ";
			pstmt = jdbc.getPreparedStatement(sql);
			rs = pstmt.executeQuery();

			while (rs.next()) {

				from = rs.getString("USUARIO");
				pass = rs.getString("SENHA");
				host = rs.getString("HOST");

				try {
					Email.downloadCaixaEmailEntrada(host, from, pass, mensagem);
				} catch (Exception e) {
					// One failing account must not stop the remaining accounts.
					e.printStackTrace();
				}
			}

		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			// The result set, statement, JDBC session and session handle are closed even after a failure.
			if (rs != null) {
				try {
					rs.close();
				} catch (Exception ignored) {
				}
			}
			if (pstmt != null) {
				try {
					pstmt.close();
				} catch (Exception ignored) {
				}
			}
			jdbc.closeSession();
			JapeSession.close(hnd);
		}

	}

}
