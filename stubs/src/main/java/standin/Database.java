package standin;

import java.io.File;
import java.net.URISyntaxException;
import java.nio.file.Path;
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

	static {
		// H2 compiles the Java source of the project's triggers (AS $$ ... $$). Its in-memory compiler
		// loads the result with the system class loader, which under `mvn exec:java` holds only
		// Maven's launcher, not H2. Its javac compiler loads with H2's own class loader and works
		// everywhere once H2's jar is on java.class.path (it keeps one class per source: no inner classes).
		System.setProperty("h2.javaSystemCompiler", "false");
		try {
			String jarH2 = Path.of(org.h2.Driver.class.getProtectionDomain().getCodeSource().getLocation().toURI()).toString();
			String caminho = System.getProperty("java.class.path", "");
			if (!caminho.contains(jarH2)) {
				System.setProperty("java.class.path", caminho.isEmpty() ? jarH2 : caminho + File.pathSeparator + jarH2);
			}
		} catch (URISyntaxException e) {
			throw new IllegalStateException(e);
		}
	}

	private Database() {
	}

	public static String url() {
		return Settings.get("meldaria.db.url", "jdbc:h2:./dados/meldaria");
	}

	public static Connection connect() throws SQLException {
		String url = url();
		Connection conexao = DriverManager.getConnection(
				url + ";MODE=Oracle;DEFAULT_NULL_ORDERING=HIGH;DB_CLOSE_DELAY=-1", "sa", "");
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
