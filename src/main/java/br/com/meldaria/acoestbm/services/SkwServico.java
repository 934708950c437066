package br.com.meldaria.acoestbm.services;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigDecimal;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import br.com.meldaria.extensions.actionbutton.ContextoAcao;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.jape.wrapper.JapeFactory;

/**
 * Client of the ERP's service layer, shared by the SkwServico* classes. The server address is the
 * DOMAIN_SERVICE parameter (entity ParametrosExtensoes, field VALOR); the client logs in with the
 * user's NOMEUSU and INTERNO before its first request. Each request is an XML document of named
 * fields, posted to {domain}/servico/{name}; the answer carries status "1" and its fields, or status
 * "0" and the server's message, which the client throws.
 */
abstract class SkwServico {

	private final String domain;
	private final String nomeUsu;
	private final String senha;
	private String sessao;

	/** Client for the user logged into the action. */
	SkwServico(ContextoAcao contexto) throws Exception {
		this(parametroDomain(), usuario(contexto.getUsuarioLogado()));
	}

	private SkwServico(String domain, DynamicVO usuario) {
		this(domain, usuario.asString("NOMEUSU"), usuario.asString("INTERNO"));
	}

	SkwServico(String domain, String nomeUsu, String md5) {
		this.domain = domain;
		this.nomeUsu = nomeUsu;
		this.senha = md5;
	}

	private static String parametroDomain() throws Exception {
		DynamicVO parametro = JapeFactory.dao("ParametrosExtensoes").findByPK("DOMAIN_SERVICE");
		if (parametro == null) {
			throw new Exception("Parâmetro DOMAIN_SERVICE não cadastrado");
		}
		return parametro.asString("VALOR");
	}

	private static DynamicVO usuario(BigDecimal codUsu) throws Exception {
		DynamicVO usuario = JapeFactory.dao("Usuario").findByPK(codUsu);
		if (usuario == null) {
			throw new Exception("Usuário não cadastrado: " + codUsu);
		}
		return usuario;
	}

	/** Fields of a request, in the order given: name, value, name, value … (null values are left out). */
	static Map<String, Object> campos(Object... paresNomeValor) {
		Map<String, Object> campos = new LinkedHashMap<>();
		for (int i = 0; i < paresNomeValor.length; i += 2) {
			campos.put((String) paresNomeValor[i], paresNomeValor[i + 1]);
		}
		return campos;
	}

	/** Sends one service request and returns the answer's root element. */
	Element chamar(String servico, Map<String, Object> campos) throws Exception {
		if (sessao == null) {
			Element login = enviar("login", campos("NOMEUSU", nomeUsu, "INTERNO", senha));
			sessao = texto(login, "SESSAO");
		}
		return enviar(servico, campos);
	}

	/** The text of the answer's field, or null when it has none. */
	static String texto(Element resposta, String campo) {
		NodeList nos = resposta.getElementsByTagName(campo);
		return nos.getLength() == 0 ? null : nos.item(0).getTextContent();
	}

	private Element enviar(String servico, Map<String, Object> campos) throws Exception {
		Document requisicao = DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument();
		Element raiz = requisicao.createElement("requisicao");
		requisicao.appendChild(raiz);
		escrever(requisicao, raiz, campos);

		HttpURLConnection http = (HttpURLConnection) new URL(domain + "/servico/" + servico).openConnection();
		http.setRequestMethod("POST");
		http.setDoOutput(true);
		http.setRequestProperty("Content-Type", "text/xml; charset=UTF-8");
		if (sessao != null) {
			http.setRequestProperty("Sessao", sessao);
		}
		try (OutputStream saida = http.getOutputStream()) {
			TransformerFactory.newInstance().newTransformer().transform(new DOMSource(requisicao), new StreamResult(saida));
		}
		byte[] corpo;
		try (InputStream entrada = http.getResponseCode() < 400 ? http.getInputStream() : http.getErrorStream()) {
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			entrada.transferTo(bytes);
			corpo = bytes.toByteArray();
		}
		Element resposta = DocumentBuilderFactory.newInstance().newDocumentBuilder()
				.parse(new java.io.ByteArrayInputStream(corpo)).getDocumentElement();
		if (!"1".equals(resposta.getAttribute("status"))) {
			throw new Exception(texto(resposta, "mensagem"));
		}
		return resposta;
	}

	@SuppressWarnings("unchecked")
	private static void escrever(Document documento, Element pai, Map<String, Object> campos) {
		for (Map.Entry<String, Object> campo : campos.entrySet()) {
			if (campo.getValue() == null) {
				continue;
			}
			Element elemento = documento.createElement(campo.getKey());
			if (campo.getValue() instanceof List) {
				for (Map<String, Object> item : (List<Map<String, Object>>) campo.getValue()) {
					Element filho = documento.createElement("item");
					escrever(documento, filho, item);
					elemento.appendChild(filho);
				}
			} else {
				elemento.setTextContent(campo.getValue().toString());
			}
			pai.appendChild(elemento);
		}
	}
}
