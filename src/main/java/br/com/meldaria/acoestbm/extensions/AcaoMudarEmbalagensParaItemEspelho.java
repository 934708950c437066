/*
 * Switches the items of one selected note, and the packages linked to them, to each product's
 * configured mirror product. The header is checked first, and any failed check throws. The TOP
 * must be one of three accepted codes, at most one inbound note may carry the same NF-e key, and
 * the outbound note with that key must have status 'A'. Then, for each item in sequence order, it
 * inserts the next package movement and swaps the product codes of the item and its packages.
 * Finally it counts the note's movement rows for the return message.
 */
package br.com.meldaria.acoestbm.extensions;

import br.com.meldaria.extensions.actionbutton.AcaoRotinaJava;
import br.com.meldaria.extensions.actionbutton.ContextoAcao;
import br.com.meldaria.extensions.actionbutton.QueryExecutor;
import br.com.meldaria.extensions.actionbutton.Registro;

import java.math.BigDecimal;

public class AcaoMudarEmbalagensParaItemEspelho implements AcaoRotinaJava {

    @Override
    public void doAction(ContextoAcao contexto) throws Exception {
        // Concatenated as a literal into the movement insert below.
        String usuLogado = contexto.getUsuarioLogado().toString();
        StringBuffer mensagem = new StringBuffer();
        String chaveNfe = null;
        Integer CodEmp = 0;
        Integer CodTop = 0;
        String numLote = null;
        String statusNfe = null;
        String numeroNota = null;
        Integer nuNota_Out = 0;

        try {
            BigDecimal nuNota = null;

            Registro[] linhas = contexto.getLinhas();

            // Exactly one row must be selected. More than one row, an empty selection or a null
            // selection each throws before any query runs.
            if (linhas != null) {
                if (linhas.length > 1) {
                    throw new Exception(" Selecione apenas uma nota");
                }
            }
            if (linhas == null || linhas.length == 0) {
                throw new Exception(" Selecione uma nota");
            }

            Registro registro = linhas[0];
            // A failure reading NUNOTA is only appended to the message. Processing then continues
            // with a null note number.
            try {
                nuNota = (BigDecimal) registro.getCampo("NUNOTA");
            } catch (Exception e) {
                mensagem.append(e.getMessage());
            }

            QueryExecutor queryChave = contexto.getQuery();

            queryChave.setParam("NUNOTA", nuNota);

            queryChave.nativeSelect(" SELECT CODTIPOPER, TIPMOV, CODEMP, CHAVENFE, CHAVENFEREF FROM TGFCAB Where NUNOTA = {NUNOTA}  ");

            // Each header row of the note is validated and processed inside this loop.
            while (queryChave.next()) {
                chaveNfe = queryChave.getString("CHAVENFE");
                CodTop = queryChave.getInt("CODTIPOPER");
                CodEmp = queryChave.getInt("CODEMP");
                // Only TOP codes 307, 335 and 346 are accepted. Any other code aborts with that
                // code appended to the message.
                if ((CodTop != 307) && (CodTop != 335) && (CodTop != 346)) {
                    throw new Exception(new StringBuilder(" Esta TOP n\u00e3o esta configurada neste bot\u00e3o de a\u00e7\u00e3o [Mudar Embalagens para Item Espelho] - ").append(CodTop).toString());
                }
                Integer EntDup = 0;

                QueryExecutor queryChaveDup = contexto.getQuery();

                queryChaveDup.setParam("CHAVENFE", chaveNfe);

                queryChaveDup.nativeSelect(" SELECT COUNT(NUNOTA) AS QTDE FROM TGFCAB Where CHAVENFE = {CHAVENFE} AND TIPMOV = 'C' ");

                while (queryChaveDup.next()) {
                    EntDup = queryChaveDup.getInt("QTDE");
                }
                queryChaveDup.close();
                // A count of 0 or 1 passes. For example, two inbound headers with the same key
                // abort before any item is touched.
                if (EntDup > 1) {
                    throw new Exception(new StringBuilder(" Nota de Entrada Duplicada - ").append(chaveNfe).toString());
                }

                QueryExecutor queryStatus = contexto.getQuery();

                queryStatus.setParam("CHAVENFE", chaveNfe);

                queryStatus.nativeSelect(" SELECT STATUSNFE, NUMNOTA FROM TGFCAB Where CHAVENFE = {CHAVENFE} AND TIPMOV = 'V' ");

                while (queryStatus.next()) {
                    statusNfe = queryStatus.getString("STATUSNFE");
                    numeroNota = queryStatus.getString("NUMNOTA");
                    // A null status fails the check below, as does finding no outbound note at
                    // all, since only the exact value "A" passes.
                    if (statusNfe == null) {
                        statusNfe = "null";
                    }
                }
                queryStatus.close();
                if (!"A".equals(statusNfe)) {
                    throw new Exception(new StringBuilder(" Esta NOTA, n\u00e3o pode ser dada entrada pois n\u00e3o foi Autorizada - ").append(numeroNota).toString());
                }

                Integer CodProd = 0;
                Integer CodProdEspelho = 0;
                Integer QtdNeg = 0;
                Integer seqItem = 0;
                Integer CodLocalOrig = 0;
                BigDecimal peso_bruto = BigDecimal.ZERO;
                BigDecimal peso_liquido = BigDecimal.ZERO;
                BigDecimal qtdeNeg = BigDecimal.ZERO;
                String controle = "";

                QueryExecutor queryItemEspelho = contexto.getQuery();

                queryItemEspelho.setParam("NUNOTA", nuNota);

                queryItemEspelho.nativeSelect(" SELECT ite.CODPROD, ite.SEQUENCIA, ite.QTDNEG, ite.CONTROLE, ite.CODLOCALORIG, pro.ad_codprodespelhotransf FROM TGFITE ite, TGFPRO pro Where ite.codprod = pro.codprod AND ite.NUNOTA = {NUNOTA} Order by ite.SEQUENCIA ");

                // An item without a mirror product aborts the loop. Updates for earlier items in
                // this loop have already been issued by then.
                while (queryItemEspelho.next()) {
                    if (queryItemEspelho.getString("ad_codprodespelhotransf") == null) {
                        throw new Exception(new StringBuilder(" Produto sem item espelho configurado - ").append(queryItemEspelho.getInt("CODPROD")).toString());
                    }
                    CodProdEspelho = queryItemEspelho.getInt("ad_codprodespelhotransf");
                    seqItem = queryItemEspelho.getInt("SEQUENCIA");
                    CodProd = queryItemEspelho.getInt("CODPROD");
                    numLote = queryItemEspelho.getString("CONTROLE");
                    CodLocalOrig = queryItemEspelho.getInt("CODLOCALORIG");

                    // Written into IDSTA of the new movement row.
                    String statusEmbalagem = "1";

                    // Registers the next movement of each package of the item at the original location
                    String sqlMov = " INSERT INTO AD_TPRAVOMOV ";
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
                    // The new row continues each package's sequence. A package whose latest
                    // movement has SEQUENCIA 3 gets row 4.
                    sqlMov += "		        t.SEQUENCIA + 1, ";
                    sqlMov += "		        " + statusEmbalagem + ", ";
                    sqlMov += "		        sysdate, ";
                    sqlMov += "		        t.CODEMP, ";
                    sqlMov += "		        t.NUNOTA, ";
                    sqlMov += "		        t.CODLOCAL, ";
                    sqlMov += "		        t.CODLOCEND, ";
                    sqlMov += "		        sysdate, ";
                    // The user, company, note and location are concatenated as literals. Only the
                    // filter values below go through named parameters.
                    sqlMov += "		        " + usuLogado + " ";
                    sqlMov += "		 FROM (SELECT m.ID, ";
                    sqlMov += "		              m.SEQUENCIA, ";
                    sqlMov += "		              " + CodEmp + " as CODEMP, ";
                    sqlMov += "		              " + nuNota + " as NUNOTA, ";
                    sqlMov += "		              " + CodLocalOrig + " AS CODLOCAL, ";
                    sqlMov += "		              m.CODLOCEND ";
                    sqlMov += "		        FROM AD_TPRAVOMOV m, ";
                    sqlMov += "		                 TPRAVO avo, ";
                    sqlMov += "		                 TGFITE ite ";
                    sqlMov += "		        WHERE m.nunota = {NUNOTA} ";
                    // This statement must run before the TGFITE and TPRAVO updates. It filters
                    // packages by avo.CODPROD = {CODPROD}, the original product code, which no
                    // longer matches once TPRAVO holds the mirror code.
                    sqlMov += "		          AND m.CODLOCAL = {LOCAL} ";
                    sqlMov += "	              AND avo.CODPROD = {CODPROD} ";
                    sqlMov += "	              AND avo.ID = m.ID ";
                    sqlMov += "		          AND m.IDSTA = 1 ";
                    sqlMov += "		          AND m.nunota = ite.nunota ";
                    sqlMov += "		          AND ite.sequencia = {SEQUENCIA} ";
                    // NOT EXISTS keeps only each package's latest movement, so every matching
                    // package receives exactly one new row per run.
                    sqlMov += "		          AND NOT EXISTS ";
                    sqlMov += "		          (SELECT 'X' ";
                    sqlMov += "				   FROM AD_TPRAVOMOV m2 ";
                    sqlMov += "				   WHERE m.id = m2.id ";
                    sqlMov += "				     AND m2.sequencia = m.sequencia + 1)) T) ";

                    QueryExecutor queryInsertMov = contexto.getQuery();

                    queryInsertMov.setParam("NUNOTA", nuNota);

                    queryInsertMov.setParam("LOCAL", CodLocalOrig);

                    queryInsertMov.setParam("CODPROD", CodProd);

                    queryInsertMov.setParam("SEQUENCIA", seqItem);

                    queryInsertMov.update(sqlMov);

                    queryInsertMov.close();

                    QueryExecutor queryUpdTgfIte = contexto.getQuery();

                    queryUpdTgfIte.setParam("NUNOTA", nuNota);

                    queryUpdTgfIte.setParam("SEQUENCIA", seqItem);

                    // CodProdEspelho is concatenated into the SQL; the item is selected by note
                    // and sequence.
                    queryUpdTgfIte.update(new StringBuilder(" 	UPDATE TGFITE i 	SET i.codprod = ").append(CodProdEspelho).append(" WHERE i.sequencia = {SEQUENCIA} ").append("  AND i.nunota = {NUNOTA} ").toString());
                    queryUpdTgfIte.close();

                    QueryExecutor queryUpdMov = contexto.getQuery();

                    queryUpdMov.setParam("NUNOTA", nuNota);

                    queryUpdMov.setParam("SEQUENCIA", seqItem);

                    // This touches only the movements of the note whose packages are linked to
                    // this item through ad_tgfcabiteavo.
                    queryUpdMov.update(new StringBuilder(" UPDATE AD_TPRAVOMOV i SET i.CODLOCAL = ").append(CodLocalOrig).append(" WHERE i.nunota = {NUNOTA} ").append(" AND i.ID IN(SELECT IDAVO FROM ad_tgfcabiteavo cia WHERE cia.iteseq = {SEQUENCIA} AND cia.nunota = {NUNOTA}) ").toString());
                    queryUpdMov.close();

                    QueryExecutor queryUpdTprAvo = contexto.getQuery();

                    queryUpdTprAvo.setParam("NUNOTA", nuNota);

                    queryUpdTprAvo.setParam("SEQUENCIA", seqItem);

                    // Packages linked through ad_tgfcabiteavo take the mirror product, so they
                    // stay consistent with the item's new product code.
                    queryUpdTprAvo.update(new StringBuilder(" 	UPDATE TPRAVO a 	SET a.codprod = ").append(CodProdEspelho).append(" WHERE a.ID IN(SELECT IDAVO FROM ad_tgfcabiteavo cia WHERE cia.iteseq = {SEQUENCIA} ").append("  AND cia.nunota = {NUNOTA}) ").toString());
                    queryUpdTprAvo.close();
                }
                queryItemEspelho.close();
            }
            queryChave.close();

            Integer qtdeMov = 0;
            Integer numNotaMov = 0;

            QueryExecutor queryMovAvo = contexto.getQuery();

            queryMovAvo.setParam("NUNOTA", nuNota);

            // GROUP BY NUNOTA yields at most one row. It counts every movement row of the note,
            // old and new.
            queryMovAvo.nativeSelect(" SELECT NUNOTA, COUNT(ID) as QTDE From AD_TPRAVOMOV Where NUNOTA = {NUNOTA} GROUP BY NUNOTA ");

            while (queryMovAvo.next()) {
                qtdeMov = queryMovAvo.getInt("QTDE");
                numNotaMov = queryMovAvo.getInt("NUNOTA");
            }
            queryMovAvo.close();
            // qtdeMov counts movement rows, not distinct packages. For example, five packages with
            // one earlier movement each give 10 after the insert. When no rows exist, numNotaMov
            // stays 0 in the error text.
            if (qtdeMov > 0) {
                mensagem.append(new StringBuilder("Itens Atualizados com sucesso. Nota Entrada - ").append(numNotaMov).append(" Qtde Volumes - ").append(qtdeMov).append(" \n").toString());
            } else {
                mensagem.append(new StringBuilder("Erro Nota ao inserir volumes Entrada - ").append(numNotaMov).append(" \n").toString());
            }
        } catch (Exception e) {
            // Every validation exception ends here, and only its message text is returned to the
            // user.
            mensagem.append(e.getMessage());
        } finally {
            contexto.setMensagemRetorno(mensagem.toString());
        }
    }
}
