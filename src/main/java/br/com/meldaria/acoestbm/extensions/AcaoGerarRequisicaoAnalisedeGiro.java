/*
 * For each selected row's product and company, this action builds one purchase requisition from
 * the stock-turnover table (AD_GIROESTOQUE) and then removes the rows it used. The first row whose
 * header query matches creates the requisition header through SkwServicoCompras, and its number in
 * numUnico is shared by every later row. Each turnover row becomes one item, priced from the
 * product's most recent purchase note. The matching turnover row is then deleted. In the final
 * block, the header is stamped with the logged-in user and the requisition number is returned as
 * the action's message.
 */
package br.com.meldaria.acoestbm.extensions;

import br.com.meldaria.acoestbm.services.SkwServicoCompras;
import br.com.meldaria.extensions.actionbutton.AcaoRotinaJava;
import br.com.meldaria.extensions.actionbutton.ContextoAcao;
import br.com.meldaria.extensions.actionbutton.QueryExecutor;
import br.com.meldaria.extensions.actionbutton.Registro;

import java.math.BigDecimal;
import java.text.SimpleDateFormat;

public class AcaoGerarRequisicaoAnalisedeGiro implements AcaoRotinaJava {

    private SkwServicoCompras skwServicoCompras;

    @Override
    public void doAction(ContextoAcao contexto) throws Exception {

        // The logged-in user code is passed to the header service and written again into TGFCAB by
        // the update in the outer finally block.
        final String codUsu = contexto.getUsuarioLogado().toString();
        final StringBuffer mensagem = new StringBuffer();
        skwServicoCompras = new SkwServicoCompras( contexto );
        // Dates reach the service as text; DTNEG comes from trunc(sysdate), so it always formats
        // with a 00:00:00 time.
        SimpleDateFormat formatter2 = new SimpleDateFormat( "dd/MM/yyyy HH:mm:ss" );
        // Each query kind has its own executor, and all four are closed in both the per-row and
        // the outer finally blocks.
        QueryExecutor queryCab = contexto.getQuery();
        QueryExecutor queryItens = contexto.getQuery();
        QueryExecutor queryMaxNunota = contexto.getQuery();
        QueryExecutor queryPrecoCompra = contexto.getQuery();

        // Zero means no header yet; the value persists across rows, so all selected rows feed the
        // same requisition.
        Long numUnico = 0L;
        int codGrupoProd = 0;
        // Declared outside the loop; holds the company of the row being processed.
        BigDecimal empresa = BigDecimal.ZERO;

        try {

            for (Registro registro : contexto.getLinhas()) {

                try {

                    BigDecimal produto = (BigDecimal) registro.getCampo( "CODPROD" );
                    empresa = (BigDecimal) registro.getCampo( "CODEMP" );

                    String issRetido = "N";
                    String irfRetido = "S";
                    String tipFrete = "N";
                    String tipoFrete = "F";
                    String tipoMov = "J";
                    String tipIpiEmb = "N";
                    String codEnqIpi = "999";
                    String statusNota = "A";
                    String pendente = "S";
                    String atualizaEstqTerc = "N";
                    // This is only a default; the header loop replaces it with the product's
                    // CODNAT whenever a header row is found.
                    int codNat = 20403002;
                    int centroResultado = 10212;
                    int codTop = 2101;
                    BigDecimal unidPadrao = new BigDecimal( "0.1" );
                    int valorPadrao = 0;
                    int qtdeUnidPad = 2;

                    // The header query yields nothing unless the turnover row, its group, its
                    // product and a version of operation type 2101 all exist; in that case
                    // numUnico is left unchanged.
                    String sqlCab = " SELECT gir.CODEMP, ";
                    sqlCab += "\t             gru.AD_CODVEND, ";
                    sqlCab += "\t             trunc(sysdate) as DTNEG, ";
                    sqlCab += "\t             top.DHALTER, ";
                    sqlCab += "\t             gru.CODGRUPOPROD, ";
                    sqlCab += "\t             pro.CODNAT ";
                    sqlCab += "\t   From AD_GIROESTOQUE gir, ";
                    sqlCab += "\t        TGFGRU gru, ";
                    sqlCab += "\t        TGFTOP top, ";
                    sqlCab += "\t        TGFPRO pro ";
                    sqlCab += "\t   Where gir.CODPROD = {CODPROD} ";
                    sqlCab += "\t   and   gir.CODEMP = {CODEMP} ";
                    sqlCab += "\t   and   gru.CODGRUPOPROD = gir.CODGRUPOPROD ";
                    sqlCab += "\t   and   top.CODTIPOPER = 2101 ";
                    // This picks the latest version of the operation type whose DHALTER is not in
                    // the future, which gives DHALTER for the header.
                    sqlCab += "\t   and   top.DHALTER = (SELECT MAX(DHALTER) ";
                    sqlCab += "\t                               FROM TGFTOP T2 ";
                    sqlCab += "\t                               WHERE T2.CODTIPOPER = top.CODTIPOPER ";
                    sqlCab += "\t                               AND T2.DHALTER <= SYSDATE) ";
                    sqlCab += "\t   and   pro.CODPROD = gir.CODPROD ";

                    queryCab.setParam( "CODPROD", produto );
                    queryCab.setParam( "CODEMP", empresa );
                    queryCab.nativeSelect( sqlCab );

                    // Several rows may match, but the guard below creates only one header, while
                    // codNat keeps the value of the last row read.
                    while (queryCab.next()) {

                        int codEmp = queryCab.getInt( "CODEMP" );
                        int codComprador = queryCab.getInt( "AD_CODVEND" );
                        String dataNeg = formatter2.format( queryCab.getDate( "DTNEG" ) );
                        String dataTop = formatter2.format( queryCab.getDate( "DHALTER" ) );
                        codGrupoProd = queryCab.getInt( "CODGRUPOPROD" );
                        codNat = queryCab.getInt( "CODNAT" );

                        // Example: three rows are selected and the service returns "1234" for the
                        // first, so numUnico becomes 1234 and rows two and three only add items to
                        // it.
                        if (numUnico == 0) {

                            String numRequisicao = skwServicoCompras.cabecalhoRequisicao( codEmp, issRetido, numUnico, irfRetido, codComprador, codNat, centroResultado, tipFrete, tipoFrete, dataNeg, tipoMov, codTop, dataTop, valorPadrao, tipIpiEmb, codUsu );
                            // The service returns the number as text; a non-numeric value throws
                            // here and is rethrown by the row's catch.
                            numUnico = new Long( numRequisicao );
                            mensagem.append( " Requisição Núm. - " + numRequisicao );
                        }
                    }

                    // Because numUnico persists, a later row still gets its items even when its
                    // own header query found nothing, provided an earlier row created the header.
                    if (numUnico > 0) {

                        // Same join as the header query minus the operation type; SUGCOMPRA
                        // becomes the item quantity.
                        String sqlItem = " SELECT pro.NCM, ";
                        sqlItem += "\t          gir.CODPROD, ";
                        sqlItem += "\t          gir.CODLOCAL, ";
                        sqlItem += "\t          pro.ORIGPROD, ";
                        sqlItem += "\t          pro.USOPROD, ";
                        sqlItem += "\t          gru.AD_CODVEND, ";
                        sqlItem += "\t          SYSDATE as HOJE, ";
                        sqlItem += "\t          gir.SUGCOMPRA, ";
                        sqlItem += "\t          pro.CSTIPIENT, ";
                        sqlItem += "\t          pro.COMPLDESC, ";
                        sqlItem += "\t          pro.CODVOL ";
                        sqlItem += "\t   From AD_GIROESTOQUE gir, ";
                        sqlItem += "\t        TGFGRU gru, ";
                        sqlItem += "\t        TGFPRO pro ";
                        sqlItem += "\t   Where gir.CODPROD = {CODPROD} ";
                        sqlItem += "\t   and   gir.CODEMP = {CODEMP} ";
                        sqlItem += "\t   and   gru.CODGRUPOPROD = gir.CODGRUPOPROD ";
                        sqlItem += "\t   and   pro.CODPROD = gir.CODPROD ";

                        queryItens.setParam( "CODPROD", produto );
                        queryItens.setParam( "CODEMP", empresa );
                        queryItens.nativeSelect( sqlItem );

                        while (queryItens.next()) {

                            String ncm = queryItens.getString( "NCM" );
                            int codProd = queryItens.getInt( "CODPROD" );
                            int codLocal = queryItens.getInt( "CODLOCAL" );
                            int origemProd = queryItens.getInt( "ORIGPROD" );
                            String usoProd = queryItens.getString( "USOPROD" );
                            int codComprador = queryItens.getInt( "AD_CODVEND" );
                            String dataAlter = formatter2.format( queryItens.getDate( "HOJE" ) );
                            BigDecimal qtdeNeg = queryItens.getBigDecimal( "SUGCOMPRA" );
                            int cstIpi = queryItens.getInt( "CSTIPIENT" );
                            String complDescProd = queryItens.getString( "COMPLDESC" );
                            String codVol = queryItens.getString( "CODVOL" );
                            // These defaults go to the item when no purchase price is found.
                            BigDecimal valorUnit = new BigDecimal( "0.1" );
                            BigDecimal valorTotal = BigDecimal.ZERO;

                            // This finds the newest note of movement type 'C' containing the
                            // product, filtered by product only and not by company.
                            String sqlMax = " Select max(cab.NUNOTA) AS MAXNUNOTA ";
                            sqlMax += "\t      From TGFCAB cab, ";
                            sqlMax += "\t           TGFITE ite ";
                            sqlMax += "\t      Where cab.tipmov = 'C' ";
                            sqlMax += "\t      and   ite.NUNOTA = cab.NUNOTA ";
                            sqlMax += "\t      and   ite.CODPROD = {CODPROD} ";

                            queryMaxNunota.setParam( "CODPROD", produto );
                            queryMaxNunota.nativeSelect( sqlMax );

                            while (queryMaxNunota.next()) {

                                // MAX over no rows still returns one row with a null value, so
                                // this loop runs once and binds NUNOTA for the price query.
                                queryPrecoCompra.setParam( "NUNOTA", queryMaxNunota.getBigDecimal( "MAXNUNOTA" ) );
                            }

                            String sqlPreco = " Select round(ite.VLRUNIT,6) as VLRUNIT,";
                            // The quantity is written into the SQL text and multiplied by the
                            // rounded price; for example, SUGCOMPRA 12 and VLRUNIT 3.4567891 give
                            // 3.456789 and a TOTAL of 41.481468.
                            sqlPreco += "\t    (" + qtdeNeg + " * round(ite.VLRUNIT,6)) as TOTAL ";
                            sqlPreco += "\t   From TGFITE ite ";
                            sqlPreco += "\t   Where ite.NUNOTA = {NUNOTA} ";
                            sqlPreco += "\t   and   ite.CODPROD = {CODPROD} ";

                            // Prices are read from the product's last purchase note (MAXNUNOTA). With
                            // no matching row, the item keeps the valorUnit and valorTotal defaults set above.
                            queryPrecoCompra.setParam( "CODPROD", produto );
                            queryPrecoCompra.nativeSelect( sqlPreco );

                            // If the note has several lines for the product, the last row read
                            // sets both values.
                            while (queryPrecoCompra.next()) {

                                valorUnit = queryPrecoCompra.getBigDecimal( "VLRUNIT" );
                                valorTotal = queryPrecoCompra.getBigDecimal( "TOTAL" );
                            }

                            // One requisition item is added per turnover row, using the fixed
                            // values declared at the top of the row.
                            skwServicoCompras.itensRequisicao( numUnico, valorPadrao, codEnqIpi, valorTotal, ncm, codProd, unidPadrao, statusNota, codLocal, origemProd, qtdeUnidPad, usoProd, pendente, codComprador, dataAlter, qtdeNeg, atualizaEstqTerc, cstIpi, valorUnit, complDescProd, codVol );
                        }

                        // Only the turnover row of this processed product and company is deleted.
                        QueryExecutor queryDeleteGiro = contexto.getQuery();
                        // The delete runs only after all items were added; running the action
                        // again on the same selection then finds no turnover row and adds nothing.
                        String sqlDel = " delete AD_GIROESTOQUE ge where ge.CODPROD = " + produto + " and ge.CODEMP = " + empresa + " ";
                        queryDeleteGiro.update( sqlDel );
                        queryDeleteGiro.close();
                    }

                } catch (Exception e) {
                    // A failing row is logged and raised again, which ends the action with the
                    // error.
                    e.printStackTrace();
                    throw e;
                } finally {
                    // Closing here ends each row's queries before the next row sets its parameters
                    // again.
                    queryCab.close();
                    queryItens.close();
                    queryMaxNunota.close();
                    queryPrecoCompra.close();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            // Errors already rethrown by the row's catch arrive here and are logged a second time
            // before leaving the action.
            throw e;
        } finally {
            queryCab.close();
            queryItens.close();
            queryMaxNunota.close();
            queryPrecoCompra.close();

            // This runs in finally, so it happens even after a failed row and sets both user
            // columns on the header of movement type 'J', matching tipoMov.
            QueryExecutor queryUpdMov = contexto.getQuery();
            String sql = " UPDATE TGFCAB SET CODUSU = " + codUsu + ", CODUSUINC = " + codUsu + "  Where NUNOTA = " + numUnico + " and TIPMOV = 'J' ";
            queryUpdMov.update( sql );
            queryUpdMov.close();

            // The message stays empty when no header was created.
            contexto.setMensagemRetorno( mensagem.toString() );

        }
    }
}
