package standin.servicos;

import java.io.StringReader;
import java.io.StringWriter;
import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Map;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.xml.sax.InputSource;

/**
 * Stand-in for the ERP's NF-e event services, through which the ERP reaches the government's NF-e
 * service: the correction letter (CC-e) of a note whose NF-e is authorized, and the recipient's
 * manifest of a received NF-e.
 */
final class ServicosNfe {

	private ServicosNfe() {
	}

	static void registrar(Map<String, Servico> servicos) {
		servicos.put("nfe.enviarCartaCorrecao", ServicosNfe::enviarCartaCorrecao);
		servicos.put("nfe.enviarManifesto", ServicosNfe::enviarManifesto);
	}

	/** The recipient's manifest events, by type (tpEvento), with their descriptions as the ERP logs them. */
	private static final Map<String, String> MANIFESTOS = Map.of("210200", "Confirmacao da Operacao", "210210",
			"Ciencia da Operacao", "210220", "Desconhecimento da Operacao", "210240", "Operacao nao Realizada");

	/**
	 * Registers the recipient's manifest event TPEVENTO of the NF-e with the 44-digit access key
	 * CHAVENFE in the ERP's log of manifests (TGFMDELOG); SEFAZ refuses an unknown event type, a bad
	 * key and an event already registered for the key. Answers DESCREVENTO.
	 */
	private static void enviarManifesto(Pedido pedido) throws Exception {
		String chave = pedido.texto("CHAVENFE");
		String tipo = pedido.texto("TPEVENTO");
		String descricao = tipo == null ? null : MANIFESTOS.get(tipo);
		if (descricao == null) {
			throw new IllegalArgumentException("Evento de manifesto desconhecido: " + tipo);
		}
		if (chave == null || !chave.matches("\\d{44}")) {
			throw new IllegalArgumentException("Chave de acesso inválida para o manifesto: " + chave);
		}
		if (pedido.consultar("SELECT 1 FROM TGFMDELOG WHERE CHAVEACESSO = ? AND TPEVENTO = ?", chave, tipo) != null) {
			throw new IllegalStateException("Evento " + tipo + " já registrado para a chave " + chave);
		}
		pedido.executar("INSERT INTO TGFMDELOG (CHAVEACESSO, TPEVENTO, DESCREVENTO) VALUES (?, ?, ?)", chave, tipo, descricao);
		pedido.responder("DESCREVENTO", descricao);
	}

	/**
	 * Registers the correction event (tpEvento 110110) with the next sequence of the note and the
	 * text XCORRECAO; its XML becomes the note's TGFNFE.XMLENVCARTA, the note's latest letter.
	 */
	private static void enviarCartaCorrecao(Pedido pedido) throws Exception {
		BigDecimal nuNota = pedido.numero("NUNOTA");
		String correcao = pedido.texto("XCORRECAO");
		Object chave = pedido.consultar("SELECT CHAVENFE FROM TGFCAB WHERE NUNOTA = ? AND STATUSNFE = 'A'", nuNota);
		if (chave == null) {
			throw new IllegalArgumentException("Nota " + nuNota + " sem NF-e autorizada: carta de correção não enviada");
		}
		if (correcao == null || correcao.length() < 15 || correcao.length() > 1000) {
			throw new IllegalArgumentException("O texto da correção deve ter de 15 a 1000 caracteres");
		}
		Object anterior = pedido.consultar("SELECT CAST(XMLENVCARTA AS VARCHAR) FROM TGFNFE WHERE NUNOTA = ?", nuNota);
		int sequencia = anterior == null ? 1 : Integer.parseInt(DocumentBuilderFactory.newInstance().newDocumentBuilder()
				.parse(new InputSource(new StringReader(anterior.toString()))).getElementsByTagName("nSeqEvento").item(0)
				.getTextContent().trim()) + 1;
		String xml = evento(chave.toString(), sequencia, correcao);
		if (pedido.executar("UPDATE TGFNFE SET XMLENVCARTA = ? WHERE NUNOTA = ?", xml, nuNota) == 0) {
			pedido.executar("INSERT INTO TGFNFE (NUNOTA, XMLENVCARTA) VALUES (?, ?)", nuNota, xml);
		}
		pedido.responder("NSEQEVENTO", sequencia);
	}

	/** The event's XML: evento/infEvento with the key, type, sequence and detEvento/xCorrecao. */
	private static String evento(String chave, int sequencia, String correcao) throws Exception {
		Document documento = DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument();
		Element evento = (Element) documento.appendChild(documento.createElement("evento"));
		evento.setAttribute("versao", "1.00");
		Element inf = filho(evento, "infEvento", null);
		inf.setAttribute("Id", String.format("ID110110%s%02d", chave, sequencia));
		filho(inf, "chNFe", chave);
		filho(inf, "dhEvento", new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssXXX").format(new Date()));
		filho(inf, "tpEvento", "110110");
		filho(inf, "nSeqEvento", String.valueOf(sequencia));
		Element detalhe = filho(inf, "detEvento", null);
		detalhe.setAttribute("versao", "1.00");
		filho(detalhe, "descEvento", "Carta de Correcao");
		filho(detalhe, "xCorrecao", correcao);
		StringWriter saida = new StringWriter();
		TransformerFactory.newInstance().newTransformer().transform(new DOMSource(documento), new StreamResult(saida));
		return saida.toString();
	}

	private static Element filho(Element pai, String nome, String texto) {
		Element elemento = (Element) pai.appendChild(pai.getOwnerDocument().createElement(nome));
		if (texto != null) {
			elemento.setTextContent(texto);
		}
		return elemento;
	}
}
