/*
 * Exercises the cotton-contract actions; contrato seeds contract 7 with purchase order 100 and two
 * delivery forecasts sharing fixation 3. One action turns selected forecasts into a new purchase
 * note linked to order 100, the contract and the fixation, and updates their balances. The other
 * adds a forecast's classified lots as items of the note that forecast already points to, and it
 * refuses confirmed notes.
 */
package br.com.meldaria.acoestbm.extensions;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

import br.com.meldaria.acoestbm.HostTeste;

/** The cotton-contract buttons: the purchase order of the delivery forecasts and its lots. */
class ContratoAlgodaoTest extends HostTeste {

	/** Contract 7 (order 100, product 900, 1000 kg bought) and two forecasts of fixation 3. */
	private static void contrato() throws Exception {
		sql("INSERT INTO TSIUSU (CODUSU, NOMEUSU, INTERNO) VALUES (1, 'COMPRAS', 'abc')",
				"INSERT INTO TGFTOP (CODTIPOPER, DHALTER, TIPMOV) VALUES (251, '01/03/2024 14:10:00', 'O')",
				"INSERT INTO TGFTPV (CODTIPVENDA, DHALTER) VALUES (10, '01/03/2024 09:00:00')",
				"INSERT INTO TCSCON (NUMCONTRATO, CODEMP, CODPARC, CODCENCUS, CODNAT, CODPROD, CODTIPVENDA, NUNOTA, AD_STATUS) VALUES (7, 1, 300, 10100, 2010, 900, 10, 100, 'ABERTO')",
				"INSERT INTO TCSCPR (NUMCONTRATO, QTDNEG) VALUES (7, 1000)",
				"INSERT INTO TGFCAB (NUNOTA, CODEMP, CODPARC, TIPMOV, STATUSNOTA) VALUES (100, 1, 300, 'O', 'L')",
				"INSERT INTO TGFITE (NUNOTA, SEQUENCIA, CODPROD, QTDNEG, QTDENTREGUE) VALUES (100, 1, 900, 2000, 0)",
				"INSERT INTO AD_TCSCONPREVENT (NUMCONTRATO, CODPEVENT, CODFIXAMOED, VLRMOEDA, QTDCLAS, QTDFARDOS, VLRUNTKGREAL) VALUES (7, 1, 3, '5,1', 1000, 5, '2,5')",
				"INSERT INTO AD_TCSCONPREVENT (NUMCONTRATO, CODPEVENT, CODFIXAMOED, VLRMOEDA, QTDCLAS, QTDFARDOS, VLRUNTKGREAL) VALUES (7, 2, 3, '5,1', 500, 3, '2,7')",
				"INSERT INTO AD_TCSCONFIXMOEDA (NUMCONTRATO, CODFIXAMOED, QTDFIX) VALUES (7, 3, 5000)");
	}

	@Test
	void geraPedidoDasPrevisoesEAtualizaSaldos() throws Exception {
		contrato();
		// Forecasts 1 and 2 are selected under contract 7, so one note covers both.
		assertEquals("Mensagem: Pedido 101 gerado com sucesso!", host("acao", "AcaoGerarPedidoContratoAlgodao", "--linha", "AD_TCSCONPREVENT",
				"CODPEVENT=1", "--linha", "AD_TCSCONPREVENT", "CODPEVENT=2", "--pai", "TCSCON", "NUMCONTRATO=7", "--usuario", "1"));
		// The note is the next number after 100, with operation 251 and the partner and cost
		// center taken from the contract; its value is 1500 × 2.5 = 3750.
		assertEquals("251 O 300 10100 3750", valor("SELECT TO_CHAR(CODTIPOPER) || ' ' || TIPMOV || ' ' || TO_CHAR(CODPARC) || ' ' || TO_CHAR(CODCENCUS) || ' ' || TO_CHAR(VLRNOTA) FROM TGFCAB WHERE NUNOTA = 101"));
		// The header carries the contract, fixation 3 and the currency rate 5.1.
		assertEquals("7 3 1 5.1", valor("SELECT NUMCONTRATO || ' ' || AD_CODFIXAMOED || ' ' || CODMOEDA || ' ' || TO_CHAR(VLRMOEDA) FROM TGFCAB WHERE NUNOTA = 101"));
		// Quantity 1000 + 500 = 1500 goes into one item at unit price 2.5, so the total is 1500 ×
		// 2.5 rather than each forecast at its own price.
		assertEquals("1500 2.5 201001", valor("SELECT TO_CHAR(QTDNEG) || ' ' || TO_CHAR(VLRUNIT) || ' ' || TO_CHAR(CODLOCALORIG) FROM TGFITE WHERE NUNOTA = 101"));
		// The whole 1500 is recorded as served from item 1 of order 100.
		assertEquals("1500", valor("SELECT QTDATENDIDA FROM TGFVAR WHERE NUNOTA = 101 AND NUNOTAORIG = 100 AND SEQUENCIAORIG = 1"));
		// Both forecasts now point to note 101.
		assertEquals("2", valor("SELECT COUNT(*) FROM AD_TCSCONPREVENT WHERE NUPEDIDO = 101"));
		// The contract moves to AGUAR_FECH, and the fixation balance drops from 5000 to 5000 −
		// 1500 = 3500.
		assertEquals("AGUAR_FECH 1500 3500", valor("SELECT AD_STATUS || ' ' || TO_CHAR(QTDNEG) || ' ' || TO_CHAR(QTDSALDO) FROM TCSCON, AD_TCSCONFIXMOEDA"));
		// A forecast that already has a note is refused.
		assertEquals("Erro: Pedido já gerado para a linha selecionada!", host("acao", "AcaoGerarPedidoContratoAlgodao", "--linha",
				"AD_TCSCONPREVENT", "CODPEVENT=1", "--pai", "TCSCON", "NUMCONTRATO=7", "--usuario", "1"));
		// Only notes 100 and 101 exist, so the refused call created nothing.
		assertEquals("2", valor("SELECT COUNT(*) FROM TGFCAB"));
	}

	@Test
	void carregaOsLotesClassificadosNoPedidoDaPrevisao() throws Exception {
		contrato();
		// Forecast 1 already points to open note 101, and its lots L01 (600 kg, 3 bales) and L02
		// (400,5 kg, 2 bales) are classified.
		sql("UPDATE AD_TCSCONPREVENT SET NUPEDIDO = 101 WHERE CODPEVENT = 1",
				"INSERT INTO TGFCAB (NUNOTA, CODEMP, CODPARC, TIPMOV, STATUSNOTA) VALUES (101, 1, 300, 'O', 'A')",
				"INSERT INTO AD_TCSCONCLASLOT (NUMCONTRATO, CODPEVENT, CODCLAS, CODCLASLOT, LOTE, PESO, QTDFARDOS, CODLOCAL) VALUES (7, 1, 1, 1, 'L01', 600, 3, 201001)",
				"INSERT INTO AD_TCSCONCLASLOT (NUMCONTRATO, CODPEVENT, CODCLAS, CODCLASLOT, LOTE, PESO, QTDFARDOS, CODLOCAL) VALUES (7, 1, 1, 2, 'L02', '400,5', 2, 201001)");
		assertEquals("Mensagem: Itens associados com sucesso! ", host("acao", "AcaoCarregarPedidoCompraContrato", "--linha", "AD_TCSCONCLASLOT",
				"CODCLASLOT=1", "--linha", "AD_TCSCONCLASLOT", "CODCLASLOT=2", "--usuario", "1"));
		// Each lot becomes its own item, 600 × 2.5 = 1500 and 400.5 × 2.5 = 1001.25, with the bale
		// count as volumes.
		assertEquals("L01 600 1500 3 | L02 400.5 1001.25 2 | ", valor("SELECT LISTAGG(CONTROLE || ' ' || TO_CHAR(QTDNEG) || ' ' || TO_CHAR(VLRTOT)"
				+ " || ' ' || TO_CHAR(QTDVOL) || ' | ', '') WITHIN GROUP (ORDER BY SEQUENCIA) FROM TGFITE WHERE NUNOTA = 101"));
		// 600 + 400.5 = 1000.5 is recorded as served from order 100.
		assertEquals("1000.5", valor("SELECT SUM(QTDATENDIDA) FROM TGFVAR WHERE NUNOTA = 101 AND NUNOTAORIG = 100"));
		// Each lot records the item sequence it became.
		assertEquals("1 2", valor("SELECT LISTAGG(TO_CHAR(ITESEQ), ' ') WITHIN GROUP (ORDER BY CODCLASLOT) FROM AD_TCSCONCLASLOT"));
		// A third lot arrives after note 101 is confirmed.
		sql("INSERT INTO AD_TCSCONCLASLOT (NUMCONTRATO, CODPEVENT, CODCLAS, CODCLASLOT, LOTE, PESO) VALUES (7, 1, 1, 3, 'L03', 100)",
				"UPDATE TGFCAB SET STATUSNOTA = 'L' WHERE NUNOTA = 101");
		// No lots are added to a confirmed note.
		assertEquals("Mensagem: Nota 101 já confirmada: não aceita novos itens",
				host("acao", "AcaoCarregarPedidoCompraContrato", "--linha", "AD_TCSCONCLASLOT", "CODCLASLOT=3", "--usuario", "1"));
		// The refused lot keeps no item sequence.
		assertEquals(null, valor("SELECT ITESEQ FROM AD_TCSCONCLASLOT WHERE CODCLASLOT = 3"));
	}
}
