/*
 * Daily job that sets ATIVO to 'N' on loyalty cards (AD_CARTAOFID) whose partner has no invoiced
 * item in the last 90 days. Only invoices from companies flagged ad_fazparteclubebeneficio = 'S'
 * count, and each selected card leads to an update by partner code.
 */
package br.com.meldaria.acoestbm.jobs;

import br.com.meldaria.acoestbm.util.EnviromentUtils;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;

import org.cuckoo.core.ScheduledAction;
import org.cuckoo.core.ScheduledActionContext;

public class JobDiarioParaInativarCartaoFid implements ScheduledAction {

	@Override
	public void onTime(ScheduledActionContext ctx) {

		PreparedStatement pstmt = null;
		ResultSet rs = null;
		String id = null;
		Connection conn = null;

		try {

			conn = EnviromentUtils.conectarMeldaria();

			// The subquery collects matrix partners invoiced from today minus 90 days through
			// today, also bounded by the fixed lower date literal. Any card whose CODPARC is
			// absent from that set is selected, including cards already at 'N', because ATIVO is
			// not filtered.
			String sql = "SELECT CODPARC, ATIVO, IDCARTAOFID " +
						"FROM AD_CARTAOFID F WHERE F.CODPARC NOT IN " +
						"(SELECT DISTINCT V.CODPARCMATRIZ " +
						"FROM VW_NOTA_ITEM_FATURADO V, AD_CARTAOFID FID " +
						"WHERE 1 = 1 AND V.CODEMP IN " +
						"(select e.codemp " +
						"from tsiemp e " +
						"where e.ad_fazparteclubebeneficio = 'S') " +
						"AND V.CODPARCMATRIZ = FID.CODPARC " +
						"AND TRUNC(V.DATA) BETWEEN TRUNC(TO_DATE(SYSDATE) - 90) AND " +
						"TRUNC(TO_DATE(SYSDATE)) " +
						"AND V.DATA >= '01/02/2022')";
			pstmt = conn.prepareStatement(sql);
			rs = pstmt.executeQuery();
			String codParc;
			String ativo;

			while (rs.next()) {

				codParc = rs.getString("CODPARC");
				ativo = rs.getString("ATIVO");
				id = rs.getString("IDCARTAOFID");

				// The update keys on CODPARC, not on the card id. Every card of the partner is
				// therefore set inactive, and a partner with several cards is updated once per
				// card.
				if (id != null) {

					String sqlUpd = "UPDATE AD_CARTAOFID " + "SET ATIVO = 'N' " + "WHERE CODPARC  = " + codParc;
					PreparedStatement pstmtUpd = conn.prepareStatement(sqlUpd);
					try {
						pstmtUpd.executeUpdate();
					} finally {
						pstmtUpd.close();
					}
				}

			}

		} catch (Exception e) {
			// Errors are printed and swallowed, so later cards are left unchanged after a failure.
			e.printStackTrace();
		} finally {
			try { if (rs != null) rs.close(); } catch (Exception e) { e.printStackTrace(); }
			try { if (pstmt != null) pstmt.close(); } catch (Exception e) { e.printStackTrace(); }
			try { if (conn != null) conn.close(); } catch (Exception e) { e.printStackTrace(); }
		}

	}

}
