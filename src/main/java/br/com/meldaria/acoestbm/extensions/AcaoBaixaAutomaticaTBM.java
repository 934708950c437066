/*
 * Settles open financial titles in bulk: it selects the rows of VW_NOTAS_PEN_BAIXAAUT_TBM whose
 * chavenfe appears more than once in that view and passes each row's fields to
 * SkwServicoFinanceiro.baixarTitulo. One message buffer is shared by every call, so whatever the
 * service appends is part of the final return text. The inner finally closes the query before the
 * outer catch passes any failure to mostraErro, and the outer finally always sets the return
 * message.
 */
package br.com.meldaria.acoestbm.extensions;

import br.com.meldaria.acoestbm.services.SkwServicoFinanceiro;
import br.com.meldaria.extensions.actionbutton.AcaoRotinaJava;
import br.com.meldaria.extensions.actionbutton.ContextoAcao;
import br.com.meldaria.extensions.actionbutton.QueryExecutor;

public class AcaoBaixaAutomaticaTBM implements AcaoRotinaJava {
	/**
	 * Rebuilt from the current context at the start of each doAction run.
	 */
	private SkwServicoFinanceiro skwServicoFinanceiro;

	public void doAction(ContextoAcao contexto) throws Exception {
		QueryExecutor queryCaixaEmails = contexto.getQuery();
		StringBuffer mensagem = new StringBuffer();

		skwServicoFinanceiro = new SkwServicoFinanceiro(contexto);
		try {

			String sqlPendentes = "\t \tSELECT \t* ";
			sqlPendentes +=       "       \tFROM \tVW_NOTAS_PEN_BAIXAAUT_TBM ";
			sqlPendentes +=       "      \t\tWHERE \tchavenfe IN (\tSELECT \tchavenfe ";
			sqlPendentes +=       "                           \t\tFROM \tVW_NOTAS_PEN_BAIXAAUT_TBM ";
			sqlPendentes +=       "                          \t\t\tGROUP BY chavenfe ";
			// HAVING COUNT(0) > 1 keeps only keys found on at least two rows; a key on three rows
			// returns all three, a key on one row returns none.
			sqlPendentes +=       "                         \t\t\tHAVING COUNT(0) > 1) ";

			QueryExecutor queryContas = contexto.getQuery();
			try {
			queryContas.nativeSelect(sqlPendentes);

			while (queryContas.next()) {
				String nuFin                        = queryContas.getString("nufin");
				String codCtaBcoInt                = queryContas.getString("codctabcoint");
				String codUsuBaixa                = queryContas.getString("codusubaixa");
				String codTipOperBaixa                = queryContas.getString("codtipoperbaixa");
				String codEmp                        = queryContas.getString("codemp");
				String numNota                        = queryContas.getString("numnota");
				int codLancamento                = queryContas.getInt("codLan");
				String vlrDesdob                = queryContas.getString("vlrdesdob");
				// mensagem is passed in so the service writes into the same buffer that is
				// returned at the end.
				skwServicoFinanceiro.baixarTitulo(codUsuBaixa, nuFin, codEmp, vlrDesdob, codCtaBcoInt, codLancamento, numNota, codTipOperBaixa, mensagem);

			}
			} finally {
				queryContas.close();
			}
			// Appended only when every row was handled without an exception, including when the
			// query returns no rows.
			mensagem.append("A\u00e7\u00e3o realizada com sucesso!!! ");
		} catch (Exception e) {
			// The error text carries what had been appended before the failure.
			contexto.mostraErro(e.toString() + " - " + mensagem.toString());
			mensagem.append(e.getMessage());
		} finally {
			contexto.setMensagemRetorno(mensagem.toString());
			queryCaixaEmails.close();
		}
	}
}
