package standin.servicos;

import java.math.BigDecimal;
import java.sql.Timestamp;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Stand-in for the ERP's note services: headers, items and links to origin notes, with the
 * defaults the ERP fills in.
 */
final class ServicosNota {

	private ServicosNota() {
	}

	static void registrar(Map<String, Servico> servicos) {
		servicos.put("nota.incluirCabecalho", ServicosNota::incluirCabecalho);
		servicos.put("nota.incluirItem", ServicosNota::incluirItem);
		servicos.put("nota.vincularOrigem", ServicosNota::vincularOrigem);
	}

	/** A new header, status 'A' (pending), dated now, of the logged user; answers its NUNOTA. */
	private static void incluirCabecalho(Pedido pedido) throws Exception {
		BigDecimal codTipOper = pedido.numero("CODTIPOPER");
		if (pedido.consultar("SELECT MAX(DHALTER) FROM TGFTOP WHERE CODTIPOPER = ?", codTipOper) == null) {
			throw new IllegalArgumentException("Tipo de operação não cadastrado: " + codTipOper);
		}
		BigDecimal nuNota = pedido.numero("NUNOTA");
		if (nuNota == null) {
			nuNota = (BigDecimal) pedido.consultar("SELECT NVL(MAX(NUNOTA), 0) + 1 FROM TGFCAB");
		}
		Timestamp agora = new Timestamp(System.currentTimeMillis());
		Map<String, Object> linha = new LinkedHashMap<>(pedido.campos());
		linha.put("NUNOTA", nuNota);
		if (pedido.texto("TIPMOV") == null) {
			linha.put("TIPMOV", pedido.consultar("SELECT TIPMOV FROM TGFTOP WHERE CODTIPOPER = ? ORDER BY DHALTER DESC", codTipOper));
		}
		linha.put("DHTIPOPER", versao(pedido, "DHTIPOPER", "SELECT MAX(DHALTER) FROM TGFTOP WHERE CODTIPOPER = ?", codTipOper));
		linha.put("DHTIPVENDA", versao(pedido, "DHTIPVENDA", "SELECT MAX(DHALTER) FROM TGFTPV WHERE CODTIPVENDA = ?",
				pedido.numero("CODTIPVENDA")));
		linha.put("NUMNOTA", pedido.texto("NUMNOTA") == null ? "0" : pedido.texto("NUMNOTA"));
		linha.put("STATUSNOTA", "A");
		linha.put("PENDENTE", "S");
		linha.put("VLRNOTA", BigDecimal.ZERO);
		linha.put("DTNEG", agora);
		linha.put("DTENTSAI", agora);
		linha.put("DTALTER", agora);
		linha.put("CODUSUINC", pedido.usuario());
		pedido.inserir("TGFCAB", linha);
		pedido.responder("NUNOTA", nuNota.toPlainString());
	}

	/** The type's version given as dd/MM/yyyy HH:mm:ss text, or its newest one when none is given. */
	private static Object versao(Pedido pedido, String campo, String newest, BigDecimal codigo) throws Exception {
		String texto = pedido.texto(campo);
		return texto != null ? texto : codigo == null ? null : pedido.consultar(newest, codigo);
	}

	/** A new item with the next SEQUENCIA of a note not yet confirmed; the note's value is its items' sum. */
	private static void incluirItem(Pedido pedido) throws Exception {
		BigDecimal nuNota = pedido.numero("NUNOTA");
		Object status = pedido.consultar("SELECT STATUSNOTA FROM TGFCAB WHERE NUNOTA = ?", nuNota);
		if (status == null) {
			throw new IllegalArgumentException("Nota não encontrada: " + nuNota);
		}
		if ("L".equals(status)) {
			throw new IllegalStateException("Nota " + nuNota + " já confirmada: não aceita novos itens");
		}
		BigDecimal sequencia = (BigDecimal) pedido.consultar("SELECT NVL(MAX(SEQUENCIA), 0) + 1 FROM TGFITE WHERE NUNOTA = ?", nuNota);
		Map<String, Object> linha = new LinkedHashMap<>(pedido.campos());
		linha.put("SEQUENCIA", sequencia);
		linha.put("QTDENTREGUE", BigDecimal.ZERO);
		linha.put("PENDENTE", "S");
		linha.put("DTALTER", new Timestamp(System.currentTimeMillis()));
		pedido.inserir("TGFITE", linha);
		pedido.executar("UPDATE TGFCAB SET VLRNOTA = (SELECT NVL(SUM(VLRTOT), 0) FROM TGFITE WHERE NUNOTA = ?) WHERE NUNOTA = ?",
				nuNota, nuNota);
		pedido.responder("SEQUENCIA", sequencia.toPlainString());
	}

	/** Links an item to its origin item and counts the quantity as delivered on the origin. */
	private static void vincularOrigem(Pedido pedido) throws Exception {
		BigDecimal nuNotaOrig = pedido.numero("NUNOTAORIG");
		BigDecimal sequenciaOrig = pedido.numero("SEQUENCIAORIG");
		if (pedido.consultar("SELECT 1 FROM TGFITE WHERE NUNOTA = ? AND SEQUENCIA = ?", nuNotaOrig, sequenciaOrig) == null) {
			throw new IllegalArgumentException("Item de origem não encontrado: " + nuNotaOrig + "/" + sequenciaOrig);
		}
		pedido.inserir("TGFVAR", pedido.campos());
		BigDecimal quantidade = pedido.numero("QTDATENDIDA") == null ? BigDecimal.ZERO : pedido.numero("QTDATENDIDA");
		pedido.executar("UPDATE TGFITE SET QTDENTREGUE = NVL(QTDENTREGUE, 0) + ?, "
				+ "PENDENTE = CASE WHEN NVL(QTDENTREGUE, 0) + ? >= QTDNEG THEN 'N' ELSE 'S' END WHERE NUNOTA = ? AND SEQUENCIA = ?",
				quantidade, quantidade, nuNotaOrig, sequenciaOrig);
	}
}
