package br.com.meldaria.acoestbm.extensions;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import br.com.meldaria.acoestbm.HostTeste;

/** Registering the packages of a manual return on its note, run through the stand-in host. */
class DevolucaoManualOracleTest extends HostTeste {

	/** Return record 1 on open return note 700 (an item of lot L0), and labels E1, E2 of lot L1. */
	private static void devolucao(String statusNota) throws Exception {
		sql("INSERT INTO TSIUSU (CODUSU, NOMEUSU, INTERNO) VALUES (0, 'SUP', 'segredo')",
				"INSERT INTO TGFCAB (NUNOTA, CODEMP, TIPMOV, STATUSNOTA, NUMNOTA, SERIENOTA) VALUES (700, 6, 'D', '" + statusNota + "', 0, '1')",
				"INSERT INTO TGFITE (NUNOTA, SEQUENCIA, CODPROD, CONTROLE, QTDNEG, VLRUNIT, CODLOCALORIG) VALUES (700, 1, 5, 'L0', 10, 3, 101001)",
				"INSERT INTO AD_DEVOLUCAOMANUALORACLE (IDDEVMAN, CODPROD, NUNOTADEV, STATUS) VALUES (1, 5, 700, 'A')",
				"INSERT INTO AD_DEVOLUCAOMANUALORACLEAVO (IDDEVMAN, LABEL, CODEMP, CODLOCAL, LOTE, PESOBRUTO, PESOLIQUIDO) VALUES (1, 'E1', 6, 101001, 'L1', 21, 20)",
				"INSERT INTO AD_DEVOLUCAOMANUALORACLEAVO (IDDEVMAN, LABEL, CODEMP, CODLOCAL, LOTE, PESOBRUTO, PESOLIQUIDO) VALUES (1, 'E2', 6, 101001, 'L1', 22, '21,5')");
	}

	@Test
	void novoItemDoLoteRecebeTodosOsVolumes() throws Exception {
		devolucao("A");
		// Both labels are selected in one call, and the reported quantity counts labels.
		assertEquals("Mensagem: Coleta realizada com sucesso - Qtde: 2", host("acao", "AcaoDevolucaoManualOracle",
				"--linha", "AD_DEVOLUCAOMANUALORACLEAVO", "LABEL=E1", "--linha", "AD_DEVOLUCAOMANUALORACLEAVO", "LABEL=E2"));
		// No item has lot L1, so a new item 2 is created with net 20 + 21.5 = 41.5, two volumes
		// and 41.5 × 3 = 124.5.
		assertEquals("1", valor("SELECT COUNT(*) FROM TGFITE WHERE NUNOTA = 700 AND SEQUENCIA = 2 AND CONTROLE = 'L1' AND QTDVOL = 2 AND QTDNEG = 41.5 AND VLRTOT = 124.5"));
		// The open note is liberated, with gross 21 + 22 = 43 and net 41.5.
		assertEquals("1", valor("SELECT COUNT(*) FROM TGFCAB WHERE NUNOTA = 700 AND STATUSNOTA = 'L' AND QTDVOL = 2 AND PESOBRUTO = 43 AND PESO = 41.5"));
		// Each label is linked to item 2 and gets a movement on note 700 with status 1.
		assertEquals("2", valor("SELECT COUNT(*) FROM AD_TGFCABITEAVO C, AD_TPRAVOMOV M WHERE C.NUNOTA = 700 AND C.ITESEQ = 2 AND M.ID = C.IDAVO AND M.NUNOTA = 700 AND M.IDSTA = 1"));
		assertEquals("I", valor("SELECT STATUS FROM AD_DEVOLUCAOMANUALORACLE"));
		assertEquals("0", valor("SELECT COUNT(*) FROM AD_DEVOLUCAOMANUALORACLEAVO"));
	}

	@Test
	void cadaItemGuardaSeuLote() throws Exception {
		// Starts from a liberated note this time.
		devolucao("L");
		// Item 1 now holds lot L1 and a new item 2 holds lot L2, each with quantity 10, and E2
		// moves to lot L2.
		sql("UPDATE TGFITE SET CONTROLE = 'L1'",
				"INSERT INTO TGFITE (NUNOTA, SEQUENCIA, CODPROD, CONTROLE, QTDNEG, VLRUNIT, CODLOCALORIG) VALUES (700, 2, 5, 'L2', 10, 3, 101001)",
				"UPDATE AD_DEVOLUCAOMANUALORACLEAVO SET LOTE = 'L2' WHERE LABEL = 'E2'");
		host("acao", "AcaoDevolucaoManualOracle", "--linha", "AD_DEVOLUCAOMANUALORACLEAVO", "LABEL=E1", "--linha", "AD_DEVOLUCAOMANUALORACLEAVO", "LABEL=E2");
		// Item 1 gets only E1's net 20, replacing its 10 rather than adding to it.
		assertEquals("L1 20", valor("SELECT CONTROLE || ' ' || TO_CHAR(QTDNEG) FROM TGFITE WHERE SEQUENCIA = 1"));
		// Item 2 gets E2's net 21.5.
		assertEquals("L2 21.5", valor("SELECT CONTROLE || ' ' || TO_CHAR(QTDNEG) FROM TGFITE WHERE SEQUENCIA = 2"));
	}

	@Test
	void falhaAoGravarOVolumeDaSegundaEtiquetaTerminaComErro() throws Exception {
		devolucao("A");
		// A package row already using id 2 makes writing the second label's package fail.
		sql("INSERT INTO TPRAVO (ID) VALUES (2)");
		String saida = host("acao", "AcaoDevolucaoManualOracle", "--linha", "AD_DEVOLUCAOMANUALORACLEAVO", "LABEL=E1",
				"--linha", "AD_DEVOLUCAOMANUALORACLEAVO", "LABEL=E2");
		// Only the error prefix is checked.
		assertTrue(saida.startsWith("Erro: "), saida);
	}
}
