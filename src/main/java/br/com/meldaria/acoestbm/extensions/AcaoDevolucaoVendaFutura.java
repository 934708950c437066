/*
 * Handles a return of a future sale for one selected note, which must have operation type 728
 * (NF-e status 'A', note status 'L') or 336 (note status 'L'). It creates an output note in
 * company 6 and copies the source items into it, linking each new item to its source item. If no
 * link failed, it confirms that note and generates its lot. It then re-reads the output note: when
 * its NF-e status is 'A', it builds an incoming note in company 1 from the output items, confirms
 * it and checks the pair, undoing both notes if the incoming note was not released. Other NF-e
 * statuses void or delete the output note. All text collects in one buffer, which is handed to the
 * screen in the finally block.
 */
package br.com.meldaria.acoestbm.extensions;

import br.com.meldaria.acoestbm.services.SkwServicoCompras;
import br.com.meldaria.acoestbm.services.SkwServicoProducao;
import br.com.meldaria.acoestbm.util.EnviromentUtils;
import br.com.meldaria.extensions.actionbutton.AcaoRotinaJava;
import br.com.meldaria.extensions.actionbutton.ContextoAcao;
import br.com.meldaria.extensions.actionbutton.QueryExecutor;
import br.com.meldaria.extensions.actionbutton.Registro;
import br.com.meldaria.modelcore.MGEModelException;

import java.math.BigDecimal;
import java.text.SimpleDateFormat;

/**
 * Action-button routine whose entry point is doAction; the two service fields are its only state.
 */
public class AcaoDevolucaoVendaFutura implements AcaoRotinaJava {

	/**
	 * Both services are rebuilt from the context at the start of every doAction call, so nothing
	 * carries over between runs.
	 */
	private SkwServicoCompras skwServicoCompras;
	private SkwServicoProducao skwServicoProducao;

	/**
	 * Reports through setMensagemRetorno instead of throwing: any exception raised inside the try
	 * is caught and its message is appended to the returned text. Code before the try, such as the
	 * service constructors, can still throw out of the method.
	 */
	public void doAction(ContextoAcao contexto) throws Exception {
		this.skwServicoProducao = new SkwServicoProducao(contexto);
		this.skwServicoCompras = new SkwServicoCompras(contexto);
		// Holds both the success summaries and the error text; it is only sent to the screen in
		// the finally block.
		StringBuffer mensagem = new StringBuffer();
		String mensagemVendaFutura = "";
		// Each select gets its own executor, so a nativeSelect issued inside a while loop does not
		// run on the executor that the enclosing loop is still iterating.
		QueryExecutor queryNota = contexto.getQuery();
		QueryExecutor queryNotaEnt = contexto.getQuery();
		QueryExecutor queryItens = contexto.getQuery();
		QueryExecutor queryItensEnt = contexto.getQuery();
		QueryExecutor queryTipoNegociacao = contexto.getQuery();
		QueryExecutor queryConsultaChaveRef = contexto.getQuery();
		QueryExecutor queryNotaSaidaFabricaParaLoja = contexto.getQuery();
		QueryExecutor queryNotaParaExcluir = contexto.getQuery();
		QueryExecutor queryNotaParaInutilizar = contexto.getQuery();
		QueryExecutor queryNotaConfirmacao = contexto.getQuery();
		QueryExecutor queryNotaCancInut = contexto.getQuery();
		QueryExecutor queryNotaSaida = contexto.getQuery();
		QueryExecutor queryDocSaida = contexto.getQuery();
		QueryExecutor queryNotaVendaFutura = contexto.getQuery();
		QueryExecutor queryDocEntrada = contexto.getQuery();
		// These are declared outside the try so the catch and the final summary can print them; a
		// note not yet created prints as "null".
		String nuNotaConfirmada = null;
		String nuNotaDevVdaFutura = null;
		String nuNotaEntVdaFutura = null;
		// Stays empty unless linking an output item fails; the confirmation and lot step checks
		// it.
		String msgErro = "";
		// Turns the DHALTER dates read below into the text form that the header-creation calls
		// receive.
		SimpleDateFormat formatter2 = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss");

		try {// Selecionando a nota selecionada na tela
			Registro[] linhas = contexto.getLinhas();
			// An empty selection stops here with a message instead of silently doing nothing.
			if (linhas.length == 0) {
				throw new MGEModelException("Selecione uma Nota");
			}
			// The size check inside the loop throws on the first pass when more than one row is
			// selected, so at most one note is ever processed.
			for (Registro registro : linhas) {
				// verificar se foi selecionada apenas 1 nota
				if (linhas.length > 1) {
					throw new MGEModelException("Selecione apenas uma Nota");
				}

				// The cast expects NUNOTA as BigDecimal; any other type raises ClassCastException,
				// which the outer catch turns into message text.
				BigDecimal nuNota = (BigDecimal) registro.getCampo("NUNOTA");
				// dados origem
				int codEmpSaida = 6;
				String tipoMovimentoSaida = "E";
				String codParcSaida = "7";
				String codTipoOperSaida = "410";
				String codTipoVendaSaida = "22";
				String dhTipoVendaSaida = "";
				String codCencusSaida = "10408";
				String codNatSaida = "10101011";
				String dhTipOperSaida = "";
				String serieNotaSaida = "2";
				int codEmpEntrada = 1;
				String tipoMovimentoEntrada = "D";
				String codParcEntrada = "4";
				String codTipoOperEntrada = "813";
				String codTipoVendaEntrada = "22";
				String dhTipoVendaEntrada = "";
				String codCencusEntrada = "10407";
				String codNatEntrada = "10101001";
				String dhTipOperEntrada = "";
				String serieNotaEntrada = "2";

				// VARIAVEIS COMUNS PARA A ORIGEM E PARA O DESTINO
				int nuNotaInt = 0;
				String sequenciaNotaSaida = null;
				// Passed as the destination partner to both header creations.
				String codParcDestRet = "0"; // COLOCAR O 0 PARA ACOES
												// JAVA
				BigDecimal qtdVol = BigDecimal.ZERO;
				BigDecimal pesoLiquido = BigDecimal.ZERO;
				BigDecimal pesoBruto = BigDecimal.ZERO;
				int codLocalOrig = 0;

				// Dados Item Origem
				BigDecimal qtdNegSaida = BigDecimal.ZERO;
				BigDecimal vltUnitLiq = BigDecimal.ZERO;
				int qtdVolIteSaida = 0;
				BigDecimal vltTotLiqSaida = BigDecimal.ZERO;
				int codProdutoSaida = 0;
				int sequenciaOrig = 0;
				int nuNotaOrig = 0;
				int nuDocSaida = 0;
				String nroLoteSaida = "";
				String sequenciaNotaEntrada = "";

				// The union gives at most the selected note, and only when it matches one branch.
				// Type 728 also needs NF-e status 'A'; type 336 only needs note status 'L'. A note
				// that matches neither returns no row, the while body never runs, and the summary
				// reads "[Saida null Entrada null]".
				String sqlNota = " 	SELECT 	c.nunota, c.codtipoper, c.codtipvenda, codemp, numnota,  ";
				sqlNota += "				NVL(c.qtdvol,0) qtdvol, NVL(c.peso,0) pesoLiquido, ";
				sqlNota += "				NVL(c.pesobruto,0) pesoBruto, statusnfe, CHAVENFE, to_char(dtentsai,'dd/MM/yyyy') dtentsai";
				sqlNota += "		  FROM TGFCAB c ";
				sqlNota += "		 WHERE c.nunota = {NUNOTA} ";
				sqlNota += "		 AND   c.codtipoper = 728 ";
				sqlNota += "		 AND   c.statusnfe =  'A' ";
				sqlNota += "		 AND   c.statusnota =  'L' ";
				sqlNota += "  Union ";
				sqlNota += " 	SELECT 	c.nunota, c.codtipoper, c.codtipvenda, codemp, numnota,  ";
				sqlNota += "				NVL(c.qtdvol,0) qtdvol, NVL(c.peso,0) pesoLiquido, ";
				sqlNota += "				NVL(c.pesobruto,0) pesoBruto, statusnfe, CHAVENFE, to_char(dtentsai,'dd/MM/yyyy') dtentsai";
				sqlNota += "		  FROM TGFCAB c ";
				sqlNota += "		 WHERE c.nunota = {NUNOTA} ";
				sqlNota += "		 AND   c.codtipoper = 336 ";
				sqlNota += "		 AND   c.statusnota =  'L' ";

				// cabecalho da nota origem
				queryNota.setParam("NUNOTA", nuNota);
				queryNota.nativeSelect(sqlNota);

				while (queryNota.next()) {

					int codEmp = queryNota.getInt("codemp");
					String numNota = queryNota.getString("numnota");
					int codTipOper = queryNota.getInt("codtipoper");
					int codTipVenda = queryNota.getInt("codtipvenda");
					String chaveNfeRef = queryNota.getString("CHAVENFE");
					String DataFatur = queryNota.getString("dtentsai");

					nuNotaInt = queryNota.getInt("nunota");
					qtdVol = queryNota.getBigDecimal("qtdvol");
					pesoLiquido = queryNota.getBigDecimal("pesoLiquido");
					pesoBruto = queryNota.getBigDecimal("pesoBruto");

					// The SQL already limits codtipoper to 336 or 728, so this else branch can
					// only be reached if that filter changes.
					if (codTipOper == 336 || codTipOper == 728) {

					} else {
						throw new Exception(
								" Esta TOP não esta configurada neste botão de ação [Devolucao de Venda Futura] - " + codTipOper);
					}

					// Returns one row only when the source note's codtipvenda exists in TGFTPV.
					// The subqueries add the latest DHALTER of TOP 813 and 410 and of sale type 22
					// for both sides. With no row, the four dh strings stay empty.
					String sqlTipoNegociacao = " SELECT codtipvenda, ";
					sqlTipoNegociacao += "    			(	SELECT MAX(DHALTER) DHALTER ";
					sqlTipoNegociacao += "       			FROM tgftop ";
					sqlTipoNegociacao += "      			WHERE tgftop.codtipoper = {CODTOPENTRADA}) dhAlterTopEntrada, ";
					sqlTipoNegociacao += "    			(	SELECT MAX(DHALTER) DHALTER ";
					sqlTipoNegociacao += "       			FROM tgftop ";
					sqlTipoNegociacao += "      			WHERE tgftop.codtipoper = {CODTOPSAIDA}) dhAlterTopSaida, ";
					sqlTipoNegociacao += "    			(	SELECT MAX(dhalter) DHALTER ";
					sqlTipoNegociacao += "       			FROM tgftpv tpv ";
					sqlTipoNegociacao += "      			WHERE tpv.codtipvenda = {CODTIPVENDASAIDA}) dhAlterTipVendaSaida, ";
					sqlTipoNegociacao += "    			(	SELECT MAX(dhalter) DHALTER ";
					sqlTipoNegociacao += "      			FROM tgftpv tpv ";
					sqlTipoNegociacao += "      			WHERE tpv.codtipvenda = {CODTIPVENDAENTRADA}) dhAlterTipVendaEntrada";
					sqlTipoNegociacao += "  		FROM (	SELECT 	codtipvenda, MAX(DHALTER) dhalter ";
					sqlTipoNegociacao += "       			FROM 	Tgftpv ";
					sqlTipoNegociacao += "      			GROUP BY codtipvenda) T ";
					sqlTipoNegociacao += " 		  WHERE codtipvenda = {CODTIPVENDA}  ";

					queryTipoNegociacao.setParam("CODTIPVENDA", codTipVenda);
					queryTipoNegociacao.setParam("CODTOPENTRADA", codTipoOperEntrada);
					queryTipoNegociacao.setParam("CODTOPSAIDA", codTipoOperSaida);
					queryTipoNegociacao.setParam("CODTIPVENDAENTRADA", codTipoVendaEntrada);
					queryTipoNegociacao.setParam("CODTIPVENDASAIDA", codTipoVendaSaida);
					queryTipoNegociacao.nativeSelect(sqlTipoNegociacao);
					while (queryTipoNegociacao.next()) {

						dhTipOperEntrada = formatter2.format(queryTipoNegociacao.getDate("dhAlterTopEntrada"));
						dhTipOperSaida = formatter2.format(queryTipoNegociacao.getDate("dhAlterTopSaida"));
						dhTipoVendaEntrada = formatter2
								.format(queryTipoNegociacao.getDate("dhAlterTipVendaEntrada"));
						dhTipoVendaSaida = formatter2.format(queryTipoNegociacao.getDate("dhAlterTipVendaSaida"));
					}

					// Any TGFCAB row whose CHAVENFEREF equals the source key means the return was
					// already generated; with several rows, the last one read wins.
					String nuNotaRefCriada = "";
					String sqlConsultaChaveRef = "SELECT nunota FROM TGFCAB WHERE CHAVENFEREF = {CHAVENFEREF}";
					queryConsultaChaveRef.setParam("CHAVENFEREF", chaveNfeRef);
					queryConsultaChaveRef.nativeSelect(sqlConsultaChaveRef);
					while (queryConsultaChaveRef.next()) {
						nuNotaRefCriada = queryConsultaChaveRef.getString("NUNOTA");
					}

					// The text is added to the buffer here and again through the catch, which also
					// prefixes "Erro Núm. Único, null".
					if (!"".equals(nuNotaRefCriada)) {
						mensagem.append("A Nota de Saida da Devolução Venda Futura: " + nuNota + " - " + chaveNfeRef
								+ ", já foi gerado no Número Único " + nuNotaRefCriada + "");
						throw new Exception("A Nota de Saida da Devolução Venda Futura: " + nuNota + " - " + chaveNfeRef
								+ ", já foi gerado no Número Único " + nuNotaRefCriada + "");
					}

					// The observation cites the source note's numnota and its dtentsai in
					// dd/MM/yyyy.
					String observacaoSaida = "Nota de Devolucao referente a nota: " + numNota + " de: " + DataFatur;

					// Creates the output header referencing the source NF-e key. The volume count
					// is passed as long, so a fraction is dropped; for example, qtdvol 2.5 becomes
					// 2.
					nuNotaDevVdaFutura = this.skwServicoCompras.saveCabecalhoNota(null, "0",
							String.valueOf(codEmpSaida), codTipoOperSaida, dhTipOperSaida, tipoMovimentoSaida,
							codParcSaida, codParcDestRet, codTipoVendaSaida, dhTipoVendaSaida, codCencusSaida,
							codNatSaida, serieNotaSaida, chaveNfeRef, Long.valueOf(qtdVol.longValue()),
							pesoLiquido, pesoBruto, observacaoSaida, null, "");

					queryItens.setParam("NUNOTA", nuNota);
					// A null controle (lot) is read as '0'; each source item yields one output
					// item.
					String sqlItens = " SELECT c.nunota, c.codemp, i.sequencia, i.codprod, nvl(i.controle,'0') as controle, i.QTDVOL, i.qtdneg, i.vlrunit, c.tipmov, c.codtipoper, NVL(i.AD_QTDVOLPARACOLETAR,0) QTDVOLPARACOLETAR, i.codlocalorig ";
					sqlItens += "		  FROM TGFCAB c, TGFITE i ";
					sqlItens += "		 WHERE c.nunota = i.nunota ";
					sqlItens += "		   AND c.nunota = {NUNOTA} ";
					queryItens.nativeSelect(sqlItens);

					while (queryItens.next()) {
						codLocalOrig = queryItens.getInt("codlocalorig");
						qtdNegSaida = queryItens.getBigDecimal("qtdneg");
						vltUnitLiq = queryItens.getBigDecimal("vlrunit");
						qtdVolIteSaida = queryItens.getInt("QTDVOL");
						// Line total is unit price times quantity, e.g. 12.50 × 3 = 37.50.
						vltTotLiqSaida = vltUnitLiq.multiply(qtdNegSaida);
						codProdutoSaida = queryItens.getInt("codprod");
						sequenciaOrig = queryItens.getInt("sequencia");
						nuNotaOrig = queryItens.getInt("nunota");
						nroLoteSaida = queryItens.getString("controle");

						// Returns the new item's sequence as a string. parseInt fails with
						// NumberFormatException if the header number is not numeric, and the outer
						// catch reports it.
						sequenciaNotaSaida = this.skwServicoCompras.saveItensNota(codEmpSaida,
								Integer.parseInt(nuNotaDevVdaFutura), codProdutoSaida, qtdNegSaida,
								vltUnitLiq, vltTotLiqSaida, qtdVolIteSaida, codLocalOrig,
								nroLoteSaida);

						// Re-reads the item just saved, so the link below runs only if that
						// sequence exists on the output note.
						queryDocSaida.setParam("NUNOTA", nuNotaDevVdaFutura);
						queryDocSaida.setParam("SEQUENCIA", sequenciaNotaSaida);

						String sqlDocSaida = " SELECT i.nunota From TGFITE i WHERE i.nunota = {NUNOTA} and i.sequencia = {SEQUENCIA}  ";

						queryDocSaida.nativeSelect(sqlDocSaida);

						while (queryDocSaida.next()) {
							nuDocSaida = queryDocSaida.getInt("nunota");
							// Links the output item to its source note and sequence with the same
							// quantity.
							try {
								this.skwServicoCompras.saveCompraVendaVariosPedido(nuDocSaida,
										sequenciaNotaSaida, qtdNegSaida, nuNotaOrig, sequenciaOrig);
							} catch (Exception e) {
								// On failure, records msgErro, calls excluirNotas on the output
								// note and zeroes qtdentregue on every item of the source note.
								// The item loop then goes on.
								msgErro = "Erro Valor qtde Entregue Num Único,  " + nuNotaDevVdaFutura;
								this.skwServicoProducao.excluirNotas(new Long(nuNotaDevVdaFutura));

								String sqlUpdateTgfIte = " Update tgfite Set qtdentregue = 0 Where nunota = "
										+ nuNota + " ";
								EnviromentUtils.updateQueryConnection(sqlUpdateTgfIte);
							}
						}
					}

					// NOTA SAIDA FABRICA CONFIRMA E GERA LOTE
					if (msgErro.equals("")) {
						this.skwServicoProducao.confirmarNota(Long.parseLong(nuNotaDevVdaFutura));
						this.skwServicoProducao.gerarLote(Long.parseLong(nuNotaDevVdaFutura));
					}

					// SELECIONA AS NOTAS DE SAIDA
					queryNotaSaida.setParam("NUNOTA", nuNotaDevVdaFutura);
					String sqlNotaSaida = " SELECT c.codemp, c.nunota, c.numnota, c.serienota, c.chavenfe, c.statusnfe, c.statusnota,";
					sqlNotaSaida += " to_char(dtentsai,'dd/MM/yyyy') dtentsai ";
					sqlNotaSaida += "		  FROM TGFCAB c ";
					sqlNotaSaida += "		 WHERE c.nunota = {NUNOTA} ";
					queryNotaSaida.nativeSelect(sqlNotaSaida);
					while (queryNotaSaida.next()) {

						String statusNota = queryNotaSaida.getString("statusnota");
						String statusNfe = queryNotaSaida.getString("statusnfe");
						Long codEmpSai = new Long(queryNotaSaida.getInt("codemp"));
						String numUnicoSaida = queryNotaSaida.getString("NUNOTA");
						String numNotaDev = queryNotaSaida.getString("NUMNOTA");
						String dataFatur = queryNotaSaida.getString("DTENTSAI");
						String chaveNfeSaida = queryNotaSaida.getString("CHAVENFE");
						String notaSaida = queryNotaSaida.getString("NUMNOTA");

						// Without NF-e status 'A', no incoming note is made. A note that already
						// has a number (not null, not "0") goes to gerarInutilizacaoDeNumeracaoNFE
						// with model 55 and series 2; otherwise the note is deleted.
						if (!"A".equals(statusNfe)) {

							if (numNotaDev != null && !"0".equals(numNotaDev)) {
								String modeloNotaSaida = "55";

								this.skwServicoProducao.gerarInutilizacaoDeNumeracaoNFE(codEmpSai, modeloNotaSaida,
										serieNotaSaida, new Long(numNotaDev),
										"Inutilizacao automatica processo venda futura");

							} else {
								this.skwServicoProducao.excluirNotas(new Long(numUnicoSaida));
							}

						} else {

							String observacaoEntrada = "Nota de Devolucao referente a nota: " + numNota + " de: "
									+ DataFatur;
							// The incoming header reuses the output note's number and carries both
							// keys: the output note's own chave and the source note's chave.
							nuNotaEntVdaFutura = this.skwServicoCompras.saveCabecalhoNotaEntrada(null, numNotaDev,
									String.valueOf(codEmpEntrada), codTipoOperEntrada, dhTipOperEntrada, tipoMovimentoEntrada,
									codParcEntrada, codParcDestRet, codTipoVendaEntrada, dhTipoVendaEntrada,
									codCencusEntrada, codNatEntrada, serieNotaEntrada, chaveNfeSaida, chaveNfeRef,
									qtdVol.longValue(), pesoLiquido, pesoBruto, observacaoEntrada, null, "");

							int nuDocEntrada = Integer.parseInt(nuNotaEntVdaFutura);

							// Reads the items of the output note rather than the source, so the
							// incoming note mirrors what was actually issued.
							queryDocEntrada.setParam("NUNOTA", nuNotaDevVdaFutura);

							String sqlDocEntrada = " SELECT i.sequencia, i.codprod, nvl(i.controle,'0') as controle, i.QTDVOL, i.qtdneg, i.vlrunit, i.codlocalorig From TGFITE i WHERE i.nunota = {NUNOTA} ";

							queryDocEntrada.nativeSelect(sqlDocEntrada);

							while (queryDocEntrada.next()) {
								// Each outgoing item becomes one incoming item, tied to that
								// outgoing item with the same quantity.
								codLocalOrig = queryDocEntrada.getInt("codlocalorig");
								qtdNegSaida = queryDocEntrada.getBigDecimal("qtdneg");
								vltUnitLiq = queryDocEntrada.getBigDecimal("vlrunit");
								qtdVolIteSaida = queryDocEntrada.getInt("QTDVOL");
								vltTotLiqSaida = vltUnitLiq.multiply(qtdNegSaida);
								codProdutoSaida = queryDocEntrada.getInt("codprod");
								nroLoteSaida = queryDocEntrada.getString("controle");
								sequenciaNotaEntrada = this.skwServicoCompras.saveItensNota(codEmpEntrada,
										nuDocEntrada, codProdutoSaida, qtdNegSaida, vltUnitLiq,
										vltTotLiqSaida, qtdVolIteSaida, codLocalOrig, nroLoteSaida);
								// Links each incoming item to the output note item of the same
								// sequence. nuDocSaida was set in the earlier item loop and stays
								// 0 if none of those re-reads found a row.
								this.skwServicoCompras.saveCompraVendaVariosPedido(nuDocEntrada,
										sequenciaNotaEntrada, qtdNegSaida, nuDocSaida,
										queryDocEntrada.getInt("sequencia"));
							}

							this.skwServicoProducao.confirmarNota(Long.parseLong(nuNotaEntVdaFutura));

							this.skwServicoProducao.confirmarNota(Long.parseLong(nuNotaEntVdaFutura));

							// SELECIONA AS NOTAS DE ENTRADA E SAIDA
							queryNotaVendaFutura.setParam("NUNOTAENT", nuNotaEntVdaFutura);
							queryNotaVendaFutura.setParam("NUNOTASAI", nuNotaDevVdaFutura);
							// One row with the incoming (_ent) and the outgoing (_sai) note side by side.
							String sqlNotaVdaFutura = " SELECT e.codemp codemp_ent, e.serienota serienota_ent, e.statusnfe statusnfe_ent, e.statusnota statusnota_ent, e.nunota nunota_ent, e.numnota numnota_ent, ";
							sqlNotaVdaFutura += " s.codemp codemp_sai, s.serienota serienota_sai, s.statusnfe statusnfe_sai, s.statusnota statusnota_sai, s.nunota nunota_sai, s.numnota numnota_sai ";
							sqlNotaVdaFutura += "		  FROM TGFCAB e, TGFCAB s ";
							sqlNotaVdaFutura += "		 WHERE e.nunota = {NUNOTAENT} AND s.nunota = {NUNOTASAI} ";
							queryNotaVendaFutura.nativeSelect(sqlNotaVdaFutura);
							while (queryNotaVendaFutura.next()) {

								String statusNotaEnt = queryNotaVendaFutura.getString("statusnota_ent");
								String statusNotaSai = queryNotaVendaFutura.getString("statusnota_sai");
								String nuNotaEnt = queryNotaVendaFutura.getString("nunota_ent");
								String nuNotaSai = queryNotaVendaFutura.getString("nunota_sai");
								Long codEmpEnt = new Long(queryNotaVendaFutura.getInt("codemp_ent"));
								codEmpSai = new Long(queryNotaVendaFutura.getInt("codemp_sai"));
								String serieNotaEnt = queryNotaVendaFutura.getString("serienota_ent");
								String serieNotaSai = queryNotaVendaFutura.getString("serienota_sai");
								String statusNfeSai = queryNotaVendaFutura.getString("statusnfe_sai");
								String notaEnt = queryNotaVendaFutura.getString("numnota_ent");
								String notaSai = queryNotaVendaFutura.getString("numnota_sai");

								// Note status 'L' on the incoming note means it was released; any
								// other value undoes the pair. A null status throws, and the catch
								// reports it.
								if (statusNotaEnt.equals("L")) {
									// Nota de entrada gerada e confirmada
									mensagem.append(" Notas de Devolução da Venda Futura [ Ent " + nuNotaEnt + " Sai "
											+ nuNotaSai + " ]");
								} else {

									// Undo order: delete the incoming note first, then treat the
									// output note by its state. NF-e status 'A' leads to
									// cancelarNota, no number leads to excluirNotas, and an issued
									// number leads to gerarInutilizacaoDeNumeracaoNFE.
									String modeloNota = "55";
									this.skwServicoProducao.excluirNotas(new Long(nuNotaEnt));

									if (statusNfeSai.equals("A")) {
										// cancela a de saida
										this.skwServicoProducao.cancelarNota(new Long(nuNotaSai),
												"Cancelamento automatico processo venda futura");
									} else {

										if (notaSai == null || "0".equals(notaSai)) {
											this.skwServicoProducao.excluirNotas(new Long(nuNotaSai));
										} else {
											this.skwServicoProducao.gerarInutilizacaoDeNumeracaoNFE(
													codEmpSai, 
													modeloNota, 
													serieNotaSai,
													new Long(notaSai),
													"Inutilizacao automatica processo venda futura");
										}
									}
								}
							}
						}
					}
				}
			}
			// Added after every run that gets this far, including runs whose notes were undone
			// above; numbers never set print as "null".
			mensagem.append(" Notas de Devolução da Venda Futura [Saida " + nuNotaDevVdaFutura + " Entrada " + nuNotaEntVdaFutura + "]");
		} catch (Exception e) {
			// The error text is the fixed prefix, the output note number (or "null") and the
			// exception message. The executors are closed here and again in the finally block.
			msgErro += "Erro Núm. Único,  " + nuNotaDevVdaFutura;
			queryNota.close();
			queryNotaEnt.close();
			queryItens.close();
			queryItensEnt.close();
			queryTipoNegociacao.close();
			queryNotaSaidaFabricaParaLoja.close();
			queryNotaParaExcluir.close();
			queryConsultaChaveRef.close();
			queryNotaParaInutilizar.close();
			queryNotaConfirmacao.close();
			queryNotaCancInut.close();
			queryDocSaida.close();
			queryDocEntrada.close();
			queryNotaVendaFutura.close();
			msgErro += e.getMessage();
			mensagem.append(msgErro);
		} finally {
			// The finally block also closes queryNotaSaida, which the catch does not. It then
			// sends the collected text for both successful and caught-failure runs.
			queryNota.close();
			queryNotaEnt.close();
			queryItens.close();
			queryItensEnt.close();
			queryTipoNegociacao.close();
			queryNotaSaidaFabricaParaLoja.close();
			queryConsultaChaveRef.close();
			queryNotaParaExcluir.close();
			queryNotaParaInutilizar.close();
			queryNotaConfirmacao.close();
			queryNotaCancInut.close();
			queryDocSaida.close();
			queryDocEntrada.close();
			queryNotaVendaFutura.close();
			queryNotaSaida.close();
			contexto.setMensagemRetorno(mensagem.toString());
		}
	}
}
