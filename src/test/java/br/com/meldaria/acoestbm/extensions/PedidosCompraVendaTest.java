/*
 * Exercises four order actions: releasing orders, building a quotation from requisitions, turning
 * RM entries into purchase orders, and splitting a booking order into one order per line. Each
 * test calls host with an action name, the selected rows ("--linha" table and key) and any
 * "--param"/"--usuario" options, and compares the returned message. It then reads the database
 * back through single-value valor queries. cadastros seeds the shared users, company, TOP and
 * sale-type versions and products before every test, and each test adds its own rows. Most tests
 * run the same selection again to check that a second run is refused and changes nothing.
 */
package br.com.meldaria.acoestbm.extensions;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import br.com.meldaria.acoestbm.HostTeste;

/** Releasing orders, quotations from requisitions, orders from RM entries and booking orders. */
class PedidosCompraVendaTest extends HostTeste {

	/**
	 * Runs before each test. TOP 1300 has two versions by DHALTER, and only the later one has
	 * BASENUMERACAO 'S'; the RM test expects its orders stamped with that later version. Products
	 * 51 and 52 both belong to group 5, which the quotation test relies on.
	 */
	@BeforeEach
	void cadastros() throws Exception {
		sql("INSERT INTO TSIUSU (CODUSU, NOMEUSU, INTERNO) VALUES (0, 'SUP', 'senha')",
				"INSERT INTO TSIUSU (CODUSU, NOMEUSU, INTERNO) VALUES (9, 'VENDAS', 'v')",
				"INSERT INTO TSIEMP (CODEMP, NOMEFANTASIA) VALUES (1, 'FIACAO MATRIZ')",
				"INSERT INTO TGFTOP (CODTIPOPER, DHALTER, TIPMOV, BASENUMERACAO) VALUES (1300, '01/01/2023', 'O', 'N')",
				"INSERT INTO TGFTOP (CODTIPOPER, DHALTER, TIPMOV, BASENUMERACAO) VALUES (1300, '01/06/2024', 'O', 'S')",
				"INSERT INTO TGFTOP (CODTIPOPER, DHALTER, TIPMOV) VALUES (600, '01/03/2024', 'P')",
				"INSERT INTO TGFTPV (CODTIPVENDA, DHALTER) VALUES (12, '01/02/2024')",
				"INSERT INTO TGFPRO (CODPROD, CODGRUPOPROD) VALUES (51, 5)",
				"INSERT INTO TGFPRO (CODPROD, CODGRUPOPROD) VALUES (52, 5)");
	}

	@Test
	void liberaPedidoTrazDatasParaHojeEConfirmaSemOutraLiberacao() throws Exception {
		// Note 300 has its negotiation, entry and billing dates in the past, and only event 1001
		// is pending on it. Note 301 bills three days ahead and has event 18 pending beside 1001.
		// Amounts use a decimal comma, the same form valor returns them in, so 1500,25 compares as
		// text.
		sql("INSERT INTO TGFCAB (NUNOTA, TIPMOV, STATUSNOTA, DTNEG, DTENTSAI, DTFATUR) VALUES (300, 'P', 'A', SYSDATE - 5, SYSDATE - 5, SYSDATE - 3)",
				"INSERT INTO TGFCAB (NUNOTA, TIPMOV, STATUSNOTA, DTNEG, DTFATUR) VALUES (301, 'P', 'A', SYSDATE - 5, TRUNC(SYSDATE) + 3)",
				"INSERT INTO TSILIB (TABELA, NUCHAVE, EVENTO, VLRATUAL) VALUES ('TGFCAB', 300, 1001, '1500,25')",
				"INSERT INTO TSILIB (TABELA, NUCHAVE, EVENTO, VLRATUAL) VALUES ('TGFCAB', 301, 1001, 80)",
				"INSERT INTO TSILIB (TABELA, NUCHAVE, EVENTO, VLRATUAL) VALUES ('TGFCAB', 301, 18, 80)");
		// Both selections release event 1001, and the acting user comes in as the CODUSU=9
		// parameter. The array is reused for the repeat run.
		String[] liberar = { "acao", "AcaoLiberarPedido", "--linha", "TSILIB", "NUCHAVE=300", "EVENTO=1001", "--linha",
				"TSILIB", "NUCHAVE=301", "EVENTO=1001", "--param", "CODUSU=9" };
		assertEquals("Mensagem: Pedidos liberados com sucesso", host(liberar));
		// "L 0 0 0 1500,25" for note 300 means status L and negotiation, entry and billing dates
		// all moved to today, each day difference being 0. The released value equals VLRATUAL.
		assertEquals("L 0 0 0 1500,25", valor("SELECT STATUSNOTA || ' ' || (TRUNC(DTNEG) - TRUNC(SYSDATE)) || ' ' || (TRUNC(DTENTSAI) - TRUNC(SYSDATE)) || ' ' "
				+ "|| (TRUNC(DTFATUR) - TRUNC(SYSDATE)) || ' ' || VLRLIBERADO FROM TGFCAB, TSILIB WHERE NUNOTA = 300 AND NUCHAVE = 300"));
		// Note 301 still has event 18 pending, so it stays A and keeps its billing date three days
		// ahead. The one TSILIB row left with DHLIB null reports CODUSULIB 9.
		assertEquals("A 3 9", valor("SELECT STATUSNOTA || ' ' || (TRUNC(DTFATUR) - TRUNC(SYSDATE)) || ' ' || CODUSULIB FROM TGFCAB, TSILIB "
				+ "WHERE NUNOTA = 301 AND NUCHAVE = 301 AND DHLIB IS NULL"));
		// The repeat run stops at note 300 because its event 1001 is no longer pending, and the
		// message names that event and note.
		assertEquals("Mensagem: Nenhuma liberação pendente do evento 1001 para a nota 300", host(liberar));
	}

	@Test
	void cotacaoReuneRequisicoesDaMesmaEmpresaNaturezaECentro() throws Exception {
		// Requisitions 400 and 401 share company 1, nature 2010, centre 10100 and TOP 2101.
		// Requisition 402 uses TOP 2100. AD_GIROESTOQUE holds one row for group 5 and one for
		// group 6.
		sql("INSERT INTO TGFNAT (CODNAT, DESCRNAT) VALUES (2010, 'MATERIAL DE CONSUMO')",
				"INSERT INTO TSICUS (CODCENCUS, DESCRCENCUS) VALUES (10100, 'MANUTENCAO')",
				"INSERT INTO TGFCAB (NUNOTA, CODEMP, CODNAT, CODCENCUS, CODTIPOPER, CODUSU, CODGRUPOPROD) VALUES (400, 1, 2010, 10100, 2101, 9, 5)",
				"INSERT INTO TGFCAB (NUNOTA, CODEMP, CODNAT, CODCENCUS, CODTIPOPER, CODUSU, CODGRUPOPROD) VALUES (401, 1, 2010, 10100, 2101, 9, 5)",
				"INSERT INTO TGFCAB (NUNOTA, CODEMP, CODNAT, CODCENCUS, CODTIPOPER, CODUSU, CODGRUPOPROD) VALUES (402, 1, 2010, 10100, 2100, 9, 5)",
				"INSERT INTO TGFITE (NUNOTA, SEQUENCIA, CODPROD, QTDNEG) VALUES (400, 1, 51, 10)",
				"INSERT INTO TGFITE (NUNOTA, SEQUENCIA, CODPROD, QTDNEG) VALUES (400, 2, 52, '2,5')",
				"INSERT INTO TGFITE (NUNOTA, SEQUENCIA, CODPROD, QTDNEG) VALUES (401, 1, 52, 4)",
				"INSERT INTO AD_GIROESTOQUE (ID, CODGRUPOPROD) VALUES (1, 5)",
				"INSERT INTO AD_GIROESTOQUE (ID, CODGRUPOPROD) VALUES (2, 6)");
		// The message reports quotation 1 after the first requisition, [400], and again after the
		// second, [400, 401], so both requisitions land in the same quotation.
		assertEquals("Mensagem:  Order de Compras - 1 [400] 1 [400, 401] ", host("acao", "AcaoGerarCotacaoPedido", "--linha",
				"TGFCAB", "NUNOTA=400", "--linha", "TGFCAB", "NUNOTA=401"));
		// valor reads one row, so TGFCOT holds a single quotation, and its NUNOTAORIG is 400, the
		// first selection.
		assertEquals("1 1 10100 2010 400", valor("SELECT NUMCOTACAO || ' ' || CODEMP || ' ' || CODCENCUS || ' ' || CODNAT || ' ' || NUNOTAORIG FROM TGFCOT"));
		// Items are kept per requisition line, not summed by product: product 52 appears as 4 from
		// 401 and 2,5 from 400 rather than 6,5. Ordering by QTDCOTADA descending puts 4 before
		// 2,5.
		assertEquals("51 10 1 10100, 52 4 1 10100, 52 2,5 1 10100", valor("SELECT LISTAGG(CODPROD || ' ' || QTDCOTADA || ' ' || CODEMP "
				+ "|| ' ' || CODCENCUS, ', ') WITHIN GROUP (ORDER BY CODPROD, QTDCOTADA DESC) FROM TGFITC WHERE NUMCOTACAO = 1"));
		// "1 1 0 2": requisitions 400 and 401 get NUMCOTACAO 1, 402 stays null (0 through NVL),
		// and only AD_GIROESTOQUE ID 2 is left, so the group-5 row is gone. LISTAGG(ID) has no
		// separator.
		assertEquals("1 1 0 2", valor("SELECT LISTAGG(NVL(NUMCOTACAO, 0), ' ') WITHIN GROUP (ORDER BY NUNOTA) || ' ' "
				+ "|| (SELECT LISTAGG(ID) FROM AD_GIROESTOQUE) FROM TGFCAB"));
		// TOP 2100 is refused. The output holds an Erro line and a Mensagem line joined by the
		// platform line separator, so the expected text uses System.lineSeparator().
		assertEquals("Erro:  Esta TOP não esta configurada neste botão de ação [Acao Gerar Cotacao] - 2100" + System.lineSeparator()
				+ "Mensagem:  Esta TOP não esta configurada neste botão de ação [Acao Gerar Cotacao] - 2100",
				host("acao", "AcaoGerarCotacaoPedido", "--linha", "TGFCAB", "NUNOTA=402"));
	}

	@Test
	void lancamentoRmViraPedidoConfirmadoComFornecedorCadastrado() throws Exception {
		// CEP 60110000 maps to city 306, district 19 and address 4011, and partner 77 already
		// exists. FLAN has rows for 5001 and 5002 only, and RMLAN is created here. Entry 5001
		// carries no partner code but a CPF, CEP, sex and name. Entry 5002 points to partner 77,
		// and 5003 has coligada 0.
		sql("INSERT INTO TSICEP (CEP, CODCID, CODBAI, CODEND) VALUES ('60110000', 306, 19, 4011)",
				"INSERT INTO TGFPAR (CODPARC, CGC_CPF) VALUES (77, '99988877766')",
				"INSERT INTO FLAN (IDLAN) VALUES (5001)",
				"INSERT INTO FLAN (IDLAN) VALUES (5002)",
				"CREATE TABLE RMLAN (IDLAN NUMBER, CODNAT NUMBER, CODCOLIGADA NUMBER, CODCENCUS NUMBER, CODTIPOPER NUMBER, "
						+ "VALOR NUMBER, CODEMP NUMBER, CODPARC NUMBER, OBSERVACAO VARCHAR2(400), CPFCNPJPARC VARCHAR2(20), "
						+ "CEP VARCHAR2(20), SEXO VARCHAR2(1), NOMEPARCRM VARCHAR2(400))",
				"INSERT INTO RMLAN VALUES (5001, 3010, 1, 20100, 1300, '350,75', 1, NULL, 'FRETE', '12312312300', '60110000', 'M', 'JOSE PEREIRA')",
				"INSERT INTO RMLAN VALUES (5002, 3010, 1, 20100, 1300, '99,9', 1, 77, 'ALUGUEL', NULL, NULL, NULL, NULL)",
				"INSERT INTO RMLAN VALUES (5003, 3010, 0, 20100, 1300, 10, 1, 77, NULL, NULL, NULL, NULL, NULL)");
		// Orders 1 and 2 are listed inside the parentheses, and the list text begins with a comma.
		// CODPROD and CODTIPVENDA come as parameters, not from RMLAN.
		assertEquals("Mensagem: Pedidos gerados com sucesso: (,1,2). Verificar no Portal de Compras !!!", host("acao",
				"AcaoGerarPedidoIntegracaoRMMeldaria", "--linha", "RMLAN", "IDLAN=5001", "--linha", "RMLAN", "IDLAN=5002",
				"--param", "CODPROD=51", "--param", "CODTIPVENDA=12"));
		// Entry 5001's missing partner is registered as 78, the code after 77. It is a natural
		// person (F), supplier S, client N, with city, district and address taken from the TSICEP
		// row and sex M.
		assertEquals("JOSE PEREIRA F S N 306 19 4011 M", valor("SELECT NOMEPARC || ' ' || TIPPESSOA || ' ' || FORNECEDOR || ' ' || CLIENTE "
				+ "|| ' ' || CODCID || ' ' || CODBAI || ' ' || CODEND || ' ' || SEXO FROM TGFPAR WHERE CODPARC = 78"));
		// Each order has NUNOTA equal to NUMNOTA, TIPMOV O and status L, and its DHTIPOPER matches
		// the later TOP 1300 version. Value and observation come from its RM entry, and the
		// product from the CODPROD parameter. FLAN.SEGUNDONUMERO is set to the order's NUNOTA,
		// linking 5001 to 1 and 5002 to 2.
		assertEquals("1 1 78 O L 01/06/2024 350,75 FRETE 51 1, 2 2 77 O L 01/06/2024 99,9 ALUGUEL 51 2", valor("SELECT LISTAGG(C.NUNOTA || ' ' "
				+ "|| NUMNOTA || ' ' || CODPARC || ' ' || TIPMOV || ' ' || STATUSNOTA || ' ' || DHTIPOPER || ' ' || VLRNOTA || ' ' || OBSERVACAO "
				+ "|| ' ' || CODPROD || ' ' || SEGUNDONUMERO, ', ') WITHIN GROUP (ORDER BY C.NUNOTA) FROM TGFCAB C, TGFITE I, FLAN F "
				+ "WHERE I.NUNOTA = C.NUNOTA AND F.SEGUNDONUMERO = C.NUNOTA"));
		// Coligada 0 maps to no company, and the message names the coligada.
		assertEquals("Mensagem: Empresa da Coligada 0 não localizada no Meldaria. Procurar área responsável.", host("acao",
				"AcaoGerarPedidoIntegracaoRMMeldaria", "--linha", "RMLAN", "IDLAN=5003", "--param", "CODPROD=51", "--param", "CODTIPVENDA=12"));
		// The count stays at 2, so the failed entry left no order header behind.
		assertEquals("2", valor("SELECT COUNT(*) FROM TGFCAB"));
	}

	@Test
	void bookingFazUmPedidoPorLinhaFaturadoAposOsAbertosEUmaVezSo() throws Exception {
		// Order 500 has two pending items. Item 1 is 100 at 2,5, with client order PC-778/1 and
		// AD_DTPREVENT ten days ahead. Item 2 is 50 at 3 with neither. Open order 450 of company 1
		// bills four days ahead.
		sql("INSERT INTO TGFCAB (NUNOTA, CODEMP, CODTIPOPER, TIPMOV, CODTIPVENDA, CODPARC, CODVEND, NUMPEDIDO2, CIF_FOB, QTDVOL, PESO, "
				+ "PENDENTE, STATUSNOTA, DTFATUR) VALUES (500, 1, 500, 'P', 12, 10, 3, 'PC-778', 'C', 3, 150, 'S', 'L', SYSDATE - 2)",
				"INSERT INTO TGFITE (NUNOTA, SEQUENCIA, CODEMP, CODPROD, QTDNEG, VLRUNIT, QTDVOL, CONTROLE, PENDENTE, NUMPEDIDO2, SEQPEDIDO2, "
						+ "AD_DTPREVENT) VALUES (500, 1, 1, 51, 100, '2,5', 2, 'L1', 'S', 'PC-778', '1', TRUNC(SYSDATE) + 10)",
				"INSERT INTO TGFITE (NUNOTA, SEQUENCIA, CODEMP, CODPROD, QTDNEG, VLRUNIT, QTDVOL, CONTROLE, PENDENTE) VALUES (500, 2, 1, 51, 50, 3, 1, 'L2', 'S')",
				"INSERT INTO TGFCAB (NUNOTA, CODEMP, TIPMOV, STATUSNOTA, DTFATUR) VALUES (450, 1, 'P', 'L', TRUNC(SYSDATE) + 4)",
				"INSERT INTO TGFITE (NUNOTA, SEQUENCIA, CODEMP, CODPROD, QTDNEG, PENDENTE) VALUES (450, 1, 1, 51, 10, 'S')");
		// "--usuario 9" sets the acting user, which appears as CODUSU on the new orders.
		String[] booking = { "acao", "AcaoBookingPedidoAutomatico", "--linha", "TGFCAB", "NUNOTA=500", "--usuario", "9" };
		// One order is created per item of 500, numbered 501 and 502.
		assertEquals("Mensagem: Pedidos Booking[ Pedido TOP 500 - 500[501, 502]]", host(booking));
		// Both orders have TOP 600, status L, user 9, partner 10 and header PC-778. Order 501
		// bills ten days ahead, matching its item's AD_DTPREVENT. Order 502, with no forecast,
		// bills five days ahead, one day after open order 450. VLRNOTA is 100 × 2,5 = 250 and 50 ×
		// 3 = 150. Each order holds one item with its lot. The second item's empty client order
		// shows as "/". TGFVAR links the items back to 500/1 and 500/2.
		assertEquals("501 600 L 9 10 PC-778 10 250 1 L1 PC-778/1 500/1, 502 600 L 9 10 PC-778 5 150 1 L2 / 500/2", valor("SELECT LISTAGG(C.NUNOTA "
				+ "|| ' ' || CODTIPOPER || ' ' || STATUSNOTA || ' ' || CODUSU || ' ' || CODPARC || ' ' || C.NUMPEDIDO2 || ' ' "
				+ "|| (TRUNC(DTFATUR) - TRUNC(SYSDATE)) || ' ' || VLRNOTA || ' ' || I.SEQUENCIA || ' ' || CONTROLE || ' ' || I.NUMPEDIDO2 || '/' "
				+ "|| SEQPEDIDO2 || ' ' || NUNOTAORIG || '/' || SEQUENCIAORIG, ', ') WITHIN GROUP (ORDER BY C.NUNOTA) "
				+ "FROM TGFCAB C, TGFITE I, TGFVAR V WHERE I.NUNOTA = C.NUNOTA AND V.NUNOTA = C.NUNOTA"));
		assertEquals("Mensagem: Erro Núm. Único,  500 - pedido já foi inserido na TOP 600 - Pedido 500 - 500, linha 1 , na Nota Núm. Único - 501",
				host(booking));
	}
}
