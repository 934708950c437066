/*
 * Transfers the stock of each selected order from one company to another by creating a pair of
 * linked notes. For each row it checks the source note's operation type and company, reads change
 * timestamps for fixed outgoing and incoming operation and sale types, and requires a checked
 * package movement for every lot-controlled item. It then builds and confirms an outgoing note
 * with discounted prices, builds an incoming note that carries the outgoing note's number and key,
 * and links each incoming item to its outgoing item. After confirming the incoming note, it
 * records two new movements for each collected package. On any exception, the notes of the row
 * being processed are cancelled if confirmed or deleted if not, and the return message is always
 * set in the finally block.
 */
package br.com.meldaria.acoestbm.extensions;

import br.com.meldaria.acoestbm.services.SkwServicoCompras;
import br.com.meldaria.acoestbm.services.SkwServicoProducao;
import br.com.meldaria.acoestbm.util.EnviromentUtils;
import br.com.meldaria.extensions.actionbutton.AcaoRotinaJava;
import br.com.meldaria.extensions.actionbutton.ContextoAcao;
import br.com.meldaria.extensions.actionbutton.QueryExecutor;
import br.com.meldaria.extensions.actionbutton.Registro;

import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class AcaoTransferirEstoqueDeFabricaParaLojaFortaleza_Alt implements AcaoRotinaJava {

	/**
	 * Created anew at the start of every doAction call from that call's context; the fields only
	 * carry the services into the loop and into the rollback block.
	 */
	private SkwServicoCompras skwServicoCompras;
	private SkwServicoProducao skwServicoProducao;

	@Override
	public void doAction(ContextoAcao contexto) throws Exception {

		skwServicoProducao = new SkwServicoProducao(contexto);
		skwServicoCompras = new SkwServicoCompras(contexto);

		// Final text shown to the user: either the success line plus the collected note numbers,
		// or the error message appended after a failure.
		StringBuffer mensagem = new StringBuffer();
		// Accumulates note numbers across all selected rows, so a run over two rows lists four
		// notes.
		String mensagemColeta = "";
		SimpleDateFormat formatter2 = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss");
		String usuLogado = contexto.getUsuarioLogado().toString();
		String nuNotaRetSaidaIndustriaParaLoja = "";
		String sequenciaNotaSaida = "";
		String nuNotaRetEntradaFilatiFortalezaDeFilatiIndustria = "";

		boolean nuNotaRetSaidaIndustriaParaLojaConfirmada = false;
		boolean nuNotaEntradaLojaConfirmada = false;
		String chaveNFSaida = "";
		String numNotaSaida = "";
		String statusNfe = "";
		String chaveNFEntrada = "";
		String numNotaEntrada = "";
		String statusNotaEntrada = "";
		String statusNfeEntrada = "";

		// Each executor is reused on every loop pass; parameters and SQL are set again before each
		// nativeSelect.
		QueryExecutor queryNota = contexto.getQuery();
		QueryExecutor queryTipoNegociacao = contexto.getQuery();
		QueryExecutor queryNotaItemAvo = contexto.getQuery();
		QueryExecutor queryItensSaida = contexto.getQuery();
		QueryExecutor queryNotaSaidaFabricaParaLoja = contexto.getQuery();

		try {
			Registro[] linhas = contexto.getLinhas();
			for (Registro registro : linhas) {
				try {
					// Reset per row so the rollback in the outer catch sees only the notes of the
					// row that failed. Notes already created for earlier rows are left as they
					// are.
					nuNotaRetSaidaIndustriaParaLoja = "";
					nuNotaRetEntradaFilatiFortalezaDeFilatiIndustria = "";
					nuNotaRetSaidaIndustriaParaLojaConfirmada = false;
					nuNotaEntradaLojaConfirmada = false;

					// DADOS SAIDA
					int codEmpSaida = 6;
					String tipoMovimentoSaida = "V";
					String codParcSaida = "470";
					String codTipoOperSaida = "740";
					String codTipoVendaSaida = "336";
					String dhTipoVendaSaida = "";
					String codCencusSaida = "10408";
					String codNatSaida = "10101003";
					String dhTipOperSaida = "";
					String serieNotaSaida = "2";

					// DADOS ENTRADA
					int codEmpEntrada = 7;
					String tipoMovimentoEntrada = "C";
					String codParcEntrada = "4";
					String codTipoOperEntrada = "339";
					String codTipoVendaEntrada = "136";
					String dhTipoVendaEntrada = "";
					String codCencusEntrada = "10408";
					String codNatEntrada = "10101003";
					String dhTipOperEntrada = "";
					String serieNotaEntrada = "2";
					String codParcDestRet = "470";

					List<Object[]> listApontamentoVolumesAssociados = new ArrayList<Object[]>();
					Map<Integer, String> sequenciasNotaSaida = new HashMap<Integer, String>();
					// Primary key of the selected source note, used to look up its header, its
					// items and its package collections.
					BigDecimal nuNota = (BigDecimal) registro.getCampo("NUNOTA");
					String sqlNota = " \tSELECT \tc.nunota, c.codtipoper, c.codtipvenda, codemp, ";
					sqlNota += "\t\t\t\tNVL(c.qtdvol,0) qtdvol, NVL(c.peso,0) pesoLiquido, ";
					sqlNota += "\t\t\t\tNVL(c.pesobruto,0) pesoBruto, statusnfe ";
					sqlNota += "\t\t  FROM TGFCAB c ";
					sqlNota += "\t\t WHERE c.nunota = {NUNOTA} ";
					queryNota.setParam("NUNOTA", nuNota);
					queryNota.nativeSelect(sqlNota);

					while (queryNota.next()) {
						// Header volumes and weights read here are copied unchanged into both new
						// note headers.
						int codEmp = queryNota.getInt("codemp");
						int codTipOper = queryNota.getInt("codtipoper");
						int codTipVenda = queryNota.getInt("codtipvenda");
						BigDecimal qtdVol = queryNota.getBigDecimal("qtdvol");
						BigDecimal pesoLiquido = queryNota.getBigDecimal("pesoLiquido");
						BigDecimal pesoBruto = queryNota.getBigDecimal("pesoBruto");

						// The source note is accepted only when its operation type is 614 or 740
						// and its company is 7. Otherwise an error is reported through the
						// context.
						if (!"614".equals(String.valueOf(codTipOper)) & !"740".equals(String.valueOf(codTipOper))) {
							contexto.mostraErro("Só é possível realizar a transferência para as TOP 614 e 740 ");
						}

						if (!"7".equals(String.valueOf(codEmp))) {
							contexto.mostraErro(
									"Só é possível realizar a transferência de pedidos da empresa Acme Loja Centro ");
						}

						/*
						 * Busca as datas de alteração das TOPs e tipos de negociação de entrada e
						 * saída
						 */

						String sqlTipoNegociacao = " SELECT codtipvenda, ";
						sqlTipoNegociacao += "    \t\t\t(\tSELECT MAX(DHALTER) DHALTER ";
						sqlTipoNegociacao += "       \t\t\tFROM tgftop ";
						sqlTipoNegociacao += "      \t\t\tWHERE tgftop.codtipoper = {CODTOPENTRADA}) dhAlterTopEntrada, ";
						sqlTipoNegociacao += "    \t\t\t(\tSELECT MAX(DHALTER) DHALTER ";
						sqlTipoNegociacao += "       \t\t\tFROM tgftop ";
						sqlTipoNegociacao += "      \t\t\tWHERE tgftop.codtipoper = {CODTOPSAIDA}) dhAlterTopSaida, ";
						sqlTipoNegociacao += "    \t\t\t(\tSELECT MAX(dhalter) DHALTER ";
						sqlTipoNegociacao += "       \t\t\tFROM tgftpv tpv ";
						sqlTipoNegociacao += "      \t\t\tWHERE tpv.codtipvenda = {CODTIPVENDASAIDA}) dhAlterTipVendaSaida, ";
						sqlTipoNegociacao += "    \t\t\t(\tSELECT MAX(dhalter) DHALTER ";
						sqlTipoNegociacao += "      \t\t\tFROM tgftpv tpv ";
						sqlTipoNegociacao += "      \t\t\tWHERE tpv.codtipvenda = {CODTIPVENDAENTRADA}) dhAlterTipVendaEntrada, ";
						// Yields 'S' when TGFPPG holds at least one row for this sale type with
						// CODEMP 500, else 'N'; rownum = 1 keeps the subquery to a single value.
						sqlTipoNegociacao += "    \t\t\tNVL((\tSELECT 'S' ";
						sqlTipoNegociacao += "          \t\t\tFROM TGFPPG p ";
						sqlTipoNegociacao += "         \t\t\t\tWHERE p.codtipvenda = t.codtipvenda ";
						sqlTipoNegociacao += "           \t\t\t\tAND CODEMP = 500 ";
						sqlTipoNegociacao += "           \t\t\t\tAND rownum = 1), ";
						sqlTipoNegociacao += "        \t\t\t'N') standard ";
						sqlTipoNegociacao += "  \t\tFROM (\tSELECT \tcodtipvenda, MAX(DHALTER) dhalter ";
						sqlTipoNegociacao += "       \t\t\tFROM \tTgftpv ";
						sqlTipoNegociacao += "      \t\t\tGROUP BY codtipvenda) T ";
						sqlTipoNegociacao += " \t\t  WHERE codtipvenda = {CODTIPVENDA}  ";

						// CODTIPVENDA comes from the source note, while the four other parameters
						// are the fixed outgoing and incoming codes, whose latest DHALTER
						// timestamps must be sent along with each code when headers are saved.
						queryTipoNegociacao.setParam("CODTIPVENDA", codTipVenda);
						queryTipoNegociacao.setParam("CODTOPENTRADA", codTipoOperEntrada);
						queryTipoNegociacao.setParam("CODTOPSAIDA", codTipoOperSaida);
						queryTipoNegociacao.setParam("CODTIPVENDAENTRADA", codTipoVendaEntrada);
						queryTipoNegociacao.setParam("CODTIPVENDASAIDA", codTipoVendaSaida);
						queryTipoNegociacao.nativeSelect(sqlTipoNegociacao);

						boolean possuiStandard = false;
						// With no matching row, possuiStandard stays false and the four timestamps
						// stay as the empty strings set for this row.
						while (queryTipoNegociacao.next()) {
							possuiStandard = "S".equals(queryTipoNegociacao.getString("standard"));
							dhTipOperEntrada = formatter2.format(queryTipoNegociacao.getDate("dhAlterTopEntrada"));
							dhTipOperSaida = formatter2.format(queryTipoNegociacao.getDate("dhAlterTopSaida"));
							dhTipoVendaEntrada = formatter2.format(queryTipoNegociacao.getDate("dhAlterTipVendaEntrada"));
							dhTipoVendaSaida = formatter2.format(queryTipoNegociacao.getDate("dhAlterTipVendaSaida"));
						}

						/*
						 * Tipo de venda com condição padrão usa 50%; caso contrário usa 97%
						 */

						BigDecimal percDescontoValorUnitario = new BigDecimal("0.97");
						if (possuiStandard) {
							percDescontoValorUnitario = new BigDecimal("0.50");
						}

						String sqlItens = " SELECT c.nunota, c.codemp, i.sequencia, i.codprod, nvl(i.controle,'0') as controle, i.QTDVOL, i.qtdneg, i.vlrunit, ";
						// VLRUNITALT adds per-unit substitution tax and IPI to the unit price,
						// rounded to 2 places: vlrunit 10, VLRSUBST 6, VLRIPI 3, QTDNEG 3 gives 10
						// + 2 + 1 = 13.00. Only items with a non-null controle are selected.
						sqlItens += "c.tipmov, c.codtipoper, NVL(i.AD_QTDVOLPARACOLETAR,0) QTDVOLPARACOLETAR, i.codlocalorig, ROUND((i.vlrunit + (i.VLRSUBST/i.QTDNEG) + (i.VLRIPI/i.QTDNEG) ),2) VLRUNITALT ";
						sqlItens += "\t\t  FROM TGFCAB c, TGFITE i  ";
						sqlItens += "\t\t WHERE c.nunota = i.nunota ";
						sqlItens += "\t\t   AND i.controle IS NOT NULL ";
						sqlItens += "\t\t   AND c.nunota = " + nuNota;

						// executa a query
						queryItensSaida.nativeSelect(sqlItens);

						while (queryItensSaida.next()) {

							int sequencia = queryItensSaida.getInt("sequencia");

							// VERIFICA SE O ITEM DA NOTA POSSUI APONTAMENTO DE MOVIMENTAÇÃO CONFERIDO
							String sqlNotaItemAvo = "\tSELECT \tcia.NUNOTA, avo.id, mov.codlocal, mov.codlocend, mov.sequencia ";
							sqlNotaItemAvo += "\t  \t\tFROM \tAD_TGFCABITEAVO cia, ";
							sqlNotaItemAvo += "\t  \t\t\t\tTPRAVO avo, ";
							sqlNotaItemAvo += "\t  \t\t\t\tAD_TPRAVOMOV mov  ";
							sqlNotaItemAvo += "\t \t\tWHERE \tcia.Nunota = mov.nunota ";
							sqlNotaItemAvo += "\t   \t\t\tAND avo.id = mov.id ";
							sqlNotaItemAvo += "\t   \t\t\tAND avo.ad_sequenciaatual = mov.sequencia ";
							sqlNotaItemAvo += "\t   \t\t\tAND mov.idsta = 3 ";
							sqlNotaItemAvo += "\t   \t\t\tAND avo.id = cia.idavo ";
							sqlNotaItemAvo += "\t   \t\t\tAND cia.NUNOTA = {NUNOTA} ";
							sqlNotaItemAvo += "\t   \t\t\tAND cia.ITESEQ = {ITESEQ} ";

							queryNotaItemAvo.setParam("NUNOTA", nuNota);
							queryNotaItemAvo.setParam("ITESEQ", sequencia);

							queryNotaItemAvo.nativeSelect(sqlNotaItemAvo);
							boolean possuiNotaItemAvo = false;
							while (queryNotaItemAvo.next()) {
								int idAvo = queryNotaItemAvo.getInt("id");
								int sequenciaAtualEmbalagem = queryNotaItemAvo.getInt("sequencia");
								String codLocal = queryNotaItemAvo.getString("codlocal");
								String codLocend = queryNotaItemAvo.getString("codlocend");

								Object[] objApontamento = new Object[4];
								objApontamento[0] = idAvo;
								objApontamento[1] = codLocal;
								objApontamento[2] = codLocend;
								objApontamento[3] = sequenciaAtualEmbalagem;
								listApontamentoVolumesAssociados.add(objApontamento);
								possuiNotaItemAvo = true;
							}

							// Every selected item must yield at least one matching package. An
							// item with none triggers the error message naming the note and
							// sequence.
							if (!possuiNotaItemAvo) {
								contexto.mostraErro(
										"Não foi realizado coleta conferida para a nota: " + nuNota + " e sequencia: " + sequencia);
							}

						}

						// CRIAR NOTA DE SAIDA DA INDUSTRIA PARA A LOJA
						nuNotaRetSaidaIndustriaParaLoja = skwServicoCompras.saveCabecalhoNota(null, "0",
								String.valueOf(codEmpSaida), codTipoOperSaida, dhTipOperSaida, tipoMovimentoSaida,
								codParcSaida, codParcDestRet, codTipoVendaSaida, dhTipoVendaSaida, codCencusSaida,
								codNatSaida, serieNotaSaida, "", qtdVol.longValue(), pesoLiquido, pesoBruto, "", null,
								"");

						// Criação dos itens da nota saída - Indústria para LOJA
						queryItensSaida.setParam("NUNOTA", nuNota);
						// Runs the same item query again, this time to build the outgoing items in
						// the order the database returns them.
						queryItensSaida.nativeSelect(sqlItens);
						while (queryItensSaida.next()) {

							int codLocalOrig = queryItensSaida.getInt("codlocalorig");
							BigDecimal qtdNegSaida = queryItensSaida.getBigDecimal("qtdneg");
							BigDecimal vltUnitLiq = queryItensSaida.getBigDecimal("vlrunit");
							int qtdVolIteSaida = queryItensSaida.getInt("QTDVOL");

							// Example: vlrunit 10.00 × 0.97 = 9.7000, cut down to 9.70; quantity 3
							// gives 29.1000, cut down to 29.10. ROUND_DOWN truncates, so cents are
							// never rounded up.
							BigDecimal vltUnitLiqSaida = vltUnitLiq.multiply(percDescontoValorUnitario);
							vltUnitLiqSaida = vltUnitLiqSaida.setScale(2, BigDecimal.ROUND_DOWN);
							BigDecimal vltTotLiqSaida = vltUnitLiqSaida.multiply(qtdNegSaida);
							vltTotLiqSaida = vltTotLiqSaida.setScale(2, BigDecimal.ROUND_DOWN);
							int codProdutoSaida = queryItensSaida.getInt("codprod");
							String nroLoteSaida = queryItensSaida.getString("controle");

							sequenciaNotaSaida = skwServicoCompras.saveItensNota(codEmpSaida,
									Integer.parseInt(nuNotaRetSaidaIndustriaParaLoja), codProdutoSaida, qtdNegSaida,
									vltUnitLiqSaida, vltTotLiqSaida, qtdVolIteSaida, codLocalOrig, nroLoteSaida);
							// Maps each source item sequence to the sequence of the outgoing item
							// created from it; the incoming loop uses this map to link items
							// pairwise.
							sequenciasNotaSaida.put(queryItensSaida.getInt("sequencia"), sequenciaNotaSaida);

						} // Fim loop do Itens Notas Saida

						// Confirma a nota de saída
						skwServicoProducao.confirmarNota(new Long(nuNotaRetSaidaIndustriaParaLoja));

						// MARCA QUE A NOTA FOI CONFIRMADA COM SUCESSO
						nuNotaRetSaidaIndustriaParaLojaConfirmada = true;
						mensagemColeta += ", NF Saida Acme Industria para Loja Centro: " + nuNotaRetSaidaIndustriaParaLoja;

						/* Busca os dados da nota de saida do fabricante para a loja */
						String sqlNotaRetSaidaIndustriaParaLoja = " SELECT c.NUMNOTA, c.chavenfe FROM TGFCAB c WHERE c.nunota = {NUNOTA} ";
						queryNotaSaidaFabricaParaLoja.setParam("NUNOTA", nuNotaRetSaidaIndustriaParaLoja);
						queryNotaSaidaFabricaParaLoja.nativeSelect(sqlNotaRetSaidaIndustriaParaLoja);
						chaveNFSaida = "";
						numNotaSaida = "";
						while (queryNotaSaidaFabricaParaLoja.next()) {
							chaveNFSaida = queryNotaSaidaFabricaParaLoja.getString("chavenfe");
							numNotaSaida = queryNotaSaidaFabricaParaLoja.getString("NUMNOTA");
						}

						// The outgoing note number becomes the incoming note's document number,
						// and its key fills two key parameters. The incoming header reuses the
						// source note's volumes and weights.
						nuNotaRetEntradaFilatiFortalezaDeFilatiIndustria = skwServicoCompras.saveCabecalhoNotaEntrada(null,
								numNotaSaida, String.valueOf(codEmpEntrada), codTipoOperEntrada, dhTipOperEntrada,
								tipoMovimentoEntrada, codParcEntrada, codParcDestRet, codTipoVendaEntrada, dhTipoVendaEntrada,
								codCencusEntrada, codNatEntrada, serieNotaEntrada, chaveNFSaida, chaveNFSaida,
								qtdVol.longValue(), pesoLiquido, pesoBruto, "", null, "");

						System.out.println("nuNotaRetEntradaFilatiFortalezaDeFilatiIndustria - " + nuNotaRetEntradaFilatiFortalezaDeFilatiIndustria);

						// The items are read a third time through a plain JDBC connection,
						// executing the same SQL text with the note number already embedded. The
						// connection is closed in finally whether the loop succeeds or not.
						Connection connection = EnviromentUtils.conectarMeldaria();
						try {

							PreparedStatement preparedStatement = connection.prepareStatement(sqlItens);

							ResultSet resultSet = preparedStatement.executeQuery();
							/* Criar os itens da nota de entrada */
							while (resultSet.next()) {

								int codLocalOrigEntrada = resultSet.getInt("codlocalorig");
								BigDecimal qtdNegEntrada = resultSet.getBigDecimal("qtdneg");
								// The incoming price starts from VLRUNITALT, so it includes the
								// tax shares. Example: 13.00 × 0.97 = 12.6100, and quantity 3
								// gives 37.8300. Unlike the outgoing side, neither value is
								// truncated to 2 places.
								BigDecimal vltUnitLiq = resultSet.getBigDecimal("VLRUNITALT");
								int qtdVolIteEntrada = resultSet.getInt("QTDVOL");

								BigDecimal vltUnitLiqEntrada = vltUnitLiq.multiply(percDescontoValorUnitario);
								BigDecimal vltTotLiqEntrada = vltUnitLiqEntrada.multiply(qtdNegEntrada);
								int codProdutoEntrada = resultSet.getInt("codprod");
								String nroLoteEntrada = resultSet.getString("controle");

								String sequenciaNotaEntrada = skwServicoCompras.saveItensNota(codEmpEntrada,
										Integer.parseInt(nuNotaRetEntradaFilatiFortalezaDeFilatiIndustria), codProdutoEntrada,
										qtdNegEntrada, vltUnitLiqEntrada, vltTotLiqEntrada, qtdVolIteEntrada,
										codLocalOrigEntrada, nroLoteEntrada);

								// VINCULA O ITEM DA NOTA DE ENTRADA AO ITEM DA NOTA DE SAIDA
								skwServicoCompras.saveCompraVendaVariosPedido(
										Integer.parseInt(nuNotaRetEntradaFilatiFortalezaDeFilatiIndustria), sequenciaNotaEntrada,
										qtdNegEntrada, Integer.parseInt(nuNotaRetSaidaIndustriaParaLoja), Integer.parseInt(sequenciasNotaSaida.get(resultSet.getInt("sequencia"))));

							}

							resultSet.close();
							preparedStatement.close();
						} catch (Exception e) {
							e.printStackTrace();
							// Only the message survives the rethrow; the outer catch appends it to
							// the user message.
							throw new Exception(e.getMessage());
						} finally {
							connection.close();
						}

						// Confirma a nota de entrada
						skwServicoProducao.confirmarNota(new Long(nuNotaRetEntradaFilatiFortalezaDeFilatiIndustria));
						// Set after confirmation for the same reason as the outgoing flag: it
						// decides between cancelling and deleting on a later failure.
						nuNotaEntradaLojaConfirmada = true;

						mensagemColeta += ", NF Entrada Acme Loja Centro de Acme Fábrica: "
								+ nuNotaRetEntradaFilatiFortalezaDeFilatiIndustria;

						// Each collected package gets two movements with status 3. Sequence +1
						// records the incoming note, and sequence +2 records the source note.
						// Example: current sequence 4 produces rows 5 and 6.
						for (Object[] objApontamentoCol : listApontamentoVolumesAssociados) {

							int idAvo = (int) objApontamentoCol[0];
							String codLocal = (String) objApontamentoCol[1];
							String codLocend = (String) objApontamentoCol[2];
							int sequenciaAtualEmbalagem = (int) objApontamentoCol[3];
							String idStaParaAtualizar = "3";

							inserirMovimentoAvo(idAvo, sequenciaAtualEmbalagem + 1, idStaParaAtualizar, codEmpEntrada,
									nuNotaRetEntradaFilatiFortalezaDeFilatiIndustria, codLocal, codLocend, usuLogado);

							inserirMovimentoAvo(idAvo, sequenciaAtualEmbalagem + 2, idStaParaAtualizar, codEmpEntrada,
									nuNota, codLocal, codLocend, usuLogado);
						}
					} // Fim loop do cabeçalho
				} catch (Exception e) {
					e.printStackTrace();
					throw new Exception(e.getMessage());
				}
			} // CONCLUIU A EXECUÇÃO DA TRANSFERENCIA

			mensagem.append("Transferência realizada com sucesso ").append(mensagemColeta);
			System.out.println(mensagemColeta.toString());
		} catch (Exception e) {

			// EM CASO DE ERRO, CANCELA OU EXCLUI AS NOTAS GERADAS
			if (!"".equals(nuNotaRetSaidaIndustriaParaLoja)) {
				if (nuNotaRetSaidaIndustriaParaLojaConfirmada) {
					skwServicoProducao.cancelarNota(new Long(nuNotaRetSaidaIndustriaParaLoja),
							"Cancelamento automatico por falha na transferencia da fabrica para loja");
				} else {
					skwServicoProducao.excluirNotas(new Long(nuNotaRetSaidaIndustriaParaLoja));
				}
			}

			if (!"".equals(nuNotaRetEntradaFilatiFortalezaDeFilatiIndustria)) {
				if (nuNotaEntradaLojaConfirmada) {
					skwServicoProducao.cancelarNota(new Long(nuNotaRetEntradaFilatiFortalezaDeFilatiIndustria),
							"Cancelamento automatico por falha na transferencia da fabrica para loja");
				} else {
					skwServicoProducao.excluirNotas(new Long(nuNotaRetEntradaFilatiFortalezaDeFilatiIndustria));
				}
			}

			queryNota.close();
			queryItensSaida.close();
			queryTipoNegociacao.close();
			queryNotaItemAvo.close();
			queryNotaSaidaFabricaParaLoja.close();
			// The error message follows any text already in mensagem; after a failure nothing else
			// has been appended.
			mensagem.append(e.getMessage());

		} finally {
			// Runs on both success and failure, so the user always receives either the success
			// text or the error message.
			contexto.setMensagemRetorno(mensagem.toString());

			queryNota.close();
			queryItensSaida.close();
			queryTipoNegociacao.close();
			queryNotaItemAvo.close();
			queryNotaSaidaFabricaParaLoja.close();
		}
	}

	/**
	 * Inserts one package movement row stamped with the database's sysdate and the given user.
	 * Each call opens its own connection and commits when auto-commit is off. These rows are
	 * committed apart from the note services, so the note cancellation and deletion in doAction do
	 * not remove them. The statement and the connection are closed in nested finally blocks.
	 */
	private void inserirMovimentoAvo(int idAvo, int sequencia, String idSta, int codEmp, Object nuNota,
			String codLocal, String codLocend, String usuario) throws Exception {
		String sql = " INSERT INTO AD_TPRAVOMOV(ID, SEQUENCIA, IDSTA, DATAMOV, CODEMP, NUNOTA, CODLOCAL, CODLOCEND, USUARIOULTALTERACAO, DATAULTALTERACAO) values (?, ?, ?, sysdate, ?, ?, ?, ?, ?, sysdate )";
		Connection connection = EnviromentUtils.conectarMeldaria();
		try {
			PreparedStatement preparedStatement = connection.prepareStatement(sql);
			try {
				preparedStatement.setInt(1, idAvo);
				preparedStatement.setInt(2, sequencia);
				preparedStatement.setString(3, idSta);
				preparedStatement.setInt(4, codEmp);
				// setObject lets the caller pass either the new note number as a string or the
				// source note key as a BigDecimal.
				preparedStatement.setObject(5, nuNota);
				preparedStatement.setString(6, codLocal);
				preparedStatement.setString(7, codLocend);
				preparedStatement.setString(8, usuario);
				preparedStatement.executeUpdate();
				if (!connection.getAutoCommit()) {
					connection.commit();
				}
			} finally {
				preparedStatement.close();
			}
		} finally {
			connection.close();
		}
	}
}
