/*
 * Exercises the correction-letter action on load 5, whose carrier is partner 900. The setup seeds
 * that partner's address chain (street, street type, district, city, state) and notes 101 to 104.
 * Each test runs the action through corrigir and then reads the XML stored per note in TGFNFE.
 * Notes on the load whose carrier differs from 900 get a letter naming partner 900. Note 104 also
 * gets one: it is not on the load but is the NUREM of note 103.
 */
package br.com.meldaria.acoestbm.extensions;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import br.com.meldaria.acoestbm.HostTeste;

/** The correction letter (CC-e) of a load's notes with another carrier, run through the stand-in host. */
class CartaCorrecaoTest extends HostTeste {

	/**
	 * Expected carrier text: the accented name and street are written without accents, street type
	 * AV is expanded through TFPLGR, and the state comes from TSIUFS via the city's code 6.
	 */
	private static final String TRANSPORTADORA = "Transportadora: TRANSPORTES SAO JOSE LTDA - AVENIDA DOM LUIS, 120 - "
			+ "Bairro: ALDEOTA - Cidade-UF: FORTALEZA-CE - Cnpj: 07123456000155 - Inscricao Estadual: 061234567";

	@BeforeEach
	void carga() throws Exception {
		// Note 102 already has carrier 900, so it needs no letter; note 101 already holds a first
		// correction event.
		sql("INSERT INTO TSIUSU (CODUSU, NOMEUSU, INTERNO) VALUES (0, 'SUP', 'senha')",
				"INSERT INTO TGFORD (ORDEMCARGA, CODPARCTRANSP) VALUES (5, 900)",
				"INSERT INTO TGFPAR (CODPARC, RAZAOSOCIAL, NUMEND, CGC_CPF, IDENTINSCESTAD, CODEND, CODBAI, CODCID) "
						+ "VALUES (900, 'TRANSPORTES SÃO JOSÉ LTDA', '120', '07123456000155', '061234567', 10, 20, 30)",
				"INSERT INTO TSIEND (CODEND, CODLOGRADOURO, NOMEEND) VALUES (10, 'AV', 'DOM LUÍS')",
				"INSERT INTO TFPLGR (CODLOGRADOURO, DESCRLOGRADOURO) VALUES ('AV', 'AVENIDA')",
				"INSERT INTO TSIBAI (CODBAI, NOMEBAI) VALUES (20, 'ALDEOTA')",
				"INSERT INTO TSICID (CODCID, NOMECID, UF) VALUES (30, 'FORTALEZA', 6)",
				"INSERT INTO TSIUFS (CODUF, UF) VALUES (6, 'CE')",
				"INSERT INTO TGFCAB (NUNOTA, ORDEMCARGA, CODPARCTRANSP, STATUSNFE, CHAVENFE) VALUES (101, 5, 800, 'A', '2321101')",
				"INSERT INTO TGFCAB (NUNOTA, ORDEMCARGA, CODPARCTRANSP, STATUSNFE, CHAVENFE) VALUES (102, 5, 900, 'A', '2321102')",
				"INSERT INTO TGFCAB (NUNOTA, ORDEMCARGA, CODPARCTRANSP, STATUSNFE, CHAVENFE, NUREM) VALUES (103, 5, 800, 'A', '2321103', 104)",
				"INSERT INTO TGFCAB (NUNOTA, CODPARCTRANSP, STATUSNFE, CHAVENFE) VALUES (104, 800, 'A', '2321104')",
				"INSERT INTO TGFNFE (NUNOTA, XMLENVCARTA) VALUES (101, '<evento><infEvento><nSeqEvento>1</nSeqEvento>"
						+ "<detEvento><xCorrecao>Peso bruto: 1.250 kg</xCorrecao></detEvento></infEvento></evento>')");
	}

	/**
	 * TEXTO_CORRECAO is passed empty, so the letter text comes only from the carrier data and any
	 * earlier correction.
	 */
	private static String corrigir(String tipo) {
		return host("acao", "AcaoGerarCartaCorrecao", "--linha", "TGFORD", "ORDEMCARGA=5", "--param", "TIPO_CORRECAO=" + tipo,
				"--param", "TEXTO_CORRECAO=");
	}

	private static void carta(int nuNota, int sequencia, String correcao) throws Exception {
		String xml = valor("SELECT XMLENVCARTA FROM TGFNFE WHERE NUNOTA = " + nuNota);
		// Both the sequence and the correction text must appear; the XML itself is passed as the
		// failure message.
		assertTrue(xml.contains("<nSeqEvento>" + sequencia + "</nSeqEvento>") && xml.contains("<xCorrecao>" + correcao + "</xCorrecao>"), xml);
	}

	@Test
	void enviaCartaDasNotasERemessasComOutraTransportadora() throws Exception {
		assertEquals("Mensagem: CartaCorreção[Núm. Único, 101, 103, 104]Ordem de Carga = 5 - 3 Notas", corrigir("1"));
		// Note 101 had event 1, so its new letter is event 2 and keeps the earlier correction
		// ahead of the carrier text.
		carta(101, 2, "Peso bruto: 1.250 kg - " + TRANSPORTADORA);
		// Notes without an earlier letter start at event 1.
		carta(103, 1, TRANSPORTADORA);
		carta(104, 1, TRANSPORTADORA);
		// No TGFNFE row is created for note 102.
		assertNull(valor("SELECT NUNOTA FROM TGFNFE WHERE NUNOTA = 102"));
	}

	@Test
	void recusaTextoJaEnviadoNotaSemNfeEOutroTipo() throws Exception {
		// Correction type 2 selects no notes.
		assertEquals("Mensagem: CartaCorreção[Núm. Único]Ordem de Carga = 5 - 0 Notas", corrigir("2"));
		sql("UPDATE TGFCAB SET STATUSNFE = NULL WHERE NUNOTA = 104");
		// With note 104 lacking an authorized NF-e, the action reports that note instead of the
		// count.
		assertEquals("Mensagem: Nota 104 sem NF-e autorizada: carta de correção não enviada", corrigir("1"));
		// The repeat call is refused because the letter text for note 101 was already sent.
		assertEquals("Mensagem: Texto da Carta de Correção já enviado - 101", corrigir("1"));
	}
}
