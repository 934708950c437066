package br.com.meldaria.acoestbm.util;

import java.io.File;
import java.io.IOException;
import java.io.StringReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.text.SimpleDateFormat;
import java.util.Date;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

/**
 * XML files of the NF-e and the import declaration (DI): reading and saving them, looking up a tag
 * or value, the DI's number, date and number formats, and a plain log file for the jobs.
 */
public class XMLUtil {

	/** The whole file as text. */
	public static String lerXML(String arquivo) throws IOException {
		return Files.readString(Path.of(arquivo), StandardCharsets.UTF_8);
	}

	/** Writes the XML to the file, creating its folder when missing. */
	public static void saveXml(String xml, String diretorio, String arquivo) throws IOException {
		Files.createDirectories(Path.of(diretorio));
		Files.writeString(Path.of(arquivo), xml, StandardCharsets.UTF_8);
	}

	/** The name of the document's root element, e.g. "nfeProc". */
	public static String retornaTagRaizXml(String xml) throws Exception {
		return parser().parse(new InputSource(new StringReader(xml))).getDocumentElement().getTagName();
	}

	/**
	 * The value named {@code atributo} in the first {@code tag} element of the file: its attribute
	 * of that name, else the text of its first child element of that name; "" when absent.
	 */
	public static String retornaAtributoXml(File arquivo, String tag, String atributo) throws Exception {
		Document documento = parser().parse(arquivo);
		NodeList elementos = documento.getElementsByTagName(tag);
		if (elementos.getLength() == 0) {
			return "";
		}
		Element elemento = (Element) elementos.item(0);
		if (elemento.hasAttribute(atributo)) {
			return elemento.getAttribute(atributo);
		}
		NodeList filhos = elemento.getElementsByTagName(atributo);
		return filhos.getLength() == 0 ? "" : filhos.item(0).getTextContent();
	}

	/** The DI number as it is written: "2114907480" becomes "21/1490748-0". */
	public static String formatNumeroDI(String numero) {
		if (numero == null || numero.length() != 10) {
			return numero;
		}
		return numero.substring(0, 2) + "/" + numero.substring(2, 9) + "-" + numero.substring(9);
	}

	/** A DI date (yyyyMMdd) as dd/MM/yyyy; empty or absent stays as it is. */
	public static String formatDataBR(String data) throws java.text.ParseException {
		if (data == null || data.trim().isEmpty()) {
			return data;
		}
		Date dia = new SimpleDateFormat("yyyyMMdd").parse(data.trim());
		return new SimpleDateFormat("dd/MM/yyyy").format(dia);
	}

	/**
	 * A DI amount, written as digits with {@code decimais} implied decimal places, as a decimal
	 * with a comma: "000000000020567" with 2 becomes "205,67".
	 */
	public static String formatNumero(String numero, int decimais) {
		if (numero == null || numero.trim().isEmpty()) {
			return numero;
		}
		return new java.math.BigDecimal(numero.trim()).movePointLeft(decimais).toPlainString().replace(".", ",");
	}

	public static void deletarLog() throws IOException {
		Files.deleteIfExists(arquivoLog());
	}

	/** Appends one line to the log file. */
	public static void inserirLog(String texto) throws IOException {
		Path log = arquivoLog();
		if (log.getParent() != null) {
			Files.createDirectories(log.getParent());
		}
		Files.writeString(log, texto + System.lineSeparator(), StandardCharsets.UTF_8, StandardOpenOption.CREATE,
				StandardOpenOption.APPEND);
	}

	private static Path arquivoLog() {
		return Path.of(Configuracao.get("log.arquivo"));
	}

	private static DocumentBuilder parser() throws Exception {
		DocumentBuilderFactory fabrica = DocumentBuilderFactory.newInstance();
		fabrica.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
		return fabrica.newDocumentBuilder();
	}
}
