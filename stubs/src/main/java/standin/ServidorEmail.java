package standin;

import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

import javax.mail.Flags;
import javax.mail.Session;
import javax.mail.internet.MimeMessage;

import com.icegreen.greenmail.store.MailFolder;
import com.icegreen.greenmail.store.StoredMessage;
import com.icegreen.greenmail.user.GreenMailUser;
import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.ServerSetup;

import br.com.meldaria.acoestbm.util.Configuracao;

/**
 * Stand-in for the mail server the extensions' mail settings point at: GreenMail with SMTP and
 * IMAP on 127.0.0.1, on the ports of the settings email.smtp.porta and email.imap.porta, started
 * once per run. Each start makes the mailboxes of the accounts the run needs: those of
 * AD_EMAILCONTAS (USUARIO, SENHA) and the sending account (email.conta, email.senha). Mail to any
 * other address lands in a mailbox made for that address.
 * The mailboxes are kept between runs in the folder of the setting meldaria.email.pasta: one
 * subfolder per address, one .eml file per message, the messages already read in its subfolder
 * lidas/. They are delivered when the server starts and written back by {@link #guardar()}.
 */
public final class ServidorEmail {

	private static final String LIDAS = "lidas";

	private static GreenMail servidor;

	/** The file each message loaded from the folder came from, by address and UID. */
	private static final Map<String, Path> ARQUIVOS = new HashMap<>();

	private ServidorEmail() {
	}

	/** Starts the server if not yet started, makes the mailboxes and returns the server. */
	public static synchronized GreenMail iniciar() throws Exception {
		boolean primeiraVez = servidor == null;
		if (servidor == null) {
			GreenMail novo = new GreenMail(new ServerSetup[] {
					new ServerSetup(Integer.parseInt(Configuracao.get("email.smtp.porta")), "127.0.0.1", ServerSetup.PROTOCOL_SMTP),
					new ServerSetup(Integer.parseInt(Configuracao.get("email.imap.porta")), "127.0.0.1", ServerSetup.PROTOCOL_IMAP) });
			novo.start();
			servidor = novo;
		}
		servidor.setUser(Configuracao.get("email.conta"), Configuracao.get("email.conta"), Configuracao.get("email.senha"));
		try (Connection conexao = Database.connect(); Statement st = conexao.createStatement();
				ResultSet contas = st.executeQuery("SELECT USUARIO, SENHA FROM AD_EMAILCONTAS WHERE USUARIO IS NOT NULL")) {
			while (contas.next()) {
				servidor.setUser(contas.getString(1), contas.getString(1), contas.getString(2));
			}
		}
		if (primeiraVez) {
			carregar();
		}
		return servidor;
	}

	/** Delivers the messages kept in the folder into their addresses' mailboxes; a new address gets one. */
	private static void carregar() throws Exception {
		if (!Files.isDirectory(pasta())) {
			return;
		}
		try (DirectoryStream<Path> caixas = Files.newDirectoryStream(pasta(), Files::isDirectory)) {
			for (Path caixa : caixas) {
				String endereco = caixa.getFileName().toString();
				GreenMailUser usuario = servidor.getManagers().getUserManager().getUserByEmail(endereco);
				MailFolder entrada = caixaDeEntrada(usuario != null ? usuario : servidor.setUser(endereco, endereco));
				entregar(entrada, endereco, caixa, new Flags());
				entregar(entrada, endereco, caixa.resolve(LIDAS), new Flags(Flags.Flag.SEEN));
			}
		}
	}

	/** Delivers each .eml file of the folder into the mailbox, with the flags. */
	private static void entregar(MailFolder entrada, String endereco, Path pasta, Flags flags) throws Exception {
		if (!Files.isDirectory(pasta)) {
			return;
		}
		try (DirectoryStream<Path> arquivos = Files.newDirectoryStream(pasta, "*.eml")) {
			for (Path arquivo : arquivos) {
				try (InputStream dados = Files.newInputStream(arquivo)) {
					MimeMessage mensagem = new MimeMessage(Session.getInstance(new Properties()), dados);
					long uid = entrada.appendMessage(mensagem, flags, new Date(Files.getLastModifiedTime(arquivo).toMillis()));
					ARQUIVOS.put(endereco + "/" + uid, arquivo);
				}
			}
		}
	}

	/**
	 * Writes the mailboxes back to the folder: a message the run received becomes a new file, and a
	 * message read in the run moves to lidas/.
	 */
	public static synchronized void guardar() throws Exception {
		if (servidor == null) {
			return;
		}
		for (GreenMailUser usuario : servidor.getManagers().getUserManager().listUser()) {
			Path caixa = pasta().resolve(usuario.getEmail());
			for (StoredMessage mensagem : caixaDeEntrada(usuario).getMessages()) {
				Path antes = ARQUIVOS.get(usuario.getEmail() + "/" + mensagem.getUid());
				String nome = antes != null ? antes.getFileName().toString()
						: String.format("%tY%<tm%<td-%<tH%<tM%<tS-%d.eml", mensagem.getReceivedDate(), mensagem.getUid());
				Path destino = (mensagem.isSet(Flags.Flag.SEEN) ? caixa.resolve(LIDAS) : caixa).resolve(nome);
				Files.createDirectories(destino.getParent());
				if (antes == null) {
					try (OutputStream saida = Files.newOutputStream(destino)) {
						mensagem.getMimeMessage().writeTo(saida);
					}
				} else if (!antes.equals(destino)) {
					Files.move(antes, destino, StandardCopyOption.REPLACE_EXISTING);
				}
			}
		}
	}

	private static MailFolder caixaDeEntrada(GreenMailUser usuario) throws Exception {
		return servidor.getManagers().getImapHostManager().getInbox(usuario);
	}

	private static Path pasta() {
		return Path.of(Settings.get("meldaria.email.pasta", "emails"));
	}
}
