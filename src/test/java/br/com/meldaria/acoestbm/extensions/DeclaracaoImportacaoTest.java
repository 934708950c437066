/*
 * Exercises reading the import-declaration XML attached to shipment 7. The setup points attachment
 * 1 at the test resource by absolute path and seeds the shipment's two items with the supplier's
 * own descriptions. The action fills the shipment header, a DI row, an II row for the matched
 * item, and payments with matching expenses. It stops before writing anything when the port of
 * discharge in the file is not registered.
 */
package br.com.meldaria.acoestbm.extensions;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.nio.file.Path;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import br.com.meldaria.acoestbm.HostTeste;

/** The import declaration (DI) button, reading the attachment's XML file, run through the stand-in host. */
class DeclaracaoImportacaoTest extends HostTeste {

	@BeforeEach
	void embarque() throws Exception {
		// The path is made absolute so the file resolves whatever the working directory.
		sql("INSERT INTO AD_EMBIMP (CODEMBIMP, CODPARCFORN) VALUES (7, 300)",
				"INSERT INTO AD_EMBIMPANEXOS (CODEMBIMP, CODEMBIMPANEXOS, DESCRICAO, ARQUIVOS) VALUES (7, 1, 'DI', '"
						+ Path.of("src/test/resources/di.xml").toAbsolutePath() + "')",
				"INSERT INTO AD_EMBIMPITENS (CODEMBIMPITENS, CODEMBIMP, SEQUENCIA, CODPROD) VALUES (1, 7, 1, 50)",
				"INSERT INTO AD_EMBIMPITENS (CODEMBIMPITENS, CODEMBIMP, SEQUENCIA, CODPROD) VALUES (2, 7, 2, 51)",
				"INSERT INTO TGFPAP (CODPARC, CODPROD, AD_DESCRPROPARCCOMP) VALUES (300, 50, 'Maquina para bobinar fio (enrolar o fio) modelo B2 - 220V')",
				"INSERT INTO TGFPAP (CODPARC, CODPROD, AD_DESCRPROPARCCOMP) VALUES (300, 51, 'Cones de papel')");
	}

	/**
	 * Selects attachment 1 of shipment 7 by its two key columns.
	 */
	private static String ler() {
		return host("acao", "AcaoLerArquivoXmlDi", "--linha", "AD_EMBIMPANEXOS", "CODEMBIMP=7", "CODEMBIMPANEXOS=1");
	}

	@Test
	void gravaDiItensPagamentosECabecalhoDoArquivoAnexado() throws Exception {
		// Registers the port under the Siscomex code the file refers to, so the action can resolve
		// it.
		sql("INSERT INTO AD_EMBPORTO (CODEMBPORTO, CODUF, CODUFSISCOMEX, NOMEPORTO) VALUES (4, 6, 317900, 'PORTO DE FORTALEZA')");
		assertEquals("Mensagem: Pocesso finalizado com sucesso", ler());
		// Header fields come from the file, with the port resolved to code 4.
		assertEquals("1 FOB 21/1490748-0 4 Processo IMP07  frete prepaid 14/07/2021 INV-2107 CE 1421050001234 MSCU7788",
				valor("SELECT VIATRANSP || ' ' || INCOTERMS || ' ' || NUMDI || ' ' || CODPORTODESEMB || ' ' || OBSERVACAODI "
						+ "|| ' ' || DTDI || ' ' || NROFATURA || ' ' || CEMERCANTE || ' ' || NROBLHAWB FROM AD_EMBIMP"));
		// The DI row takes the port name and its state code 6 from the registered port.
		assertEquals("1 21/1490748-0 14/07/2021 PORTO DE FORTALEZA 6 16/07/2021 300 1", valor("SELECT SEQDI || ' ' || "
				+ "NRODOCUMENTO || ' ' || DTREGISTRO || ' ' || LOCDESEMBARACO || ' ' || CODUFDESEMB || ' ' || DTDESEMBARACO "
				+ "|| ' ' || CODEXPORTADOR || ' ' || VIATRANSP FROM AD_EMBIMPDI"));
		// Only item 1 gets an II row here, with its Siscomex description, tax base and tax value.
		assertEquals("1 Maquina para bobinar fio (enrolar o fio) modelo B2 8501,57 1190,22", valor("SELECT ITE.CODEMBIMPITENS "
				+ "|| ' ' || ITE.PRODUTOSISCOMEX || ' ' || II.BASEIMPOSTO || ' ' || II.VLRIMPOSTO FROM AD_EMBIMPITENS ITE "
				+ "JOIN AD_EMBIMPITENSII II ON II.CODEMBIMPITENS = ITE.CODEMBIMPITENS"));
		// Each payment, tax codes 0086 and 5602, also has an expense row with the same code and
		// value.
		assertEquals("0086 1190,22 14/07/2021 1 123456; 5602 176,5 14/07/2021 1 123456", valor("SELECT LISTAGG(P.TIPOIMPOSTO "
				+ "|| ' ' || P.VLRPAGAMENTO || ' ' || P.DTPAGAMENTO || ' ' || P.BANCO || ' ' || P.CONTA, '; ') WITHIN GROUP "
				+ "(ORDER BY P.TIPOIMPOSTO) FROM AD_EMBIMPPAGAMENTOS P JOIN AD_EMBIMPDESPESAS D ON D.TIPOIMPOSTO = P.TIPOIMPOSTO "
				+ "AND D.VLRPAGAMENTO = P.VLRPAGAMENTO"));
		// Reading the file a second time succeeds again.
		assertEquals("Mensagem: Pocesso finalizado com sucesso", ler());
		// Counts are unchanged after the second read, so rows are not duplicated.
		assertEquals("2 2 1", valor("SELECT (SELECT COUNT(*) FROM AD_EMBIMPPAGAMENTOS) || ' ' || (SELECT COUNT(*) FROM "
				+ "AD_EMBIMPDESPESAS) || ' ' || (SELECT COUNT(*) FROM AD_EMBIMPITENSII)"));
	}

	@Test
	void portoNaoCadastradoParaAntesDeGravar() throws Exception {
		// With no port registered the action fails, quoting the code as it appears in the file.
		assertEquals("Erro: Porto de destino, não cadastrado 0317900 - null", ler());
		// Neither the DI row nor the header's DI number was written.
		assertEquals("0 null", valor("SELECT (SELECT COUNT(*) FROM AD_EMBIMPDI) || ' ' || NVL(NUMDI, 'null') FROM AD_EMBIMP"));
	}
}
