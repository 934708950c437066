package br.com.meldaria.acoestbm;

import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeMultipart;

import org.junit.jupiter.api.BeforeEach;

import standin.ServidorEmail;

/** Base of the mail tests: the stand-in mail server's mailboxes are emptied before each test. */
public abstract class EmailTeste extends HostTeste {

	@BeforeEach
	void caixasVazias() throws Exception {
		ServidorEmail.iniciar().purgeEmailFromAllMailboxes();
	}

	/** The mails the server received. */
	protected static MimeMessage[] recebidos() throws Exception {
		return ServidorEmail.iniciar().getReceivedMessages();
	}

	/** The HTML body of a mail sent by the extensions. */
	protected static String corpo(MimeMessage mail) throws Exception {
		return (String) ((MimeMultipart) mail.getContent()).getBodyPart(0).getContent();
	}
}
