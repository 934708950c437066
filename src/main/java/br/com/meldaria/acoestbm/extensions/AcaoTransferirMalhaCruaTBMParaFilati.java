/*
 * For each selected row this action takes an approved outgoing note and builds a matching order
 * note and then an incoming note in another company, swapping each product for its mirror product.
 * The row's header is read and checked, and its items are checked for a mirror code and a
 * conferred packaging collection. Next an order is created from the mirrored items, released and
 * confirmed. If the order reaches status "L", an entry note is built from the order's items and
 * linked to them, a manifest is sent, the entry is confirmed and packaging movements are written.
 * The query executors are shared across the rows and closed in the finally block. On failure the
 * notes created for the failing row are deleted, and the result text goes back through
 * setMensagemRetorno.
 */
package br.com.meldaria.acoestbm.extensions;

import br.com.meldaria.acoestbm.entity.Manifesto;
import br.com.meldaria.acoestbm.services.SkwServicoCompras;
import br.com.meldaria.acoestbm.services.SkwServicoProducao;
import br.com.meldaria.acoestbm.util.EnviromentUtils;
import br.com.meldaria.extensions.actionbutton.AcaoRotinaJava;
import br.com.meldaria.extensions.actionbutton.ContextoAcao;
import br.com.meldaria.extensions.actionbutton.QueryExecutor;
import br.com.meldaria.extensions.actionbutton.Registro;

import java.math.BigDecimal;
import java.text.SimpleDateFormat;

public class AcaoTransferirMalhaCruaTBMParaFilati implements AcaoRotinaJava{

    /**
     * Both service fields are rebuilt at the start of every doAction call from that call's
     * context, so no state carries over from an earlier run.
     */
    private SkwServicoCompras skwServicoCompras;
    private SkwServicoProducao skwServicoProducao;

	@Override
	public void doAction(ContextoAcao contexto) throws Exception {
		skwServicoProducao = new SkwServicoProducao(contexto);
        skwServicoCompras = new SkwServicoCompras(contexto);
		StringBuffer mensagem = new StringBuffer();
		// Each query gets its own executor so that a nested loop, such as the item loop running
		// the packaging query, does not replace the result set an outer loop is still reading. All
		// of them are closed in finally.
		QueryExecutor queryNota = contexto.getQuery();
		QueryExecutor queryTipoNegociacao = contexto.getQuery();
		QueryExecutor queryItensSaida = contexto.getQuery();
		QueryExecutor queryItensEntrada = contexto.getQuery();
		QueryExecutor queryNotaSaidaFabricaParaLoja = contexto.getQuery();
		QueryExecutor queryNotaItemAvo = contexto.getQuery();
		QueryExecutor queryNotaParaExcluir = contexto.getQuery();
		QueryExecutor queryConfNotaPedido = contexto.getQuery();
    	QueryExecutor queryProdEspelho = contexto.getQuery();

		// The logged user's code is concatenated straight into the TSILIB update and the
		// AD_TPRAVOMOV insert as the releasing or altering user.
		String usuLogado = contexto.getUsuarioLogado().toString();
		String mensagemColeta = "";
		String nuNotaRetSaidaIndustriaParaLoja = "";
		boolean nuNotaRetSaidaIndustriaParaLojaConfirmada = false;
		// nuNotaEntrada and nuNotaPedido live at method scope so the outer catch can see which
		// notes the failing row created and delete them.
		String nuNotaEntrada = "";
		// This one location code is used for the order items, the entry items and the CODLOCAL of
		// each new packaging movement.
		int codLocalOrig = 201002;
		String nuNotaPedido = "";

		try {
			Registro[] linhas = contexto.getLinhas();
			for (Registro registro : linhas) {
				// Both note numbers are reset per row, so rollback only removes notes from the row
				// that failed. Notes from rows that already finished are kept.
				nuNotaEntrada = "";
				nuNotaPedido = "";
				try {
					// VALORES FIXO
					int codEmpPedido = 6;
					String tipoMovimentoPedido = "O";
					String codTipoOperPedido = "217";
					String dhTipoOperPedido = "";
					String dhTipOperPedido = "";
					String serieNotaPedido = "";
					String chaveNFERef = "";
					String codParcPedido = "7";
					String codParcDestPedido = "0";
					String numNotaPedido = "0";
					String sequenciaNotaPedido = "";

					int codEmpEntrada = 6;
					String tipoMovimentoEntrada = "C";
					String codTipoOperEntrada = "520";
					String dhTipoOperEntrada = "";
					String dhTipOperEntrada = "";
					String serieNotaEntrada = "2";
					String codParcEntrada = "7";
					String sequenciaNotaEntrada = "";

					String codCencus = "10222";
					String codNat = "20101002";

					String dhTipVenda = "";

					// Formats each DHALTER date as text, for example 05/03/2020 14:07:09, for the
					// save methods.
					SimpleDateFormat formatter2 = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss");
					// FIM VALORES FIXOS

					BigDecimal nuNota = (BigDecimal) registro.getCampo("NUNOTA");
					// Reads the header of the selected note. If no row matches, the while loop
					// below never runs and this row creates nothing.
					String sqlNota = " 	SELECT 	c.nunota, c.codtipoper, c.codtipvenda, codemp, ";
					sqlNota += "				NVL(c.qtdvol,0) qtdvol, NVL(c.peso,0) pesoLiquido, ";
					sqlNota += "				NVL(c.pesobruto,0) pesoBruto, statusnfe, CHAVENFE, codParcDest, numnota, codparc ";
					sqlNota += "		  FROM TGFCAB c ";
					sqlNota += "		 WHERE c.nunota = {NUNOTA} ";

					queryNota.setParam("NUNOTA", nuNota);
					queryNota.nativeSelect(sqlNota);

					while (queryNota.next()) {

						int codEmp = queryNota.getInt("codemp");
						int codTipOper = queryNota.getInt("codtipoper");
						int codTipVenda = queryNota.getInt("codtipvenda");
						String chaveNfe = queryNota.getString("CHAVENFE");
						BigDecimal qtdVol = queryNota.getBigDecimal("qtdvol");
						BigDecimal pesoLiquido = queryNota.getBigDecimal("pesoLiquido");
						BigDecimal pesoBruto = queryNota.getBigDecimal("pesoBruto");
						String statusnfe = queryNota.getString("statusnfe");
						String codParcDest = queryNota.getString("codParcDest");
						String codParc = queryNota.getString("codParc");
						String numNota  = queryNota.getString("numnota");

						// VALIDACOES

						if (!"702".equals(String.valueOf(codTipOper))) {
							contexto.mostraErro("Só é possível realizar a transferência para a TOP 702 ");
						}

						if (!"1".equals(String.valueOf(codEmp))) {
							contexto.mostraErro("Só é possível realizar a transferência para a Filati da Empresa 1 ");
						}

						// String.valueOf turns a null status into "null", so a missing status
						// fails the comparison instead of throwing.
						if (!"A".equals(String.valueOf(statusnfe))) {
							contexto.mostraErro("Só é possível realizar a entrada na Filati para notas já aprovadas na SEFAZ ");
						}

						if (!"4".equals(String.valueOf(codParc))) {
							contexto.mostraErro("Só é possível realizar a entrada para notas do Parceiro(4 - FILATI INDUSTRIA DE MALHAS S/A) " );
						}

						// BUSCA OS PARAM PARA CABEÇALHO
						String sqlTipoNegociacao = " SELECT codtipvenda, dhalterVenda, ";
						sqlTipoNegociacao += "    			(	SELECT MAX(DHALTER) DHALTER ";
						sqlTipoNegociacao += "       			FROM tgftop ";
						sqlTipoNegociacao += "      			WHERE tgftop.codtipoper = {CODTOPPEDIDO}) dhAlterTopPedido, ";
						sqlTipoNegociacao += "    			(	SELECT MAX(DHALTER) DHALTER ";
						sqlTipoNegociacao += "       			FROM tgftop ";
						sqlTipoNegociacao += "      			WHERE tgftop.codtipoper = {CODTOPENTRADA}) dhAlterTopEntrada ";
						sqlTipoNegociacao += "  		FROM (	SELECT 	codtipvenda, MAX(DHALTER) dhalterVenda ";
						sqlTipoNegociacao += "       			FROM 	Tgftpv ";
						sqlTipoNegociacao += "      			GROUP BY codtipvenda) T ";
						sqlTipoNegociacao += " 		  WHERE codtipvenda = {CODTIPVENDA}  ";

						queryTipoNegociacao.setParam("CODTOPPEDIDO", codTipoOperPedido);
						queryTipoNegociacao.setParam("CODTIPVENDA", codTipVenda);
						queryTipoNegociacao.setParam("CODTOPENTRADA", codTipoOperEntrada);
						queryTipoNegociacao.nativeSelect(sqlTipoNegociacao);

						while (queryTipoNegociacao.next()) {
							// Tipo de Operacao do Pedido e da Entrada
							dhTipoOperPedido = formatter2.format(queryTipoNegociacao.getDate("dhAlterTopPedido"));
							dhTipOperEntrada = formatter2.format(queryTipoNegociacao.getDate("dhAlterTopEntrada"));
							// Tipo Negociacao
							dhTipVenda = formatter2.format(queryTipoNegociacao.getDate("dhalterVenda"));
						}

						// BUSCA ITENS
						String sqlItens = " SELECT c.nunota, c.codemp, i.sequencia, i.codprod, nvl(i.controle,'0') as controle, i.QTDVOL, i.qtdneg, i.vlrunit, c.tipmov, c.codtipoper, NVL(i.AD_QTDVOLPARACOLETAR,0) QTDVOLPARACOLETAR, i.codlocalorig, ROUND((i.vlrunit + (i.VLRSUBST/i.QTDNEG) + (i.VLRIPI/i.QTDNEG) ),2) VLRUNITALT, p.AD_CODPRODESPELHOTRANSF ";
						sqlItens += "		  FROM TGFCAB c, TGFITE i, TGFPRO p  ";
						sqlItens += "		 WHERE c.nunota = i.nunota ";
						sqlItens += "		   AND i.controle IS NOT NULL ";
						sqlItens += "		   AND i.codprod = p.codprod ";
						sqlItens += "		   AND c.nunota = " + nuNota;


						queryItensSaida.nativeSelect(sqlItens);

						// Embalagens (AVO) com coleta conferida vinculadas a nota
                        String sqlNotaItemAvo = 	"	SELECT 	cia.NUNOTA, avo.id, mov.sequencia, mov.codlocend ";
                        sqlNotaItemAvo += 			"  		FROM 	AD_TGFCABITEAVO cia, ";
                        sqlNotaItemAvo += 			"  					TPRAVO avo, ";
                        sqlNotaItemAvo += 			"  					AD_TPRAVOMOV mov  ";
                        sqlNotaItemAvo += 			" 		WHERE 	cia.Nunota = mov.nunota ";
                        sqlNotaItemAvo += 			"   			AND avo.id = mov.id ";
                        sqlNotaItemAvo += 			"   			AND avo.ad_sequenciaatual = mov.sequencia ";
                        sqlNotaItemAvo += 			"   			AND mov.idsta = 4 ";
                        sqlNotaItemAvo += 			"   			AND mov.codemp = {CODEMP}";
                        sqlNotaItemAvo += 			"   			AND avo.id = cia.idavo ";
                        sqlNotaItemAvo += 			"   			AND cia.NUNOTA = {NUNOTA} ";


						// VALIDA ITENS: PRODUTO ESPELHO E COLETA CONFERIDA
						while (queryItensSaida.next()) {
							int sequencia = queryItensSaida.getInt("sequencia");
							int codProdutoEspelho = queryItensSaida.getInt("AD_CODPRODESPELHOTRANSF");
							int codProdutoSaida = queryItensSaida.getInt("codprod");

							// A zero mirror code aborts the row. The text is appended before
							// throwing, so the endsWith check in the outer catch does not add it a
							// second time.
							if(codProdutoEspelho == 0){
								String msg = "O Produto " + codProdutoSaida + ", não tem item espelho associado. ";
								mensagem.append(msg);
								throw new Exception(msg);
							}

							queryNotaItemAvo.setParam("NUNOTA",nuNota);
							queryNotaItemAvo.setParam("CODEMP",codEmp);
							boolean possuiNotaItemAvo = false;
							queryNotaItemAvo.nativeSelect(sqlNotaItemAvo);

							while (queryNotaItemAvo.next()) {
                                possuiNotaItemAvo = true;
                            }
                            if (!possuiNotaItemAvo) {
                                contexto.mostraErro("Não foi realizado coleta conferida" +
                                        " para a nota: " + nuNota +
                                        " e sequencia: " + sequencia);
                            }
                        }

						// Parâmetros
						String observacaoPedido = ".";

						// Creates the order header from the fixed order constants and the source
						// note's sale type, volumes and weights. qtdVol.longValue() drops any
						// fraction, so 3.7 becomes 3.
						nuNotaPedido = skwServicoCompras.saveCabecalhoNota(null, numNotaPedido, String.valueOf(codEmpPedido), codTipoOperPedido,
								dhTipoOperPedido, tipoMovimentoPedido, codParcPedido, codParcDestPedido, String.valueOf(codTipVenda), dhTipVenda,
								codCencus, codNat, serieNotaPedido, chaveNFERef, qtdVol.longValue(), pesoLiquido, pesoBruto, observacaoPedido, null, "");

						// The item query runs again because the validation loop already consumed
						// its rows.
						queryItensSaida.nativeSelect(sqlItens);
						while (queryItensSaida.next()) {

							int codProdutoEspelho = queryItensSaida.getInt("AD_CODPRODESPELHOTRANSF");
							BigDecimal qtdNegSaida = queryItensSaida.getBigDecimal("qtdneg");
							BigDecimal vltUnitLiq = queryItensSaida.getBigDecimal("vlrunit");
							int qtdVolIteSaida = queryItensSaida.getInt("QTDVOL");
							// The line total is vlrunit × qtdneg without rounding, for example
							// 12.50 × 4 = 50.00.
							BigDecimal vltTotLiqSaida = vltUnitLiq.multiply(qtdNegSaida);
							String nroLoteSaida = queryItensSaida.getString("controle");

							// Each item is saved under its mirror product, with the source
							// quantity, price, volume and lot (controle), into the new order.
							sequenciaNotaPedido = skwServicoCompras.saveItensNota(codEmpPedido, Integer.parseInt(nuNotaPedido), codProdutoEspelho, qtdNegSaida, vltUnitLiq,
									vltTotLiqSaida, qtdVolIteSaida, codLocalOrig, nroLoteSaida);
						}

						// The order is confirmed. Then its TSILIB rows keyed by NUCHAVE = the
						// order number are marked released with the logged user. Then confirmation
						// is requested again, after the release is recorded.
						skwServicoProducao.confirmarNota(new Long(nuNotaPedido));
						String sqlUpdRetencao = 	" UPDATE TSILIB" +
														" SET DHLIB = sysdate, VLRATUAL = 1, VLRLIBERADO = 1, codusulib = " + usuLogado +
														" WHERE NUCHAVE = " + nuNotaPedido + " ";
						EnviromentUtils.updateQueryConnection(sqlUpdRetencao);


						skwServicoProducao.confirmarNota(new Long(nuNotaPedido));

						queryConfNotaPedido.setParam("NUNOTA", nuNotaPedido);

						String sqlConfNotaPedido = " SELECT c.codemp, c.nunota, c.numnota, c.serienota, c.statusnota, to_char(dtentsai,'dd/MM/yyyy') dtentsai ";
						sqlConfNotaPedido += "		  FROM TGFCAB c ";
						sqlConfNotaPedido += "		 WHERE c.nunota = {NUNOTA} ";

						// Reads the order header back. Its statusnota decides whether the entry
						// note is built or the order is rolled back.
						queryConfNotaPedido.nativeSelect(sqlConfNotaPedido);
						while (queryConfNotaPedido.next()) {
							String statusNotaPedido = queryConfNotaPedido.getString("statusnota");
							// NOTA DE ENTRADA NA FILATI
							if(statusNotaPedido.equals("L")){

								System.out.println("Gerou Nota do Pedido - " + nuNotaPedido);
								String observacaoEntrada = ".";

								// The entry header reuses the source note's numNota, and its
								// chaveNfe is passed twice, together with the fixed entry
								// constants and the shared sale type, volume and weight values.
								nuNotaEntrada = skwServicoCompras.saveCabecalhoNotaEntrada(null, numNota, String.valueOf(codEmpEntrada), codTipoOperEntrada,
										dhTipOperEntrada, tipoMovimentoEntrada, codParcEntrada, null, String.valueOf(codTipVenda), dhTipVenda,
										codCencus, codNat, serieNotaEntrada, chaveNfe, chaveNfe,
										qtdVol.longValue(), pesoLiquido, pesoBruto, observacaoEntrada, null, "");


								// Reads the items of the order, not of the source note. That way
								// the entry copies the already mirrored products, quantities,
								// prices and lots.
								String sqlItensEntrada = " SELECT c.nunota, c.codemp, i.sequencia, i.codprod, nvl(i.controle,'0') as controle, i.QTDVOL, i.qtdneg, i.vlrunit, c.tipmov, c.codtipoper, NVL(i.AD_QTDVOLPARACOLETAR,0) QTDVOLPARACOLETAR, i.codlocalorig ";
								sqlItensEntrada += "		  FROM TGFCAB c, TGFITE i ";
								sqlItensEntrada += "		 WHERE c.nunota = i.nunota ";
								sqlItensEntrada += "		   AND c.nunota = {NUNOTA} ";



								queryItensEntrada.setParam("NUNOTA", nuNotaPedido);
								queryItensEntrada.nativeSelect(sqlItensEntrada);

								while (queryItensEntrada.next()) {
									BigDecimal qtdNegSaida = queryItensEntrada.getBigDecimal("qtdneg");
									BigDecimal vltUnitLiq = queryItensEntrada.getBigDecimal("vlrunit");
									int qtdVolIteSaida = queryItensEntrada.getInt("QTDVOL");
									BigDecimal vltTotLiqSaida = vltUnitLiq.multiply(qtdNegSaida);

									int codProdutoEntrada = queryItensEntrada.getInt("codprod");
									String nroLoteSaida = queryItensEntrada.getString("controle");
									// INFORMAÇÕES DE ORIGEM (PEDIDO) PARA O VINCULO
									int nuDocOrig = queryItensEntrada.getInt("nunota");
									int sequenciaOrig = queryItensEntrada.getInt("sequencia");

									// Each entry item is saved in the entry company with the same
									// location and lot as the order item.
									sequenciaNotaEntrada = skwServicoCompras.saveItensNota(codEmpEntrada, Integer.parseInt(nuNotaEntrada), codProdutoEntrada, qtdNegSaida, vltUnitLiq,
											vltTotLiqSaida, qtdVolIteSaida, codLocalOrig, nroLoteSaida);

									// VINCULO ENTRE ITEM DA ENTRADA E ITEM DO PEDIDO
									int nuDocEntrada = Integer.parseInt(nuNotaEntrada);
									System.out.println(" INSERT VAR NUNOTA(ENTRADA) " + nuDocEntrada + " - " + sequenciaNotaEntrada + " - " + qtdNegSaida + " - NUNOTA(PEDIDO)" + nuDocOrig + " - " + sequenciaOrig);
									// Links the new entry item to its order item, using the
									// order's nunota and sequencia as origin and the entry
									// quantity as the linked amount.
									skwServicoCompras.saveCompraVendaVariosPedido(nuDocEntrada, sequenciaNotaEntrada, qtdNegSaida, nuDocOrig, sequenciaOrig);

								}

								//ENVIO DE MANIFESTO - APOS GERAR A NOTA DE ENTRADA NA FILATI
								Manifesto manifesto = new Manifesto();
								String evento = "210200";
								manifesto.setChaveNFe(chaveNfe);
								manifesto.setCodEmp(String.valueOf(codEmpEntrada));
								manifesto.setNuNota(String.valueOf(nuNotaEntrada));
								manifesto.setTipoEvento(evento);
								skwServicoCompras.enviaManifestoSefaz(manifesto);
								//CONFIRMA A NOTA DE ENTRADA
								skwServicoProducao.confirmarNota(new Long(nuNotaEntrada));

								// Insere movimentacao de embalagem na entrada Fábrica
								queryNotaItemAvo.setParam("NUNOTA",nuNota);
								queryNotaItemAvo.setParam("CODEMP",codEmp);
								queryNotaItemAvo.nativeSelect(sqlNotaItemAvo);

								while (queryNotaItemAvo.next()) {
									int idAvo = queryNotaItemAvo.getInt("id");
									int sequenciaatual = queryNotaItemAvo.getInt("sequencia");
									String codLocend = queryNotaItemAvo.getString("codlocend");
									// The new movement takes the next sequence, so a current
									// sequence of 3 gives 4, with IDSTA 1, the entry company,
									// codLocalOrig and the same codlocend.
									int sequenciaAtualEmbalagem = (sequenciaatual + 1);

									String sqlInsertTprAvoMov = " INSERT INTO AD_TPRAVOMOV(ID, SEQUENCIA, IDSTA, DATAMOV, CODEMP, CODLOCAL, CODLOCEND, USUARIOULTALTERACAO, DATAULTALTERACAO, NUNOTA) " +
											"values (" + idAvo + ", " + sequenciaAtualEmbalagem + ", " + "1" +
											", sysdate " + ", " +
											codEmpEntrada + ", " + codLocalOrig + ", " + codLocend + ", " +
											usuLogado + ", sysdate, " + nuNotaEntrada + ")";

									EnviromentUtils.updateQueryConnection(sqlInsertTprAvoMov);

									// Switches the packaging record's product to the mirror of its
									// current product, matching the product used on the entry.
									String sqlUpdMov = " 	UPDATE 	TPRAVO a ";
									sqlUpdMov += "  		SET 	a.CODPROD = (SELECT AD_CODPRODESPELHOTRANSF From TGFPRO pro WHERE pro.CODPROD = a.CODPROD)";
									sqlUpdMov += " 			WHERE 	a.ID = " + idAvo;

									EnviromentUtils.updateQueryConnection(sqlUpdMov);

								}

							}else {
								// If the order is not "L", it is deleted here and nuNotaPedido is
								// cleared so the outer catch does not delete it again. The final
								// text becomes "ERRO, Pedido de Compra 123 - Pedido não foi
								// liberado".
								mensagem.append("ERRO, Pedido de Compra " + nuNotaPedido);
								skwServicoProducao.excluirNotas(new Long(nuNotaPedido));
								nuNotaPedido = "";
								throw new Exception(" - Pedido não foi liberado");
							}

						}
						// When no entry was created for this row, nuNotaEntrada stays empty.
						mensagemColeta = mensagemColeta + ", NF Entrada Filati Fábrica: " + nuNotaEntrada;
					}

				} catch (Exception e) {
					// Prints the trace and rethrows with only the message, so the first failing
					// row stops the loop over the remaining rows.
					e.printStackTrace();
					throw new Exception(e.getMessage());
				}
			}
			// The success text is appended only after every row finishes without an exception.
			mensagem.append("Entrada na Filti realizada com sucesso " + mensagemColeta);
		} catch (Exception e) {
			if (!"".equals(nuNotaRetSaidaIndustriaParaLoja)) {
				if (nuNotaRetSaidaIndustriaParaLojaConfirmada) {
					skwServicoProducao.cancelarNota(new Long(nuNotaRetSaidaIndustriaParaLoja),"Cancelamento automatico por falha na entrada da Filati");
				} else {
					skwServicoProducao.excluirNotas(new Long(nuNotaRetSaidaIndustriaParaLoja));
				}
			}
			// Rollback deletes the failing row's entry note first and then its order. The
			// exception is not rethrown, so the action ends with the error text as its message.
			if (!"".equals(nuNotaEntrada)) {
				skwServicoProducao.excluirNotas(new Long(nuNotaEntrada));
			}
			if(nuNotaPedido.equals("")){
				//NÃO FAZ NADA
			} else{
				skwServicoProducao.excluirNotas(new Long(nuNotaPedido));
			}
			// Appends the error only if the text does not already end with it. A null message
			// compares and appends as "null".
			if (!mensagem.toString().endsWith(String.valueOf(e.getMessage()))) {
				mensagem.append(e.getMessage());
			}
		} finally {
			// Runs on success and failure alike, so the message is always set and every executor
			// is closed.
			contexto.setMensagemRetorno(mensagem.toString());
			queryNota.close();
			queryItensSaida.close();
			queryItensEntrada.close();
			queryTipoNegociacao.close();
			queryNotaItemAvo.close();
			queryNotaSaidaFabricaParaLoja.close();
			queryNotaParaExcluir.close();
			queryConfNotaPedido.close();
			queryProdEspelho.close();
		}

	}

}
