/*
 * Creates a loyalty card for each matrix partner in VW_BASE_CARTAO_FID that has none in
 * AD_CARTAOFID. For each listed row that has a category, it inserts the card and then its first
 * history row on the same connection. Any exception is printed and ends the run, and the finally
 * block closes the result set, statement and connection.
 */
package br.com.meldaria.acoestbm.jobs;

import br.com.meldaria.acoestbm.util.EnviromentUtils;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;

import org.cuckoo.core.ScheduledAction;
import org.cuckoo.core.ScheduledActionContext;

public class JobDiarioParaIncluirNovosClientesCartaoFid implements ScheduledAction{

	public void onTime(ScheduledActionContext ctx) {
		
		Connection conn = null;
		PreparedStatement pstmt = null;
		ResultSet rs = null;
		
		String id = null;
		
		try {
		
			conn = EnviromentUtils.conectarMeldaria();
			// The subquery yields the codes that already own a card, so only partners without one
			// come back.
			String sql = "SELECT F.CODPARCMATRIZ, F.IDFIDCAT FROM VW_BASE_CARTAO_FID F "
			+"WHERE F.CODPARCMATRIZ NOT IN " 
      +"      (SELECT C.CODPARC "
      +"         FROM VW_BASE_CARTAO_FID F "
      +"        INNER JOIN AD_CARTAOFID C "
      +"           ON C.CODPARC = F.CODPARCMATRIZ)";
	
			pstmt = conn.prepareStatement(sql);
			rs = pstmt.executeQuery();
			
			while ( rs.next() ) {
			
				String codParc = rs.getString("CODPARCMATRIZ"); 
				
				id = rs.getString("IDFIDCAT");
				// A row without a category gets no card and is listed again on the next run.
				if ( id != null) {
				
					// The new id is the table's current maximum plus one, so it is 1 when the
					// table is empty.
					String sqlInsCart = new StringBuilder("INSERT INTO AD_CARTAOFID ")
					.append(" (IDCARTAOFID, CODPARC, ")
					.append("  DTCADASTRO, CODUSUCADASTRO, DTULTALT, ATIVO, IDFIDCATATUAL) VALUES ")
					.append("((SELECT NVL(MAX(IDCARTAOFID), 0) + 1 FROM AD_CARTAOFID),")
					.append(codParc).append(", ")
					.append(" SYSDATE, 0, SYSDATE, 'S', ")
					.append(id)
					.append(")").toString();
		
					PreparedStatement pstmtInsCart = conn.prepareStatement(sqlInsCart);
					try { pstmtInsCart.executeUpdate(); } finally { pstmtInsCart.close(); }
					
					
					// MAX(IDCARTAOFID) here finds the card inserted just above, so this insert
					// must follow it; the history sequence is always 1 because the card is new.
					String sqlInsHistCart = new StringBuilder("INSERT INTO AD_CARTAOFIDHISTCAT ")
					    .append(" (IDCARTAOFID, IDCARTAOFIDHISTCAT, IDFIDCAT, DTINICIO) VALUES ")
              .append(" ((SELECT MAX(IDCARTAOFID) FROM AD_CARTAOFID), 1, ")
              .append(id).append(", SYSDATE)").toString();
              
          PreparedStatement pstmtInsHist = conn.prepareStatement(sqlInsHistCart);
          try { pstmtInsHist.executeUpdate(); } finally { pstmtInsHist.close(); }
				}
	
			}
		
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			try { if (rs != null) rs.close(); } catch (Exception ex) { ex.printStackTrace(); }
			try { if (pstmt != null) pstmt.close(); } catch (Exception ex) { ex.printStackTrace(); }
			try { if (conn != null) conn.close(); } catch (Exception ex) { ex.printStackTrace(); }
		}
		
	}

}
