package br.com.meldaria.acoestbm.extensions;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

import br.com.meldaria.acoestbm.HostTeste;

/** The manual return: the returned labels booked into the return note. */
class DevolucaoManualTest extends HostTeste {

	/**
	 * Sale 200 returned by note 300 (item 700/LT1 at 10, local 101); return 1 (weights changed)
	 * with labels 1001 and 1002 of 700/LT1 and 1003 of 710/LT9 (sold at 20), each at its movement
	 * 2 on the sale.
	 */
	private static void devolucao() throws Exception {
		sql("INSERT INTO TSIUSU (CODUSU, NOMEUSU, INTERNO) VALUES (0, 'COMPRAS', 'abc')",
				"INSERT INTO TGFCAB (NUNOTA, CODEMP, TIPMOV, STATUSNOTA) VALUES (200, 1, 'V', 'L')",
				"INSERT INTO TGFITE (NUNOTA, SEQUENCIA, CODPROD, CONTROLE, QTDNEG, VLRUNIT) VALUES (200, 1, 700, 'LT1', 100, 10)",
				"INSERT INTO TGFITE (NUNOTA, SEQUENCIA, CODPROD, CONTROLE, QTDNEG, VLRUNIT) VALUES (200, 2, 710, 'LT9', 50, 20)",
				"INSERT INTO TGFCAB (NUNOTA, CODEMP, TIPMOV, CODTIPOPER, STATUSNOTA) VALUES (300, 1, 'D', 800, 'A')",
				"INSERT INTO TGFITE (NUNOTA, SEQUENCIA, CODEMP, CODPROD, CONTROLE, QTDNEG, VLRUNIT, VLRTOT, CODLOCALORIG) VALUES (300, 1, 1, 700, 'LT1', 1, 10, 10, 101)",
				"INSERT INTO AD_DEVOLUCAOMANUAL (IDDEVMAN, STATUS, NUNOTA, NUNOTADEV, EMBALTERADA) VALUES (1, 'A', 200, 300, 'S')");
		// Labels 1001 and 1002 are product 700 lot LT1; 1003 is product 710 lot LT9.
		for (int id = 1001; id <= 1003; id++) {
			String produto = id < 1003 ? "700, 'LT1'" : "710, 'LT9'";
			// Label weights come from the id: gross is id − 950 and net is id − 952 plus a half.
			// So 1001 is 51 gross and 49,5 net, 1002 is 52 and 50,5, and 1003 is 53 and 51,5.
			sql("INSERT INTO TPRAVO (ID, CODPROD, CONTROLE, AD_SEQUENCIAATUAL, AD_TARA, PESOLIQ) VALUES (" + id + ", " + produto + ", 2, '1,5', 50)",
					"MERGE INTO AD_TPRAVOMOV (ID, SEQUENCIA, IDSTA) KEY (ID, SEQUENCIA) VALUES (" + id + ", 1, 0)",
					"MERGE INTO AD_TPRAVOMOV (ID, SEQUENCIA, IDSTA, NUNOTA, CODEMP, CODLOCEND) KEY (ID, SEQUENCIA) VALUES (" + id + ", 2, 3, 200, 1, 77)",
					"INSERT INTO AD_DEVOLUCAOMANUALAVO (IDDEVMAN, IDAVO, PESOBRUTO, PESOLIQUIDO) VALUES (1, " + id + ", " + (id - 950) + ", '"
							+ (id - 952) + ",5')");
		}
	}

	private static String coletar(String... etiquetas) {
		// Two leading words plus three per label, for example eight for two labels.
		String[] args = new String[2 + etiquetas.length * 3];
		args[0] = "acao";
		args[1] = "AcaoDevolucaoManual";
		for (int i = 0; i < etiquetas.length; i++) {
			// Each label adds its own --linha triple right after the action name or the previous
			// triple.
			System.arraycopy(new String[] { "--linha", "AD_DEVOLUCAOMANUALAVO", "IDAVO=" + etiquetas[i] }, 0, args, 2 + i * 3, 3);
		}
		return host(args);
	}

	@Test
	void coletaAsEtiquetasNaNotaESomaOsPesos() throws Exception {
		devolucao();
		assertEquals("Mensagem: Coleta realizada com sucesso - Qtde: 2", coletar("1001", "1002"));
		// Item 1's quantity 1 is replaced by the labels' net 49.5 + 50.5 = 100, valued at 10, with
		// two volumes.
		assertEquals("100 1000 2 | ", valor("SELECT LISTAGG(TO_CHAR(QTDNEG) || ' ' || TO_CHAR(VLRTOT) || ' ' || TO_CHAR(QTDVOL) || ' | ', '')"
				+ " WITHIN GROUP (ORDER BY SEQUENCIA) FROM TGFITE WHERE NUNOTA = 300"));
		// Note totals are value 1000 and gross 51 + 52 = 103.
		assertEquals("1000 2 100 103", valor("SELECT TO_CHAR(VLRNOTA) || ' ' || TO_CHAR(QTDVOL) || ' ' || TO_CHAR(PESO) || ' ' || TO_CHAR(PESOBRUTO)"
				+ " FROM TGFCAB WHERE NUNOTA = 300"));
		// Each booked package gets movement 3 on note 300 with status 1, keeps location 77 from
		// its sale movement and is linked to item 1.
		assertEquals("1001 3 1 77 1, 1002 3 1 77 1", valor("SELECT LISTAGG(TO_CHAR(M.ID) || ' ' || TO_CHAR(M.SEQUENCIA) || ' ' || TO_CHAR(M.IDSTA)"
				+ " || ' ' || TO_CHAR(M.CODLOCEND) || ' ' || TO_CHAR(A.ITESEQ), ', ') WITHIN GROUP (ORDER BY M.ID) FROM AD_TPRAVOMOV M"
				+ " JOIN AD_TGFCABITEAVO A ON A.IDAVO = M.ID AND A.NUNOTA = M.NUNOTA WHERE M.NUNOTA = 300"));
		// With EMBALTERADA set to S, the label weights replace the package's own.
		assertEquals("49.5 51", valor("SELECT TO_CHAR(PESOLIQ) || ' ' || TO_CHAR(PESOBRUTO) FROM TPRAVO WHERE ID = 1001"));
		// The return is marked I, and only the unbooked label 1003 remains.
		assertEquals("I 1003", valor("SELECT STATUS || ' ' || (SELECT LISTAGG(TO_CHAR(IDAVO), ' ') FROM AD_DEVOLUCAOMANUALAVO) FROM AD_DEVOLUCAOMANUAL"));
		// An inactive return refuses further labels.
		assertEquals("Mensagem: A devolução esta com STATUS Inativa ", coletar("1003"));
	}

	@Test
	void etiquetaSemItemCriaOItemEEntraNele() throws Exception {
		devolucao();
		assertEquals("Mensagem: Coleta realizada com sucesso - Qtde: 3", coletar("1001", "1002", "1003"));
		// Label 1003 has no item on note 300, so item 2 is created for product 710 lot LT9 at
		// price 20. That gives 51.5 × 20 = 1030, with location 101 as on item 1.
		assertEquals("710 LT9 51.5 20 1030 1 101", valor("SELECT TO_CHAR(CODPROD) || ' ' || CONTROLE || ' ' || TO_CHAR(QTDNEG) || ' ' || TO_CHAR(VLRUNIT)"
				+ " || ' ' || TO_CHAR(VLRTOT) || ' ' || TO_CHAR(QTDVOL) || ' ' || TO_CHAR(CODLOCALORIG) FROM TGFITE WHERE NUNOTA = 300 AND SEQUENCIA = 2"));
		// Labels 1001 and 1002 link to item 1 and 1003 to item 2.
		assertEquals("1001 1, 1002 1, 1003 2", valor("SELECT LISTAGG(TO_CHAR(M.ID) || ' ' || TO_CHAR(A.ITESEQ), ', ') WITHIN GROUP (ORDER BY M.ID)"
				+ " FROM AD_TPRAVOMOV M JOIN AD_TGFCABITEAVO A ON A.IDAVO = M.ID AND A.NUNOTA = M.NUNOTA WHERE M.NUNOTA = 300"));
		// 1000 + 1030 = 2030 across three volumes.
		assertEquals("2030 3", valor("SELECT TO_CHAR(VLRNOTA) || ' ' || TO_CHAR(QTDVOL) FROM TGFCAB WHERE NUNOTA = 300"));
	}

	@Test
	void quantidadeDiferenteDasEtiquetasTerminaComErro() throws Exception {
		devolucao();
		// EMBALTERADA is no longer S and package 1002 now weighs 40 net, so the note quantity
		// disagrees with the packages.
		sql("UPDATE AD_DEVOLUCAOMANUAL SET EMBALTERADA = 'A'", "UPDATE TPRAVO SET PESOLIQ = 40 WHERE ID = 1002");
		String erro = "Coleta realizada com ERRO - qtde da Nota diferente das embalagens 300";
		// Output holds the error line and then the same text as a message line.
		assertEquals("Erro: " + erro + System.lineSeparator() + "Mensagem: " + erro, coletar("1001", "1002"));
		// The failed collection leaves the return active.
		assertEquals("A", valor("SELECT STATUS FROM AD_DEVOLUCAOMANUAL"));
	}
}
