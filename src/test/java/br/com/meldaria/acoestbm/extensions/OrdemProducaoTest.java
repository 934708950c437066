/*
 * Runs the yarn-return action on AD_REQCOLETADA requisitions, and the OP-sale cancel action,
 * through host(). It then checks the OPs in TPRIPROC, the notes in TGFCAB and TGFITE, their
 * TPRROPE ties and the requisition status. requisicao() builds every row the yarn return reads,
 * including one TOP per flow step. Each test adds its own variation on top of that before running
 * the action.
 */
package br.com.meldaria.acoestbm.extensions;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import br.com.meldaria.acoestbm.HostTeste;

/** Returning yarn sold through a third-party and an own OP, and undoing an OP's sale, run through the stand-in host. */
class OrdemProducaoTest extends HostTeste {

	/**
	 * Runs the action on requisition 1; it is kept as a constant so a test can run it twice.
	 */
	private static final String[] FIO_VENDA = { "acao", "AcaoRetornoFioVenda", "--linha", "AD_REQCOLETADA", "IDREQCOL=1" };

	/**
	 * Product 10 (mirror 11) made by the third-party processes 301 (plant 3, company 3) and 901 (plant
	 * 5, company 9) from material 50 and by the own process 100011 (plant 1); remittances of 50 from
	 * partners 2909 and 6149; requisition 1 of lot T100 with two packages of 20 net in local 201001.
	 */
	private static void requisicao() throws Exception {
		// Partner 2909 holds 100 of lot T100 of product 10 in third-party stock. Notes 90 and 80
		// each remit 100 of material 50 lot M1, with nothing delivered. The closing UPDATE puts
		// every package movement at company 1, location 201001, which is the requisition's origin.
		sql("INSERT INTO TSIUSU (CODUSU, NOMEUSU, INTERNO) VALUES (0, 'SUP', 'segredo')",
				"INSERT INTO TPRPLP (CODPLP, CODEMP) VALUES (1, 1), (3, 3), (5, 9)",
				"INSERT INTO TGFPRO (CODPROD, AD_CODPRODESPELHOTRANSF, USOPROD) VALUES (10, 11, 'V'), (11, NULL, 'M'), (50, NULL, 'M'), (60, NULL, 'S')",
				"INSERT INTO TPRPRC (CODPRC, IDPROC, CODPLP) VALUES (301, 30, 3), (901, 31, 5), (100011, 40, 1)",
				"INSERT INTO TPRLPA (IDPROC, CODPRODPA) VALUES (30, 10), (31, 10), (40, 10)",
				"INSERT INTO TPRATV (IDEFX, IDPROC) VALUES (300, 30), (310, 31), (400, 40)",
				"INSERT INTO TPRLMP (IDEFX, CODPRODPA, CODPRODMP, CONTROLEMP, QTDMISTURA, AD_RET_SIMB_MAT) VALUES "
						+ "(300, 10, 50, 'M1', 1, 'S'), (310, 10, 50, 'M1', 1, 'S'), (400, 10, 11, NULL, 1, NULL)",
				"INSERT INTO TPRLSP (IDEFX, CODPRODPA, CODPRODSP) VALUES (300, 10, 60), (310, 10, 60)",
				"INSERT INTO TGFTAB (NUTAB, CODTAB) VALUES (1, 101), (2, 106)",
				"INSERT INTO TGFEXC (NUTAB, CODPROD, VLRVENDA) VALUES (1, 10, 5), (2, 10, 4)",
				"INSERT INTO TGFTPV (CODTIPVENDA, DHALTER) VALUES (135, '01/01/2024'), (137, '01/01/2024'), (353, '01/01/2024')",
				"INSERT INTO TGFEST (CODEMP, CODPROD, CONTROLE, CODPARC, TIPO, ATIVO, ESTOQUE) VALUES (1, 10, 'T100', 2909, 'T', 'S', 100)",
				"INSERT INTO TGFCAB (NUNOTA, CODEMP, CODTIPOPER, CODPARC, STATUSNOTA, NUMNOTA, CHAVENFE, DTNEG) VALUES "
						+ "(90, 1, 19, 2909, 'L', 555, 'CHAVE90', '10/01/2024'), (80, 1, 19, 6149, 'L', 556, 'CHAVE80', '10/01/2024')",
				"INSERT INTO TGFITE (NUNOTA, SEQUENCIA, CODPROD, CONTROLE, QTDNEG, QTDENTREGUE, VLRUNIT) VALUES "
						+ "(90, 1, 50, 'M1', 100, 0, '3,20'), (80, 1, 50, 'M1', 100, 0, '3,20')",
				"INSERT INTO AD_REQCOLETADA (IDREQCOL, STATUS, TIPOREQ, CODPLP, CODPROD, CODLOCALORIGEM, CODLOCALDESTINO, LOTE) "
						+ "VALUES (1, 'ABE', 'RET_FIO_VEN', 1, 10, 201001, 101011, 'T100')",
				"INSERT INTO TPRAVO (ID, CODPROD, NROLOTE, PESOBRUTO, PESOLIQ) VALUES (1, 10, 'T100', 21, 20), (2, 10, 'T100', 21, 20)",
				"INSERT INTO AD_AVOREQ (IDREQCOL, IDAVO) VALUES (1, 1), (1, 2)",
				"UPDATE AD_TPRAVOMOV SET CODEMP = 1, CODLOCAL = 201001");
		// operation type, movement, flow of the third-party activity whose notes it is, remittance type
		String[] tops = { "411 E 300 412", "419 E 310 412", "412 T 0", "729 V 300", "735 V 310", "742 V 300", "702 V 310", "332 C 300",
				"380 C 310", "307 C 300", "335 C 310", "1401 F 0" };
		// Each entry is a TOP code, a movement type, the activity whose flow gets the TOP, and an
		// optional remittance TOP. For example, "411 E 300 412" makes TOP 411 of type E, with
		// remittance TOP 412, in the flow of activity 300.
		for (String linha : tops) {
			String[] top = linha.split(" ");
			// The WHERE on top[2] > 0 skips the flow row for activity 0, so TOPs 412 and 1401
			// exist without a flow step; a missing fourth part writes NULL.
			sql("INSERT INTO TGFTOP (CODTIPOPER, DHALTER, TIPMOV, CODTIPOPERREM) VALUES (" + top[0] + ", '01/01/2024', '" + top[1] + "', "
					+ (top.length > 3 ? top[3] : "NULL") + ")",
					"INSERT INTO TPROEST (IDEFX, SEQOPER, CODTIPOPER) SELECT " + top[2] + ", 1, " + top[0] + " FROM DUAL WHERE " + top[2] + " > 0");
		}
	}

	@Test
	void retornaFioVendidoPelasOpsDeTerceiroEPropria() throws Exception {
		requisicao();
		String mensagem = host(FIO_VENDA);
		assertTrue(mensagem.startsWith("Mensagem: Operação realizada com sucesso. , Planta: 3, Processo Produtivo: 301, OP de Terceiro: 1, "
				+ "Planta: 1, Processo Produtivo: 100011, OP de Proprio: 2, NF Retorno Simbólico(For para Roo): 91"), mensagem);
		assertEquals("F F", valor("SELECT LISTAGG(STATUSPROC, ' ') WITHIN GROUP (ORDER BY IDIPROC) FROM TPRIPROC"));
		// OP 1's confirmed and authorized notes, in NUNOTA order, are the flow TOPs of activity
		// 300 plus remittance TOP 412.
		assertEquals("411 412 729 332 742 307", valor("SELECT LISTAGG(TO_CHAR(CODTIPOPER), ' ') WITHIN GROUP (ORDER BY NUNOTA) FROM TGFCAB "
				+ "WHERE IDIPROC = 1 AND STATUSNOTA = 'L' AND STATUSNFE = 'A'"));
		// The TOP 1401 notes move 40, the net weight of the two 20 packages. Company 3 carries
		// product 10 and material 50; company 1 carries product 10 and its mirror 11.
		assertEquals("3 10, 3 50, 1 10, 1 11", valor("SELECT LISTAGG(C.CODEMP || ' ' || I.CODPROD, ', ') WITHIN GROUP (ORDER BY C.NUNOTA, I.SEQUENCIA) "
				+ "FROM TGFCAB C, TGFITE I WHERE I.NUNOTA = C.NUNOTA AND C.CODTIPOPER = 1401 AND I.QTDNEG = 40"));
		assertEquals("5", valor("SELECT COUNT(*) FROM TPRROPE WHERE IDIATV = 1 AND TIPOOPER = 'A' AND NUAPO = 1"));
		// The 40 is taken from remittance 90, the note of partner 2909, which holds the T100
		// stock.
		assertEquals("40", valor("SELECT QTDENTREGUE FROM TGFITE WHERE NUNOTA = 90"));
		assertEquals("CON 1", valor("SELECT STATUS || ' ' || IDIPROCRETORNOMALHARIA FROM AD_REQCOLETADA"));
		// Both packages are relotted to P100 and sit at status 1 in destination 101011 on note 96.
		assertEquals("2", valor("SELECT COUNT(*) FROM TPRAVO A, AD_TPRAVOMOV M WHERE M.ID = A.ID AND M.SEQUENCIA = A.AD_SEQUENCIAATUAL "
				+ "AND A.NROLOTE = 'P100' AND M.IDSTA = 1 AND M.CODLOCAL = 101011 AND M.NUNOTA = 96"));
		assertEquals("N", valor("SELECT PADRAO FROM TPRPRC WHERE CODPRC = 100011"));

		sql("INSERT INTO AD_REQCOLETADA (IDREQCOL, STATUS, TIPOREQ, CODPLP, CODPROD, CODLOCALORIGEM, CODLOCALDESTINO, LOTE) "
				+ "VALUES (4, 'ABE', 'RET_FIO_VEN', 1, 10, 201001, 201001, 'T400')");
		// Requisition 4 has its destination equal to its origin, 201001, and is refused with this
		// message.
		assertEquals("Mensagem: Local Destino deve ser o local do processo produtivo 4",
				host("acao", "AcaoRetornoFioVenda", "--linha", "AD_REQCOLETADA", "IDREQCOL=4"));
	}

	@Test
	void cadaRequisicaoSelecionadaTemSuasOpsEAsNotasDaPlantaDaEmpresa9SaoAssociadas() throws Exception {
		requisicao();
		// Requisition 3 adds lot I300, held by partner 6149, with one package of 10 net. Both
		// requisitions are selected in one run.
		sql("INSERT INTO TGFEST (CODEMP, CODPROD, CONTROLE, CODPARC, TIPO, ATIVO, ESTOQUE) VALUES (1, 10, 'I300', 6149, 'T', 'S', 100)",
				"INSERT INTO AD_REQCOLETADA (IDREQCOL, STATUS, TIPOREQ, CODPLP, CODPROD, CODLOCALORIGEM, CODLOCALDESTINO, LOTE) "
						+ "VALUES (3, 'ABE', 'RET_FIO_VEN', 1, 10, 201001, 101011, 'I300')",
				"INSERT INTO TPRAVO (ID, CODPROD, NROLOTE, PESOBRUTO, PESOLIQ) VALUES (3, 10, 'I300', 11, 10)",
				"INSERT INTO AD_AVOREQ (IDREQCOL, IDAVO) VALUES (3, 3)",
				"UPDATE AD_TPRAVOMOV SET CODEMP = 1, CODLOCAL = 201001 WHERE ID = 3");
		host("acao", "AcaoRetornoFioVenda", "--linha", "AD_REQCOLETADA", "IDREQCOL=1", "--linha", "AD_REQCOLETADA", "IDREQCOL=3");
		assertEquals("CON 1, CON 3", valor("SELECT LISTAGG(STATUS || ' ' || IDIPROCRETORNOMALHARIA, ', ') WITHIN GROUP (ORDER BY IDREQCOL) "
				+ "FROM AD_REQCOLETADA"));
		assertEquals("F F F F", valor("SELECT LISTAGG(STATUSPROC, ' ') WITHIN GROUP (ORDER BY IDIPROC) FROM TPRIPROC"));
		// OP 3's notes tied by TPRROPE type A use the TOPs of activity 310, the flow of process
		// 901 at plant 5 of company 9.
		assertEquals("419 735 380 702 335", valor("SELECT LISTAGG(TO_CHAR(C.CODTIPOPER), ' ') WITHIN GROUP (ORDER BY C.NUNOTA) FROM TGFCAB C, TPRROPE R "
				+ "WHERE R.NUNOTA = C.NUNOTA AND R.TIPOOPER = 'A' AND C.IDIPROC = 3"));
	}

	@Test
	void falhaDesfazAReservaEAOpEANovaExecucaoReabreARequisicao() throws Exception {
		requisicao();
		// Delivering 70 of note 90 leaves a balance of 30, below the 40 the requisition needs.
		sql("UPDATE TGFITE SET QTDENTREGUE = 70 WHERE NUNOTA = 90");
		assertEquals("Mensagem: Não foi localizado nota de remessa com saldo para o item: 50", host(FIO_VENDA));
		// The failed run leaves the requisition rejected but still pointing at OP 1, which is
		// cancelled. Each package's current sequence stays 1.
		assertEquals("REJ 1", valor("SELECT STATUS || ' ' || IDIPROCRETORNOMALHARIA FROM AD_REQCOLETADA"));
		assertEquals("C", valor("SELECT STATUSPROC FROM TPRIPROC WHERE IDIPROC = 1"));
		assertEquals("1 1", valor("SELECT LISTAGG(AD_SEQUENCIAATUAL, ' ') FROM TPRAVO"));
		assertEquals("Mensagem: Operação realizada com sucesso. ", host(FIO_VENDA));
		// The second run reports success without OP details and reopens the requisition with no OP
		// id.
		assertEquals("ABE", valor("SELECT STATUS || IDIPROCRETORNOMALHARIA FROM AD_REQCOLETADA"));
	}

	@Test
	void cancelaAVendaDaOpComSuaRemessaEAsNotasPendentes() throws Exception {
		// Sale 200 of OP 7 is fully delivered and remitted by 201, linked through NUREM and
		// TGFVAR. Notes 202 and 204 are OP 7's pending and confirmed entries, with 204 numbered 33
		// and STATUSNFE R. Note 203 is a pending entry of the finished OP 8.
		sql("INSERT INTO TSIUSU (CODUSU, NOMEUSU, INTERNO) VALUES (0, 'SUP', 'segredo')",
				"INSERT INTO TPRIPROC (IDIPROC, IDPROC, CODPLP, STATUSPROC) VALUES (7, 30, 3, 'A')",
				"INSERT INTO TGFCAB (NUNOTA, CODEMP, TIPMOV, CODTIPOPER, STATUSNOTA, STATUSNFE, NUMNOTA, SERIENOTA, IDIPROC, NUREM) VALUES "
						+ "(200, 1, 'V', 707, 'L', 'A', 31, '1', 7, 201), (201, 1, 'T', 715, 'L', 'A', 32, '1', NULL, NULL), "
						+ "(202, 1, 'E', 411, 'A', NULL, 0, '1', 7, NULL), (203, 3, 'C', 332, 'A', NULL, 0, '1', 8, NULL), "
						+ "(204, 1, 'E', 411, 'L', 'R', 33, '1', 7, NULL)",
				"INSERT INTO TGFITE (NUNOTA, SEQUENCIA, CODPROD, QTDNEG, QTDENTREGUE) VALUES (200, 1, 10, 40, 40), (200, 2, 11, 10, 10), "
						+ "(201, 1, 10, 40, 0), (201, 2, 11, 10, 0)",
				"INSERT INTO TGFVAR (NUNOTA, SEQUENCIA, NUNOTAORIG, SEQUENCIAORIG, QTDATENDIDA) VALUES (201, 1, 200, 1, 40), (201, 2, 200, 2, 10)",
				"INSERT INTO TPRIPROC (IDIPROC, IDPROC, CODPLP, STATUSPROC) VALUES (8, 30, 3, 'F')");
		assertEquals("Mensagem: Processo Finalizado com Sucesso - 7", host("acao", "AcaoCancelarNfeOpFinalizada", "--linha", "TGFCAB", "NUNOTA=200"));
		// Sale and remittance appear in TGFCAB_EXC with STATUSNFE C. They are removed along with
		// pending entry 202, while 204 stays and its number 33 is inutilized. Every TGFVAR row
		// goes, and OP 7 becomes C.
		assertEquals("200 C, 201 C", valor("SELECT LISTAGG(NUNOTA || ' ' || STATUSNFE, ', ') WITHIN GROUP (ORDER BY NUNOTA) FROM TGFCAB_EXC"));
		assertEquals("203 204", valor("SELECT LISTAGG(NUNOTA, ' ') WITHIN GROUP (ORDER BY NUNOTA) FROM TGFCAB"));
		assertEquals("1 33", valor("SELECT CODEMP || ' ' || NUMNOTA FROM TGFINU"));
		assertEquals("0", valor("SELECT COUNT(*) FROM TGFVAR"));
		assertEquals("C", valor("SELECT STATUSPROC FROM TPRIPROC WHERE IDIPROC = 7"));
		// 203 is a C movement, so the action refuses it as not a sale.
		assertEquals("Erro: A Nota não e Venda - 203", host("acao", "AcaoCancelarNfeOpFinalizada", "--linha", "TGFCAB", "NUNOTA=203"));
	}
}
