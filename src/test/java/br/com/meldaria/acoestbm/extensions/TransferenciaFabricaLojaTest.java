/*
 * Checks the factory-to-store transfer actions, their _Alt, _Old and Pedido variants, and the
 * automatic entry of an authorized note. Each starts from note 700 built by nota. The shared
 * queries read the resulting outgoing note 701 and entry note 702 (NOTAS), their item prices
 * (ITENS) and the package moves added after sequence 2 (MOVIMENTOS). Every test calls nota first
 * with the company and TOP it needs. Some then alter rows to steer the action into a discount, a
 * SEFAZ rejection or a refusal.
 */
package br.com.meldaria.acoestbm.extensions;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

import br.com.meldaria.acoestbm.HostTeste;

/** The buttons that transfer stock from the factory to the stores, run through the stand-in host. */
class TransferenciaFabricaLojaTest extends HostTeste {

	/**
	 * Every item of the notes created above 700, as note:unit/total, in note and sequence order.
	 */
	private static final String ITENS = "SELECT LISTAGG(NUNOTA || ':' || VLRUNIT || '/' || VLRTOT, ' ') WITHIN GROUP (ORDER BY NUNOTA, SEQUENCIA) FROM TGFITE WHERE NUNOTA > 700";
	/**
	 * Only moves past sequence 2 are listed, that is those the action adds, as
	 * package.sequence:company/note.
	 */
	private static final String MOVIMENTOS = "SELECT LISTAGG(ID || '.' || SEQUENCIA || ':' || CODEMP || '/' || NUNOTA, ' ') WITHIN GROUP (ORDER BY ID, SEQUENCIA) FROM AD_TPRAVOMOV WHERE SEQUENCIA > 2";
	/**
	 * Yields a row only when 701 is a released TOP-740 outgoing note and 702 shares its number and
	 * references its access key. Otherwise valor reads no row.
	 */
	private static final String NOTAS = "SELECT S.CODEMP || ' ' || S.CODPARC || ' ' || S.STATUSNFE || ' | ' || E.CODEMP || ' ' || E.CODTIPOPER || ' ' || E.STATUSNOTA "
			+ "FROM TGFCAB S, TGFCAB E WHERE S.NUNOTA = 701 AND S.CODTIPOPER = 740 AND S.STATUSNOTA = 'L' AND E.NUNOTA = 702 AND E.NUMNOTA = S.NUMNOTA AND E.CHAVENFEREF = S.CHAVENFE";

	/**
	 * The user, companies, operation and sale types (sale type 22 with a standard payment condition), and
	 * note 700 of company {@code codEmp} and TOP {@code codTipOper} with two lot items, whose packages 1
	 * and 2 were collected and checked on it (move 2, status 3).
	 */
	private static void nota(int codEmp, int codTipOper) throws Exception {
		// SELECT DISTINCT keeps TGFTOP from getting a duplicate row when codTipOper is 740 or 339.
		// SYSTEM_RANGE(1, 2) builds packages 1 and 2 with products 5 and 6 and lots L1 and L2,
		// matching the two items. Each package gets a sequence-2 move with status 3 on note 700.
		sql("INSERT INTO TSIUSU (CODUSU, NOMEUSU, INTERNO) VALUES (0, 'SUP', 'segredo')",
				"INSERT INTO TSIEMP (CODEMP, CGC) VALUES (6, '98.765.432/0001-10')",
				"INSERT INTO TGFTOP (CODTIPOPER, DHALTER) SELECT DISTINCT C, '01/01/2024 10:00:00' FROM (VALUES (" + codTipOper + "), (740), (339)) T(C)",
				"INSERT INTO TGFTPV (CODTIPVENDA, DHALTER) SELECT C, '01/01/2024 10:00:00' FROM (VALUES (22), (336), (136)) T(C)",
				"INSERT INTO TGFPPG (CODEMP, CODTIPVENDA) VALUES (500, 22)",
				"INSERT INTO TGFCAB (NUNOTA, CODEMP, CODPARC, TIPMOV, CODTIPOPER, CODTIPVENDA, STATUSNOTA, QTDVOL, PESO, PESOBRUTO) VALUES (700, "
						+ codEmp + ", 9, 'V', " + codTipOper + ", 22, 'L', 2, 30, 32)",
				"INSERT INTO TGFITE (NUNOTA, SEQUENCIA, CODPROD, CONTROLE, QTDNEG, VLRUNIT, VLRSUBST, VLRIPI, QTDVOL, CODLOCALORIG) VALUES (700, 1, 5, 'L1', 3, '10,35', 3, '1,5', 1, 101)",
				"INSERT INTO TGFITE (NUNOTA, SEQUENCIA, CODPROD, CONTROLE, QTDNEG, VLRUNIT, VLRSUBST, VLRIPI, QTDVOL, CODLOCALORIG) VALUES (700, 2, 6, 'L2', 2, 8, 0, 0, 1, 101)",
				"INSERT INTO TPRAVO (ID, CODPROD, CONTROLE) SELECT X, 4 + X, 'L' || X FROM SYSTEM_RANGE(1, 2)",
				"INSERT INTO AD_TPRAVOMOV (ID, SEQUENCIA, IDSTA, NUNOTA, CODLOCAL, CODLOCEND) SELECT X, 2, 3, 700, 101, 5 FROM SYSTEM_RANGE(1, 2)",
				"INSERT INTO AD_TGFCABITEAVO (NUNOTA, ITESEQ, IDAVO) SELECT 700, X, X FROM SYSTEM_RANGE(1, 2)");
	}

	@Test
	void fortalezaEmiteSaidaEEntradaEMoveAsEmbalagens() throws Exception {
		nota(7, 614);
		assertEquals("Mensagem: Transferência realizada com sucesso , NF Saida Textil Alfa Industria para Loja Fortaleza: 701, NF Entrada Textil Alfa Loja Fortaleza de Textil Alfa Fábrica: 702",
				host("acao", "AcaoTransferirEstoqueDeFabricaParaLojaFortaleza", "--linha", "TGFCAB", "NUNOTA=700"));
		// The outgoing note is in company 6 to partner 470 and authorized (A). The entry is in
		// company 7, TOP 339, status L.
		assertEquals("6 470 A | 7 339 L", valor(NOTAS));
		// Item 1's outgoing unit is half of 10,35 (5,175) cut to 5,17, and 5,17 × 3 = 15,51. Item
		// 2 is 8 / 2 = 4, and 4 × 2 = 8. The entry keeps 5,925 to three places, and 5,925 × 3 =
		// 17,775.
		assertEquals("701:5,17/15,51 701:4/8 702:5,925/17,775 702:4/8", valor(ITENS));
		// Each package gets move 3 on entry 702 and move 4 back on note 700, both in company 7.
		assertEquals("1.3:7/702 1.4:7/700 2.3:7/702 2.4:7/700", valor(MOVIMENTOS));
	}

	@Test
	void fortalezaSemCondicaoPadraoNoTipoDeVendaDescontaTresPorCento() throws Exception {
		nota(7, 614);
		// Deleting TGFPPG removes sale type 22's standard payment condition.
		sql("DELETE FROM TGFPPG");
		host("acao", "AcaoTransferirEstoqueDeFabricaParaLojaFortaleza", "--linha", "TGFCAB", "NUNOTA=700");
		// The 3% discount gives 10,35 × 0,97 = 10,0395, shown as 10,03, and 10,03 × 3 = 30,09.
		// Item 2 gives 8 × 0,97 = 7,76. The entry keeps four places: 11,4945 × 3 = 34,4835.
		assertEquals("701:10,03/30,09 701:7,76/15,52 702:11,4945/34,4835 702:7,76/15,52", valor(ITENS));
	}

	@Test
	void fortalezaAltUsaACondicaoDoTipoDeVendaEVinculaCadaItemAoSeu() throws Exception {
		nota(7, 740);
		assertEquals("Mensagem: Transferência realizada com sucesso , NF Saida Acme Industria para Loja Centro: 701, NF Entrada Acme Loja Centro de Acme Fábrica: 702",
				host("acao", "AcaoTransferirEstoqueDeFabricaParaLojaFortaleza_Alt", "--linha", "TGFCAB", "NUNOTA=700"));
		assertEquals("6 470 A | 7 339 L", valor(NOTAS));
		assertEquals("701:5,17/15,51 701:4/8 702:5,925/17,775 702:4/8", valor(ITENS));
		// Each entry item links to the same sequence of 701 with its full quantity, 3 and 2.
		assertEquals("1>1:3 2>2:2", valor("SELECT LISTAGG(SEQUENCIA || '>' || SEQUENCIAORIG || ':' || QTDATENDIDA, ' ') WITHIN GROUP (ORDER BY SEQUENCIA) FROM TGFVAR WHERE NUNOTA = 702 AND NUNOTAORIG = 701"));
		assertEquals("1.3:7/702 1.4:7/700 2.3:7/702 2.4:7/700", valor(MOVIMENTOS));
	}

	@Test
	void fortalezaOldTruncaOPrecoDaSaida() throws Exception {
		nota(6, 614);
		assertEquals("Mensagem: Transferência realizada com sucesso , NF Saida Filati Industria para Loja Fortaleza: 701, NF Entrada Filati Loja Fortaleza de Filati Fábrica: 702",
				host("acao", "AcaoTransferirEstoqueDeFabricaParaLojaFortaleza_Old", "--linha", "TGFCAB", "NUNOTA=700"));
		assertEquals("6 470 A | 7 339 L", valor(NOTAS));
		assertEquals("701:5,17/15,51 701:4/8 702:5,925/17,775 702:4/8", valor(ITENS));
		assertEquals("1.3:7/702 1.4:7/700 2.3:7/702 2.4:7/700", valor(MOVIMENTOS));
	}

	@Test
	void fortalezaOldCancelaASaidaQueASefazRejeita() throws Exception {
		nota(7, 614);
		// Clearing CONTROLE on both items makes SEFAZ reject outgoing note 701.
		sql("UPDATE TGFITE SET CONTROLE = NULL");
		assertEquals("Mensagem: A Nota de Saída: 701 da Fábrica para Loja Fortaleza não está autorizada na SEFAZ. O processo foi abortado.7",
				host("acao", "AcaoTransferirEstoqueDeFabricaParaLojaFortaleza_Old", "--linha", "TGFCAB", "NUNOTA=700"));
		// The rejected note 701 is moved to TGFCAB_EXC with STATUSNFE R, and no note above 700
		// remains.
		assertEquals("701 R 0", valor("SELECT NUNOTA || ' ' || STATUSNFE || ' ' || (SELECT COUNT(*) FROM TGFCAB WHERE NUNOTA > 700) FROM TGFCAB_EXC"));
	}

	@Test
	void pedidoEmiteSaidaEEntradaNaLojaEMoveAsEmbalagensUmPassoPorVez() throws Exception {
		nota(8, 608);
		assertEquals("Mensagem: Transferência realizada com sucesso , NF Saida Acme Produção para Acme Varejo Centro: 701, NF Entrada Acme Varejo Centro de Acme Produção: 702",
				host("acao", "AcaoTransferirEstoqueDeFabricaParaLojaPedido", "--linha", "TGFCAB", "NUNOTA=700"));
		// This variant sends to partner 469 and enters into company 8.
		assertEquals("6 469 A | 8 339 L", valor(NOTAS));
		assertEquals("701:5,17/15,51 701:4/8 702:5,925/17,775 702:4/8", valor(ITENS));
		assertEquals("1.3:8/702 1.4:8/700 2.3:8/702 2.4:8/700", valor(MOVIMENTOS));
		// Both packages end at current sequence 4, the later of their two new moves.
		assertEquals("4 4", valor("SELECT LISTAGG(AD_SEQUENCIAATUAL, ' ') FROM TPRAVO"));
	}

	@Test
	void entradaAutomaticaRecebeASaidaAutorizada() throws Exception {
		nota(6, 740);
		// Note 700 already carries a number, an authorized status and an access key, so only the
		// entry is created.
		sql("UPDATE TGFCAB SET NUMNOTA = 55, STATUSNFE = 'A', CHAVENFE = '23240398765432000110550020000000551000007001'");
		assertEquals("Mensagem: Transferência realizada com sucesso , NF Entrada Filati Loja Fortaleza de Filati Fábrica: 701",
				host("acao", "AcaoEntradaAutomaticaNFDeFabricaParaLojaFortaleza", "--linha", "TGFCAB", "NUNOTA=700"));
		// Entry 701 goes into company 7, TOP 339, partner 4. It copies number 55 and references
		// 700's key.
		assertEquals("1", valor("SELECT COUNT(*) FROM TGFCAB WHERE NUNOTA = 701 AND CODEMP = 7 AND CODTIPOPER = 339 AND CODPARC = 4 AND STATUSNOTA = 'L' AND NUMNOTA = 55 "
				+ "AND CHAVENFEREF = '23240398765432000110550020000000551000007001'"));
		// The entry prices match the 3% discount case.
		assertEquals("701:11,4945/34,4835 701:7,76/15,52", valor(ITENS));
		assertEquals("1.3:7/701 1.4:7/700 2.3:7/701 2.4:7/700", valor(MOVIMENTOS));
	}

	@Test
	void recusaNotaDeOutraEmpresaSemColetaConferidaOuNaoAutorizada() throws Exception {
		nota(8, 614);
		// Company 8 is refused by this action.
		assertEquals("Mensagem: Só é possível realizar a transferência de pedidos da empresa Textil Alfa Loja Fortaleza ",
				host("acao", "AcaoTransferirEstoqueDeFabricaParaLojaFortaleza", "--linha", "TGFCAB", "NUNOTA=700"));
		// Moving the note to company 7 gets past the company check. Deleting package 2's checked
		// move then triggers the missing-collection error for sequence 2.
		sql("UPDATE TGFCAB SET CODEMP = 7", "DELETE FROM AD_TPRAVOMOV WHERE ID = 2 AND SEQUENCIA = 2");
		assertEquals("Mensagem: Não foi realizado coleta conferida para a nota: 700 e sequencia: 2",
				host("acao", "AcaoTransferirEstoqueDeFabricaParaLojaFortaleza_Alt", "--linha", "TGFCAB", "NUNOTA=700"));
		// With TOP 740 and the move restored, note 700 still has no SEFAZ authorization, so the
		// entry is refused.
		sql("UPDATE TGFCAB SET CODTIPOPER = 740", "INSERT INTO AD_TPRAVOMOV (ID, SEQUENCIA, IDSTA, NUNOTA) VALUES (2, 2, 3, 700)");
		assertEquals("Mensagem: A Nota de Transferência: 700 da Fábrica para Loja Fortaleza não está autorizada na SEFAZ. O processo foi abortado.7",
				host("acao", "AcaoEntradaAutomaticaNFDeFabricaParaLojaFortaleza", "--linha", "TGFCAB", "NUNOTA=700"));
		// None of the three refused runs created a note.
		assertEquals("0", valor("SELECT COUNT(*) FROM TGFCAB WHERE NUNOTA > 700"));
	}
}
