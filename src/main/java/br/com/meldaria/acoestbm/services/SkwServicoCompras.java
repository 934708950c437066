package br.com.meldaria.acoestbm.services;

import java.math.BigDecimal;
import java.util.Map;

import br.com.meldaria.extensions.actionbutton.ContextoAcao;

/**
 * Client of the ERP's purchase and note services: note headers, items and the links between a note
 * and the notes it comes from.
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
}
