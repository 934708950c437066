package standin.servicos;

import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Stand-in service layer: one request being served, with the database connection, the logged
 * user, the request's fields, and the fields of the answer.
 */
public class Pedido {

	private final Connection conexao;
	private final BigDecimal usuario;
	private final Element requisicao;
	private final Map<String, Object> resposta = new LinkedHashMap<>();

	Pedido(Connection conexao, BigDecimal usuario, Element requisicao) {
		this.conexao = conexao;
		this.usuario = usuario;
		this.requisicao = requisicao;
	}

	public Connection conexao() {
		return conexao;
	}

	/** CODUSU of the user who logged in. */
	public BigDecimal usuario() {
		return usuario;
	}

	/** The request's field as text; null when absent or empty. */
	public String texto(String campo) {
		Element elemento = filho(requisicao, campo);
		String texto = elemento == null ? null : elemento.getTextContent().trim();
		return texto == null || texto.isEmpty() ? null : texto;
	}

	public BigDecimal numero(String campo) {
		String texto = texto(campo);
		return texto == null ? null : new BigDecimal(texto);
	}

	/** The request's fields that are plain values, by name. */
	public Map<String, String> campos() {
		Map<String, String> campos = new LinkedHashMap<>();
		NodeList nos = requisicao.getChildNodes();
		for (int i = 0; i < nos.getLength(); i++) {
			Node no = nos.item(i);
			if (no instanceof Element && filhoElemento(no) == null) {
				campos.put(((Element) no).getTagName(), no.getTextContent());
			}
		}
		return campos;
	}

	/** The items of a list field, each as a request of its own. */
	public List<Pedido> itens(String campo) {
		List<Pedido> itens = new ArrayList<>();
		Element lista = filho(requisicao, campo);
		if (lista != null) {
			NodeList nos = lista.getChildNodes();
			for (int i = 0; i < nos.getLength(); i++) {
				if (nos.item(i) instanceof Element) {
					itens.add(new Pedido(conexao, usuario, (Element) nos.item(i)));
				}
			}
		}
		return itens;
	}

	public void responder(String campo, Object valor) {
		resposta.put(campo, valor);
	}

	Map<String, Object> resposta() {
		return resposta;
	}

	/** First column of the first row, or null. */
	public Object consultar(String sql, Object... parametros) throws SQLException {
		try (PreparedStatement ps = preparar(sql, parametros); ResultSet rs = ps.executeQuery()) {
			return rs.next() ? rs.getObject(1) : null;
		}
	}

	public int executar(String sql, Object... parametros) throws SQLException {
		try (PreparedStatement ps = preparar(sql, parametros)) {
			return ps.executeUpdate();
		}
	}

	/**
	 * Inserts a row with the given fields that are columns of the table; text values are read as
	 * the column's type (dates as dd/MM/yyyy [HH:mm:ss]). Empty values are left out.
	 */
	public void inserir(String tabela, Map<String, ?> valores) throws Exception {
		Map<String, String> tipos = new LinkedHashMap<>();
		try (ResultSet rs = conexao.getMetaData().getColumns(null, null, tabela, null)) {
			while (rs.next()) {
				tipos.put(rs.getString("COLUMN_NAME"), rs.getString("TYPE_NAME"));
			}
		}
		List<String> colunas = new ArrayList<>();
		List<Object> dados = new ArrayList<>();
		for (Map.Entry<String, ?> valor : valores.entrySet()) {
			String tipo = tipos.get(valor.getKey().toUpperCase());
			Object dado = valor.getValue();
			if (tipo == null || dado == null || dado.toString().isEmpty()) {
				continue;
			}
			colunas.add(valor.getKey().toUpperCase());
			dados.add(dado instanceof String ? converter((String) dado, tipo) : dado);
		}
		StringBuilder sql = new StringBuilder("INSERT INTO ").append(tabela).append(" (")
				.append(String.join(", ", colunas)).append(") VALUES (");
		for (int i = 0; i < colunas.size(); i++) {
			sql.append(i == 0 ? "?" : ", ?");
		}
		executar(sql.append(")").toString(), dados.toArray());
	}

	private static Object converter(String texto, String tipo) throws Exception {
		if (tipo.startsWith("TIMESTAMP") || tipo.startsWith("DATE")) {
			String mascara = texto.length() > 10 ? "dd/MM/yyyy HH:mm:ss" : "dd/MM/yyyy";
			return new Timestamp(new SimpleDateFormat(mascara).parse(texto).getTime());
		}
		if (tipo.startsWith("DECFLOAT") || tipo.startsWith("NUMERIC") || tipo.startsWith("INTEGER")
				|| tipo.startsWith("BIGINT")) {
			return new BigDecimal(texto);
		}
		return texto;
	}

	private PreparedStatement preparar(String sql, Object... parametros) throws SQLException {
		PreparedStatement ps = conexao.prepareStatement(sql);
		for (int i = 0; i < parametros.length; i++) {
			ps.setObject(i + 1, parametros[i]);
		}
		return ps;
	}

	private static Element filho(Element pai, String nome) {
		NodeList nos = pai.getChildNodes();
		for (int i = 0; i < nos.getLength(); i++) {
			if (nos.item(i) instanceof Element && ((Element) nos.item(i)).getTagName().equals(nome)) {
				return (Element) nos.item(i);
			}
		}
		return null;
	}

	private static Node filhoElemento(Node no) {
		NodeList nos = no.getChildNodes();
		for (int i = 0; i < nos.getLength(); i++) {
			if (nos.item(i) instanceof Element) {
				return nos.item(i);
			}
		}
		return null;
	}
}
