/*
 * Daily job that sets STATUSNOTA to 'A' on TGFCAB headers of movement type 'O' that are not 'L'
 * and were negotiated exactly ten days before today. Each header is updated by its NUNOTA.
 */
package br.com.meldaria.acoestbm.jobs;

import br.com.meldaria.acoestbm.util.EnviromentUtils;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;

import org.cuckoo.core.ScheduledAction;
import org.cuckoo.core.ScheduledActionContext;

public class JobDiarioParaConfirmarPedidos implements ScheduledAction {
	
	
	@Override
	public void onTime(ScheduledActionContext ctx) {
		
		PreparedStatement pstmt = null;
		ResultSet rs = null;
		String nunota = null;
		Connection conn = null;
		
		try {
			
			conn = EnviromentUtils.conectarMeldaria();
			
			// The match is on one exact day. A DTNEG on the 1st is picked only on the 11th, so a
			// header is left untouched if the job does not run that day.
			String sql = "SELECT CAB.NUNOTA " +
						 " FROM TGFCAB CAB " +
						 " WHERE TRUNC(SYSDATE) = (TRUNC(CAB.DTNEG) + 10) " +
						 " AND CAB.STATUSNOTA <> 'L' " +
						 " AND CAB.TIPMOV = 'O' ";
			
			pstmt = conn.prepareStatement(sql);
			rs = pstmt.executeQuery();
			
			while (rs.next()) {
				
				nunota = rs.getString("NUNOTA");
				
				// Skips empty values only. A null NUNOTA would still be concatenated into the
				// update.
				if (!"".equals(nunota)) {
				
					String sqlUpd = "UPDATE TGFCAB SET STATUSNOTA = 'A' WHERE NUNOTA = " + nunota;
					PreparedStatement pstmtUpd = conn.prepareStatement(sqlUpd);
					try {
						pstmtUpd.executeUpdate();
					} finally {
						pstmtUpd.close();
					}
				}				
			}
			
		}catch (Exception e) {
			// Errors are printed and swallowed, and rows after the failing one are not updated.
			e.printStackTrace();
		} finally {
			try { if (rs != null) rs.close(); } catch (Exception e) { e.printStackTrace(); }
			try { if (pstmt != null) pstmt.close(); } catch (Exception e) { e.printStackTrace(); }
			try { if (conn != null) conn.close(); } catch (Exception e) { e.printStackTrace(); }
		}  
	}
}
