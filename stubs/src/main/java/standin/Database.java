package standin;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Stand-in for the ERP's Oracle database: an H2 database in Oracle mode. Its URL is the setting
 * {@code meldaria.db.url} (default: a file database under ./dados). On the first connection in a
 * run the ERP's tables and functions (stubs) and the project's own objects (src/main/resources/db)
 * are created where missing. Every connection handed out speaks the ERP session's dialect through
 * {@link OracleSql}.
 */
public final class Database {

	private static final String[] SCRIPTS = { "/standin/erp.sql", "/db/tabelas.sql", "/db/objetos.sql" };
	private static final Set<String> prontos = ConcurrentHashMap.newKeySet();

	private Database() {
	}

	public static String url() {
		return Settings.get("meldaria.db.url", "jdbc:h2:./dados/meldaria");
	}

	public static Connection connect() throws SQLException {
		String url = url();
		// Oracle takes END as a plain name (a table alias such as TSIEND end); NON_KEYWORDS lets H2 do so.
		Connection conexao = DriverManager.getConnection(
				url + ";MODE=Oracle;DEFAULT_NULL_ORDERING=HIGH;DB_CLOSE_DELAY=-1;NON_KEYWORDS=END", "sa", "");
		if (!prontos.contains(url)) {
			criarEsquema(conexao, url);
		}
		return OracleSql.wrap(conexao);
	}

	/**
	 * Closes the database of this run, if it was opened, while its classes can still be loaded: under
	 * `mvn exec:java` the class loader is gone when H2's exit hook would close it, and writes not yet
	 * on disk are lost.
	 */
	public static void fechar() {
		if (!prontos.contains(url())) {
			return;
		}
		try (Connection conexao = connect(); Statement st = conexao.createStatement()) {
			st.execute("SHUTDOWN");
		} catch (SQLException e) {
			System.err.println("Banco não fechado: " + e.getMessage());
		}
	}

	private static synchronized void criarEsquema(Connection conexao, String url) throws SQLException {
		if (prontos.contains(url)) {
			return;
		}
		try (Statement st = conexao.createStatement()) {
			for (String script : SCRIPTS) {
				if (Database.class.getResource(script) != null) {
					st.execute("RUNSCRIPT FROM 'classpath:" + script + "' CHARSET 'UTF-8'");
				}
			}
		}
		prontos.add(url);
	}

}
