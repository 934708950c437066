package br.com.meldaria.acoestbm.extensions;

import br.com.meldaria.acoestbm.util.EnviromentUtils;
import br.com.meldaria.extensions.actionbutton.AcaoRotinaJava;
import br.com.meldaria.extensions.actionbutton.ContextoAcao;
import br.com.meldaria.extensions.actionbutton.QueryExecutor;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;

/**
 * Sets STATUS to 'DISPONIVEL' on extract entries whose validity window contains today and whose
 * status is anything else.
 */
public class AcaoJobInativarCashback implements AcaoRotinaJava {

	@Override
	public void doAction(ContextoAcao contexto) throws Exception {
		PreparedStatement pstmt = null;
		ResultSet rs = null;
		
		String id = null;
		String idExtrato = null;

		StringBuffer mensagem = new StringBuffer();
		try {
			QueryExecutor query = contexto.getQuery();
			QueryExecutor queryUpd = contexto.getQuery();

			// confirmar is called with sequence numbers 1 to 4; numbers 3 and 4 repeat for every
			// row in the loop.
			contexto.confirmar("TESTE","",1);
			Connection conn = EnviromentUtils.conectarMeldaria();

			// BETWEEN is inclusive, so entries starting or ending today are included.
			String sql = "SELECT IDCARTAOFIDEXTRATO, IDCARTAOFID FROM AD_CARTAOFIDEXTRATO CFE  WHERE trunc(SYSDATE) between CFE.DTVALIDADEINI and CFE.DTVALIDADEFIM   AND CFE.STATUS <> 'DISPONIVEL' ";
			contexto.confirmar("TESTE",sql,2);

			pstmt = conn.prepareStatement(sql);
			rs = pstmt.executeQuery();

			while (rs.next()) {
				contexto.confirmar("TESTE","",3);

				id = rs.getString("IDCARTAOFIDEXTRATO");
				idExtrato = rs.getString("IDCARTAOFID");
				if (id != null) {
					// Both ids must match, so only the exact extract entry read is changed.
					String sqlUpd = "UPDATE AD_CARTAOFIDEXTRATO  SET STATUS = 'DISPONIVEL'  WHERE IDCARTAOFIDEXTRATO = ?"
					+" AND IDCARTAOFID =   ?";
					pstmt = conn.prepareStatement(sqlUpd);
					pstmt.setString(1, id);
					pstmt.setString(2, idExtrato);
					pstmt.executeUpdate();
					contexto.confirmar("TESTE",sqlUpd,4);

				}
			}

			query.close();
			queryUpd.close();
			conn.close();

			rs.close();
			pstmt.close();
		} catch (Exception e) {
			throw e;
		} finally {
			// The message is never filled, so it is always empty.
			contexto.setMensagemRetorno(mensagem.toString());
		}
	}
}
