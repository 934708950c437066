/*
 * Exercises the commission-payment action. comissoes seeds seller 5 and three settled commissions,
 * and gerar asks for company 1 over the January period as user 1. The tests check the single note
 * it creates and which settlements get linked to it.
 */
package br.com.meldaria.acoestbm.extensions;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

import br.com.meldaria.acoestbm.HostTeste;

/** The commission note of the sellers' settled commissions. */
class ComissaoTest extends HostTeste {

	/** Seller 5 (partner 500) with commissions at companies 1 and 2 in January and one in February. */
	private static void comissoes() throws Exception {
		sql("INSERT INTO TSIUSU (CODUSU, NOMEUSU, INTERNO) VALUES (1, 'COMPRAS', 'abc')",
				"INSERT INTO TGFTPV (CODTIPVENDA, DHALTER) VALUES (378, '02/01/2024 16:45:10')",
				"INSERT INTO TGFVEN (CODVEND, APELIDO, CODPARC) VALUES (5, 'REP 5', 500)",
				"INSERT INTO AD_APUCOM (CODEMP, CODVEND, DATALIQUI, VLR_COM_VEN) VALUES (1, 5, '10/01/2024', '120,50')",
				"INSERT INTO AD_APUCOM (CODEMP, CODVEND, DATALIQUI, VLR_COM_VEN) VALUES (2, 5, '15/01/2024', 30)",
				"INSERT INTO AD_APUCOM (CODEMP, CODVEND, DATALIQUI, VLR_COM_VEN) VALUES (1, 5, '10/02/2024', 99)");
	}

	/**
	 * The period covers the two January settlements, at companies 1 and 2, but not the February
	 * one.
	 */
	private static String gerar() {
		return host("acao", "AcaoGerarPagamento", "--param", "CODEMP=1", "--param", "DTINI=01/01/2024", "--param", "DTFIN=31/01/2024",
				"--usuario", "1");
	}

	@Test
	void geraNotaDeComissaoDoGrupoDeEmpresasEMarcaAsApuracoes() throws Exception {
		comissoes();
		// Operation type 207 must exist for the note to be created; its change time is copied to
		// the header.
		sql("INSERT INTO TGFTOP (CODTIPOPER, DHALTER, TIPMOV) VALUES (207, '01/01/2024 15:30:00', 'O')");
		assertEquals("Mensagem: Nota de Comissão gerada com sucesso!", gerar());
		// The note goes to the seller's partner 500 and takes its operation and sale-type times
		// from TGFTOP and TGFTPV. It totals 120,50 + 30 = 150.5 across both companies.
		assertEquals("1 500 O 10402 2024-01-01 15:30:00 2024-01-02 16:45:10 150.5", valor("SELECT TO_CHAR(CODEMP) || ' ' || TO_CHAR(CODPARC)"
				+ " || ' ' || TIPMOV || ' ' || TO_CHAR(CODCENCUS) || ' ' || TO_CHAR(DHTIPOPER, 'YYYY-MM-DD HH24:MI:SS') || ' ' || TO_CHAR(DHTIPVENDA, 'YYYY-MM-DD HH24:MI:SS') || ' ' || TO_CHAR(VLRNOTA) FROM TGFCAB"));
		// One item of quantity 1 carries the whole amount.
		assertEquals("13757 1 150.5", valor("SELECT TO_CHAR(CODPROD) || ' ' || TO_CHAR(QTDNEG) || ' ' || TO_CHAR(VLRTOT) FROM TGFITE"));
		// Both January settlements are linked to note 1; the February one stays unlinked.
		assertEquals("1 1 -", valor("SELECT LISTAGG(NVL(TO_CHAR(NUNOTA), '-'), ' ') WITHIN GROUP (ORDER BY DATALIQUI) FROM AD_APUCOM"));
	}

	@Test
	void falhaDoServicoApareceComoErro() throws Exception {
		comissoes();
		// Without operation type 207 the service's error is shown and no note is written.
		assertEquals("Erro: Tipo de operação não cadastrado: 207", gerar());
		assertEquals("0", valor("SELECT COUNT(*) FROM TGFCAB"));
	}
}
