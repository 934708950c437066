package standin.servicos;

import java.math.BigDecimal;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Stand-in for the ERP's note services: headers, items and links to origin notes, with the
 * defaults the ERP fills in; the note lifecycle (confirming, with the remittance some operation
 * types make, the NF-e batch, cancelling, deleting, voiding NF-e numbers, rebuilding financial
 * entries, recounting volumes) and the undo of a return to Rondonópolis.
 * SEFAZ is not reached: a note the ERP issues itself is authorized when it has items, and rejected
 * ('R') when it has none.
 */
final class ServicosNota {

	/** Movements of invoices (not orders), which carry an NF-e. */
	static final Set<String> MOVIMENTOS_NFE = Set.of("V", "D", "C", "E", "T");

	private ServicosNota() {
	}

	static void registrar(Map<String, Servico> servicos) {
		servicos.put("nota.incluirCabecalho", ServicosNota::incluirCabecalho);
		servicos.put("nota.incluirItem", ServicosNota::incluirItem);
		servicos.put("nota.vincularOrigem", ServicosNota::vincularOrigem);
		servicos.put("nota.confirmar", ServicosNota::confirmar);
		servicos.put("nota.gerarLote", ServicosNota::gerarLote);
		servicos.put("nota.cancelar", ServicosNota::cancelar);
		servicos.put("nota.excluir", ServicosNota::excluir);
		servicos.put("nota.inutilizarNumeracao", ServicosNota::inutilizarNumeracao);
		servicos.put("nota.refazerFinanceiro", ServicosNota::refazerFinanceiro);
		servicos.put("nota.atualizarVolumes", ServicosNota::atualizarVolumes);
		servicos.put("producao.retornarColetaEstoque", ServicosNota::retornarColetaEstoque);
	}

	/** A new header, status 'A' (pending), dated now, of the logged user; answers its NUNOTA. */
	private static void incluirCabecalho(Pedido pedido) throws Exception {
		BigDecimal codTipOper = pedido.numero("CODTIPOPER");
		Timestamp agora = new Timestamp(System.currentTimeMillis());
		Map<String, Object> linha = new LinkedHashMap<>(pedido.campos());
		if (pedido.texto("TIPMOV") == null) {
			linha.put("TIPMOV", pedido.consultar("SELECT TIPMOV FROM TGFTOP WHERE CODTIPOPER = ? ORDER BY DHALTER DESC", codTipOper));
		}
		linha.put("DHTIPOPER", versao(pedido, "DHTIPOPER", "SELECT MAX(DHALTER) FROM TGFTOP WHERE CODTIPOPER = ?", codTipOper));
		linha.put("DHTIPVENDA", versao(pedido, "DHTIPVENDA", "SELECT MAX(DHALTER) FROM TGFTPV WHERE CODTIPVENDA = ?",
				pedido.numero("CODTIPVENDA")));
		linha.put("NUMNOTA", pedido.texto("NUMNOTA") == null ? "0" : pedido.texto("NUMNOTA"));
		linha.put("DTNEG", agora);
		linha.put("DTENTSAI", agora);
		gravarCabecalho(pedido, linha);
	}

	/**
	 * Inserts the header row of a new note of a registered operation type (NUNOTA given, else the next
	 * one), pending ('A'), of value 0, changed now by the logged user; answers its NUNOTA.
	 */
	static void gravarCabecalho(Pedido pedido, Map<String, Object> linha) throws Exception {
		BigDecimal codTipOper = pedido.numero("CODTIPOPER");
		if (pedido.consultar("SELECT MAX(DHALTER) FROM TGFTOP WHERE CODTIPOPER = ?", codTipOper) == null) {
			throw new IllegalArgumentException("Tipo de operação não cadastrado: " + codTipOper);
		}
		BigDecimal nuNota = pedido.numero("NUNOTA");
		if (nuNota == null || nuNota.signum() == 0) {
			nuNota = (BigDecimal) pedido.consultar("SELECT NVL(MAX(NUNOTA), 0) + 1 FROM TGFCAB");
		}
		Timestamp agora = new Timestamp(System.currentTimeMillis());
		linha.put("NUNOTA", nuNota);
		linha.put("STATUSNOTA", "A");
		linha.put("PENDENTE", "S");
		linha.put("VLRNOTA", BigDecimal.ZERO);
		linha.putIfAbsent("DTNEG", agora);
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
		gravarItem(pedido, nuNota, new LinkedHashMap<>(pedido.campos()));
	}

	/**
	 * Inserts an item row of note nuNota (SEQUENCIA given, else the next one), nothing delivered yet;
	 * the note's value becomes its items' sum. Answers the item's SEQUENCIA.
	 */
	static void gravarItem(Pedido pedido, BigDecimal nuNota, Map<String, Object> linha) throws Exception {
		BigDecimal sequencia = pedido.numero("SEQUENCIA");
		if (sequencia == null || sequencia.signum() == 0) {
			sequencia = (BigDecimal) pedido.consultar("SELECT NVL(MAX(SEQUENCIA), 0) + 1 FROM TGFITE WHERE NUNOTA = ?", nuNota);
		}
		linha.put("SEQUENCIA", sequencia);
		linha.put("QTDENTREGUE", BigDecimal.ZERO);
		linha.putIfAbsent("PENDENTE", "S");
		linha.putIfAbsent("DTALTER", new Timestamp(System.currentTimeMillis()));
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

	/**
	 * Confirms the note (STATUSNOTA 'L'); a confirmed note is left as it is, and so is a note with a
	 * release pending in TSILIB. A note the ERP issues itself (an invoice with no access key from
	 * another issuer) is then numbered and sent to SEFAZ. Answers STATUSNOTA.
	 */
	private static void confirmar(Pedido pedido) throws Exception {
		BigDecimal nuNota = pedido.numero("NUNOTA");
		Map<String, Object> nota = nota(pedido, nuNota);
		if (!"L".equals(nota.get("STATUSNOTA")) && pedido.consultar(
				"SELECT 1 FROM TSILIB WHERE TABELA = 'TGFCAB' AND NUCHAVE = ? AND DHLIB IS NULL", nuNota) == null) {
			pedido.executar("UPDATE TGFCAB SET STATUSNOTA = 'L', DTALTER = ? WHERE NUNOTA = ?",
					new Timestamp(System.currentTimeMillis()), nuNota);
			if (MOVIMENTOS_NFE.contains(nota.get("TIPMOV")) && nota.get("CHAVENFE") == null) {
				autorizar(pedido, nota);
			}
			remessa(pedido, nota);
		}
		pedido.responder("STATUSNOTA", pedido.consultar("SELECT STATUSNOTA FROM TGFCAB WHERE NUNOTA = ?", nuNota));
	}

	/**
	 * The remittance the ERP makes by itself on confirming a note whose operation type names one
	 * (TGFTOP.CODTIPOPERREMAUT): a confirmed note of that type with the note's header data and items,
	 * each item linked to the note's (TGFVAR); the note's NUREM points to it. It goes to SEFAZ only
	 * when the note is one the ERP issued itself.
	 */
	private static void remessa(Pedido pedido, Map<String, Object> nota) throws Exception {
		Object topRemessa = pedido.consultar("SELECT CODTIPOPERREMAUT FROM TGFTOP WHERE CODTIPOPER = ? ORDER BY DHALTER DESC",
				nota.get("CODTIPOPER"));
		if (topRemessa == null) {
			return;
		}
		Object tipMov = pedido.consultar("SELECT TIPMOV FROM TGFTOP WHERE CODTIPOPER = ? ORDER BY DHALTER DESC", topRemessa);
		if (tipMov == null) {
			throw new IllegalStateException("Tipo de operação de remessa não cadastrado: " + topRemessa);
		}
		BigDecimal nuNota = (BigDecimal) nota.get("NUNOTA");
		BigDecimal nuRem = (BigDecimal) pedido.consultar("SELECT NVL(MAX(NUNOTA), 0) + 1 FROM TGFCAB");
		Timestamp agora = new Timestamp(System.currentTimeMillis());
		pedido.executar("INSERT INTO TGFCAB (NUNOTA, CODTIPOPER, DHTIPOPER, TIPMOV, NUMNOTA, STATUSNOTA, PENDENTE, DTNEG, DTENTSAI, "
				+ "DTALTER, CODUSUINC, CODEMP, CODPARC, CODPARCDEST, CODTIPVENDA, DHTIPVENDA, CODCENCUS, CODNAT, SERIENOTA, QTDVOL, "
				+ "PESO, PESOBRUTO, VLRNOTA) SELECT ?, ?, (SELECT MAX(DHALTER) FROM TGFTOP WHERE CODTIPOPER = ?), ?, 0, 'L', 'N', ?, ?, ?, ?, "
				+ "CODEMP, CODPARC, CODPARCDEST, CODTIPVENDA, DHTIPVENDA, CODCENCUS, CODNAT, SERIENOTA, QTDVOL, PESO, PESOBRUTO, VLRNOTA "
				+ "FROM TGFCAB WHERE NUNOTA = ?", nuRem, topRemessa, topRemessa, tipMov, agora, agora, agora, pedido.usuario(), nuNota);
		pedido.executar("INSERT INTO TGFITE (NUNOTA, SEQUENCIA, CODEMP, CODPROD, CONTROLE, QTDNEG, VLRUNIT, VLRTOT, QTDVOL, "
				+ "CODLOCALORIG, QTDENTREGUE, PENDENTE, DTALTER) SELECT ?, SEQUENCIA, CODEMP, CODPROD, CONTROLE, QTDNEG, VLRUNIT, VLRTOT, "
				+ "QTDVOL, CODLOCALORIG, 0, 'N', ? FROM TGFITE WHERE NUNOTA = ?", nuRem, agora, nuNota);
		pedido.executar("INSERT INTO TGFVAR (NUNOTA, SEQUENCIA, NUNOTAORIG, SEQUENCIAORIG, QTDATENDIDA) "
				+ "SELECT ?, SEQUENCIA, NUNOTA, SEQUENCIA, QTDNEG FROM TGFITE WHERE NUNOTA = ?", nuRem, nuNota);
		pedido.executar("UPDATE TGFITE SET QTDENTREGUE = NVL(QTDENTREGUE, 0) + QTDNEG, PENDENTE = 'N' WHERE NUNOTA = ?", nuNota);
		pedido.executar("UPDATE TGFCAB SET NUREM = ? WHERE NUNOTA = ?", nuRem, nuNota);
		if (MOVIMENTOS_NFE.contains(tipMov) && nota.get("CHAVENFE") == null) {
			autorizar(pedido, nota(pedido, nuRem));
		}
	}

	/** Sends a confirmed note the ERP issues itself to SEFAZ; one already authorized is left as it is. */
	private static void gerarLote(Pedido pedido) throws Exception {
		BigDecimal nuNota = pedido.numero("NUNOTA");
		Map<String, Object> nota = nota(pedido, nuNota);
		if (!"L".equals(nota.get("STATUSNOTA"))) {
			throw new IllegalStateException("Nota " + nuNota + " não confirmada: não entra no lote de NF-e");
		}
		if (!MOVIMENTOS_NFE.contains(nota.get("TIPMOV")) || nota.get("STATUSNFE") == null && nota.get("CHAVENFE") != null) {
			throw new IllegalStateException("Nota " + nuNota + " não é NF-e emitida pela empresa");
		}
		if (!"A".equals(nota.get("STATUSNFE"))) {
			autorizar(pedido, nota);
		}
		pedido.responder("STATUSNFE", pedido.consultar("SELECT STATUSNFE FROM TGFCAB WHERE NUNOTA = ?", nuNota));
	}

	/**
	 * The note goes to SEFAZ, numbered first when it has no number (the next one of its company and
	 * series, after the numbers sent, cancelled or voided): with items it is authorized ('A') with a
	 * new access key, without items it is rejected ('R').
	 */
	static void autorizar(Pedido pedido, Map<String, Object> nota) throws Exception {
		BigDecimal numNota = (BigDecimal) nota.get("NUMNOTA");
		Object codEmp = nota.get("CODEMP");
		Object serie = nota.get("SERIENOTA");
		if (numNota == null || numNota.signum() == 0) {
			numNota = (BigDecimal) pedido.consultar("SELECT GREATEST("
					+ "NVL((SELECT MAX(NUMNOTA) FROM TGFCAB WHERE CODEMP = ? AND DECODE(SERIENOTA, ?, 1, 0) = 1 AND STATUSNFE IS NOT NULL), 0), "
					+ "NVL((SELECT MAX(NUMNOTA) FROM TGFCAB_EXC WHERE CODEMP = ? AND DECODE(SERIENOTA, ?, 1, 0) = 1), 0), "
					+ "NVL((SELECT MAX(NUMNOTA) FROM TGFINU WHERE CODEMP = ? AND DECODE(SERIENOTA, ?, 1, 0) = 1), 0)) + 1 FROM DUAL",
					codEmp, serie, codEmp, serie, codEmp, serie);
		}
		BigDecimal nuNota = (BigDecimal) nota.get("NUNOTA");
		boolean comItens = pedido.consultar("SELECT 1 FROM TGFITE WHERE NUNOTA = ?", nuNota) != null;
		pedido.executar("UPDATE TGFCAB SET NUMNOTA = ?, STATUSNFE = ?, CHAVENFE = ? WHERE NUNOTA = ?", numNota,
				comItens ? "A" : "R", comItens ? chave(pedido, nota, numNota) : null, nuNota);
	}

	/**
	 * A 44-digit access key in the NF-e layout: state (the stand-in keeps none: 00), year and month,
	 * the company's CNPJ, model 55, series, number, form 1, code (the NUNOTA), check digit (mod 11).
	 */
	private static String chave(Pedido pedido, Map<String, Object> nota, BigDecimal numNota) throws Exception {
		Object cgc = pedido.consultar("SELECT CGC FROM TSIEMP WHERE CODEMP = ?", nota.get("CODEMP"));
		Object serie = nota.get("SERIENOTA");
		Object data = nota.get("DTNEG");
		String base = "00" + new SimpleDateFormat("yyMM").format(data == null ? new java.util.Date() : (java.util.Date) data)
				+ digitos(cgc, 14) + "55" + digitos(serie, 3) + digitos(numNota.toPlainString(), 9) + "1"
				+ digitos(((BigDecimal) nota.get("NUNOTA")).toPlainString(), 8);
		int soma = 0;
		int peso = 2;
		for (int i = base.length() - 1; i >= 0; i--) {
			soma += (base.charAt(i) - '0') * peso;
			peso = peso == 9 ? 2 : peso + 1;
		}
		int digito = 11 - soma % 11;
		return base + (digito >= 10 ? 0 : digito);
	}

	/** The digits of a value, zero-padded on the left (or cut) to the size. */
	private static String digitos(Object valor, int tamanho) {
		String texto = "0".repeat(tamanho) + (valor == null ? "" : valor.toString().replaceAll("\\D", ""));
		return texto.substring(texto.length() - tamanho);
	}

	/**
	 * Cancels a confirmed note, with the justification SEFAZ requires (15 characters or more): its
	 * header is kept in TGFCAB_EXC (an authorized NF-e becomes 'C') and the note is removed.
	 */
	private static void cancelar(Pedido pedido) throws Exception {
		BigDecimal nuNota = pedido.numero("NUNOTA");
		justificativa(pedido);
		if (!"L".equals(nota(pedido, nuNota).get("STATUSNOTA"))) {
			throw new IllegalStateException("Nota " + nuNota + " não confirmada: exclua-a em vez de cancelar");
		}
		cancelada(pedido, nuNota);
	}

	private static void cancelada(Pedido pedido, BigDecimal nuNota) throws SQLException {
		pedido.executar("INSERT INTO TGFCAB_EXC (NUNOTA, AD_IDIPROC, CHAVENFE, CODEMP, NUMNOTA, SERIENOTA, STATUSNFE, STATUSNOTA, TIPMOV) "
				+ "SELECT NUNOTA, IDIPROC, CHAVENFE, CODEMP, NUMNOTA, SERIENOTA, DECODE(STATUSNFE, 'A', 'C', STATUSNFE), STATUSNOTA, TIPMOV "
				+ "FROM TGFCAB WHERE NUNOTA = ?", nuNota);
		apagar(pedido, nuNota);
	}

	/** Deletes a note whose NF-e is not authorized (an authorized one is cancelled instead). */
	private static void excluir(Pedido pedido) throws Exception {
		BigDecimal nuNota = pedido.numero("NUNOTA");
		if ("A".equals(nota(pedido, nuNota).get("STATUSNFE"))) {
			throw new IllegalStateException("Nota " + nuNota + " com NF-e autorizada: cancele-a em vez de excluir");
		}
		apagar(pedido, nuNota);
	}

	/**
	 * Removes the note with its items, links and financial entries; the quantities its items took
	 * from origin items are given back to them.
	 */
	private static void apagar(Pedido pedido, BigDecimal nuNota) throws SQLException {
		String vinculo = " FROM TGFVAR V WHERE V.NUNOTA = ? AND V.NUNOTAORIG = I.NUNOTA AND V.SEQUENCIAORIG = I.SEQUENCIA";
		pedido.executar("UPDATE TGFITE I SET QTDENTREGUE = NVL(QTDENTREGUE, 0) - (SELECT NVL(SUM(V.QTDATENDIDA), 0)" + vinculo
				+ "), PENDENTE = 'S' WHERE EXISTS (SELECT 1" + vinculo + ")", nuNota, nuNota);
		pedido.executar("DELETE FROM TGFVAR WHERE NUNOTA = ? OR NUNOTAORIG = ?", nuNota, nuNota);
		pedido.executar("DELETE FROM TGFFIN WHERE NUNOTA = ?", nuNota);
		pedido.executar("DELETE FROM TGFITE WHERE NUNOTA = ?", nuNota);
		pedido.executar("DELETE FROM TGFCAB WHERE NUNOTA = ?", nuNota);
	}

	/**
	 * Voids an NF-e number of the company, model and series (a TGFINU row), with the justification
	 * SEFAZ requires; a number already voided or used by an authorized NF-e is refused.
	 */
	private static void inutilizarNumeracao(Pedido pedido) throws Exception {
		justificativa(pedido);
		BigDecimal codEmp = pedido.numero("CODEMP");
		String serie = pedido.texto("SERIENOTA");
		BigDecimal numNota = pedido.numero("NUMNOTA");
		if (numNota == null || numNota.signum() <= 0) {
			throw new IllegalArgumentException("Número de NF-e inválido para inutilização: " + numNota);
		}
		if (pedido.consultar("SELECT 1 FROM TGFINU WHERE CODEMP = ? AND CODMODDOC = ? AND DECODE(SERIENOTA, ?, 1, 0) = 1 AND NUMNOTA = ?",
				codEmp, pedido.numero("CODMODDOC"), serie, numNota) != null) {
			throw new IllegalStateException("Número " + numNota + " da série " + serie + " já inutilizado");
		}
		if (pedido.consultar("SELECT 1 FROM TGFCAB WHERE CODEMP = ? AND DECODE(SERIENOTA, ?, 1, 0) = 1 AND NUMNOTA = ? AND STATUSNFE = 'A'",
				codEmp, serie, numNota) != null) {
			throw new IllegalStateException("Número " + numNota + " da série " + serie + " usado por NF-e autorizada");
		}
		pedido.inserir("TGFINU", pedido.campos());
	}

	private static void justificativa(Pedido pedido) {
		String justificativa = pedido.texto("JUSTIFICATIVA");
		if (justificativa == null || justificativa.length() < 15) {
			throw new IllegalArgumentException("Justificativa deve ter ao menos 15 caracteres");
		}
	}

	/** The note's financial entries rebuilt from its current value: one title (TGFFIN) of VLRNOTA. */
	private static void refazerFinanceiro(Pedido pedido) throws Exception {
		BigDecimal nuNota = pedido.numero("NUNOTA");
		nota(pedido, nuNota);
		pedido.executar("DELETE FROM TGFFIN WHERE NUNOTA = ?", nuNota);
		BigDecimal nuFin = (BigDecimal) pedido.consultar("SELECT NVL(MAX(NUFIN), 0) + 1 FROM TGFFIN");
		pedido.executar("INSERT INTO TGFFIN (NUFIN, NUNOTA, CODEMP, NUMNOTA, VLRDESDOB) "
				+ "SELECT ?, NUNOTA, CODEMP, NUMNOTA, VLRNOTA FROM TGFCAB WHERE NUNOTA = ?", nuFin, nuNota);
		pedido.responder("NUFIN", nuFin.toPlainString());
	}

	/** The note's volume count (QTDVOL) recomputed as the sum of its items' volumes; answers it. */
	private static void atualizarVolumes(Pedido pedido) throws Exception {
		BigDecimal nuNota = pedido.numero("NUNOTA");
		nota(pedido, nuNota);
		pedido.executar("UPDATE TGFCAB SET QTDVOL = (SELECT NVL(SUM(QTDVOL), 0) FROM TGFITE WHERE NUNOTA = ?) WHERE NUNOTA = ?",
				nuNota, nuNota);
		pedido.responder("QTDVOL", pedido.consultar("SELECT QTDVOL FROM TGFCAB WHERE NUNOTA = ?", nuNota));
	}

	/**
	 * Undoes the return to Rondonópolis of OP instance IDIPROC (process IDPROC): the notes of the
	 * OP other than the sale note NUNOTA lose the packages' moves made on them and are cancelled (NF-e
	 * authorized) or deleted; a numbered note whose NF-e is not authorized stays, for its caller to
	 * void its number. The OP instance is cancelled (STATUSPROC 'C').
	 */
	private static void retornarColetaEstoque(Pedido pedido) throws Exception {
		BigDecimal idiproc = pedido.numero("IDIPROC");
		BigDecimal idproc = pedido.numero("IDPROC");
		if (pedido.consultar("SELECT 1 FROM TPRIPROC WHERE IDIPROC = ? AND IDPROC = ?", idiproc, idproc) == null) {
			throw new IllegalArgumentException("OP não encontrada: " + idiproc + " do processo " + idproc);
		}
		BigDecimal nuNotaVenda = pedido.numero("NUNOTA") == null ? BigDecimal.ONE.negate() : pedido.numero("NUNOTA");
		List<BigDecimal> notas = new ArrayList<>();
		try (PreparedStatement ps = pedido.conexao().prepareStatement("SELECT NUNOTA FROM TGFCAB WHERE IDIPROC = ? AND NUNOTA <> ?")) {
			ps.setObject(1, idiproc);
			ps.setObject(2, nuNotaVenda);
			try (ResultSet rs = ps.executeQuery()) {
				while (rs.next()) {
					notas.add(rs.getBigDecimal(1));
				}
			}
		}
		for (BigDecimal nuNota : notas) {
			pedido.executar("DELETE FROM AD_TPRAVOMOV WHERE NUNOTA = ?", nuNota);
			Map<String, Object> nota = nota(pedido, nuNota);
			BigDecimal numNota = (BigDecimal) nota.get("NUMNOTA");
			if ("A".equals(nota.get("STATUSNFE"))) {
				cancelada(pedido, nuNota);
			} else if (numNota == null || numNota.signum() <= 0) {
				apagar(pedido, nuNota);
			}
		}
		pedido.executar("UPDATE TPRIPROC SET STATUSPROC = 'C' WHERE IDIPROC = ?", idiproc);
	}

	/** The note's header columns by name; a note that does not exist is a bad request. */
	static Map<String, Object> nota(Pedido pedido, BigDecimal nuNota) throws SQLException {
		try (PreparedStatement ps = pedido.conexao().prepareStatement("SELECT * FROM TGFCAB WHERE NUNOTA = ?")) {
			ps.setObject(1, nuNota);
			try (ResultSet rs = ps.executeQuery()) {
				if (!rs.next()) {
					throw new IllegalArgumentException("Nota não encontrada: " + nuNota);
				}
				ResultSetMetaData meta = rs.getMetaData();
				Map<String, Object> nota = new HashMap<>();
				for (int c = 1; c <= meta.getColumnCount(); c++) {
					nota.put(meta.getColumnLabel(c), rs.getObject(c));
				}
				return nota;
			}
		}
	}
}
