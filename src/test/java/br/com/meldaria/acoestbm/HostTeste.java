package br.com.meldaria.acoestbm;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.net.ServerSocket;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.jupiter.api.BeforeEach;

import standin.Database;
import standin.Host;

/**
 * Base of the tests: each test gets a new stand-in database, puts in its rows, runs a class through
 * the stand-in host's start and reads the result back.
 */
public abstract class HostTeste {

	private static final AtomicInteger BANCOS = new AtomicInteger();

	static {
		// the stand-in mail server, started once per test run, on free ports
		System.setProperty("email.smtp.porta", portaLivre());
		System.setProperty("email.imap.porta", portaLivre());
		System.setProperty("meldaria.email.pasta", "target/caixas");
	}

	@BeforeEach
	void novoBanco() {
		System.setProperty("meldaria.servico.porta", "0");
		System.setProperty("meldaria.db.url", "jdbc:h2:mem:teste" + BANCOS.incrementAndGet());
	}

	protected static void sql(String... comandos) throws Exception {
		try (Connection conexao = Database.connect(); Statement st = conexao.createStatement()) {
			for (String comando : comandos) {
				st.execute(comando);
			}
		}
	}

	/** The first column of the first row, as text; null when there is no row. */
	protected static String valor(String consulta) throws Exception {
		try (Connection conexao = Database.connect(); Statement st = conexao.createStatement();
				ResultSet rs = st.executeQuery(consulta)) {
			return rs.next() ? rs.getString(1) : null;
		}
	}

	protected static String host(String... args) {
		return Host.executar(args);
	}

	private static String portaLivre() {
		try (ServerSocket socket = new ServerSocket(0)) {
			return String.valueOf(socket.getLocalPort());
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
	}
}
