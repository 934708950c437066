/*
 * Sends a late-delivery e-mail for one selected purchase order and marks the order as notified. It
 * requires exactly one selected row, reads the order header and the partner's e-mail, then adds
 * one line per pending item to an HTML body. Next it takes a queue id from TGFNUM, queues the
 * e-mail through EnviromentUtils.criarEmailFilaEnvio and stamps TGFCAB with today's date and the
 * user. Errors from any step become the returned message; otherwise a completion text is returned.
 */
package br.com.meldaria.acoestbm.extensions;

import br.com.meldaria.acoestbm.services.SkwServicoProducao;
import br.com.meldaria.acoestbm.util.EnviromentUtils;
import br.com.meldaria.extensions.actionbutton.AcaoRotinaJava;
import br.com.meldaria.extensions.actionbutton.ContextoAcao;
import br.com.meldaria.extensions.actionbutton.QueryExecutor;
import br.com.meldaria.extensions.actionbutton.Registro;

import java.math.BigDecimal;

public class AcaoPedidosCompraPendentesEntrega implements AcaoRotinaJava {

    private SkwServicoProducao skwServicoProducao;

    @Override
    public void doAction(ContextoAcao contexto) throws Exception {

        String usuLogado = contexto.getUsuarioLogado().toString();

        StringBuffer mensagem = new StringBuffer();
        StringBuffer msgPedido = new StringBuffer();

        BigDecimal nuNota = null;
        // These stay 0 and "" when the header query finds no row, and the subject, the e-mail and
        // the TGFCAB update then use those values.
        Integer numUnico = 0;
        String email = "";

        // Header and items use separate executors so each can be closed on its own. Both are
        // closed again on the error paths and in the finally block.
        QueryExecutor queryPedido = contexto.getQuery();
        QueryExecutor queryPedidoItem = contexto.getQuery();

        try {
            Registro[] linhas = contexto.getLinhas();
            if (linhas != null) {
                // Exactly one row must be selected. More than one row, or none, throws here, and
                // the outer catch returns the exception text as the message.
                if (linhas.length > 1) {
                    throw new Exception(" Selecione apenas uma nota");
                }
            }
            if (linhas == null || linhas.length == 0) {
                throw new Exception(" Selecione uma nota");
            }

            try {
                Registro registro = linhas[0];

                nuNota = (BigDecimal) registro.getCampo("NUNOTA");

                // {NUNOTA} is filled from the parameter set just below. The dates come back
                // already formatted as dd/MM/yyyy text.
                String sqlPedido = " Select cab.NUNOTA, cab.NUMNOTA, to_char(cab.DTNEG,'dd/MM/yyyy') as DTNEG, to_char(cab.DTPREVENT,'dd/MM/yyyy') as DTPREVENT, par.EMAIL From TGFCAB cab, TGFPAR par Where par.CODPARC = cab.CODPARC AND cab.NUNOTA = {NUNOTA} ";

                queryPedido.setParam("NUNOTA", nuNota);
                queryPedido.nativeSelect(sqlPedido);

                // Each row found adds a paragraph to the body, and numUnico and email keep the
                // values from the last row read.
                while (queryPedido.next()) {

                    numUnico = queryPedido.getInt("NUNOTA");

                    String dataNegociacao = queryPedido.getString("DTNEG");
                    queryPedido.getString("DTPREVENT");
                    String nota = queryPedido.getString("NUMNOTA");
                    email = queryPedido.getString("EMAIL");

                    msgPedido.append(
                            new StringBuilder()
                                    .append("<br><br> O Núm. Único - ")
                                    .append(numUnico)
                                    .append(" - Pedido -  ")
                                    .append(nota)
                                    .append(", O pedido foi enviado em: ")
                                    .append(dataNegociacao)
                                    .append("<br><br>").toString()
                    );

                }
                queryPedido.close();

                // Only rows with PENDENTE = 'S' are listed. SALDO is QTDNEG minus QTDENTREGUE, so
                // 100 and 40 give a pending 60.
                String sqlPedidoItem = " Select (ite.QTDNEG-ite.QTDENTREGUE) as SALDO, pro.CODPROD, pro.DESCRPROD From TGFITE ite, TGFPRO pro Where pro.CODPROD = ite.CODPROD AND ite.PENDENTE = 'S' AND ite.NUNOTA = {NUNOTA} ";
                System.out.println(sqlPedidoItem);

                queryPedidoItem.setParam("NUNOTA", nuNota);
                queryPedidoItem.nativeSelect(sqlPedidoItem);

                while (queryPedidoItem.next()) {

                    BigDecimal qtdeSaldo = queryPedidoItem.getBigDecimal("SALDO");
                    String codProduto = queryPedidoItem.getString("CODPROD");
                    String descProduto = queryPedidoItem.getString("DESCRPROD");

                    msgPedido.append(
                            new StringBuilder()
                                    .append("<br> O Produto - Qtde Pendente - ").append(qtdeSaldo).append(" - ")
                                    .append(codProduto).append(" - ")
                                    .append(descProduto).toString()
                    );

                }
                queryPedidoItem.close();

                // The subject carries the order's unique number, for example "Atraso no envio do
                // pedido - 1234" for numUnico 1234.
                String assunto = new StringBuilder().append("Atraso no envio do pedido - ").append(numUnico).toString();

                int seqFila = 0;

                // Next sequence number for the e-mail queue
                QueryExecutor querySequencia = contexto.getQuery();
                // The counter is raised first and then read on the same executor, so inside the
                // action's transaction the row stays locked until the action ends and two users
                // never get the same id. If no TGFNUM row is found, seqFila stays 0.
                querySequencia.update("UPDATE TGFNUM SET ULTCOD = ULTCOD + 1 WHERE ARQUIVO = 'TMDFMG'");
                querySequencia.nativeSelect("Select ULTCOD From TGFNUM WHERE ARQUIVO = 'TMDFMG'");

                while (querySequencia.next()) {
                    seqFila = querySequencia.getInt("ULTCOD");
                }
                querySequencia.close();

                String msgPedidoStr = msgPedido.toString();

                // The e-mail is queued before the header is stamped. If this call throws, the
                // TGFCAB update below is skipped and the error text is returned instead.
                EnviromentUtils.criarEmailFilaEnvio(seqFila, msgPedidoStr, numUnico, email, usuLogado, assunto);

                // The user id and numUnico are joined directly into the statement text.
                // trunc(sysdate) stores the date without the time of day.
                String sqlTgfCab = new StringBuilder()
                        .append(" Update TGFCAB set AD_DATA_PEDIDO_ATRASO = trunc(sysdate), AD_USUARIO_PEDIDO_ATRASO = ")
                        .append(usuLogado).append("  Where NUNOTA = ").append(numUnico).append("   ").toString();

                EnviromentUtils.updateQueryConnection(sqlTgfCab);



            }catch (Exception e){
                // Errors from the queries, the queue or the update are recorded rather than
                // rethrown, so the finally block below returns them as the message.
                queryPedido.close();
                queryPedidoItem.close();
                mensagem.append(e.getMessage());
                e.printStackTrace();

            }finally {
                // This also runs after the inner catch. The completion text is appended only when
                // no error message was recorded.
                queryPedido.close();
                queryPedidoItem.close();
                if (mensagem.length() == 0) {
                    mensagem.append("Processo finalizado com sucesso.");
                }

                contexto.setMensagemRetorno(mensagem.toString());
            }

        } catch (Exception e) {
            // Reached by the selection checks raised before the inner try. Since the inner finally
            // did not run in that case, the message is set here.
            queryPedido.close();
            queryPedidoItem.close();
            mensagem.append(e.getMessage());
            contexto.setMensagemRetorno(mensagem.toString());
        }

    }
}
