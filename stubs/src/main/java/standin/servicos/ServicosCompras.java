package standin.servicos;

import java.math.BigDecimal;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Stand-in for the ERP's purchase services: purchase requisitions (header and items), with the
 * defaults the ERP fills in; purchase quotations made from requisitions; postal-code look-ups.
 */
final class ServicosCompras {

	private ServicosCompras() {
	}

	static void registrar(Map<String, Servico> servicos) {
		servicos.put("compras.incluirRequisicao", ServicosCompras::incluirRequisicao);
		servicos.put("compras.incluirItemRequisicao", ServicosCompras::incluirItemRequisicao);
		servicos.put("cotacao.incluirCabecalho", ServicosCompras::incluirCotacao);
		servicos.put("cotacao.incluirItem", ServicosCompras::incluirItemCotacao);
		servicos.put("cep.obterDados", ServicosCompras::obterCep);
	}

	/**
	 * A new requisition header (NUNOTA 0 or absent: the next one) of the given operation type,
	 * movement and negotiation date, status 'A' (pending), by the logged user; answers its NUNOTA.
	 */
	private static void incluirRequisicao(Pedido pedido) throws Exception {
		Map<String, Object> linha = new LinkedHashMap<>(pedido.campos());
		linha.put("NUMNOTA", BigDecimal.ZERO);
		ServicosNota.gravarCabecalho(pedido, linha);
	}

	/**
	 * A new item (SEQUENCIA 0 or absent: the next one) of a requisition not yet confirmed, of the
	 * requisition's company, pending; the requisition's value is its items' sum. Answers SEQUENCIA.
	 */
	private static void incluirItemRequisicao(Pedido pedido) throws Exception {
		BigDecimal nuNota = pedido.numero("NUNOTA");
		Object status = pedido.consultar("SELECT STATUSNOTA FROM TGFCAB WHERE NUNOTA = ? AND TIPMOV = 'J'", nuNota);
		if (status == null) {
			throw new IllegalArgumentException("Requisição não encontrada: " + nuNota);
		}
		if ("L".equals(status)) {
			throw new IllegalStateException("Requisição " + nuNota + " já confirmada: não aceita novos itens");
		}
		Map<String, Object> linha = new LinkedHashMap<>(pedido.campos());
		linha.put("CODEMP", pedido.consultar("SELECT CODEMP FROM TGFCAB WHERE NUNOTA = ?", nuNota));
		ServicosNota.gravarItem(pedido, nuNota, linha);
	}

	/**
	 * A new quotation (TGFCOT, the next NUMCOTACAO) of the company, nature and cost centre, from the
	 * requisition NUNOTAORIG; answers NUMCOTACAO and the descriptions of its nature, project (a
	 * quotation made here has none: empty), company and cost centre.
	 */
	private static void incluirCotacao(Pedido pedido) throws Exception {
		BigDecimal nuNotaOrig = pedido.numero("NUNOTAORIG");
		if (pedido.consultar("SELECT 1 FROM TGFCAB WHERE NUNOTA = ?", nuNotaOrig) == null) {
			throw new IllegalArgumentException("Requisição não encontrada: " + nuNotaOrig);
		}
		BigDecimal numCotacao = (BigDecimal) pedido.consultar("SELECT NVL(MAX(NUMCOTACAO), 0) + 1 FROM TGFCOT");
		Map<String, Object> linha = new LinkedHashMap<>(pedido.campos());
		linha.put("NUMCOTACAO", numCotacao);
		linha.put("SITUACAO", "A");
		pedido.inserir("TGFCOT", linha);
		pedido.responder("NUMCOTACAO", numCotacao.toPlainString());
		pedido.responder("Natureza_DESCRNAT", pedido.consultar("SELECT DESCRNAT FROM TGFNAT WHERE CODNAT = ?", pedido.numero("CODNAT")));
		pedido.responder("Projeto_IDENTIFICACAO", null);
		pedido.responder("Empresa_NOMEFANTASIA", pedido.consultar("SELECT NOMEFANTASIA FROM TSIEMP WHERE CODEMP = ?", pedido.numero("CODEMP")));
		pedido.responder("CentroResultado_DESCRCENCUS", pedido.consultar("SELECT DESCRCENCUS FROM TSICUS WHERE CODCENCUS = ?",
				pedido.numero("CODCENCUS")));
	}

	/**
	 * The items of requisition NUNOTAORIG go into quotation NUMCOTACAO (TGFITC, QTDCOTADA their
	 * quantity), with the company and cost centre given; answers the requisition's NUNOTA.
	 */
	private static void incluirItemCotacao(Pedido pedido) throws Exception {
		BigDecimal numCotacao = pedido.numero("NUMCOTACAO");
		BigDecimal nuNotaOrig = pedido.numero("NUNOTAORIG");
		if (pedido.consultar("SELECT 1 FROM TGFCOT WHERE NUMCOTACAO = ?", numCotacao) == null) {
			throw new IllegalArgumentException("Cotação não encontrada: " + numCotacao);
		}
		if (pedido.executar("INSERT INTO TGFITC (NUMCOTACAO, CODPROD, QTDCOTADA, CODEMP, CODCENCUS) "
				+ "SELECT ?, CODPROD, QTDNEG, ?, ? FROM TGFITE WHERE NUNOTA = ?", numCotacao, pedido.numero("CODEMP"),
				pedido.numero("CODCENCUS"), nuNotaOrig) == 0) {
			throw new IllegalArgumentException("Requisição " + nuNotaOrig + " sem itens para a cotação");
		}
		pedido.responder("NUNOTA", nuNotaOrig.toPlainString());
	}

	/**
	 * Looks a postal code (8 digits) up. The stand-in reaches no postal service: the codes it knows
	 * are those already in TSICEP, whose city, district and street it answers.
	 */
	private static void obterCep(Pedido pedido) throws Exception {
		String cep = pedido.texto("CEP");
		if (cep == null || !cep.replace("-", "").matches("\\d{8}")) {
			throw new IllegalArgumentException("CEP inválido: " + cep);
		}
		pedido.responder("CODCID", pedido.consultar("SELECT CODCID FROM TSICEP WHERE CEP = ?", cep));
		pedido.responder("CODBAI", pedido.consultar("SELECT CODBAI FROM TSICEP WHERE CEP = ?", cep));
		pedido.responder("CODEND", pedido.consultar("SELECT CODEND FROM TSICEP WHERE CEP = ?", cep));
	}
}
