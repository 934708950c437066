package br.com.meldaria.acoestbm.services;

import java.math.BigDecimal;
import java.util.Map;

import org.w3c.dom.Document;

import br.com.meldaria.acoestbm.entity.Manifesto;
import br.com.meldaria.extensions.actionbutton.ContextoAcao;

/**
 * Client of the ERP's purchase and note services: note headers, items and the links between a note
 * and the notes it comes from, sales orders, purchase requisitions and quotations, note
 * confirmation and volumes, postal codes and NF-e manifests.
 */
public class SkwServicoCompras extends SkwServico {

	public SkwServicoCompras(ContextoAcao contexto) throws Exception {
		super(contexto);
	}

	public SkwServicoCompras(String domain, String nomeUsu, String md5) {
		super(domain, nomeUsu, md5);
	}

	/**
	 * Creates a note header and returns its NUNOTA. Dates of the operation and sale types come as
	 * dd/MM/yyyy HH:mm:ss (empty: their newest version); numNota "0" leaves the number to the ERP.
	 */
	public String saveCabecalhoNota(String nuNota, String numNota, String codEmp, String codTipOper, String dhTipOper,
			String tipMov, String codParc, String codParcDest, String codTipVenda, String dhTipVenda, String codCenCus,
			String codNat, String serieNota, String chaveNfeRef, Long qtdVol, BigDecimal pesoLiquido, BigDecimal pesoBruto,
			String observacao, Long idiproc, String codVend) throws Exception {
		return cabecalho(nuNota, numNota, codEmp, codTipOper, dhTipOper, tipMov, codParc, codParcDest, codTipVenda,
				dhTipVenda, codCenCus, codNat, serieNota, null, chaveNfeRef, qtdVol, pesoLiquido, pesoBruto, observacao,
				idiproc, codVend, campos());
	}

	/** As the 20-argument form, for contract orders: fixation, currency value, contract and currency. */
	public String saveCabecalhoNota(String nuNota, String numNota, String codEmp, String codTipOper, String dhTipOper,
			String tipMov, String codParc, String codParcDest, String codTipVenda, String dhTipVenda, String codCenCus,
			String codNat, String serieNota, String chaveNfeRef, Long qtdVol, BigDecimal pesoLiquido, BigDecimal pesoBruto,
			String observacao, Long idiproc, String codVend, BigDecimal codFixacao, BigDecimal vlrMoeda,
			BigDecimal numContrato, int codMoeda) throws Exception {
		return cabecalho(nuNota, numNota, codEmp, codTipOper, dhTipOper, tipMov, codParc, codParcDest, codTipVenda,
				dhTipVenda, codCenCus, codNat, serieNota, null, chaveNfeRef, qtdVol, pesoLiquido, pesoBruto, observacao,
				idiproc, codVend, campos("AD_CODFIXAMOED", codFixacao, "VLRMOEDA", vlrMoeda, "NUMCONTRATO", numContrato,
						"CODMOEDA", codMoeda));
	}

	/** Creates the header of a note entered from another's document: its number, key and referenced key. */
	public String saveCabecalhoNotaEntrada(String nuNota, String numNota, String codEmp, String codTipOper,
			String dhTipOper, String tipMov, String codParc, String codParcDest, String codTipVenda, String dhTipVenda,
			String codCenCus, String codNat, String serieNota, String chaveNfe, String chaveNfeRef, Long qtdVol,
			BigDecimal pesoLiquido, BigDecimal pesoBruto, String observacao, Long idiproc, String codVend)
			throws Exception {
		return cabecalho(nuNota, numNota, codEmp, codTipOper, dhTipOper, tipMov, codParc, codParcDest, codTipVenda,
				dhTipVenda, codCenCus, codNat, serieNota, chaveNfe, chaveNfeRef, qtdVol, pesoLiquido, pesoBruto,
				observacao, idiproc, codVend, campos());
	}

	private String cabecalho(String nuNota, String numNota, String codEmp, String codTipOper, String dhTipOper,
			String tipMov, String codParc, String codParcDest, String codTipVenda, String dhTipVenda, String codCenCus,
			String codNat, String serieNota, String chaveNfe, String chaveNfeRef, Long qtdVol, BigDecimal pesoLiquido,
			BigDecimal pesoBruto, String observacao, Long idiproc, String codVend, Map<String, Object> outros)
			throws Exception {
		Map<String, Object> campos = campos("NUNOTA", nuNota, "NUMNOTA", numNota, "CODEMP", codEmp, "CODTIPOPER",
				codTipOper, "DHTIPOPER", dhTipOper, "TIPMOV", tipMov, "CODPARC", codParc, "CODPARCDEST", codParcDest,
				"CODTIPVENDA", codTipVenda, "DHTIPVENDA", dhTipVenda, "CODCENCUS", codCenCus, "CODNAT", codNat,
				"SERIENOTA", serieNota, "CHAVENFE", chaveNfe, "CHAVENFEREF", chaveNfeRef, "QTDVOL", qtdVol, "PESO",
				pesoLiquido, "PESOBRUTO", pesoBruto, "OBSERVACAO", observacao, "IDIPROC", idiproc, "CODVEND", codVend);
		campos.putAll(outros);
		return texto(chamar("nota.incluirCabecalho", campos), "NUNOTA");
	}

	/** Adds an item to the note and returns its SEQUENCIA. */
	public String saveItensNota(int codEmp, int nuNota, int codProd, BigDecimal qtdNeg, BigDecimal vlrUnit,
			BigDecimal vlrTot, int qtdVol, int codLocal, String controle) throws Exception {
		return texto(chamar("nota.incluirItem", campos("NUNOTA", nuNota, "CODEMP", codEmp, "CODPROD", codProd,
				"QTDNEG", qtdNeg, "VLRUNIT", vlrUnit, "VLRTOT", vlrTot, "QTDVOL", qtdVol, "CODLOCALORIG", codLocal,
				"CONTROLE", controle)), "SEQUENCIA");
	}

	/** Links an item of a note to the item of the note it comes from (an order, a remittance …). */
	public void saveCompraVendaVariosPedido(int nuNota, String sequencia, BigDecimal qtdAtendida, int nuNotaOrig,
			int sequenciaOrig) throws Exception {
		chamar("nota.vincularOrigem", campos("NUNOTA", nuNota, "SEQUENCIA", sequencia, "QTDATENDIDA", qtdAtendida,
				"NUNOTAORIG", nuNotaOrig, "SEQUENCIAORIG", sequenciaOrig));
	}

	/**
	 * Creates a sales order header (as saveCabecalhoNota, without referenced key) with the order's
	 * own fields: billing dates (dd/MM/yyyy), order type and numbers, freight, delivery forecast and
	 * the seller's approval; returns its NUNOTA.
	 */
	public String saveCabecalhoPedido(String nuNota, String numNota, String codEmp, String codTipOper, String dhTipOper,
			String tipMov, String codParc, String codParcDest, String codTipVenda, String dhTipVenda, String codCenCus,
			String codNat, String serieNota, Long qtdVol, BigDecimal pesoLiquido, BigDecimal pesoBruto, String observacao,
			Long idiproc, String codVend, String dtFatur, String dtPrevFatur, String tipoPedido, String numPedido2,
			String observacaoPedido, String cifFob, String dtPrevEnt, String avalVendedor, String possuiItemPet)
			throws Exception {
		return cabecalho(nuNota, numNota, codEmp, codTipOper, dhTipOper, tipMov, codParc, codParcDest, codTipVenda,
				dhTipVenda, codCenCus, codNat, serieNota, null, null, qtdVol, pesoLiquido, pesoBruto, observacao, idiproc,
				codVend, campos("DTFATUR", dtFatur, "AD_DTPREVFATUR", dtPrevFatur, "AD_TIPOPEDIDO", tipoPedido,
						"NUMPEDIDO2", numPedido2, "AD_OBSERVACAOPEDIDO", observacaoPedido, "CIF_FOB", cifFob, "DTPREVENT",
						dtPrevEnt, "AD_AVAL_VENDEDOR", avalVendedor, "AD_POSSUIITEMPET", possuiItemPet));
	}

	/**
	 * Creates a purchase requisition header and returns its NUNOTA (nuNota 0: a new one). Dates come
	 * as dd/MM/yyyy HH:mm:ss; codParc is the requisition's partner (0: none).
	 */
	public String cabecalhoRequisicao(int codEmp, String issRetido, Long nuNota, String irfRetido, int codComprador,
			int codNat, int codCenCus, String tipFrete, String cifFob, String dtNeg, String tipMov, int codTipOper,
			String dhTipOper, int codParc, String tipIpiEmb, String codUsu) throws Exception {
		return texto(chamar("compras.incluirRequisicao", campos("NUNOTA", nuNota, "CODEMP", codEmp, "CODPARC", codParc,
				"CODTIPOPER", codTipOper, "DHTIPOPER", dhTipOper, "TIPMOV", tipMov, "DTNEG", dtNeg, "CODNAT", codNat,
				"CODCENCUS", codCenCus, "CODVEND", codComprador, "CODUSU", codUsu, "ISSRETIDO", issRetido, "IRFRETIDO",
				irfRetido, "TIPFRETE", tipFrete, "CIF_FOB", cifFob, "TIPIPIEMB", tipIpiEmb)), "NUNOTA");
	}

	/** Adds an item to a purchase requisition (sequencia 0: the next one) and returns its SEQUENCIA. */
	public String itensRequisicao(Long nuNota, int sequencia, String codEnqIpi, BigDecimal vlrTot, String ncm,
			int codProd, BigDecimal unidPadrao, String statusNota, int codLocal, int origProd, int qtdUnidPadrao,
			String usoProd, String pendente, int codComprador, String dtAlter, BigDecimal qtdNeg, String atualEstTerc,
			int cstIpi, BigDecimal vlrUnit, String complDesc, String codVol) throws Exception {
		return texto(chamar("compras.incluirItemRequisicao", campos("NUNOTA", nuNota, "SEQUENCIA", sequencia,
				"CODPROD", codProd, "QTDNEG", qtdNeg, "VLRUNIT", vlrUnit, "VLRTOT", vlrTot, "CODVOL", codVol,
				"CODLOCALORIG", codLocal, "STATUSNOTA", statusNota, "PENDENTE", pendente, "CODVEND", codComprador,
				"DTALTER", dtAlter, "NCM", ncm, "CODENQIPI", codEnqIpi, "CSTIPI", cstIpi, "ORIGPROD", origProd,
				"USOPROD", usoProd, "COMPLDESC", complDesc, "ATUALESTTERC", atualEstTerc, "UNIDPADRAO", unidPadrao,
				"QTDUNIDPAD", qtdUnidPadrao)), "SEQUENCIA");
	}

	/**
	 * Creates a quotation from a requisition and returns the answer: status "1" on its root,
	 * NUMCOTACAO and the descriptions of its nature, project, company and cost centre.
	 */
	public Document cabecalhoCotacao(BigDecimal nuNotaOrig, int codEmp, int codNat, int codCenCus, int pesoPreco,
			int codComprador, String dhInicio, int codUsu) throws Exception {
		return chamar("cotacao.incluirCabecalho", campos("NUNOTAORIG", nuNotaOrig, "CODEMP", codEmp, "CODNAT", codNat,
				"CODCENCUS", codCenCus, "PESOPRECO", pesoPreco, "CODCOMPRADOR", codComprador, "DHINIC", dhInicio, "CODUSU",
				codUsu)).getOwnerDocument();
	}

	/** Adds the items of a requisition to a quotation; returns the requisition's NUNOTA taken in. */
	public String itemCotacao(String descrNat, String dhInicio, int codEmp, String identificacaoProj,
			String nomeFantasiaEmp, String descrCenCus, Integer numCotacao, int codUsu, String nomeUsu, String observacao,
			int pesoPreco, int codCenCus, int codProj, BigDecimal nuNotaOrig, int codTipOper, String descrOper, int codNat)
			throws Exception {
		return texto(chamar("cotacao.incluirItem", campos("NUMCOTACAO", numCotacao, "NUNOTAORIG", nuNotaOrig, "CODEMP",
				codEmp, "CODNAT", codNat, "CODCENCUS", codCenCus, "CODPROJ", codProj, "CODTIPOPER", codTipOper, "CODUSU",
				codUsu, "DHINIC", dhInicio, "PESOPRECO", pesoPreco, "OBSERVACAO", observacao, "Natureza_DESCRNAT", descrNat,
				"Projeto_IDENTIFICACAO", identificacaoProj, "Empresa_NOMEFANTASIA", nomeFantasiaEmp,
				"CentroResultado_DESCRCENCUS", descrCenCus, "Usuario_NOMEUSU", nomeUsu, "TipoOperacao_DESCROPER",
				descrOper)), "NUNOTA");
	}

	/** Confirms a note (STATUSNOTA 'L'). */
	public void confirmarNota(BigDecimal nuNota) throws Exception {
		chamar("nota.confirmar", campos("NUNOTA", nuNota));
	}

	/** Recomputes a note's volume count from its items. */
	public void atualizarVolumesNota(int nuNota) throws Exception {
		chamar("nota.atualizarVolumes", campos("NUNOTA", nuNota));
	}

	/** Looks a postal code up, so that its city, district and street are registered (TSICEP). */
	public void obterDadosDoCep(String cep) throws Exception {
		chamar("cep.obterDados", campos("CEP", cep));
	}

	/** Sends the recipient's manifest event of a received NF-e to SEFAZ. */
	public void enviaManifestoSefaz(Manifesto manifesto) throws Exception {
		chamar("nfe.enviarManifesto", campos("CHAVENFE", manifesto.getChaveNFe(), "CODEMP", manifesto.getCodEmp(),
				"NUNOTA", manifesto.getNuNota(), "TPEVENTO", manifesto.getTipoEvento()));
	}
}
