/*
 * A job that opens its own JDBC connection and selects AD_CARTAOFIDEXTRATO rows whose validity
 * range contains today and whose STATUS is not 'DISPONIVEL'. Each row with a non-null
 * IDCARTAOFIDEXTRATO is set to 'DISPONIVEL', matched by both ids. The finally block sets an empty
 * return message and closes the resources through fechar, in reverse order of opening.
 */
package br.com.meldaria.acoestbm.extensions;

import br.com.meldaria.acoestbm.util.EnviromentUtils;
import br.com.meldaria.extensions.actionbutton.AcaoRotinaJava;
import br.com.meldaria.extensions.actionbutton.ContextoAcao;
import br.com.meldaria.extensions.actionbutton.QueryExecutor;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;

public class AcaoJobInativarCashback implements AcaoRotinaJava {

	@Override
	public void doAction(ContextoAcao contexto) throws Exception {
		PreparedStatement pstmt = null;
		ResultSet rs = null;
		Connection conn = null;
		
		String id = null;
		String idExtrato = null;

		StringBuffer mensagem = new StringBuffer();
		try {
			QueryExecutor query = contexto.getQuery();
			QueryExecutor queryUpd = contexto.getQuery();

			conn = EnviromentUtils.conectarMeldaria();

			// BETWEEN is inclusive: a row whose DTVALIDADEINI or DTVALIDADEFIM equals today's
			// truncated date is selected.
			String sql = "SELECT IDCARTAOFIDEXTRATO, IDCARTAOFID FROM AD_CARTAOFIDEXTRATO CFE  WHERE trunc(SYSDATE) between CFE.DTVALIDADEINI and CFE.DTVALIDADEFIM   AND CFE.STATUS <> 'DISPONIVEL' ";

			pstmt = conn.prepareStatement(sql);
			rs = pstmt.executeQuery();

			while (rs.next()) {

				id = rs.getString("IDCARTAOFIDEXTRATO");
				idExtrato = rs.getString("IDCARTAOFID");
				// Rows with a null IDCARTAOFIDEXTRATO are skipped.
				if (id != null) {
					// Matching on both ids limits each update to the exact row read from the
					// select.
					String sqlUpd = "UPDATE AD_CARTAOFIDEXTRATO  SET STATUS = 'DISPONIVEL'  WHERE IDCARTAOFIDEXTRATO = ?"
					+" AND IDCARTAOFID =   ?";
					PreparedStatement pstmtUpd = conn.prepareStatement(sqlUpd);
					try {
						pstmtUpd.setString(1, id);
						pstmtUpd.setString(2, idExtrato);
						pstmtUpd.executeUpdate();
					} finally {
						pstmtUpd.close();
					}

				}
			}

			query.close();
			queryUpd.close();
		} catch (Exception e) {
			throw e;
		} finally {
			contexto.setMensagemRetorno(mensagem.toString());
			fechar(rs);
			fechar(pstmt);
			fechar(conn);
		}
	}

	/**
	 * Closes a possibly null resource and swallows any close failure, so one failing close neither
	 * stops the others nor replaces an exception already propagating from doAction.
	 */
	private static void fechar(AutoCloseable recurso) {
		if (recurso != null) {
			try {
				recurso.close();
			} catch (Exception ignorada) {
			}
		}
	}
}
