/*
 * Books the labels selected on an action button into the return note of their manual devolution,
 * then totals that note. doAction reads, for each selected row, the devolution listing its IDAVO,
 * the label's current movement, the unit price on the original note and the label's latest
 * movement. It passes these to inserirEmbalagens, which makes sure the return note has an item for
 * the label's product and lot, appends a movement pointing at the note and links label, item and
 * note in AD_TGFCABITEAVO. When the row counter seq reaches the selected count, somarEmbalagens
 * rewrites the item and header quantities, weights and values from the linked labels. While
 * statusFinalizada is still "A", it then either closes the devolution or removes the new status-1
 * movements and throws; messages gather in mensagem, which becomes the action's return message.
 */
package br.com.meldaria.acoestbm.extensions;

import br.com.meldaria.acoestbm.services.SkwServicoCompras;
import br.com.meldaria.acoestbm.util.EnviromentUtils;
import br.com.meldaria.extensions.actionbutton.AcaoRotinaJava;
import br.com.meldaria.extensions.actionbutton.ContextoAcao;
import br.com.meldaria.extensions.actionbutton.QueryExecutor;
import br.com.meldaria.extensions.actionbutton.Registro;
import br.com.meldaria.modelcore.MGEModelException;

import java.math.BigDecimal;

/**
 * Implements the platform's Java action routine. Its fields carry state from doAction into the two
 * private helpers, which are reached only through doAction.
 */
public class AcaoDevolucaoManual implements AcaoRotinaJava {

    /**
     * Created anew in doAction from the action context. inserirEmbalagens uses it to add an item
     * to the return note when no item there matches the label's product and lot.
     */
    private SkwServicoCompras skwServicoCompras;
    /**
     * Collects every user-facing message from all three methods. doAction's finally blocks copy it
     * into the return message after each row and at the end, so text appended just before an
     * exception is still shown.
     */
    private StringBuffer mensagem = new StringBuffer();
    /**
     * Counts the rows handled so far, one increment per selected row, and inserirEmbalagens
     * compares it with the selected count. Example: with 3 rows it becomes 1, 2, 3, and only the
     * call made while it is 3 reaches somarEmbalagens.
     */
    private int seq = 0;
    /**
     * Gate for the totals. While it is "A", somarEmbalagens rewrites item quantities and runs the
     * final checks; after a successful collection it becomes "I", so later calls skip those steps
     * and the success message is appended once.
     */
    private String statusFinalizada = "A";

    /**
     * Entry point for the button. It rejects an empty selection, then walks the selected rows in
     * order, gathering through five read queries what inserirEmbalagens needs. For a devolution
     * whose status is "I" it only records a message. Any exception is printed, the queries are
     * closed and the exception is raised again to the platform.
     */
    @Override
    public void doAction(ContextoAcao contexto) throws Exception {
        skwServicoCompras = new SkwServicoCompras(contexto);
        // The logged user's id as text; inserirEmbalagens splices it into the movement insert as
        // the last-changed-by value.
        String usuLogado = contexto.getUsuarioLogado().toString();
        // One executor per query, so each holds its own parameters and result set while the nested
        // loops below read from another.
        QueryExecutor queryNota = contexto.getQuery();
        QueryExecutor queryNotaMov = contexto.getQuery();
        QueryExecutor queryItem = contexto.getQuery();
        QueryExecutor querySeq = contexto.getQuery();
        QueryExecutor queryStatus = contexto.getQuery();
        // Declared outside the loop, so these keep the last values read and are handed to
        // inserirEmbalagens per call; embAlterada, idDevMan and pesoLiqDev come from the
        // devolution row.
        BigDecimal idAvo = BigDecimal.ZERO;
        int qtdeSelecionada = 0;
        String idDevMan = "";
        String embAlterada = "";
        String pesoLiqDev = "";

        try {
            Registro[] linhas = contexto.getLinhas();
            // With nothing selected the action stops here with an error; the finally below still
            // sets the return message.
            if(linhas.length == 0) {
                throw new MGEModelException("Selecione pelo menos um etiqueta");
            }

            // Each row has its own try, which closes the row's queries and raises a failure again,
            // so a failing label ends the action.
            for (Registro registro : linhas) {
                try {
                    // The number of selected rows, constant over the loop. It is the value seq
                    // must reach and the expected label count in the totals.
                    qtdeSelecionada = linhas.length;
                    idAvo = (BigDecimal) registro.getCampo("IDAVO");
                    // Incremented before the queries, so when inserirEmbalagens runs for the last
                    // row seq already equals qtdeSelecionada.
                    seq++;
                    String status = "";
                    String numLoteMov = "";
                    String nuNotaDev = "";
                    int nuNotaOrig = 0;
                    int codProdMov = 0;
                    int seqAtual = 0;
                    int seqMovimento = 0;
                    int statusMov = 0;
                    BigDecimal vltUnitLiq = BigDecimal.ZERO;

                    // Finds the manual devolution that lists the label: its status, return note
                    // (nunotadev), original note (nunota), embalterada flag and the label's net
                    // weight in that list. Each row found runs every step below, so a label listed
                    // in two devolutions is handled twice.
                    String sqlNota = " SELECT distinct ";
                    sqlNota += "              dm.status, ";
                    sqlNota += "              dm.iddevman, ";
                    sqlNota += "              dm.nunotadev, ";
                    sqlNota += "              dm.nunota, ";
                    sqlNota += "              dm.embalterada, ";
                    sqlNota += "              dma.pesoliquido ";
                    sqlNota += " From ad_devolucaomanual dm, ";
                    sqlNota += "      ad_devolucaomanualavo dma ";
                    sqlNota += " Where dma.idavo = {IDAVO} ";
                    sqlNota += " and   dma.iddevman = dm.iddevman ";

                    queryNota.setParam("IDAVO", idAvo);
                    System.out.println(" sqlNota " + sqlNota);
                    queryNota.nativeSelect(sqlNota);
                    while (queryNota.next()) {
                        status = queryNota.getString("status");
                        embAlterada = queryNota.getString("embalterada");
                        nuNotaDev = queryNota.getString("nunotadev");
                        nuNotaOrig = queryNota.getInt("nunota");
                        idDevMan = queryNota.getString("iddevman");
                        pesoLiqDev = queryNota.getString("pesoliquido");

                        // Reads the label's product and lot (controle) from the movement at its
                        // current sequence ad_sequenciaatual. With several rows the last one wins;
                        // with none the earlier values stay, 0 and empty for the first devolution
                        // row.
                        String sqlNotaMov = " SELECT distinct ";
                        sqlNotaMov += "              avo.codprod, ";
                        sqlNotaMov += "	    	     mov.codlocend, ";
                        sqlNotaMov += "		         mov.codemp, ";
                        sqlNotaMov += "		         mov.idsta, ";
                        sqlNotaMov += "		         avo.controle, ";
                        sqlNotaMov += "		         avo.ad_sequenciaatual  ";
                        sqlNotaMov += " From tpravo avo, ";
                        sqlNotaMov += "      ad_tpravomov mov ";
                        sqlNotaMov += " Where avo.id = {IDAVO} ";
                        sqlNotaMov += " and   mov.id = avo.id ";
                        sqlNotaMov += " and   mov.sequencia = avo.ad_sequenciaatual ";

                        queryNotaMov.setParam("IDAVO", idAvo);
                        System.out.println(" sqlNotaMov " + sqlNotaMov);
                        queryNotaMov.nativeSelect(sqlNotaMov);
                        while (queryNotaMov.next()) {
                            codProdMov = queryNotaMov.getInt("codprod");
                            numLoteMov = queryNotaMov.getString("controle");
                            seqAtual = queryNotaMov.getInt("ad_sequenciaatual");
                        }

                        // Looks up the label's product and lot on the original note for its unit
                        // price, which becomes the price of any item created on the return note.
                        // Without a match the earlier value stays, zero at first.
                        String sqlItem = " SELECT distinct ";
                        sqlItem += "		      ite.qtdneg, ";
                        sqlItem += "		      ite.vlrunit, ";
                        sqlItem += "		      ite.codlocalorig, ";
                        sqlItem += "		      ite.codprod ";
                        sqlItem += " From tgfite ite ";
                        sqlItem += " Where ite.NUNOTA = {NUNOTA} ";
                        sqlItem += " and   ite.CODPROD = {CODPROD} ";
                        sqlItem += " and   ite.CONTROLE = {CONTROLE} ";
                        queryItem.setParam("NUNOTA", nuNotaOrig);
                        queryItem.setParam("CODPROD", codProdMov);
                        queryItem.setParam("CONTROLE", numLoteMov);
                        System.out.println(" sqlItem " + sqlItem);
                        queryItem.nativeSelect(sqlItem);
                        while (queryItem.next()) {
                            vltUnitLiq = queryItem.getBigDecimal("vlrunit");
                        }
                        // Highest movement sequence of the label. The new movement gets this plus
                        // one and is copied from the row at this sequence. Example: movements 1 to
                        // 4 give seqmovimento 4, and the new row becomes sequence 5.
                        String sqlSeq = " SELECT max(sequencia) as seqmovimento ";
                        sqlSeq += "      From ad_tpravomov mov ";
                        sqlSeq += "	  Where mov.id = {IDAVO} ";

                        querySeq.setParam("IDAVO", idAvo);
                        System.out.println(" querySeq " + sqlSeq);
                        querySeq.nativeSelect(sqlSeq);
                        while (querySeq.next()) {
                            seqMovimento = querySeq.getInt("seqmovimento");
                        }

                        // Status of the movement at that highest sequence; the movement insert
                        // copies only from a row that still has this status.
                        String sqlStatus = " SELECT idsta ";
                        sqlStatus += "      From ad_tpravomov mov ";
                        sqlStatus += "	  Where mov.id = {IDAVO} ";
                        sqlStatus += "	  and   mov.sequencia = {SEQUENCIA} ";

                        queryStatus.setParam("IDAVO", idAvo);
                        queryStatus.setParam("SEQUENCIA", seqMovimento);
                        System.out.println(" sqlStatus " + sqlStatus);
                        queryStatus.nativeSelect(sqlStatus);
                        while (queryStatus.next()) {
                            statusMov = queryStatus.getInt("idsta");
                        }

                        // A devolution marked "I" is already closed, so the label adds only a
                        // message and is not booked. If it is the last selected row,
                        // somarEmbalagens is not reached either.
                        if (status.equals("I")) {
                            mensagem.append("A devolução esta com STATUS Inativa ");
                        } else {
                            inserirEmbalagens(contexto, idAvo, nuNotaDev, codProdMov, numLoteMov, vltUnitLiq, usuLogado, seqMovimento, nuNotaOrig, status, qtdeSelecionada, idDevMan, seqAtual, statusMov, embAlterada, pesoLiqDev);
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    queryNota.close();
                    queryNotaMov.close();
                    querySeq.close();
                    queryNota.close();
                    queryItem.close();
                    throw e;
                } finally {
                    // Runs after every row, success or failure, so the queries are closed between
                    // rows and the return message is refreshed with what the row appended.
                    queryNota.close();
                    queryNotaMov.close();
                    querySeq.close();
                    queryStatus.close();
                    queryItem.close();
                    contexto.setMensagemRetorno(mensagem.toString());
                }
            }
        } catch (Exception e) {
        	// Failures from any row arrive here, including the empty-selection error and the
        	// MGEModelException thrown by the totals, and are raised again unchanged.
        	e.printStackTrace();
            queryNota.close();
            queryNotaMov.close();
            querySeq.close();
            queryNota.close();
            queryItem.close();
            e.printStackTrace();
            throw e;
        } finally {
            queryNota.close();
            queryNotaMov.close();
            querySeq.close();
            queryStatus.close();
            queryItem.close();
            // Sets the gathered text as the return message again, also while an exception is
            // propagating, so error texts appended before a throw reach the user.
            contexto.setMensagemRetorno(mensagem.toString());
        }
    }

    /**
     * Books one label into the return note nuNotaDev. It reads the note's header, picks the
     * movement status, ensures an item for the label's product and lot, writes the next movement
     * and the label-item link, and may rewrite the label's weights. On the last selected row it
     * hands over to somarEmbalagens. seqMovimento and statusMov must describe the label's latest
     * movement, or the insert finds no source row.
     */
    private void inserirEmbalagens(ContextoAcao contexto, BigDecimal idAvo, String nuNotaDev, int codProdOrig, String numLoteOrig, BigDecimal vltUnitLiq, String usuLogado, int seqMovimento, int nuNotaOrig, String status, int qtdeSelecionada, String idDevMan, int seqAtual, int statusMov, String embAlterada, String pesoLiqDev) throws Exception {

        QueryExecutor queryNotaDev = contexto.getQuery();
        QueryExecutor queryItens = contexto.getQuery();
        QueryExecutor queryInsertCabAvo = contexto.getQuery();

        try {
            int idStatus = 0;
            int iteSeqDev = 0;
            int codLocalDev = 0;
            // The header supplies movement type, operation type and company. A note with no item
            // at sequence 1 yields no row, so the label is not booked, though the last-row check
            // after the loop still runs.
            String sqlNotaDev = " SELECT distinct ";
            sqlNotaDev += "	  	         cab.tipmov, ";
            sqlNotaDev += "	  	         cab.codtipoper, ";
            sqlNotaDev += "	  	         cab.codemp, ";
            sqlNotaDev += "	  	         ite.codlocalorig ";
            sqlNotaDev += " From tgfcab cab, ";
            sqlNotaDev += "      tgfite ite ";
            sqlNotaDev += " Where cab.nunota = {NUNOTADEV}  ";
            sqlNotaDev += " and   ite.nunota = cab.nunota  ";
            // Only the return note's first item is read here, for its origin location, which a
            // new item of the note takes.
            sqlNotaDev += " and   ite.sequencia = 1 ";

            queryNotaDev.setParam("NUNOTADEV", nuNotaDev);
            System.out.println(" sqlNotaDev " + sqlNotaDev);
            queryNotaDev.nativeSelect(sqlNotaDev);
            while (queryNotaDev.next()) {
                String tipmov = queryNotaDev.getString("tipmov");
                int tipoOperacao = queryNotaDev.getInt("codtipoper");
                int codEmpDev = queryNotaDev.getInt("codemp");
                codLocalDev = queryNotaDev.getInt("codlocalorig");

                // Operation types 415 and 741 give the new movement status 7, all others status 1.
                // The error paths in somarEmbalagens delete only status-1 movements.
                if((tipoOperacao == 415) || (tipoOperacao == 741)) {
                    idStatus = 7;
                } else {
                   idStatus = 1;
                }

                // Only notes whose tipmov is V, C, E or D are booked; any other type gets the
                // error shown through mostraErro.
                if (tipmov.equals("V") || tipmov.equals("C") || tipmov.equals("E") || tipmov.equals("D")) {
                    // Searches the return note for an item of the same product and lot. If found,
                    // its sequence and origin location replace the ones taken from item 1; if
                    // several match, the last one read is used.
                    String sqlItens = " SELECT distinct ";
                    sqlItens += "	  	        ite.codemp, ";
                    sqlItens += "	  	        ite.controle, ";
                    sqlItens += "		        ite.codprod, ";
                    sqlItens += "		        ite.sequencia, ";
                    sqlItens += "		        ite.codlocalorig ";
                    sqlItens += " From tgfite ite ";
                    sqlItens += " Where ite.nunota = {NUNOTADEV}  ";
                    sqlItens += " and   ite.codprod = " + codProdOrig + "  ";
                    sqlItens += " and   ite.controle = {CONTROLE}  ";

                    queryItens.setParam("NUNOTADEV", nuNotaDev);
                    queryItens.setParam("CONTROLE", numLoteOrig);
                    System.out.println(" sqlItens " + sqlItens);
                    queryItens.nativeSelect(sqlItens);
                    while (queryItens.next()) {
                        iteSeqDev = queryItens.getInt("sequencia");
                        codLocalDev = queryItens.getInt("codlocalorig");
                    }
                    // The return note has no item yet for this product and lot. One is created
                    // with quantity 1 and a zero total, priced at the original item's unit price.
                    if(iteSeqDev == 0) {
                        BigDecimal vltTotLiq = BigDecimal.ZERO;
                        int qtdVolIteDev = 0;
                        BigDecimal qtdNeg = BigDecimal.ONE;
                        // The service returns the new item's sequence as text, which is parsed to
                        // link the label to it; a returned "3" makes iteSeqDev 3. The return note
                        // number is parsed from text too, so it must be numeric.
                        String sequenciaItemNota = skwServicoCompras.saveItensNota(codEmpDev, Integer.parseInt(nuNotaDev), codProdOrig, qtdNeg, vltUnitLiq, vltTotLiq, qtdVolIteDev, codLocalDev, numLoteOrig);
                        iteSeqDev = Integer.parseInt(sequenciaItemNota);
                    }
                        // Appends the label's next movement. It copies the location address
                        // CODLOCEND from the latest movement and sets the new sequence, status,
                        // return note, company, location and user, with sysdate as both movement
                        // date and change date.
                        String sqlMov = " \tINSERT INTO AD_TPRAVOMOV ";
                        sqlMov += "\t   (ID, ";
                        sqlMov += "\t\tSEQUENCIA, ";
                        sqlMov += "\t\tIDSTA, ";
                        sqlMov += "\t\tDATAMOV, ";
                        sqlMov += "\t\tCODEMP, ";
                        sqlMov += "\t\tNUNOTA, ";
                        sqlMov += "\t\tCODLOCAL, ";
                        sqlMov += "\t\tCODLOCEND, ";
                        sqlMov += "\t\tDATAULTALTERACAO, ";
                        sqlMov += "\t\tUSUARIOULTALTERACAO) ";
                        sqlMov += "\t\t(SELECT DISTINCT ";
                        sqlMov += "\t\t        ID, ";
                        sqlMov += "\t\t        t.SEQUENCIA, ";
                        sqlMov += "\t\t        " + idStatus + ", ";
                        sqlMov += "\t\t        sysdate, ";
                        sqlMov += "\t\t        t.CODEMP, ";
                        sqlMov += "\t\t        t.NUNOTA, ";
                        sqlMov += "\t\t        t.CODLOCAL, ";
                        sqlMov += "\t\t        t.CODLOCEND, ";
                        sqlMov += "\t\t        sysdate, ";
                        sqlMov += "\t\t        " + usuLogado + " ";
                        sqlMov += "\t\t FROM (SELECT DISTINCT ";
                        sqlMov += "\t\t              mov.ID, ";
                        sqlMov += "\t\t             ((" + seqMovimento + ") + 1) as SEQUENCIA, ";
                        sqlMov += "\t\t              " + codEmpDev + " as CODEMP, ";
                        sqlMov += "\t\t              {NUNOTADEV} as NUNOTA, ";
                        sqlMov += "\t\t              " + codLocalDev + " as CODLOCAL, ";
                        sqlMov += "\t\t              mov.CODLOCEND ";
                        sqlMov += "\t\t        FROM AD_TPRAVOMOV mov, ";
                        sqlMov += "\t\t             TPRAVO avo ";
                        sqlMov += "\t\t        WHERE mov.ID = {IDAVO} ";
                        // The source row must be the latest sequence and still carry the status
                        // read in doAction. If either changed in between, the select is empty and
                        // nothing is inserted.
                        sqlMov += "\t\t          AND mov.IDSTA =  " + statusMov + " ";
                        sqlMov += "\t\t          AND avo.ID = mov.ID ";
                        sqlMov += "\t\t         AND mov.SEQUENCIA = " + seqMovimento + " ";
                        // Skips the insert when the label already has any movement pointing at
                        // this return note, so running the action again on a booked label adds no
                        // second movement.
                        sqlMov += "\t\t          AND NOT EXISTS ";
                        sqlMov += "\t\t          (SELECT 'X' ";
                        sqlMov += "\t\t\t\t   FROM AD_TPRAVOMOV m2 ";
                        sqlMov += "\t\t\t\t   WHERE mov.id = m2.id ";
                        sqlMov += "\t\t             AND m2.NUNOTA = {NUNOTADEV} )) T) ";

                        // A separate executor is opened and closed around this single insert.
                        QueryExecutor queryInsertMov = contexto.getQuery();
                        queryInsertMov.setParam("IDAVO", idAvo);
                        queryInsertMov.setParam("NUNOTADEV", nuNotaDev);
                        System.out.println(idAvo);
                        System.out.println(" sqlMov " + sqlMov);
                        queryInsertMov.update(sqlMov);
                        queryInsertMov.close();

                        // Links label, return-note item and note. The source is the label's
                        // movement on this note with the status chosen above, joined to the item
                        // at iteSeqDev; the NOT EXISTS keeps each link unique, so a rerun inserts
                        // nothing.
                        String sqlCabAvo = " 	INSERT INTO AD_TGFCABITEAVO ";
                        sqlCabAvo += "	         (IDAVO, ";
                        sqlCabAvo += "	         ITESEQ, ";
                        sqlCabAvo += "	         NUNOTA) ";
                        sqlCabAvo += "	         (SELECT t.ID, ";
                        sqlCabAvo += "	                 t.SEQUENCIA, ";
                        sqlCabAvo += "	                 t.NUNOTA ";
                        sqlCabAvo += "	          FROM (SELECT m.ID, ";
                        sqlCabAvo += "	                       I.SEQUENCIA, ";
                        sqlCabAvo += "	                       m.NUNOTA ";
                        sqlCabAvo += "	                 FROM AD_TPRAVOMOV m, ";
                        sqlCabAvo += "	                      TGFITE i ";
                        sqlCabAvo += "	                 WHERE m.ID = {IDAVO} ";
                        sqlCabAvo += "                   AND   m.NUNOTA = {NUNOTA} ";
                        sqlCabAvo += "                   AND   i.SEQUENCIA = {SEQITE} ";
                        sqlCabAvo += "	                 AND i.NUNOTA  = m.NUNOTA ";
                        sqlCabAvo += "	                 AND m.IDSTA = " + idStatus + " ";
                        sqlCabAvo += "	                 AND NOT EXISTS ";
                        sqlCabAvo += "	                 (SELECT 'X' ";
                        sqlCabAvo += "	                       FROM AD_TGFCABITEAVO m2 ";
                        sqlCabAvo += "	                       WHERE m2.idavo = m.id ";
                        sqlCabAvo += "	                        AND m2.iteseq = i.sequencia ";
                        sqlCabAvo += "	                        AND m2.NUNOTA = i.NUNOTA)) T) ";

                        queryInsertCabAvo.setParam("IDAVO", idAvo);
                        queryInsertCabAvo.setParam("NUNOTA", nuNotaDev);
                        queryInsertCabAvo.setParam("SEQITE", iteSeqDev);
                        System.out.println(" sqlCabAvo " + sqlCabAvo);
                        queryInsertCabAvo.update(sqlCabAvo);
                        queryInsertCabAvo.close();

                        // When the devolution's embalterada flag is "S", the weight from the
                        // devolution list becomes the label's net weight, and the gross weight is
                        // recomputed from it plus ad_tara. The order matters, because the second
                        // update reads the pesoliq written by the first. Example: net 12.5 with
                        // tara 0.8 gives gross 13.3.
                        if(embAlterada.equals("S")) {
                            String updAvo = " update tpravo avo set pesoliq = " + numeroSql(pesoLiqDev) + " where avo.id = " + idAvo + " ";
                            EnviromentUtils.updateQueryConnection(updAvo);
                            String updPesoBruto = " update tpravo avo set pesobruto = pesoliq + ad_tara where avo.id = " + idAvo + " ";
                            EnviromentUtils.updateQueryConnection(updPesoBruto);
                        }

                } else {
                    // Shown for each header row of another movement type; the label then gets no
                    // item, movement or link.
                    contexto.mostraErro("Só é possivel realizar a coleta para TOP do tipo de movimento de Venda / Transferência / Devoluçao.");
                }
            }
            // The totals run only from the call made while seq equals the selected count, that is,
            // for the last selected row after its label is handled.
            if (seq == qtdeSelecionada) {
                somarEmbalagens(contexto, nuNotaDev, qtdeSelecionada, idDevMan, embAlterada, idAvo);
            }
        } catch (Exception e) {
        	// Prints the trace, closes this method's executors and raises the exception again, so
        	// exceptions from somarEmbalagens pass up to doAction.
        	e.printStackTrace();
            queryNotaDev.close();
            queryItens.close();
            queryInsertCabAvo.close();
            throw e;
        } finally {
            queryNotaDev.close();
            queryItens.close();
            queryInsertCabAvo.close();
        }
    }

    /**
     * Renders a weight as a SQL numeric literal. Null becomes the keyword null; otherwise the
     * trimmed text is parsed, so " 12.50 " gives 12.50 and "1E+3" gives 1000. Text that is not a
     * number throws NumberFormatException, which the catches raise again for the user.
     */
    private static String numeroSql(String valor) {
        return valor == null ? "null" : new BigDecimal(valor.trim()).toPlainString();
    }

    /**
     * Recomputes the return note from the labels linked to it and checks the collection. Per
     * product, lot and item it rewrites the item's volume, weight, quantity and value, then the
     * header totals. Afterwards it compares the linked label count with the selected count and,
     * for flag "A", each item's quantity with the labels' net weights. A mismatch deletes the
     * note's status-1 movements and throws; otherwise the devolution is closed.
     */
    private void somarEmbalagens(ContextoAcao contexto, String nuNotaDev, int qtdeSelecionada, String idDevMan, String embAlterada, BigDecimal idAvo) throws Exception {

        QueryExecutor queryTotalItens = contexto.getQuery();
        QueryExecutor queryUpdateIte = contexto.getQuery();
        QueryExecutor queryUpdateIte2 = contexto.getQuery();
        QueryExecutor queryTotalCab = contexto.getQuery();
        QueryExecutor queryTotalItem = contexto.getQuery();
        QueryExecutor queryTotal = contexto.getQuery();
        QueryExecutor queryUpdateCab = contexto.getQuery();
        // Declared outside the try so the error message can report how many labels were counted.
        int totalVol = 0;
        String msgRetorno = "";

        try {
            int difVol = 0;
            BigDecimal difQtdeNeg = BigDecimal.ZERO;
            BigDecimal totalNota = BigDecimal.ZERO;
            // Groups the labels linked to the note that are still listed in an active (status 'A')
            // devolution of that note, by product, lot, item sequence and note status. The count
            // gives volumes and the sums give weights; a label no longer in that list is not
            // counted.
            String sqlTotalItens = " Select avo.codprod, ";
            sqlTotalItens += "		        avo.controle, ";
            sqlTotalItens += "		        ite.sequencia, ";
            sqlTotalItens += "		        cab.statusnota, ";
            sqlTotalItens += "		        count(avo.id) qtde_vol, ";
            sqlTotalItens += "		        sum(dma.pesobruto) peso_bruto, ";
            sqlTotalItens += "		        sum(dma.pesoliquido) peso_liquido ";
            sqlTotalItens += " From ad_tgfcabiteavo cabavo, ";
            sqlTotalItens += "	    ad_devolucaomanual dm, ";
            sqlTotalItens += "	    ad_devolucaomanualavo dma, ";
            sqlTotalItens += "	    tpravo avo, ";
            sqlTotalItens += "	    tgfite ite, ";
            sqlTotalItens += "	    tgfcab cab ";
            sqlTotalItens += " Where cabavo.nunota = {NUNOTADEV} ";
            sqlTotalItens += " and   dm.nunotadev = cabavo.nunota ";
            sqlTotalItens += " and   dma.iddevman = dm.iddevman ";
            sqlTotalItens += " and   dma.idavo = cabavo.idavo ";
            sqlTotalItens += " and   avo.id = cabavo.idavo ";
            sqlTotalItens += " and   ite.nunota = cabavo.nunota ";
            sqlTotalItens += " and   ite.sequencia = cabavo.iteseq ";
            sqlTotalItens += " and   ite.codprod = avo.codprod ";
            sqlTotalItens += " and   ite.controle = avo.controle ";
            sqlTotalItens += " and   cab.nunota = ite.nunota ";
            sqlTotalItens += " and   dm.status = 'A' ";
            sqlTotalItens += " Group by avo.codprod, ";
            sqlTotalItens += "          avo.controle, ";
            sqlTotalItens += "          ite.sequencia, ";
            sqlTotalItens += "          cab.statusnota ";
            sqlTotalItens += " Order by ite.sequencia ";

            System.out.println(" sqlTotalItens " + sqlTotalItens);
            System.out.println("sqlTotalItens " + sqlTotalItens);
            queryTotalItens.setParam("NUNOTADEV", nuNotaDev);
            queryTotalItens.nativeSelect(sqlTotalItens);
            while (queryTotalItens.next()) {
                queryTotalItens.getInt("sequencia");
                int qtdeVol = queryTotalItens.getInt("qtde_vol");
                int codProd = queryTotalItens.getInt("codprod");
                String numLote = queryTotalItens.getString("controle");
                BigDecimal pesoLiquido = queryTotalItens.getBigDecimal("peso_liquido");
                String statusNota = queryTotalItens.getString("statusnota");

                // Item rows are rewritten only while the collection is unfinished.
                if (statusFinalizada.equals("A")) {
                    // A header status "L" leaves the item untouched and appends a message instead.
                    if (statusNota.equals("L")) {
                        mensagem.append("Qtde Itens não pode ser alterado Nota já Confirmada");
                    } else {
                        // Volume becomes the label count, and both weight and negotiated quantity
                        // become the summed net weight, for the items of that product and lot on
                        // the note. Example: labels of 4.0, 4.5 and 4.0 give qtdvol 3, peso 12.5
                        // and qtdneg 12.5.
                        String sqlIte = " Update tgfite Set qtdvol = " + qtdeVol + ", ";
                        sqlIte += " peso = " + pesoLiquido + ",";
                        sqlIte += " qtdneg = " + pesoLiquido + " ";
                        sqlIte += " Where nunota = {NUNOTADEV}";
                        sqlIte += " and codprod = " + codProd;
                        sqlIte += " and controle = {CONTROLE}  ";
                        queryUpdateIte.setParam("NUNOTADEV", nuNotaDev);
                        queryUpdateIte.setParam("CONTROLE", numLote);
                        System.out.println(" sqlIte " + sqlIte);
                        queryUpdateIte.update(sqlIte);
                        queryUpdateIte.close();

                        // Runs after the first update so VLRTOT uses the new QTDNEG. Example:
                        // qtdneg 12.5 at vlrunit 3.20 with no VLRSUBST gives 40.00.
                        String sqlIte2 = " Update tgfite Set VLRTOT = ROUND(((QTDNEG * VLRUNIT) + NVL(VLRSUBST,0)),2) ";
                        sqlIte2 += " Where nunota = {NUNOTADEV}";
                        sqlIte2 += " and codprod = " + codProd;
                        sqlIte2 += " and controle = {CONTROLE}  ";
                        queryUpdateIte2.setParam("NUNOTADEV", nuNotaDev);
                        queryUpdateIte2.setParam("CONTROLE", numLote);
                        System.out.println(" sqlIte2 " + sqlIte2);
                        queryUpdateIte2.update(sqlIte2);
                        queryUpdateIte2.close();
                    }
                }

                // Counts all labels linked to the note, not only this group, and is recomputed for
                // each group, so each pass writes the same header totals. dif_vol is the selected
                // count minus the linked count: 5 selected and 4 linked give 1.
                String sqlTotalCab = " Select count(avo.id) qtde_vol, ";
                sqlTotalCab += "		      " + qtdeSelecionada + " - count(avo.id) dif_vol, ";
                sqlTotalCab += "		      sum(dma.pesobruto) peso_bruto, ";
                sqlTotalCab += "		      sum(dma.pesoliquido) peso_liquido ";
                sqlTotalCab += " From ad_tgfcabiteavo cabavo, ";
                sqlTotalCab += "	    ad_devolucaomanual dm, ";
                sqlTotalCab += "	    ad_devolucaomanualavo dma, ";
                sqlTotalCab += "	    tpravo avo ";
                sqlTotalCab += " Where cabavo.nunota = {NUNOTADEV} ";
                sqlTotalCab += " and   dm.nunotadev = cabavo.nunota ";
                sqlTotalCab += " and   dma.iddevman = dm.iddevman ";
                sqlTotalCab += " and   dma.idavo = cabavo.idavo ";
                sqlTotalCab += " and   avo.id = cabavo.idavo ";
                queryTotalCab.setParam("NUNOTADEV", nuNotaDev);
                queryTotalCab.nativeSelect(sqlTotalCab);
                while (queryTotalCab.next()) {
                    difVol = queryTotalCab.getInt("dif_vol");
                    totalVol = queryTotalCab.getInt("qtde_vol");
                    BigDecimal totalBruto = queryTotalCab.getBigDecimal("peso_bruto");
                    BigDecimal totalLiquido = queryTotalCab.getBigDecimal("peso_liquido");
                    // Note value is the sum of quantity times unit price plus substitution value
                    // over all items. The header update rounds it to two places, and a null total
                    // becomes 0.
                    String sqlTotal = " SELECT SUM((QTDNEG*VLRUNIT) + NVL(VLRSUBST,0)) as total_nota ";
                    sqlTotal += "	FROM TGFITE i ";
                    sqlTotal += "	WHERE i.NUNOTA  = {NUNOTADEV} ";

                    queryTotal.setParam("NUNOTADEV", nuNotaDev);
                    System.out.println(" sqlTotal " + sqlTotal);
                    queryTotal.nativeSelect(sqlTotal);
                    while (queryTotal.next()) {
                        totalNota = queryTotal.getBigDecimal("total_nota");
                    }

                    // Unlike the item updates, the header is rewritten whether or not
                    // statusFinalizada is still "A".
                    if (statusNota.equals("L")) {
                        mensagem.append("Nota não pode ser alterado Nota já Confirmada");
                    } else {
                        String sqlCab = " Update tgfcab cab Set cab.vlrnota = ROUND(NVL(" + totalNota + ",0),2),  cab.qtdvol = " + totalVol + ", ";
                        sqlCab += "pesobruto = " + totalBruto + ", ";
                        sqlCab += "peso = " + totalLiquido;
                        sqlCab += " Where nunota = {NUNOTADEV} ";
                        queryUpdateCab.setParam("NUNOTADEV", nuNotaDev);
                        System.out.println(" sqlCab " + sqlCab);
                        queryUpdateCab.update(sqlCab);
                        queryUpdateCab.close();
                    }
                }
            }

            // Only for the embalterada flag "A": per item of the devolution's return note, the
            // quantity minus the net weights of the labels linked to that item whose current
            // movement is on the note. Only the last row read is kept. Example: qtdneg 12.5
            // against labels summing 12.0 gives 0.5.
            if(embAlterada.equals("A")) {
                String sqlTotalItem = " Select ite.sequencia, ";
                sqlTotalItem += "		       ite.qtdneg, ";
                sqlTotalItem += "		       sum(avo.pesoliq) peso_liq, ";
                sqlTotalItem += "		       (ite.qtdneg-sum(avo.pesoliq)) dif_item ";
                sqlTotalItem += "        From ad_devolucaomanual dm, ";
                sqlTotalItem += "	          tgfite ite, ";
                sqlTotalItem += "	          ad_tpravomov mov, ";
                sqlTotalItem += "	          tpravo avo, ";
                sqlTotalItem += "	          ad_tgfcabiteavo tavo ";
                sqlTotalItem += "	    Where dm.iddevman = {IDDEVMAN} ";
                sqlTotalItem += "	    and   ite.nunota = dm.nunotadev ";
                sqlTotalItem += "	    and   mov.nunota = ite.nunota ";
                sqlTotalItem += "	    and   avo.ad_sequenciaatual = mov.sequencia ";
                sqlTotalItem += "	    and   avo.id = mov.id ";
                sqlTotalItem += "	    and   tavo.nunota = ite.nunota ";
                sqlTotalItem += "	    and   tavo.iteseq = ite.sequencia ";
                sqlTotalItem += "	    and   tavo.idavo = avo.id ";
                sqlTotalItem += "	    Group by ite.sequencia, ";
                sqlTotalItem += "	          ite.qtdneg ";

                queryTotalItem.setParam("IDDEVMAN", idDevMan);
                queryTotalItem.nativeSelect(sqlTotalItem);
                while (queryTotalItem.next()) {
                    difQtdeNeg = queryTotalItem.getBigDecimal("dif_item");
                }
            }

            // The final checks run only while the collection is unfinished.
            if (statusFinalizada.equals("A")) {
                // Fewer labels linked than selected: the note's status-1 movements are deleted,
                // the message is appended and the exception unwinds through every caller. More
                // linked than selected gives a negative difference and counts as success.
                if (difVol > 0) {
                    QueryExecutor queryDeleteMov = contexto.getQuery();
                    queryDeleteMov.setParam("NUNOTADEV", nuNotaDev);
                    queryDeleteMov.update(" delete ad_tpravomov mov Where mov.idsta = 1 and mov.nunota = {NUNOTADEV} ");
                    queryDeleteMov.close();
                    String msgErro = "Coleta realizada com ERRO - Selecionada: " + qtdeSelecionada + " - Coletada: " + totalVol;
                    mensagem.append(msgErro);
                    throw new MGEModelException(msgErro);
                } else if (difQtdeNeg != null && difQtdeNeg.signum() != 0) {
                    QueryExecutor queryDeleteMov = contexto.getQuery();
                    queryDeleteMov.setParam("NUNOTADEV", nuNotaDev);
                    queryDeleteMov.update(" delete ad_tpravomov mov Where mov.idsta = 1 and mov.nunota = {NUNOTADEV} ");
                    queryDeleteMov.close();
                    String msgErro = "Coleta realizada com ERRO - qtde da Nota diferente das embalagens " + nuNotaDev;
                    mensagem.append(msgErro);
                    throw new MGEModelException(msgErro);
                } else {
                    // Success: the devolution gets status "I", so later runs for its labels add
                    // only the inactive message.
                    QueryExecutor queryStatus = contexto.getQuery();
                    queryStatus.setParam("IDDEVMAN", idDevMan);
                    queryStatus.update(" update ad_devolucaomanual cm set status = 'I' Where cm.iddevman = {IDDEVMAN}  ");
                    queryStatus.close();

                    // The labels booked into the note leave the pending devolution list only now:
                    // the counts and weights above are taken from that list.
                    QueryExecutor queryDelAvo = contexto.getQuery();
                    queryDelAvo.setParam("IDDEVMAN", idDevMan);
                    queryDelAvo.setParam("NUNOTADEV", nuNotaDev);
                    queryDelAvo.update(" delete from ad_devolucaomanualavo where iddevman = {IDDEVMAN} and idavo in (select idavo from ad_tgfcabiteavo where nunota = {NUNOTADEV}) ");
                    queryDelAvo.close();

                    // Counts every label linked to the note, including earlier runs, for the
                    // success message. Setting statusFinalizada to "I" keeps that message to one
                    // even if this method runs again.
                    QueryExecutor queryQtdeVol = contexto.getQuery();
                    String sqlQtdeVol = "Select count(avo.idavo) as qtde_vol From AD_TGFCABITEAVO avo Where avo.nunota = {NUNOTADEV} ";
                    queryQtdeVol.setParam("NUNOTADEV", nuNotaDev);
                    queryQtdeVol.nativeSelect(sqlQtdeVol);
                    while (queryQtdeVol.next()) {
                        totalVol = queryQtdeVol.getInt("qtde_vol");
                        if (statusFinalizada.equals("A")) {
                            mensagem.append("Coleta realizada com sucesso - Qtde: " + totalVol);
                            statusFinalizada = "I";
                        }
                    }
                    queryQtdeVol.close();
                }
            }
        } catch (Exception e) {
        	// Prints the trace, closes the executors and raises the exception again, so the
        	// mismatch errors reach doAction and the user.
        	e.printStackTrace();
            queryTotalItens.close();
            queryUpdateIte.close();
            queryUpdateIte2.close();
            queryTotalCab.close();
            queryTotal.close();
            queryTotalItem.close();
            queryUpdateCab.close();
            throw e;
        } finally {
            queryTotalItens.close();
            queryUpdateIte.close();
            queryUpdateIte2.close();
            queryTotalCab.close();
            queryTotal.close();
            queryTotalItem.close();
            queryUpdateCab.close();
        }
    }
}
