/*
 * Exercises the automatic write-off actions on finance titles. Each test seeds one user, operation
 * type 1100, bank accounts 5 and 12, and two titles of note number 441. Title 1 is a receivable of
 * company 1 on account 5; title 2 is a payable of company 6 on account 12. The advance-payment
 * action works on one selected title and takes cash and bank account parameters. The TBM action
 * pairs titles whose notes share an NF-e key, so tests that use it must first call notas.
 */
package br.com.meldaria.acoestbm.extensions;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import br.com.meldaria.acoestbm.HostTeste;

/** The title write-off buttons, served by the finance services, run through the stand-in host. */
class BaixaTitulosTest extends HostTeste {

	@BeforeEach
	void contas() throws Exception {
		// Both titles are worth 310,20 but point in opposite directions (RECDESP 1 and -1), so
		// their bank movements carry opposite signs.
		sql("INSERT INTO TSIUSU (CODUSU, NOMEUSU, INTERNO) VALUES (0, 'SUP', 'senha')",
				"INSERT INTO TGFTOP (CODTIPOPER, DHALTER) VALUES (1100, '01/03/2024')",
				"INSERT INTO TSICTA (CODCTABCOINT) VALUES (5)", "INSERT INTO TSICTA (CODCTABCOINT) VALUES (12)",
				"INSERT INTO TGFFIN (NUFIN, CODEMP, NUMNOTA, NUNOTA, RECDESP, VLRDESDOB, CODCTABCOINT) VALUES (1, 1, 441, 10, 1, '310,20', 5)",
				"INSERT INTO TGFFIN (NUFIN, CODEMP, NUMNOTA, NUNOTA, RECDESP, VLRDESDOB, CODCTABCOINT) VALUES (2, 6, 441, 11, -1, '310,20', 12)");
	}

	/**
	 * Runs the advance write-off on title 1 with extra arguments appended after the fixed action
	 * and row selection; for example, two --param pairs give a nine-element argument array.
	 */
	private static String antecipado(String... params) {
		String[] base = { "acao", "AcaoAutomatizarBaixaDePedidosAntecipados", "--linha", "TGFFIN", "NUFIN=1" };
		String[] args = java.util.Arrays.copyOf(base, base.length + params.length);
		System.arraycopy(params, 0, args, base.length, params.length);
		return host(args);
	}

	@Test
	void baixaNoCaixaETransfereParaOBanco() throws Exception {
		// Cash account 5 and bank account 12 are both given, so the write-off goes ahead.
		assertEquals("Mensagem: Titulo baixado com Sucesso", antecipado("--param", "CONTACAIXA=5", "--param", "CONTABANCO=12"));
		// Title 1 is written off for its full 310,20 on cash account 5, with operation type 1100
		// and bank movement 1.
		assertEquals("310,2 5 1", valor("SELECT VLRBAIXA || ' ' || CODCTABCOINT || ' ' || NUBCO FROM TGFFIN "
				+ "WHERE NUFIN = 1 AND DHBAIXA IS NOT NULL AND CODTIPOPERBAIXA = 1100"));
		// Three movements of 310.2 with entry code 22: the receipt on cash account 5 (origin F,
		// carrying document 441), then a transfer out of account 5 and into account 12 (origin T,
		// no document).
		assertEquals("5 22 1 F 441 | 5 22 -1 T | 12 22 1 T", valor("SELECT LISTAGG(CODCTABCOINT || ' ' || CODLANC || ' ' "
				+ "|| RECDESP || ' ' || ORIGMOV || NVL2(NUMDOC, ' ' || NUMDOC, ''), ' | ') WITHIN GROUP (ORDER BY NUBCO) "
				+ "FROM TGFMBC WHERE VLRLANC = 310.2"));
		// A second run is refused because title 1 is already written off; the error echoes the
		// inputs it used, and line separators are normalised so the comparison does not depend on
		// the platform.
		assertEquals("Erro: Erro: (mensagem: usuLogado : 0codEmp : 1vlrDesdob : 310.2contaCaixa : 5numNota : 441topBaixa : "
				+ "1100codLancamento : 22codLanDestino : 22) - Título 1 já baixado",
				antecipado("--param", "CONTACAIXA=5", "--param", "CONTABANCO=12").replace(System.lineSeparator(), "\n"));
	}

	@Test
	void exigeContasCaixaEBanco() {
		// A missing cash account is reported when only the bank account is given.
		assertEquals("Erro: Conta Caixa não inserida", antecipado("--param", "CONTABANCO=12"));
		// An empty CONTABANCO value counts as missing, just like an absent one.
		assertEquals("Erro: Conta Banco não inserida", antecipado("--param", "CONTACAIXA=5", "--param", "CONTABANCO="));
	}

	/**
	 * Creates the liberated notes behind both titles; note 11 gets the given NF-e key, so passing
	 * K1 pairs it with note 10 and any other key leaves it unpaired.
	 */
	private static void notas(String chave11) throws Exception {
		sql("INSERT INTO TGFCAB (NUNOTA, CODEMP, STATUSNOTA, CHAVENFE, CODUSUINC) VALUES (10, 1, 'L', 'K1', 0)",
				"INSERT INTO TGFCAB (NUNOTA, CODEMP, STATUSNOTA, CHAVENFE, CODUSUINC) VALUES (11, 6, 'L', '" + chave11 + "', 0)");
	}

	@Test
	void baixaOsTitulosDaMesmaChaveNfe() throws Exception {
		notas("K1");
		// Both titles are written off, each with its own bank movement numbered in order.
		assertEquals("Mensagem: Título 1 baixado (mov. bancária 1). Título 2 baixado (mov. bancária 2). Ação realizada com sucesso!!! ",
				host("acao", "AcaoBaixaAutomaticaTBM"));
		// Each movement lands on its title's account with its sign: 310,2 in on account 5 and out
		// on account 12.
		assertEquals("5 1 310,2 | 12 -1 310,2", valor("SELECT LISTAGG(CODCTABCOINT || ' ' || RECDESP || ' ' || VLRLANC, ' | ') "
				+ "WITHIN GROUP (ORDER BY NUBCO) FROM TGFMBC"));
	}

	@Test
	void deixaTituloDeChaveUnicaEMostraErroDoServico() throws Exception {
		notas("K2");
		// Without a shared key nothing is written off, yet the action still reports success.
		assertEquals("Mensagem: Ação realizada com sucesso!!! ", host("acao", "AcaoBaixaAutomaticaTBM"));
		assertNull(valor("SELECT DHBAIXA FROM TGFFIN WHERE NUFIN = 1"));
		// Sharing the key again but pointing title 2 at the unregistered account 99 makes the
		// service fail.
		sql("UPDATE TGFCAB SET CHAVENFE = 'K1' WHERE NUNOTA = 11", "UPDATE TGFFIN SET CODCTABCOINT = 99 WHERE NUFIN = 2");
		// Title 1 is already written off when title 2 fails, so the error carries both; only the
		// first output line is compared.
		assertEquals("Erro: java.lang.Exception: Conta bancária não cadastrada: 99 - Título 1 baixado (mov. bancária 1). ",
				host("acao", "AcaoBaixaAutomaticaTBM").split("\\R")[0]);
	}
}
