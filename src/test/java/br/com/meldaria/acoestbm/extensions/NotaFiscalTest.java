/*
 * Runs the NF-e buttons through host() on notes built by nota(), then checks the headers, items,
 * TGFVAR links and TGFINU rows they leave. Several tests run the same action twice, so the second
 * run sees the state the first one left. That shows a deletion after an inutilization, or a
 * refusal once notes were already generated.
 */
package br.com.meldaria.acoestbm.extensions;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

import br.com.meldaria.acoestbm.HostTeste;

/** Buttons that confirm, emit, void, delete and reference NF-e notes, run through the stand-in host. */
class NotaFiscalTest extends HostTeste {

	/**
	 * A 44-character key for origin notes; the tests check that it is copied into CHAVENFEREF of
	 * the notes an action creates.
	 */
	private static final String CHAVE_ORIGEM = "23240312345678000190550010000000771000005001";

	/** The user, the operation and sale types the buttons use, and note {@code nuNota} with two lot items of company 1. */
	private static void nota(int nuNota, int codTipOper, String tipMov, String statusNota, String statusNfe, String chave) throws Exception {
		// statusNfe and chave are spliced in unquoted, so callers pass NULL or a quoted literal.
		// The user, company 6, TOP and sale-type rows are inserted on every call. The header is
		// number 77, series 1, company 1; its items hold 20 of product 5 lot L1 and 10 of product
		// 6 lot L2.
		sql("INSERT INTO TSIUSU (CODUSU, NOMEUSU, INTERNO) VALUES (0, 'SUP', 'segredo')",
				"INSERT INTO TSIEMP (CODEMP, CGC) VALUES (6, '98.765.432/0001-10')",
				"INSERT INTO TGFTOP (CODTIPOPER, DHALTER) SELECT C, '01/01/2024 10:00:00' FROM (VALUES (321), (410), (813), (766), (369)) T(C)",
				"INSERT INTO TGFTPV (CODTIPVENDA, DHALTER) SELECT C, '01/01/2024 10:00:00' FROM (VALUES (22), (136), (340)) T(C)",
				"INSERT INTO TGFCAB (NUNOTA, CODEMP, CODPARC, TIPMOV, CODTIPOPER, CODTIPVENDA, STATUSNOTA, STATUSNFE, NUMNOTA, SERIENOTA, CHAVENFE, QTDVOL, PESO, PESOBRUTO, DTENTSAI) VALUES ("
						+ nuNota + ", 1, 7, '" + tipMov + "', " + codTipOper + ", 22, '" + statusNota + "', " + statusNfe + ", 77, '1', " + chave + ", 2, 30, 32, SYSDATE)",
				"INSERT INTO TGFITE (NUNOTA, SEQUENCIA, CODPROD, CONTROLE, QTDNEG, VLRUNIT, QTDVOL, CODLOCALORIG) VALUES (" + nuNota + ", 1, 5, 'L1', 20, 3, 1, 101001)",
				"INSERT INTO TGFITE (NUNOTA, SEQUENCIA, CODPROD, CONTROLE, QTDNEG, VLRUNIT, QTDVOL, CODLOCALORIG) VALUES (" + nuNota + ", 2, 6, 'L2', 10, 4, 1, 101001)");
	}

	@Test
	void inutilizaONumeroEDepoisExcluiANota() throws Exception {
		nota(300, 729, "V", "L", "NULL", "NULL");
		// Note 301 is tied to 300 both ways through NUREM, and also by a TGFVAR row.
		sql("INSERT INTO TGFCAB (NUNOTA, CODEMP, TIPMOV, STATUSNOTA, NUMNOTA, NUREM) VALUES (301, 1, 'V', 'L', 78, 300)",
				"UPDATE TGFCAB SET NUREM = 301 WHERE NUNOTA = 300",
				"INSERT INTO TGFVAR (NUNOTA, SEQUENCIA, NUNOTAORIG, SEQUENCIAORIG, QTDATENDIDA) VALUES (301, 1, 300, 1, 20)");
		String[] acao = { "acao", "AcaoGerarInutilizacaoNfe", "--linha", "TGFCAB", "NUNOTA=300" };
		assertEquals("Mensagem: Nota Inutilizada com Sucesso. 300", host(acao));
		assertEquals("1", valor("SELECT COUNT(*) FROM TGFINU WHERE CODEMP = 1 AND CODMODDOC = 55 AND SERIENOTA = '1' AND NUMNOTA = 77"));
		// Concatenates two counts: after the inutilization no TGFVAR row and no header with NUREM
		// remain.
		assertEquals("00", valor("SELECT COUNT(*) FROM TGFVAR") + valor("SELECT COUNT(NUREM) FROM TGFCAB"));
		// The same action on the same note now deletes it instead of inutilizing it again.
		assertEquals("Mensagem: Nota Excluida com Sucesso. 300", host(acao));
		assertEquals("0", valor("SELECT COUNT(*) FROM TGFCAB WHERE NUNOTA = 300"));
	}

	@Test
	void entradaDaVendaFuturaConfirmaEmiteEVinculaCadaItem() throws Exception {
		nota(400, 728, "V", "A", "NULL", "NULL");
		String[] acao = { "acao", "AcaoEntradaVendaFutura", "--linha", "TGFCAB", "NUNOTA=400" };
		// Note 400 is confirmed and authorized with a 44-character key and keeps number 77. Entry
		// 401 is created in company 6 with TOP 321 and the same key.
		assertEquals("Mensagem:  Notas de Devolução da Venda Futura [ Ent 401 ] Notas de Entrada da Venda Futura [Entrada 401]", host(acao));
		String chave = valor("SELECT CHAVENFE FROM TGFCAB WHERE NUNOTA = 400 AND STATUSNOTA = 'L' AND STATUSNFE = 'A' AND NUMNOTA = 77");
		assertEquals(44, chave.length());
		assertEquals("401", valor("SELECT NUNOTA FROM TGFCAB WHERE CODEMP = 6 AND CODTIPOPER = 321 AND STATUSNOTA = 'L' AND NUMNOTA = 77 AND CHAVENFE = '" + chave + "'"));
		// Each of 400's two items is linked from 401 through TGFVAR and now has QTDENTREGUE equal
		// to QTDNEG.
		assertEquals("2", valor("SELECT COUNT(*) FROM TGFVAR V, TGFITE I WHERE V.NUNOTA = 401 AND I.NUNOTA = 400 AND I.SEQUENCIA = V.SEQUENCIAORIG AND I.QTDENTREGUE = I.QTDNEG"));
		String jaGerada = "A Nota de Saida da Venda Futura: 400 - " + chave + ", já foi gerado no Número Único de Entrada 401";
		// The second run is refused, printing the text once as an error and once as a message,
		// joined by the platform line separator.
		assertEquals("Erro: " + jaGerada + System.lineSeparator() + "Mensagem: " + jaGerada, host(acao));
	}

	@Test
	void vendaFuturaPendenteDeAprovacaoNaoEConfirmada() throws Exception {
		nota(400, 728, "V", "A", "NULL", "NULL");
		// A TSILIB row for note 400 that names user 5 as approver blocks confirmation, so the note
		// stays at status A.
		sql("INSERT INTO TSIUSU (CODUSU, NOMEUSU) VALUES (5, 'GERENTE')",
				"INSERT INTO TSILIB (TABELA, NUCHAVE, EVENTO, CODUSULIB) VALUES ('TGFCAB', 400, 3, 5)");
		String pendente = " Notas de Entrada da Venda Futura [NúM. Único 400], pendente Aprovação pelo - GERENTE";
		assertEquals("Erro: " + pendente + System.lineSeparator() + "Mensagem: " + pendente,
				host("acao", "AcaoEntradaVendaFutura", "--linha", "TGFCAB", "NUNOTA=400"));
		assertEquals("A", valor("SELECT STATUSNOTA FROM TGFCAB WHERE NUNOTA = 400"));
	}

	@Test
	void devolucaoDaVendaFuturaEmiteSaidaEEntradaReferenciadas() throws Exception {
		nota(500, 728, "V", "L", "'A'", "'" + CHAVE_ORIGEM + "'");
		assertEquals("Mensagem:  Notas de Devolução da Venda Futura [ Ent 502 Sai 501 ] Notas de Devolução da Venda Futura [Saida 501 Entrada 502]",
				host("acao", "AcaoDevolucaoVendaFutura", "--linha", "TGFCAB", "NUNOTA=500"));
		// Return 501 is an E movement in company 6, confirmed, authorized, numbered 1 and
		// referencing CHAVE_ORIGEM. Entry 502 is a D movement that shares 501's number, key and
		// reference.
		assertEquals("1", valor("SELECT NUMNOTA FROM TGFCAB WHERE NUNOTA = 501 AND CODEMP = 6 AND TIPMOV = 'E' AND STATUSNOTA = 'L' AND STATUSNFE = 'A' AND CHAVENFEREF = '" + CHAVE_ORIGEM + "'"));
		assertEquals("1", valor("SELECT COUNT(*) FROM TGFCAB E, TGFCAB S WHERE E.NUNOTA = 502 AND S.NUNOTA = 501 AND E.TIPMOV = 'D' AND E.STATUSNOTA = 'L' "
				+ "AND E.NUMNOTA = S.NUMNOTA AND E.CHAVENFE = S.CHAVENFE AND E.CHAVENFEREF = S.CHAVENFEREF"));
		// Both items chain 500 to 501 to 502 through TGFVAR, two rows per link.
		assertEquals("2 2", valor("SELECT COUNT(*) FROM TGFVAR WHERE NUNOTA = 501 AND NUNOTAORIG = 500") + " " + valor("SELECT COUNT(*) FROM TGFVAR WHERE NUNOTA = 502 AND NUNOTAORIG = 501"));
	}

	@Test
	void reclassificacaoEmiteSaidaEDeixaEntradaParaConferir() throws Exception {
		nota(600, 301, "C", "L", "NULL", "'" + CHAVE_ORIGEM + "'");
		// Item 2 loses its lot. LISTAGG leaves out nulls, so the lots of the new notes' items come
		// back as L1 twice.
		sql("UPDATE TGFCAB SET CODEMP = 6", "UPDATE TGFITE SET CONTROLE = NULL WHERE SEQUENCIA = 2");
		String[] acao = { "acao", "AcaoGerarReclassificacaoSaidaEntrada", "--linha", "TGFCAB", "NUNOTA=600" };
		assertEquals("Mensagem: , NF Saida: 601, NF Entrada: 602. É necessário confirmar a nota 602 e preencher o lote e local corretamente.", host(acao));
		assertEquals("1", valor("SELECT COUNT(*) FROM TGFCAB WHERE NUNOTA = 601 AND CODTIPOPER = 766 AND NUMNOTA = 77 AND STATUSNOTA = 'L' AND STATUSNFE = 'A' AND CHAVENFEREF = '" + CHAVE_ORIGEM + "'"));
		assertEquals("1", valor("SELECT COUNT(*) FROM TGFCAB WHERE NUNOTA = 602 AND CODTIPOPER = 369 AND STATUSNOTA = 'A' AND CHAVENFEREF IS NULL"));
		assertEquals("L1 L1", valor("SELECT LISTAGG(CONTROLE, ' ') FROM TGFITE WHERE NUNOTA IN (601, 602)"));
		assertEquals("Mensagem: Nota já foi reclassificada. Nota de Reclassificação: 601", host(acao));
		// With TOP 302 the TOP refusal appears rather than the already-reclassified one, so the
		// TOP is checked first.
		sql("UPDATE TGFCAB SET CODTIPOPER = 302 WHERE NUNOTA = 600");
		assertEquals("Mensagem: Só é possível realizar a transferência para a TOP 301 ou TOP 461", host(acao));
	}

	@Test
	void reclassificacaoRecusadaNaNotaSeguinteMantemAsNotasDaAnterior() throws Exception {
		nota(600, 301, "C", "L", "NULL", "'" + CHAVE_ORIGEM + "'");
		sql("UPDATE TGFCAB SET CODEMP = 6", "INSERT INTO TGFCAB (NUNOTA, CODEMP, CODTIPOPER, CODTIPVENDA, CHAVENFE) VALUES (599, 6, 302, 22, 'X')");
		// Note 599 has TOP 302 and is refused after 600 was handled, and notes 601 and 602, made
		// for 600, are kept.
		assertEquals("Mensagem: Só é possível realizar a transferência para a TOP 301 ou TOP 461",
				host("acao", "AcaoGerarReclassificacaoSaidaEntrada", "--linha", "TGFCAB", "NUNOTA=600", "--linha", "TGFCAB", "NUNOTA=599"));
		assertEquals("601 602", valor("SELECT LISTAGG(NUNOTA, ' ') WITHIN GROUP (ORDER BY NUNOTA) FROM TGFCAB WHERE NUNOTA > 600"));
	}
}
