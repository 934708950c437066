package standin;

import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.Statement;
import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.cuckoo.core.ScheduledAction;
import org.cuckoo.core.ScheduledActionContext;

import br.com.meldaria.extensions.actionbutton.AcaoRotinaJava;
import br.com.meldaria.extensions.actionbutton.ContextoAcao;
import br.com.meldaria.extensions.actionbutton.Registro;
import br.com.meldaria.modelcore.auth.AuthenticationInfo;
import standin.servicos.ServidorServicos;

/**
 * The stand-in host's start: does the ERP's part and no more. It opens the stand-in database, starts
 * the stand-in service layer and mail server, then runs an action button on selected rows, a scheduled job, or an SQL file, and prints the result.
 *
 * <pre>
 * acao &lt;Classe&gt; [--linha TABELA COL=valor ...]... [--pai TABELA COL=valor ...] [--param NOME=valor]... [--usuario N]
 * job &lt;Classe&gt;
 * sql &lt;arquivo&gt;
 * </pre>
 */
public final class Host {

	private static final String[] PACOTES = { "br.com.meldaria.acoestbm.extensions.", "br.com.meldaria.acoestbm.jobs." };

	private Host() {
	}

	public static void main(String[] args) throws Exception {
		String saida = executar(args);
		ServidorEmail.guardar();
		Database.fechar();
		System.out.println(saida);
		System.exit(saida.startsWith("Erro") ? 1 : 0);
	}

	/** Runs one command and returns what the host shows: "Mensagem: …", "Erro: …" or a summary. */
	public static String executar(String... args) {
		if (args.length < 2) {
			return "Erro: uso: acao <Classe> [--linha TABELA COL=valor ...] [--pai TABELA COL=valor ...]"
					+ " [--param NOME=valor] [--usuario N] | job <Classe> | sql <arquivo>";
		}
		try {
			switch (args[0]) {
			case "acao":
				ServidorServicos.iniciar();
				ServidorEmail.iniciar();
				return acao(args);
			case "job":
				ServidorServicos.iniciar();
				ServidorEmail.iniciar();
				((ScheduledAction) instanciar(args[1])).onTime(new ScheduledActionContext());
				return "Job " + args[1] + " concluído";
			case "sql":
				return sql(Path.of(args[1]));
			default:
				return "Erro: comando desconhecido: " + args[0];
			}
		} catch (Exception e) {
			return "Erro: " + (e.getMessage() == null ? e.toString() : e.getMessage());
		}
	}

	private static String acao(String[] args) throws Exception {
		List<Registro> linhas = new ArrayList<>();
		Registro pai = null;
		Map<String, Object> parametros = new HashMap<>();
		BigDecimal usuario = BigDecimal.ZERO;
		int i = 2;
		while (i < args.length) {
			String opcao = args[i++];
			if (opcao.equals("--linha") || opcao.equals("--pai")) {
				String tabela = args[i++];
				Map<String, String> filtro = new LinkedHashMap<>();
				while (i < args.length && !args[i].startsWith("--")) {
					String[] par = args[i++].split("=", 2);
					filtro.put(par[0], par[1]);
				}
				Registro registro = carregarLinha(tabela, filtro);
				if (opcao.equals("--pai")) {
					pai = registro;
				} else {
					linhas.add(registro);
				}
			} else if (opcao.equals("--param")) {
				String[] par = args[i++].split("=", 2);
				parametros.put(par[0], valorDeParametro(par[1]));
			} else if (opcao.equals("--usuario")) {
				usuario = new BigDecimal(args[i++]);
			} else {
				throw new IllegalArgumentException("opção desconhecida: " + opcao);
			}
		}
		ContextoAcao contexto = new ContextoAcao(linhas.toArray(new Registro[0]), pai, parametros, usuario);
		AuthenticationInfo.entrar(usuario);
		try {
			((AcaoRotinaJava) instanciar(args[1])).doAction(contexto);
		} catch (Exception e) {
			String texto = e.getMessage() == null ? e.toString() : e.getMessage();
			return "Erro: " + texto + mensagemAinda(contexto);
		}
		return "Mensagem: " + (contexto.getMensagemRetorno() == null ? "" : contexto.getMensagemRetorno());
	}

	private static String mensagemAinda(ContextoAcao contexto) {
		String mensagem = contexto.getMensagemRetorno();
		return mensagem == null || mensagem.isEmpty() ? "" : System.lineSeparator() + "Mensagem: " + mensagem;
	}

	private static Object instanciar(String classe) throws ReflectiveOperationException {
		if (classe.contains(".")) {
			return Class.forName(classe).getDeclaredConstructor().newInstance();
		}
		for (String pacote : PACOTES) {
			try {
				return Class.forName(pacote + classe).getDeclaredConstructor().newInstance();
			} catch (ClassNotFoundException e) {
				// try the next package
			}
		}
		throw new ClassNotFoundException("Classe não encontrada: " + classe);
	}

	private static Object valorDeParametro(String valor) throws java.text.ParseException {
		if (valor.matches("\\d{2}/\\d{2}/\\d{4}")) {
			return new Timestamp(new SimpleDateFormat("dd/MM/yyyy").parse(valor).getTime());
		}
		if (valor.matches("\\d{2}/\\d{2}/\\d{4} \\d{2}:\\d{2}:\\d{2}")) {
			return new Timestamp(new SimpleDateFormat("dd/MM/yyyy HH:mm:ss").parse(valor).getTime());
		}
		return valor;
	}

	/** The row of the screen's table that the user selected, with all its fields. */
	private static Registro carregarLinha(String tabela, Map<String, String> filtro) throws Exception {
		StringBuilder sql = new StringBuilder("SELECT * FROM ").append(tabela);
		String separador = " WHERE ";
		for (String coluna : filtro.keySet()) {
			sql.append(separador).append(coluna).append(" = ?");
			separador = " AND ";
		}
		try (Connection conexao = Database.connect(); PreparedStatement ps = conexao.prepareStatement(sql.toString())) {
			int p = 1;
			for (String valor : filtro.values()) {
				ps.setString(p++, valor);
			}
			try (ResultSet rs = ps.executeQuery()) {
				if (!rs.next()) {
					throw new IllegalArgumentException("Linha não encontrada: " + tabela + " " + filtro);
				}
				ResultSetMetaData meta = rs.getMetaData();
				Map<String, Object> campos = new HashMap<>();
				for (int c = 1; c <= meta.getColumnCount(); c++) {
					campos.put(meta.getColumnLabel(c), rs.getObject(c));
				}
				Map<String, Object> chave = new LinkedHashMap<>();
				for (String coluna : filtro.keySet()) {
					chave.put(coluna, rs.getObject(coluna));
				}
				return new Registro(tabela, chave, campos);
			}
		}
	}

	/** Runs each ';'-ended statement of the file in the ERP session's dialect; shows what a SELECT returns. */
	public static String sql(Path arquivo) throws Exception {
		String texto = Files.readString(arquivo, StandardCharsets.UTF_8);
		StringBuilder saida = new StringBuilder();
		int total = 0;
		try (Connection conexao = Database.connect(); Statement st = conexao.createStatement()) {
			for (String comando : comandos(texto)) {
				if (st.execute(comando)) {
					mostrar(st.getResultSet(), saida);
				}
				total++;
			}
		}
		return saida.append("Comandos executados: ").append(total).toString();
	}

	private static void mostrar(ResultSet rs, StringBuilder saida) throws Exception {
		ResultSetMetaData meta = rs.getMetaData();
		for (int c = 1; c <= meta.getColumnCount(); c++) {
			saida.append(c == 1 ? "" : " | ").append(meta.getColumnLabel(c));
		}
		saida.append(System.lineSeparator());
		while (rs.next()) {
			for (int c = 1; c <= meta.getColumnCount(); c++) {
				saida.append(c == 1 ? "" : " | ").append(rs.getString(c));
			}
			saida.append(System.lineSeparator());
		}
	}

	private static List<String> comandos(String texto) {
		List<String> comandos = new ArrayList<>();
		StringBuilder atual = new StringBuilder();
		boolean literal = false;
		for (int i = 0; i < texto.length(); i++) {
			char c = texto.charAt(i);
			if (!literal && c == '-' && texto.startsWith("--", i)) {
				int fim = texto.indexOf('\n', i);
				i = fim < 0 ? texto.length() : fim;
				atual.append('\n');
				continue;
			}
			if (c == '\'') {
				literal = !literal;
			}
			if (c == ';' && !literal) {
				if (!atual.toString().isBlank()) {
					comandos.add(atual.toString().trim());
				}
				atual.setLength(0);
			} else {
				atual.append(c);
			}
		}
		if (!atual.toString().isBlank()) {
			comandos.add(atual.toString().trim());
		}
		return comandos;
	}
}
