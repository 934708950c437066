/*
 * Service classes register their handlers in a static map when this class loads, and iniciar
 * writes the server address into AD_PARAMETROSEXTENSOES on every call, not only the first. Each
 * request opens its own database connection. Session tokens exist only in an in-memory map, so
 * they last only as long as the JVM. Every reply goes out as HTTP 200, and only the status
 * attribute marks an error.
 */
package standin.servicos;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigDecimal;
import java.net.InetSocketAddress;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import standin.Database;
import standin.Settings;

/**
 * Stand-in for the ERP's service layer: an HTTP server on 127.0.0.1 (port: setting
 * meldaria.servico.porta, default 8180; 0 takes a free one). POST /servico/login checks NOMEUSU and
 * INTERNO against TSIUSU and opens a session; POST /servico/{name} with that session runs the
 * service of that name on the stand-in database, as one transaction. Answers are XML: status "1" with the result
 * fields, or status "0" with a message.
 */
public final class ServidorServicos {

	private static final Map<String, Servico> SERVICOS = new HashMap<>();
	private static final Map<String, BigDecimal> SESSOES = new ConcurrentHashMap<>();
	private static String endereco;

	static {
		ServicosNota.registrar(SERVICOS);
		ServicosVendas.registrar(SERVICOS);
		ServicosFinanceiro.registrar(SERVICOS);
		ServicosCompras.registrar(SERVICOS);
		ServicosNfe.registrar(SERVICOS);
		ServicosProducao.registrar(SERVICOS);
	}

	private ServidorServicos() {
	}

	/**
	 * Starts the server once per run, and points the DOMAIN_SERVICE parameter of the current
	 * database at it; returns its address.
	 */
	public static synchronized String iniciar() throws Exception {
		if (endereco == null) {
			int porta = Integer.parseInt(Settings.get("meldaria.servico.porta", "8180"));
			HttpServer servidor = HttpServer.create(new InetSocketAddress("127.0.0.1", porta), 0);
			servidor.createContext("/servico/", ServidorServicos::atender);
			servidor.start();
			endereco = "http://127.0.0.1:" + servidor.getAddress().getPort();
		}
		try (Connection conexao = Database.connect();
				PreparedStatement ps = conexao.prepareStatement(
						"MERGE INTO AD_PARAMETROSEXTENSOES (PARAMETRO, VALOR) KEY (PARAMETRO) VALUES ('DOMAIN_SERVICE', ?)")) {
			ps.setString(1, endereco);
			ps.executeUpdate();
		}
		return endereco;
	}

	private static void atender(HttpExchange troca) throws IOException {
		Map<String, Object> resposta;
		String status = "1";
		try (Connection conexao = Database.connect()) {
			String nome = troca.getRequestURI().getPath().substring("/servico/".length());
			Element requisicao = ler(troca.getRequestBody());
			if (nome.equals("login")) {
				resposta = Map.of("SESSAO", login(conexao, new Pedido(conexao, null, requisicao)));
			} else {
				BigDecimal usuario = SESSOES.get(String.valueOf(troca.getRequestHeaders().getFirst("Sessao")));
				Servico servico = SERVICOS.get(nome);
				if (usuario == null) {
					throw new IllegalStateException("Sessão inválida: faça o login");
				}
				if (servico == null) {
					throw new IllegalArgumentException("Serviço desconhecido: " + nome);
				}
				Pedido pedido = new Pedido(conexao, usuario, requisicao);
				conexao.setAutoCommit(false);
				try {
					servico.executar(pedido);
					conexao.commit();
				} catch (Exception e) {
					conexao.rollback();
					throw e;
				}
				resposta = pedido.resposta();
			}
		} catch (Exception e) {
			status = "0";
			resposta = Map.of("mensagem", e.getMessage() == null ? e.toString() : e.getMessage());
		}
		byte[] corpo = escrever(status, resposta);
		troca.getResponseHeaders().set("Content-Type", "text/xml; charset=UTF-8");
		troca.sendResponseHeaders(200, corpo.length);
		try (OutputStream saida = troca.getResponseBody()) {
			saida.write(corpo);
		}
	}

	private static String login(Connection conexao, Pedido pedido) throws Exception {
		try (PreparedStatement ps = conexao.prepareStatement("SELECT CODUSU FROM TSIUSU WHERE NOMEUSU = ? AND INTERNO = ?")) {
			ps.setString(1, pedido.texto("NOMEUSU"));
			ps.setString(2, pedido.texto("INTERNO"));
			try (ResultSet rs = ps.executeQuery()) {
				if (!rs.next()) {
					throw new SecurityException("Usuário ou senha inválidos");
				}
				String sessao = UUID.randomUUID().toString();
				SESSOES.put(sessao, rs.getBigDecimal(1));
				return sessao;
			}
		}
	}

	private static Element ler(InputStream corpo) throws Exception {
		return DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(corpo).getDocumentElement();
	}

	private static byte[] escrever(String status, Map<String, Object> campos) throws IOException {
		try {
			Document documento = DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument();
			Element raiz = documento.createElement("resposta");
			raiz.setAttribute("status", status);
			documento.appendChild(raiz);
			for (Map.Entry<String, Object> campo : campos.entrySet()) {
				Element elemento = documento.createElement(campo.getKey());
				elemento.setTextContent(campo.getValue() == null ? "" : campo.getValue().toString());
				raiz.appendChild(elemento);
			}
			ByteArrayOutputStream saida = new ByteArrayOutputStream();
			TransformerFactory.newInstance().newTransformer().transform(new DOMSource(documento), new StreamResult(saida));
			return saida.toByteArray();
		} catch (Exception e) {
			throw new IOException(e);
		}
	}
}
