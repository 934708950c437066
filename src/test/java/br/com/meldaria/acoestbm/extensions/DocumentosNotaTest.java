/*
 * Checks the note-document actions end to end. Setup seeds a user, a carrier partner, load orders,
 * notes with and without NF-e XML, and one moved volume. Each test runs an action through host and
 * then looks at what it left behind. Printed copies are read back as text from the PDFs in the
 * per-test temporary folder that setup publishes in a system property. Mails are read back through
 * recebidos(), and the mail test also reads a generated DANFE under REPORT.
 */
package br.com.meldaria.acoestbm.extensions;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Stream;

import javax.mail.Message;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeMultipart;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.lowagie.text.pdf.PdfReader;
import com.lowagie.text.pdf.parser.PdfTextExtractor;

import br.com.meldaria.acoestbm.EmailTeste;

/** The notes' documents: DANFE prints, label reprints and the DANFE and XML files mailed to the carrier. */
class DocumentosNotaTest extends EmailTeste {

	/**
	 * Setup creates this directory before each test. The mail test later reads note 8501's DANFE
	 * from its nfeProc subfolder.
	 */
	private static final Path REPORT = Path.of("/home/mgeweb/meldariaW_gerenciador_de_pacotes/bin/report");

	/**
	 * JUnit supplies a fresh empty directory for each test, so impressos() only ever sees the
	 * copies made by the current test.
	 */
	@TempDir
	Path impressoes;

	/**
	 * Notes 8500 (load order 77, carrier 40) and 8501, a shipment derived from it, with their NF-e;
	 * 8502 without NF-e; volume 501 moved by 8500. User 5 is logged in.
	 */
	@BeforeEach
	void notas() throws Exception {
		// This is set before any action runs. It stays set in the JVM after the test, and the next
		// setup overwrites it with that test's folder.
		System.setProperty("meldaria.impressao.pasta", impressoes.toString());
		// createDirectories does nothing when the directory already exists, so repeating it in
		// every setup is harmless.
		Files.createDirectories(REPORT);
		// Template for one TGFNFE row. The four arguments fill NUNOTA, the Id suffix, nNF and vNF
		// in that order. For example, 8500, 8500, 7788, "1530.75" gives NF-e 7788 of note 8500,
		// series 1, with total 1530.75. The emitter and recipient names in the XML are what the
		// DANFE text checks look for.
		String nfe = "INSERT INTO TGFNFE (NUNOTA, XMLENVCLI) VALUES (%d, '<nfeProc versao=\"4.00\"><NFe><infNFe Id=\"NFe%d\"><ide>"
				+ "<nNF>%d</nNF><serie>1</serie></ide><emit><xNome>Aurora Tecidos</xNome></emit><dest><xNome>Confecções Sol</xNome>"
				+ "</dest><total><ICMSTot><vNF>%s</vNF></ICMSTot></total></infNFe></NFe></nfeProc>')";
		// Carrier 40 lists two addresses separated by ';', and the mail test expects both as TO
		// recipients. Order 78 points at partner 41, which has no TGFPAR row. Note 8501 has no
		// ORDEMCARGA and reaches order 77 only through its TGFVAR link to item 1 of 8500. Note
		// 8502 has NUMNOTA 0 and no TGFNFE row.
		sql("INSERT INTO TSIUSU (CODUSU, NOMEUSU, INTERNO) VALUES (5, 'MARIA', 'segredo')",
				"INSERT INTO TGFPAR (CODPARC, NOMEPARC, EMAILNFE) VALUES (40, 'TRANSPORTES RAPIDO', 'nfe@rapido.example;fiscal@rapido.example')",
				"INSERT INTO TGFORD (ORDEMCARGA, CODPARCTRANSP) VALUES (77, 40)",
				"INSERT INTO TGFORD (ORDEMCARGA, CODPARCTRANSP) VALUES (78, 41)",
				"INSERT INTO TGFCAB (NUNOTA, NUMNOTA, CODEMP, ORDEMCARGA) VALUES (8500, 7788, 1, 77)",
				"INSERT INTO TGFCAB (NUNOTA, NUMNOTA, CODEMP) VALUES (8501, 7790, 1)",
				"INSERT INTO TGFCAB (NUNOTA, NUMNOTA, CODEMP) VALUES (8502, 0, 1)",
				"INSERT INTO TGFVAR (NUNOTA, SEQUENCIA, NUNOTAORIG, SEQUENCIAORIG) VALUES (8501, 1, 8500, 1)",
				String.format(nfe, 8500, 8500, 7788, "1530.75"), String.format(nfe, 8501, 8501, 7790, "200.00"),
				"INSERT INTO TGFPRO (CODPROD, DESCRPROD) VALUES (10, 'FIO PENTEADO')",
				"INSERT INTO TPRAVO (ID, CODPROD, NROLOTE, PESOLIQ) VALUES (501, 10, 'L-77', '25,40')",
				"INSERT INTO AD_TPRAVOMOV (ID, SEQUENCIA, NUNOTA, IDSTA) VALUES (501, 2, 8500, 4)");
	}

	/**
	 * Reads every page, numbered from 1 up to getNumberOfPages inclusive as PdfReader counts them.
	 * It appends a newline after each page's text, so a one-page file yields its text plus one
	 * trailing newline.
	 */
	private static String pdf(Path arquivo) throws Exception {
		PdfReader leitor = new PdfReader(Files.readAllBytes(arquivo));
		StringBuilder texto = new StringBuilder();
		for (int pagina = 1; pagina <= leitor.getNumberOfPages(); pagina++) {
			texto.append(new PdfTextExtractor(leitor).getTextFromPage(pagina)).append('\n');
		}
		return texto.toString();
	}

	/** The text of each printed copy, in name order. */
	private List<String> impressos() throws Exception {
		List<String> textos = new ArrayList<>();
		// Files.list holds an open directory handle, hence the try-with-resources. Only regular
		// files are read, and sorting the paths gives name order, so tests can pick copies by
		// position.
		try (var arquivos = Files.list(impressoes)) {
			for (Path arquivo : arquivos.filter(Files::isRegularFile).sorted().toList()) {
				textos.add(pdf(arquivo));
			}
		}
		return textos;
	}

	/**
	 * Printing a load is expected to give one separate copy per selected note, with an empty
	 * message.
	 */
	@Test
	void carregamentoImprimeODanfeDeCadaNota() throws Exception {
		assertEquals("Mensagem: ", host("acao", "AcaoImprimirCarregamento", "--linha", "TGFCAB", "NUNOTA=8500",
				"--linha", "TGFCAB", "NUNOTA=8501", "--usuario", "5"));
		List<String> danfes = impressos();
		assertEquals(2, danfes.size());
		assertTrue(danfes.get(0).startsWith("DANFE - NF-e 7788 série 1 (nota 8500)"), danfes.get(0));
		assertTrue(danfes.get(1).contains("NF-e 7790") && danfes.get(1).contains("Valor total: 200.00"), danfes.get(1));
		// Files.list throws if the images folder is absent, so this check also requires that
		// folder to exist. It expects no nfeProc_danfe_ file to be left there after printing.
		try (Stream<Path> imagens = Files.list(Path.of("/home/mgeweb/System/Imagens"))) {
			assertTrue(imagens.noneMatch(xml -> xml.getFileName().toString().startsWith("nfeProc_danfe_")));
		}
		// With no selected row, the error comes out twice, as Erro and then as Mensagem, joined by
		// the platform line separator. Each label is followed by two spaces.
		assertEquals("Erro:  Selecione pelo menos uma nota" + System.lineSeparator() + "Mensagem:  Selecione pelo menos uma nota",
				host("acao", "AcaoImprimirCarregamento", "--usuario", "5"));
	}

	/**
	 * Unlike the load print, this action is expected to put both notes into a single document.
	 */
	@Test
	void notasImpressasNumSoDocumentoDoServicoENotaSemNfeRecusada() throws Exception {
		assertEquals("Mensagem: ", host("acao", "AcaoImprimirNotas", "--linha", "TGFCAB", "NUNOTA=8500",
				"--linha", "TGFCAB", "NUNOTA=8501", "--usuario", "5"));
		List<String> documentos = impressos();
		assertEquals(1, documentos.size());
		assertTrue(documentos.get(0).contains("(nota 8500)") && documentos.get(0).contains("(nota 8501)"), documentos.get(0));
		// Selecting 8502, which has no NF-e, makes the whole call fail, even though 8500 is valid.
		// The count staying at 1 shows that no new document was written.
		assertEquals("Erro: Nota 8502 sem NF-e para imprimir" + System.lineSeparator() + "Mensagem: Nota 8502 sem NF-e para imprimir",
				host("acao", "AcaoImprimirNotas", "--linha", "TGFCAB", "NUNOTA=8500", "--linha", "TGFCAB", "NUNOTA=8502", "--usuario", "5"));
		assertEquals(1, impressos().size());
	}

	@Test
	void reimprimeAEtiquetaDoVolumeSelecionado() throws Exception {
		// The row key gives both ID and SEQUENCIA of the movement. The label text should start
		// with the volume id and the lot taken from TPRAVO.
		assertEquals("Mensagem: ", host("acao", "AcaoReImprimirEtiquetas", "--linha", "AD_TPRAVOMOV", "ID=501", "SEQUENCIA=2", "--usuario", "5"));
		assertTrue(impressos().get(0).startsWith("Volume 501 - Lote L-77"), impressos().get(0));
	}

	@Test
	void danfesEXmlsDaOrdemDeCargaEDasRemessasPorEmailATransportadora() throws Exception {
		// recebidos() is expected to hold one message per TO address: two for carrier 40 here,
		// matching the two-address list.
		assertEquals("Mensagem: E-mail enviado com sucesso!", host("acao", "AcaoEnviarDanfeXMLTransportadora", "--linha", "TGFORD", "ORDEMCARGA=77"));
		MimeMessage mail = recebidos()[0];
		assertEquals(2, recebidos().length);
		assertEquals("TRANSPORTES RAPIDO <nfe@rapido.example>", mail.getRecipients(Message.RecipientType.TO)[0].toString());
		assertEquals(2, mail.getRecipients(Message.RecipientType.TO).length);
		// Body part 0 is skipped by starting at 1. The rest are attachments: XML then PDF of 8500,
		// followed by XML then PDF of the derived shipment 8501, whose names take the _Remessa
		// suffix.
		MimeMultipart partes = (MimeMultipart) mail.getContent();
		List<String> anexos = new ArrayList<>();
		for (int i = 1; i < partes.getCount(); i++) {
			anexos.add(partes.getBodyPart(i).getFileName());
		}
		assertEquals(List.of("8500.xml", "nfeProc_8500.pdf", "8501_Remessa.xml", "nfeProc_8501_Remessa.pdf"), anexos);
		// The shipment's DANFE must also remain on disk, with the recipient name taken from its
		// XML.
		assertTrue(pdf(REPORT.resolve("nfeProc/nfeProc_8501_Remessa.pdf")).contains("Destinatário: Confecções Sol"));
		// Order 78's carrier has no partner row and so no address. The failure must send nothing,
		// so the received count stays at 2.
		assertEquals("Erro: Error: Transportadora sem e-mail cadastrado.",
				host("acao", "AcaoEnviarDanfeXMLTransportadora", "--linha", "TGFORD", "ORDEMCARGA=78"));
		assertEquals(2, recebidos().length);
	}

	@Test
	void cadaTransportadoraRecebeSoOsArquivosDaSuaOrdemDeCarga() throws Exception {
		// Adds carrier 42 with a single address, order 79, and note 8503, whose minimal XML holds
		// only the Id and the number.
		sql("INSERT INTO TGFPAR (CODPARC, NOMEPARC, EMAILNFE) VALUES (42, 'TRANSPORTES NORTE', 'nfe@norte.example')",
				"INSERT INTO TGFORD (ORDEMCARGA, CODPARCTRANSP) VALUES (79, 42)",
				"INSERT INTO TGFCAB (NUNOTA, NUMNOTA, CODEMP, ORDEMCARGA) VALUES (8503, 7791, 1, 79)",
				"INSERT INTO TGFNFE (NUNOTA, XMLENVCLI) VALUES (8503, '<nfeProc><NFe><infNFe Id=\"NFe8503\"><ide><nNF>7791</nNF></ide></infNFe></NFe></nfeProc>')");
		// Two orders in one call are expected to send separate mails, each with only its own
		// order's files.
		assertEquals("Mensagem: E-mail enviado com sucesso!", host("acao", "AcaoEnviarDanfeXMLTransportadora",
				"--linha", "TGFORD", "ORDEMCARGA=77", "--linha", "TGFORD", "ORDEMCARGA=79"));
		List<String> anexos = new ArrayList<>();
		for (MimeMessage mail : recebidos()) {
			MimeMultipart partes = (MimeMultipart) mail.getContent();
			// Each entry records the first TO address, the first attachment and the last
			// attachment. Order 77 appears twice because carrier 40 has two addresses, and its
			// last file is still the 8501 shipment PDF.
			anexos.add(mail.getRecipients(Message.RecipientType.TO)[0] + " " + partes.getBodyPart(1).getFileName()
					+ " " + partes.getBodyPart(partes.getCount() - 1).getFileName());
		}
		assertEquals(List.of("TRANSPORTES RAPIDO <nfe@rapido.example> 8500.xml nfeProc_8501_Remessa.pdf",
				"TRANSPORTES RAPIDO <nfe@rapido.example> 8500.xml nfeProc_8501_Remessa.pdf",
				"TRANSPORTES NORTE <nfe@norte.example> 8503.xml nfeProc_8503.pdf"), anexos);
	}
}
