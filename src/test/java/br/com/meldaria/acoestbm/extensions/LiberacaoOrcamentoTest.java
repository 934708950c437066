package br.com.meldaria.acoestbm.extensions;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

import br.com.meldaria.acoestbm.HostTeste;

/** The release of pending budget transfers whose nature and cost centre are exceptions. */
class LiberacaoOrcamentoTest extends HostTeste {

	/**
	 * Approver 581; nature 2010 at cost centre 10100 is an exception. Transfer 1 (latest date) has a
	 * line of that nature and one of nature 2020 on the same note; transfer 2 is older, with no
	 * financial entry.
	 */
	private static void transferencias() throws Exception {
		sql("INSERT INTO TSIUSU (CODUSU, NOMEUSU, INTERNO) VALUES (581, 'LIBERADOR', 'f00d')",
				"INSERT INTO AD_EXCECAONAT (IDEXCECAO, CODNAT, CENTRORESULTADO) VALUES (1, 2010, 10100)",
				"INSERT INTO TGMTRA (NUMTRANSF, SEQUENCIA, SEQUENCIAITE, NUNOTA, NUFIN, CODNAT, CODCENCUS, STATUS, TIPO, DTREF) VALUES (1, 1, 1, 50, 70, 2010, 10100, 'P', 'S', '01/05/2024')",
				"INSERT INTO TGMTRA (NUMTRANSF, SEQUENCIA, SEQUENCIAITE, NUNOTA, NUFIN, CODNAT, CODCENCUS, STATUS, TIPO, DTREF) VALUES (1, 1, 2, 50, 70, 2020, 10100, 'P', 'S', '01/05/2024')",
				"INSERT INTO TGMTRA (NUMTRANSF, SEQUENCIA, SEQUENCIAITE, NUNOTA, NUFIN, CODNAT, CODCENCUS, STATUS, TIPO, DTREF) VALUES (2, 1, 1, 60, NULL, 2010, 10100, 'P', 'S', '01/04/2024')");
	}

	private static String situacao() throws Exception {
		return valor("SELECT LISTAGG(STATUS || NVL(TO_CHAR(CODUSULIB), ''), ' ') WITHIN GROUP (ORDER BY NUMTRANSF, SEQUENCIAITE) FROM TGMTRA");
	}

	@Test
	void botaoLiberaAsExcecoesDaUltimaData() throws Exception {
		transferencias();
		assertEquals("Mensagem: ", host("acao", "AcaoLiberarOrcamento"));
		assertEquals("A581 P P", situacao());
	}

	@Test
	void jobLiberaCadaLinhaDeExcecaoEMaisNenhuma() throws Exception {
		transferencias();
		host("job", "JobLiberacaoLimitesOrcamentarios");
		assertEquals("A581 P A581", situacao());
	}
}
