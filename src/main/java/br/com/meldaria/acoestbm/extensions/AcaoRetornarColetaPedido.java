/*
 * For each note selected in the action, reads its header from TGFCAB and raises errors through
 * mostraErro for notes whose movement type, NF-e status or operation code the checks reject. It
 * then looks for items whose control starts with T or I, under companies 3 or 9. When such items
 * exist, the note's idsta 2 movements are removed and the production service is asked to return
 * the stock, using the last process instance and process id found. Every pass then removes all
 * AD_TPRAVOMOV rows for the note and realigns the volumes' current sequence, and the finally block
 * sets the outcome text and closes the executors.
 */
package br.com.meldaria.acoestbm.extensions;

import br.com.meldaria.acoestbm.services.SkwServicoProducao;
import br.com.meldaria.acoestbm.util.EnviromentUtils;
import br.com.meldaria.extensions.actionbutton.AcaoRotinaJava;
import br.com.meldaria.extensions.actionbutton.ContextoAcao;
import br.com.meldaria.extensions.actionbutton.QueryExecutor;
import br.com.meldaria.extensions.actionbutton.Registro;

import java.math.BigDecimal;

public class AcaoRetornarColetaPedido implements AcaoRotinaJava {
    /**
     * Created anew on every doAction call from that call's context, so it is only meant to be used
     * within that call.
     */
    private SkwServicoProducao skwServicoProducao;

    public void doAction(ContextoAcao contexto) throws Exception {
        this.skwServicoProducao = new SkwServicoProducao(contexto);
        StringBuffer mensagem = new StringBuffer();
        // Each statement gets its own executor from the context, so the header cursor stays open
        // while the item and process queries run on other executors.
        QueryExecutor queryNota = contexto.getQuery();
        QueryExecutor queryItens = contexto.getQuery();
        QueryExecutor queryProcessoProdutivo = contexto.getQuery();
        QueryExecutor queryDelete = contexto.getQuery();
        QueryExecutor queryDeleteColetado = contexto.getQuery();
        QueryExecutor queryUpdMov = contexto.getQuery();

        try {
            Registro[] linhas = contexto.getLinhas();
            Registro[] registros = linhas;
            int length = linhas.length;

            for(int i = 0; i < length; ++i) {
                Registro registro = registros[i];

                try {
                    // NUNOTA is cast straight to BigDecimal; the same value is bound as a
                    // parameter in the selects and concatenated as text into the DELETE
                    // statements.
                    BigDecimal nuNota = (BigDecimal)registro.getCampo("NUNOTA");
                    String sqlNota = " \tSELECT c.nunota, c.tipmov, codemp, statusnfe, codtipoper ";
                    sqlNota = sqlNota + "\t\t  FROM TGFCAB c ";
                    sqlNota = sqlNota + "\t\t WHERE c.nunota = {NUNOTA} ";
                    queryNota.setParam("NUNOTA", nuNota);
                    queryNota.nativeSelect(sqlNota);

                    // If the note has no header row, this body never runs, and nothing is deleted
                    // or updated for it.
                    while(queryNota.next()) {
                        String tipmov = queryNota.getString("tipmov");
                        String statusnfe = queryNota.getString("statusnfe");
                        int tipoOperacao = queryNota.getInt("codtipoper");
                        // An outgoing note (V) whose statusnfe is A is rejected here.
                        if (tipmov.equals("V") && "A".equals(statusnfe)) {
                            contexto.mostraErro("Não é possível retornar a coleta, pois a nota já foi aprovada na SEFAZ.");
                        }

                        // Accepted when the movement type is V or C, or when the operation code is
                        // 608, 677, 483 or 614; any other combination is rejected.
                        if (!tipmov.equals("V") && !tipmov.equals("C") && tipoOperacao != 608 && tipoOperacao != 677 && tipoOperacao != 483 && tipoOperacao != 614) {
                            contexto.mostraErro("Só é possivel realizar a coleta para TOP do tipo de movimento de Venda / Transferência / TOP 608, 677, 483, 614");
                        }

                        String sqlItens = " SELECT c.nunota, c.idiproc ";
                        sqlItens = sqlItens + "\t\t  FROM TGFCAB c, TGFITE i ";
                        sqlItens = sqlItens + "\t\t WHERE c.nunota = i.nunota ";
                        sqlItens = sqlItens + "\t\t   AND (i.controle LIKE 'T%' OR i.controle LIKE 'I%') ";
                        sqlItens = sqlItens + "\t\t   AND c.codemp IN(3,9) ";
                        sqlItens = sqlItens + "\t\t   AND c.nunota = {NUNOTA} ";
                        sqlItens = sqlItens + "\t\t   AND i.codlocalorig NOT IN(101002,102002) ";
                        queryItens.setParam("NUNOTA", nuNota);
                        queryItens.nativeSelect(sqlItens);
                        // Set as soon as any item row qualifies; idiproc keeps the last non-null
                        // process instance among those rows, e.g. rows 15, null, 22 leave 22.
                        boolean retonarColetaPorRondonopolis = false;
                        Long idiproc = null;

                        while(true) {
                            // Items are read until the cursor is exhausted, and only then do the
                            // deletes, the service call and the sequence update run in this
                            // branch, followed by break, so they happen once per header row.
                            if (!queryItens.next()) {
                                if (retonarColetaPorRondonopolis) {
                                    String sqlDeleteCol = " \tDELETE \t";
                                    sqlDeleteCol = sqlDeleteCol + "\t\t\tFROM \tAD_TPRAVOMOV ";
                                    sqlDeleteCol = sqlDeleteCol + "\t\t\tWHERE \tnunota = " + nuNota;
                                    sqlDeleteCol = sqlDeleteCol + "\t\t\tAND \tidsta = 2 ";
                                    EnviromentUtils.updateQueryConnection(sqlDeleteCol);
                                }

                                if (retonarColetaPorRondonopolis) {
                                    // If every qualifying item had a null idiproc, it is still
                                    // null here, and this is reported before the process lookup
                                    // binds it.
                                    if (idiproc == null) {
                                        contexto.mostraErro("OP não localizada para a nota de venda: " + nuNota);
                                    }

                                    String sqlProcessoProdutivo = " SELECT \tDISTINCT atv.idproc ";
                                    sqlProcessoProdutivo = sqlProcessoProdutivo + "\t  \tFROM \tTPRIATV iatv, TPRATV atv ";
                                    sqlProcessoProdutivo = sqlProcessoProdutivo + "\t \tWHERE \tiatv.idefx = atv.idefx ";
                                    sqlProcessoProdutivo = sqlProcessoProdutivo + "\t   \t\tAND iatv.idiproc = {IDIPROC} ";
                                    queryProcessoProdutivo.setParam("IDIPROC", idiproc);
                                    queryProcessoProdutivo.nativeSelect(sqlProcessoProdutivo);

                                    Long idproc;
                                    // The empty-bodied loop leaves idproc holding the last row
                                    // read: rows 40 then 41 leave 41, and no rows leave it null.
                                    for(idproc = null; queryProcessoProdutivo.next(); idproc = new Long(queryProcessoProdutivo.getInt("idproc"))) {
                                    }

                                    this.skwServicoProducao.retornarColetaEstoqueRondonopolis(nuNota.longValue(), idiproc, idproc);
                                }

                                // Runs whether or not any item qualified and removes every
                                // movement of the note, including the idsta 2 rows deleted above,
                                // so the update below sees only other notes' movements.
                                String sqlDelete = " \tDELETE \t";
                                sqlDelete = sqlDelete + "\t\t\tFROM \tAD_TPRAVOMOV ";
                                sqlDelete = sqlDelete + "\t\t\tWHERE \tnunota = " + nuNota;
                                EnviromentUtils.updateQueryConnection(sqlDelete);
                                // Realinha a sequência atual de cada volume com a maior sequência de movimento restante
                                String sqlUpdMov = " UPDATE tpravo av2 ";
                                sqlUpdMov = sqlUpdMov + "\t    SET ad_sequenciaatual = (SELECT sequenciaatualnew ";
                                sqlUpdMov = sqlUpdMov + "\t    FROM ( SELECT id, ";
                                sqlUpdMov = sqlUpdMov + "\t                  ad_label, ";
                                sqlUpdMov = sqlUpdMov + "\t                  ad_sequenciaatual, ";
                                sqlUpdMov = sqlUpdMov + "\t                  (select max(sequencia) ";
                                sqlUpdMov = sqlUpdMov + "\t                 FROM ad_tpravomov m where m.id = a.id) sequenciaatualnew FROM tpravo a) t WHERE ad_sequenciaatual <> sequenciaatualnew AND t.id = av2.id) ";
                                sqlUpdMov = sqlUpdMov + "\t                 WHERE av2.id in (SELECT id ";
                                sqlUpdMov = sqlUpdMov + "\t                                     FROM (SELECT id, ";
                                sqlUpdMov = sqlUpdMov + "\t                                                  ad_label, ";
                                sqlUpdMov = sqlUpdMov + "\t                                                  ad_sequenciaatual, ";
                                sqlUpdMov = sqlUpdMov + "\t                                                  (select max(sequencia) FROM ad_tpravomov m where m.id = a.id) sequenciaatualnew ";
                                sqlUpdMov = sqlUpdMov + "                                             FROM tpravo a) ";
                                sqlUpdMov = sqlUpdMov + "\t                                    WHERE ad_sequenciaatual <> sequenciaatualnew) ";
                                EnviromentUtils.updateQueryConnection(sqlUpdMov);
                                break;
                            }

                            retonarColetaPorRondonopolis = true;
                            if (queryItens.getString("idiproc") != null) {
                                idiproc = new Long(queryItens.getInt("idiproc"));
                            }
                        }
                    }
                } catch (Exception e) {
                    // Rethrowing with only the message lets the outer catch report that text; the
                    // first failing note stops the remaining ones, and the success text is not
                    // appended.
                    e.printStackTrace();
                    throw new Exception(e.getMessage());
                }
            }

            mensagem.append("Coleta retornada com sucesso");
        } catch (Exception e) {
            mensagem.append(e.getMessage());
        } finally {
            // Done in finally so the user gets either the success text or the error message,
            // whichever path was taken.
            contexto.setMensagemRetorno(mensagem.toString());
            queryNota.close();
            queryItens.close();
            queryDelete.close();
            queryDeleteColetado.close();
            queryUpdMov.close();
            queryProcessoProdutivo.close();
        }

    }
}
