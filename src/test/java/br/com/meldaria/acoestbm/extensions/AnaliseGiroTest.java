/*
 * Checks the two stock-turnover actions through host(). The analysis action fills AD_GIROESTOQUE
 * from the TGFGIR suggestions of one company and group, less what is already ordered, in transit
 * or quoted, and prices each row at the last purchase. The requisition action turns the selected
 * analysis rows into one requisition note and then deletes them. Each test starts from grupo() and
 * reads the outcome back with SQL.
 */
package br.com.meldaria.acoestbm.extensions;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

import br.com.meldaria.acoestbm.HostTeste;

/** The stock-turnover buttons: the purchase analysis rows and the requisition made from them. */
class AnaliseGiroTest extends HostTeste {

	/** Group 40 with products 900-902, their turnover suggestions, and a purchase of 900 at 2,5. */
	private static void grupo() throws Exception {
		// User 1 runs the actions. TOP 2101 is the only operation with TIPMOV J, and group 40's
		// AD_CODVEND 8 is what the requisition header takes as seller. Note 10, a released
		// purchase, gives product 900 its price of 2,5.
		sql("INSERT INTO TSIUSU (CODUSU, NOMEUSU, INTERNO) VALUES (1, 'COMPRAS', 'abc')",
				"INSERT INTO TGFTOP (CODTIPOPER, DHALTER, TIPMOV) VALUES (2101, '01/01/2024 10:00:00', 'J')",
				"INSERT INTO TGFGRU (CODGRUPOPROD, AD_CODVEND, DESCRGRUPOPROD) VALUES (40, 8, 'FIOS')",
				"INSERT INTO TGFCAB (NUNOTA, CODEMP, TIPMOV, STATUSNOTA) VALUES (10, 1, 'C', 'L')",
				"INSERT INTO TGFITE (NUNOTA, SEQUENCIA, CODEMP, CODPROD, QTDNEG, VLRUNIT, PENDENTE) VALUES (10, 1, 1, 900, 100, '2,5', 'N')");
		// Each product's suggestion is p - 800, so 100, 101 and 102, all on location 101.
		for (int p = 900; p <= 902; p++) {
			sql("INSERT INTO TGFPRO (CODPROD, ATIVO, DESCRPROD, CODGRUPOPROD, CODNAT, CODVOL) VALUES (" + p + ", 'S', 'FIO', 40, 2010, 'KG')",
					"INSERT INTO TGFGIR (CODEMP, CODPROD, CODREL, CODGRUPOPROD, CODLOCAL, SUGCOMPRA, SUGCOMPRAGIR, ESTMAX, CODVOL) VALUES (1, "
							+ p + ", 905, 40, 101, " + (p - 800) + ", 0, 200, 'KG')");
		}
	}

	@Test
	void descontaPedidosPendentesTransitoECotacoesDaSugestao() throws Exception {
		grupo();
		sql("INSERT INTO TGFCAB (NUNOTA, CODEMP, TIPMOV, STATUSNOTA) VALUES (20, 1, 'O', 'A')",
				"INSERT INTO TGFITE (NUNOTA, SEQUENCIA, CODEMP, CODPROD, QTDNEG, PENDENTE) VALUES (20, 1, 1, 900, 30, 'S')",
				"INSERT INTO TGFCAB (NUNOTA, CODEMP, TIPMOV, STATUSNOTA, DTENTSAI) VALUES (21, 1, 'C', 'A', SYSDATE - 5)",
				"INSERT INTO TGFITE (NUNOTA, SEQUENCIA, CODEMP, CODPROD, QTDNEG, VLRUNIT, PENDENTE) VALUES (21, 1, 1, 900, 20, '2,5', 'S')",
				"INSERT INTO TGFCOT (NUMCOTACAO, CODEMP, SITUACAO) VALUES (5, 1, 'A')",
				"INSERT INTO TGFITC (NUMCOTACAO, CODPROD, QTDCOTADA) VALUES (5, 901, 15)",
				"INSERT INTO AD_GIROESTOQUE (ID, CODEMP, CODGRUPOPROD, CODPROD, SUGCOMPRA) VALUES (99, 2, 40, 900, 1)");
		// The message names the documents found of each kind: order 20, quote 5, no requisition,
		// and transit note 21, the unreleased purchase entered five days ago.
		assertEquals("Mensagem: Pedido[Núm. Único, 20] Cotação[Cotação Núm., 5]  Requisição[Núm. Único] EstoqueTransito[Núm. Único, 21] ",
				host("acao", "AcaoGerarDadosAnalisedeGiro", "--linha", "TGFGIR", "CODEMP=1", "CODGRUPOPROD=40", "--usuario", "1"));
		// Product 900 gets 100 - 30 ordered - 20 in transit = 50, which at 2.5 gives 125. Product
		// 901 gets 101 - 15 quoted = 86 and has no price. Product 902 keeps 102. The row of
		// company 2 stays as it was, so only the chosen company's rows are rebuilt.
		assertEquals("900 50 2.5 125 30 20 | 900 1     | 901 86 0 0 0 0 | 902 102 0 0 0 0 | ", valor("SELECT LISTAGG(TO_CHAR(CODPROD) || ' ' || TO_CHAR(SUGCOMPRA)"
				+ " || ' ' || TO_CHAR(VLRUNIT) || ' ' || TO_CHAR(VLRTOTALITEM) || ' ' || TO_CHAR(PEDIDO) || ' ' || TO_CHAR(NOTATRANSITO) || ' | ', '') WITHIN GROUP (ORDER BY CODPROD, CODEMP) FROM AD_GIROESTOQUE"));
	}

	@Test
	void descontaTodosOsPedidosPendentesDoProduto() throws Exception {
		grupo();
		sql("INSERT INTO TGFCAB (NUNOTA, CODEMP, TIPMOV, STATUSNOTA) VALUES (20, 1, 'O', 'A')",
				"INSERT INTO TGFITE (NUNOTA, SEQUENCIA, CODEMP, CODPROD, QTDNEG, PENDENTE) VALUES (20, 1, 1, 902, 30, 'S')",
				"INSERT INTO TGFCAB (NUNOTA, CODEMP, TIPMOV, STATUSNOTA) VALUES (22, 1, 'O', 'A')",
				"INSERT INTO TGFITE (NUNOTA, SEQUENCIA, CODEMP, CODPROD, QTDNEG, PENDENTE) VALUES (22, 1, 1, 902, 10, 'S')");
		host("acao", "AcaoGerarDadosAnalisedeGiro", "--linha", "TGFGIR", "CODEMP=1", "CODGRUPOPROD=40", "--usuario", "1");
		// Both pending orders are subtracted: 102 - 30 - 10 = 62.
		assertEquals("62", valor("SELECT TO_CHAR(SUGCOMPRA) FROM AD_GIROESTOQUE WHERE CODPROD = 902"));
	}

	@Test
	void requisicaoLevaOPrecoDaUltimaCompraEApagaAAnalise() throws Exception {
		grupo();
		sql("INSERT INTO AD_GIROESTOQUE (ID, CODEMP, CODGRUPOPROD, CODPROD, CODLOCAL, SUGCOMPRA) VALUES (1, 1, 40, 900, 101, 500)",
				"INSERT INTO AD_GIROESTOQUE (ID, CODEMP, CODGRUPOPROD, CODPROD, CODLOCAL, SUGCOMPRA) VALUES (2, 1, 40, 901, 101, 200)");
		// The two selected rows make a single requisition, numbered 11.
		assertEquals("Mensagem:  Requisição Núm. - 11", host("acao", "AcaoGerarRequisicaoAnalisedeGiro", "--linha", "AD_GIROESTOQUE",
				"ID=1", "--linha", "AD_GIROESTOQUE", "ID=2", "--usuario", "1"));
		// The header total is 500 × 2.5 = 1250, because only product 900 has a last purchase
		// price.
		assertEquals("J 2101 1 8 10212 1250", valor("SELECT TIPMOV || ' ' || CODTIPOPER || ' ' || CODUSU || ' ' || CODVEND || ' ' || CODCENCUS"
				+ " || ' ' || TO_CHAR(VLRNOTA) FROM TGFCAB WHERE NUNOTA = 11"));
		assertEquals("900 500 2.5 1250 101", valor("SELECT TO_CHAR(CODPROD) || ' ' || TO_CHAR(QTDNEG) || ' ' || TO_CHAR(VLRUNIT) || ' ' || TO_CHAR(VLRTOT) || ' ' || TO_CHAR(CODLOCALORIG)"
				+ " FROM TGFITE WHERE NUNOTA = 11 AND SEQUENCIA = 1"));
		// Product 901 has no purchase, so its line keeps its quantity but has a zero total.
		assertEquals("901 200 0", valor("SELECT TO_CHAR(CODPROD) || ' ' || TO_CHAR(QTDNEG) || ' ' || TO_CHAR(VLRTOT) FROM TGFITE WHERE NUNOTA = 11 AND SEQUENCIA = 2"));
		// The analysis rows are removed once they have become note items.
		assertEquals("0", valor("SELECT COUNT(*) FROM AD_GIROESTOQUE"));
	}
}
