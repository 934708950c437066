package standin.servicos;

import java.math.BigDecimal;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Stand-in for the ERP's production services. An OP launch gets its number (TGFNUM 'TPRLOP'), its
 * header (TPRLOP) and its products with their lot, process and quantity (TPRLOPPA); launching makes
 * each product a process instance (TPRIPROC, STATUSPROC 'A') with the process's activities (TPRIATV,
 * from TPRATV) and the product to make (TPRIPA). An activity is started and finished (DHINICIO,
 * DHFINAL; the instance is 'F' once all its activities are finished); a pointing (TPRAPO) of what it
 * made, when confirmed, issues the production note (TOP 1401 in the plant's company: the product's
 * entry and its materials' consumption, TPRLMP) and records it on the activity (TPRROPE). Also: the
 * remittance note of a confirmed note, and cancelling an instance (STATUSPROC 'C').
 */
final class ServicosProducao {

	/** Operation type of the production notes that confirmed pointings issue. */
	private static final BigDecimal TOP_PRODUCAO = new BigDecimal(1401);

	/** Attributes of a launch's product that may be set before launching. */
	private static final Set<String> ATRIBUTOS = Set.of("NUMLOTE", "IDPROC", "TAMLOTE");

	private ServicosProducao() {
	}

	static void registrar(Map<String, Servico> servicos) {
		servicos.put("producao.novoLancamentoOP", ServicosProducao::novoLancamento);
		servicos.put("producao.criarLancamentoOP", ServicosProducao::criarLancamento);
		servicos.put("producao.inserirProdutoOP", ServicosProducao::inserirProduto);
		servicos.put("producao.alterarAtributoProduto", ServicosProducao::alterarAtributo);
		servicos.put("producao.lancarOrdens", ServicosProducao::lancarOrdens);
		servicos.put("producao.iniciarAtividade", ServicosProducao::iniciarAtividade);
		servicos.put("producao.criarApontamento", ServicosProducao::criarApontamento);
		servicos.put("producao.confirmarApontamento", ServicosProducao::confirmarApontamento);
		servicos.put("producao.finalizarAtividades", ServicosProducao::finalizarAtividades);
		servicos.put("producao.cancelarOrdens", ServicosProducao::cancelarOrdens);
		servicos.put("producao.gerarNotaRemessa", ServicosProducao::gerarNotaRemessa);
	}

	/** Reserves the next launch number for a registered product; answers NULOP. */
	private static void novoLancamento(Pedido pedido) throws Exception {
		BigDecimal codProd = pedido.numero("CODPRODPA");
		if (pedido.consultar("SELECT 1 FROM TGFPRO WHERE CODPROD = ?", codProd) == null) {
			throw new IllegalArgumentException("Produto não cadastrado: " + codProd);
		}
		pedido.executar("UPDATE TGFNUM SET ULTCOD = ULTCOD + 1 WHERE ARQUIVO = 'TPRLOP'");
		pedido.responder("NULOP", ((BigDecimal) pedido.consultar("SELECT ULTCOD FROM TGFNUM WHERE ARQUIVO = 'TPRLOP'")).toPlainString());
	}

	/** The header of a reserved launch number, once. */
	private static void criarLancamento(Pedido pedido) throws Exception {
		BigDecimal nuLop = pedido.numero("NULOP");
		BigDecimal ultimo = (BigDecimal) pedido.consultar("SELECT ULTCOD FROM TGFNUM WHERE ARQUIVO = 'TPRLOP'");
		if (nuLop == null || nuLop.signum() <= 0 || nuLop.compareTo(ultimo) > 0) {
			throw new IllegalArgumentException("Lançamento de OP não reservado: " + nuLop);
		}
		if (pedido.consultar("SELECT 1 FROM TPRLOP WHERE NULOP = ?", nuLop) != null) {
			throw new IllegalStateException("Lançamento de OP " + nuLop + " já criado");
		}
		pedido.executar("INSERT INTO TPRLOP (NULOP, CODUSU, DHINC) VALUES (?, ?, ?)", nuLop, pedido.usuario(), agora());
	}

	/** A product to make, in a plant, with its lot, as the launch's next SEQOP; answers SEQOP. */
	private static void inserirProduto(Pedido pedido) throws Exception {
		BigDecimal nuLop = lancamentoAberto(pedido);
		BigDecimal codProd = pedido.numero("CODPRODPA");
		BigDecimal codPlp = pedido.numero("CODPLP");
		if (pedido.consultar("SELECT 1 FROM TGFPRO WHERE CODPROD = ?", codProd) == null) {
			throw new IllegalArgumentException("Produto não cadastrado: " + codProd);
		}
		if (pedido.consultar("SELECT 1 FROM TPRPLP WHERE CODPLP = ?", codPlp) == null) {
			throw new IllegalArgumentException("Planta não cadastrada: " + codPlp);
		}
		BigDecimal seqOp = (BigDecimal) pedido.consultar("SELECT NVL(MAX(SEQOP), 0) + 1 FROM TPRLOPPA WHERE NULOP = ?", nuLop);
		pedido.executar("INSERT INTO TPRLOPPA (NULOP, SEQOP, CODPRODPA, CODPLP, NUMLOTE) VALUES (?, ?, ?, ?, ?)", nuLop, seqOp,
				codProd, codPlp, pedido.texto("NROLOTE"));
		pedido.responder("SEQOP", seqOp.toPlainString());
	}

	/**
	 * Sets the lot (NUMLOTE), the process (IDPROC, which must make the product) or the quantity to
	 * make (TAMLOTE, above zero) of the launch's product SEQOP.
	 */
	private static void alterarAtributo(Pedido pedido) throws Exception {
		BigDecimal nuLop = lancamentoAberto(pedido);
		BigDecimal seqOp = pedido.numero("SEQOP");
		BigDecimal codProd = pedido.numero("CODPRODPA");
		String atributo = pedido.texto("ATRIBUTO");
		if (!ATRIBUTOS.contains(atributo)) {
			throw new IllegalArgumentException("Atributo do produto da OP desconhecido: " + atributo);
		}
		if (pedido.consultar("SELECT 1 FROM TPRLOPPA WHERE NULOP = ? AND SEQOP = ? AND CODPRODPA = ?", nuLop, seqOp, codProd) == null) {
			throw new IllegalArgumentException("Produto " + codProd + " não está na sequência " + seqOp + " do lançamento " + nuLop);
		}
		Object valor = pedido.texto("VALOR");
		if (!atributo.equals("NUMLOTE")) {
			valor = new BigDecimal((String) valor);
		}
		if (atributo.equals("IDPROC") && pedido.consultar("SELECT 1 FROM TPRLPA WHERE IDPROC = ? AND CODPRODPA = ?", valor, codProd) == null) {
			throw new IllegalArgumentException("O processo " + valor + " não produz o produto " + codProd);
		}
		if (atributo.equals("TAMLOTE") && ((BigDecimal) valor).signum() <= 0) {
			throw new IllegalArgumentException("Tamanho do lote deve ser maior que zero: " + valor);
		}
		pedido.executar("UPDATE TPRLOPPA SET " + atributo + " = ? WHERE NULOP = ? AND SEQOP = ?", valor, nuLop, seqOp);
	}

	/**
	 * Launches the launch's products of the plant: each one becomes a process instance (next IDIPROC)
	 * with one activity instance per activity of its process and the product to make with its lot and
	 * quantity. Answers the last IDIPROC.
	 */
	private static void lancarOrdens(Pedido pedido) throws Exception {
		BigDecimal nuLop = lancamentoAberto(pedido);
		BigDecimal codPlp = pedido.numero("CODPLP");
		List<Map<String, Object>> produtos = linhas(pedido, "SELECT * FROM TPRLOPPA WHERE NULOP = ? AND CODPLP = ? ORDER BY SEQOP",
				nuLop, codPlp);
		if (produtos.isEmpty()) {
			throw new IllegalStateException("Lançamento " + nuLop + " sem produtos na planta " + codPlp);
		}
		BigDecimal idiproc = null;
		for (Map<String, Object> produto : produtos) {
			Object idproc = produto.get("IDPROC");
			Object tamLote = produto.get("TAMLOTE");
			if (idproc == null || tamLote == null) {
				throw new IllegalStateException("Produto " + produto.get("CODPRODPA") + " do lançamento " + nuLop
						+ " sem processo ou tamanho do lote");
			}
			List<Map<String, Object>> atividades = linhas(pedido, "SELECT IDEFX FROM TPRATV WHERE IDPROC = ? ORDER BY IDEFX", idproc);
			if (atividades.isEmpty()) {
				throw new IllegalStateException("Processo " + idproc + " sem atividades");
			}
			idiproc = (BigDecimal) pedido.consultar("SELECT NVL(MAX(IDIPROC), 0) + 1 FROM TPRIPROC");
			pedido.executar("INSERT INTO TPRIPROC (IDIPROC, CODPLP, IDPROC, NROLOTE, STATUSPROC) VALUES (?, ?, ?, ?, 'A')", idiproc,
					codPlp, idproc, produto.get("NUMLOTE"));
			for (Map<String, Object> atividade : atividades) {
				pedido.executar("INSERT INTO TPRIATV (IDIATV, IDIPROC, IDEFX) SELECT NVL(MAX(IDIATV), 0) + 1, ?, ? FROM TPRIATV", idiproc,
						atividade.get("IDEFX"));
			}
			pedido.executar("INSERT INTO TPRIPA (IDIPROC, CODPRODPA, CONTROLEPA, NROLOTE, QTDPRODUZIR) VALUES (?, ?, ?, ?, ?)", idiproc,
					produto.get("CODPRODPA"), produto.get("NUMLOTE"), produto.get("NUMLOTE"), tamLote);
			pedido.executar("UPDATE TPRLOPPA SET IDIPROC = ? WHERE NULOP = ? AND SEQOP = ?", idiproc, nuLop, produto.get("SEQOP"));
		}
		pedido.executar("UPDATE TPRLOP SET DHLANC = ? WHERE NULOP = ?", agora(), nuLop);
		pedido.responder("IDIPROC", idiproc.toPlainString());
	}

	/** The launch NULOP of the request, created and not yet launched. */
	private static BigDecimal lancamentoAberto(Pedido pedido) throws Exception {
		BigDecimal nuLop = pedido.numero("NULOP");
		Map<String, Object> lancamento = linha(pedido, "SELECT * FROM TPRLOP WHERE NULOP = ?", nuLop);
		if (lancamento == null) {
			throw new IllegalArgumentException("Lançamento de OP não encontrado: " + nuLop);
		}
		if (lancamento.get("DHLANC") != null) {
			throw new IllegalStateException("Lançamento de OP " + nuLop + " já lançado");
		}
		return nuLop;
	}

	/** Starts an activity instance of an open OP, once. */
	private static void iniciarAtividade(Pedido pedido) throws Exception {
		Map<String, Object> atividade = atividade(pedido, pedido.numero("IDIATV"));
		if (atividade.get("DHINICIO") != null) {
			throw new IllegalStateException("Atividade " + atividade.get("IDIATV") + " já iniciada");
		}
		pedido.executar("UPDATE TPRIATV SET DHINICIO = ? WHERE IDIATV = ?", agora(), atividade.get("IDIATV"));
	}

	/**
	 * A pending pointing of the good and lost quantities an activity made of one of its OP's products
	 * and lots; the activity must be started and not finished. Answers NUAPO.
	 */
	private static void criarApontamento(Pedido pedido) throws Exception {
		Map<String, Object> atividade = atividadeEmExecucao(pedido);
		BigDecimal codProd = pedido.numero("CODPRODPA");
		String controle = pedido.texto("CONTROLEPA");
		BigDecimal quantidade = pedido.numero("QTDAPONTADA");
		if (pedido.consultar("SELECT 1 FROM TPRIPA WHERE IDIPROC = ? AND CODPRODPA = ? AND DECODE(CONTROLEPA, ?, 1, 0) = 1",
				atividade.get("IDIPROC"), codProd, controle) == null) {
			throw new IllegalArgumentException("Produto " + codProd + " lote " + controle + " não é produzido pela OP " + atividade.get("IDIPROC"));
		}
		if (quantidade == null || quantidade.signum() <= 0) {
			throw new IllegalArgumentException("Quantidade apontada deve ser maior que zero: " + quantidade);
		}
		BigDecimal nuApo = (BigDecimal) pedido.consultar("SELECT NVL(MAX(NUAPO), 0) + 1 FROM TPRAPO");
		pedido.executar("INSERT INTO TPRAPO (NUAPO, IDIATV, CODPRODPA, CONTROLEPA, QTDAPONTADA, QTDPERDA, OBSERVACAO, SITUACAO, CODUSU, DHAPO) "
				+ "VALUES (?, ?, ?, ?, ?, ?, ?, 'P', ?, ?)", nuApo, atividade.get("IDIATV"), codProd, controle, quantidade,
				pedido.numero("QTDPERDA"), pedido.texto("OBSERVACAO"), pedido.usuario(), agora());
		pedido.responder("NUAPO", nuApo.toPlainString());
	}

	/**
	 * Confirms a pending pointing of the activity: the production note (TOP 1401, confirmed, in the
	 * company of the OP's plant, of the OP) enters the product made and consumes the materials of the
	 * activity's list for it (TPRLMP: QTDMISTURA for each unit made); the note is recorded on the
	 * activity (TPRROPE, TIPOOPER 'P'). The confirmation options are taken as given. Answers NUNOTA.
	 */
	private static void confirmarApontamento(Pedido pedido) throws Exception {
		Map<String, Object> atividade = atividadeEmExecucao(pedido);
		BigDecimal nuApo = pedido.numero("NUAPO");
		Map<String, Object> apontamento = linha(pedido, "SELECT * FROM TPRAPO WHERE NUAPO = ? AND IDIATV = ? AND SITUACAO = 'P'", nuApo,
				atividade.get("IDIATV"));
		if (apontamento == null) {
			throw new IllegalArgumentException("Apontamento pendente " + nuApo + " não encontrado na atividade " + atividade.get("IDIATV"));
		}
		Object codEmp = pedido.consultar("SELECT P.CODEMP FROM TPRIPROC I, TPRPLP P WHERE P.CODPLP = I.CODPLP AND I.IDIPROC = ?",
				atividade.get("IDIPROC"));
		if (codEmp == null) {
			throw new IllegalStateException("Planta da OP " + atividade.get("IDIPROC") + " sem empresa");
		}
		BigDecimal nuNota = (BigDecimal) pedido.consultar("SELECT NVL(MAX(NUNOTA), 0) + 1 FROM TGFCAB");
		Timestamp agora = agora();
		pedido.executar("INSERT INTO TGFCAB (NUNOTA, CODEMP, CODTIPOPER, DHTIPOPER, TIPMOV, NUMNOTA, STATUSNOTA, PENDENTE, IDIPROC, "
				+ "DTNEG, DTENTSAI, DTALTER, CODUSUINC, VLRNOTA) SELECT ?, ?, ?, MAX(DHALTER), NVL(MAX(TIPMOV), 'F'), 0, 'L', 'N', ?, ?, ?, ?, ?, 0 "
				+ "FROM TGFTOP WHERE CODTIPOPER = ?", nuNota, codEmp, TOP_PRODUCAO, atividade.get("IDIPROC"), agora, agora, agora,
				pedido.usuario(), TOP_PRODUCAO);
		BigDecimal quantidade = (BigDecimal) apontamento.get("QTDAPONTADA");
		item(pedido, nuNota, codEmp, apontamento.get("CODPRODPA"), apontamento.get("CONTROLEPA"), quantidade);
		for (Map<String, Object> material : linhas(pedido, "SELECT CODPRODMP, CONTROLEMP, QTDMISTURA FROM TPRLMP "
				+ "WHERE IDEFX = ? AND CODPRODPA = ? AND QTDMISTURA IS NOT NULL", atividade.get("IDEFX"), apontamento.get("CODPRODPA"))) {
			item(pedido, nuNota, codEmp, material.get("CODPRODMP"), material.get("CONTROLEMP"),
					quantidade.multiply((BigDecimal) material.get("QTDMISTURA")));
		}
		pedido.executar("UPDATE TPRAPO SET SITUACAO = 'C', NUNOTA = ? WHERE NUAPO = ?", nuNota, nuApo);
		pedido.executar("INSERT INTO TPRROPE (IDIATV, SEQROPE, IDEFX, CODPRODPA, CONTROLEPA, QTDBASE, STATUSEXEC, NUNOTA, NUAPO, TIPOOPER, CODUSU) "
				+ "SELECT ?, NVL(MAX(SEQROPE), 0) + 1, ?, ?, ?, ?, 'S', ?, ?, 'P', ? FROM TPRROPE WHERE IDIATV = ?", atividade.get("IDIATV"),
				atividade.get("IDEFX"), apontamento.get("CODPRODPA"), apontamento.get("CONTROLEPA"), quantidade, nuNota, nuApo,
				pedido.usuario(), atividade.get("IDIATV"));
		pedido.responder("NUNOTA", nuNota.toPlainString());
	}

	private static void item(Pedido pedido, BigDecimal nuNota, Object codEmp, Object codProd, Object controle, BigDecimal quantidade)
			throws SQLException {
		pedido.executar("INSERT INTO TGFITE (NUNOTA, SEQUENCIA, CODEMP, CODPROD, CONTROLE, QTDNEG, QTDENTREGUE, PENDENTE, DTALTER) "
				+ "SELECT ?, NVL(MAX(SEQUENCIA), 0) + 1, ?, ?, ?, ?, 0, 'N', ? FROM TGFITE WHERE NUNOTA = ?", nuNota, codEmp, codProd,
				controle, quantidade, agora(), nuNota);
	}

	/**
	 * Finishes the started activity IDIATV of flow IDEFX in OP IDIPROC; the OP is finished ('F') when
	 * none of its activities is left unfinished.
	 */
	private static void finalizarAtividades(Pedido pedido) throws Exception {
		Map<String, Object> atividade = atividadeEmExecucao(pedido);
		if (!igual(atividade.get("IDIPROC"), pedido.numero("IDIPROC")) || !igual(atividade.get("IDEFX"), pedido.numero("IDEFX"))) {
			throw new IllegalArgumentException("Atividade " + atividade.get("IDIATV") + " não é da OP " + pedido.texto("IDIPROC")
					+ " no fluxo " + pedido.texto("IDEFX"));
		}
		pedido.executar("UPDATE TPRIATV SET DHFINAL = ? WHERE IDIATV = ?", agora(), atividade.get("IDIATV"));
		if (pedido.consultar("SELECT 1 FROM TPRIATV WHERE IDIPROC = ? AND DHFINAL IS NULL", atividade.get("IDIPROC")) == null) {
			pedido.executar("UPDATE TPRIPROC SET STATUSPROC = 'F' WHERE IDIPROC = ?", atividade.get("IDIPROC"));
		}
	}

	/** Cancels OP instance IDIPROC of process IDPROC (STATUSPROC 'C'); a cancelled one stays so. */
	private static void cancelarOrdens(Pedido pedido) throws Exception {
		BigDecimal idiproc = pedido.numero("IDIPROC");
		if (pedido.consultar("SELECT 1 FROM TPRIPROC WHERE IDIPROC = ? AND IDPROC = ?", idiproc, pedido.numero("IDPROC")) == null) {
			throw new IllegalArgumentException("OP não encontrada: " + idiproc + " do processo " + pedido.texto("IDPROC"));
		}
		pedido.executar("UPDATE TPRIPROC SET STATUSPROC = 'C' WHERE IDIPROC = ?", idiproc);
	}

	/**
	 * The remittance of a confirmed note that has none: a confirmed note of the remittance type of the
	 * note's operation type (TGFTOP.CODTIPOPERREM), with the note's header data and items, each item
	 * linked to the note's (TGFVAR); the note's NUREM points to it. A remittance the ERP issues itself
	 * goes to SEFAZ as confirmed notes do. Answers NUREM.
	 */
	private static void gerarNotaRemessa(Pedido pedido) throws Exception {
		BigDecimal nuNota = pedido.numero("NUNOTA");
		Map<String, Object> nota = ServicosNota.nota(pedido, nuNota);
		if (!"L".equals(nota.get("STATUSNOTA"))) {
			throw new IllegalStateException("Nota " + nuNota + " não confirmada: não gera remessa");
		}
		if (nota.get("NUREM") != null) {
			throw new IllegalStateException("Nota " + nuNota + " já tem a remessa " + nota.get("NUREM"));
		}
		Map<String, Object> top = linha(pedido, "SELECT CODTIPOPERREM FROM TGFTOP WHERE CODTIPOPER = ? ORDER BY DHALTER DESC",
				nota.get("CODTIPOPER"));
		Object topRemessa = top == null ? null : top.get("CODTIPOPERREM");
		if (topRemessa == null) {
			throw new IllegalStateException("Tipo de operação " + nota.get("CODTIPOPER") + " não gera nota de remessa");
		}
		Map<String, Object> versao = linha(pedido, "SELECT DHALTER, TIPMOV FROM TGFTOP WHERE CODTIPOPER = ? ORDER BY DHALTER DESC", topRemessa);
		if (versao == null) {
			throw new IllegalStateException("Tipo de operação de remessa não cadastrado: " + topRemessa);
		}
		BigDecimal nuRem = (BigDecimal) pedido.consultar("SELECT NVL(MAX(NUNOTA), 0) + 1 FROM TGFCAB");
		Timestamp agora = agora();
		Map<String, Object> remessa = new LinkedHashMap<>();
		for (String coluna : new String[] { "CODEMP", "CODPARC", "CODPARCDEST", "CODTIPVENDA", "DHTIPVENDA", "CODCENCUS", "CODNAT",
				"SERIENOTA", "IDIPROC", "QTDVOL", "PESO", "PESOBRUTO", "VLRNOTA" }) {
			remessa.put(coluna, nota.get(coluna));
		}
		remessa.put("NUNOTA", nuRem);
		remessa.put("CODTIPOPER", topRemessa);
		remessa.put("DHTIPOPER", versao.get("DHALTER"));
		remessa.put("TIPMOV", versao.get("TIPMOV"));
		remessa.put("NUMNOTA", BigDecimal.ZERO);
		remessa.put("STATUSNOTA", "L");
		remessa.put("PENDENTE", "N");
		remessa.put("DTNEG", agora);
		remessa.put("DTENTSAI", agora);
		remessa.put("DTALTER", agora);
		remessa.put("CODUSUINC", pedido.usuario());
		pedido.inserir("TGFCAB", remessa);
		pedido.executar("INSERT INTO TGFITE (NUNOTA, SEQUENCIA, CODEMP, CODPROD, CONTROLE, QTDNEG, VLRUNIT, VLRTOT, QTDVOL, CODLOCALORIG, "
				+ "QTDENTREGUE, PENDENTE, DTALTER) SELECT ?, SEQUENCIA, CODEMP, CODPROD, CONTROLE, QTDNEG, VLRUNIT, VLRTOT, QTDVOL, "
				+ "CODLOCALORIG, 0, 'N', ? FROM TGFITE WHERE NUNOTA = ?", nuRem, agora, nuNota);
		pedido.executar("INSERT INTO TGFVAR (NUNOTA, SEQUENCIA, NUNOTAORIG, SEQUENCIAORIG, QTDATENDIDA) "
				+ "SELECT ?, SEQUENCIA, NUNOTA, SEQUENCIA, QTDNEG FROM TGFITE WHERE NUNOTA = ?", nuRem, nuNota);
		pedido.executar("UPDATE TGFITE SET QTDENTREGUE = QTDNEG, PENDENTE = 'N' WHERE NUNOTA = ?", nuNota);
		pedido.executar("UPDATE TGFCAB SET NUREM = ? WHERE NUNOTA = ?", nuRem, nuNota);
		if (ServicosNota.MOVIMENTOS_NFE.contains(versao.get("TIPMOV"))) {
			ServicosNota.autorizar(pedido, ServicosNota.nota(pedido, nuRem));
		}
		pedido.responder("NUREM", nuRem.toPlainString());
	}

	/** The activity instance with its OP's status; one that does not exist, or of an OP not open, is a bad request. */
	private static Map<String, Object> atividade(Pedido pedido, BigDecimal idiatv) throws SQLException {
		Map<String, Object> atividade = linha(pedido, "SELECT A.*, I.STATUSPROC FROM TPRIATV A, TPRIPROC I "
				+ "WHERE I.IDIPROC = A.IDIPROC AND A.IDIATV = ?", idiatv);
		if (atividade == null) {
			throw new IllegalArgumentException("Atividade não encontrada: " + idiatv);
		}
		if (!"A".equals(atividade.get("STATUSPROC")) && !"R".equals(atividade.get("STATUSPROC"))) {
			throw new IllegalStateException("OP " + atividade.get("IDIPROC") + " da atividade " + idiatv + " não está aberta");
		}
		return atividade;
	}

	/** The request's activity IDIATV, started and not finished. */
	private static Map<String, Object> atividadeEmExecucao(Pedido pedido) throws SQLException {
		Map<String, Object> atividade = atividade(pedido, pedido.numero("IDIATV"));
		if (atividade.get("DHINICIO") == null || atividade.get("DHFINAL") != null) {
			throw new IllegalStateException("Atividade " + atividade.get("IDIATV") + " não está em execução");
		}
		return atividade;
	}

	private static boolean igual(Object numero, BigDecimal outro) {
		return numero != null && outro != null && ((BigDecimal) numero).compareTo(outro) == 0;
	}

	private static Timestamp agora() {
		return new Timestamp(System.currentTimeMillis());
	}

	private static Map<String, Object> linha(Pedido pedido, String sql, Object... parametros) throws SQLException {
		List<Map<String, Object>> linhas = linhas(pedido, sql, parametros);
		return linhas.isEmpty() ? null : linhas.get(0);
	}

	private static List<Map<String, Object>> linhas(Pedido pedido, String sql, Object... parametros) throws SQLException {
		List<Map<String, Object>> linhas = new ArrayList<>();
		try (PreparedStatement ps = pedido.conexao().prepareStatement(sql)) {
			for (int i = 0; i < parametros.length; i++) {
				ps.setObject(i + 1, parametros[i]);
			}
			try (ResultSet rs = ps.executeQuery()) {
				ResultSetMetaData meta = rs.getMetaData();
				while (rs.next()) {
					Map<String, Object> linha = new HashMap<>();
					for (int c = 1; c <= meta.getColumnCount(); c++) {
						linha.put(meta.getColumnLabel(c), rs.getObject(c));
					}
					linhas.add(linha);
				}
			}
		}
		return linhas;
	}
}
