/*
 * Runs the two return-to-stock actions, one from sale notes in TGFCAB and one from collected
 * requisitions in AD_REQCOLETADA. Each test checks the third-party OP opened in TPRIPROC, the
 * SEFAZ-authorized notes tied to it through IDIPROC, the TPRROPE appointments and the package
 * moves. There is no per-test setup hook, so each test calls cadastro itself before acting. The
 * tests with two selections show that each selection is committed on its own: a failure on the
 * later one leaves the earlier OP and its notes in place. The last test covers rejection and
 * reopening of a requisition.
 */
package br.com.meldaria.acoestbm.extensions;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import br.com.meldaria.acoestbm.HostTeste;

/** Returning stock to Rondonópolis through a third-party OP, for a sale note or a collected requisition, run through the stand-in host. */
class RetornoEstoqueRooTest extends HostTeste {

	/**
	 * Action names shared by the sale-note tests (PEDIDO) and the requisition tests (REQUISICAO).
	 */
	private static final String PEDIDO = "AcaoRetornarEstoqueParaRooPedido";
	private static final String REQUISICAO = "AcaoRetornarEstoqueParaRooRequisicao";

	/**
	 * Product 10 (mirror 11) made from material 50 by the third-party processes 301 (plant 3), 302
	 * (plant 3) and 303 (plant 6, company 9), with service product 60; remittances of 50 from partners
	 * 2909 and 6149; open orders 70 and 71 (TOP 2107) of 30 each. Sale note 100 (company 3) of 35 of lot
	 * T100 from local 201001, and 300 without a local; requisitions 1 (lot T100, packages 1 and 2 of 20
	 * net), 2 (no destination local) and 3 (lot I300, package 3 of 10 net).
	 */
	private static void cadastro() throws Exception {
		// TPRLMP and TPRLSP are filled from TPRATV, so all three activities (300, 320, 330) get
		// material 50 lot M1 at mixture 1 and service 60. TPROEST crosses every activity with
		// every TOP, giving 3 × 13 = 39 rows. The final UPDATE places every existing package move
		// in company 1, local 201001.
		sql("INSERT INTO TSIUSU (CODUSU, NOMEUSU, INTERNO) VALUES (0, 'SUP', 'segredo')",
				"INSERT INTO TPRPLP (CODPLP, CODEMP) VALUES (1, 1), (3, 3), (6, 9)",
				"INSERT INTO TGFPRO (CODPROD, AD_CODPRODESPELHOTRANSF, USOPROD) VALUES (10, 11, 'V'), (11, NULL, 'M'), (50, NULL, 'M'), (60, NULL, 'S')",
				"INSERT INTO TPRPRC (CODPRC, IDPROC, CODPLP) VALUES (301, 30, 3), (302, 32, 3), (303, 33, 6)",
				"INSERT INTO TPRLPA (IDPROC, CODPRODPA) VALUES (30, 10), (32, 10), (33, 10)",
				"INSERT INTO TPRATV (IDEFX, IDPROC) VALUES (300, 30), (320, 32), (330, 33)",
				"INSERT INTO TPRLMP (IDEFX, CODPRODPA, CODPRODMP, CONTROLEMP, QTDMISTURA, AD_RET_SIMB_MAT) SELECT IDEFX, 10, 50, 'M1', 1, 'S' FROM TPRATV",
				"INSERT INTO TPRLSP (IDEFX, CODPRODPA, CODPRODSP) SELECT IDEFX, 10, 60 FROM TPRATV",
				"INSERT INTO TGFTAB (NUTAB, CODTAB) VALUES (1, 101), (2, 105), (3, 106)",
				"INSERT INTO TGFEXC (NUTAB, CODPROD, VLRVENDA) VALUES (1, 10, 5), (2, 10, 5), (3, 10, 4)",
				"INSERT INTO TGFTPV (CODTIPVENDA, DHALTER) VALUES (135, '01/01/2024'), (137, '01/01/2024'), (353, '01/01/2024')",
				"INSERT INTO TGFTOP (CODTIPOPER, DHALTER, TIPMOV, CODTIPOPERREM) VALUES (411, '01/01/2024', 'E', 412), (419, '01/01/2024', 'E', 412), "
						+ "(412, '01/01/2024', 'T', NULL), (729, '01/01/2024', 'V', NULL), (735, '01/01/2024', 'V', NULL), (332, '01/01/2024', 'C', NULL), "
						+ "(380, '01/01/2024', 'C', NULL), (742, '01/01/2024', 'V', NULL), (702, '01/01/2024', 'V', NULL), (307, '01/01/2024', 'C', NULL), "
						+ "(335, '01/01/2024', 'C', NULL), (2206, '01/01/2024', 'Q', NULL), (1401, '01/01/2024', 'F', NULL)",
				"INSERT INTO TPROEST (IDEFX, SEQOPER, CODTIPOPER) SELECT A.IDEFX, 1, T.CODTIPOPER FROM TPRATV A, TGFTOP T",
				"INSERT INTO TGFEST (CODEMP, CODPROD, CONTROLE, CODPARC, TIPO, ATIVO, ESTOQUE) VALUES (1, 10, 'T100', 2909, 'T', 'S', 100), "
						+ "(1, 10, 'I300', 6149, 'T', 'S', 100)",
				"INSERT INTO TGFCAB (NUNOTA, CODEMP, CODTIPOPER, TIPMOV, CODPARC, STATUSNOTA, NUMNOTA, CHAVENFE, DTNEG) VALUES "
						+ "(90, 1, 19, NULL, 2909, 'L', 555, 'CHAVE90', '10/01/2024'), (80, 1, 19, NULL, 6149, 'L', 556, 'CHAVE80', '10/01/2024'), "
						+ "(70, 1, 2107, 'P', NULL, 'L', 0, NULL, '05/01/2024'), (71, 1, 2107, 'P', NULL, 'L', 0, NULL, '06/01/2024'), "
						+ "(100, 3, 3100, 'V', 500, 'A', 0, NULL, '15/01/2024'), (300, 3, 3100, 'V', 500, 'A', 0, NULL, '15/01/2024')",
				"INSERT INTO TGFITE (NUNOTA, SEQUENCIA, CODPROD, CONTROLE, QTDNEG, QTDENTREGUE, PENDENTE, VLRUNIT, VLRTOT, CODLOCALORIG) VALUES "
						+ "(90, 1, 50, 'M1', 100, 0, 'S', '3,20', NULL, NULL), (80, 1, 50, 'M1', 100, 0, 'S', '3,20', NULL, NULL), "
						+ "(70, 1, 10, NULL, 30, 0, 'S', 5, 150, NULL), (71, 1, 10, NULL, 30, 0, 'S', 5, 150, NULL), "
						+ "(100, 1, 10, 'T100', 35, 0, 'S', 6, 210, 201001), (300, 1, 10, 'T100', 20, 0, 'S', 6, 120, NULL)",
				"INSERT INTO AD_REQCOLETADA (IDREQCOL, STATUS, TIPOREQ, CODPLP, CODPROD, CODLOCALORIGEM, CODLOCALDESTINO, LOTE) VALUES "
						+ "(1, 'ABE', 'RET_MALHA', 1, 10, 201001, 101011, 'T100'), (2, 'ABE', 'RET_MALHA', 1, 10, 201001, NULL, 'T200'), "
						+ "(3, 'ABE', 'RET_MALHA', 1, 10, 201001, 101011, 'I300')",
				"INSERT INTO TPRAVO (ID, CODPROD, NROLOTE, PESOBRUTO, PESOLIQ, AD_DATAPESAGEM) VALUES (1, 10, 'T100', 21, 20, '01/01/2024'), "
						+ "(2, 10, 'T100', 21, 20, '02/01/2024'), (3, 10, 'I300', 11, 10, '03/01/2024')",
				"INSERT INTO AD_AVOREQ (IDREQCOL, IDAVO) VALUES (1, 1), (1, 2), (3, 3)",
				"UPDATE AD_TPRAVOMOV SET CODEMP = 1, CODLOCAL = 201001");
	}

	/** The operation types of the OP's notes authorized by SEFAZ, in order. */
	private static String notasAutorizadas(int idiproc) throws Exception {
		// Ordering by NUNOTA lists the notes in numbering order. TO_CHAR makes LISTAGG join text.
		// Only notes with STATUSNOTA L and STATUSNFE A count, so cancelled or unauthorized notes
		// are left out.
		return valor("SELECT LISTAGG(TO_CHAR(CODTIPOPER), ' ') WITHIN GROUP (ORDER BY NUNOTA) FROM TGFCAB WHERE IDIPROC = " + idiproc
				+ " AND STATUSNOTA = 'L' AND STATUSNFE = 'A'");
	}

	@Test
	void retornaAVendaPelaOpDeTerceiroEReescreveANotaComOPesoColetado() throws Exception {
		cadastro();
		// Note 100 goes through plant 3 with process 301. The weights add up lot T100's two
		// packages: 21 + 21 = 42 gross and 20 + 20 = 40 net.
		assertEquals("Mensagem: Operação realizada com sucesso. , Planta: 3, Processo Produtivo: 301, OP de Terceiro: 1, NF Retorno Simbólico(For para Roo): 301, "
				+ "NF Saida PA(Fio)(For para Roo): 303, NF Entrada Serviço(Em Roo de For): 304Sequência=1[QtdVolumes: 2, Peso Bruto: 42.00, Peso Líquido: 40.00]; ",
				host("acao", PEDIDO, "--linha", "TGFCAB", "NUNOTA=100"));
		assertEquals("F", valor("SELECT STATUSPROC FROM TPRIPROC WHERE IDIPROC = 1"));
		// The sale path authorizes four notes, in order of types 411, 412, 729 and 332.
		assertEquals("411 412 729 332", notasAutorizadas(1));
		assertEquals("3", valor("SELECT COUNT(*) FROM TPRROPE WHERE TIPOOPER = 'A' AND NUAPO = 1"));
		// Note 100 is rewritten to the collected net weight: QTDNEG 40 instead of 35, VLRTOT 40 ×
		// 6 = 240, QTDVOL 2 and PESO 40. It is tied to OP 1, and its financial split also becomes
		// 240.
		assertEquals("40 240 2 40 1 240", valor("SELECT I.QTDNEG || ' ' || I.VLRTOT || ' ' || C.QTDVOL || ' ' || C.PESO || ' ' || C.IDIPROC || ' ' || F.VLRDESDOB "
				+ "FROM TGFCAB C, TGFITE I, TGFFIN F WHERE I.NUNOTA = C.NUNOTA AND F.NUNOTA = C.NUNOTA AND C.NUNOTA = 100"));
		// Both packages' current moves have status 3 in company 3 on note 100, and each is linked
		// to the note in AD_TGFCABITEAVO.
		assertEquals("2", valor("SELECT COUNT(*) FROM TPRAVO A, AD_TPRAVOMOV M, AD_TGFCABITEAVO V WHERE M.ID = A.ID AND M.SEQUENCIA = A.AD_SEQUENCIAATUAL "
				+ "AND M.IDSTA = 3 AND M.CODEMP = 3 AND M.NUNOTA = 100 AND V.IDAVO = A.ID AND V.NUNOTA = 100"));
		// Note 300 has no CODLOCALORIG on its item, so the action stops with this error.
		assertEquals("Erro: Selecionar o Local de Origem.", host("acao", PEDIDO, "--linha", "TGFCAB", "NUNOTA=300"));
	}

	@Test
	void falhaDeUmaNotaNaoDesfazAOpDaNotaAnterior() throws Exception {
		cadastro();
		// The combined run reports only note 300's error.
		assertEquals("Erro: Selecionar o Local de Origem.", host("acao", PEDIDO, "--linha", "TGFCAB", "NUNOTA=100", "--linha", "TGFCAB", "NUNOTA=300"));
		// Note 100 still carries OP 1 in status F, and its four notes stay authorized, so the
		// later failure undid none of the earlier work.
		assertEquals("1 F", valor("SELECT C.IDIPROC || ' ' || P.STATUSPROC FROM TGFCAB C, TPRIPROC P WHERE P.IDIPROC = C.IDIPROC AND C.NUNOTA = 100"));
		assertEquals("411 412 729 332", notasAutorizadas(1));
	}

	@Test
	void retornaARequisicaoPelaOpDeTerceiroEAtendeOsPedidosAbertos() throws Exception {
		cadastro();
		// Requisition 1 has lot T100 and packages 1 and 2.
		String mensagem = host("acao", REQUISICAO, "--linha", "AD_REQCOLETADA", "IDREQCOL=1");
		// Only the start of the message is fixed. The full message is passed as the assertion's
		// failure text. The requisition path uses process 302, not 301.
		assertTrue(mensagem.startsWith("Mensagem: Operação realizada com sucesso. , Planta: 3, Processo Produtivo: 302, OP de Terceiro: 1, "
				+ "NF Retorno Simbólico(For para Roo): 301"), mensagem);
		assertEquals("F", valor("SELECT STATUSPROC FROM TPRIPROC WHERE IDIPROC = 1"));
		// The requisition path authorizes two more notes than the sale path, of types 742 and 307.
		assertEquals("411 412 729 332 742 307", notasAutorizadas(1));
		// The type-2206 note serves the open orders of product 10 oldest first: the 40 net goes as
		// 30 to order 70, its full quantity, and the remaining 10 to order 71.
		assertEquals("70 30, 71 10", valor("SELECT LISTAGG(V.NUNOTAORIG || ' ' || V.QTDATENDIDA, ', ') WITHIN GROUP (ORDER BY V.NUNOTAORIG) "
				+ "FROM TGFVAR V, TGFCAB C WHERE C.NUNOTA = V.NUNOTA AND C.CODTIPOPER = 2206 AND C.IDIPROC = 1"));
		assertEquals("7", valor("SELECT COUNT(*) FROM TPRROPE WHERE TIPOOPER = 'A' AND NUAPO = 1"));
		// After the return, both packages belong to mirror product 11 at destination local 101011
		// with status 1, on the type-307 note.
		assertEquals("2", valor("SELECT COUNT(*) FROM TPRAVO A, AD_TPRAVOMOV M, TGFCAB C WHERE M.ID = A.ID AND M.SEQUENCIA = A.AD_SEQUENCIAATUAL "
				+ "AND A.CODPROD = 11 AND M.IDSTA = 1 AND M.CODLOCAL = 101011 AND C.NUNOTA = M.NUNOTA AND C.CODTIPOPER = 307"));
		// The requisition is concluded (CON) and records OP 1.
		assertEquals("CON 1", valor("SELECT STATUS || ' ' || IDIPROCRETORNOMALHARIA FROM AD_REQCOLETADA WHERE IDREQCOL = 1"));
		// Requisition 2 has no destination local, and the message names it.
		assertEquals("Mensagem: Local Destino não preenchido na requisição 2", host("acao", REQUISICAO, "--linha", "AD_REQCOLETADA", "IDREQCOL=2"));
	}

	@Test
	void falhaDeUmaRequisicaoNaoDesfazAOpDaAnteriorEAsNotasDaEmpresa9SaoAssociadas() throws Exception {
		cadastro();
		// Requisition 3 runs first, then 2, and the output holds only 2's message.
		assertEquals("Mensagem: Local Destino não preenchido na requisição 2",
				host("acao", REQUISICAO, "--linha", "AD_REQCOLETADA", "IDREQCOL=3", "--linha", "AD_REQCOLETADA", "IDREQCOL=2"));
		// The outer join (+) keeps requisition 2, which has no OP, and its two nulls leave "ABE  "
		// with two spaces. Requisition 3 is concluded with OP 1 in status F.
		assertEquals("ABE  , CON 1 F", valor("SELECT LISTAGG(R.STATUS || ' ' || R.IDIPROCRETORNOMALHARIA || ' ' || P.STATUSPROC, ', ') "
				+ "WITHIN GROUP (ORDER BY R.IDREQCOL) FROM AD_REQCOLETADA R, TPRIPROC P WHERE P.IDIPROC (+) = R.IDIPROCRETORNOMALHARIA AND R.IDREQCOL > 1"));
		// Lot I300 comes from partner 6149, and only process 303 sits in plant 6 (company 9). Its
		// notes are matched through type-A appointments and give types 419, 735, 380, 702, 335 and
		// 2206.
		assertEquals("419 735 380 702 335 2206", valor("SELECT LISTAGG(TO_CHAR(C.CODTIPOPER), ' ') WITHIN GROUP (ORDER BY C.NUNOTA) FROM TGFCAB C, TPRROPE R "
				+ "WHERE R.NUNOTA = C.NUNOTA AND R.TIPOOPER = 'A' AND C.IDIPROC = 1"));
	}

	@Test
	void requisicaoRejeitadaEReabertaMesmoSelecionadaAntesDeOutra() throws Exception {
		cadastro();
		// Raising QTDENTREGUE to 70 leaves 30 of the 100 on note 90, partner 2909's remittance of
		// material 50, against the 40 that lot T100's packages weigh.
		sql("UPDATE TGFITE SET QTDENTREGUE = 70 WHERE NUNOTA = 90");
		assertEquals("Mensagem: Não foi localizado nota de remessa com saldo para o item: 50",
				host("acao", REQUISICAO, "--linha", "AD_REQCOLETADA", "IDREQCOL=1"));
		// The requisition is rejected (REJ) but keeps OP 1, which is cancelled (C).
		assertEquals("REJ 1 C", valor("SELECT R.STATUS || ' ' || R.IDIPROCRETORNOMALHARIA || ' ' || P.STATUSPROC FROM AD_REQCOLETADA R, TPRIPROC P "
				+ "WHERE P.IDIPROC = R.IDIPROCRETORNOMALHARIA AND R.IDREQCOL = 1"));
		// OP 1 is left with no notes.
		assertEquals("0", valor("SELECT COUNT(*) FROM TGFCAB WHERE IDIPROC = 1"));
		// The output of this run is not checked, only the resulting requisition states.
		host("acao", REQUISICAO, "--linha", "AD_REQCOLETADA", "IDREQCOL=1", "--linha", "AD_REQCOLETADA", "IDREQCOL=3");
		// Requisition 1 is reopened (ABE) with no OP, and TRIM drops the trailing space left by
		// the null. Requisition 3, selected after it, is concluded with the new OP 2.
		assertEquals("ABE, CON 2", valor("SELECT LISTAGG(TRIM(STATUS || ' ' || IDIPROCRETORNOMALHARIA), ', ') WITHIN GROUP (ORDER BY IDREQCOL) "
				+ "FROM AD_REQCOLETADA WHERE IDREQCOL <> 2"));
	}
}
