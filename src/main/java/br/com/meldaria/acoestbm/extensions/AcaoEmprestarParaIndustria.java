/*
 * Action-button routine that, for one selected note (NUNOTA) whose header TIPMOV is C, either
 * records each volume as a new tpravo entry and moves it to status 13 (operation type 367 in
 * company 3), or advances existing status-13 movements to status 18 (operation type 765). doAction
 * reads the note's item and checks AD_TPRAVOMOV for earlier movements. It then reads the TGFCAB
 * header and splits the total gross and net weights across QTDVOL volumes. Each volume takes the
 * next id from the TGFNUM counter for 'TPRAVO', and the counter is written back after each volume,
 * so those reads and writes must stay in that order. Failures are caught and returned as message
 * text rather than thrown.
 */
package br.com.meldaria.acoestbm.extensions;

import br.com.meldaria.extensions.actionbutton.AcaoRotinaJava;
import br.com.meldaria.extensions.actionbutton.ContextoAcao;
import br.com.meldaria.extensions.actionbutton.QueryExecutor;
import br.com.meldaria.extensions.actionbutton.Registro;

import java.math.BigDecimal;

/**
 * Implements AcaoRotinaJava so the host calls doAction with the selected rows; the class holds no
 * fields, so nothing carries over between calls.
 */
public class AcaoEmprestarParaIndustria implements AcaoRotinaJava {

    /**
     * Runs the whole flow inside one try block: any exception, including the validation errors
     * thrown on purpose, is appended to mensagem and handed back through setMensagemRetorno in the
     * finally block. An empty message therefore means no step raised an error.
     */
    public void doAction(ContextoAcao contexto) throws Exception {
        Boolean proxima = false;
        // The logged-in user's code is concatenated straight into the SQL text as the ad_usualt
        // and USUARIOULTALTERACAO values.
        String usuLogado = contexto.getUsuarioLogado().toString();
        StringBuffer mensagem = new StringBuffer();
        String numeroNota = "";
        Integer codTipoOper = 0;
        int qtdeVol = 0;
        // Running sums of the per-volume weights already assigned; only non-last volumes add to
        // them, and the last volume takes the total minus these sums.
        BigDecimal somaTotalBruta = BigDecimal.ZERO;
        BigDecimal somaTotalLiquida = BigDecimal.ZERO;

        try {
            BigDecimal numNota = null;
            Registro[] linhas = contexto.getLinhas();
            // Exactly one selected row is required: both more than one and none are rejected
            // before any query runs.
            if (linhas != null && linhas.length > 1) {
                throw new Exception(" Selecione apenas uma nota");
            }
            if (linhas == null || linhas.length == 0) {
                throw new Exception(" Selecione uma nota");
            }

            Registro registro = linhas[0];

            try {

                // If the field read fails, its message is kept and the flow continues with numNota
                // still null.
                numNota = (BigDecimal) registro.getCampo("NUNOTA");
            } catch (Exception e) {
                mensagem.append(e.getMessage());

            }
            Integer codProduto = 0;
            Integer seqItem = 0;
            Integer codLocal = 0;

            QueryExecutor queryProd = contexto.getQuery();

            queryProd.setParam("NUNOTA", numNota);

            queryProd.nativeSelect(" SELECT CODPROD, SEQUENCIA, CODLOCALORIG FROM TGFITE " +
                    "Where NUNOTA = {NUNOTA}");

            // Each row overwrites the previous values, so when the note has several items, the
            // product, sequence and source local of the last row returned are used for every
            // volume.
            while (queryProd.next()) {
                codProduto = queryProd.getInt("CODPROD");
                seqItem = queryProd.getInt("SEQUENCIA");
                codLocal = queryProd.getInt("CODLOCALORIG");
            }
            queryProd.close();


            Integer qtdeValida = 0;

            QueryExecutor queryValida = contexto.getQuery();

            queryValida.setParam("NUNOTA", numNota);

            // MAX(NUNOTA) returns the note number when AD_TPRAVOMOV already has movements for it
            // and its header is not of operation type 740; a result of 0 lets the flow continue,
            // any other value falls to the else branch at the end.
            queryValida.nativeSelect(" Select MAX(NUNOTA) AS QTDE From AD_TPRAVOMOV Where NUNOTA = {NUNOTA}" +
                    " AND NUNOTA NOT IN(SELECT NUNOTA FROM TGFCAB Where NUNOTA = {NUNOTA}" +
                    " AND CODTIPOPER IN(740)) ");
            while (queryValida.next()) {
                qtdeValida = queryValida.getInt("QTDE");
            }
            queryValida.close();

            if (qtdeValida == 0) {

                String tipoMov = null;
                String codNota = null;
                String numLote = null;
                String qtdeVolumes = null;

                Integer codEmp = 0;
                BigDecimal pesoBruto = null;
                BigDecimal totalBruto = null;
                BigDecimal pesoLiquido = null;
                BigDecimal totalLiquido = null;
                BigDecimal tara = null;
                Integer statusFardo = 0;

                QueryExecutor query = contexto.getQuery();

                query.setParam("NUNOTA", numNota);

                // PESO_BRUTO, PESO_LIQUIDO and TARA are the header totals divided by QTDVOL and
                // rounded to two decimals in SQL, while TOTAL_BRUTO and TOTAL_LIQUIDO keep the
                // unrounded totals used to settle the last volume.
                query.nativeSelect(" Select TIPMOV, CODTIPOPER, NUNOTA, NUMNOTA, '' CONTROLE, VLRNOTA, CODEMP, PESOBRUTO AS TOTAL_BRUTO, PESO AS TOTAL_LIQUIDO, round((PESOBRUTO/QTDVOL),2) PESO_BRUTO, round((PESO/QTDVOL),2) PESO_LIQUIDO, ROUND(((PESOBRUTO-PESO)/QTDVOL),2) TARA, QTDVOL From TGFCAB " +
                        "Where NUNOTA = {NUNOTA}");

                while (query.next()) {
                    tipoMov = query.getString("TIPMOV");
                    codNota = query.getString("NUNOTA");
                    codTipoOper = query.getInt("CODTIPOPER");
                    codEmp = query.getInt("CODEMP");
                    numeroNota = query.getString("NUMNOTA");
                    pesoBruto = query.getBigDecimal("PESO_BRUTO");
                    totalBruto = query.getBigDecimal("TOTAL_BRUTO");
                    pesoLiquido = query.getBigDecimal("PESO_LIQUIDO");
                    totalLiquido = query.getBigDecimal("TOTAL_LIQUIDO");
                    tara = query.getBigDecimal("TARA");
                    numLote = query.getString("CONTROLE");
                    // CONTROLE is selected as an empty literal; a null result is replaced with an
                    // empty string so the insert below writes '' rather than the text null.
                    if (numLote == null) {
                        numLote = "";
                    }
                    qtdeVolumes = query.getString("QTDVOL");
                    qtdeVol = query.getInt("QTDVOL");

                }
                query.close();

                // Only two cases pass: company 3 with operation type 367, or operation type 765 in
                // any company. Everything else throws, including a note with no header row, since
                // codTipoOper then stays 0.
                if ((codEmp != 3 || codTipoOper != 367) && codTipoOper != 765) {
                    throw new Exception(" Esta TOP não esta configurada neste botão de ação [Apontamento Volumes de Emprestimo] ou esta na Empresa errada - " + codTipoOper);
                } else {

                    // If TIPMOV is anything other than C, neither branch runs, and the action ends
                    // with no changes and no message.
                    if (tipoMov.equals("C") && codTipoOper == 367) {
                        if (qtdeVol == 0) {
                            throw new Exception(" Quantidade de Volumes esta vazio, NF-e: " + numeroNota);
                        }

                        String bruto = String.valueOf(pesoBruto);
                        // A weight is rejected when it is null or when its string form is exactly
                        // "0".
                        if (pesoBruto == null || bruto.equals("0")) {
                            throw new Exception(" Peso Bruto esta vazio, NF-e: " + numeroNota);
                        }

                        String liq = String.valueOf(pesoLiquido);
                        if (pesoLiquido == null || liq.equals("0")) {
                            throw new Exception(" Peso Líquido esta vazio, NF-e: " + numeroNota);
                        }

                        // Worked example: TOTAL_BRUTO 100 and QTDVOL 3 give PESO_BRUTO 33.33.
                        // Volumes 1 and 2 get 33.33 each and raise somaTotalBruta to 66.66, and
                        // volume 3 gets 100 - 66.66 = 33.34, so the volumes add back up to the
                        // header total.
                        for (int i = 1; i <= qtdeVol; i++) {

                            // O último volume recebe o restante do total para absorver o arredondamento
                            if (qtdeVol == i) {
                                pesoBruto = totalBruto.subtract(somaTotalBruta);
                                pesoLiquido = totalLiquido.subtract(somaTotalLiquida);
                            } else {
                                somaTotalBruta = somaTotalBruta.add(pesoBruto);
                                somaTotalLiquida = somaTotalLiquida.add(pesoLiquido);
                            }

                            // The weights are sent as quoted text with a comma as the decimal
                            // separator, so 33.34 becomes '33,34'.
                            String pesoBrutoStr = pesoBruto.toString().replace(".", ",");
                            String pesoLiquidoStr = pesoLiquido.toString().replace(".", ",");

                            String codApontamento = null;
                            Integer idApontamento = null;

                            QueryExecutor queryNum = contexto.getQuery();

                            // The next id is ULTCOD + 1 from the TGFNUM row for 'TPRAVO'. It is
                            // stored back only at the end of this iteration, so the next volume
                            // reads the updated value. For example, ULTCOD 500 with three volumes
                            // gives ids 501, 502 and 503 and leaves ULTCOD at 503.
                            queryNum.nativeSelect(" SELECT LPAD(MAX(ULTCOD+1),13,'0') AS COD, MAX(ULTCOD+1) AS ID FROM TGFNUM WHERE ARQUIVO = 'TPRAVO' ");

                            while (queryNum.next()) {
                                codApontamento = queryNum.getString("COD");
                                idApontamento = queryNum.getInt("ID");
                            }
                            queryNum.close();

                            QueryExecutor queryInsert = contexto.getQuery();

                            // Each volume row carries the note's product, the CONTROLE value as
                            // both controle and nrolote, its own weights, and the header's QTDVOL
                            // as ad_qtdvolume.
                            queryInsert.update(" insert into tpravo(id, codprod, controle, nrolote, pesobruto, pesoliq, ad_usualt, ad_qtdvolume) values "
                                    + "(" + idApontamento + ", " + codProduto + ", '" + numLote + "'"
                                    + ", '" + numLote + "', '" + pesoBrutoStr + "', '" + pesoLiquidoStr
                                    + "', " + usuLogado
                                    + ", " + qtdeVolumes + ") ");

                            queryInsert.close();

                            QueryExecutor queryUpdMov = contexto.getQuery();

                            // Targets the AD_TPRAVOMOV row whose ID is the new id, stamping
                            // company, note, source local and user, and setting IDSTA to
                            // statusFardo, which is still 0 here. The movement insert after the
                            // loop picks up exactly such IDSTA 0 rows for this note.
                            queryUpdMov.setParam("ID", idApontamento);

                            queryUpdMov.update(" UPDATE AD_TPRAVOMOV SET CODEMP = " + codEmp + ""
                                    + ", NUNOTA = " + numNota + ""
                                    + ", IDSTA = " + statusFardo + ""
                                    + ", CODLOCAL = " + codLocal + ""
                                    + ",  USUARIOULTALTERACAO = " + usuLogado + " "
                                    + " Where ID = {ID}");

                            queryUpdMov.close();

                            QueryExecutor queryInsertCab = contexto.getQuery();

                            // Links the note and the item sequence read earlier to the new id.
                            queryInsertCab.update(" insert into ad_tgfcabiteavo(nunota, iteseq, idavo) values " + "(" + numNota
                                    + ", " + seqItem + ", " + idApontamento + ")  ");

                            queryInsertCab.close();

                            QueryExecutor queryUpdSeq = contexto.getQuery();

                            // Writing the counter back keeps the next iteration from reusing the
                            // same id.
                            queryUpdSeq.update(" UPDATE TGFNUM SET ULTCOD = " + idApontamento + " "
                                    + " WHERE ARQUIVO = 'TPRAVO' ");

                            queryUpdSeq.close();

                        }
                        // Once every volume exists, its latest movement is advanced to status 13.
                        statusFardo = 13;

                        // Appends a new movement for each AD_TPRAVOMOV row of this note that has
                        // status 0 and no row with the next sequence for the same ID, so only the
                        // latest movement of each volume counts. The new row copies ID, local and
                        // address, takes SEQUENCIA + 1 and the status above, and stamps sysdate
                        // and the user. For example, a volume whose latest row is sequence 1 gets
                        // a sequence 2 row.
                        String sqlMov = " ";

                        sqlMov += "	INSERT INTO AD_TPRAVOMOV ";
                        sqlMov += "	   (ID, ";
                        sqlMov += "		SEQUENCIA, ";
                        sqlMov += "		IDSTA, ";
                        sqlMov += "		DATAMOV, ";
                        sqlMov += "		CODEMP, ";
                        sqlMov += "		NUNOTA, ";
                        sqlMov += "		CODLOCAL, ";
                        sqlMov += "		CODLOCEND, ";
                        sqlMov += "		DATAULTALTERACAO, ";
                        sqlMov += "		USUARIOULTALTERACAO) ";
                        sqlMov += "		(SELECT ID, ";
                        sqlMov += "		        t.SEQUENCIA + 1, ";
                        sqlMov += "		        " + statusFardo + ", ";
                        sqlMov += "		        sysdate, ";
                        sqlMov += "		        t.CODEMP, ";
                        sqlMov += "		        t.NUNOTA, ";
                        sqlMov += "		        t.CODLOCAL, ";
                        sqlMov += "		        t.CODLOCEND, ";
                        sqlMov += "		        sysdate, ";
                        sqlMov += "		        " + usuLogado + " ";
                        sqlMov += "		 FROM (SELECT m.ID, ";
                        sqlMov += "		              m.SEQUENCIA, ";
                        sqlMov += "		              " + codEmp + " as CODEMP, ";
                        sqlMov += "		              " + numNota + " as NUNOTA, ";
                        sqlMov += "		              m.CODLOCAL, ";
                        sqlMov += "		              m.CODLOCEND ";
                        sqlMov += "		        FROM AD_TPRAVOMOV m ";
                        sqlMov += "		        WHERE m.nunota = {NUNOTA} ";
                        sqlMov += "		          AND m.IDSTA = 0 ";
                        sqlMov += "		          AND NOT EXISTS ";
                        sqlMov += "		          (SELECT 'X' ";
                        sqlMov += "				   FROM AD_TPRAVOMOV m2 ";
                        sqlMov += "				   WHERE m.id = m2.id ";
                        sqlMov += "				     AND m2.sequencia = m.sequencia + 1)) T) ";

                        QueryExecutor queryInsertMov = contexto.getQuery();

                        queryInsertMov.setParam("NUNOTA", numNota);

                        queryInsertMov.update(sqlMov);

                        queryInsertMov.close();


                    } else if (tipoMov.equals("C") && codTipoOper == 765) {
                        // Operation 765 creates no volumes. It takes the latest movement of each
                        // volume of this note that sits at status 13 and appends the next sequence
                        // with status 18, using the same statement shape as the 367 branch.
                        statusFardo = 18;

                        String sqlMov = " ";

                        sqlMov += "	INSERT INTO AD_TPRAVOMOV ";
                        sqlMov += "	   (ID, ";
                        sqlMov += "		SEQUENCIA, ";
                        sqlMov += "		IDSTA, ";
                        sqlMov += "		DATAMOV, ";
                        sqlMov += "		CODEMP, ";
                        sqlMov += "		NUNOTA, ";
                        sqlMov += "		CODLOCAL, ";
                        sqlMov += "		CODLOCEND, ";
                        sqlMov += "		DATAULTALTERACAO, ";
                        sqlMov += "		USUARIOULTALTERACAO) ";
                        sqlMov += "		(SELECT ID, ";
                        sqlMov += "		        t.SEQUENCIA + 1, ";
                        sqlMov += "		        " + statusFardo + ", ";
                        sqlMov += "		        sysdate, ";
                        sqlMov += "		        t.CODEMP, ";
                        sqlMov += "		        t.NUNOTA, ";
                        sqlMov += "		        t.CODLOCAL, ";
                        sqlMov += "		        t.CODLOCEND, ";
                        sqlMov += "		        sysdate, ";
                        sqlMov += "		        " + usuLogado + " ";
                        sqlMov += "		 FROM (SELECT m.ID, ";
                        sqlMov += "		              m.SEQUENCIA, ";
                        sqlMov += "		              " + codEmp + " as CODEMP, ";
                        sqlMov += "		              " + numNota + " as NUNOTA, ";
                        sqlMov += "		              m.CODLOCAL, ";
                        sqlMov += "		              m.CODLOCEND ";
                        sqlMov += "		        FROM AD_TPRAVOMOV m ";
                        sqlMov += "		        WHERE m.nunota = {NUNOTA} ";
                        sqlMov += "		          AND m.IDSTA = 13 ";
                        sqlMov += "		          AND NOT EXISTS ";
                        sqlMov += "		          (SELECT 'X' ";
                        sqlMov += "				   FROM AD_TPRAVOMOV m2 ";
                        sqlMov += "				   WHERE m.id = m2.id ";
                        sqlMov += "				     AND m2.sequencia = m.sequencia + 1)) T) ";

                        QueryExecutor queryInsertMov = contexto.getQuery();

                        queryInsertMov.setParam("NUNOTA", numNota);

                        queryInsertMov.update(sqlMov);

                        queryInsertMov.close();
                    }
                }
            } else {
                // Reached when the check query returned a nonzero value, meaning the note already
                // has movements.
                throw new Exception(" Nota Fiscal já cadastrada: " + numNota);
            }

        } catch (Exception msg) {
            // The exception text is appended after anything already in mensagem, such as the
            // message from a failed NUNOTA read.
            mensagem.append(msg.getMessage());
        } finally {
            contexto.setMensagemRetorno(mensagem.toString());
        }
    }
}
