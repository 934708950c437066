/*
 * Checks that the inbox download reads the active AD_EMAILCONTAS accounts, saves attachments and
 * reports a count per account, whether it runs as the scheduled job or from the buttons. Each test
 * first calls contas, which seeds three accounts, starts the local GreenMail server and sends
 * mail. The test then runs the job or an action through host and compares its output text and the
 * saved file. Because the second account's host is a parameter, one test can make that account
 * unreachable.
 */
package br.com.meldaria.acoestbm.jobs;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.icegreen.greenmail.util.GreenMailUtil;
import com.icegreen.greenmail.util.ServerSetup;

import br.com.meldaria.acoestbm.EmailTeste;
import standin.ServidorEmail;

/** Downloading the inboxes of the AD_EMAILCONTAS accounts: the buttons and the job. */
class CaixaEmailTest extends EmailTeste {

	@TempDir
	Path anexos;

	/** Two active accounts and an inactive one; a mail with an XML attached waits in the first. */
	private void contas(String hostCompras) throws Exception {
		// Setting this before host runs sends saved attachments to the JUnit temp directory, so
		// every test starts with an empty folder.
		System.setProperty("email.anexos.pasta", anexos.toString());
		sql("INSERT INTO AD_EMAILCONTAS (USUARIO, SENHA, HOST, ATIVO) VALUES ('fiscal@empresa.example', 's1', '127.0.0.1', 'S')",
				"INSERT INTO AD_EMAILCONTAS (USUARIO, SENHA, HOST, ATIVO) VALUES ('compras@empresa.example', 's2', '" + hostCompras + "', 'S')",
				"INSERT INTO AD_EMAILCONTAS (USUARIO, SENHA, HOST, ATIVO) VALUES ('antiga@empresa.example', 's3', '127.0.0.1', NULL)");
		// The inactive account also gets a mail, yet no report lists it, so accounts whose ATIVO
		// is not 'S' are skipped.
		ServerSetup smtp = ServidorEmail.iniciar().getSmtp().getServerSetup();
		GreenMailUtil.sendAttachmentEmail("fiscal@empresa.example", "fornecedor@fora.example", "NF-e 123", "segue",
				"<nfeProc/>".getBytes(), "text/xml", "nfe123.xml", "NF-e", smtp);
		GreenMailUtil.sendTextEmail("antiga@empresa.example", "fornecedor@fora.example", "Antiga", "x", smtp);
	}

	@Test
	void jobSalvaAnexosEMarcaLidos() throws Exception {
		// The job and the action run in sequence against the same mailbox, and the action then
		// reports 0 for the first account, so the job's download is not fetched a second time.
		contas("127.0.0.1");
		assertEquals("Job JobDownloadEmailContas concluído", host("job", "JobDownloadEmailContas"));
		assertEquals("<nfeProc/>", Files.readString(anexos.resolve("nfe123.xml")));
		// The action is started with a selected TGFCAB line, so that row has to exist before the
		// call.
		sql("INSERT INTO TGFCAB (NUNOTA) VALUES (1)");
		assertEquals("Mensagem: fiscal@empresa.example: 0 e-mail(s) baixado(s). compras@empresa.example: 0 e-mail(s) baixado(s). ",
				host("acao", "AcaoDownloadEmailContas", "--linha", "TGFCAB", "NUNOTA=1"));
	}

	@Test
	void botaoBaixaContasAtivas() throws Exception {
		contas("127.0.0.1");
		// The report lists the accounts in insertion order, each with its count, subject and
		// attachment name, and ends with the success text.
		assertEquals("Mensagem: fiscal@empresa.example: 1 e-mail(s) baixado(s) | NF-e 123 (nfe123.xml). "
				+ "compras@empresa.example: 0 e-mail(s) baixado(s). Email baixado com sucesso!!! ", host("acao", "AcaoBaixarEmail"));
		assertTrue(Files.exists(anexos.resolve("nfe123.xml")));
	}

	@Test
	void botaoMostraContaInalcancavelComOQueJaBaixou() throws Exception {
		contas("127.0.0.9");
		String saida = host("acao", "AcaoBaixarEmail");
		assertTrue(saida.startsWith("Erro: com.sun.mail.util.MailConnectException: Couldn't connect to host, port: 127.0.0.9"), saida);
		// The error output still carries the first account's result, prefixed by " - ", so the
		// work done before the failure is reported.
		assertTrue(saida.contains(" - fiscal@empresa.example: 1 e-mail(s) baixado(s) | NF-e 123 (nfe123.xml). "), saida);
	}
}
