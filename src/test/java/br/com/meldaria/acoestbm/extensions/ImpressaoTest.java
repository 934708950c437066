/*
 * Tests reporting and file-export actions: a representative stock report, box labels, an IPI
 * period report as text, PDF and print, a PerdComp fixed-width file, and an HVI fiber-test text
 * file. Setup publishes a per-test temporary print folder in a system property, creates the MGEWEB
 * directory where exported files are read, and seeds company 1 with its movement period, partner
 * 20 and product 10. Printed PDFs are read back through impresso(n), which also asserts how many
 * copies exist.
 */
package br.com.meldaria.acoestbm.extensions;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.lowagie.text.pdf.PdfReader;
import com.lowagie.text.pdf.parser.PdfTextExtractor;

import br.com.meldaria.acoestbm.HostTeste;

/** Printed reports and exported files, run through the stand-in host. */
class ImpressaoTest extends HostTeste {

	/**
	 * Exported files are read from here by name. Unlike the temporary print folder, whatever lands
	 * here persists from one test to the next.
	 */
	private static final Path MGEWEB = Path.of("/home/mgeweb");

	@TempDir
	Path impressoes;

	@BeforeEach
	void pastas() throws Exception {
		System.setProperty("meldaria.impressao.pasta", impressoes.toString());
		Files.createDirectories(MGEWEB);
		sql("INSERT INTO TSIUSU (CODUSU, NOMEUSU) VALUES (5, 'MARIA')",
				"INSERT INTO TSIEMP (CODEMP, CGC, CODEMPMATRIZ, DHMOVINI, DHMOVFIM) VALUES (1, '11222333000181', 1, '01/03/2024', '31/03/2024')",
				"INSERT INTO TGFPAR (CODPARC, CGC_CPF) VALUES (20, '44555666000199')",
				"INSERT INTO TGFPRO (CODPROD, DESCRPROD, AD_DESCR_COMERCIAL) VALUES (10, 'FIO', 'FIO PENTEADO')");
	}

	private static String pdf(Path arquivo) throws Exception {
		// Only page 1 is extracted.
		return new PdfTextExtractor(new PdfReader(Files.readAllBytes(arquivo))).getTextFromPage(1);
	}

	/**
	 * Asserts that exactly n copies exist, then returns the text of the last one in name order.
	 * Calling it after a refused action checks that no new copy appeared.
	 */
	private String impresso(int n) throws Exception {
		try (var arquivos = Files.list(impressoes)) {
			List<Path> lista = arquivos.sorted().toList();
			assertEquals(n, lista.size());
			return pdf(lista.get(n - 1));
		}
	}

	/** Fiscal book entries of company 1: in March (one with no VLRCTB, one with other IPI) and in April. */
	private static void livro() throws Exception {
		// Entries 1, 2 and 4 fall within company 1's movement period, while 3 (number 1300) falls
		// after it. Entry 2 has VLRCTB 0, and entry 4 (number 1250) has OUTRASIPI 5.
		String insert = "INSERT INTO TGFLIV (NUNOTA, CODEMP, CODPARC, NUMNOTA, SERIENOTA, DTDOC, DHMOV, CODCFO, VLRCTB, BASEIPI, VLRIPI, OUTRASIPI) VALUES ";
		sql(insert + "(1, 1, 20, 1234, '1', '05/03/2024', '07/03/2024', 1101, '1234,50', 1000, '100,25', 0)",
				insert + "(2, 1, 20, 1240, '1', '20/03/2024', '21/03/2024', 1100, 0, 500, 50, 0)",
				insert + "(3, 1, 20, 1300, '1', '01/04/2024', '02/04/2024', 1101, 300, 300, 30, 0)",
				insert + "(4, 1, 20, 1250, '1', '22/03/2024', '22/03/2024', 1101, 300, 300, 30, 5)");
	}

	@Test
	void estoqueDoRepresentanteSomaAsFontesEMostraNegativoComoZero() throws Exception {
		// Product 10 has stock 12345 and 3000 − 1000 = 2000 pending on order 900. Product 11 has
		// no stock, 500 pending, and 800 to produce in an open process.
		sql("INSERT INTO TGFPRO (CODPROD, AD_DESCR_COMERCIAL) VALUES (11, 'MALHA JERSEY')",
				"INSERT INTO TGFEST (CODEMP, CODPROD, ESTOQUE) VALUES (1, 10, 12345)",
				"INSERT INTO TGFCAB (NUNOTA, TIPMOV) VALUES (900, 'P')",
				"INSERT INTO TGFITE (NUNOTA, SEQUENCIA, CODPROD, QTDNEG, QTDENTREGUE, PENDENTE) VALUES (900, 1, 10, 3000, 1000, 'S')",
				"INSERT INTO TGFITE (NUNOTA, SEQUENCIA, CODPROD, QTDNEG, QTDENTREGUE, PENDENTE) VALUES (900, 2, 11, 500, 0, 'S')",
				"INSERT INTO TPRIPROC (IDIPROC, STATUSPROC, DHINICIO) VALUES (1, 'A', TRUNC(SYSDATE))",
				"INSERT INTO TPRIPA (IDIPROC, CODPRODPA, QTDPRODUZIR) VALUES (1, 11, 800)");
		assertEquals("Mensagem: ", host("acao", "AcaoImprimirEstoqueRepresentante", "--linha", "TGFPRO", "CODPROD=10",
				"--linha", "TGFPRO", "CODPROD=11", "--usuario", "5"));
		String texto = impresso(1);
		// The extracted text runs the columns together. The figures fit thousands shown with two
		// decimals: 12345 − 2000 = 10345 gives 10.35 in both columns, since nothing of product 10
		// is being produced.
		assertTrue(texto.contains("FIO PENTEADO10.3510.35"), texto);
		// For product 11, 0 − 500 is shown as 0.00, and −500 + 800 = 300 as 0.30.
		assertTrue(texto.contains("MALHA JERSEY0.000.30"), texto);
		assertEquals("Erro: Selecione uma Linha ou Mais" + System.lineSeparator() + "Mensagem: Selecione uma Linha ou Mais",
				host("acao", "AcaoImprimirEstoqueRepresentante"));
	}

	@Test
	void etiquetasSoDeNotaConfirmadaETransmitida() throws Exception {
		// Note 700 is TOP 706, confirmed (L) and transmitted (A), while 702 lacks STATUSNFE.
		// Package 502 has two movement rows on note 700, and 504 has no TPRAVO row.
		sql("INSERT INTO TGFCAB (NUNOTA, CODEMP, CODTIPOPER, STATUSNOTA, STATUSNFE) VALUES (700, 1, 706, 'L', 'A')",
				"INSERT INTO TGFCAB (NUNOTA, CODEMP, CODTIPOPER, STATUSNOTA) VALUES (702, 1, 706, 'L')",
				"INSERT INTO TPRAVO (ID, CODPROD, NROLOTE, PESOLIQ) VALUES (501, 10, 'L-77', '25,40')",
				"INSERT INTO TPRAVO (ID, CODPROD, NROLOTE, PESOLIQ) VALUES (502, 10, 'L-78', 24)",
				"INSERT INTO AD_TPRAVOMOV (ID, SEQUENCIA, NUNOTA, IDSTA) VALUES (501, 2, 700, 4)",
				"INSERT INTO AD_TPRAVOMOV (ID, SEQUENCIA, NUNOTA, IDSTA) VALUES (502, 2, 700, 4)",
				"INSERT INTO AD_TPRAVOMOV (ID, SEQUENCIA, NUNOTA, IDSTA) VALUES (502, 3, 700, 3)",
				"INSERT INTO AD_TPRAVOMOV (ID, SEQUENCIA, NUNOTA, IDSTA) VALUES (504, 2, 702, 4)");
		assertEquals("Mensagem: ", host("acao", "AcaoGerarEtiquetaArgentina", "--linha", "TGFCAB", "NUNOTA=700"));
		// Two copies are expected for note 700, and the second is package 502's label.
		assertTrue(impresso(2).startsWith("Volume 502 - Lote L-78"));
		assertEquals("Mensagem: As etiquetas não podem ser impressas, sem o Número Único ser confirmado antes ou TOP diferente de 706 [ 702 ]",
				host("acao", "AcaoGerarEtiquetaArgentina", "--linha", "TGFCAB", "NUNOTA=702"));
		// After the refusal of 702, the count must still be 2.
		impresso(2);
	}

	@Test
	void relatorioDoPeriodoEmPdfTxtEImpressora() throws Exception {
		livro();
		// A single call is expected to produce the text file, the PDF and one printed copy.
		assertEquals("Mensagem: ", host("acao", "AcaoGerarArquivoTxt", "--linha", "TSIEMP", "CODEMP=1", "--usuario", "5"));
		String txt = Files.readString(MGEWEB.resolve("ApuracaoIPI_1_2024_03_01.txt"));
		// The 1234 line lays out number, series, document date, CFOP and the IPI 100.25 in
		// fixed-width columns.
		assertTrue(txt.contains("1234      1    05/03/2024  1101                   100.25"), txt);
		// 1250 falls in the period and is listed despite its other IPI, while 1300 lies outside
		// the period.
		assertTrue(txt.contains("1250") && !txt.contains("1300"), txt);
		assertTrue(pdf(MGEWEB.resolve("ApuracaoIPI.pdf")).startsWith("IPI empresa 1 de 01/03/2024 a 31/03/2024"));
		assertTrue(impresso(1).contains("1240"));
		// Selecting the same company twice still counts as two rows and is refused.
		assertEquals("Erro: Selecione apenas uma Empresa" + System.lineSeparator() + "Mensagem: Selecione apenas uma Empresa",
				host("acao", "AcaoGerarArquivoTxt", "--linha", "TSIEMP", "CODEMP=1", "--linha", "TSIEMP", "CODEMP=1"));
	}

	@Test
	void arquivoPerdCompComNotasDoPeriodoSemOutrasIpi() throws Exception {
		livro();
		assertEquals("Mensagem: Processo finalizado com sucesso", host("acao", "AcaoGerarArquivoTxtJava", "--linha", "TSIEMP", "CODEMP=1"));
		// Each record is one fixed-width line ending in CRLF. Only 1240 and 1234 appear, in that
		// order; 1250, which has other IPI, is left out. The record is built from the company's
		// CGC written twice, the partner's CGC_CPF, number and series, two dates as day-month-year
		// digits, the CFOP, and three 14-digit amounts in cents. For 1234 these are 1234,50,
		// 100,25 and 100,25; for 1240, whose VLRCTB is 0, they are 500,00, 50,00 and 50,00.
		assertEquals("R1311222333000181              11222333000181445556660001990000012401  2003202421032024"
				+ "1100000000000500000000000000500000000000005000\r\n"
				+ "R1311222333000181              11222333000181445556660001990000012341  0503202407032024"
				+ "1101000000001234500000000001002500000000010025\r\n",
				Files.readString(MGEWEB.resolve("PerdComp_1_01_03_31_03_2024.txt")));
		// With no selected row, the error comes out twice, as Erro and then as Mensagem.
		assertEquals("Erro: Selecione uma Empresa" + System.lineSeparator() + "Mensagem: Selecione uma Empresa",
				host("acao", "AcaoGerarArquivoTxtJava"));
	}

	@Test
	void arquivoPerdCompDeOutroMesNaoSubstituiODeMarco() throws Exception {
		livro();
		// The file is deleted first because the directory outlives each test, so the content
		// checked at the end must come from this test's first run.
		Files.deleteIfExists(MGEWEB.resolve("PerdComp_1_01_03_31_03_2024.txt"));
		host("acao", "AcaoGerarArquivoTxtJava", "--linha", "TSIEMP", "CODEMP=1");
		// The file name carries the period, so a run for the later period writes a separate file
		// and leaves the earlier one as it was.
		sql("UPDATE TSIEMP SET DHMOVINI = '01/05/2024', DHMOVFIM = '31/05/2024' WHERE CODEMP = 1");
		assertEquals("Mensagem: Processo finalizado com sucesso", host("acao", "AcaoGerarArquivoTxtJava", "--linha", "TSIEMP", "CODEMP=1"));
		assertTrue(Files.readString(MGEWEB.resolve("PerdComp_1_01_03_31_03_2024.txt")).contains("0503202407032024"));
	}

	@Test
	void arquivoHviComIndicesEClassificacaoPorFardo() throws Exception {
		String insert = "INSERT INTO AD_HVI_TEST_DATA (ID, ID_IDENTIFIER, GRADE, STRENGTH, MICRONAIRE, LENGTH, UNIFORMITY, RD, B, TRASH_CODE,"
				+ " TRASH_AREA, TRASH_PARTICLE_COUNT, SHORT_FIBER_INDEX, ELONGATION, MATURITY, COLOR_GRADE) VALUES ";
		// Only import 1 carries NF 4455, so bale 11 of import 2 must not appear.
		sql("INSERT INTO AD_IMPORTACAOHVI (ID, IDENTIFICADOR, NF) VALUES (1, 'LOTE-1', 4455)",
				"INSERT INTO AD_IMPORTACAOHVI (ID, IDENTIFICADOR, NF) VALUES (2, 'LOTE-2', 9999)",
				insert + "('10', 1, ' 31-1 ', '30,5', '4,2', '29,10', '82,3', '78,5', '8,9', 2, '0,25', 18, '7,8', '6,1', '0,87', '31-1')",
				insert + "('9', 1, '41-2', 28, '4,6', '30,5', '80,1', 75, '9,5', 3, '0,4', 25, '9,2', '5,5', '0,85', '41-2')",
				insert + "('11', 2, '41-2', 28, '4,6', '27,5', '80,1', 75, '9,5', 3, '0,4', 25, '9,2', '5,5', '0,85', '41-2')");
		assertEquals("Mensagem: Processo finalizado com sucesso", host("acao", "AcaoGerarArquivoTxtHVI", "--param", "NUNOTA=4455"));
		// Bales are ordered numerically, so 9 comes before 10 even though '10' was inserted first.
		// Grade ' 31-1 ' prints trimmed, decimals print with a dot, LENGTH '29,10' prints as 29.1,
		// and each line ends in CRLF.
		assertEquals("Fardo Tipo SCI Tr Area Cnt Len Unf SFI Str Elg Mic Mat Rd +b CSP CG Comercial RC\r\n"
				+ "9 41-2 115 3 0.4 25 30.5 80.1 9.2 28 5.5 4.6 0.85 75 9.5 2112 41-2 41-2.39 0%\r\n"
				+ "10 31-1 135 2 0.25 18 29.1 82.3 7.8 30.5 6.1 4.2 0.87 78.5 8.9 2232 31-1 31-1.37 0%\r\n",
				Files.readString(MGEWEB.resolve("NF_4455.txt")));
		// A NUNOTA with a letter in it is expected to fail, with an error text beginning as shown.
		assertTrue(host("acao", "AcaoGerarArquivoTxtHVI", "--param", "NUNOTA=44A5").startsWith("Erro: Character A is neither"));
	}
}
