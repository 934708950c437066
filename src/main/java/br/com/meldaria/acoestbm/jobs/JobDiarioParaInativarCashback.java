/*
 * Daily job that sets STATUS to 'EXPIRADO' on AD_CARTAOFIDEXTRATO rows still 'DISPONIVEL' whose
 * validity has ended, updating each row by its id.
 */
package br.com.meldaria.acoestbm.jobs;

import br.com.meldaria.acoestbm.util.EnviromentUtils;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;

import org.cuckoo.core.ScheduledAction;
import org.cuckoo.core.ScheduledActionContext;

public class JobDiarioParaInativarCashback implements ScheduledAction{
	
	@Override
	public void onTime(ScheduledActionContext ctx) {

		PreparedStatement pstmt = null;
		ResultSet rs = null;
		String id = null;
		Connection conn = null;

		try {

			conn = EnviromentUtils.conectarMeldaria();

			// Compares against SYSDATE with its time. A DTVALIDADEFIM of today at 00:00 is expired
			// by a run at 02:00, yet that row is still inside the trunc(SYSDATE) window that
			// JobDiarioParaAtualizarStatusCashback resets to 'DISPONIVEL'. Its final status
			// depends on which job runs last.
			String sql = "SELECT IDCARTAOFIDEXTRATO " +
						"FROM AD_CARTAOFIDEXTRATO EX " +
						" WHERE EX.DTVALIDADEFIM < SYSDATE " +
						" AND EX.STATUS = 'DISPONIVEL'";
			pstmt = conn.prepareStatement(sql);
			rs = pstmt.executeQuery();
			

			while (rs.next()) {

				id = rs.getString("IDCARTAOFIDEXTRATO");

				// Only an empty id is skipped.
				if (!"".equals(id)) {
					
					String sqlUpd = "UPDATE AD_CARTAOFIDEXTRATO SET STATUS = 'EXPIRADO' WHERE IDCARTAOFIDEXTRATO  = " + id;
					PreparedStatement pstmtUpd = conn.prepareStatement(sqlUpd);
					try {
						pstmtUpd.executeUpdate();
					} finally {
						pstmtUpd.close();
					}
				}

			}

		} catch (Exception e) {
			// Printed and swallowed, and any remaining rows are left for the next run.
			e.printStackTrace();
		} finally {
			try { if (rs != null) rs.close(); } catch (Exception e) { e.printStackTrace(); }
			try { if (pstmt != null) pstmt.close(); } catch (Exception e) { e.printStackTrace(); }
			try { if (conn != null) conn.close(); } catch (Exception e) { e.printStackTrace(); }
		}

	}

	
}
