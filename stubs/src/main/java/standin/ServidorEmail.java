package standin;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Statement;

import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.ServerSetup;

import br.com.meldaria.acoestbm.util.Configuracao;

/**
 * Stand-in for the mail server the extensions' mail settings point at: GreenMail with SMTP and
 * IMAP on 127.0.0.1, on the ports of the settings email.smtp.porta and email.imap.porta, started
 * once per run. Each start makes the mailboxes of the accounts the run needs: those of
 * AD_EMAILCONTAS (USUARIO, SENHA) and the sending account (email.conta, email.senha). Mail to any
 * other address lands in a mailbox made for that address.
 */
public final class ServidorEmail {

	private static GreenMail servidor;

	private ServidorEmail() {
	}

	/** Starts the server if not yet started, makes the mailboxes and returns the server. */
	public static synchronized GreenMail iniciar() throws Exception {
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
		return servidor;
	}
}
