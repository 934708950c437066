/*
 * Moves pending transfer rows (STATUS 'P', TIPO 'S') on the newest pending reference date to
 * STATUS 'A' when their nature and cost center pair has an entry in AD_EXCECAONAT. The pending
 * rows are read through the action's QueryExecutor. Each exception lookup goes through a JDBC
 * connection from EnviromentUtils, with a new prepared statement per row. For each matching row, a
 * Jape session reads the service domain and user 581's credentials, builds a purchasing service
 * client, and runs the status update. Any exception ends the loop, and its message becomes the
 * action's return text.
 */
package br.com.meldaria.acoestbm.extensions;

import br.com.meldaria.acoestbm.services.SkwServicoCompras;
import br.com.meldaria.acoestbm.util.EnviromentUtils;
import br.com.meldaria.extensions.actionbutton.AcaoRotinaJava;
import br.com.meldaria.extensions.actionbutton.ContextoAcao;
import br.com.meldaria.extensions.actionbutton.QueryExecutor;
import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.jape.wrapper.JapeFactory;
import br.com.meldaria.jape.wrapper.JapeWrapper;

import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;

public class AcaoLiberarOrcamento implements AcaoRotinaJava {

    @Override
    public void doAction(ContextoAcao contexto) throws Exception {
        QueryExecutor query = contexto.getQuery();
        StringBuffer mensagem = new StringBuffer();
        SkwServicoCompras sc = null;
        Connection connection = null;
        PreparedStatement preSt = null;
        ResultSet resulSet = null;
        try {
            connection = EnviromentUtils.conectarMeldaria();

            String liberador = "N";
            String idExcecao = null;

            // The MAX(DTREF) subquery considers every pending row whatever its TIPO. If the newest
            // pending date holds only rows of another type, no row is selected at all.
            String sqlPendentes = " SELECT NUMTRANSF, NUNOTA, SEQUENCIA, SEQUENCIAITE, "
                    + "      CODTIPOPER, CODNAT, CODCENCUS, STATUS, TIPO "
                    + "  FROM TESTE.TGMTRA TRA "
                    + "                                  WHERE TRA.STATUS = 'P' "
                    + " 	 AND TRA.TIPO = 'S' "
                    + "                                AND TRA.DTREF = (SELECT MAX(TRA1.DTREF) "
                    + "                              FROM TGMTRA TRA1 "
                    + "                                 WHERE TRA1.STATUS = 'P')    ";

            query.nativeSelect(sqlPendentes);

            while (query.next()) {
                BigDecimal nunota = query.getBigDecimal("NUNOTA");
                String tipo = query.getString("TIPO");
                String numTransf = query.getString("NUMTRANSF");
                String sequenciaItem = query.getString("SEQUENCIAITE");
                String sequencia = query.getString("SEQUENCIA");
                String codCenCus = query.getString("CODCENCUS");
                String codNat = query.getString("CODNAT");

                if (tipo.equals("S")) {
                    String sqlExcNat = new StringBuilder("SELECT IDEXCECAO ").append(" FROM TESTE.AD_EXCECAONAT EXC ").append("                WHERE EXC.CODNAT = ?").append("   AND EXC.CENTRORESULTADO =   ?").toString();

                    // Reset for each row so that an id found for an earlier row cannot trigger the
                    // update for a row that has no exception entry.
                    idExcecao = null;
                    preSt = connection.prepareStatement(sqlExcNat);
                    preSt.setString(1, codNat);
                    preSt.setString(2, codCenCus);
                    resulSet = preSt.executeQuery();
                    // Only the first matching exception row is read; any further rows for the same
                    // pair are ignored.
                    if (resulSet.next()) {
                        idExcecao = resulSet.getString("IDEXCECAO");

                    }
                    // Both a null id (no matching row) and an id of exactly one space skip the
                    // update; any other value, for example 12, triggers it.
                    if ((!" ".equals(idExcecao)) && (idExcecao != null)) {
                        JapeSession.SessionHandle hnd = JapeSession.open();
                        try {
                        JapeWrapper parametrosExtDAO = JapeFactory.dao("ParametrosExtensoes");
                        DynamicVO parametroVO = parametrosExtDAO.findByPK(new Object[]{"DOMAIN_SERVICE"});
                        String domain = parametroVO.asString("VALOR");

                        JapeWrapper usuarioDAO = JapeFactory.dao("Usuario");
                        // The credentials come from the fixed user code 581, the same code that
                        // the update below writes into CODUSULIB.
                        DynamicVO usuarioVO = usuarioDAO.findByPK(new Object[]{new BigDecimal(581)});
                        String md5 = usuarioVO.getProperty("INTERNO").toString();
                        String nomeUsu = usuarioVO.getProperty("NOMEUSU").toString();

                        sc = new SkwServicoCompras(domain, nomeUsu, md5);

                        String sqlUpd = new StringBuilder(" UPDATE TESTE.TGMTRA SET STATUS = 'A', CODUSULIB = 581 WHERE NUMTRANSF = {NUMTRANSF}").append(" AND SEQUENCIA = {SEQUENCIA}").append(" AND SEQUENCIAITE =  {SEQUENCIAITE}").toString();

                        // Obtained through a new getQuery call rather than reusing query, which is
                        // still iterating the pending rows. The update is keyed by the row's
                        // NUMTRANSF, SEQUENCIA and SEQUENCIAITE.
                        QueryExecutor queryUpd = contexto.getQuery();
                        queryUpd.setParam("NUMTRANSF", numTransf);
                        queryUpd.setParam("SEQUENCIA", sequencia);
                        queryUpd.setParam("SEQUENCIAITE", sequenciaItem);
                        queryUpd.update(sqlUpd);
                        queryUpd.close();
                        } finally {
                            // Runs in finally so that the session opened for this row is closed
                            // even when the parameter lookup or the update throws.
                            JapeSession.close(hnd);
                        }

                    }
                    // Closed for each row because the next row prepares a new statement into the
                    // same variables. The finally block then closes the last pair again.
                    preSt.close();
                    resulSet.close();
                }

            }
        } catch (Exception e) {
            mensagem.append(e.getMessage());
            e.printStackTrace();
        } finally {
            // Set before the resources are closed. On success the message is empty; on failure it
            // holds only the exception text.
            contexto.setMensagemRetorno(mensagem.toString());
            if (resulSet != null) {
                resulSet.close();
            }
            if (preSt != null) {
                preSt.close();
            }
            if (connection != null) {
                connection.close();
            }
            query.close();
        }
    }
}
