/*
 * Checks two store-billing actions that turn collected sale order 100 into new notes. In
 * fiscal-coupon mode the packages are split into secondary coupons charged to aggregate partners
 * within their monthly limits; in NF mode a single NF is produced. pedido seeds the whole
 * scenario, parameterized by TOP, coupon flag and aggregate 52's limit, and each test reads the
 * results back through valor queries. The failure tests expect TGFCAB to end with only the seeded
 * orders.
 */
package br.com.meldaria.acoestbm.extensions;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

import br.com.meldaria.acoestbm.HostTeste;

/** The billing buttons of the stores (NF or cupons fiscais from a collected order), run through the stand-in host. */
class FaturamentoLojaTest extends HostTeste {

	/**
	 * Order 100 of TOP {@code top} of client 50, cupom fiscal {@code cupom}: item 1 (product 5, lot L1,
	 * 35 kg) and item 2 (product 6, lot L2, 10 kg) at 12,50, with six conferred packages (1 to 5 of 7 kg
	 * for item 1, 6 of 10 kg for item 2). Aggregates 51 and 52 have cupom limits of 400 and
	 * {@code limite52}.
	 */
	private static void pedido(int top, String cupom, int limite52) throws Exception {
		// SYSTEM_RANGE(a, b) yields one row per integer X from a to b. One insert therefore
		// creates TOPs 701 and 702, and another creates packages 1 to 6. DECODE gives package 6
		// product 6, lot L2 and 10 kg, and the others product 5, lot L1 and 7 kg. Each package
		// gets movement sequence 2 with IDSTA 3 at location 101, and is linked to item 2 if it is
		// package 6, otherwise to item 1. Totals: 5 × 7 + 10 = 45 kg and 437,5 + 125 = 562,5.
		sql("INSERT INTO TSIUSU (CODUSU, NOMEUSU, INTERNO) VALUES (0, 'SUP', 'segredo')",
				"INSERT INTO TGFTOP (CODTIPOPER, DHALTER, TIPMOV) SELECT X, '01/01/2024', 'V' FROM SYSTEM_RANGE(701, 702)",
				"INSERT INTO TGFTOP (CODTIPOPER, DHALTER, TIPMOV) VALUES (677, '01/01/2024', 'P')",
				"INSERT INTO TGFTPV (CODTIPVENDA, DHALTER) VALUES (10, '01/01/2024')",
				"INSERT INTO TGFPAR (CODPARC, CODPARCMATRIZ) VALUES (50, 50)",
				"INSERT INTO TGFPAR (CODPARC, CODPARCMATRIZ, AD_LIMITECFMES) VALUES (51, 50, 400)",
				"INSERT INTO TGFPAR (CODPARC, CODPARCMATRIZ, AD_LIMITECFMES) VALUES (52, 50, " + limite52 + ")",
				"INSERT INTO TGFCAB (NUNOTA, CODEMP, CODPARC, CODPARCDEST, CODTIPOPER, TIPMOV, CODTIPVENDA, DHTIPVENDA, CODVEND, CODNAT, "
						+ "CODCENCUS, QTDVOL, PESO, PESOBRUTO, VLRNOTA, STATUSNOTA, AD_CUPOMFISCAL) VALUES (100, 2, 50, 50, " + top
						+ ", 'P', 10, '01/01/2024', 3, 10101, 20, 6, 45, 47, '562,5', 'L', '" + cupom + "')",
				"INSERT INTO TGFITE (NUNOTA, SEQUENCIA, CODPROD, CONTROLE, QTDNEG, QTDVOL, VLRUNIT, VLRTOT, CODLOCALORIG) VALUES (100, 1, 5, 'L1', 35, 5, '12,5', '437,5', 101)",
				"INSERT INTO TGFITE (NUNOTA, SEQUENCIA, CODPROD, CONTROLE, QTDNEG, QTDVOL, VLRUNIT, VLRTOT, CODLOCALORIG) VALUES (100, 2, 6, 'L2', 10, 1, '12,5', 125, 101)",
				"INSERT INTO TPRAVO (ID, CODPROD, NROLOTE, PESOLIQ, PESOBRUTO) SELECT X, DECODE(X, 6, 6, 5), DECODE(X, 6, 'L2', 'L1'), "
						+ "DECODE(X, 6, 10, 7), 11 FROM SYSTEM_RANGE(1, 6)",
				"INSERT INTO AD_TPRAVOMOV (ID, SEQUENCIA, IDSTA, CODEMP, NUNOTA, CODLOCAL, CODLOCEND) SELECT ID, 2, 3, 2, 100, 101, 7 FROM TPRAVO",
				"INSERT INTO AD_TGFCABITEAVO (NUNOTA, ITESEQ, IDAVO) SELECT 100, DECODE(ID, 6, 2, 1), ID FROM TPRAVO");
	}

	@Test
	void cuponsSecundariosPorAgregadoComAteQuatroPacotes() throws Exception {
		pedido(614, "S", 200);
		// The master coupon 101 on TOP 677 is expected first, then the secondary coupons on TOP
		// 701, and the message lists them in that order.
		assertEquals("Mensagem: Pedidos gerados com sucesso. , CF Master TOP[677]: 101, CF Secundária TOP[701]: 102, "
				+ "CF Secundária TOP[701]: 103, CF Secundária TOP[701]: 104",
				host("acao", "AcaoGerarPedidosParaFaturarLojaFortaleza", "--linha", "TGFCAB", "NUNOTA=100"));
		// Master 101 is a type P note for client 50. It holds both items and the full 562,5.
		assertEquals("677 P 50 2 562,5", valor("SELECT CODTIPOPER || ' ' || TIPMOV || ' ' || CODPARC || ' ' || "
				+ "(SELECT COUNT(*) FROM TGFITE I WHERE I.NUNOTA = 101) || ' ' || VLRNOTA FROM TGFCAB WHERE NUNOTA = 101"));
		// four packages a cupom, and a new cupom when the next package is charged to another aggregate
		assertEquals("102 51 4 350; 103 51 1 87,5; 104 52 1 125", valor("SELECT LISTAGG(NUNOTA || ' ' || CODPARC || ' ' || QTDVOL "
				+ "|| ' ' || VLRNOTA, '; ') WITHIN GROUP (ORDER BY NUNOTA) FROM TGFCAB WHERE CODTIPOPER = 701"));
		// Each of the six packages must have its current movement row pointing at the coupon note
		// that lists it, still with IDSTA 3.
		assertEquals("6", valor("SELECT COUNT(*) FROM AD_TGFCABITEAVO C, TPRAVO A, AD_TPRAVOMOV M WHERE C.NUNOTA > 101 "
				+ "AND A.ID = C.IDAVO AND M.ID = A.ID AND M.SEQUENCIA = A.AD_SEQUENCIAATUAL AND M.NUNOTA = C.NUNOTA AND M.IDSTA = 3"));
		// Quantities drawn from order 100 and those drawn from master 101 each add up to the 45
		// kg, across eight TGFVAR links in total.
		assertEquals("45 45 8", valor("SELECT SUM(DECODE(NUNOTAORIG, 100, QTDATENDIDA)) || ' ' || SUM(DECODE(NUNOTAORIG, 101, QTDATENDIDA)) "
				+ "|| ' ' || COUNT(*) FROM TGFVAR"));
	}

	@Test
	void notaFiscalComTodosOsItensEPacotes() throws Exception {
		pedido(608, "N", 0);
		// TOP 608 with coupon flag N produces only one NF, 101, on TOP 702.
		assertEquals("Mensagem: Pedidos gerados com sucesso. , NF TOP[702]: 101",
				host("acao", "AcaoGerarPedidosParaFaturarLojaMaracanau", "--linha", "TGFCAB", "NUNOTA=100"));
		assertEquals("702 V 1 562,5", valor("SELECT CODTIPOPER || ' ' || TIPMOV || ' ' || SERIENOTA || ' ' || VLRNOTA FROM TGFCAB WHERE NUNOTA = 101"));
		// Each NF item draws its whole quantity (35 and 10) from the same sequence of order 100.
		assertEquals("1 1 35; 2 2 10", valor("SELECT LISTAGG(SEQUENCIA || ' ' || SEQUENCIAORIG || ' ' || QTDATENDIDA, '; ') "
				+ "WITHIN GROUP (ORDER BY SEQUENCIA) FROM TGFVAR WHERE NUNOTA = 101 AND NUNOTAORIG = 100"));
		// All six packages move to sequence 3 on note 101, and TPRAVO's current sequence follows.
		assertEquals("6", valor("SELECT COUNT(*) FROM AD_TGFCABITEAVO C, TPRAVO A, AD_TPRAVOMOV M WHERE C.NUNOTA = 101 "
				+ "AND A.ID = C.IDAVO AND M.ID = A.ID AND M.SEQUENCIA = 3 AND A.AD_SEQUENCIAATUAL = 3 AND M.NUNOTA = 101 AND M.IDSTA = 3"));
	}

	@Test
	void recusaSaldoCurtoEPacoteNaoConferido() throws Exception {
		pedido(614, "S", 100);
		// With limit 100 for aggregate 52, the balance is 400 + 100 = 500, below the 562,5 order.
		// The message prints both amounts with a dot.
		assertEquals("Erro: java.lang.Exception: Atenção: O valor do Pedido é 562.5 e o saldo disponível do cliente e seus agregados é: 500. "
				+ "Realizar inclusão de novo cliente agregado para disponibilizar saldo.",
				host("acao", "AcaoGerarPedidosParaFaturarLojaFortaleza", "--linha", "TGFCAB", "NUNOTA=100"));
		// The order is switched to NF mode and package 3 is marked as not conferred (IDSTA 2), so
		// the next check counts 6 linked and 5 conferred.
		sql("UPDATE TGFCAB SET CODTIPOPER = 608, AD_CUPOMFISCAL = 'N' WHERE NUNOTA = 100", "UPDATE AD_TPRAVOMOV SET IDSTA = 2 WHERE ID = 3");
		assertEquals("Erro: java.lang.Exception: Total etiquetas associadas: 6 e total conferidas: 5",
				host("acao", "AcaoGerarPedidosParaFaturarLojaMaracanau", "--linha", "TGFCAB", "NUNOTA=100"));
		// Only order 100 remains, so neither refused call left a note behind.
		assertEquals("1", valor("SELECT COUNT(*) FROM TGFCAB"));
	}

	@Test
	void recusaSaldoCurtoEmCentavos() throws Exception {
		pedido(614, "S", 200);
		// The balance becomes 400 + 162,4 = 562,4, just 0,1 short of 562,5, so even this small
		// shortfall is refused.
		sql("UPDATE TGFPAR SET AD_LIMITECFMES = '162,4' WHERE CODPARC = 52");
		assertEquals("Erro: java.lang.Exception: Atenção: O valor do Pedido é 562.5 e o saldo disponível do cliente e seus agregados é: 562.4. "
				+ "Realizar inclusão de novo cliente agregado para disponibilizar saldo.",
				host("acao", "AcaoGerarPedidosParaFaturarLojaFortaleza", "--linha", "TGFCAB", "NUNOTA=100"));
		assertEquals("1", valor("SELECT COUNT(*) FROM TGFCAB"));
	}

	@Test
	void falhaNoPedidoSeguinteDesfazOsCuponsIncluindoOMaster() throws Exception {
		pedido(608, "S", 200);
		// Order 200 has an item with no linked packages. Selected second, it fails after order
		// 100's notes, master included, have been generated.
		sql("INSERT INTO TGFCAB (NUNOTA, CODEMP, CODPARC, CODTIPOPER, TIPMOV, CODTIPVENDA, DHTIPVENDA, VLRNOTA, AD_CUPOMFISCAL) "
						+ "VALUES (200, 2, 50, 608, 'P', 10, '01/01/2024', 125, 'N')",
				"INSERT INTO TGFITE (NUNOTA, SEQUENCIA, CODPROD, CONTROLE, QTDNEG, VLRUNIT, CODLOCALORIG) VALUES (200, 1, 6, 'L9', 10, '12,5', 101)");
		assertEquals("Erro: java.lang.Exception: Não foi realizado coleta conferida para a nota: 200 e sequencia: 1",
				host("acao", "AcaoGerarPedidosParaFaturarLojaMaracanau", "--linha", "TGFCAB", "NUNOTA=100", "--linha", "TGFCAB", "NUNOTA=200"));
		// Only the two seeded orders remain, so everything produced for order 100 must be rolled
		// back with the failure.
		assertEquals("100 200", valor("SELECT LISTAGG(NUNOTA || '', ' ') WITHIN GROUP (ORDER BY NUNOTA) FROM TGFCAB"));
	}
}
