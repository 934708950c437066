/*
 * Tests the package actions. From a note's volumes they create TPRAVO packages with weights split
 * per volume, one AD_TPRAVOMOV move per status change and one AD_TGFCABITEAVO link per package.
 * They refuse wrong selections, wrong TOPs and repeated runs. The first test checks database
 * behaviour without any action: a package's current sequence follows its moves.
 */
package br.com.meldaria.acoestbm.extensions;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

import br.com.meldaria.acoestbm.HostTeste;

/** The buttons that create the packages (TPRAVO) of a note, run through the stand-in host. */
class ApontamentoVolumesTest extends HostTeste {

	/** A note of company 3 with one item of {@code codProd} (lot L1, location 101) in {@code qtdVol} volumes. */
	private static void nota(int nuNota, int top, String tipMov, String pesoBruto, String peso, int qtdVol, int codProd)
			throws Exception {
		// NUMNOTA is NUNOTA + 7000 and the key is "CH" + NUNOTA, so a test can point one note's
		// key at another note. The item quantity is the net weight, and the volume count is
		// repeated in AD_QTDFARDOS.
		sql("INSERT INTO TGFCAB (NUNOTA, NUMNOTA, CODEMP, CODPARC, CODTIPOPER, TIPMOV, PESOBRUTO, PESO, QTDVOL, CHAVENFE) VALUES ("
				+ nuNota + ", " + (nuNota + 7000) + ", 3, 20, " + top + ", '" + tipMov + "', '" + pesoBruto + "', '" + peso
				+ "', " + qtdVol + ", 'CH" + nuNota + "')",
				"INSERT INTO TGFITE (NUNOTA, SEQUENCIA, CODPROD, CONTROLE, QTDNEG, QTDVOL, AD_QTDFARDOS, CODLOCALORIG) VALUES ("
						+ nuNota + ", 1, " + codProd + ", 'L1', '" + peso + "', " + qtdVol + ", " + qtdVol + ", 101)");
	}

	/** Product {@code codProd} of partner 20 on the average weight screen [Peso Médio]: {@code pesoMedio} with a 5 % tolerance. */
	private static void pesoMedio(int codProd, int pesoMedio) throws Exception {
		// The ID is fixed at 1, so a test can set only one average weight.
		sql("INSERT INTO AD_PESOMEDIOFARDOS (IDPESOMEDIOFARDOS, CODPARC, CODPROD, PESOMEDIO, TOLERANCIA) VALUES (1, 20, " + codProd
				+ ", " + pesoMedio + ", 5)");
	}

	private static String pesos() throws Exception {
		// Lists the gross/net pair of each package in ID order, which is the form the weight
		// assertions compare.
		return valor("SELECT LISTAGG(TO_CHAR(PESOBRUTO) || '/' || TO_CHAR(PESOLIQ), ' ') WITHIN GROUP (ORDER BY ID) FROM TPRAVO");
	}

	private static String movimentos() throws Exception {
		// Lists each move as ID:SEQUENCIA:IDSTA:NUNOTA, ordered by package and then by sequence.
		return valor("SELECT LISTAGG(TO_CHAR(ID) || ':' || TO_CHAR(SEQUENCIA) || ':' || TO_CHAR(IDSTA) || ':' || TO_CHAR(NUNOTA), ' ') WITHIN GROUP (ORDER BY ID, SEQUENCIA) FROM AD_TPRAVOMOV");
	}

	@Test
	void pacoteNovoTemPrimeiroMovimentoESequenciaAtual() throws Exception {
		// Inserting a package on its own creates its first move: sequence 1, status 1, and the
		// user taken from AD_USUALT.
		sql("INSERT INTO TPRAVO (ID, CODPROD, AD_USUALT) VALUES (900, 5, 7)");
		assertEquals("1 1 7", valor("SELECT SEQUENCIA || ' ' || IDSTA || ' ' || USUARIOULTALTERACAO FROM AD_TPRAVOMOV WHERE ID = 900"));
		sql("INSERT INTO AD_TPRAVOMOV (ID, SEQUENCIA, IDSTA) VALUES (900, 2, 18)");
		// Adding or removing a move sets AD_SEQUENCIAATUAL to the highest sequence that remains.
		assertEquals("2", valor("SELECT AD_SEQUENCIAATUAL FROM TPRAVO WHERE ID = 900"));
		sql("DELETE FROM AD_TPRAVOMOV WHERE ID = 900 AND SEQUENCIA = 2");
		assertEquals("1", valor("SELECT AD_SEQUENCIAATUAL FROM TPRAVO WHERE ID = 900"));
	}

	@Test
	void saidaCriaUmVolumePorUnidadeDaNota() throws Exception {
		nota(500, 326, "V", "1000,50", "950", 3, 5);
		assertEquals("Mensagem: Nota Entrada - 500 Qtde Volumes - 3 \nNota 7500 Qtde Volumes - 3",
				host("acao", "AcaoApontamentoVolumesSaida", "--linha", "TGFCAB", "NUNOTA=500", "--usuario", "5"));
		// Gross is 1000,50 / 3 = 333.5 each. Net is 950 / 3, which rounds to 316.667 twice; the
		// last package takes the rest, 316.666, so the nets add up to exactly 950.
		assertEquals("333.5/316.667 333.5/316.667 333.5/316.666", pesos());
		// Exit moves have status 18 and point at the note itself.
		assertEquals("1:1:18:500 2:1:18:500 3:1:18:500", movimentos());
		assertEquals("3", valor("SELECT COUNT(*) FROM AD_TGFCABITEAVO WHERE NUNOTA = 500 AND ITESEQ = 1"));
	}

	@Test
	void entradaCriaPecasComATaraDaNota() throws Exception {
		nota(600, 313, "C", "1010", "1000", 4, 5);
		pesoMedio(5, 250);
		assertEquals("Mensagem: Nota Entrada - 600 Qtde Volumes - 4 \nVolumes da Nota 600 atualizados com sucesso!!!",
				host("acao", "AcaoApontamentoVolumesEntrada", "--linha", "TGFCAB", "NUNOTA=600"));
		// The tare of 1010 - 1000 = 10 is shared equally, giving 250 net and 252.5 gross per
		// package. The net of 250 is within 5 % of the average weight of 250.
		assertEquals("252.5/250 252.5/250 252.5/250 252.5/250", pesos());
		// Entry moves have status 0 and sit at the item's location, 101.
		assertEquals("4", valor("SELECT COUNT(*) FROM AD_TPRAVOMOV WHERE NUNOTA = 600 AND IDSTA = 0 AND CODLOCAL = 101"));
	}

	/** Product 18420 with a tare under 1 per volume: gross and net differ, so the note is accepted. */
	@Test
	void novoEntradaAceitaTaraMenorQueUmPorVolume() throws Exception {
		nota(601, 301, "C", "1001,50", "1000", 3, 18420);
		pesoMedio(18420, 333);
		assertEquals("Mensagem: Nota Entrada - 601 Qtde Volumes - 3 \nVolumes da Nota 601 atualizados com sucesso!!!",
				host("acao", "AcaoApontamentoVolumesNovoEntrada", "--linha", "TGFCAB", "NUNOTA=601"));
		// Net 1000 / 3 gives 333.333 twice and 333.334 last, so the nets sum to 1000. Gross 1001.5
		// / 3 rounds to 333.833 for all three.
		assertEquals("333.833/333.333 333.833/333.333 333.833/333.334", pesos());
		assertEquals("3", valor("SELECT COUNT(*) FROM AD_TGFCABITEAVO WHERE NUNOTA = 601"));
		// A second run finds the note already recorded and reports that instead of failing.
		assertEquals("Mensagem: Nota Entrada já gravada - 601 Qtde Volumes - 3 \nVolumes da Nota 601 atualizados com sucesso!!!",
				host("acao", "AcaoApontamentoVolumesNovoEntrada", "--linha", "TGFCAB", "NUNOTA=601"));
	}

	@Test
	void novoEntradaTrazOsVolumesDaNotaDeOrigem() throws Exception {
		nota(610, 742, "V", "504", "500", 2, 5);
		// Packages 101 and 102 get their first move from the insert. The update then puts both on
		// exit note 610 with status 7.
		sql("INSERT INTO TPRAVO (ID, CODPROD) VALUES (101, 5)", "INSERT INTO TPRAVO (ID, CODPROD) VALUES (102, 5)",
				"UPDATE AD_TPRAVOMOV SET NUNOTA = 610, IDSTA = 7");
		nota(611, 307, "D", "504", "500", 2, 5);
		pesoMedio(5, 250);
		// Giving return note 611 the key of note 610 is what lets the action find the origin
		// note's packages.
		sql("UPDATE TGFCAB SET CHAVENFE = 'CH610' WHERE NUNOTA = 611");
		assertEquals("Mensagem: Nota Entrada - 611 Qtde Volumes - 2 \nVolumes da Nota 611 atualizados com sucesso!!!",
				host("acao", "AcaoApontamentoVolumesNovoEntrada", "--linha", "TGFCAB", "NUNOTA=611"));
		// No new packages are created: 101 and 102 each get a second move, status 1 on note 611.
		assertEquals("101:1:7:610 101:2:1:611 102:1:7:610 102:2:1:611", movimentos());
		assertEquals("2", valor("SELECT COUNT(*) FROM AD_TGFCABITEAVO WHERE NUNOTA = 611"));
	}

	@Test
	void emprestarCriaVolumesEPassaAoStatus13() throws Exception {
		nota(660, 367, "C", "100", "90,5", 3, 11);
		assertEquals("Mensagem: ", host("acao", "AcaoEmprestarParaIndustria", "--linha", "TGFCAB", "NUNOTA=660"));
		// Here weights are split to 2 decimals. Gross 100 / 3 gives 33.33, 33.33 and 33.34, and
		// net 90,5 / 3 gives 30.17, 30.17 and 30.16; in both cases the last volume takes the
		// remainder.
		assertEquals("33.33/30.17 33.33/30.17 33.34/30.16", pesos());
		// Each package gets a status 0 move followed by a status 13 move on the note.
		assertEquals("1:1:0:660 1:2:13:660 2:1:0:660 2:2:13:660 3:1:0:660 3:2:13:660", movimentos());
		// Expects 3 links, and TGFNUM's counter for TPRAVO ends at 3, the highest package ID
		// created.
		assertEquals("3 3", valor("SELECT COUNT(*) || ' ' || TO_CHAR(MAX(ULTCOD)) FROM AD_TGFCABITEAVO, TGFNUM WHERE NUNOTA = 660 AND ARQUIVO = 'TPRAVO'"));
	}

	@Test
	void receberEmprestimoCriaVolumesEPassaAoStatus13() throws Exception {
		nota(661, 367, "C", "60", "50", 2, 12);
		assertEquals("Mensagem: ", host("acao", "AcaoReceberEmprestimoIndustria", "--linha", "TGFCAB", "NUNOTA=661"));
		assertEquals("30/25 30/25", pesos());
		assertEquals("1:1:0:661 1:2:13:661 2:1:0:661 2:2:13:661", movimentos());
	}

	@Test
	void recusaSelecaoErrada() throws Exception {
		nota(700, 999, "C", "100", "90", 1, 5);
		nota(701, 999, "C", "100", "90", 1, 5);
		pesoMedio(5, 90);
		// With no row selected, the action answers with a message rather than an error.
		assertEquals("Mensagem:  Nenhuma Nota Selecionada", host("acao", "AcaoApontamentoVolumesNovoEntrada"));
		assertEquals("Mensagem:  Selecione apenas uma nota", host("acao", "AcaoApontamentoVolumesEntrada",
				"--linha", "TGFCAB", "NUNOTA=700", "--linha", "TGFCAB", "NUNOTA=701"));
		// Each action refuses TOP 999, each with its own wording and its own Erro or Mensagem
		// prefix.
		assertEquals("Erro:  Esta TOP não esta configurada neste botão de ação [Apontamento Volumes de Saida] - 999",
				host("acao", "AcaoApontamentoVolumesSaida", "--linha", "TGFCAB", "NUNOTA=700"));
		assertEquals("Mensagem:  Esta TOP no esta configurada neste TOP de [Apontamento Volumes de Entrada] - 999",
				host("acao", "AcaoApontamentoVolumesNovoEntrada", "--linha", "TGFCAB", "NUNOTA=700"));
		assertEquals("Erro:  Esta TOP não esta configurada neste botão de ação [Apontamento Volumes de Emprestimo] ou esta na Empresa errada - 999",
				host("acao", "AcaoReceberEmprestimoIndustria", "--linha", "TGFCAB", "NUNOTA=700"));
		nota(660, 367, "C", "100", "90", 1, 5);
		host("acao", "AcaoEmprestarParaIndustria", "--linha", "TGFCAB", "NUNOTA=660");
		// A second run on note 660 is refused.
		assertEquals("Mensagem:  Nota Fiscal já cadastrada: 660", host("acao", "AcaoEmprestarParaIndustria", "--linha", "TGFCAB", "NUNOTA=660"));
		// Only package 1 exists, so neither the refused runs nor the repeated run created a
		// package.
		assertEquals(null, valor("SELECT MAX(ID) FROM TPRAVO WHERE ID > 1"));
	}
}
