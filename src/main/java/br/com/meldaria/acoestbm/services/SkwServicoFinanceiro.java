package br.com.meldaria.acoestbm.services;

import org.w3c.dom.Element;

import br.com.meldaria.extensions.actionbutton.ContextoAcao;

/**
 * Client of the ERP's finance services: writing off titles into a bank account and moving money
 * between accounts.
 */
public class SkwServicoFinanceiro extends SkwServico {

	/*
	 * The transfer of an advance payment from the cash account to the bank account
	 * (AcaoAutomatizarBaixaDePedidosAntecipados). The button books the title's write-off and the
	 * cash leg of the transfer under launch code 22 and makes the write-off with operation type 1100:
	 * the bank leg takes the same launch code and the transfer the same operation type; the movement
	 * comes from a transfer between accounts ("T"; a write-off's own movement is "F"); its history
	 * says it is the cash withdrawal (sangria) taken to the bank.
	 */
	public static final String codLanDestino = "22";
	public static final String origemMovimento = "T";
	public static final String codTipOperSangriaSuprimento = "1100";
	public static final String historicoSangria = "SANGRIA DO CAIXA PARA O BANCO - PEDIDO ANTECIPADO";

	public SkwServicoFinanceiro(ContextoAcao contexto) throws Exception {
		super(contexto);
	}

	/**
	 * Writes off the title {@code nuFin} of company {@code codEmp} with the value given into the bank
	 * account {@code codCtaBcoInt}, as user {@code codUsuBaixa}, with the launch code and operation type
	 * given; the bank movement made is added to {@code mensagem}.
	 */
	public void baixarTitulo(String codUsuBaixa, String nuFin, String codEmp, String vlrBaixa, String codCtaBcoInt,
			int codLanc, String numNota, String codTipOperBaixa, StringBuffer mensagem) throws Exception {
		String nuBco = texto(chamar("financeiro.baixarTitulo", campos("NUFIN", nuFin, "CODEMP", codEmp, "VLRBAIXA",
				vlrBaixa, "CODCTABCOINT", codCtaBcoInt, "CODLANC", codLanc, "NUMNOTA", numNota, "CODTIPOPERBAIXA",
				codTipOperBaixa, "CODUSUBAIXA", codUsuBaixa)), "NUBCO");
		mensagem.append("Título ").append(nuFin).append(" baixado (mov. bancária ").append(nuBco).append("). ");
	}

	/**
	 * Moves {@code vlrLanc} from account {@code codCtaBcoInt} (launch code {@code codLanc}) to account
	 * {@code codCtaBcoIntDest} (launch code {@code codLancDest}); the bank movements made are added to
	 * {@code mensagem}.
	 */
	public void saveMovimentoBancario(String codUsu, String codCtaBcoInt, String codCtaBcoIntDest, int codLanc,
			String codLancDest, String vlrLanc, String origMov, String historico, String codTipOper,
			StringBuffer mensagem) throws Exception {
		Element resposta = chamar("financeiro.transferir", campos("CODUSU", codUsu, "CODCTABCOINT",
				codCtaBcoInt, "CODCTABCOINTDEST", codCtaBcoIntDest, "CODLANC", codLanc, "CODLANCDEST", codLancDest,
				"VLRLANC", vlrLanc, "ORIGMOV", origMov, "HISTORICO", historico, "CODTIPOPER", codTipOper));
		mensagem.append("Transferência da conta ").append(codCtaBcoInt).append(" para a ").append(codCtaBcoIntDest)
				.append(" (mov. bancárias ").append(texto(resposta, "NUBCO")).append(" e ")
				.append(texto(resposta, "NUBCODEST")).append("). ");
	}
}
