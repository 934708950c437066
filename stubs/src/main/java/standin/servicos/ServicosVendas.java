package standin.servicos;

import java.io.ByteArrayInputStream;
import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Timestamp;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

import br.com.meldaria.modelcore.util.Report;
import br.com.meldaria.modelcore.util.ReportManager;
import net.sf.jasperreports.engine.JasperExportManager;
import net.sf.jasperreports.engine.JasperPrint;
import net.sf.jasperreports.engine.data.JRXmlDataSource;
import standin.Settings;

/**
 * Stand-in for the ERP's sales services: approving a note's fiscal document, releasing or denying
 * a liberation (TSILIB), registering partners and products, a product's taxes per company, and
 * the notes' documents for printing.
 */
final class ServicosVendas {

	private ServicosVendas() {
	}

	static void registrar(Map<String, Servico> servicos) {
		servicos.put("venda.aprovarNota", ServicosVendas::aprovarNota);
		servicos.put("venda.liberarLimite", ServicosVendas::liberarLimite);
		servicos.put("parceiro.incluir", ServicosVendas::incluirParceiro);
		servicos.put("produto.incluir", ServicosVendas::incluirProduto);
		servicos.put("produto.salvarImpostosEmpresa", ServicosVendas::salvarImpostosEmpresa);
		servicos.put("venda.imprimirDocumentos", ServicosVendas::imprimirDocumentos);
	}

	/** The note's fiscal document gets status 'A' (approved). */
	private static void aprovarNota(Pedido pedido) throws Exception {
		BigDecimal nuNota = pedido.numero("NUNOTA");
		if (pedido.executar("UPDATE TGFCAB SET STATUSNFE = 'A' WHERE NUNOTA = ?", nuNota) == 0) {
			throw new IllegalArgumentException("Nota não encontrada: " + nuNota);
		}
	}

	/**
	 * The note's open liberation of the event is decided now by CODUSULIB, with OBSLIB: LIBERAR "S"
	 * releases VLRLIBERADO, "N" denies it (REPROVADO 'S').
	 */
	private static void liberarLimite(Pedido pedido) throws Exception {
		String liberar = pedido.texto("LIBERAR");
		if (!"S".equals(liberar) && !"N".equals(liberar)) {
			throw new IllegalArgumentException("LIBERAR deve ser S ou N: " + liberar);
		}
		boolean libera = "S".equals(liberar);
		int linhas = pedido.executar("UPDATE TSILIB SET DHLIB = ?, CODUSULIB = ?, OBSLIB = ?, REPROVADO = ?, "
				+ "VLRLIBERADO = NVL(?, VLRLIBERADO) "
				+ "WHERE TABELA = 'TGFCAB' AND NUCHAVE = ? AND EVENTO = ? AND DHLIB IS NULL",
				new Timestamp(System.currentTimeMillis()), pedido.numero("CODUSULIB"), pedido.texto("OBSLIB"),
				libera ? "N" : "S", libera ? pedido.numero("VLRLIBERADO") : null, pedido.numero("NUCHAVE"), pedido.numero("EVENTO"));
		if (linhas == 0) {
			throw new IllegalArgumentException("Nenhuma liberação pendente do evento " + pedido.texto("EVENTO")
					+ " para a nota " + pedido.texto("NUCHAVE"));
		}
	}

	/** A new partner with the next CODPARC; one CGC_CPF per partner. */
	private static void incluirParceiro(Pedido pedido) throws Exception {
		String tipPessoa = pedido.texto("TIPPESSOA");
		if (!"F".equals(tipPessoa) && !"J".equals(tipPessoa)) {
			throw new IllegalArgumentException("Tipo de pessoa deve ser F ou J: " + tipPessoa);
		}
		if (pedido.texto("NOMEPARC") == null) {
			throw new IllegalArgumentException("Nome do parceiro não informado");
		}
		String cgcCpf = pedido.texto("CGC_CPF");
		Object existente = cgcCpf == null ? null : pedido.consultar("SELECT CODPARC FROM TGFPAR WHERE CGC_CPF = ?", cgcCpf);
		if (existente != null) {
			throw new IllegalArgumentException("CPF/CNPJ " + cgcCpf + " já cadastrado no parceiro " + existente);
		}
		Map<String, Object> linha = new LinkedHashMap<>(pedido.campos());
		linha.put("CODPARC", pedido.consultar("SELECT NVL(MAX(CODPARC), 0) + 1 FROM TGFPAR"));
		pedido.inserir("TGFPAR", linha);
		pedido.responder("CODPARC", linha.get("CODPARC"));
	}

	/** A new active product with the next CODPROD; answers it. */
	private static void incluirProduto(Pedido pedido) throws Exception {
		if (pedido.texto("DESCRPROD") == null || pedido.texto("CODVOL") == null) {
			throw new IllegalArgumentException("Descrição e unidade do produto são obrigatórias");
		}
		BigDecimal codProd = (BigDecimal) pedido.consultar("SELECT NVL(MAX(CODPROD), 0) + 1 FROM TGFPRO");
		Map<String, Object> linha = new LinkedHashMap<>(pedido.campos());
		linha.put("CODPROD", codProd);
		linha.put("ATIVO", "S");
		pedido.inserir("TGFPRO", linha);
		pedido.responder("CODPROD", codProd.toPlainString());
	}

	/** The product's tax row for a company, one per company, of a registered product. */
	private static void salvarImpostosEmpresa(Pedido pedido) throws Exception {
		BigDecimal codProd = pedido.numero("CODPROD");
		if (pedido.consultar("SELECT 1 FROM TGFPRO WHERE CODPROD = ?", codProd) == null) {
			throw new IllegalArgumentException("Produto não encontrado: " + codProd);
		}
		if (pedido.consultar("SELECT 1 FROM EMPRESAPRODUTOIMPOSTOS WHERE CODPROD = ? AND CODEMP = ?", codProd,
				pedido.numero("CODEMP")) != null) {
			throw new IllegalStateException("Produto " + codProd + " já tem impostos na empresa " + pedido.texto("CODEMP"));
		}
		pedido.inserir("EMPRESAPRODUTOIMPOSTOS", pedido.campos());
	}

	/**
	 * The documents of the notes NOTAS, for the print manager: the DANFE (report 6) of each note
	 * from its NF-e XML (TGFNFE.XMLENVCLI), in one PDF kept as documentos/TRANSACAO in the printer's
	 * folder (setting meldaria.impressao.pasta); answers TRANSACAO.
	 */
	private static void imprimirDocumentos(Pedido pedido) throws Exception {
		Report danfe = ReportManager.getInstance().getReport(new BigDecimal(6), null);
		JasperPrint documento = null;
		for (Pedido nota : pedido.itens("NOTAS")) {
			BigDecimal nuNota = nota.numero("NUNOTA");
			Object xml = pedido.consultar("SELECT CAST(XMLENVCLI AS VARCHAR) FROM TGFNFE WHERE NUNOTA = ?", nuNota);
			if (xml == null) {
				throw new IllegalArgumentException("Nota " + nuNota + " sem NF-e para imprimir");
			}
			JasperPrint paginas = danfe.buildJasperPrint(Map.of("NUNOTA", nuNota), new JRXmlDataSource(
					new ByteArrayInputStream(xml.toString().getBytes(StandardCharsets.UTF_8)), "//infNFe"), pedido.conexao());
			if (documento == null) {
				documento = paginas;
			} else {
				paginas.getPages().forEach(documento::addPage);
			}
		}
		if (documento == null) {
			throw new IllegalArgumentException("Nenhuma nota para imprimir");
		}
		String transacao = UUID.randomUUID() + ".pdf";
		Path pasta = Files.createDirectories(Path.of(Settings.get("meldaria.impressao.pasta", "impressoes"), "documentos"));
		Files.write(pasta.resolve(transacao), JasperExportManager.exportReportToPdf(documento));
		pedido.responder("TRANSACAO", transacao);
	}
}
