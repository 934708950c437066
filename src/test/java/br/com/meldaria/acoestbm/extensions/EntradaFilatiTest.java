/*
 * Exercises two actions that create notes in company 6 from notes issued by company 1. The first
 * transfers a TOP 702 raw-knit note; the second registers the entry of a sale together with its
 * linked remittance. Setup seeds versioned TOPs, product 100 with mirror 200, note 400 with two
 * collected packages, and sale 500 with remittance 501. Each test calls malha or remessa and then
 * checks rows through valor queries that join several columns into one string. The expected
 * numbers of created notes start right after the highest NUNOTA seeded in each test: 502 normally,
 * 511 once note 510 exists.
 */
package br.com.meldaria.acoestbm.extensions;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import br.com.meldaria.acoestbm.HostTeste;

/**
 * The entries at Filati (company 6) of notes company 1 sends it: the raw knit with its packages and the
 * remittance, with the purchase order, the entry, the NF-e manifest and the remittance renumbered, run
 * through the stand-in host.
 */
class EntradaFilatiTest extends HostTeste {

	/**
	 * Three 44-character access keys. Each is the CHAVENFE of one seeded note and is expected to
	 * reappear unchanged on the created notes and in the manifest log.
	 */
	private static final String CHAVE_MALHA = "23240507123456000155550010000055551000004002";
	private static final String CHAVE_VENDA = "23240507123456000155550010000060001000005004";
	private static final String CHAVE_REMESSA = "23240507123456000155550010000060011000005019";

	/**
	 * Note 400 (TOP 702) of raw knit to partner 4 with two collected packages, and sale 500 (TOP 707)
	 * with its remittance 501 (TOP 715); product 100 has the mirror 200.
	 */
	@BeforeEach
	void notas() throws Exception {
		// TOP 217 has two versions with different DHALTER. TOP 460 names 395 in CODTIPOPERREMAUT,
		// and the remittance test expects entry 503 on TOP 460 and remittance 504 on TOP 395. Note
		// 400 carries the quantity '50,5' with a comma as decimal mark. Package 900 sits at
		// address 77 and 901 at 78; both are at sequence 2 with IDSTA 4, and both are linked to
		// item 1 of note 400.
		sql("INSERT INTO TSIUSU (CODUSU, NOMEUSU, INTERNO) VALUES (5, 'EXPEDICAO', 'md5')",
				"INSERT INTO TSIEMP (CODEMP, CGC) VALUES (6, '07123456000600')",
				"INSERT INTO TGFTOP (CODTIPOPER, DHALTER, TIPMOV) VALUES (217, '01/01/2024', 'O')",
				"INSERT INTO TGFTOP (CODTIPOPER, DHALTER, TIPMOV) VALUES (217, '01/06/2024', 'O')",
				"INSERT INTO TGFTOP (CODTIPOPER, DHALTER, TIPMOV) VALUES (520, '01/02/2024', 'C')",
				"INSERT INTO TGFTOP (CODTIPOPER, DHALTER, TIPMOV, CODTIPOPERREMAUT) VALUES (460, '01/01/2024', 'C', 395)",
				"INSERT INTO TGFTOP (CODTIPOPER, DHALTER, TIPMOV) VALUES (395, '01/01/2024', 'C')",
				"INSERT INTO TGFTPV (CODTIPVENDA, DHALTER) VALUES (50, '01/01/2024')",
				"INSERT INTO TGFTPV (CODTIPVENDA, DHALTER) VALUES (136, '01/01/2024')",
				"INSERT INTO TGFPRO (CODPROD, AD_CODPRODESPELHOTRANSF) VALUES (100, 200)",
				"INSERT INTO TGFPRO (CODPROD) VALUES (200)",
				"INSERT INTO TGFCAB (NUNOTA, CODEMP, TIPMOV, CODTIPOPER, CODTIPVENDA, CODPARC, STATUSNOTA, STATUSNFE, NUMNOTA, SERIENOTA, "
						+ "CHAVENFE, QTDVOL, PESO, PESOBRUTO) VALUES (400, 1, 'V', 702, 50, 4, 'L', 'A', 5555, '1', '" + CHAVE_MALHA + "', 2, '50,5', 52)",
				"INSERT INTO TGFITE (NUNOTA, SEQUENCIA, CODPROD, CONTROLE, QTDVOL, QTDNEG, VLRUNIT, VLRSUBST, VLRIPI) "
						+ "VALUES (400, 1, 100, 'L1', 2, '50,5', '10,25', 0, 0)",
				"INSERT INTO TPRAVO (ID, CODPROD) VALUES (900, 100)",
				"INSERT INTO TPRAVO (ID, CODPROD) VALUES (901, 100)",
				"INSERT INTO AD_TPRAVOMOV (ID, SEQUENCIA, IDSTA, CODEMP, CODLOCEND, NUNOTA) VALUES (900, 2, 4, 1, 77, 400)",
				"INSERT INTO AD_TPRAVOMOV (ID, SEQUENCIA, IDSTA, CODEMP, CODLOCEND, NUNOTA) VALUES (901, 2, 4, 1, 78, 400)",
				"INSERT INTO AD_TGFCABITEAVO (NUNOTA, ITESEQ, IDAVO) VALUES (400, 1, 900)",
				"INSERT INTO AD_TGFCABITEAVO (NUNOTA, ITESEQ, IDAVO) VALUES (400, 1, 901)",
				"INSERT INTO TGFCAB (NUNOTA, CODEMP, TIPMOV, CODTIPOPER, CODTIPVENDA, CODPARC, CODPARCDEST, STATUSNOTA, STATUSNFE, NUMNOTA, "
						+ "SERIENOTA, CHAVENFE, QTDVOL, PESO, PESOBRUTO) VALUES (500, 1, 'V', 707, 50, 6, 0, 'L', 'A', 6000, '1', '" + CHAVE_VENDA
						+ "', 3, 30, 31)",
				"INSERT INTO TGFITE (NUNOTA, SEQUENCIA, CODPROD, CONTROLE, QTDVOL, QTDNEG, VLRUNIT) VALUES (500, 1, 100, 'L7', 3, 30, 10)",
				"INSERT INTO TGFCAB (NUNOTA, CODEMP, TIPMOV, CODTIPOPER, STATUSNOTA, STATUSNFE, NUMNOTA, CHAVENFE) VALUES (501, 1, 'T', 715, 'L', "
						+ "'A', 6001, '" + CHAVE_REMESSA + "')",
				"INSERT INTO TGFVAR (NUNOTA, SEQUENCIA, NUNOTAORIG, SEQUENCIAORIG, QTDATENDIDA) VALUES (501, 1, 500, 1, 30)");
	}

	/**
	 * Runs the transfer of one note as user 5 and returns the host's message text for comparison.
	 */
	private static String malha(int nuNota) {
		return host("acao", "AcaoTransferirMalhaCruaTBMParaFilati", "--linha", "TGFCAB", "NUNOTA=" + nuNota, "--usuario", "5");
	}

	/**
	 * Always targets sale 500. Calling it twice repeats the same entry, which the duplicate test
	 * depends on.
	 */
	private static String remessa() {
		return host("acao", "AcaoRegistrarEntradaRemessaFilati", "--linha", "TGFCAB", "NUNOTA=500", "--usuario", "5");
	}

	@Test
	void transfereMalhaCruaComEmbalagensParaAEntradaDaFilati() throws Exception {
		// The message names only the entry note, 503. Order 502 is created before it.
		assertEquals("Mensagem: Entrada na Filti realizada com sucesso , NF Entrada Filati Fábrica: 503", malha(400));
		// Order 502 is expected in company 6 on TOP 217 with type O. Entry 503 is expected on TOP
		// 520 with type C, copying note 400's number 5555, its series 1 and its access key.
		assertEquals("6 217 O L | 6 520 C 5555 2 L " + CHAVE_MALHA, valor("SELECT P.CODEMP || ' ' || P.CODTIPOPER || ' ' || P.TIPMOV "
				+ "|| ' ' || P.STATUSNOTA || ' | ' || E.CODEMP || ' ' || E.CODTIPOPER || ' ' || E.TIPMOV || ' ' || E.NUMNOTA || ' ' "
				+ "|| E.SERIENOTA || ' ' || E.STATUSNOTA || ' ' || E.CHAVENFE FROM TGFCAB P, TGFCAB E WHERE P.NUNOTA = 502 AND E.NUNOTA = 503"));
		// The entry item swaps product 100 for its mirror 200 and keeps lot L1 and quantity 50,5.
		// It is placed at local 201002 and linked through TGFVAR to order 502.
		assertEquals("200 L1 50,5 201002 502", valor("SELECT I.CODPROD || ' ' || I.CONTROLE || ' ' || I.QTDNEG || ' ' || I.CODLOCALORIG "
				+ "|| ' ' || V.NUNOTAORIG FROM TGFITE I, TGFVAR V WHERE I.NUNOTA = 503 AND V.NUNOTA = 503 AND V.SEQUENCIAORIG = 1"));
		assertEquals("Confirmacao da Operacao", valor("SELECT DESCREVENTO FROM TGFMDELOG WHERE CHAVEACESSO = '" + CHAVE_MALHA + "'"));
		// Package 900 gains movement sequence 3, with IDSTA 1 in company 6 at local 201002. It
		// keeps address 77 and points at entry 503, and TPRAVO switches it to product 200 with
		// current sequence 3. Package 901 is expected to end the same way.
		assertEquals("3 1 6 201002 77 503 200 3", valor("SELECT M.SEQUENCIA || ' ' || M.IDSTA || ' ' || M.CODEMP || ' ' || M.CODLOCAL "
				+ "|| ' ' || M.CODLOCEND || ' ' || M.NUNOTA || ' ' || A.CODPROD || ' ' || A.AD_SEQUENCIAATUAL FROM AD_TPRAVOMOV M, TPRAVO A "
				+ "WHERE M.ID = 900 AND A.ID = 900 AND M.SEQUENCIA = 3"));
		assertEquals("200 3", valor("SELECT CODPROD || ' ' || AD_SEQUENCIAATUAL FROM TPRAVO WHERE ID = 901"));
	}

	@Test
	void recusaOutraTopEDesfazPedidoEEntradaQuandoOManifestoFalha() throws Exception {
		// Note 500 is TOP 707. The refusal comes back as a plain message, not an error.
		assertEquals("Mensagem: Só é possível realizar a transferência para a TOP 702 ", malha(500));
		// Cutting the key down to '2324' makes the manifest step fail. Afterwards no company-6
		// note, no TGFVAR row above 501 and no change to package 900 may remain, so the order and
		// entry created before the manifest must be undone.
		sql("UPDATE TGFCAB SET CHAVENFE = '2324' WHERE NUNOTA = 400");
		assertEquals("Mensagem: Chave de acesso inválida para o manifesto: 2324", malha(400));
		assertEquals("0 0 100 2", valor("SELECT (SELECT COUNT(*) FROM TGFCAB WHERE CODEMP = 6) || ' ' || (SELECT COUNT(*) FROM TGFVAR "
				+ "WHERE NUNOTA > 501) || ' ' || CODPROD || ' ' || AD_SEQUENCIAATUAL FROM TPRAVO WHERE ID = 900"));
	}

	@Test
	void registraEntradaDaRemessaComPedidoLiberadoERenumeraARemessaGerada() throws Exception {
		// A pending release for order 502 is seeded in advance, since the number the order will
		// get is known. The test expects it to gain CODUSULIB 5 and a release time, and order 502
		// to end confirmed (L).
		sql("INSERT INTO TSILIB (TABELA, NUCHAVE, EVENTO) VALUES ('TGFCAB', 502, 18)");
		assertEquals("Mensagem:  Notas de Entrada para Remessa Filati [Pedido 502 - Entrada 503 - Remessa 504 - Nota de Remessa 6001]",
				remessa());
		assertEquals("5 L", valor("SELECT L.CODUSULIB || ' ' || C.STATUSNOTA FROM TSILIB L, TGFCAB C WHERE C.NUNOTA = 502 AND L.DHLIB IS NOT NULL"));
		// Entry 503 takes the sale's number 6000 and its key as CHAVENFEREF, and its NUREM points
		// at remittance 504.
		assertEquals("6 460 6000 1 L 504 " + CHAVE_VENDA, valor("SELECT CODEMP || ' ' || CODTIPOPER || ' ' || NUMNOTA || ' ' || SERIENOTA "
				+ "|| ' ' || STATUSNOTA || ' ' || NUREM || ' ' || CHAVENFEREF FROM TGFCAB WHERE NUNOTA = 503"));
		assertEquals("200 30 502", valor("SELECT I.CODPROD || ' ' || I.QTDNEG || ' ' || V.NUNOTAORIG FROM TGFITE I, TGFVAR V "
				+ "WHERE I.NUNOTA = 503 AND V.NUNOTA = 503"));
		// Remittance 504 is renumbered with 6001 from note 501, carries 501's key, and derives
		// from entry 503 through TGFVAR.
		assertEquals("6 395 6001 L 503 " + CHAVE_REMESSA, valor("SELECT C.CODEMP || ' ' || C.CODTIPOPER || ' ' || C.NUMNOTA || ' ' "
				+ "|| C.STATUSNOTA || ' ' || V.NUNOTAORIG || ' ' || C.CHAVENFEREF FROM TGFCAB C, TGFVAR V WHERE C.NUNOTA = 504 AND V.NUNOTA = 504"));
		assertEquals("Confirmacao da Operacao", valor("SELECT DESCREVENTO FROM TGFMDELOG WHERE CHAVEACESSO = '" + CHAVE_VENDA + "'"));
	}

	@Test
	void falhaNaSegundaNotaDesfazSoOPedidoDela() throws Exception {
		// Sale 510's product 300 has no mirror, so the second selected note fails.
		sql("INSERT INTO TGFPRO (CODPROD) VALUES (300)",
				"INSERT INTO TGFCAB (NUNOTA, CODEMP, TIPMOV, CODTIPOPER, CODTIPVENDA, CODPARC, CODPARCDEST, STATUSNOTA, STATUSNFE, NUMNOTA, "
						+ "SERIENOTA, CHAVENFE, QTDVOL, PESO, PESOBRUTO) VALUES (510, 1, 'V', 707, 50, 6, 0, 'L', 'A', 6100, '1', 'K510', 1, 10, 11)",
				"INSERT INTO TGFITE (NUNOTA, SEQUENCIA, CODPROD, CONTROLE, QTDVOL, QTDNEG, VLRUNIT) VALUES (510, 1, 300, 'L8', 1, 10, 10)");
		// The mirror error appears twice in the message text.
		assertEquals("Mensagem: O Produto 300, não tem item espelho associado. O Produto 300, não tem item espelho associado. ",
				host("acao", "AcaoRegistrarEntradaRemessaFilati", "--linha", "TGFCAB", "NUNOTA=500", "--linha", "TGFCAB", "NUNOTA=510",
						"--usuario", "5"));
		// Only the three notes made for sale 500 remain (511 to 513), so no note from sale 510 is
		// kept.
		assertEquals("511 512 513", valor("SELECT LISTAGG(NUNOTA, ' ') WITHIN GROUP (ORDER BY NUNOTA) FROM TGFCAB WHERE CODEMP = 6"));
	}

	@Test
	void travaEntradaRepetidaDaMesmaChaveEExcluiOPedidoNovo() throws Exception {
		// The first call creates notes 502 to 504.
		remessa();
		String trava = "A Nota de Entrada na empresa 6 da Chave de Acesso " + CHAVE_VENDA + ", já foi encontrado na TOP: 460. "
				+ "Processo abortado. Trava para não duplicar a entrada.";
		// The second call finds an entry with the sale's key already on TOP 460 and aborts. The
		// lock text is expected twice over.
		assertEquals("Mensagem: " + trava + trava, remessa());
		// Company 6 still holds exactly three notes, 502 to 504, so nothing created by the second
		// call remains.
		assertEquals("502 504 3", valor("SELECT MIN(NUNOTA) || ' ' || MAX(NUNOTA) || ' ' || COUNT(*) FROM TGFCAB WHERE CODEMP = 6"));
	}
}
