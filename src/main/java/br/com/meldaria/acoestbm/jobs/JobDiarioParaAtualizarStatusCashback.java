/*
 * Daily job that sets STATUS to 'DISPONIVEL' on every AD_CARTAOFIDEXTRATO row whose validity
 * window contains today and whose status is anything else. Updates run on the connection as
 * returned by EnviromentUtils, with no commit of their own.
 */
package br.com.meldaria.acoestbm.jobs;

import br.com.meldaria.acoestbm.util.EnviromentUtils;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;

import org.cuckoo.core.ScheduledAction;
import org.cuckoo.core.ScheduledActionContext;

public class JobDiarioParaAtualizarStatusCashback implements ScheduledAction {

	@Override
	public void onTime(ScheduledActionContext ctx) {
		
		Connection conn = null;
		PreparedStatement pstmt = null;
		ResultSet rs = null;
		String id = null;
		String idExtrato = null;
		
		try {
			
			conn = EnviromentUtils.conectarMeldaria();
			
			// BETWEEN is inclusive but compares against today's midnight. A DTVALIDADEINI of today
			// at 08:00 is therefore not matched until tomorrow.
			String sql = "SELECT IDCARTAOFIDEXTRATO, IDCARTAOFID " +
						 "FROM AD_CARTAOFIDEXTRATO CFE " +
						 " WHERE trunc(SYSDATE) between CFE.DTVALIDADEINI and CFE.DTVALIDADEFIM " +
						 "  AND CFE.STATUS <> 'DISPONIVEL' ";
			
			pstmt = conn.prepareStatement(sql);
			rs = pstmt.executeQuery();
			
			while (rs.next()) {
				
				id = rs.getString("IDCARTAOFID");
				idExtrato = rs.getString("IDCARTAOFIDEXTRATO");
				
				// Only an empty string is skipped. A null IDCARTAOFID still reaches the update.
				if (!"".equals(id)) {
				
					String sqlUpd = "UPDATE AD_CARTAOFIDEXTRATO  " +
								 	"SET STATUS = 'DISPONIVEL'  " +
									 "WHERE IDCARTAOFIDEXTRATO = " + idExtrato +
									 " AND IDCARTAOFID =   "+ id;
					try (PreparedStatement pstmtUpd = conn.prepareStatement(sqlUpd)) {
						pstmtUpd.executeUpdate();
					}
				}
			
			}
			
		}catch (Exception e) {
			// Errors are only printed. The first failure ends the loop, leaving later rows
			// unchanged, and the scheduler sees a normal return.
			e.printStackTrace();
		} finally {
			try {
				if (rs != null) {
					rs.close();
				}
				if (pstmt != null) {
					pstmt.close();
				}
				if (conn != null) {
					conn.close();
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

	}

}
