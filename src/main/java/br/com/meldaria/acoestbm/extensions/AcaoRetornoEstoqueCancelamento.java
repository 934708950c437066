/*
 * Reverses the stock movements of one selected note. For each of its items, it appends to
 * AD_TPRAVOMOV a status 20 movement after each volume's latest status 4 or 7 movement, then a
 * status 1 movement after each latest status 20 one. Volumes are matched to the item through
 * TPRAVO.CODPROD and limited to movements already tied to the note. Selection errors and SQL
 * failures are not rethrown: their message becomes the action's return text, and otherwise a
 * success line with the note number is returned.
 */
package br.com.meldaria.acoestbm.extensions;

import br.com.meldaria.extensions.actionbutton.AcaoRotinaJava;
import br.com.meldaria.extensions.actionbutton.ContextoAcao;
import br.com.meldaria.extensions.actionbutton.QueryExecutor;
import br.com.meldaria.extensions.actionbutton.Registro;
import br.com.meldaria.modelcore.MGEModelException;

import java.math.BigDecimal;

public class AcaoRetornoEstoqueCancelamento implements AcaoRotinaJava {

	public void doAction(ContextoAcao contexto) throws Exception {
		// The logged-in user's id is spliced unquoted into both INSERT statements as
		// USUARIOULTALTERACAO.
		String usuLogado = contexto.getUsuarioLogado().toString();
		StringBuffer mensagem = new StringBuffer();
		contexto.getQuery();
		BigDecimal nuNota = BigDecimal.ZERO;

		try {
			Registro[] linhas = contexto.getLinhas();
			// Exactly one selected row is required; the MGEModelException thrown here is caught
			// below, and its message becomes the return text.
			if (linhas.length == 0) {
				throw new MGEModelException("Selecione uma Nota");
			} else if (linhas.length > 1) {
				throw new MGEModelException("Selecione apenas uma Nota");
			}

			Registro registro = linhas[0];
			nuNota = (BigDecimal) registro.getCampo("NUNOTA");

			Integer codProd = 0;
			Integer seqItem = 0;
			Integer codEmp = 0;
			Integer codLocal = 0;

			QueryExecutor queryItem = contexto.getQuery();
			try {
			
			queryItem.setParam("NUNOTA", nuNota);
			queryItem.nativeSelect(" SELECT NUNOTA, CODEMP, CODPROD, SEQUENCIA, CODLOCALORIG FROM TGFITE Where NUNOTA = {NUNOTA} ");

			// Each item row drives its own pair of inserts; the item's company and origin
			// location, not those of the earlier movement, go into the new rows, with CODLOCEND
			// fixed at 0.
			while (queryItem.next()) {
				codProd = queryItem.getInt("CODPROD");
				seqItem = queryItem.getInt("SEQUENCIA");
				codEmp = queryItem.getInt("CODEMP");
				codLocal = queryItem.getInt("CODLOCALORIG");
				// Movimento com status 20 a partir dos movimentos com status 4 ou 7
				String statusEmbalagem = "20";
				String sqlMov = " INSERT INTO AD_TPRAVOMOV ";
				sqlMov = sqlMov + "\t   (ID, ";
				sqlMov = sqlMov + "\t\tSEQUENCIA, ";
				sqlMov = sqlMov + "\t\tIDSTA, ";
				sqlMov = sqlMov + "\t\tDATAMOV, ";
				sqlMov = sqlMov + "\t\tCODEMP, ";
				sqlMov = sqlMov + "\t\tNUNOTA, ";
				sqlMov = sqlMov + "\t\tCODLOCAL, ";
				sqlMov = sqlMov + "\t\tCODLOCEND, ";
				sqlMov = sqlMov + "\t\tDATAULTALTERACAO, ";
				sqlMov = sqlMov + "\t\tUSUARIOULTALTERACAO) ";
				sqlMov = sqlMov + "\t\t(SELECT ID, ";
				// The new movement takes the next sequence number within the same volume id.
				sqlMov = sqlMov + "\t\t        t.SEQUENCIA + 1, ";
				sqlMov = sqlMov + "\t\t        " + statusEmbalagem + ", ";
				sqlMov = sqlMov + "\t\t        sysdate, ";
				sqlMov = sqlMov + "\t\t        t.CODEMP, ";
				sqlMov = sqlMov + "\t\t        t.NUNOTA, ";
				sqlMov = sqlMov + "\t\t        t.CODLOCAL, ";
				sqlMov = sqlMov + "\t\t        t.CODLOCEND, ";
				sqlMov = sqlMov + "\t\t        sysdate, ";
				sqlMov = sqlMov + "\t\t        " + usuLogado + " ";
				sqlMov = sqlMov + "\t\t FROM (SELECT m.ID, ";
				sqlMov = sqlMov + "\t\t              m.SEQUENCIA, ";
				sqlMov = sqlMov + "\t\t              " + codEmp + " as CODEMP, ";
				sqlMov = sqlMov + "\t\t              " + nuNota + " as NUNOTA, ";
				sqlMov = sqlMov + "\t\t              " + codLocal + " as CODLOCAL, ";
				sqlMov = sqlMov + "\t\t              0 as CODLOCEND ";
				sqlMov = sqlMov + "\t\t        FROM AD_TPRAVOMOV m, ";
				sqlMov = sqlMov + "\t                 TPRAVO avo ";
				sqlMov = sqlMov + "\t\t        WHERE m.nunota = {NUNOTA} ";
				// If two items share a CODPROD, the second pass finds no untailed status 4, 7 or
				// 20 movements once the first pass's rows are visible, so it adds nothing.
				sqlMov = sqlMov + "\t              AND avo.CODPROD = {CODPROD} ";
				sqlMov = sqlMov + "\t              AND avo.ID = m.ID ";
				sqlMov = sqlMov + "\t\t          AND m.IDSTA in(4,7) ";
				// NOT EXISTS keeps only the tail of each volume's chain: for volume 7 with
				// sequence 1 (status 4) and 2 (status 7), only sequence 2 qualifies, and sequence
				// 3 with status 20 is inserted.
				sqlMov = sqlMov + "\t\t          AND NOT EXISTS ";
				sqlMov = sqlMov + "\t\t          (SELECT 'X' ";
				sqlMov = sqlMov + "\t\t\t\t   FROM AD_TPRAVOMOV m2 ";
				sqlMov = sqlMov + "\t\t\t\t   WHERE m.id = m2.id ";
				sqlMov = sqlMov + "\t\t\t\t     AND m2.sequencia = m.sequencia + 1)) T) ";

				QueryExecutor queryInsertMov = contexto.getQuery();
				try {
				queryInsertMov.setParam("NUNOTA", nuNota);
				queryInsertMov.setParam("CODPROD", codProd);
				// Each insert has its own executor, closed in finally, so it is released even when
				// the update throws.
				queryInsertMov.update(sqlMov);
				} finally {
				queryInsertMov.close();
				}

				// Movimento com status 1 a partir dos movimentos com status 20
				statusEmbalagem = "1";
				// Run after the first insert, this picks up the status 20 tails it created when
				// they are visible here, so in the example sequence 4 with status 1 follows
				// sequence 3.
				String sqlMov2 = " INSERT INTO AD_TPRAVOMOV ";
				sqlMov2 = sqlMov2 + "\t   (ID, ";
				sqlMov2 = sqlMov2 + "\t\tSEQUENCIA, ";
				sqlMov2 = sqlMov2 + "\t\tIDSTA, ";
				sqlMov2 = sqlMov2 + "\t\tDATAMOV, ";
				sqlMov2 = sqlMov2 + "\t\tCODEMP, ";
				sqlMov2 = sqlMov2 + "\t\tNUNOTA, ";
				sqlMov2 = sqlMov2 + "\t\tCODLOCAL, ";
				sqlMov2 = sqlMov2 + "\t\tCODLOCEND, ";
				sqlMov2 = sqlMov2 + "\t\tDATAULTALTERACAO, ";
				sqlMov2 = sqlMov2 + "\t\tUSUARIOULTALTERACAO) ";
				sqlMov2 = sqlMov2 + "\t\t(SELECT ID, ";
				sqlMov2 = sqlMov2 + "\t\t        t.SEQUENCIA + 1, ";
				sqlMov2 = sqlMov2 + "\t\t        " + statusEmbalagem + ", ";
				sqlMov2 = sqlMov2 + "\t\t        sysdate, ";
				sqlMov2 = sqlMov2 + "\t\t        t.CODEMP, ";
				sqlMov2 = sqlMov2 + "\t\t        t.NUNOTA, ";
				sqlMov2 = sqlMov2 + "\t\t        t.CODLOCAL, ";
				sqlMov2 = sqlMov2 + "\t\t        t.CODLOCEND, ";
				sqlMov2 = sqlMov2 + "\t\t        sysdate, ";
				sqlMov2 = sqlMov2 + "\t\t        " + usuLogado + " ";
				sqlMov2 = sqlMov2 + "\t\t FROM (SELECT m.ID, ";
				sqlMov2 = sqlMov2 + "\t\t              m.SEQUENCIA, ";
				sqlMov2 = sqlMov2 + "\t\t              " + codEmp + " as CODEMP, ";
				sqlMov2 = sqlMov2 + "\t\t              " + nuNota + " as NUNOTA, ";
				sqlMov2 = sqlMov2 + "\t\t              " + codLocal + " as CODLOCAL, ";
				sqlMov2 = sqlMov2 + "\t\t              0 as CODLOCEND ";
				sqlMov2 = sqlMov2 + "\t\t        FROM AD_TPRAVOMOV m, ";
				sqlMov2 = sqlMov2 + "\t                 TPRAVO avo ";
				sqlMov2 = sqlMov2 + "\t\t        WHERE m.nunota = {NUNOTA} ";
				sqlMov2 = sqlMov2 + "\t              AND avo.CODPROD = {CODPROD} ";
				sqlMov2 = sqlMov2 + "\t              AND avo.ID = m.ID ";
				sqlMov2 = sqlMov2 + "\t\t          AND m.IDSTA = 20 ";
				sqlMov2 = sqlMov2 + "\t\t          AND NOT EXISTS ";
				sqlMov2 = sqlMov2 + "\t\t          (SELECT 'X' ";
				sqlMov2 = sqlMov2 + "\t\t\t\t   FROM AD_TPRAVOMOV m2 ";
				sqlMov2 = sqlMov2 + "\t\t\t\t   WHERE m.id = m2.id ";
				sqlMov2 = sqlMov2 + "\t\t\t\t     AND m2.sequencia = m.sequencia + 1)) T) ";

				QueryExecutor queryInsertMov2 = contexto.getQuery();
				try {
				queryInsertMov2.setParam("NUNOTA", nuNota);
				queryInsertMov2.setParam("CODPROD", codProd);
				queryInsertMov2.update(sqlMov2);
				} finally {
				queryInsertMov2.close();
				}
			}

			} finally {
			queryItem.close();
			}
			// Appended only after every item was processed; any exception skips it, and the
			// exception's message is returned instead.
			mensagem.append("Processo concluido com sucesso - " + nuNota + " \n");

		} catch (Exception e) {
			mensagem.append(e.getMessage());
		} finally {
			contexto.setMensagemRetorno(mensagem.toString());
		}
	}
}
