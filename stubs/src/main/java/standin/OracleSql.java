package standin;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.math.BigDecimal;
import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Stand-in host: what the ERP's Oracle sessions accept and H2 does not. The sessions use Brazilian
 * settings, so the code writes numbers as '12,50' and dates as 'dd/MM/yyyy' text, and TO_DATE with
 * no mask reads that format. {@link #translate} turns such SQL into what H2 reads, before H2 sees
 * it; {@link #wrap} makes a connection translate every statement it is given, and read numbers as
 * the ERP's driver gives them.
 */
public final class OracleSql {

	private static final Set<String> COM_SQL = Set.of("prepareStatement", "prepareCall", "nativeSQL", "execute",
			"executeQuery", "executeUpdate", "executeLargeUpdate", "addBatch");
	private static final Set<String> NUMEROS = Set.of("getString", "getBigDecimal", "getObject");
	private static final Set<Class<?>> EMBRULHADOS = Set.of(Statement.class, PreparedStatement.class,
			CallableStatement.class, ResultSet.class);
	private static final Pattern NUMERO = Pattern.compile("-?\\d+,\\d+");
	private static final Pattern DATA = Pattern.compile("(\\d{2})/(\\d{2})/(\\d{4})( \\d{2}:\\d{2}(:\\d{2})?)?");
	private static final Pattern FUNCAO = Pattern.compile("(?i)\\bTO_(DATE|CHAR)\\s*\\(");
	private static final Pattern MASCARA_NUMERO = Pattern.compile("(?i)\\s*'(?=[^']*[GD])(?=[^']*[90])(FM)?[90GD]+'\\s*");
	/** A column just before or just after ||, not a function call. */
	private static final Pattern OPERANDO = Pattern.compile(
			"(?i)(?<![\\w.$#])([A-Z_][\\w$#]*(?:\\.[A-Z_][\\w$#]*)?)(?=\\s*\\|\\|)|(?<=\\|\\|)\\s*([A-Z_][\\w$#]*(?:\\.[A-Z_][\\w$#]*)?)(?![\\w.$#]|\\s*\\()");
	private static final Set<String> PALAVRAS = Set.of("CASE", "END", "NULL");
	private static final Pattern JUNCAO_EXTERNA = Pattern.compile("\\(\\s*\\+\\s*\\)");
	private static final Pattern COLUNA_EXTERNA = Pattern.compile("([\\w$#]+)\\.[\\w$#]+\\s*\\(\\s*\\+\\s*\\)");
	private static final Pattern FIM_DE_WHERE = Pattern.compile("(?i)(GROUP|ORDER|UNION|MINUS|INTERSECT|HAVING)\\b");
	private static final Pattern ENTRE = Pattern.compile("(?i)\\bBETWEEN\\b");
	private static final Pattern ANTES_DE_MASCARA = Pattern.compile("(?i)\\bTO_(DATE|TIMESTAMP)\\s*\\(\\s*$");
	private static final Pattern LINK = Pattern.compile("(?<=[\\w$#])@[\\w$#.]+");
	private static final Pattern CHAMADA_DATA = Pattern.compile("(?i)\\b(TRUNC|NLS_TO_DATE|TO_DATE)\\s*\\(");
	private static final Pattern MENOS = Pattern.compile("\\s*-\\s*");

	private OracleSql() {
	}

	public static Connection wrap(Connection conexao) {
		return proxy(Connection.class, conexao);
	}

	/**
	 * Connections and statements translate the SQL they are given; statements and result sets
	 * they return are wrapped too, and result sets give numbers as the ERP's driver does.
	 */
	private static <T> T proxy(Class<T> tipo, Object alvo) {
		InvocationHandler handler = (p, metodo, args) -> {
			if (args != null && args.length > 0 && args[0] instanceof String && COM_SQL.contains(metodo.getName())) {
				args[0] = translate((String) args[0]);
			}
			if (alvo instanceof ResultSet && args != null && args.length == 1 && NUMEROS.contains(metodo.getName())) {
				Object valor = numero(((ResultSet) alvo), args[0]);
				if (valor instanceof BigDecimal) {
					return metodo.getName().equals("getString") ? ((BigDecimal) valor).toPlainString() : valor;
				}
			}
			Object resultado;
			try {
				resultado = metodo.invoke(alvo, args);
			} catch (InvocationTargetException e) {
				throw e.getCause();
			}
			Class<?> retorno = metodo.getReturnType();
			if (resultado != null && EMBRULHADOS.contains(retorno)) {
				return proxy(retorno, resultado);
			}
			return resultado;
		};
		return tipo.cast(Proxy.newProxyInstance(OracleSql.class.getClassLoader(), new Class<?>[] { tipo }, handler));
	}

	/** A numeric column's value as Oracle's NUMBER gives it: no trailing zeros, no exponent (10, 12.5). */
	private static Object numero(ResultSet rs, Object coluna) throws SQLException {
		Object valor = coluna instanceof Integer ? rs.getObject((Integer) coluna) : rs.getObject((String) coluna);
		if (!(valor instanceof BigDecimal)) {
			return null;
		}
		return FuncoesErp.comoNumber((BigDecimal) valor);
	}

	/** Rewrites Brazilian number and date literals, TO_DATE and TO_CHAR calls and || operands for H2. */
	public static String translate(String sql) {
		StringBuilder saida = new StringBuilder(sql.length());
		int i = 0;
		while (i < sql.length()) {
			char c = sql.charAt(i);
			if (c != '\'') {
				saida.append(c);
				i++;
				continue;
			}
			int fim = fimDoLiteral(sql, i);
			String texto = sql.substring(i + 1, fim);
			String traduzido = literal(texto, saida);
			saida.append('\'').append(traduzido).append('\'');
			i = fim + 1;
		}
		return diferencas(semMascara(juncoesExternas(semLink(saida.toString()))));
	}

	/**
	 * Oracle's date - date is a number of days, where H2 gives an interval: the difference of two
	 * TRUNC or TO_DATE calls, as in "TRUNC(a) - TRUNC(b) > 0", goes through NLS_MENOS.
	 */
	private static String diferencas(String sql) {
		Matcher x = CHAMADA_DATA.matcher(sql);
		int de = 0;
		while (x.find(de)) {
			int inicio = x.start();
			int fimX = fimDaChamada(sql, x.end());
			Matcher menos = MENOS.matcher(sql).region(fimX, sql.length());
			Matcher y = CHAMADA_DATA.matcher(sql);
			if (!dentroDeLiteral(sql, inicio) && menos.lookingAt() && y.region(menos.end(), sql.length()).lookingAt()) {
				int fimY = fimDaChamada(sql, y.end());
				sql = sql.substring(0, inicio) + "NLS_MENOS(" + sql.substring(inicio, fimX) + ", "
						+ sql.substring(y.start(), fimY) + ")" + sql.substring(fimY);
				x = CHAMADA_DATA.matcher(sql);
			}
			de = inicio + 1;
		}
		return sql;
	}

	/** Where the call whose '(' ends just before {@code inicio} ends (after its ')'). */
	private static int fimDaChamada(String sql, int inicio) {
		int nivel = 1;
		for (int i = inicio; i < sql.length(); i++) {
			char c = sql.charAt(i);
			if (c == '\'') {
				i = fimDoLiteral(sql, i);
			} else if (c == '(') {
				nivel++;
			} else if (c == ')' && --nivel == 0) {
				return i + 1;
			}
		}
		return sql.length();
	}

	/**
	 * A table of another database named through a database link (FLAN@link): the stand-in keeps
	 * such tables in its own database, so the link is dropped.
	 */
	private static String semLink(String sql) {
		Matcher m = LINK.matcher(sql);
		StringBuilder saida = new StringBuilder();
		int copiado = 0;
		while (m.find()) {
			if (!dentroDeLiteral(sql, m.start())) {
				saida.append(sql, copiado, m.start());
				copiado = m.end();
			}
		}
		return saida.append(sql.substring(copiado)).toString();
	}

	private static int fimDoLiteral(String sql, int inicio) {
		int i = inicio + 1;
		while (i < sql.length()) {
			if (sql.charAt(i) == '\'') {
				if (i + 1 < sql.length() && sql.charAt(i + 1) == '\'') {
					i += 2;
					continue;
				}
				return i;
			}
			i++;
		}
		return sql.length() - 1;
	}

	private static String literal(String texto, CharSequence antes) {
		if (NUMERO.matcher(texto).matches()) {
			return texto.replace(',', '.');
		}
		Matcher data = DATA.matcher(texto);
		if (data.matches() && !ANTES_DE_MASCARA.matcher(antes).find()) {
			return data.group(3) + "-" + data.group(2) + "-" + data.group(1) + (data.group(4) == null ? "" : data.group(4));
		}
		return texto;
	}

	/**
	 * TO_DATE(x) with no mask reads x as the session's date format, and TO_DATE(date, mask) reads the
	 * date written in that format: NLS_TO_DATE does both. TO_CHAR(number, mask) with G or D gives the
	 * session's separators: NLS_TO_CHAR.
	 */
	private static String semMascara(String sql) {
		Matcher m = FUNCAO.matcher(sql);
		StringBuilder saida = new StringBuilder();
		int copiado = 0;
		while (m.find()) {
			if (dentroDeLiteral(sql, m.start())) {
				continue;
			}
			List<String> args = argumentos(sql, m.end());
			boolean data = m.group(1).equalsIgnoreCase("DATE") && args.size() <= 2;
			if (data || (args.size() == 2 && MASCARA_NUMERO.matcher(args.get(1)).matches())) {
				saida.append(sql, copiado, m.start()).append("NLS_TO_").append(m.group(1)).append('(');
				copiado = m.end();
			}
		}
		return concatenados(saida.append(sql.substring(copiado)).toString());
	}

	/**
	 * Oracle writes a number or date joined with || as the session does (12,5; dd/MM/yyyy), where
	 * H2 writes 500 as 5E+2: each column joined with || goes through NLS_TEXTO.
	 */
	private static String concatenados(String sql) {
		Matcher m = OPERANDO.matcher(sql);
		StringBuilder saida = new StringBuilder();
		int copiado = 0;
		while (m.find()) {
			int inicio = m.start(1) >= 0 ? m.start(1) : m.start(2);
			String coluna = m.group(1) != null ? m.group(1) : m.group(2);
			if (dentroDeLiteral(sql, inicio) || PALAVRAS.contains(coluna.toUpperCase())) {
				continue;
			}
			saida.append(sql, copiado, inicio).append("NLS_TEXTO(").append(coluna).append(')');
			copiado = inicio + coluna.length();
		}
		return saida.append(sql.substring(copiado)).toString();
	}

	/**
	 * Oracle's outer join: in "FROM a x, b y WHERE y.c (+) = x.c", the table whose columns carry (+)
	 * keeps the other rows even without a match. H2 has no (+): the query level holding it becomes
	 * "FROM a x CROSS JOIN … LEFT JOIN b y ON y.c = x.c", its other conditions staying in WHERE.
	 */
	private static String juncoesExternas(String sql) {
		int[] nivel = niveis(sql);
		Matcher marca = JUNCAO_EXTERNA.matcher(sql);
		int posicao = -1;
		while (posicao < 0 && marca.find()) {
			posicao = nivel[marca.start()] >= 0 ? marca.start() : -1;
		}
		if (posicao < 0) {
			return sql;
		}
		int n = nivel[posicao];
		int from = palavra(sql, nivel, n, "FROM", 0, posicao, true);
		int where = palavra(sql, nivel, n, "WHERE", from, posicao, false);
		int fim = where + 5;
		while (fim < sql.length() && (nivel[fim] < 0 || nivel[fim] >= n) && !(nivel[fim] == n
				&& !Character.isLetterOrDigit(sql.charAt(fim - 1)) && FIM_DE_WHERE.matcher(sql).region(fim, sql.length()).lookingAt())) {
			fim++;
		}
		Map<String, List<String>> externas = new LinkedHashMap<>();
		List<String> demais = new ArrayList<>();
		for (String termo : partes(sql, nivel, n, where + 5, fim, true)) {
			Matcher coluna = COLUNA_EXTERNA.matcher(termo);
			if (coluna.find()) {
				externas.computeIfAbsent(coluna.group(1).toUpperCase(), a -> new ArrayList<>())
						.add(JUNCAO_EXTERNA.matcher(termo).replaceAll("").trim());
			} else {
				demais.add(termo.trim());
			}
		}
		List<String> internas = new ArrayList<>();
		Map<String, String> tabelas = new LinkedHashMap<>();
		for (String tabela : partes(sql, nivel, n, from + 4, where, false)) {
			String[] nomes = tabela.trim().split("\\s+");
			if (externas.containsKey(nomes[nomes.length - 1].toUpperCase())) {
				tabelas.put(nomes[nomes.length - 1].toUpperCase(), tabela.trim());
			} else {
				internas.add(tabela.trim());
			}
		}
		StringBuilder juncao = new StringBuilder("FROM ").append(String.join(" CROSS JOIN ", internas));
		for (Map.Entry<String, List<String>> externa : externas.entrySet()) {
			juncao.append(" LEFT JOIN ").append(tabelas.get(externa.getKey())).append(" ON ")
					.append(String.join(" AND ", externa.getValue()));
		}
		juncao.append(demais.isEmpty() ? " " : " WHERE " + String.join(" AND ", demais) + " ");
		return juncoesExternas(sql.substring(0, from) + juncao + sql.substring(fim));
	}

	/** Paren depth of each character; -1 inside literals. */
	private static int[] niveis(String sql) {
		int[] nivel = new int[sql.length()];
		int atual = 0;
		for (int i = 0; i < sql.length(); i++) {
			char c = sql.charAt(i);
			if (c == '\'') {
				int fim = fimDoLiteral(sql, i);
				for (int j = i; j <= fim && j < sql.length(); j++) {
					nivel[j] = -1;
				}
				i = fim;
				continue;
			}
			atual -= c == ')' ? 1 : 0;
			nivel[i] = atual;
			atual += c == '(' ? 1 : 0;
		}
		return nivel;
	}

	/** Where the keyword stands at depth n between de and ate: its last place when ultima, else its first. */
	private static int palavra(String sql, int[] nivel, int n, String chave, int de, int ate, boolean ultima) {
		Matcher m = Pattern.compile("(?i)\\b" + chave + "\\b").matcher(sql).region(de, ate);
		int achada = -1;
		while (m.find()) {
			if (nivel[m.start()] == n) {
				achada = m.start();
				if (!ultima) {
					return achada;
				}
			}
		}
		return achada;
	}

	/** The pieces of sql[de, ate) split at depth n by commas, or by AND (not a BETWEEN's). */
	private static List<String> partes(String sql, int[] nivel, int n, int de, int ate, boolean porAnd) {
		List<String> partes = new ArrayList<>();
		Matcher m = Pattern.compile(porAnd ? "(?i)\\bAND\\b" : ",").matcher(sql).region(de, ate);
		int comeco = de;
		int pulados = 0;
		while (m.find()) {
			if (nivel[m.start()] != n) {
				continue;
			}
			if (porAnd && ENTRE.matcher(sql.substring(comeco, m.start())).results().count() > pulados) {
				pulados++;
				continue;
			}
			partes.add(sql.substring(comeco, m.start()));
			comeco = m.end();
			pulados = 0;
		}
		partes.add(sql.substring(comeco, ate));
		return partes;
	}

	private static boolean dentroDeLiteral(String sql, int posicao) {
		int aspas = 0;
		for (int i = 0; i < posicao; i++) {
			if (sql.charAt(i) == '\'') {
				aspas++;
			}
		}
		return aspas % 2 == 1;
	}

	/** The top-level arguments of the call whose '(' ends just before {@code inicio}. */
	private static List<String> argumentos(String sql, int inicio) {
		List<String> args = new ArrayList<>();
		int nivel = 0;
		int comeco = inicio;
		for (int i = inicio; i < sql.length(); i++) {
			char c = sql.charAt(i);
			if (c == '\'') {
				i = fimDoLiteral(sql, i);
			} else if (c == '(') {
				nivel++;
			} else if (c == ')' && nivel > 0) {
				nivel--;
			} else if ((c == ',' || c == ')') && nivel == 0) {
				args.add(sql.substring(comeco, i));
				comeco = i + 1;
				if (c == ')') {
					return args;
				}
			}
		}
		args.add(sql.substring(comeco));
		return args;
	}
}
