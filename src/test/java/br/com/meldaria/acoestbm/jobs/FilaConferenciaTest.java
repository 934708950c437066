/*
 * Checks the job and the test button that confirm notes whose conference is finished. They
 * register the NF-e confirmation manifest in TGFMDELOG, set STATUSNOTA to 'L' and queue mails in
 * TMDFMG. conferida builds each note together with its finished TGFCON2 conference. A TGMTRA row
 * with STATUS 'P' holds a note back. An exception queues an error mail and leaves the notes
 * unconfirmed. The button acts on a fixed note unless a line is selected.
 */
package br.com.meldaria.acoestbm.jobs;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import br.com.meldaria.acoestbm.HostTeste;

/**
 * The conference queue: the job and the test button that confirm notes whose conference is finished,
 * after the NF-e manifest, run through the stand-in host.
 */
class FilaConferenciaTest extends HostTeste {

	private static final String CHAVE = "'23240507123456000155550010000012341000003001'";

	/**
	 * Note {@code nuNota} (NUMNOTA nuNota + 1000) of user 5, with its access key (an SQL literal), not
	 * confirmed, whose conference was finished about {@code horas} hours ago.
	 */
	private static void conferida(int nuNota, String chave, int horas) throws Exception {
		// MERGE keeps users 0 and 5 to one row each when conferida is called more than once. Notes
		// start at STATUSNOTA 'A' with DTENTSAI 30 days back.
		sql("MERGE INTO TSIUSU (CODUSU, NOMEUSU, INTERNO, EMAIL) KEY (CODUSU) VALUES (0, 'SUP', 'senha0', 'sup@empresa.example')",
				"MERGE INTO TSIUSU (CODUSU, NOMEUSU, INTERNO, EMAIL) KEY (CODUSU) VALUES (5, 'CONFERENTE', 'e10adc39', 'conferente@empresa.example')",
				"INSERT INTO TGFCAB (NUNOTA, CODEMP, TIPMOV, STATUSNOTA, NUCONFATUAL, CODUSUINC, NUMNOTA, CHAVENFE, DTENTSAI) VALUES ("
						+ nuNota + ", 1, 'C', 'A', " + nuNota + ", 5, " + (nuNota + 1000) + ", " + chave + ", TRUNC(SYSDATE) - 30)",
				"INSERT INTO TGFITE (NUNOTA, SEQUENCIA, CODPROD, QTDNEG) VALUES (" + nuNota + ", 1, 10, 5)",
				"INSERT INTO TGFITE (NUNOTA, SEQUENCIA, CODPROD, QTDNEG) VALUES (" + nuNota + ", 2, 11, 5)",
				"INSERT INTO TGFCON2 (NUCONF, NUNOTAORIG, STATUS, CODUSUCONF, DHINICONF, DHFINCONF) VALUES (" + nuNota + ", " + nuNota
						+ ", 'F', 5, SYSDATE - 1, SYSDATE - " + horas + " * 0.04)");
	}

	@Test
	void confirmaNotaConferidaComManifestoEAvisaPendenciaNoOrcamento() throws Exception {
		conferida(300, CHAVE, 2);
		conferida(301, "'23240507123456000155550010000012351000003011'", 1);
		// The 'P' transfer holds back note 301. Queue code 41 already exists, so the new mails
		// take 42 and 43.
		sql("INSERT INTO TGMTRA (NUMTRANSF, NUNOTA, TIPO, STATUS) VALUES (1, 301, 'M', 'P')",
				"INSERT INTO TMDFMG (CODFILA, STATUS) VALUES (41, 'Enviado')");
		assertEquals("Job JobConfirmarNotaFilaConferencia concluído", host("job", "JobConfirmarNotaFilaConferencia"));
		// Confirming note 300 also moves its DTENTSAI to today.
		assertEquals("L 1", valor("SELECT STATUSNOTA || ' ' || COUNT(*) FROM TGFCAB WHERE NUNOTA = 300 AND DTENTSAI = TRUNC(SYSDATE) GROUP BY STATUSNOTA"));
		assertEquals(CHAVE + " Confirmacao da Operacao", valor("SELECT '''' || CHAVEACESSO || ''' ' || DESCREVENTO FROM TGFMDELOG WHERE TPEVENTO = '210200'"));
		// Only one manifest is logged in total, and note 301 stays 'A'.
		assertEquals("1 A", valor("SELECT (SELECT COUNT(*) FROM TGFMDELOG) || ' ' || STATUSNOTA FROM TGFCAB WHERE NUNOTA = 301"));
		// The pending notice for 301 takes code 42, ahead of 300's confirmation at 43. Its subject
		// starts with a space, which is why the expected text has two spaces after 42.
		assertEquals("42  Pedido pendente no Orçamento - 301 conferente@empresa.example,mariana.silva@empresa.example,"
				+ "beatriz@empresa.example,rodrigo@empresa.example", valor("SELECT CODFILA || ' ' || ASSUNTO || ' ' || EMAIL FROM TMDFMG WHERE CODFILA = 42"));
		assertEquals("43 Confirmação de NF-e 300 conferente@empresa.example,rodrigo@empresa.example",
				valor("SELECT CODFILA || ' ' || ASSUNTO || ' ' || EMAIL FROM TMDFMG WHERE CODFILA = 43"));
		// The message uses NUMNOTA 1300 and NUNOTA 300.
		assertTrue(valor("SELECT MENSAGEM FROM TMDFMG WHERE CODFILA = 43").startsWith("Confirmação de NF-e 1300 Núm. Único - 300 - Data Confirmação "));
		assertEquals("43", valor("SELECT ULTCOD FROM TGFNUM WHERE ARQUIVO = 'TMDFMG'"));
	}

	@Test
	void naoReenviaManifestoRegistradoNemRepeteAvisoDoDia() throws Exception {
		conferida(300, CHAVE, 2);
		conferida(301, "NULL", 1);
		// A manifest already logged for this key is not sent again, but the note is still
		// confirmed. Note 301 is held back by its pending transfer before its NULL key is used, so
		// no error comes from it here.
		sql("INSERT INTO TGFMDELOG (CHAVEACESSO, TPEVENTO, DESCREVENTO) VALUES (" + CHAVE + ", '210200', 'Confirmacao da Operacao')",
				"INSERT INTO TGMTRA (NUMTRANSF, NUNOTA, TIPO, STATUS) VALUES (1, 301, 'I', 'P')",
				"UPDATE TGFCAB SET AD_DTENVIOEMAIL = TRUNC(SYSDATE) WHERE NUNOTA = 301");
		assertEquals("Job JobConfirmarNotaFilaConferencia concluído", host("job", "JobConfirmarNotaFilaConferencia"));
		assertEquals("L", valor("SELECT STATUSNOTA FROM TGFCAB WHERE NUNOTA = 300"));
		assertEquals("1 Confirmação de NF-e 300", valor("SELECT COUNT(*) || ' ' || MAX(ASSUNTO) FROM TMDFMG"));
	}

	@Test
	void erroNoManifestoAvisaPorEmailEInterrompeAFila() throws Exception {
		conferida(300, CHAVE, 2);
		// Note 310 has a NULL key and finished just now, so the manifest fails with the exception
		// text expected below.
		conferida(310, "NULL", 0);
		assertEquals("Erro: java.lang.Exception: Chave de acesso inválida para o manifesto: null",
				host("job", "JobConfirmarNotaFilaConferencia"));
		assertEquals("Erro no JobConfirmarNotaFilaConferencia conferente@empresa.example,rodrigo@empresa.example",
				valor("SELECT ASSUNTO || ' ' || EMAIL FROM TMDFMG"));
		// Both notes stay 'A', nothing is logged, and 310's DTENTSAI stays in the past. Note 300
		// is therefore not confirmed either.
		assertEquals("A A 0", valor("SELECT A.STATUSNOTA || ' ' || B.STATUSNOTA || ' ' || (SELECT COUNT(*) FROM TGFMDELOG) "
				+ "FROM TGFCAB A, TGFCAB B WHERE A.NUNOTA = 300 AND B.NUNOTA = 310 AND B.DTENTSAI < TRUNC(SYSDATE)"));
	}

	@Test
	void botaoDeTesteConfirmaANotaFixaSoSemPendenciaNoOrcamento() throws Exception {
		// 1047956 is the note the button handles when no other note is selected. An 'S' transfer
		// that is still 'P' blocks it.
		conferida(1047956, CHAVE, 0);
		sql("INSERT INTO TGMTRA (NUMTRANSF, NUNOTA, TIPO, STATUS) VALUES (2, 1047956, 'S', 'P')");
		String acao[] = { "acao", "TesteFilaConferencia", "--linha", "TGFCAB", "NUNOTA=1047956" };
		// The pending note is reported as an MGEModelException. An error mail goes to an alert
		// address, and the note is neither confirmed nor logged.
		assertEquals("Erro: br.com.meldaria.modelcore.MGEModelException: 1047956 A nota esta pendente no Orcamento", host(acao));
		assertEquals("alertas@empresa.example A 0", valor("SELECT EMAIL || ' ' || (SELECT STATUSNOTA FROM TGFCAB) || ' ' "
				+ "|| (SELECT COUNT(*) FROM TGFMDELOG) FROM TMDFMG WHERE ASSUNTO = 'Erro no JobConfirmarNotaFilaConferencia'"));
		sql("UPDATE TGMTRA SET STATUS = 'F'");
		// Once the transfer is 'F', the same call confirms the note and logs its manifest.
		assertEquals("Mensagem: ", host(acao));
		assertEquals("L Confirmacao da Operacao", valor("SELECT STATUSNOTA || ' ' || DESCREVENTO FROM TGFCAB, TGFMDELOG WHERE CHAVEACESSO = CHAVENFE"));
	}

	@Test
	void botaoDeTesteConfirmaANotaSelecionada() throws Exception {
		conferida(300, CHAVE, 0);
		conferida(1047956, "'23240507123456000155550010000012351000003011'", 0);
		// Selecting note 300 makes the button confirm that note and leave the fixed note 1047956
		// at 'A'.
		assertEquals("Mensagem: ", host("acao", "TesteFilaConferencia", "--linha", "TGFCAB", "NUNOTA=300"));
		assertEquals("L A", valor("SELECT A.STATUSNOTA || ' ' || B.STATUSNOTA FROM TGFCAB A, TGFCAB B WHERE A.NUNOTA = 300 AND B.NUNOTA = 1047956"));
	}
}
