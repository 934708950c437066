/*
 * Runs the loyalty-card and cashback jobs and buttons through host and checks their effect on the
 * tables with valor. clube runs before each test and builds the club: company 1 takes part and
 * company 2 does not, operation type 700 takes part, and two categories have value bands of 0 to
 * 999,99 and 1000 to 99999 that stay valid for 30 more days. venda builds confirmed sales that the
 * tests place around those bands and the day limits. The jobs cover order confirmation, the
 * cashback statement status, deactivating cards, adding new clients, category classification and
 * queuing the daily cashback mail.
 */
package br.com.meldaria.acoestbm.jobs;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import br.com.meldaria.acoestbm.HostTeste;

/** The loyalty-card and cashback jobs and buttons, run through the stand-in host. */
class CartaoFidelidadeTest extends HostTeste {

	@BeforeEach
	void clube() throws Exception {
		// The replace wraps the decimal-comma value in quotes; unquoted, 999,99 would be read as
		// two separate values in the VALUES list.
		sql("INSERT INTO TSIEMP (CODEMP, AD_FAZPARTECLUBEBENEFICIO) VALUES (1, 'S')",
				"INSERT INTO TSIEMP (CODEMP, AD_FAZPARTECLUBEBENEFICIO) VALUES (2, 'N')",
				"INSERT INTO TGFTOP (CODTIPOPER, DHALTER, AD_FAZPARTECLUBEBENEFICIO) VALUES (700, '01/01/2024', 'S')",
				"INSERT INTO AD_FIDCAT (IDFIDCAT, NOME) VALUES (1, 'BRONZE')",
				"INSERT INTO AD_FIDCAT (IDFIDCAT, NOME) VALUES (2, 'PRATA')",
				"INSERT INTO AD_FIDCATFAI (IDFIDCAT, DTVIGENCIAINI, DTVIGENCIAFIM, VALORMIN, VALORMAX) VALUES (1, '01/01/2024', SYSDATE + 30, 0, 999,99)".replace("999,99", "'999,99'"),
				"INSERT INTO AD_FIDCATFAI (IDFIDCAT, DTVIGENCIAINI, DTVIGENCIAFIM, VALORMIN, VALORMAX) VALUES (2, '01/01/2024', SYSDATE + 30, 1000, 99999)");
	}

	/** A confirmed sale of partner {@code codParc} at company {@code codEmp}, {@code dias} days ago. */
	private static void venda(int nuNota, int codParc, int codEmp, int dias, String valor) throws Exception {
		// MERGE keyed on CODPARC lets venda be called twice for one partner, and that partner is
		// its own parent. DTNEG is TRUNC(SYSDATE) minus dias, so dias=1 means yesterday at
		// midnight. valor is a string so decimal-comma amounts such as "1234,5" can be passed.
		sql("MERGE INTO TGFPAR (CODPARC, CODPARCMATRIZ) KEY (CODPARC) VALUES (" + codParc + ", " + codParc + ")",
				"INSERT INTO TGFCAB (NUNOTA, CODEMP, CODPARC, CODTIPOPER, DHTIPOPER, TIPMOV, STATUSNOTA, DTNEG, VLRNOTA) VALUES ("
						+ nuNota + ", " + codEmp + ", " + codParc + ", 700, '01/01/2024', 'V', 'L', TRUNC(SYSDATE) - " + dias
						+ ", '" + valor + "')",
				"INSERT INTO TGFITE (NUNOTA, SEQUENCIA, CODPROD, QTDNEG, VLRTOT) VALUES (" + nuNota + ", 1, 5, 100, '" + valor + "')");
	}

	@Test
	void confirmaPedidosNoDecimoDia() throws Exception {
		// Only note 1 is of type 'O' and exactly 10 days old. Note 2 is 9 days old and note 3 has
		// type 'V', so both should stay 'P'.
		sql("INSERT INTO TGFCAB (NUNOTA, TIPMOV, STATUSNOTA, DTNEG) VALUES (1, 'O', 'P', TRUNC(SYSDATE) - 10)",
				"INSERT INTO TGFCAB (NUNOTA, TIPMOV, STATUSNOTA, DTNEG) VALUES (2, 'O', 'P', TRUNC(SYSDATE) - 9)",
				"INSERT INTO TGFCAB (NUNOTA, TIPMOV, STATUSNOTA, DTNEG) VALUES (3, 'V', 'P', TRUNC(SYSDATE) - 10)");
		assertEquals("Job JobDiarioParaConfirmarPedidos concluído", host("job", "JobDiarioParaConfirmarPedidos"));
		assertEquals("A", valor("SELECT STATUSNOTA FROM TGFCAB WHERE NUNOTA = 1"));
		assertEquals("P", valor("SELECT STATUSNOTA FROM TGFCAB WHERE NUNOTA = 2"));
		assertEquals("P", valor("SELECT STATUSNOTA FROM TGFCAB WHERE NUNOTA = 3"));
	}

	private static void extratos() throws Exception {
		// All three statements belong to card 7. Statement 1's window contains today, statement 2
		// starts tomorrow, and statement 3 ended yesterday while already DISPONIVEL.
		sql("INSERT INTO AD_CARTAOFIDEXTRATO (IDCARTAOFIDEXTRATO, IDCARTAOFID, DTVALIDADEINI, DTVALIDADEFIM, STATUS) VALUES (1, 7, TRUNC(SYSDATE) - 1, TRUNC(SYSDATE) + 1, 'INCLUIDO')",
				"INSERT INTO AD_CARTAOFIDEXTRATO (IDCARTAOFIDEXTRATO, IDCARTAOFID, DTVALIDADEINI, DTVALIDADEFIM, STATUS) VALUES (2, 7, TRUNC(SYSDATE) + 1, TRUNC(SYSDATE) + 9, 'INCLUIDO')",
				"INSERT INTO AD_CARTAOFIDEXTRATO (IDCARTAOFIDEXTRATO, IDCARTAOFID, DTVALIDADEINI, DTVALIDADEFIM, STATUS) VALUES (3, 7, TRUNC(SYSDATE) - 9, TRUNC(SYSDATE) - 1, 'DISPONIVEL')");
	}

	@Test
	void liberaCashbackNaJanelaDeValidade() throws Exception {
		extratos();
		// Only statement 1 falls inside its window, so it alone goes from INCLUIDO to DISPONIVEL.
		host("job", "JobDiarioParaAtualizarStatusCashback");
		assertEquals("DISPONIVEL", valor("SELECT STATUS FROM AD_CARTAOFIDEXTRATO WHERE IDCARTAOFIDEXTRATO = 1"));
		assertEquals("INCLUIDO", valor("SELECT STATUS FROM AD_CARTAOFIDEXTRATO WHERE IDCARTAOFIDEXTRATO = 2"));
	}

	@Test
	void botaoLiberaCashbackNaJanelaDeValidade() throws Exception {
		extratos();
		// According to these assertions, this button has the same effect as the release job, and
		// its message is empty.
		assertEquals("Mensagem: ", host("acao", "AcaoJobInativarCashback"));
		assertEquals("DISPONIVEL", valor("SELECT STATUS FROM AD_CARTAOFIDEXTRATO WHERE IDCARTAOFIDEXTRATO = 1"));
		assertEquals("INCLUIDO", valor("SELECT STATUS FROM AD_CARTAOFIDEXTRATO WHERE IDCARTAOFIDEXTRATO = 2"));
	}

	@Test
	void expiraCashbackVencido() throws Exception {
		extratos();
		// Only statement 3, which is past its end date, changes to EXPIRADO. Statement 1 stays
		// INCLUIDO because this job does not release anything.
		host("job", "JobDiarioParaInativarCashback");
		assertEquals("EXPIRADO", valor("SELECT STATUS FROM AD_CARTAOFIDEXTRATO WHERE IDCARTAOFIDEXTRATO = 3"));
		assertEquals("INCLUIDO", valor("SELECT STATUS FROM AD_CARTAOFIDEXTRATO WHERE IDCARTAOFIDEXTRATO = 1"));
	}

	private static void cartoes() throws Exception {
		// Partner 10 bought 20 days ago at club company 1, partner 11 bought 20 days ago at
		// non-club company 2, and partner 12 bought 200 days ago at company 1.
		venda(100, 10, 1, 20, "500");
		venda(101, 11, 2, 20, "500");
		venda(102, 12, 1, 200, "500");
		sql("INSERT INTO AD_CARTAOFID (IDCARTAOFID, CODPARC, ATIVO) VALUES (1, 10, 'S')",
				"INSERT INTO AD_CARTAOFID (IDCARTAOFID, CODPARC, ATIVO) VALUES (2, 11, 'S')",
				"INSERT INTO AD_CARTAOFID (IDCARTAOFID, CODPARC, ATIVO) VALUES (3, 12, 'S')");
	}

	@Test
	void inativaCartaoSemCompraNoClube() throws Exception {
		cartoes();
		// The job keeps only partner 10, so a purchase counts only when it was made at a club
		// company and recently enough.
		host("job", "JobDiarioParaInativarCartaoFid");
		assertEquals("S", valor("SELECT ATIVO FROM AD_CARTAOFID WHERE CODPARC = 10"));
		assertEquals("N", valor("SELECT ATIVO FROM AD_CARTAOFID WHERE CODPARC = 11"));
		assertEquals("N", valor("SELECT ATIVO FROM AD_CARTAOFID WHERE CODPARC = 12"));
	}

	@Test
	void botaoInativaCartaoSemCompraEmNoventaDias() throws Exception {
		cartoes();
		// The button switches off only partner 12 and keeps partner 11, whose recent purchase was
		// at a non-club company.
		assertEquals("Mensagem: ", host("acao", "AcaoJobInativarCartao"));
		assertEquals("S", valor("SELECT ATIVO FROM AD_CARTAOFID WHERE CODPARC = 10"));
		assertEquals("S", valor("SELECT ATIVO FROM AD_CARTAOFID WHERE CODPARC = 11"));
		assertEquals("N", valor("SELECT ATIVO FROM AD_CARTAOFID WHERE CODPARC = 12"));
	}

	@Test
	void incluiCartaoEHistoricoDoNovoCliente() throws Exception {
		// A total of 1500 falls in the band from 1000 to 99999, which gives category 2. The new
		// card and its first history row both get id 1.
		venda(100, 10, 1, 20, "1500");
		host("job", "JobDiarioParaIncluirNovosClientesCartaoFid");
		assertEquals("1", valor("SELECT IDCARTAOFID FROM AD_CARTAOFID WHERE CODPARC = 10"));
		assertEquals("2", valor("SELECT IDFIDCATATUAL FROM AD_CARTAOFID WHERE CODPARC = 10"));
		assertEquals("1 1 2", valor("SELECT IDCARTAOFID || ' ' || IDCARTAOFIDHISTCAT || ' ' || IDFIDCAT FROM AD_CARTAOFIDHISTCAT"));
	}

	@Test
	void historicoApontaParaOCartaoCriadoENaoIncluiClienteSemCategoria() throws Exception {
		// A total of 200000 is above every band's maximum of 99999, so partner 11 matches no
		// category and gets no card.
		venda(100, 10, 1, 20, "1500");
		venda(101, 11, 1, 20, "200000");
		// Because card 41 already exists, the new card is numbered 42, one above the highest
		// existing id, and its history row points to that number.
		sql("INSERT INTO AD_CARTAOFID (IDCARTAOFID, CODPARC, ATIVO) VALUES (41, 99, 'S')");
		host("job", "JobDiarioParaIncluirNovosClientesCartaoFid");
		assertEquals("42", valor("SELECT IDCARTAOFID FROM AD_CARTAOFIDHISTCAT"));
		assertEquals("10", valor("SELECT CODPARC FROM AD_CARTAOFID WHERE IDCARTAOFID = 42"));
		assertNull(valor("SELECT IDCARTAOFID FROM AD_CARTAOFID WHERE CODPARC = 11"));
	}

	@Test
	void classificaClientesEmCategoria() throws Exception {
		venda(100, 10, 1, 20, "1500");
		venda(101, 11, 1, 20, "300");
		// Partner 11 already has card 5 in category 2 with history row 1. Its 300 sale is in band
		// 1, so classification should add history row 2 with category 1.
		sql("INSERT INTO AD_CARTAOFID (IDCARTAOFID, CODPARC, ATIVO, IDFIDCATATUAL) VALUES (5, 11, 'S', 2)",
				"INSERT INTO AD_CARTAOFIDHISTCAT (IDCARTAOFID, IDCARTAOFIDHISTCAT, IDFIDCAT) VALUES (5, 1, 2)");
		// Only partner 10 is selected, yet the assertions show that partner 11 is reclassified
		// too. The --usuario value 3 ends up in CODUSUCADASTRO of the new card 6.
		assertEquals("Mensagem: Processo finalizado com sucesso",
				host("acao", "AcaoTesteCashback", "--linha", "TGFPAR", "CODPARC=10", "--usuario", "3"));
		assertEquals("6 3 2", valor("SELECT IDCARTAOFID || ' ' || CODUSUCADASTRO || ' ' || IDFIDCATATUAL FROM AD_CARTAOFID WHERE CODPARC = 10"));
		assertEquals("6 1 2", valor("SELECT IDCARTAOFID || ' ' || IDCARTAOFIDHISTCAT || ' ' || IDFIDCAT FROM AD_CARTAOFIDHISTCAT WHERE IDCARTAOFID = 6"));
		assertEquals("2 1", valor("SELECT IDCARTAOFIDHISTCAT || ' ' || IDFIDCAT FROM AD_CARTAOFIDHISTCAT WHERE IDCARTAOFID = 5 AND IDCARTAOFIDHISTCAT = 2"));
	}

	@Test
	void enfileiraEmailDoCashbackDasNotasDeOntem() throws Exception {
		// Partner 10 has two sales yesterday: 1234,5 on note 100 and 300 on note 101. Note 100
		// carries cashback 45, note 101 carries 0, and an older DISPONIVEL entry of 1040.25 makes
		// up the balance.
		venda(100, 10, 1, 1, "1234,5");
		venda(101, 10, 1, 1, "300");
		sql("UPDATE TGFPAR SET NOMEPARC = 'LOJA CENTRO' WHERE CODPARC = 10",
				"INSERT INTO TSIUSU (CODUSU, CODPARC, EMAIL) VALUES (20, 10, 'loja@cliente.example')",
				"INSERT INTO AD_CARTAOFID (IDCARTAOFID, CODPARC, ATIVO, IDFIDCATATUAL) VALUES (1, 10, 'S', 2)",
				"INSERT INTO AD_CARTAOFIDEXTRATO (IDCARTAOFIDEXTRATO, IDCARTAOFID, NUNOTAINCLUSAO, STATUS, VALOR) VALUES (1, 1, 100, 'INCLUIDO', 45)",
				"INSERT INTO AD_CARTAOFIDEXTRATO (IDCARTAOFIDEXTRATO, IDCARTAOFID, NUNOTAINCLUSAO, STATUS, VALOR) VALUES (2, 1, 90, 'DISPONIVEL', 1040.25)",
				"INSERT INTO AD_CARTAOFIDEXTRATO (IDCARTAOFIDEXTRATO, IDCARTAOFID, NUNOTAINCLUSAO, STATUS, VALOR) VALUES (3, 1, 101, 'INCLUIDO', 0)",
				"INSERT INTO TMDFMG (CODFILA, STATUS) VALUES (41, 'Enviado')");
		assertEquals("Job JobEmailDiarioPremioCashBack concluído", host("job", "JobEmailDiarioPremioCashBack"));
		// There is one pending mail, not two, so note 101 with zero cashback gets no mail. The
		// recipients are the client user's email followed by a fixed internal address.
		assertEquals("1", valor("SELECT COUNT(*) FROM TMDFMG WHERE STATUS = 'Pendente'"));
		assertEquals("42 Prêmio Cashback loja@cliente.example,usuario@empresa.example",
				valor("SELECT CODFILA || ' ' || ASSUNTO || ' ' || EMAIL FROM TMDFMG WHERE STATUS = 'Pendente'"));
		// The amounts are formatted in Brazilian style, so 1234,5 becomes 1.234,50 and 1040.25
		// becomes 1.040,25. The billing date is yesterday in dd/MM/yyyy format.
		assertEquals(" Prezado LOJA CENTRO<br><br> Sua Categoria Atual e PRATA<br><br> Data Faturamento "
				+ java.time.LocalDate.now().minusDays(1).format(java.time.format.DateTimeFormatter.ofPattern("dd/MM/yyyy"))
				+ "<br><br> Valor Faturado R$ 1.234,50<br><br> Valor Cashback R$ 45,00<br><br> Seu Saldo Cashback R$ 1.040,25<br><br>",
				valor("SELECT MENSAGEM FROM TMDFMG WHERE CODFILA = 42"));
		assertEquals("42", valor("SELECT ULTCOD FROM TGFNUM WHERE ARQUIVO = 'TMDFMG'"));
	}

	@Test
	void valorFaturadoDaNotaComDoisLancamentosDeCashbackNaoMultiplica() throws Exception {
		// Two cashback entries of 45 and 5 on the same note must add up to 50,00 while the billed
		// value stays 1.234,50 and is not doubled by the join.
		venda(100, 10, 1, 1, "1234,5");
		sql("UPDATE TGFPAR SET NOMEPARC = 'LOJA CENTRO' WHERE CODPARC = 10",
				"INSERT INTO TSIUSU (CODUSU, CODPARC, EMAIL) VALUES (20, 10, 'loja@cliente.example')",
				"INSERT INTO AD_CARTAOFID (IDCARTAOFID, CODPARC, ATIVO, IDFIDCATATUAL) VALUES (1, 10, 'S', 2)",
				"INSERT INTO AD_CARTAOFIDEXTRATO (IDCARTAOFIDEXTRATO, IDCARTAOFID, NUNOTAINCLUSAO, STATUS, VALOR) VALUES (1, 1, 100, 'INCLUIDO', 45)",
				"INSERT INTO AD_CARTAOFIDEXTRATO (IDCARTAOFIDEXTRATO, IDCARTAOFID, NUNOTAINCLUSAO, STATUS, VALOR) VALUES (2, 1, 100, 'INCLUIDO', 5)");
		host("job", "JobEmailDiarioPremioCashBack");
		String mensagem = valor("SELECT MENSAGEM FROM TMDFMG");
		assertTrue(mensagem.contains(" Valor Faturado R$ 1.234,50<br><br> Valor Cashback R$ 50,00<br><br>"), mensagem);
	}
}
