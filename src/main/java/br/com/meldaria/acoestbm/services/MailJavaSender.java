/*
 * Turns a MailJava into a multipart message, with the HTML body first and then each listed file,
 * and sends it over authenticated SMTP. The server and account are read from Configuracao on every
 * call.
 */
package br.com.meldaria.acoestbm.services;

import br.com.meldaria.acoestbm.model.MailJava;
import br.com.meldaria.acoestbm.util.Configuracao;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.util.Map;
import java.util.Properties;

import javax.activation.DataHandler;
import javax.activation.FileDataSource;
import javax.mail.Message;
import javax.mail.MessagingException;
import javax.mail.Session;
import javax.mail.Transport;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeBodyPart;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeMultipart;

/**
 * Sends a {@link MailJava} through SMTP. The server, its port and the sending account (address and
 * password) are the settings email.smtp.host, email.smtp.porta, email.conta and email.senha.
 */
public class MailJavaSender {

	/** Sends the mail from the sending account: HTML body, each file attached. */
	public void senderMail(MailJava mail) throws UnsupportedEncodingException, MessagingException {
		Properties propriedades = new Properties();
		propriedades.put("mail.smtp.host", Configuracao.get("email.smtp.host"));
		propriedades.put("mail.smtp.port", Configuracao.get("email.smtp.porta"));
		// With auth on, the SMTP transport logs in using the account and password passed to
		// Transport.send below.
		propriedades.put("mail.smtp.auth", "true");
		String conta = Configuracao.get("email.conta");

		MimeMessage mensagem = new MimeMessage(Session.getInstance(propriedades));
		mensagem.setFrom(new InternetAddress(conta));
		for (Map.Entry<String, String> destino : mail.getToMailsUsers().entrySet()) {
			// Each map value is the display name, encoded as UTF-8 so accented names survive.
			mensagem.addRecipient(Message.RecipientType.TO, new InternetAddress(destino.getKey(), destino.getValue(), "UTF-8"));
		}
		if (mail.getMailReplyUser() != null) {
			// InternetAddress.parse accepts a comma-separated list, so several reply-to addresses
			// are allowed; null leaves the field unset.
			mensagem.setReplyTo(InternetAddress.parse(mail.getMailReplyUser()));
		}
		mensagem.setSubject(mail.getSubjectMail(), "UTF-8");

		MimeMultipart partes = new MimeMultipart();
		MimeBodyPart corpo = new MimeBodyPart();
		corpo.setContent(mail.getBodyMail(), "text/html; charset=UTF-8");
		partes.addBodyPart(corpo);
		for (String arquivo : mail.getFileMails()) {
			MimeBodyPart anexo = new MimeBodyPart();
			anexo.setDataHandler(new DataHandler(new FileDataSource(arquivo)));
			// Only the file name is shown, not its path: /tmp/relatorio.pdf appears as
			// relatorio.pdf.
			anexo.setFileName(new File(arquivo).getName());
			partes.addBodyPart(anexo);
		}
		mensagem.setContent(partes);
		Transport.send(mensagem, conta, Configuracao.get("email.senha"));
	}
}
