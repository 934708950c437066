/*
 * Exercises collecting packages (TPRAVO rows with their AD_TPRAVOMOV movements) into sale-note
 * items, and undoing a collection. venda seeds the common sale and four packages. The collect
 * action takes packages of the item's lot and location until the requested quantity is covered. It
 * then rewrites the item, the header, the link to the origin order and the financial title from
 * the collected weight, and advances the packages' movements. The return action removes the other
 * notes of the note's production process and sends the packages back to their earlier movement.
 */
package br.com.meldaria.acoestbm.extensions;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

import br.com.meldaria.acoestbm.HostTeste;

/** Collecting packages for a note's items, and returning a collection, run through the stand-in host. */
class ColetaPedidoTest extends HostTeste {

	/** Sale 100 of company 6 asking 50 of lot L1 at 2,50, with own stock and four packages of 20 net in local 101001. */
	private static void venda() throws Exception {
		sql("INSERT INTO TSIUSU (CODUSU, NOMEUSU, INTERNO) VALUES (0, 'SUP', 'segredo')",
				"INSERT INTO TGFCAB (NUNOTA, CODEMP, CODPARC, TIPMOV, CODTIPOPER, CODNAT, STATUSNOTA) VALUES (100, 6, 10, 'V', 700, 10101001, 'A')",
				"INSERT INTO TGFITE (NUNOTA, SEQUENCIA, CODPROD, CONTROLE, QTDNEG, VLRUNIT, CODLOCALORIG) VALUES (100, 1, 5, 'L1', 50, '2,50', 101001)",
				"INSERT INTO TGFVAR (NUNOTA, SEQUENCIA, NUNOTAORIG, SEQUENCIAORIG, QTDATENDIDA) VALUES (100, 1, 90, 1, 50)",
				"INSERT INTO TGFEST (CODEMP, CODPROD, CONTROLE, CODPARC, TIPO, ATIVO, ESTOQUE) VALUES (6, 5, 'L1', 0, 'P', 'S', 1000)");
		// Packages 1 to 4, each 21 gross and 20 net, get their weighing day from the id so their
		// dates differ.
		for (int id = 1; id <= 4; id++) {
			sql("INSERT INTO TPRAVO (ID, CODPROD, NROLOTE, PESOBRUTO, PESOLIQ, AD_DATAPESAGEM) VALUES (" + id + ", 5, 'L1', 21, 20, '0" + id + "/03/2024')");
		}
		// Puts every package movement row in company 6 and local 101001 so they match the sale
		// item.
		sql("UPDATE AD_TPRAVOMOV SET CODEMP = 6, CODLOCAL = 101001");
	}

	@Test
	void coletaPacotesAteOPesoPedidoERefazANota() throws Exception {
		venda();
		String[] acao = { "acao", "AcaoColetarPedido", "--linha", "TGFCAB", "NUNOTA=100" };
		// 50 was asked and each package holds 20 net, so three packages (60 net, 63 gross) are the
		// fewest that cover it.
		assertEquals("Mensagem: Coleta realizada com sucesso: Sequência=1[QtdVolumes: 3, Peso Bruto: 63.00, Peso Líquido: 60.00]; .", host(acao));
		// The item quantity becomes the collected 60, and 60 × 2.50 = 150.
		assertEquals("1", valor("SELECT COUNT(*) FROM TGFITE WHERE NUNOTA = 100 AND QTDNEG = 60 AND VLRTOT = 150"));
		assertEquals("1", valor("SELECT COUNT(*) FROM TGFCAB WHERE NUNOTA = 100 AND QTDVOL = 3 AND PESOBRUTO = 63 AND PESO = 60 AND VLRNOTA = 150"));
		// The quantity served from origin order 90 follows the new 60.
		assertEquals("60", valor("SELECT QTDATENDIDA FROM TGFVAR WHERE NUNOTA = 100"));
		// The financial title is set to the new note value.
		assertEquals("150", valor("SELECT VLRDESDOB FROM TGFFIN WHERE NUNOTA = 100"));
		// Packages 1 to 3 get a movement on note 100 with status 2, and their current sequence
		// points at it; package 4 stays out.
		assertEquals("1 2 3", valor("SELECT LISTAGG(M.ID, ' ') WITHIN GROUP (ORDER BY M.ID) FROM AD_TPRAVOMOV M, TPRAVO A "
				+ "WHERE M.NUNOTA = 100 AND M.IDSTA = 2 AND A.ID = M.ID AND A.AD_SEQUENCIAATUAL = M.SEQUENCIA"));
		// A second collection of the same note and sequence is refused.
		assertEquals("Erro: Já foi realizado coleta para a nota: 100 e sequencia: 1", host(acao));
	}

	/** Five volumes asked with four packages in stock: the collection is refused and the item keeps its quantity. */
	@Test
	void recusaColetaPorVolumesSemPacotesSuficientes() throws Exception {
		venda();
		// Asks for five volumes on the item.
		sql("UPDATE TGFITE SET AD_QTDVOLPARACOLETAR = 5 WHERE NUNOTA = 100");
		// Only four packages exist, 80.00 net in all, so five volumes can't be met; the message
		// quotes the item's requested 50.
		assertEquals("Erro: O volume localizado no estoque para o item: 5 foi de: 80.00 e o requerido era de: 50",
				host("acao", "AcaoColetarPedido", "--linha", "TGFCAB", "NUNOTA=100"));
		// The refused collection leaves the item quantity untouched.
		assertEquals("50", valor("SELECT QTDNEG FROM TGFITE WHERE NUNOTA = 100"));
	}

	@Test
	void statusDosPacotesSegueCadaNota() throws Exception {
		venda();
		// A second note, 102 of company 3, asks 20 of lot L3, with one package 9 of that lot
		// placed in company 3.
		sql("INSERT INTO TGFCAB (NUNOTA, CODEMP, TIPMOV, CODTIPOPER, STATUSNOTA) VALUES (102, 3, 'V', 700, 'A')",
				"INSERT INTO TGFITE (NUNOTA, SEQUENCIA, CODPROD, CONTROLE, QTDNEG, VLRUNIT, CODLOCALORIG) VALUES (102, 1, 5, 'L3', 20, 2, 101001)",
				"INSERT INTO TGFEST (CODEMP, CODPROD, CONTROLE, CODPARC, TIPO, ATIVO, ESTOQUE) VALUES (3, 5, 'L3', 0, 'P', 'S', 20)",
				"INSERT INTO TPRAVO (ID, CODPROD, NROLOTE, PESOBRUTO, PESOLIQ) VALUES (9, 5, 'L3', 21, 20)",
				"UPDATE AD_TPRAVOMOV SET CODEMP = 3, CODLOCAL = 101001 WHERE ID = 9");
		// Both notes are collected in one call.
		host("acao", "AcaoColetarPedido", "--linha", "TGFCAB", "NUNOTA=100", "--linha", "TGFCAB", "NUNOTA=102");
		// Packages of note 100 end with status 2 while the package of note 102 gets 3, so the
		// status is set per note rather than once for the call.
		assertEquals("2", valor("SELECT MAX(IDSTA) FROM AD_TPRAVOMOV WHERE NUNOTA = 100"));
		assertEquals("3", valor("SELECT IDSTA FROM AD_TPRAVOMOV WHERE NUNOTA = 102"));
	}

	@Test
	void retornaColetaDesfazendoAOpDeRondonopolis() throws Exception {
		venda();
		// Note 200 belongs to production process 50, and notes 201 and 202 are other notes of that
		// process. Package 1 has movement 2 on note 200 and movement 3 on note 201. Note 203 is
		// liberated with an authorized NF-e.
		sql("INSERT INTO TGFCAB (NUNOTA, CODEMP, TIPMOV, CODTIPOPER, STATUSNOTA, IDIPROC) VALUES (200, 3, 'V', 700, 'A', 50)",
				"INSERT INTO TGFITE (NUNOTA, SEQUENCIA, CODPROD, CONTROLE, CODLOCALORIG) VALUES (200, 1, 5, 'T1', 101001)",
				"INSERT INTO TPRIPROC (IDIPROC, IDPROC, STATUSPROC) VALUES (50, 7, 'A')",
				"INSERT INTO TPRIATV (IDIATV, IDIPROC, IDEFX) VALUES (1, 50, 9)",
				"INSERT INTO TPRATV (IDEFX, IDPROC) VALUES (9, 7)",
				"INSERT INTO TGFCAB (NUNOTA, CODEMP, TIPMOV, STATUSNOTA, STATUSNFE, IDIPROC) VALUES (201, 1, 'V', 'L', 'A', 50)",
				"INSERT INTO TGFCAB (NUNOTA, CODEMP, TIPMOV, STATUSNOTA, IDIPROC) VALUES (202, 3, 'C', 'A', 50)",
				"INSERT INTO AD_TPRAVOMOV (ID, SEQUENCIA, IDSTA, NUNOTA) VALUES (1, 2, 2, 200)",
				"INSERT INTO AD_TPRAVOMOV (ID, SEQUENCIA, IDSTA, NUNOTA) VALUES (1, 3, 3, 201)",
				"INSERT INTO TGFCAB (NUNOTA, CODEMP, TIPMOV, CODTIPOPER, STATUSNOTA, STATUSNFE) VALUES (203, 3, 'V', 700, 'L', 'A')");
		assertEquals("Mensagem: Coleta retornada com sucesso", host("acao", "AcaoRetornarColetaPedido", "--linha", "TGFCAB", "NUNOTA=200"));
		// Every other note of process 50 is removed.
		assertEquals("0", valor("SELECT COUNT(*) FROM TGFCAB WHERE IDIPROC = 50 AND NUNOTA <> 200"));
		// Note 201, which had an authorized NF-e, is kept in TGFCAB_EXC with NF-e status C and the
		// process id.
		assertEquals("C", valor("SELECT STATUSNFE FROM TGFCAB_EXC WHERE NUNOTA = 201 AND AD_IDIPROC = 50"));
		// The process itself is marked C.
		assertEquals("C", valor("SELECT STATUSPROC FROM TPRIPROC WHERE IDIPROC = 50"));
		// Package 1's current sequence goes back to 1.
		assertEquals("1", valor("SELECT COUNT(*) FROM AD_TPRAVOMOV M, TPRAVO A WHERE M.ID = 1 AND A.ID = 1 AND A.AD_SEQUENCIAATUAL = 1"));
		// A note already liberated with an authorized NF-e can't have its collection returned.
		assertEquals("Mensagem: Não é possível retornar a coleta, pois a nota já foi aprovada na SEFAZ.",
				host("acao", "AcaoRetornarColetaPedido", "--linha", "TGFCAB", "NUNOTA=203"));
	}
}
