/*
 * Tests two import actions. One loads a purchase order's missing items into an import shipment;
 * the other registers an import entry that moves a note's items and packages to a chosen location.
 * nota builds a purchase note with one item per product, and each test reads the results back
 * through valor.
 */
package br.com.meldaria.acoestbm.extensions;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

import br.com.meldaria.acoestbm.HostTeste;

/** The import buttons (shipment items, import entry), run through the stand-in host. */
class ImportacaoTest extends HostTeste {

	/** A note of TOP {@code top} with one item per product, {@code qtdNeg} each at location 100. */
	private static void nota(int nuNota, int top, String qtdNeg, int... produtos) throws Exception {
		// DTENTSAI is seeded with a fixed day, so the entry test can see it become today.
		sql("INSERT INTO TGFCAB (NUNOTA, CODEMP, CODTIPOPER, TIPMOV, DTENTSAI) VALUES (" + nuNota + ", 1, " + top + ", 'C', '10/01/2024')");
		for (int i = 0; i < produtos.length; i++) {
			// Items are numbered from 1 in argument order, each at unit price 2,35 and location
			// 100. The quantity is passed as text, so comma decimals such as "12,5" reach the
			// database as written.
			sql("INSERT INTO TGFITE (NUNOTA, SEQUENCIA, CODEMP, CODPROD, QTDNEG, VLRUNIT, CODLOCALORIG) VALUES (" + nuNota + ", "
					+ (i + 1) + ", 1, " + produtos[i] + ", '" + qtdNeg + "', '2,35', 100)");
		}
	}

	@Test
	void carregaOsItensDoPedidoQueOEmbarqueNaoTem() throws Exception {
		nota(670, 950, "12,5", 21, 22);
		// The shipment already holds product 22 as row 7, with no note fields. Only product 21
		// from order 670 is missing.
		sql("INSERT INTO AD_EMBIMP (CODEMBIMP, NUNOTAPEDIDO) VALUES (1, 670)",
				"INSERT INTO AD_EMBIMPITENS (CODEMBIMPITENS, CODEMBIMP, CODPROD, QTDNEG) VALUES (7, 1, 22, '12,5')");
		assertEquals("Mensagem: Processo finalizado com sucesso", host("acao", "AcaoCarregarPedidoImportacao", "--linha", "AD_EMBIMP", "CODEMBIMP=1"));
		// The repeated load's result is not checked. The listing below still shows only two rows,
		// so it must not add product 21 again.
		host("acao", "AcaoCarregarPedidoImportacao", "--linha", "AD_EMBIMP", "CODEMBIMP=1");
		// NVL2 appends the note, sequence, quantity and price only when NUNOTA is set, which is
		// why row 7 prints as just '7 22'.
		assertEquals("7 22 | 8 21 670 1 12.5 2.35", valor("SELECT LISTAGG(TO_CHAR(CODEMBIMPITENS) || ' ' || TO_CHAR(CODPROD) || NVL2(NUNOTA, ' '"
				+ " || TO_CHAR(NUNOTA) || ' ' || TO_CHAR(SEQUENCIA) || ' ' || TO_CHAR(QTDNEG) || ' ' || TO_CHAR(VLRUNIT), ''), ' | ')"
				+ " WITHIN GROUP (ORDER BY CODEMBIMPITENS) FROM AD_EMBIMPITENS"));
	}

	/** The TOP's newest version in force decides: 960 is flagged for import since June, 961 no longer is. */
	@Test
	void registraEntradaSoDeTopDaImportacao() throws Exception {
		// The UPDATE ties the existing movement rows to note 680 at location 100. The check below
		// expects exactly one of them.
		sql("INSERT INTO TGFTOP (CODTIPOPER, DHALTER, AD_FAZPARTEIMPORTACAO) VALUES (960, '01/01/2024', 'N')",
				"INSERT INTO TGFTOP (CODTIPOPER, DHALTER, AD_FAZPARTEIMPORTACAO) VALUES (960, '01/06/2024', 'S')",
				"INSERT INTO TGFTOP (CODTIPOPER, DHALTER, AD_FAZPARTEIMPORTACAO) VALUES (961, '01/01/2024', 'S')",
				"INSERT INTO TGFTOP (CODTIPOPER, DHALTER, AD_FAZPARTEIMPORTACAO) VALUES (961, '01/06/2024', 'N')",
				"INSERT INTO TPRAVO (ID, CODPROD) VALUES (501, 21)", "UPDATE AD_TPRAVOMOV SET NUNOTA = 680, CODLOCAL = 100");
		nota(680, 960, "1000", 21);
		nota(681, 961, "1000", 21);
		// CODLOCAL=205 is passed as a parameter and becomes the new location of both the item and
		// the movement row.
		assertEquals("Mensagem: Entrada de importação registrada com sucesso para a nota: 680",
				host("acao", "AcaoRegistraEntradaImportacao", "--linha", "TGFCAB", "NUNOTA=680", "--param", "CODLOCAL=205"));
		// The join counts item–movement pairs grouped by both locations. It matches only if
		// DTENTSAI is now today.
		assertEquals("205 205 1", valor("SELECT TO_CHAR(i.CODLOCALORIG) || ' ' || TO_CHAR(m.CODLOCAL) || ' ' || TO_CHAR(COUNT(*))"
				+ " FROM TGFCAB c JOIN TGFITE i ON i.NUNOTA = c.NUNOTA JOIN AD_TPRAVOMOV m ON m.NUNOTA = c.NUNOTA"
				+ " WHERE c.NUNOTA = 680 AND c.DTENTSAI = TRUNC(SYSDATE) GROUP BY i.CODLOCALORIG, m.CODLOCAL"));
		// 681's newest TOP version has the flag off. The entry is refused, and its item keeps
		// location 100.
		assertEquals("Mensagem: Não foi possível registrar entrada de importação. A TOP da Nota 681 não faz parte da importação.",
				host("acao", "AcaoRegistraEntradaImportacao", "--linha", "TGFCAB", "NUNOTA=681", "--param", "CODLOCAL=205"));
		assertEquals("100", valor("SELECT TO_CHAR(CODLOCALORIG) FROM TGFITE WHERE NUNOTA = 681"));
	}
}
