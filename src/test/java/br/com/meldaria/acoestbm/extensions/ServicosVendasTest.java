/*
 * Covers five sales buttons: approving CFe notes, denying an order release event, creating a
 * partner from a registration form, creating the test partner, and exporting a pre-registered
 * product with its per-company taxes. Each test seeds its own rows after usuario adds user 0. Each
 * test reads back the returned message and the affected rows through valor. Most tests also run a
 * refused case to check that nothing further changes.
 */
package br.com.meldaria.acoestbm.extensions;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import br.com.meldaria.acoestbm.HostTeste;

/** The buttons served by the sales services, run through the stand-in host. */
class ServicosVendasTest extends HostTeste {

	/**
	 * Runs before each test and adds only user 0.
	 */
	@BeforeEach
	void usuario() throws Exception {
		sql("INSERT INTO TSIUSU (CODUSU, NOMEUSU, INTERNO) VALUES (0, 'SUP', 'senha')");
	}

	@Test
	void aprovaNotasDeCfeEParaNaPrimeiraDeOutraTop() throws Exception {
		// Notes 1 and 3 use TOP 701 and note 2 uses TOP 700. All three are status L with no
		// STATUSNFE.
		sql("INSERT INTO TGFCAB (NUNOTA, CODTIPOPER, STATUSNOTA) VALUES (1, 701, 'L')",
				"INSERT INTO TGFCAB (NUNOTA, CODTIPOPER, STATUSNOTA) VALUES (2, 700, 'L')",
				"INSERT INTO TGFCAB (NUNOTA, CODTIPOPER, STATUSNOTA) VALUES (3, 701, 'L')");
		assertEquals("Mensagem: Notas Aprovadas com sucesso",
				host("acao", "AcaoAprovarNotas", "--linha", "TGFCAB", "NUNOTA=3"));
		// Approval sets STATUSNFE to A.
		assertEquals("A", valor("SELECT STATUSNFE FROM TGFCAB WHERE NUNOTA = 3"));
		// With notes 1, 2 and 3 selected, the action stops at note 2, the first not on TOP 701,
		// and the message names it.
		assertEquals("Mensagem: Nro Único: 2 não é TOP de CFe(701) ", host("acao", "AcaoAprovarNotas", "--linha",
				"TGFCAB", "NUNOTA=1", "--linha", "TGFCAB", "NUNOTA=2", "--linha", "TGFCAB", "NUNOTA=3"));
		// Note 1, before the failing note, stays approved, while note 2 keeps a null STATUSNFE.
		assertEquals("A", valor("SELECT STATUSNFE FROM TGFCAB WHERE NUNOTA = 1"));
		assertNull(valor("SELECT STATUSNFE FROM TGFCAB WHERE NUNOTA = 2"));
	}

	@Test
	void negaSoOEventoSelecionadoEUmaVez() throws Exception {
		// Order 600 has events 3 and 18 pending with the same value.
		sql("INSERT INTO TSILIB (TABELA, NUCHAVE, EVENTO, VLRATUAL) VALUES ('TGFCAB', 600, 3, '1250,40')",
				"INSERT INTO TSILIB (TABELA, NUCHAVE, EVENTO, VLRATUAL) VALUES ('TGFCAB', 600, 18, '1250,40')");
		// OBSERVACAO is the denial reason, and no "--usuario" option is given.
		String[] negar = { "acao", "AcaoNegarPedido", "--linha", "TSILIB", "NUCHAVE=600", "EVENTO=3", "--param",
				"OBSERVACAO=Títulos vencidos" };
		assertEquals("Mensagem: Pedidos negados com sucesso", host(negar));
		// The denied row has REPROVADO S, CODUSULIB 0, the reason as OBSLIB, DHLIB set and
		// VLRLIBERADO left null.
		assertEquals("S 0 Títulos vencidos", valor("SELECT REPROVADO || ' ' || CODUSULIB || ' ' || OBSLIB FROM TSILIB "
				+ "WHERE EVENTO = 3 AND DHLIB IS NOT NULL AND VLRLIBERADO IS NULL"));
		// Event 18 stays pending, so only the selected event is denied.
		assertNull(valor("SELECT DHLIB FROM TSILIB WHERE EVENTO = 18"));
		// The second run finds event 3 no longer pending.
		assertEquals("Mensagem: Nenhuma liberação pendente do evento 3 para a nota 600", host(negar));
	}

	/**
	 * Form 31 is a legal person of type APCADASTRO. Form 32 is a natural person of type CREDITO.
	 * Both have status E.
	 */
	private static void fichas() throws Exception {
		sql("INSERT INTO AD_FICHACADASTRAL (IDFICHACADASTRAL, TIPOPESSOA, TIPOFICHA, RAZAOSOCIAL, NOMEFANTASIA, CNPJ, "
				+ "INSCRICAOESTADUAL, CODVEND, EMAIL, STATUS) VALUES (31, 'JURIDICA', 'APCADASTRO', 'TECIDOS ARAUJO LTDA', "
				+ "'ARAUJO', '12345678000190', '0612345', 14, 'compras@araujo.example', 'E')",
				"INSERT INTO AD_FICHACADASTRAL (IDFICHACADASTRAL, TIPOPESSOA, TIPOFICHA, RAZAOSOCIAL, NOMEFANTASIA, CNPJ, "
						+ "STATUS) VALUES (32, 'FISICA', 'CREDITO', 'JOAO SILVA', 'JOAO', '11122233344', 'E')");
	}

	@Test
	void incluiParceiroDaFichaEMarcaTransmitida() throws Exception {
		fichas();
		assertEquals("Mensagem: Parceiro transmitido com sucesso",
				host("acao", "AcaoIncluirParceiroFicha", "--linha", "AD_FICHACADASTRAL", "IDFICHACADASTRAL=31"));
		// Partner 1 takes the form's legal name, its trade name as NOMEPARC, type J, CNPJ, state
		// registration and seller 14. It is client S and supplier N, gets city 306, and links back
		// to form 31.
		assertEquals("1 TECIDOS ARAUJO LTDA ARAUJO J 12345678000190 0612345 14 S N 306 31",
				valor("SELECT CODPARC || ' ' || RAZAOSOCIAL || ' ' || NOMEPARC || ' ' || TIPPESSOA || ' ' || CGC_CPF || ' ' "
						+ "|| IDENTINSCESTAD || ' ' || CODVEND || ' ' || CLIENTE || ' ' || FORNECEDOR || ' ' || CODCID || ' ' "
						+ "|| AD_IDFICHACADASTRAL FROM TGFPAR"));
		// The form is marked as transmitted (T).
		assertEquals("T", valor("SELECT STATUS FROM AD_FICHACADASTRAL WHERE IDFICHACADASTRAL = 31"));
		// Form 32 is refused for its CREDITO type, and the count stays at one partner.
		assertEquals("Mensagem: Só é possível incluir um parceiro se o tipo de fichar for Apenas Cadastro ",
				host("acao", "AcaoIncluirParceiroFicha", "--linha", "AD_FICHACADASTRAL", "IDFICHACADASTRAL=32"));
		assertEquals("1", valor("SELECT COUNT(*) FROM TGFPAR"));
	}

	@Test
	void parceiroDeTesteUmaVezPorCpf() throws Exception {
		// Success returns an empty text after "Mensagem: ".
		assertEquals("Mensagem: ", host("acao", "AcaoTesteParceiro"));
		// The partner is built from fixed values, including an all-zero CPF and city, district and
		// address codes.
		assertEquals("CLIENTE TESTE F 00000000000 S N 2 19291 401137 M", valor("SELECT RAZAOSOCIAL || ' ' || TIPPESSOA "
				+ "|| ' ' || CGC_CPF || ' ' || CLIENTE || ' ' || FORNECEDOR || ' ' || CODCID || ' ' || CODBAI || ' ' || CODEND "
				+ "|| ' ' || SEXO FROM TGFPAR"));
		// The second call finds that CPF already on partner 1 and returns an Erro.
		assertEquals("Erro: CPF/CNPJ 00000000000 já cadastrado no parceiro 1", host("acao", "AcaoTesteParceiro"));
		assertEquals("1", valor("SELECT COUNT(*) FROM TGFPAR"));
	}

	/**
	 * Exports as user 0, which later shows up as CODUSUEXPORTACAO.
	 */
	private static String exportar(int id) {
		return host("acao", "AcaoExportarPreProdutoMeldaria", "--linha", "AD_PRECADPRODUTOS", "IDPRECADPRODUTOS=" + id,
				"--usuario", "0");
	}

	@Test
	void exportaPreProdutoComImpostosPorEmpresa() throws Exception {
		// OPCOES_CAMPO maps GRUPOCOFINS '1' to its label. Pre-product 40 is awaiting export
		// (AGEXPORT) and has tax rows for companies 1 and 6. Company 1's TIPOITEMSPED is the text
		// 'NULL'.
		sql("INSERT INTO OPCOES_CAMPO VALUES ('AD_PRECADPRODUTOS', 'GRUPOCOFINS', '1', 'COFINS TRIBUTADO')",
				"INSERT INTO AD_PRECADPRODUTOS (IDPRECADPRODUTOS, STATUS, CODVOL, DESCRICAO, CODGRUPOPROD, ESTOQUEMINIMO, "
						+ "GRUPOCOFINS) VALUES (40, 'AGEXPORT', 'KG', 'FIO 30/1', 12, '100,5', '1')",
				"INSERT INTO AD_PRECADPRODUTOSIMPEMP (IDPRECADPRODUTOS, CODEMP, GRUPOICMS, TIPOITEMSPED, ALIQICMSINTEFD) "
						+ "VALUES (40, 1, 10, 'NULL', 18)",
				"INSERT INTO AD_PRECADPRODUTOSIMPEMP (IDPRECADPRODUTOS, CODEMP, GRUPOICMS, TIPOITEMSPED) VALUES (40, 6, 20, '01')");
		// The new product gets code 1.
		assertEquals("Mensagem: Produto - 1 cadastrado com sucesso no Meldaria", exportar(40));
		// GRUPOCOFINS is stored as the label text, not the code. ESTMIN keeps 100,5, USALOCAL is
		// S, TEMCIAP N and ATIVO S.
		assertEquals("FIO 30/1 KG 12 S 100,5 COFINS TRIBUTADO N S", valor("SELECT DESCRPROD || ' ' || CODVOL || ' ' "
				+ "|| CODGRUPOPROD || ' ' || USALOCAL || ' ' || ESTMIN || ' ' || GRUPOCOFINS || ' ' || TEMCIAP || ' ' || ATIVO "
				+ "FROM TGFPRO WHERE CODPROD = 1"));
		// Both company rows are copied, and company 1's text 'NULL' becomes a real null
		// TIPOITEMSPED.
		assertEquals("2", valor("SELECT COUNT(*) FROM EMPRESAPRODUTOIMPOSTOS WHERE CODPROD = 1 AND (CODEMP = 1 AND GRUPOICMS = 10 "
				+ "AND TIPOITEMSPED IS NULL AND ALIQICMSINTEFD = 18 OR CODEMP = 6 AND GRUPOICMS = 20 AND TIPOITEMSPED = '01')"));
		// The pre-product is set to CONCLUIDO with product 1, user 0 and an export date.
		assertEquals("CONCLUIDO 1 0", valor("SELECT STATUS || ' ' || CODPROD || ' ' || CODUSUEXPORTACAO FROM AD_PRECADPRODUTOS "
				+ "WHERE DATAEXPORTACAO IS NOT NULL"));
	}

	@Test
	void naoExportaForaDeAguardandoEApagaProdutoQuandoImpostoFalha() throws Exception {
		// Pre-product 41 is still PENDENTE. Pre-product 42 has two tax rows for the same company
		// 1.
		sql("INSERT INTO AD_PRECADPRODUTOS (IDPRECADPRODUTOS, STATUS, CODVOL, DESCRICAO) VALUES (41, 'PENDENTE', 'UN', 'CAIXA')",
				"INSERT INTO AD_PRECADPRODUTOS (IDPRECADPRODUTOS, STATUS, CODVOL, DESCRICAO) VALUES (42, 'AGEXPORT', 'UN', 'CONE')",
				"INSERT INTO AD_PRECADPRODUTOSIMPEMP (IDPRECADPRODUTOS, CODEMP, GRUPOICMS) VALUES (42, 1, 10)",
				"INSERT INTO AD_PRECADPRODUTOSIMPEMP (IDPRECADPRODUTOS, CODEMP, GRUPOICMS) VALUES (42, 1, 20)");
		assertEquals("Mensagem: Só é possível exportar o item para o Meldaria com o status de 'Aguardando Exportação' do Cód. 41",
				exportar(41));
		// The second company-1 row clashes with the first. The product is then removed, leaving no
		// TGFPRO rows, and 42 stays AGEXPORT.
		assertEquals("Mensagem: Produto 1 já tem impostos na empresa 1", exportar(42));
		assertEquals("0 AGEXPORT", valor("SELECT (SELECT COUNT(*) FROM TGFPRO) || ' ' || STATUS FROM AD_PRECADPRODUTOS "
				+ "WHERE IDPRECADPRODUTOS = 42"));
	}
}
