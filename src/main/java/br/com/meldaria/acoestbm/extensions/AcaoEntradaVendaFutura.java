/*
 * Turns one selected sale note of operation type 728 into a confirmed entry note that copies its
 * items and links each new item back to the sale item. The path runs from the sale header, which
 * is confirmed and batched when needed, to its NFe status check, then the negotiation-type change
 * dates and the existing-link check. Only after those does it save the entry header, items and
 * links, then confirm the entry and re-read it. The two service objects are rebuilt from the
 * context on every call. The mensagem buffer collects the text returned to the user on success and
 * on failure.
 */
package br.com.meldaria.acoestbm.extensions;

import br.com.meldaria.acoestbm.services.SkwServicoCompras;
import br.com.meldaria.acoestbm.services.SkwServicoProducao;
import br.com.meldaria.extensions.actionbutton.AcaoRotinaJava;
import br.com.meldaria.extensions.actionbutton.ContextoAcao;
import br.com.meldaria.extensions.actionbutton.QueryExecutor;
import br.com.meldaria.extensions.actionbutton.Registro;
import br.com.meldaria.modelcore.MGEModelException;

import java.math.BigDecimal;
import java.text.SimpleDateFormat;

public class AcaoEntradaVendaFutura implements AcaoRotinaJava {

	private SkwServicoCompras skwServicoCompras;
	private SkwServicoProducao skwServicoProducao;

	@Override
	public void doAction(ContextoAcao contexto) throws Exception {

		// Both services are built from the current action context on each call, so fields from an
		// earlier run are replaced before use.
		skwServicoProducao = new SkwServicoProducao(contexto);
		skwServicoCompras = new SkwServicoCompras(contexto);

		// Each query gets its own executor, which keeps the result sets of the nested loops below
		// apart; every executor has its parameters set right before its nativeSelect.
		QueryExecutor queryNota 									= contexto.getQuery();
		QueryExecutor queryNotaSaida 								= contexto.getQuery();
		QueryExecutor queryItens 		 							= contexto.getQuery();

		QueryExecutor queryTipoNegociacao = contexto.getQuery();
		QueryExecutor queryConsultaChaveRef = contexto.getQuery();
		QueryExecutor queryDocEntrada = contexto.getQuery();
		QueryExecutor queryNotaVendaFutura 							= contexto.getQuery();

		SimpleDateFormat formatter2 = new SimpleDateFormat(	"dd/MM/yyyy HH:mm:ss");

		// The buffer gathers status text in several steps and is handed to setMensagemRetorno both
		// in the row's catch and in the outer finally.
		StringBuffer mensagem = new StringBuffer();
		// Declared outside the try so the closing message can show the entry number; it stays
		// empty when no header was saved.
		String nuNotaEntVdaFutura = "";

		try {

			Registro[] linhas = contexto.getLinhas();

			if ( linhas.length == 0) {

				throw new MGEModelException("Selecione uma Nota");
			}

			for (final Registro registro : linhas) {

				// With more than one selected row the first iteration throws, so the rest of the
				// body runs only for a single note.
				if ( linhas.length == 0) {

					throw new MGEModelException("Selecione uma Nota");

				} else if ( linhas.length > 1 ) {

					throw new MGEModelException("Selecione apenas uma Nota");
				}

				try {

					BigDecimal nuNota = (BigDecimal) registro.getCampo("NUNOTA");

					// Fixed values for the entry header, passed unchanged to
					// saveCabecalhoNotaEntrada and, for the company, to every saveItensNota call.
					int codEmpEntrada = 6;
					String tipoMovimentoEntrada = "C";
					String codParcEntrada = "7";
					String codTipoOperEntrada = "321";

					String dhTipoVendaEntrada = "";
					String dhTipOperEntrada  = "";
					String codCencusEntrada = "10218";
					String codNatEntrada = "20103003";

					int nuNotaInt = 0;
					BigDecimal qtdVol 			  		= BigDecimal.ZERO;
					BigDecimal pesoLiquido		 		= BigDecimal.ZERO;
					BigDecimal pesoBruto 		  		= BigDecimal.ZERO;
					String sequenciaNotaEntrada 		= null;
					String sequenciaNotaSaida 			= null;

					// Passed to the header as the destination partner and the referenced NFe key.
					String codParcDestRet 	= "0";
					String chaveNfeRef 		= "";

					int nuDocSaida 	= 0;

					/**
					 * Executa Query que Busca Informações das Notas de Saida
					 */
					String sqlNota = " SELECT c.nunota, ";
					sqlNota += "	          c.serienota, ";
					sqlNota += "	          c.codtipoper, ";
					sqlNota += "	          c.codtipvenda, ";
					sqlNota += "	          c.codemp, ";
					sqlNota += "	          c.numnota, ";
					sqlNota += "	          c.statusnfe, ";
					sqlNota += "	          c.statusnota, ";
					sqlNota += "	          NVL(c.qtdvol,0) qtdvol, ";
					sqlNota += "	          NVL(c.peso,0) pesoLiquido, ";
					sqlNota += "			  NVL(c.pesobruto,0) pesoBruto, ";
					sqlNota += "			  to_char(dtentsai,'dd/MM/yyyy') dtentsai, ";
					// The function result is read as PENDENTE_APROVACAO; a non-null value blocks
					// confirmation further down.
					sqlNota += "			  NVL(FU_EVENTO_COMERCIAL_TBM(c.nunota),'') as PENDENTE_APROVACAO ";
					sqlNota += "		  FROM TGFCAB c ";
					sqlNota += "		 WHERE c.nunota = {NUNOTA} ";
					sqlNota += "		 AND   c.codtipoper = 728 ";

					// Prints the SQL to standard output before it runs.
					System.out.println( sqlNota );

					queryNota.setParam( "NUNOTA", nuNota );
					queryNota.nativeSelect( sqlNota );

					// The SQL filters on TOP 728, so a note of another type returns no row;
					// nothing is then created and the closing message shows an empty entry number.
					while( queryNota.next() ) {

						int codEmp = queryNota.getInt( "codemp" );
						String numNota = queryNota.getString( "numnota" );
						String serieNotaSaida = queryNota.getString( "serienota" );
						int codTipOper = queryNota.getInt( "codtipoper" );
						int codTipVenda = queryNota.getInt( "codtipvenda" );
						String dtEntSai 	= queryNota.getString( "dtentsai" );
						nuNotaInt = queryNota.getInt( "nunota" );

						// Informações
						qtdVol 			  		= queryNota.getBigDecimal( "qtdvol" );
						pesoLiquido		 		= queryNota.getBigDecimal( "pesoLiquido" );
						pesoBruto 		  		= queryNota.getBigDecimal( "pesoBruto" );
						// The sale's negotiation type is reused as the entry's negotiation type
						// and as the key for the change-date lookup.
						String codTipoVendaEntrada 		= queryNota.getString( "codtipvenda" );
						String nuNotaStr = queryNota.getString( "nunota" );
						nuDocSaida = queryNota.getInt( "nunota" );

						String aprovacaoPendente = queryNota.getString( "PENDENTE_APROVACAO" );
						String statusNotaVenda = queryNota.getString( "statusnota" );
						String statusNfeVenda = queryNota.getString( "statusnfe" );

						if( codTipOper != 728 ) {

							throw new Exception( " Esta TOP não esta configurada neste botão de ação [Devolucao de Venda Futura] - " + codTipOper );
						}

						// **************************************************************************************
						// Verifica se a Nota foi confirmada, se não estiver confirmada confirma a Nota
						// **************************************************************************************
						String msg ="";
						// Any status other than "L" needs confirming first; if approval is still
						// pending, the message goes into the buffer and the exception stops this
						// row.
						if( !statusNotaVenda.equals("L") ) {

							if( aprovacaoPendente != null ) {

								msg = " Notas de Entrada da Venda Futura [NúM. Único " + nuNota + "]"+
										", pendente Aprovação pelo - " + aprovacaoPendente;

								mensagem.append( msg );

								throw new Exception( msg );
							}

							/**
							 * Utiliza metodo para confirmar Nota
							 */
							skwServicoProducao.confirmarNota( Long.parseLong( nuNotaStr ) );
						}

						// **********************************************************************************************
						// Se a Nota Saida ainda não possui status da NFe, gera o Lote
						// **********************************************************************************************

						if( statusNfeVenda == null ) {

							/**
							 * Utiliza metodo para gerar Lote
							 */
							skwServicoProducao.gerarLote( Long.parseLong( nuNotaStr ) );
						}

						// The same note is read again after the confirmation and batch steps, this
						// time including its NFe key.
						queryNotaSaida.setParam( "NUNOTA", nuNota );

						String sqlNotaSaida = " SELECT c.codemp, c.nunota, c.numnota, c.serienota, c.chavenfe, c.statusnfe, c.statusnota, to_char(dtentsai,'dd/MM/yyyy') dtentsai ";
						sqlNotaSaida +=  "		  FROM TGFCAB c ";
						sqlNotaSaida +=  "		 WHERE c.nunota = {NUNOTA} ";

						queryNotaSaida.nativeSelect( sqlNotaSaida );

						while( queryNotaSaida.next() ) {

							//*****************************************************
							int codEmpSai 			= 0;
							String numUnicoSaida 	= "";
							String numNotaDev 		= "";
							String dtEntSaiStr 		= "";
							String cabChaveNFe 		= "";

							//*******************
							//*** Status Nota ***
							//*******************
							String statusNotaDev = queryNotaSaida.getString( "statusnota" );
							String statusNfe = queryNotaSaida.getString( "statusnfe" );
							// The company is wrapped as a Long because
							// gerarInutilizacaoDeNumeracaoNFE takes it in that form.
							Long codEmpSai_long = new Long( queryNotaSaida.getInt( "codemp" ) );

							numUnicoSaida 	= queryNotaSaida.getString( "NUNOTA" );
							numNotaDev 		= queryNotaSaida.getString( "NUMNOTA" );
							dtEntSaiStr 	= queryNotaSaida.getString( "DTENTSAI" );

							//*** Itens ***
							String nuNotaDev 	= queryNotaSaida.getString( "NUMNOTA" );
							String chaveNfeSaida 		= queryNotaSaida.getString( "chavenfe" );

							// *******************************************************************************
							// Verifica se a NFe da Nota Saida está aprovada, se não, inutiliza ou exclui a Nota
							// *******************************************************************************
							if( !statusNfe.equals("A") ) {

								// When the NFe is not "A", no entry is made. A note number other
								// than "0" is voided as a model "55" number with the sale's
								// series, while number "0" deletes the note by its unique number;
								// continue then moves to the next row.
								if( !"0".equals( numNotaDev ) ) {

									String modeloNotaSaida = "55";

									skwServicoProducao.gerarInutilizacaoDeNumeracaoNFE(
											codEmpSai_long,
											modeloNotaSaida,
											serieNotaSaida,
											new Long( numNotaDev ),
											"Inutilizacao automatica processo venda futura" );

								} else {

									skwServicoProducao.excluirNotas( new Long( numUnicoSaida ) );
								}

								// Retorna para o proxima Nota
								continue;
							}

							/**
							 * Executa Query que Verifica TOP e o Tipo de Negociação
							 */

							String sqlTipoNegociacao =  " SELECT codtipvenda, ";
							// The first subquery gives the latest change time of entry TOP 321,
							// the second that of the entry negotiation type. The outer query keeps
							// one row per negotiation type.
							sqlTipoNegociacao += "    			(	SELECT MAX(DHALTER) DHALTER ";
							sqlTipoNegociacao += "       			FROM tgftop ";
							sqlTipoNegociacao += "      			WHERE tgftop.codtipoper = {CODTOPENTRADA}) dhAlterTopEntrada, ";

							sqlTipoNegociacao += "    			(	SELECT MAX(dhalter) DHALTER ";
							sqlTipoNegociacao += "      			FROM tgftpv tpv ";
							sqlTipoNegociacao += "      			WHERE tpv.codtipvenda = {CODTIPVENDAENTRADA}) dhAlterTipVendaEntrada";
							sqlTipoNegociacao += "  		FROM (	SELECT 	codtipvenda, MAX(DHALTER) dhalter ";
							sqlTipoNegociacao += "       			FROM 	Tgftpv ";
							sqlTipoNegociacao += "      			GROUP BY codtipvenda) T ";
							sqlTipoNegociacao += " 		  WHERE codtipvenda = {CODTIPVENDA}  ";

							// CODTIPVENDAENTRADA and CODTIPVENDA both take the sale's negotiation
							// type, so both filters point at the same type.
							queryTipoNegociacao.setParam( "CODTOPENTRADA", codTipoOperEntrada );
							queryTipoNegociacao.setParam( "CODTIPVENDAENTRADA", codTipoVendaEntrada );
							queryTipoNegociacao.setParam( "CODTIPVENDA", codTipoVendaEntrada );

							System.out.println( sqlTipoNegociacao );

							queryTipoNegociacao.nativeSelect( sqlTipoNegociacao );

							// Both timestamps are formatted as dd/MM/yyyy HH:mm:ss for the header;
							// with no row, dhTipOperEntrada and dhTipoVendaEntrada keep their
							// empty initial values.
							while( queryTipoNegociacao.next()) {

								// Informações do Tipo de Negociação
								dhTipOperEntrada = formatter2.format(queryTipoNegociacao.getDate( "dhAlterTopEntrada" ));
								dhTipoVendaEntrada = formatter2.format(queryTipoNegociacao.getDate( "dhAlterTipVendaEntrada" ));
							}

							// **************************************************************************************
							// Verifica se a Nota de Saida já possui Nota de Entrada Referenciada
							// **************************************************************************************
							String nuNotaRefCriada = "";
							String nuNotaRefOrigem = "";

							// TGFVAR rows whose NUNOTAORIG is this sale note mean an entry note
							// was already generated from it; with several rows the loop keeps the
							// last one.
							String sqlConsultaChaveRef = " SELECT var.NUNOTA, var.NUNOTAORIG FROM TGFCAB cab, TGFVAR var WHERE var.NUNOTAORIG = cab.NUNOTA and cab.NUNOTA = {NUNOTA} ";

							queryConsultaChaveRef.setParam( "NUNOTA", nuNota );
							queryConsultaChaveRef.nativeSelect( sqlConsultaChaveRef );
							while( queryConsultaChaveRef.next() ) {

								// Informações de Controle
								nuNotaRefCriada		= queryConsultaChaveRef.getString( "NUNOTA" );
								nuNotaRefOrigem		= queryConsultaChaveRef.getString( "NUNOTAORIG" );
							}

							// A non-empty number means a link exists, so the row fails before any
							// header is saved, which keeps one sale note from producing two
							// entries.
							if( !"".equals( nuNotaRefCriada ) ) {

								mensagem.append( "A Nota de Saida da Venda Futura: " + nuNotaRefOrigem + " - " + chaveNfeSaida + ", já foi gerado no Número Único de Entrada " + nuNotaRefCriada );

								throw new Exception( "A Nota de Saida da Venda Futura: " +
										nuNotaRefOrigem + " - " + chaveNfeSaida
										+ ", já foi gerado no Número Único de Entrada " +
										nuNotaRefCriada );
							}

							/**
							 * Cria Cabeçalho da Nota de Entrada Venda Futura
							 */
							nuNotaEntVdaFutura = skwServicoCompras.saveCabecalhoNotaEntrada(
									null,
									numNotaDev,
									String.valueOf( codEmpEntrada ),
									codTipoOperEntrada,
									dhTipOperEntrada,
									tipoMovimentoEntrada,
									codParcEntrada,
									codParcDestRet,
									codTipoVendaEntrada,
									dhTipoVendaEntrada,
									codCencusEntrada,
									codNatEntrada, serieNotaSaida,
									chaveNfeSaida,
									chaveNfeRef,
									qtdVol.longValue(), pesoLiquido,
									pesoBruto, "", null, "");

							/**
							 * Monta e executa a Query de Itens
							 */
							queryItens.setParam( "NUNOTA", nuNota );

							// Items come from the sale note. Each is copied into the header just
							// saved, whose returned number is parsed as an int for every item, so
							// that value must be numeric.
							String sqlItens = " SELECT c.nunota, c.codemp, i.sequencia, i.codprod, nvl(i.controle,'0') as controle, i.QTDVOL, i.qtdneg, i.vlrunit, c.tipmov, c.codtipoper, NVL(i.AD_QTDVOLPARACOLETAR,0) QTDVOLPARACOLETAR, i.codlocalorig ";
							sqlItens +=  "		  FROM TGFCAB c, TGFITE i ";
							sqlItens +=  "		 WHERE c.nunota = i.nunota ";
							sqlItens +=  "		   AND c.nunota = {NUNOTA} ";

							queryItens.nativeSelect( sqlItens );

							while( queryItens.next() ) {

								/**
								 * Parametros dos Itens da Nota de Saida
								 */
								int codLocalOrig = queryItens.getInt("codlocalorig");
								BigDecimal qtdNegSaida = queryItens.getBigDecimal("qtdneg");
								BigDecimal vltUnitLiq = queryItens.getBigDecimal("vlrunit");

								// The volume count is read as an int and passed with the local
								// origin to the entry item.
								int qtdVolIteSaida = queryItens.getInt("QTDVOL");

								// The line total is recomputed here. For example, vlrunit 2.50
								// times qtdneg 4 gives 10.00, since BigDecimal multiply adds the
								// scales.
								BigDecimal vltTotLiqSaida = vltUnitLiq.multiply(qtdNegSaida);

								int codProdutoSaida = queryItens.getInt("codprod");
								int sequenciaOrig = queryItens.getInt("sequencia");
								int nuNotaOrig = queryItens.getInt("nunota");

								// The SQL maps a null controle to '0', so the lot passed to
								// saveItensNota is never null.
								String nroLoteSaida = queryItens.getString("controle");
								sequenciaNotaSaida = queryItens.getString("sequencia");

								sequenciaNotaEntrada = skwServicoCompras.saveItensNota(
										codEmpEntrada,
										Integer.parseInt( nuNotaEntVdaFutura ),
										codProdutoSaida,
										qtdNegSaida,
										vltUnitLiq,
										vltTotLiqSaida,
										qtdVolIteSaida,
										codLocalOrig,
										nroLoteSaida
										);

								//********************************************************************
								//          Vincula a Nota de Entrada com a Nota de Venda Futura
								//********************************************************************

								int nuDocEntrada = 0;

								// The saved item is looked up by entry number and the returned
								// sequence. Each matching row stores a link from that entry item
								// to the origin note and sequence with the sale quantity, and no
								// link is written when the lookup finds nothing.
								queryDocEntrada.setParam( "NUNOTA", nuNotaEntVdaFutura );
								queryDocEntrada.setParam( "SEQUENCIA", sequenciaNotaEntrada );

								String sqlDocEntrada = " SELECT i.nunota From TGFITE i WHERE i.nunota = {NUNOTA} and i.sequencia = {SEQUENCIA} ";

								queryDocEntrada.nativeSelect( sqlDocEntrada );

								while( queryDocEntrada.next() ) {

									nuDocEntrada = queryDocEntrada.getInt( "nunota" );

									/**
									 * Grava o vinculo entre o item de entrada e o item de origem
									 */
									skwServicoCompras.saveCompraVendaVariosPedido(nuDocEntrada, sequenciaNotaEntrada, qtdNegSaida, nuNotaOrig, sequenciaOrig);

								}
							}

							//*************************************************************
							// Confirma Nota de Entrada
							//*************************************************************
							skwServicoProducao.confirmarNota( Long.parseLong( nuNotaEntVdaFutura ) );

							//*************************************************************
							// Dados para Confirmar Nota de Entrada de Venda Futura
							//*************************************************************
							skwServicoProducao.confirmarNota( Long.parseLong( nuNotaEntVdaFutura ) );

							//*************************************************************
							//Exclui Notas de Entrada se não estiver Confirmadas
							//*************************************************************
							queryNotaVendaFutura.setParam( "NUNOTAENT", nuNotaEntVdaFutura );

							// Runs after the entry is confirmed, so its status decides whether it
							// is kept.
							String sqlNotaVdaFutura = " SELECT c.codemp codemp_ent, c.serienota serienota_ent, c.statusnfe statusnfe_ent, c.statusnota statusnota_ent, c.nunota nunota_ent  ";
							sqlNotaVdaFutura +=  "		  FROM TGFCAB c ";
							sqlNotaVdaFutura +=  "		 WHERE c.nunota = {NUNOTAENT} ";

							queryNotaVendaFutura.nativeSelect( sqlNotaVdaFutura );

							while( queryNotaVendaFutura.next() ) {

								int codEmpEnt 			= 0;
								String serieNotaEnt 	= "";
								String nuNotaEnt 		= "";
								String statusNotaEnt 	= "";
								String statusNfeEnt 	= "";

								/**
								 * Informações da Nota de Entrada
								 */
								statusNotaEnt = queryNotaVendaFutura.getString( "statusnota_ent" );
								nuNotaEnt = queryNotaVendaFutura.getString( "nunota_ent" );

								// An entry with status "L" is reported in the message; any other
								// status deletes the entry note by its unique number.
								if( statusNotaEnt.equals("L") ) {

									mensagem.append( " Notas de Devolução da Venda Futura [ Ent " + nuNotaEnt + " ]" );

								} else {

									String modeloNota = "55";

									skwServicoProducao.excluirNotas( new Long( nuNotaEnt ) );
								}
							}
						}
					}

				} catch (Exception e) {
					// Errors in a row are logged and raised again, so the user sees them.
					contexto.setMensagemRetorno(mensagem.toString());
					e.printStackTrace();
					throw e;
				}
			}

			// Reached only when no row raised an error; the entry number stays empty when no
			// header was saved.
			mensagem.append( " Notas de Entrada da Venda Futura [Entrada " + nuNotaEntVdaFutura + "]" );

		} catch (Exception e) {
			// The row's catch has already set the message and printed the trace; this catch prints
			// again and rethrows, and finally sets the message once more whether the action failed
			// or succeeded.
			e.printStackTrace();
			throw e;
		} finally {
			// On success this carries the text built by the steps above plus the closing entry
			// line.
			contexto.setMensagemRetorno(mensagem.toString());
		}
	}

}
