/*
 * A job that opens its own JDBC connection through EnviromentUtils.conectarMeldaria and selects
 * AD_CARTAOFID rows whose partner has no invoiced note in the last 90 days. For each such row with
 * a non-null IDCARTAOFID it sets ATIVO to 'N' for that partner. The finally block sets an empty
 * return message and closes the result set, statement and connection.
 */
package br.com.meldaria.acoestbm.extensions;

import br.com.meldaria.acoestbm.util.EnviromentUtils;
import br.com.meldaria.extensions.actionbutton.AcaoRotinaJava;
import br.com.meldaria.extensions.actionbutton.ContextoAcao;
import br.com.meldaria.extensions.actionbutton.QueryExecutor;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;

public class AcaoJobInativarCartao implements AcaoRotinaJava {

	@Override
	public void doAction(ContextoAcao contexto) throws Exception {
		Connection conn = null;
		PreparedStatement pstmt = null;
		ResultSet rs = null;
		
		String id = null;

		StringBuffer mensagem = new StringBuffer();
		try {
			QueryExecutor query = contexto.getQuery();
			QueryExecutor queryUpd = contexto.getQuery();

			conn = EnviromentUtils.conectarMeldaria();
			
			// Cartões de parceiros sem faturamento nos últimos 90 dias
			String sql = "SELECT CODPARC, ATIVO, IDCARTAOFID FROM AD_CARTAOFID F WHERE F.CODPARC NOT IN (SELECT DISTINCT V.CODPARCMATRIZ  FROM VW_NOTA_ITEM_FATURADO V, AD_CARTAOFID FID WHERE 1 = 1 AND V.CODPARCMATRIZ = FID.CODPARC AND TRUNC(V.DATA) BETWEEN TRUNC(TO_DATE(SYSDATE) - 90) AND TRUNC(TO_DATE(SYSDATE)))";
			
			pstmt = conn.prepareStatement(sql);
			rs = pstmt.executeQuery();

			while (rs.next()) {
				String codParc = rs.getString("CODPARC");
				@SuppressWarnings("unused")
				String ativo = rs.getString("ATIVO");
				id = rs.getString("IDCARTAOFID");
				// Rows with a null IDCARTAOFID are skipped and left unchanged.
				if (id != null) {
					// The update filters by CODPARC, so every card of that partner is deactivated;
					// a partner listed on several rows gets the same update again.
					String sqlUpd = "UPDATE AD_CARTAOFID SET ATIVO = 'N' WHERE CODPARC  = ?";
					// Prepared per row and closed in its own finally so a failed update does not
					// leave the statement open.
					PreparedStatement pstmtUpd = conn.prepareStatement(sqlUpd);
					try {
						pstmtUpd.setString(1, codParc);
						pstmtUpd.executeUpdate();
					} finally {
						pstmtUpd.close();
					}
				}
			}

			query.close();
			queryUpd.close();
		} catch (Exception e) {
			// Rethrown unchanged; mensagem is never filled, so the return message is empty either
			// way.
			throw e;
		} finally {
			contexto.setMensagemRetorno(mensagem.toString());
			try {
				if (rs != null) {
					rs.close();
				}
				if (pstmt != null) {
					pstmt.close();
				}
			} finally {
				if (conn != null) {
					conn.close();
				}
			}
		}
	}
}
