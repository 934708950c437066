package br.com.meldaria.acoestbm.entity;

import br.com.meldaria.acoestbm.util.Configuracao;

import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import javax.mail.Flags;
import javax.mail.Folder;
import javax.mail.Message;
import javax.mail.MessagingException;
import javax.mail.Multipart;
import javax.mail.Part;
import javax.mail.Session;
import javax.mail.Store;
import javax.mail.search.FlagTerm;

/**
 * Download of a mail account's inbox through IMAP (port: setting email.imap.porta). The attachments
 * of each unread message are saved to the folder of the setting email.anexos.pasta.
 */
public class Email {

	/**
	 * Downloads the unread messages of the account's inbox, saves their attachments and marks them
	 * read, so the next run does not take them again; appends to {@code mensagem} what it
	 * downloaded.
	 */
	public static void downloadCaixaEmailEntrada(String host, String user, String password, StringBuffer mensagem)
			throws MessagingException, IOException {
		Properties propriedades = new Properties();
		propriedades.put("mail.imap.port", Configuracao.get("email.imap.porta"));
		Store store = Session.getInstance(propriedades).getStore("imap");
		store.connect(host, user, password);
		try {
			Folder caixa = store.getFolder("INBOX");
			caixa.open(Folder.READ_WRITE);
			Message[] novas = caixa.search(new FlagTerm(new Flags(Flags.Flag.SEEN), false));
			mensagem.append(user).append(": ").append(novas.length).append(" e-mail(s) baixado(s)");
			Path pasta = Path.of(Configuracao.get("email.anexos.pasta"));
			for (Message email : novas) {
				List<String> anexos = new ArrayList<>();
				salvarAnexos(email, pasta, anexos);
				email.setFlag(Flags.Flag.SEEN, true);
				mensagem.append(" | ").append(email.getSubject());
				if (!anexos.isEmpty()) {
					mensagem.append(" (").append(String.join(", ", anexos)).append(")");
				}
			}
			mensagem.append(". ");
			caixa.close(false);
		} finally {
			store.close();
		}
	}

	/** Saves each part of the message that is a named file, under its own name. */
	private static void salvarAnexos(Part parte, Path pasta, List<String> anexos) throws MessagingException, IOException {
		if (parte.isMimeType("multipart/*")) {
			Multipart partes = (Multipart) parte.getContent();
			for (int i = 0; i < partes.getCount(); i++) {
				salvarAnexos(partes.getBodyPart(i), pasta, anexos);
			}
		} else if (parte.getFileName() != null) {
			String nome = Path.of(parte.getFileName()).getFileName().toString();
			Files.createDirectories(pasta);
			try (InputStream dados = parte.getInputStream()) {
				Files.copy(dados, pasta.resolve(nome), StandardCopyOption.REPLACE_EXISTING);
			}
			anexos.add(nome);
		}
	}
}
