package br.com.meldaria.acoestbm.services;

import java.math.BigDecimal;

import br.com.meldaria.extensions.actionbutton.ContextoAcao;

/**
 * Client of the ERP's production services and of the note lifecycle: confirming, cancelling and
 * deleting notes, the NF-e batch, voiding NF-e numbers, rebuilding a note's financial entries, and
 * the production orders (OP) with their activities and pointings.
 */
public class SkwServicoProducao extends SkwServico {

	public SkwServicoProducao(ContextoAcao contexto) throws Exception {
		super(contexto);
	}

	/** Prints how long a step took since {@code tempoAnterior} (ms) and returns the current time. */
	public long printLogDebug(long tempoAnterior, String etapa) {
		long agora = System.currentTimeMillis();
		System.out.println(etapa + " - " + (agora - tempoAnterior) + " ms");
		return agora;
	}

	/** Confirms the note (STATUSNOTA 'L'); a note the ERP issues itself is numbered and sent to SEFAZ. */
	public void confirmarNota(long nuNota) throws Exception {
		chamar("nota.confirmar", campos("NUNOTA", nuNota));
	}

	/** Cancels a confirmed note, with the justification sent to SEFAZ. */
	public void cancelarNota(Long nuNota, String justificativa) throws Exception {
		chamar("nota.cancelar", campos("NUNOTA", nuNota, "JUSTIFICATIVA", justificativa));
	}

	/** Deletes the note with its items, links and financial entries. */
	public void excluirNotas(Long nuNota) throws Exception {
		chamar("nota.excluir", campos("NUNOTA", nuNota));
	}

	/** Sends the confirmed note's NF-e to SEFAZ in a batch (STATUSNFE and CHAVENFE). */
	public void gerarLote(long nuNota) throws Exception {
		chamar("nota.gerarLote", campos("NUNOTA", nuNota));
	}

	/** Voids an NF-e number of the company, document model and series at SEFAZ. */
	public void gerarInutilizacaoDeNumeracaoNFE(Long codEmp, String modelo, String serie, Long numNota,
			String justificativa) throws Exception {
		chamar("nota.inutilizarNumeracao", campos("CODEMP", codEmp, "CODMODDOC", modelo, "SERIENOTA", serie, "NUMNOTA",
				numNota, "JUSTIFICATIVA", justificativa));
	}

	/** Rebuilds the note's financial entries from its current value. */
	public void refazerFinanceiro(long nuNota) throws Exception {
		chamar("nota.refazerFinanceiro", campos("NUNOTA", nuNota));
	}

	/**
	 * Undoes the return to Rondonópolis of an OP instance (IDIPROC of process IDPROC): its notes other
	 * than the sale note go, the packages' moves on them go back, and the OP is cancelled.
	 */
	public void retornarColetaEstoqueRondonopolis(Long nuNota, Long idiproc, Long idproc) throws Exception {
		chamar("producao.retornarColetaEstoque", campos("NUNOTA", nuNota, "IDIPROC", idiproc, "IDPROC", idproc));
	}

	/** Creates the remittance note (NUREM) of a symbolic-return note. */
	public void gerarNotaRemessa(Long nuNota) throws Exception {
		chamar("producao.gerarNotaRemessa", campos("NUNOTA", nuNota));
	}

	/** Opens a new OP launch for the product and returns its NULOP. */
	public String criarNovoLancamentoOP(int codProd) throws Exception {
		return texto(chamar("producao.novoLancamentoOP", campos("CODPRODPA", codProd)), "NULOP");
	}

	/** Creates the OP launch header of NULOP. */
	public void criarLancamentoOP(String nuLop) throws Exception {
		chamar("producao.criarLancamentoOP", campos("NULOP", nuLop));
	}

	/** Adds the product to be made, with its plant and lot, to the OP launch. */
	public void inserirProdutoOP(String nuLop, int codProd, int codPlp, String nroLote) throws Exception {
		chamar("producao.inserirProdutoOP", campos("NULOP", nuLop, "CODPRODPA", codProd, "CODPLP", codPlp, "NROLOTE",
				nroLote));
	}

	/** Sets one attribute (NUMLOTE, IDPROC, TAMLOTE …) of the launch's product SEQOP. */
	public void alterarAtributoProduto(String nuLop, String seqOp, String atributo, String valor, String codProd,
			String controle) throws Exception {
		chamar("producao.alterarAtributoProduto", campos("NULOP", nuLop, "SEQOP", seqOp, "ATRIBUTO", atributo, "VALOR",
				valor, "CODPRODPA", codProd, "CONTROLEPA", controle));
	}

	/** Launches the production orders of NULOP in the plant. */
	public void lancarOrdensDeProducao(String nuLop, int codPlp, int codProd) throws Exception {
		chamar("producao.lancarOrdens", campos("NULOP", nuLop, "CODPLP", codPlp, "CODPRODPA", codProd));
	}

	/** Starts the activity instance IDIATV. */
	public void iniciarAtividade(Long idiatv) throws Exception {
		chamar("producao.iniciarAtividade", campos("IDIATV", idiatv));
	}

	/** Points the good and bad quantities made of the product and lot in the activity; returns NUAPO. */
	public String criarApontamento(Long idiatv, Long codProd, String controle, BigDecimal qtdBoa, BigDecimal qtdRuim,
			String observacao) throws Exception {
		return texto(chamar("producao.criarApontamento", campos("IDIATV", idiatv, "CODPRODPA", codProd, "CONTROLEPA",
				controle, "QTDAPONTADA", qtdBoa, "QTDPERDA", qtdRuim, "OBSERVACAO", observacao)), "NUAPO");
	}

	/** Confirms the pointing NUAPO of the activity, with the six options of the ERP's confirmation, in order. */
	public void confirmarApontamentoPA(Long nuApo, Long idiatv, boolean opcao1, boolean opcao2, boolean opcao3,
			boolean opcao4, boolean opcao5, boolean opcao6) throws Exception {
		chamar("producao.confirmarApontamento", campos("NUAPO", nuApo, "IDIATV", idiatv, "OPCOES",
				sn(opcao1) + sn(opcao2) + sn(opcao3) + sn(opcao4) + sn(opcao5) + sn(opcao6)));
	}

	/** Finishes the activity instance of the OP instance's flow. */
	public void finalizarInstanciaAtividades(Long idiatv, Long idefx, Long idiproc) throws Exception {
		chamar("producao.finalizarAtividades", campos("IDIATV", idiatv, "IDEFX", idefx, "IDIPROC", idiproc));
	}

	/** Cancels the OP instance IDIPROC of process IDPROC. */
	public void cancelarOrdens(Long idproc, Long idiproc) throws Exception {
		chamar("producao.cancelarOrdens", campos("IDPROC", idproc, "IDIPROC", idiproc));
	}

	private static String sn(boolean opcao) {
		return opcao ? "S" : "N";
	}
}
