package standin.servicos;

import java.math.BigDecimal;
import java.sql.Timestamp;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Stand-in for the ERP's purchase services: purchase requisitions (header and items), with the
 * defaults the ERP fills in.
 */
final class ServicosCompras {

	private ServicosCompras() {
	}

	static void registrar(Map<String, Servico> servicos) {
		servicos.put("compras.incluirRequisicao", ServicosCompras::incluirRequisicao);
		servicos.put("compras.incluirItemRequisicao", ServicosCompras::incluirItemRequisicao);
	}

	/**
	 * A new requisition header (NUNOTA 0 or absent: the next one) of the given operation type,
	 * movement and negotiation date, status 'A' (pending), by the logged user; answers its NUNOTA.
	 */
	private static void incluirRequisicao(Pedido pedido) throws Exception {
		BigDecimal codTipOper = pedido.numero("CODTIPOPER");
		if (pedido.consultar("SELECT 1 FROM TGFTOP WHERE CODTIPOPER = ?", codTipOper) == null) {
			throw new IllegalArgumentException("Tipo de operação não cadastrado: " + codTipOper);
		}
		BigDecimal nuNota = pedido.numero("NUNOTA");
		if (nuNota == null || nuNota.signum() == 0) {
			nuNota = (BigDecimal) pedido.consultar("SELECT NVL(MAX(NUNOTA), 0) + 1 FROM TGFCAB");
		}
		Timestamp agora = new Timestamp(System.currentTimeMillis());
		Map<String, Object> linha = new LinkedHashMap<>(pedido.campos());
		linha.put("NUNOTA", nuNota);
		linha.put("NUMNOTA", BigDecimal.ZERO);
		linha.put("STATUSNOTA", "A");
		linha.put("PENDENTE", "S");
		linha.put("VLRNOTA", BigDecimal.ZERO);
		linha.putIfAbsent("DTNEG", agora);
		linha.put("DTALTER", agora);
		linha.put("CODUSUINC", pedido.usuario());
		pedido.inserir("TGFCAB", linha);
		pedido.responder("NUNOTA", nuNota.toPlainString());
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
		BigDecimal sequencia = pedido.numero("SEQUENCIA");
		if (sequencia == null || sequencia.signum() == 0) {
			sequencia = (BigDecimal) pedido.consultar("SELECT NVL(MAX(SEQUENCIA), 0) + 1 FROM TGFITE WHERE NUNOTA = ?", nuNota);
		}
		Map<String, Object> linha = new LinkedHashMap<>(pedido.campos());
		linha.put("SEQUENCIA", sequencia);
		linha.put("CODEMP", pedido.consultar("SELECT CODEMP FROM TGFCAB WHERE NUNOTA = ?", nuNota));
		linha.put("QTDENTREGUE", BigDecimal.ZERO);
		linha.putIfAbsent("PENDENTE", "S");
		linha.putIfAbsent("DTALTER", new Timestamp(System.currentTimeMillis()));
		pedido.inserir("TGFITE", linha);
		pedido.executar("UPDATE TGFCAB SET VLRNOTA = (SELECT NVL(SUM(VLRTOT), 0) FROM TGFITE WHERE NUNOTA = ?) WHERE NUNOTA = ?",
				nuNota, nuNota);
		pedido.responder("SEQUENCIA", sequencia.toPlainString());
	}
}
