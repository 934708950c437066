/*
 * Tests the warehouse actions for yarn on note 100. The exit action collects packages into the
 * remittance, recalculates its items, totals and financial row, and creates entry 101 mirroring
 * it. The entry action moves the packages that are in transit into that entry. Further tests cover
 * a remittance waiting for approval and one rejected at SEFAZ.
 */
package br.com.meldaria.acoestbm.extensions;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

import br.com.meldaria.acoestbm.HostTeste;

/** Yarn sent to and entered at the warehouse (exit TOP 483, remittance TOP 786), run through the stand-in host. */
class ArmazensFioTest extends HostTeste {

	/**
	 * Note 100 of company 1 and TOP {@code codTipOper}: 50 of lot L1 at 2,50 and 10 of lot L2 at 3 (one volume to
	 * collect), linked to origin note 90; packages 1-4 of L1 (20 net, 20,5 for 2) and 5-6 of L2 (12 net) came in on
	 * note 90 to local 101001.
	 */
	private static void nota(int codTipOper) throws Exception {
		// TOPs 483 and 786 have TIPMOV T, and 489 and 492 have TIPMOV C; the entries the actions
		// create use the latter two. User 5's name is what the approval message shows.
		sql("INSERT INTO TSIUSU (CODUSU, NOMEUSU, INTERNO) VALUES (0, 'SUP', 'segredo')",
				"INSERT INTO TSIUSU (CODUSU, NOMEUSU) VALUES (5, 'GERENTE')",
				"INSERT INTO TSIEMP (CODEMP, CGC) VALUES (1, '12.345.678/0001-90')",
				"INSERT INTO TGFTOP (CODTIPOPER, DHALTER, TIPMOV) SELECT C, '01/01/2024 10:00:00', M FROM (VALUES (483, 'T'), (786, 'T'), (489, 'C'), (492, 'C')) T(C, M)",
				"INSERT INTO TGFTPV (CODTIPVENDA, DHALTER) VALUES (22, '01/01/2024 10:00:00')",
				"INSERT INTO TGFCAB (NUNOTA, CODEMP, CODPARC, TIPMOV, CODTIPOPER, CODTIPVENDA, STATUSNOTA, SERIENOTA, QTDVOL, PESO, PESOBRUTO, DTENTSAI, DTNEG) VALUES (100, 1, 7, 'T', "
						+ codTipOper + ", 22, 'A', '1', 4, '72,5', '76,5', SYSDATE, SYSDATE)",
				"INSERT INTO TGFITE (NUNOTA, SEQUENCIA, CODPROD, CONTROLE, QTDNEG, VLRUNIT, VLRTOT, QTDVOL, VLRSUBST, VLRIPI, CODLOCALORIG) VALUES (100, 1, 5, 'L1', 50, '2,50', 125, 3, 0, 0, 101001)",
				"INSERT INTO TGFITE (NUNOTA, SEQUENCIA, CODPROD, CONTROLE, QTDNEG, VLRUNIT, VLRTOT, QTDVOL, VLRSUBST, VLRIPI, CODLOCALORIG, AD_QTDVOLPARACOLETAR) VALUES (100, 2, 6, 'L2', 10, 3, 30, 1, 0, 0, 101001, 1)",
				"INSERT INTO TGFVAR (NUNOTA, SEQUENCIA, NUNOTAORIG, SEQUENCIAORIG, QTDATENDIDA) VALUES (100, 1, 90, 1, 50), (100, 2, 90, 2, 10)");
		// Packages 1-4 are lot L1 and packages 5-6 are lot L2. The weighing day grows with the ID,
		// so lower IDs are older.
		for (int id = 1; id <= 6; id++) {
			sql("INSERT INTO TPRAVO (ID, CODPROD, NROLOTE, PESOBRUTO, PESOLIQ, AD_DATAPESAGEM) VALUES (" + id + ", " + (id < 5 ? "5, 'L1', " : "6, 'L2', ")
					+ (id == 2 ? "'21,5', '20,5'" : id < 5 ? "21, 20" : "13, 12") + ", '0" + id + "/03/2024')");
		}
		// Every package's first move goes to company 1, local 101001, address 7 and note 90, the
		// origin note that the items link to.
		sql("UPDATE AD_TPRAVOMOV SET CODEMP = 1, CODLOCAL = 101001, CODLOCEND = 7, NUNOTA = 90");
	}

	/** Packages 1, 2, 3 and 5 collected in transit (status 7) on remittance 100. */
	private static void emTransito() throws Exception {
		// Each link gets a second move, status 7 on note 100, which becomes that package's current
		// sequence.
		sql("INSERT INTO AD_TGFCABITEAVO (NUNOTA, ITESEQ, IDAVO) VALUES (100, 1, 1), (100, 1, 2), (100, 1, 3), (100, 2, 5)",
				"INSERT INTO AD_TPRAVOMOV (ID, SEQUENCIA, IDSTA, CODEMP, CODLOCAL, NUNOTA) SELECT IDAVO, 2, 7, 1, 101001, 100 FROM AD_TGFCABITEAVO");
	}

	/** The packages whose current move is on note {@code nuNota} with the given status, company and local. */
	private static String pacotes(int nuNota, int idSta, int codEmp, int codLocal) throws Exception {
		// Only the current move counts, meaning the one whose sequence equals AD_SEQUENCIAATUAL.
		return valor("SELECT LISTAGG(M.ID, ' ') WITHIN GROUP (ORDER BY M.ID) FROM AD_TPRAVOMOV M, TPRAVO A WHERE A.ID = M.ID AND A.AD_SEQUENCIAATUAL = M.SEQUENCIA AND M.NUNOTA = "
				+ nuNota + " AND M.IDSTA = " + idSta + " AND M.CODEMP = " + codEmp + " AND M.CODLOCAL = " + codLocal);
	}

	/** Entry 101 has the remittance's number and key, one link per item, and is confirmed. */
	private static void entradaEspelhaANota(int codEmp, int codTipOper, int codParc) throws Exception {
		// The remittance must end released with STATUSNFE A, and the entry must be released with
		// the same number and key.
		assertEquals("1", valor("SELECT COUNT(*) FROM TGFCAB E, TGFCAB S WHERE E.NUNOTA = 101 AND S.NUNOTA = 100 AND S.STATUSNOTA = 'L' AND S.STATUSNFE = 'A' AND E.STATUSNOTA = 'L' AND E.CODEMP = "
				+ codEmp + " AND E.CODTIPOPER = " + codTipOper + " AND E.CODPARC = " + codParc + " AND E.NUMNOTA = S.NUMNOTA AND E.CHAVENFE = S.CHAVENFE"));
		// Two matching links mean that both items were fully delivered with the same quantity and
		// lot.
		assertEquals("2", valor("SELECT COUNT(*) FROM TGFVAR V, TGFITE I, TGFITE E WHERE V.NUNOTA = 101 AND I.NUNOTA = 100 AND I.SEQUENCIA = V.SEQUENCIAORIG "
				+ "AND I.QTDENTREGUE = I.QTDNEG AND E.NUNOTA = 101 AND E.SEQUENCIA = V.SEQUENCIA AND E.QTDNEG = I.QTDNEG AND E.CONTROLE = I.CONTROLE"));
	}

	@Test
	void saidaColetaOsPacotesMaisAntigosEDaEntradaNoArmazem() throws Exception {
		nota(483);
		String[] acao = { "acao", "AcaoSaidaArmazensFio", "--linha", "TGFCAB", "NUNOTA=100" };
		assertEquals("Mensagem:  Notas de Entrada no Armazem [ Ent 101 ] Notas de Entrada do TBM [Entrada 101]. Sequência=1[QtdVolumes: 3, Peso Bruto: 63.50, Peso Líquido: 60.50]; "
				+ "Sequência=2[QtdVolumes: 1, Peso Bruto: 13.00, Peso Líquido: 12.00]; ", host(acao));
		// The quantities become the collected net weights, and the totals follow: 60,5 × 2,50 =
		// 151,25 and 12 × 3 = 36.
		assertEquals("60,5 151,25 12 36", valor("SELECT LISTAGG(QTDNEG || ' ' || VLRTOT, ' ') WITHIN GROUP (ORDER BY SEQUENCIA) FROM TGFITE WHERE NUNOTA = 100"));
		// The header sums are 3 + 1 = 4 volumes, 60.5 + 12 = 72.5 net, 63.5 + 13 = 76.5 gross and
		// 151.25 + 36 = 187.25 in value. The financial row carries the same value.
		assertEquals("1", valor("SELECT COUNT(*) FROM TGFCAB WHERE NUNOTA = 100 AND QTDVOL = 4 AND PESO = 72.5 AND PESOBRUTO = 76.5 AND VLRNOTA = 187.25"));
		assertEquals("187.25", valor("SELECT VLRDESDOB FROM TGFFIN WHERE NUNOTA = 100"));
		entradaEspelhaANota(1, 489, 2910);
		assertEquals("1 2 3 5", pacotes(101, 1, 1, 101001));
		// The packages that were not collected stay on origin note 90.
		assertEquals("4 6", pacotes(90, 1, 1, 101001));
		// A second collection of the same item sequence is refused.
		assertEquals("Erro: Já foi realizado coleta para a nota: 100 e sequencia: 1", host(acao));
	}

	@Test
	void entradaNoArmazemMoveOsPacotesEmTransitoUmaVez() throws Exception {
		nota(786);
		emTransito();
		String[] acao = { "acao", "AcaoEntradaArmazensFio", "--linha", "TGFCAB", "NUNOTA=100" };
		assertEquals("Mensagem:  Notas de Entrada no Armazem [ Ent 101 ] Notas de Entrada do Armazém [Entrada 101]", host(acao));
		entradaEspelhaANota(4, 492, 7);
		// Both entry items take local 501003 of company 4.
		assertEquals("501003 501003", valor("SELECT LISTAGG(CODLOCALORIG, ' ') FROM TGFITE WHERE NUNOTA = 101"));
		// The packages that were in transit now sit on entry 101 with status 0, at company 4,
		// local 501003.
		assertEquals("1 2 3 5", pacotes(101, 0, 4, 501003));
		// After the move nothing of note 100 is in transit any more, so a second run reports that
		// there was no collection.
		assertEquals("Mensagem: Não foi realizado coleta em trânsito para a nota: 100 e sequencia: 1. Realizar a Coleta do Pedido Notas de Entrada do Armazém [Entrada ]", host(acao));
	}

	@Test
	void remessaPendenteDeAprovacaoNaoEConfirmadaNemGeraEntrada() throws Exception {
		nota(786);
		emTransito();
		// A pending release of note 100, assigned to user 5, blocks the action.
		sql("INSERT INTO TSILIB (TABELA, NUCHAVE, EVENTO, CODUSULIB) VALUES ('TGFCAB', 100, 3, 5)");
		assertEquals("Mensagem:  Notas de Entrada do Armazem [NúM. Único 100], pendente Aprovação pelo - GERENTE"
				+ " Notas de Entrada do Armazém [Entrada ]", host("acao", "AcaoEntradaArmazensFio", "--linha", "TGFCAB", "NUNOTA=100"));
		// The remittance stays at status A and no entry note is created.
		assertEquals("A 1", valor("SELECT LISTAGG(STATUSNOTA, ' ') || ' ' || COUNT(*) FROM TGFCAB"));
	}

	@Test
	void remessaRejeitadaNaSefazTemONumeroInutilizadoSemEntrada() throws Exception {
		nota(786);
		// With no items left on the remittance, the action ends with no entry.
		sql("DELETE FROM TGFITE");
		assertEquals("Mensagem:  Notas de Entrada do Armazém [Entrada ]", host("acao", "AcaoEntradaArmazensFio", "--linha", "TGFCAB", "NUNOTA=100"));
		// The remittance is marked with STATUSNFE R, and its model-55 series and number are
		// recorded in TGFINU.
		assertEquals("1 1", valor("SELECT COUNT(*) FROM TGFCAB") + " " + valor("SELECT COUNT(*) FROM TGFINU I, TGFCAB C WHERE C.NUNOTA = 100 AND C.STATUSNFE = 'R' "
				+ "AND I.CODEMP = C.CODEMP AND I.CODMODDOC = 55 AND I.SERIENOTA = C.SERIENOTA AND I.NUMNOTA = C.NUMNOTA"));
	}
}
