/*
 * Checks the follow-up mails for purchase-order items whose delivery forecast was rescheduled.
 * pedido builds order 900, linked through quotation 55 to requisition 800, with both items flagged
 * AD_ENVIAREMAILFOLLOWUP 'S'. The job and the button each send one mail. flags then shows that
 * only item 1 had its flag cleared. dia builds the expected dates relative to today.
 */
package br.com.meldaria.acoestbm.jobs;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.time.LocalDate;
import java.time.format.DateTimeFormatter;

import javax.mail.Message;
import javax.mail.internet.MimeMessage;

import org.junit.jupiter.api.Test;

import br.com.meldaria.acoestbm.EmailTeste;

/** Follow-up mails of rescheduled purchase-order items: the job and the button. */
class FollowUpPedidoTest extends EmailTeste {

	/**
	 * Order 900 quoted in quotation 55, whose requisition 800 user 12 created: item 1 rescheduled
	 * to 20 days ahead and last altered yesterday, item 2 to 30 days ahead and altered today.
	 */
	private static void pedido() throws Exception {
		// Item 1 was last altered yesterday and rescheduled to 20 days ahead. Item 2 was altered
		// now and rescheduled to 30 days ahead. Requisition 800 has type 'J', points to quotation
		// 55 and was created by user 12.
		sql("INSERT INTO TGFVEN (CODVEND, APELIDO) VALUES (3, 'COMPRADOR')",
				"INSERT INTO TSIUSU (CODUSU, NOMEUSU, EMAIL, CODVEND) VALUES (7, 'MARIA', 'maria@empresa.example', 3)",
				"INSERT INTO TSIUSU (CODUSU, NOMEUSU, EMAIL, CODVEND) VALUES (12, 'JOAO', 'joao@empresa.example', 3)",
				"INSERT INTO TGFPRO (CODPROD, DESCRPROD) VALUES (500, 'FIO 30/1')",
				"INSERT INTO TGFCAB (NUNOTA, TIPMOV) VALUES (900, 'O')",
				"INSERT INTO TGFITE (NUNOTA, SEQUENCIA, CODPROD, AD_DTPREVENT, AD_DTREPROPREVENT, DTALTER, AD_ENVIAREMAILFOLLOWUP)"
						+ " VALUES (900, 1, 500, DATE '2025-05-10', TRUNC(SYSDATE) + 20, SYSDATE - 1, 'S')",
				"INSERT INTO TGFITE (NUNOTA, SEQUENCIA, CODPROD, AD_DTPREVENT, AD_DTREPROPREVENT, DTALTER, AD_ENVIAREMAILFOLLOWUP)"
						+ " VALUES (900, 2, 500, DATE '2025-05-10', TRUNC(SYSDATE) + 30, SYSDATE, 'S')",
				"INSERT INTO TGFCOT (NUMCOTACAO) VALUES (55)",
				"INSERT INTO TGFITC (NUMCOTACAO, NUNOTACPA, SEQNOTACPA) VALUES (55, 900, 1)",
				"INSERT INTO TGFITC (NUMCOTACAO, NUNOTACPA, SEQNOTACPA) VALUES (55, 900, 2)",
				"INSERT INTO TGFCAB (NUNOTA, TIPMOV, NUMCOTACAO, CODUSUINC) VALUES (800, 'J', 55, 12)");
	}

	/**
	 * Formats today plus dias as dd/MM/yyyy, the same format the mail text uses.
	 */
	private static String dia(int dias) {
		return LocalDate.now().plusDays(dias).format(DateTimeFormatter.ofPattern("dd/MM/yyyy"));
	}

	private static String flags() throws Exception {
		// LISTAGG orders the flags by SEQUENCE, so "N S" means item 1 was cleared and item 2 was
		// kept.
		return valor("SELECT LISTAGG(AD_ENVIAREMAILFOLLOWUP, ' ') WITHIN GROUP (ORDER BY SEQUENCIA) FROM TGFITE WHERE NUNOTA = 900");
	}

	@Test
	void jobAvisaQuemCriouARequisicaoSoDoItemNaoAlteradoHoje() throws Exception {
		pedido();
		assertEquals("Job JobEmailFollowUpPedido concluído", host("job", "JobEmailFollowUpPedido"));
		MimeMessage[] mails = recebidos();
		// Only item 1, which was not altered today, is mailed. It goes to user 12, who created
		// requisition 800.
		assertEquals(1, mails.length);
		assertEquals("Requisição Núm. 800, Alteração da data de entrega", mails[0].getSubject());
		assertEquals("JOAO <joao@empresa.example>", mails[0].getRecipients(Message.RecipientType.TO)[0].toString());
		// The body gives the old forecast, then the new one 20 days ahead, then the order's unique
		// number and the product.
		assertTrue(corpo(mails[0]).contains(" Previsão Anterior 10/05/2025<br><br> Nova Previsão " + dia(20)
				+ "<br><br> Pedido Núm. Único 900<br><br> Produto 500 - FIO 30/1"), corpo(mails[0]));
		assertEquals("N S", flags());
	}

	@Test
	void botaoAvisaOUsuarioSete() throws Exception {
		pedido();
		// The button mails user 7, not the requisition creator. Its subject carries quotation 55,
		// the new forecast and today's date.
		assertEquals("Mensagem: ", host("acao", "AcaoEmailFollowUpPedido"));
		MimeMessage[] mails = recebidos();
		assertEquals(1, mails.length);
		assertEquals("Cotação Núm. 55, alterada previsão de entrega para - " + dia(20) + " - Data envio e-mail " + dia(0),
				mails[0].getSubject());
		assertEquals("MARIA <maria@empresa.example>", mails[0].getRecipients(Message.RecipientType.TO)[0].toString());
		assertEquals("N S", flags());
	}
}
