/*
 * Runs the package buttons through host() and then reads back the package tables. Each test builds
 * notes with nota(), which attaches packages by rewriting their movement rows. The test then
 * compares the strings from ultimos() and vinculos() with expected text. In ultimos() the sequence
 * part counts a package's movements: it is 1 after nota() and rises by one for each movement an
 * action writes.
 */
package br.com.meldaria.acoestbm.extensions;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

import br.com.meldaria.acoestbm.HostTeste;

/** The buttons that move existing packages between notes, run through the stand-in host. */
class MovimentoVolumesTest extends HostTeste {

	/**
	 * A note of company 1 (series 1, NF-e authorized, key {@code chave}) with one item of product 5,
	 * lot L1, at {@code codLocal}; the packages {@code volumes} are on it at status {@code idSta}.
	 */
	private static void nota(int nuNota, int top, String tipMov, String chave, int codLocal, int idSta, int... volumes)
			throws Exception {
		// NUMNOTA repeats nuNota. The sending and receiving notes of a test share a key, such as
		// K1 for notes 620 and 621.
		sql("INSERT INTO TGFCAB (NUNOTA, NUMNOTA, SERIENOTA, CODEMP, CODTIPOPER, TIPMOV, STATUSNFE, CHAVENFE) VALUES ("
				+ nuNota + ", " + nuNota + ", '1', 1, " + top + ", '" + tipMov + "', 'A', '" + chave + "')",
				"INSERT INTO TGFITE (NUNOTA, SEQUENCIA, CODEMP, CODPROD, CONTROLE, QTDNEG, CODLOCALORIG, AD_IDLOCALENDERECO) VALUES ("
						+ nuNota + ", 1, 1, 5, 'L1', 500, " + codLocal + ", 0)");
		// An empty volumes list leaves the note with no packages, which is how the receiving notes
		// are built.
		for (int id : volumes) {
			// The UPDATE changes the movement row of the new package id, so it depends on that row
			// existing once TPRAVO holds the package. It sets the note, company, status and
			// location the test starts from.
			sql("INSERT INTO TPRAVO (ID, CODPROD, CONTROLE) VALUES (" + id + ", 5, 'L1')",
					"UPDATE AD_TPRAVOMOV SET NUNOTA = " + nuNota + ", CODEMP = 1, IDSTA = " + idSta + ", CODLOCAL = " + codLocal
							+ " WHERE ID = " + id);
		}
	}

	/** The newest movement of each package: sequence, status, note and location. */
	private static String ultimos() throws Exception {
		// Joining on AD_SEQUENCIAATUAL keeps only each package's current movement. For example,
		// 201:2:1:621:105 is package 201, second movement, status 1, note 621, location 105.
		return valor("SELECT LISTAGG(TO_CHAR(m.ID) || ':' || TO_CHAR(m.SEQUENCIA) || ':' || TO_CHAR(m.IDSTA) || ':' || TO_CHAR(m.NUNOTA)"
				+ " || ':' || TO_CHAR(m.CODLOCAL), ' ') WITHIN GROUP (ORDER BY m.ID)"
				+ " FROM AD_TPRAVOMOV m JOIN TPRAVO a ON a.ID = m.ID AND a.AD_SEQUENCIAATUAL = m.SEQUENCIA");
	}

	/**
	 * Lists one note's item-to-package links as ITESEQ:IDAVO, ordered by package id.
	 */
	private static String vinculos(int nuNota) throws Exception {
		return valor("SELECT LISTAGG(TO_CHAR(ITESEQ) || ':' || TO_CHAR(IDAVO), ' ') WITHIN GROUP (ORDER BY IDAVO) FROM AD_TGFCABITEAVO WHERE NUNOTA = " + nuNota);
	}

	@Test
	void recebimentoTrazOsVolumesDaTransferencia() throws Exception {
		// Note 620 holds packages 201 and 202 at status 7 in location 101. The receipt run on 621
		// as user 4 gives each package a second movement at status 1 on 621, in its item location
		// 105, and links both to item 1.
		nota(620, 740, "V", "K1", 101, 7, 201, 202);
		nota(621, 307, "C", "K1", 105, 0);
		assertEquals("Mensagem: Nota Entrada - 621 Qtde Volumes - 2 \n",
				host("acao", "AcaoRecebimentoTranferenciaDevolucao", "--linha", "TGFCAB", "NUNOTA=621", "--usuario", "4"));
		assertEquals("201:2:1:621:105 202:2:1:621:105", ultimos());
		assertEquals("1:201 1:202", vinculos(621));
	}

	@Test
	void entradaDeTransferenciaPoeCadaVolumeNoLocalDoSeuItem() throws Exception {
		nota(620, 740, "V", "K1", 101, 7, 201);
		nota(621, 307, "C", "K1", 105, 0);
		// Package 202 is set up by hand because nota() only builds item 1 with product 5. Here 202
		// is product 6, lot L2, on note 620, and item 2 of 621, with that product and lot, sits at
		// 106.
		sql("INSERT INTO TGFITE (NUNOTA, SEQUENCIA, CODEMP, CODPROD, CONTROLE, QTDNEG, CODLOCALORIG, AD_IDLOCALENDERECO) VALUES (620, 2, 1, 6, 'L2', 500, 101, 0)",
				"INSERT INTO TGFITE (NUNOTA, SEQUENCIA, CODEMP, CODPROD, CONTROLE, QTDNEG, CODLOCALORIG, AD_IDLOCALENDERECO) VALUES (621, 2, 1, 6, 'L2', 500, 106, 0)",
				"INSERT INTO TPRAVO (ID, CODPROD, CONTROLE) VALUES (202, 6, 'L2')",
				"UPDATE AD_TPRAVOMOV SET NUNOTA = 620, CODEMP = 1, IDSTA = 7, CODLOCAL = 101 WHERE ID = 202");
		assertEquals("Mensagem: Nota Entrada - 621 Qtde Volumes - 2 \n",
				host("acao", "AcaoRecebimentoTranferenciaDevolucao", "--linha", "TGFCAB", "NUNOTA=621", "--usuario", "4"));
		// Each package lands at the location of the receiving item with its product and lot: 201
		// at 105 and 202 at 106.
		assertEquals("201:2:1:621:105 202:2:1:621:106", ultimos());
	}

	/** A TOP 395 transfer links the packages it moves (status 4), and a total return brings them back. */
	@Test
	void transferenciaSemNotaVinculaOsVolumesEDevolucaoTotalOsTraz() throws Exception {
		nota(630, 381, "C", "K2", 101, 1, 301, 302);
		nota(631, 395, "T", "K2", 106, 0);
		assertEquals("Mensagem: Nota Entrada - 631 Qtde Volumes - 2 \n",
				host("acao", "AcaoRecebimentoTranferenciaDevolucao", "--linha", "TGFCAB", "NUNOTA=631"));
		// Unlike the TOP 307 receipt, the packages get status 4 and keep location 101 instead of
		// taking 631's item location 106.
		assertEquals("301:2:4:631:101 302:2:4:631:101", ultimos());
		assertEquals("1:301 1:302", vinculos(631));
		nota(640, 800, "D", "K3", 107, 0);
		// Return 640 has a different key, K3. This TGFVAR row, pointing item 1 of 640 at item 1 of
		// 631, is the only tie between the two notes.
		sql("INSERT INTO TGFVAR (NUNOTA, SEQUENCIA, NUNOTAORIG, SEQUENCIAORIG) VALUES (640, 1, 631, 1)");
		assertEquals("Mensagem: Nota Entrada - 640 Qtde Volumes - 2 \n",
				host("acao", "AcaoDevolucaoTotal", "--linha", "TGFCAB", "NUNOTA=640"));
		// A third movement brings both packages back to status 1 on 640, at its item location 107.
		assertEquals("301:3:1:640:107 302:3:1:640:107", ultimos());
		assertEquals("1:301 1:302", vinculos(640));
	}

	/** A total return of a two-item note links each package only to the item it comes back on. */
	@Test
	void devolucaoTotalVinculaCadaVolumeAoSeuItem() throws Exception {
		nota(631, 381, "C", "K2", 101, 4, 301, 302, 303);
		nota(640, 800, "D", "K3", 107, 0);
		sql("INSERT INTO TGFITE (NUNOTA, SEQUENCIA, CODEMP, CODPROD, CONTROLE, QTDNEG, CODLOCALORIG, AD_IDLOCALENDERECO) VALUES (631, 2, 1, 6, 'L2', 500, 101, 0)",
				"INSERT INTO TGFITE (NUNOTA, SEQUENCIA, CODEMP, CODPROD, CONTROLE, QTDNEG, CODLOCALORIG, AD_IDLOCALENDERECO) VALUES (640, 2, 1, 6, 'L2', 500, 107, 0)",
				"INSERT INTO AD_TGFCABITEAVO (NUNOTA, ITESEQ, IDAVO) VALUES (631, 1, 301), (631, 1, 302), (631, 2, 303)",
				"INSERT INTO TGFVAR (NUNOTA, SEQUENCIA, NUNOTAORIG, SEQUENCIAORIG) VALUES (640, 1, 631, 1), (640, 2, 631, 2)");
		assertEquals("Mensagem: Nota Entrada - 640 Qtde Volumes - 3 \n",
				host("acao", "AcaoDevolucaoTotal", "--linha", "TGFCAB", "NUNOTA=640"));
		assertEquals("1:301 1:302 2:303", vinculos(640));
	}

	@Test
	void mudaItemEPacotesParaOProdutoEspelho() throws Exception {
		nota(620, 740, "V", "K1", 101, 7);
		nota(621, 307, "C", "K1", 105, 1, 201, 202);
		sql("INSERT INTO TGFPRO (CODPROD, AD_CODPRODESPELHOTRANSF) VALUES (5, 55)",
				"INSERT INTO AD_TGFCABITEAVO (NUNOTA, ITESEQ, IDAVO) SELECT 621, 1, ID FROM TPRAVO");
		assertEquals("Mensagem: Itens Atualizados com sucesso. Nota Entrada - 621 Qtde Volumes - 4 \n",
				host("acao", "AcaoMudarEmbalagensParaItemEspelho", "--linha", "TGFCAB", "NUNOTA=621"));
		assertEquals("201:2:1:621:105 202:2:1:621:105", ultimos());
		// Cross joins note 621's items with all packages and groups by item product. So 55 55
		// means the item now has product 55 and the highest package product is also 55.
		assertEquals("55 55", valor("SELECT TO_CHAR(i.CODPROD) || ' ' || TO_CHAR(MAX(a.CODPROD)) FROM TGFITE i, TPRAVO a WHERE i.NUNOTA = 621 GROUP BY i.CODPROD"));
	}

	/** Two items at different locations: the packages of each item stay at that item's location. */
	@Test
	void itemEspelhoMantemOLocalDosPacotesDeCadaItem() throws Exception {
		nota(620, 740, "V", "K1", 101, 7);
		nota(621, 307, "C", "K1", 105, 1, 201);
		sql("INSERT INTO TGFITE (NUNOTA, SEQUENCIA, CODEMP, CODPROD, CONTROLE, QTDNEG, CODLOCALORIG, AD_IDLOCALENDERECO) VALUES (621, 2, 1, 6, 'L1', 500, 106, 0)",
				"INSERT INTO TPRAVO (ID, CODPROD, CONTROLE) VALUES (202, 6, 'L1')",
				"UPDATE AD_TPRAVOMOV SET NUNOTA = 621, CODEMP = 1, IDSTA = 1, CODLOCAL = 106 WHERE ID = 202",
				"INSERT INTO TGFPRO (CODPROD, AD_CODPRODESPELHOTRANSF) VALUES (5, 55)",
				"INSERT INTO TGFPRO (CODPROD, AD_CODPRODESPELHOTRANSF) VALUES (6, 66)",
				"INSERT INTO AD_TGFCABITEAVO (NUNOTA, ITESEQ, IDAVO) VALUES (621, 1, 201)",
				"INSERT INTO AD_TGFCABITEAVO (NUNOTA, ITESEQ, IDAVO) VALUES (621, 2, 202)");
		host("acao", "AcaoMudarEmbalagensParaItemEspelho", "--linha", "TGFCAB", "NUNOTA=621");
		assertEquals("201:2:1:621:105 202:2:1:621:106", ultimos());
	}

	@Test
	void cancelamentoDevolveOsVolumesAoEstoque() throws Exception {
		nota(650, 740, "V", "K4", 108, 7, 401, 402);
		assertEquals("Mensagem: Processo concluido com sucesso - 650 \n",
				host("acao", "AcaoRetornoEstoqueCancelamento", "--linha", "TGFCAB", "NUNOTA=650"));
		// Cancelling writes two movements per package. Sequence 2 has status 20 and CODLOCEND 0,
		// as counted below; sequence 3 is back at status 1 on the same note and location 108.
		assertEquals("401:3:1:650:108 402:3:1:650:108", ultimos());
		assertEquals("2", valor("SELECT COUNT(*) FROM AD_TPRAVOMOV WHERE SEQUENCIA = 2 AND IDSTA = 20 AND CODLOCEND = 0"));
	}

	@Test
	void recusaSelecaoErrada() throws Exception {
		// TOP 999 is not configured for either note-bound button. The receipt button answers with
		// a message only, while the total-return button prints an error line and then the same
		// message. Two selected rows make the mirror button ask for a single note, and no row
		// makes the cancel button ask for one.
		nota(700, 999, "C", "K5", 101, 0);
		nota(701, 307, "C", "K6", 101, 0);
		assertEquals("Mensagem:  Esta TOP não esta configurada neste botão de ação [Entrada Transferência] - 999",
				host("acao", "AcaoRecebimentoTranferenciaDevolucao", "--linha", "TGFCAB", "NUNOTA=700"));
		assertEquals("Erro:  Esta TOP não esta configurada neste botão de ação [Devolução Total dos Volumes] - 999\n"
				+ "Mensagem:  Esta TOP não esta configurada neste botão de ação [Devolução Total dos Volumes] - 999",
				host("acao", "AcaoDevolucaoTotal", "--linha", "TGFCAB", "NUNOTA=700"));
		assertEquals("Mensagem:  Selecione apenas uma nota", host("acao", "AcaoMudarEmbalagensParaItemEspelho",
				"--linha", "TGFCAB", "NUNOTA=700", "--linha", "TGFCAB", "NUNOTA=701"));
		assertEquals("Mensagem: Selecione uma Nota", host("acao", "AcaoRetornoEstoqueCancelamento"));
	}
}
