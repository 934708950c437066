package br.com.meldaria.acoestbm.services;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import br.com.meldaria.extensions.actionbutton.ContextoAcao;

/**
 * Client of the ERP's sales services: approving notes, releasing or denying their limits, partners,
 * products with their per-company taxes, printing notes and correction letters.
 */
public class SkwServicoVendas extends SkwServico {

	public SkwServicoVendas(ContextoAcao contexto) throws Exception {
		super(contexto);
	}

	/** Approves the fiscal document (CF-e) of the note. */
	public void aprovarNota(long nuNota) throws Exception {
		chamar("venda.aprovarNota", campos("NUNOTA", nuNota));
	}

	/**
	 * Decides the open liberation of event {@code evento} of note {@code nuChave}: liberar "S" releases
	 * it with the value given, "N" denies it; the user and the observation are recorded.
	 */
	public void liberarNegarLimites(String codUsuLib, String vlrLiberado, String observacao, String liberar,
			String nuChave, String evento) throws Exception {
		chamar("venda.liberarLimite", campos("CODUSULIB", codUsuLib, "VLRLIBERADO", vlrLiberado, "OBSLIB", observacao,
				"LIBERAR", liberar, "NUCHAVE", nuChave, "EVENTO", evento));
	}

	/**
	 * Registers a partner, natural ("F") or legal ("J") person, as customer and/or supplier, at the
	 * city, district and address given; idFichaCadastral is the registration form it comes from.
	 */
	public void saveParceiro(String razaoSocial, String nomeParc, String tipPessoa, String cgcCpf,
			String identInscEstad, String codVend, String email, String emailNfe, Long idFichaCadastral,
			boolean cliente, boolean fornecedor, Long codCid, Long codBai, Long codEnd, String sexo) throws Exception {
		chamar("parceiro.incluir", campos("RAZAOSOCIAL", razaoSocial, "NOMEPARC", nomeParc, "TIPPESSOA", tipPessoa,
				"CGC_CPF", cgcCpf, "IDENTINSCESTAD", identInscEstad, "CODVEND", codVend, "EMAIL", email, "EMAILNFE",
				emailNfe, "AD_IDFICHACADASTRAL", idFichaCadastral, "CLIENTE", cliente ? "S" : "N", "FORNECEDOR",
				fornecedor ? "S" : "N", "CODCID", codCid, "CODBAI", codBai, "CODEND", codEnd, "SEXO", sexo));
	}

	/** Registers a product and returns its CODPROD. */
	public String saveProduto(String codVol, String descrProd, String usoProd, String codGrupoProd, String usaLocal,
			String marca, String referencia, String ncm, BigDecimal estMin, BigDecimal estMax, String codLocalPadrao,
			String codNat, String codCenCus, String consMat, String codCtaCtbEfd, String codFormPrec,
			String codEnqIpiEnt, String codEnqIpiSai, String temIpiCompra, String temIpiVenda, String codIpi,
			String codEspecSt, String tipSubst, String identImob, String grupoCsll, String grupoCofins, String grupoPis,
			String cstIpiEnt, String cstIpiSai, String solCompra, String calculoGiro, String decQtd, String decVlr,
			String temCiap) throws Exception {
		return texto(chamar("produto.incluir", campos("CODVOL", codVol, "DESCRPROD", descrProd, "USOPROD", usoProd,
				"CODGRUPOPROD", codGrupoProd, "USALOCAL", usaLocal, "MARCA", marca, "REFERENCIA", referencia, "NCM", ncm,
				"ESTMIN", estMin, "ESTMAX", estMax, "CODLOCALPADRAO", codLocalPadrao, "CODNAT", codNat, "CODCENCUS",
				codCenCus, "CONSMAT", consMat, "CODCTACTBEFD", codCtaCtbEfd, "CODFORMPREC", codFormPrec, "CODENQIPIENT",
				codEnqIpiEnt, "CODENQIPISAI", codEnqIpiSai, "TEMIPICOMPRA", temIpiCompra, "TEMIPIVENDA", temIpiVenda,
				"CODIPI", codIpi, "CODESPECST", codEspecSt, "TIPSUBST", tipSubst, "IDENTIMOB", identImob, "GRUPOCSLL",
				grupoCsll, "GRUPOCOFINS", grupoCofins, "GRUPOPIS", grupoPis, "CSTIPIENT", cstIpiEnt, "CSTIPISAI",
				cstIpiSai, "SOLCOMPRA", solCompra, "CALCULOGIRO", calculoGiro, "DECQTD", decQtd, "DECVLR", decVlr,
				"TEMCIAP", temCiap)), "CODPROD");
	}

	/** Saves the product's tax data for one company. */
	public void saveEmpresaProdutoImpostos(String codProd, String codEmp, String grupoIcms, String temIcms,
			String tipSubst, String usoProd, String tipoItemSped, BigDecimal aliqIcmsIntEfd, String calcDifal,
			String origProd, String temIpiCompra, String temIpiVenda, String cstIpiEnt, String cstIpiSai,
			String codEnqIpiEnt, String codEnqIpiSai, String cat1799spres, String codEspecSt, String codCtaCtbEfd,
			String codFci) throws Exception {
		chamar("produto.salvarImpostosEmpresa", campos("CODPROD", codProd, "CODEMP", codEmp, "GRUPOICMS", grupoIcms,
				"TEMICMS", temIcms, "TIPSUBST", tipSubst, "USOPROD", usoProd, "TIPOITEMSPED", tipoItemSped,
				"ALIQICMSINTEFD", aliqIcmsIntEfd, "CALCDIFAL", calcDifal, "ORIGPROD", origProd, "TEMIPICOMPRA",
				temIpiCompra, "TEMIPIVENDA", temIpiVenda, "CSTIPIENT", cstIpiEnt, "CSTIPISAI", cstIpiSai,
				"CODENQIPIENT", codEnqIpiEnt, "CODENQIPISAI", codEnqIpiSai, "CAT1799SPRES", cat1799spres, "CODESPECST",
				codEspecSt, "CODCTACTBEFD", codCtaCtbEfd, "CODFCI", codFci));
	}

	/** Has the notes' documents produced for printing; returns the id of the print transaction. */
	public String imprimeDocumentos(List<Long> nuNotas) throws Exception {
		List<Map<String, Object>> notas = new ArrayList<>();
		for (Long nuNota : nuNotas) {
			notas.add(campos("NUNOTA", nuNota));
		}
		return texto(chamar("venda.imprimirDocumentos", campos("NOTAS", notas)), "TRANSACAO");
	}

	/** Sends the note's correction letter (CC-e) with the correction text to SEFAZ. */
	public void enviaCartaCorrecaoSefaz(BigDecimal nuNota, String correcao) throws Exception {
		chamar("nfe.enviarCartaCorrecao", campos("NUNOTA", nuNota, "XCORRECAO", correcao));
	}
}
