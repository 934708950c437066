/*
 * Checks the supplier collection mails. The job mails each supplier about released orders whose
 * delivery is near, and the buttons deal with one late order, either mailing the supplier directly
 * or queuing a notice in TMDFMG. pedidos seeds suppliers in two states, buyer 4, user 5 and the
 * orders. destinos and the inherited recebidos and corpo read what the local mail server received.
 * An order whose CHAVECTE appears in TGFIXN gets no collection mail.
 */
package br.com.meldaria.acoestbm.jobs;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;

import javax.mail.Message;
import javax.mail.internet.MimeMessage;

import org.junit.jupiter.api.Test;

import br.com.meldaria.acoestbm.EmailTeste;

/** Mails to suppliers about orders to deliver (the job) and late orders (the buttons). */
class CobrancaFornecedorTest extends EmailTeste {

	/**
	 * Released orders of buyer 4: 700 from a supplier in CE due in 7 days, 701 and 702 from one in SP
	 * due in 15 and 7 days; and order 772207, late, from supplier 40 (the button's order). User 5
	 * is logged in.
	 */
	private static void pedidos() throws Exception {
		// CE has UF code 6 and is linked through city 10 to supplier 30. SP has UF code 26 and is
		// linked through city 20 to supplier 31. Supplier 40 has no city, and order 772207 has no
		// STATUSNOTA.
		sql("INSERT INTO TSIUFS (CODUF, UF) VALUES (6, 'CE')", "INSERT INTO TSIUFS (CODUF, UF) VALUES (26, 'SP')",
				"INSERT INTO TSICID (CODCID, UF) VALUES (10, 6)", "INSERT INTO TSICID (CODCID, UF) VALUES (20, 26)",
				"INSERT INTO TGFVEN (CODVEND, EMAIL, TIPVEND) VALUES (4, 'comprador@empresa.example', 'C')",
				"INSERT INTO TSIUSU (CODUSU, EMAIL) VALUES (5, 'ana@empresa.example')",
				"INSERT INTO TGFGRU (CODGRUPOPROD) VALUES (1)",
				"INSERT INTO TGFPRO (CODPROD, CODGRUPOPROD) VALUES (501, 1)",
				"INSERT INTO TGFPRO (CODPROD) VALUES (24936)",
				"INSERT INTO TGFPAR (CODPARC, NOMEPARC, EMAIL, FORNECEDOR, CODCID) VALUES (30, 'FIACAO CEARA', 'ceara@fornecedor.example', 'S', 10)",
				"INSERT INTO TGFPAR (CODPARC, NOMEPARC, EMAIL, FORNECEDOR, CODCID) VALUES (31, 'FIACAO PAULISTA', 'sp@fornecedor.example', 'S', 20)",
				"INSERT INTO TGFPAR (CODPARC, NOMEPARC, EMAIL, FORNECEDOR) VALUES (40, 'FIACAO NORTE', 'norte@fornecedor.example', 'S')",
				"INSERT INTO TGFCAB (NUNOTA, NUMNOTA, DTNEG, CODPARC, CODVEND, TIPMOV, PENDENTE, STATUSNOTA) VALUES (700, 1700, DATE '2026-01-05', 30, 4, 'O', 'S', 'L')",
				"INSERT INTO TGFCAB (NUNOTA, NUMNOTA, DTNEG, CODPARC, CODVEND, TIPMOV, PENDENTE, STATUSNOTA) VALUES (701, 1701, DATE '2026-01-05', 31, 4, 'O', 'S', 'L')",
				"INSERT INTO TGFCAB (NUNOTA, NUMNOTA, DTNEG, CODPARC, CODVEND, TIPMOV, PENDENTE, STATUSNOTA) VALUES (702, 1702, DATE '2026-01-05', 31, 4, 'O', 'S', 'L')",
				"INSERT INTO TGFITE (NUNOTA, SEQUENCIA, CODPROD, DTINICIO, VLRTOT, PENDENTE) VALUES (700, 1, 501, TRUNC(SYSDATE) + 7, 1500.5, 'S')",
				"INSERT INTO TGFITE (NUNOTA, SEQUENCIA, CODPROD, DTINICIO, VLRTOT, PENDENTE) VALUES (701, 1, 501, TRUNC(SYSDATE) + 15, 800, 'S')",
				"INSERT INTO TGFITE (NUNOTA, SEQUENCIA, CODPROD, DTINICIO, VLRTOT, PENDENTE) VALUES (702, 1, 501, TRUNC(SYSDATE) + 7, 900, 'S')",
				"INSERT INTO TGFCAB (NUNOTA, NUMNOTA, DTNEG, CODPARC, TIPMOV, CHAVECTE) VALUES (772207, 5522, DATE '2026-01-05', 40, 'O', 'K9')",
				"INSERT INTO TGFITE (NUNOTA, SEQUENCIA, CODPROD, DTINICIO, VLRTOT) VALUES (772207, 1, 24936, TIMESTAMP '2026-01-10 14:00:00', 2350.75)");
	}

	/**
	 * Joins the To recipients of every received message in arrival order, in Arrays.toString form.
	 * The result is "" when nothing was sent.
	 */
	private static String destinos() throws Exception {
		StringBuilder destinos = new StringBuilder();
		for (MimeMessage mail : recebidos()) {
			destinos.append(Arrays.toString(mail.getRecipients(Message.RecipientType.TO)));
		}
		return destinos.toString();
	}

	@Test
	void jobCobraSeteDiasAntesNoCearaEQuinzeNosOutrosEstados() throws Exception {
		pedidos();
		assertEquals("Job JobEmailFornAutomatico concluído", host("job", "JobEmailFornAutomatico"));
		// Order 702 is in SP and due in only 7 days, so it gets no mail. Only 700 (CE, 7 days
		// ahead) and 701 (SP, 15 days ahead) match.
		assertEquals("[FIACAO CEARA <ceara@fornecedor.example>][FIACAO PAULISTA <sp@fornecedor.example>]", destinos());
		MimeMessage mail = recebidos()[0];
		// Reply-To is buyer 4's TGFVEN email. The body uses NUMNOTA 1700 as the order number and
		// NUNOTA 700 as the unique number.
		assertEquals("comprador@empresa.example", mail.getReplyTo()[0].toString());
		assertTrue(corpo(mail).contains("Temos o seu pedido de número 1700, gerado em 05/01/2026"), corpo(mail));
		assertTrue(corpo(mail).contains("Nro Unico: 700<br>"), corpo(mail));
	}

	@Test
	void jobNaoCobraPedidoComXmlImportado() throws Exception {
		pedidos();
		// Giving order 700 a CHAVECTE that exists in TGFIXN removes it, so only order 701 is
		// mailed.
		sql("UPDATE TGFCAB SET CHAVECTE = 'K1' WHERE NUNOTA = 700", "INSERT INTO TGFIXN (CHAVEACESSO) VALUES ('K1')");
		host("job", "JobEmailFornAutomatico");
		assertEquals("[FIACAO PAULISTA <sp@fornecedor.example>]", destinos());
	}

	@Test
	void botaoCobraPedidoAtrasadoComRespostaAoUsuario() throws Exception {
		pedidos();
		// No line is selected, and the button still acts on order 772207. --usuario 5 makes that
		// user's email the Reply-To.
		assertEquals("Mensagem: E-mail enviado com sucesso!", host("acao", "AcaoEnviarEmailCobForn", "--usuario", "5"));
		assertEquals("[FIACAO NORTE <norte@fornecedor.example>]", destinos());
		MimeMessage mail = recebidos()[0];
		assertEquals("ana@empresa.example", mail.getReplyTo()[0].toString());
		// The delivery date comes from item DTINICIO and is preceded by a run of spaces in the
		// body.
		assertTrue(corpo(mail).contains("número 5522, gerado em 05/01/2026 para entrega em                     10/01/2026 ,"), corpo(mail));
	}

	@Test
	void botaoNaoCobraPedidoComXmlImportadoNemParceiroSemCadastro() throws Exception {
		pedidos();
		sql("INSERT INTO TGFIXN (CHAVEACESSO) VALUES ('K9')");
		// The matching TGFIXN key stops the mail and gives an informational message, not an error.
		assertEquals("Mensagem: XML Gerado. Cobrança não necessária.", host("acao", "AcaoEnviarEmailCobForn", "--usuario", "5"));
		// Without the XML, deleting supplier 40 makes the button fail because the partner has no
		// email, and destinos confirms that nothing was sent in either case.
		sql("DELETE FROM TGFIXN", "DELETE FROM TGFPAR WHERE CODPARC = 40");
		assertEquals("Erro: Parceiro sem e-mail cadastrado.", host("acao", "AcaoEnviarEmailCobForn", "--usuario", "5"));
		assertEquals("", destinos());
	}

	@Test
	void botaoEnfileiraAvisoDeAtrasoComOsItensPendentesEMarcaOPedido() throws Exception {
		pedidos();
		// Item 1 has 10 ordered and 4 delivered, so 6 are pending. Item 2 is fully delivered with
		// PENDENTE 'N' and is left out of the notice. ULTCOD 41 makes the queued mail code 42.
		sql("UPDATE TGFITE SET QTDNEG = 10, QTDENTREGUE = 4 WHERE NUNOTA = 700", "UPDATE TGFPRO SET DESCRPROD = 'FIO 30/1' WHERE CODPROD = 501",
				"INSERT INTO TGFITE (NUNOTA, SEQUENCIA, CODPROD, QTDNEG, QTDENTREGUE, PENDENTE) VALUES (700, 2, 501, 5, 5, 'N')",
				"UPDATE TGFNUM SET ULTCOD = 41 WHERE ARQUIVO = 'TMDFMG'");
		assertEquals("Mensagem: Processo finalizado com sucesso.",
				host("acao", "AcaoPedidosCompraPendentesEntrega", "--linha", "TGFCAB", "NUNOTA=700", "--usuario", "5"));
		assertEquals("42 Pendente Atraso no envio do pedido - 700 ceara@fornecedor.example 5 text/html",
				valor("SELECT CODFILA || ' ' || STATUS || ' ' || ASSUNTO || ' ' || EMAIL || ' ' || CODUSU || ' ' || MIMETYPE FROM TMDFMG"));
		assertEquals("<br><br> O Núm. Único - 700 - Pedido -  1700, O pedido foi enviado em: 05/01/2026<br><br>"
				+ "<br> O Produto - Qtde Pendente - 6 - 501 - FIO 30/1", valor("SELECT MENSAGEM FROM TMDFMG"));
		assertEquals("42", valor("SELECT ULTCOD FROM TGFNUM WHERE ARQUIVO = 'TMDFMG'"));
		// The button also records user 5 and today's date on the order.
		assertEquals("5", valor("SELECT AD_USUARIO_PEDIDO_ATRASO FROM TGFCAB WHERE NUNOTA = 700 AND AD_DATA_PEDIDO_ATRASO = TRUNC(SYSDATE)"));
		// With two selected lines the button refuses, and the queue still holds only the first
		// notice.
		assertEquals("Mensagem:  Selecione apenas uma nota", host("acao", "AcaoPedidosCompraPendentesEntrega",
				"--linha", "TGFCAB", "NUNOTA=700", "--linha", "TGFCAB", "NUNOTA=701", "--usuario", "5"));
		assertEquals("1", valor("SELECT COUNT(*) FROM TMDFMG"));
	}
}
