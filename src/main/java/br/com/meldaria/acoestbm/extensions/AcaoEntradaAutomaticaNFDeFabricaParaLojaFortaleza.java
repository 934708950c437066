/*
 * For each selected outgoing transfer note, creates and confirms a matching incoming note in
 * company 7 with the same lot-controlled items, then logs movements for the volumes collected for
 * it. doAction reads the note header and checks operation type, company, per-item collection
 * records and electronic status, calling mostraErro when a check fails. It then saves the entry
 * header and items through SkwServicoCompras, confirms the note through SkwServicoProducao and
 * only afterwards inserts two AD_TPRAVOMOV rows per collected volume. When an exception reaches
 * the outer handler, the failing row's entry note is deleted and the exception message becomes the
 * return message.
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
import java.util.List;

public class AcaoEntradaAutomaticaNFDeFabricaParaLojaFortaleza implements AcaoRotinaJava {
		
		/**
		 * Both service fields are rebuilt from the context at the start of every doAction call.
		 */
		private SkwServicoCompras skwServicoCompras;
		private SkwServicoProducao skwServicoProducao;		
		
		@Override
		public void doAction(ContextoAcao contexto) throws Exception {
			
			skwServicoProducao = new SkwServicoProducao(contexto);
			skwServicoCompras  = new SkwServicoCompras(contexto);		
			StringBuffer mensagem = new StringBuffer();
			// The item, volume and status selects run while queryNota is still being iterated, so
			// each gets its own executor; every executor is closed in the finally block.
			QueryExecutor queryNota = contexto.getQuery();
			QueryExecutor queryTipoNegociacao = contexto.getQuery();
			QueryExecutor queryItensSaida = contexto.getQuery();
			QueryExecutor queryItensEntrada = contexto.getQuery();
			QueryExecutor queryNotaSaidaFabricaParaLoja = contexto.getQuery();
			QueryExecutor queryNotaItemAvo = contexto.getQuery();
			QueryExecutor queryNotaParaExcluir = contexto.getQuery();
			String mensagemColeta = "";
			String nuNotaRetSaidaIndustriaParaLoja = "";
			boolean nuNotaRetSaidaIndustriaParaLojaConfirmada = false;
			// Holds the entry note number once saveCabecalhoNota returns it; an empty value tells
			// the outer catch that there is no note to delete.
			String nuNotaRetEntradaFilatiFortalezaDeFilatiIndustria = "";
			String usuLogado = contexto.getUsuarioLogado().toString();
			
			try {			
			// Records are processed in order, and an exception from any record is rethrown, so the
			// records after it are not processed.
			Registro buttonContext[] = contexto.getLinhas();
				for (Registro linha : buttonContext) {
					try {
						Boolean possuiNotaItemAvo = false;
						// Reset per record so the outer catch deletes only the entry note of the
						// record that failed; notes confirmed for earlier records stay.
						nuNotaRetEntradaFilatiFortalezaDeFilatiIndustria = "";
						
						// VALORES PADRAO PARA CRIAÇÃO DE ENTRADA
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
						String sqlNotaItemAvo = "";
						int idAvo = 0;
						int sequenciaNaTabelaMov = 0;
						String codLocal = "";
						String codLocend = "";
						String idStaParaAtualizar = "";
						// Created once per record and filled across all of its items, then
						// replayed only after the entry note is confirmed.
						List<Object[]> listApontamentoVolumesAssociados = new ArrayList<Object[]>();
						SimpleDateFormat sdf = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss");
						String codParcDestRet = "0";
						String sqlItens = "";
						String sqlNota = "";
												
						// VARIAVEIS DA NOTA DE SAIDA DE INDUSTRIA PARA FILATI LOJA FORTALEZA DE FILATI INDUSTRIA
						BigDecimal nuNota = (BigDecimal) linha.getCampo("NUNOTA");
						
						// TRAZ DADOS DO CABECALHO DA NOTA
						sqlNota = " 	SELECT 	c.nunota, c.codtipoper, c.codtipvenda, codemp, ";
						sqlNota += "				NVL(c.qtdvol,0) qtdvol, NVL(c.peso,0) pesoLiquido, "; 	
						sqlNota += "				NVL(c.pesobruto,0) pesoBruto, statusnfe ";
						sqlNota += "		  FROM TGFCAB c ";					
						sqlNota += "		 WHERE c.nunota = {NUNOTA} ";
						
						queryNota.setParam("NUNOTA", nuNota);				
						queryNota.nativeSelect(sqlNota);
						
						while(queryNota.next()) {
							// VARIAVEIS DA NOTA DE SAIDA DE INDUSTRIA PARA FILATI LOJA FORTALEZA DE FILATI INDUSTRIA
							int codEmp = queryNota.getInt("codemp");
							int codTipOper = queryNota.getInt("codtipoper");		
							int codTipVenda = queryNota.getInt("codtipvenda");
							BigDecimal qtdVol = queryNota.getBigDecimal("qtdvol");
							BigDecimal pesoLiquido = queryNota.getBigDecimal("pesoLiquido");
							BigDecimal pesoBruto = queryNota.getBigDecimal("pesoBruto");					
							
							// VALIDACOES 
							if(("740".equals(String.valueOf(codTipOper)) |
								"741".equals(String.valueOf(codTipOper)))==false) {												
									contexto.mostraErro("Só é possível realizar a transferência para as TOP 740 e 741 ");
							}
							// Accepts only source company 7 or 6, even though the entry is always
							// created in company 7.
							if(("7".equals(String.valueOf(codEmp)) |
								"6".equals(String.valueOf(codEmp)))==false) {												
									contexto.mostraErro("Só é possível realizar a transferência de pedidos da empresa Filati Loja Fortaleza ");
							}
							
							// FATOR APLICADO AO VALOR UNITARIO DA ENTRADA (DESCONTO DE 3%)
							BigDecimal percDescontoValorUnitario = new BigDecimal("0.97");

							// TRAZ DADOS DOS ITENS DA NOTA QUE SERAO USADOS PARA CRIAR A ENTRADA DE FABRICA PARA FILATI LOJA FORTALEZA
							sqlItens = " SELECT c.nunota, c.codemp, i.sequencia, i.codprod, nvl(i.controle,'0') as controle, i.QTDVOL, i.qtdneg, i.vlrunit, c.tipmov, c.codtipoper, NVL(i.AD_QTDVOLPARACOLETAR,0) QTDVOLPARACOLETAR, i.codlocalorig, ROUND((i.vlrunit + (i.VLRSUBST/i.QTDNEG) + (i.VLRIPI/i.QTDNEG) ),2) VLRUNITALT ";
							sqlItens += "		  FROM TGFCAB c, TGFITE i  ";	
							sqlItens += "		 WHERE c.nunota = i.nunota ";
							sqlItens += "		   AND i.controle IS NOT NULL ";
							// The note number is concatenated into the text because the same
							// string is run again later on a separate JDBC connection, which uses
							// no executor parameters.
							sqlItens += "		   AND c.nunota = " + nuNota;
							queryItensSaida.nativeSelect(sqlItens);

							// Only items with a non-null lot are returned, so items without a lot
							// never reach this check or the entry note.
							while(queryItensSaida.next()) {
								int sequencia = queryItensSaida.getInt("sequencia");
								
								// VALIDA SE FOI REALIZADA NO MOMENTO DA COLETA CONFERENCIA PARA ESTE ITEM SE NAO FOR LEVANTADA EXCECAO
								sqlNotaItemAvo = "	SELECT 	cia.NUNOTA, avo.id, mov.codlocal, mov.codlocend, mov.sequencia ";
								sqlNotaItemAvo += "  		FROM 	AD_TGFCABITEAVO cia, ";
								sqlNotaItemAvo += "  				TPRAVO avo, ";
								sqlNotaItemAvo += "  				AD_TPRAVOMOV mov  ";
								sqlNotaItemAvo += " 		WHERE 	cia.Nunota = mov.nunota ";
								sqlNotaItemAvo += "   			AND avo.id = mov.id ";
								sqlNotaItemAvo += "   			AND avo.ad_sequenciaatual = mov.sequencia ";
								sqlNotaItemAvo += "   			AND mov.idsta = 3 ";
								sqlNotaItemAvo += "   			AND avo.id = cia.idavo ";
								sqlNotaItemAvo += "   			AND cia.NUNOTA = {NUNOTA} ";
								sqlNotaItemAvo += "   			AND cia.ITESEQ = {ITESEQ} ";

								queryNotaItemAvo.setParam("NUNOTA", nuNota);
								queryNotaItemAvo.setParam("ITESEQ", sequencia);							
								queryNotaItemAvo.nativeSelect(sqlNotaItemAvo);
								possuiNotaItemAvo = false;
								while(queryNotaItemAvo.next()) {
									idAvo = queryNotaItemAvo.getInt("id");
									sequenciaNaTabelaMov = queryNotaItemAvo.getInt("sequencia");
									codLocal = queryNotaItemAvo.getString("codlocal");
									codLocend = queryNotaItemAvo.getString("codlocend");
									Object[] objApontamento = { idAvo, codLocal, codLocend, sequenciaNaTabelaMov };	
									listApontamentoVolumesAssociados.add(objApontamento);
									possuiNotaItemAvo = true;
								}
								// An item with no matching volume movement gets an error; its
								// sequence number is in the message.
								if(possuiNotaItemAvo == false) {
									contexto.mostraErro("Não foi realizado coleta conferida para a nota: " + nuNota + " e sequencia: " + sequencia);
								}
							}
							
							//TRAZ DADOS DA NOTA DE RETORNO DA SAIDA DA FABRICA PARA FILATI LOJA
							String sqlNotaRetSaidaIndustriaParaLoja = " SELECT c.NUMNOTA, c.chavenfe, c.statusnfe FROM TGFCAB c WHERE c.nunota = {NUNOTA} ";
							queryNotaSaidaFabricaParaLoja.setParam("NUNOTA", nuNota);				
							queryNotaSaidaFabricaParaLoja.nativeSelect(sqlNotaRetSaidaIndustriaParaLoja);
							String chaveNFSaida = "";
							String numNotaSaida = "";
							String statusNfe = "";
							while(queryNotaSaidaFabricaParaLoja.next()) {
								chaveNFSaida = queryNotaSaidaFabricaParaLoja.getString("chavenfe");
								numNotaSaida = queryNotaSaidaFabricaParaLoja.getString("NUMNOTA");
								statusNfe = queryNotaSaidaFabricaParaLoja.getString("statusnfe");							
							}
							// statusNfe stays empty when no row is returned, so this check also
							// fails in that case.
							if(("A".equals(statusNfe)) == false) {
								contexto.mostraErro("A Nota de Transferência: " 
													+ nuNota + " da Fábrica para Loja Fortaleza não está autorizada na SEFAZ. O processo foi abortado." + codEmp);
							}		
							// CRIA E PREENCHE O CABECALHO DA NOTA DE ENTRADA DA FABRICA PARA FILATI LOJA
							nuNotaRetEntradaFilatiFortalezaDeFilatiIndustria = skwServicoCompras.saveCabecalhoNota(null, numNotaSaida, String.valueOf(codEmpEntrada), codTipoOperEntrada, dhTipOperEntrada, tipoMovimentoEntrada, codParcEntrada, codParcDestRet,
									   codTipoVendaEntrada, dhTipoVendaEntrada, codCencusEntrada, codNatEntrada, serieNotaEntrada, chaveNFSaida, Long.valueOf(qtdVol.longValue()), pesoLiquido, pesoBruto,"",null,"");
							
							
							//INCLUI ITENS DA FABRICA PARA FILATI LOJA
							final Connection connection = EnviromentUtils.conectarMeldaria();
					        try {
					            final PreparedStatement preparedStatement = connection.prepareStatement(sqlItens);
					            final ResultSet resultSet = preparedStatement.executeQuery();
					            while (resultSet.next()) {
									int codLocalOrigEntrada = resultSet.getInt("codlocalorig");
									BigDecimal qtdNegEntrada = resultSet.getBigDecimal("qtdneg");				
									BigDecimal vltUnitLiq = resultSet.getBigDecimal("VLRUNITALT");
									int qtdVolIteEntrada = resultSet.getInt("QTDVOL");
									// Continuing the example, 15.00 × 0.97 = 14.55 per unit and
									// 14.55 × 2 = 29.10 for the line.
									BigDecimal vltUnitLiqEntrada = vltUnitLiq.multiply(percDescontoValorUnitario);
									BigDecimal vltTotLiqEntrada = vltUnitLiqEntrada.multiply(qtdNegEntrada); 
									int codProdutoEntrada = resultSet.getInt("codprod");
									String nroLoteEntrada = resultSet.getString("controle");
									//TODO VERIFICAR REGRA DE LOTE NA POLITICA DE COMPRA
									skwServicoCompras.saveItensNota(codEmpEntrada,
																	Integer.parseInt(nuNotaRetEntradaFilatiFortalezaDeFilatiIndustria), 
																	codProdutoEntrada, 
																	qtdNegEntrada, 
																	vltUnitLiqEntrada, 
																	vltTotLiqEntrada, 
																	qtdVolIteEntrada,
																	codLocalOrigEntrada,
																	nroLoteEntrada);
					            }
					            resultSet.close();
					            preparedStatement.close();		
					        }catch (Exception e) {
					            e.printStackTrace();
					            // Only the message is carried forward, and it becomes the text
					            // shown to the user.
					            throw new Exception(e.getMessage());
					        }finally {	
					        	connection.close();
					        }
							
					        //APROVA CONFIRMANDO A NOTA
							skwServicoProducao.confirmarNota(new Long(nuNotaRetEntradaFilatiFortalezaDeFilatiIndustria));
													
							//PREENCHE MENSAGEM DE RETORNO
							mensagemColeta += ", NF Entrada Filati Loja Fortaleza de Filati Fábrica: " + nuNotaRetEntradaFilatiFortalezaDeFilatiIndustria;																			
							
							//APOS ACONTECER TUDO E NÃO LEVANTAR EXCECAO ENTAO REGISTRA A MOVIMENTACAO DOS VOLUMES APONTADOS
							for(Object[] objApontamentoCol : listApontamentoVolumesAssociados) {
								 idAvo = (int) objApontamentoCol[0];
								 codLocal = (String) objApontamentoCol[1];
								 codLocend = (String) objApontamentoCol[2];		
								 sequenciaNaTabelaMov = (int) objApontamentoCol[3];	
								idStaParaAtualizar = "3";
								//Movimentacao vinculada a nota de entrada
								String sqlInsertTprAvoMov = " INSERT INTO AD_TPRAVOMOV(ID, SEQUENCIA, IDSTA, DATAMOV, CODEMP, NUNOTA, CODLOCAL, CODLOCEND, USUARIOULTALTERACAO, DATAULTALTERACAO) values (" + idAvo +", "+ (sequenciaNaTabelaMov + 1) +", "+ idStaParaAtualizar + ", sysdate " + ", " + codEmpEntrada + ", "+ nuNotaRetEntradaFilatiFortalezaDeFilatiIndustria+ ", "+codLocal+", " + codLocend+ ", " + usuLogado + ", sysdate )";
								EnviromentUtils.updateQueryConnection(sqlInsertTprAvoMov);	
								//Movimentacao vinculada a nota de saida
								String sqlInsertTprAvoMov2 = " INSERT INTO AD_TPRAVOMOV(ID, SEQUENCIA, IDSTA, DATAMOV, CODEMP, NUNOTA, CODLOCAL, CODLOCEND, USUARIOULTALTERACAO, DATAULTALTERACAO) values (" + idAvo +", "+ (sequenciaNaTabelaMov + 2) +", "+ idStaParaAtualizar + ", sysdate " + ", " + codEmpEntrada + ", "+ nuNota +  ", "+codLocal+", " + codLocend+ ", " + usuLogado + ", sysdate )";
								EnviromentUtils.updateQueryConnection(sqlInsertTprAvoMov2);
							}
						}
					}catch (Exception e) {
						e.printStackTrace();
						throw new Exception(e.getMessage());
					}
				} 
				// Reached only when every record finished without an exception.
				mensagem.append("Transferência realizada com sucesso " + mensagemColeta);
			} catch (Exception e) {
				if(!"".equals(nuNotaRetSaidaIndustriaParaLoja)) {
					if(nuNotaRetSaidaIndustriaParaLojaConfirmada == true) {
						skwServicoProducao.cancelarNota(new Long(nuNotaRetSaidaIndustriaParaLoja), "Cancelamento automatico por falha na transferencia da fabrica para loja");
					}else {
						skwServicoProducao.excluirNotas(new Long(nuNotaRetSaidaIndustriaParaLoja));
					}
				}								
				// Deletes the entry note of the failing record whether or not it was already
				// confirmed.
				if(!("".equals(nuNotaRetEntradaFilatiFortalezaDeFilatiIndustria))){
					skwServicoProducao.excluirNotas(new Long(nuNotaRetEntradaFilatiFortalezaDeFilatiIndustria));
				}
				queryNota.close();
				queryItensSaida.close();
				queryItensEntrada.close();
				queryTipoNegociacao.close();
				queryNotaItemAvo.close();
				queryNotaSaidaFabricaParaLoja.close();
				queryNotaParaExcluir.close();
				// On failure the return message holds the exception text instead of the success
				// text.
				mensagem.append(e.getMessage());
			}finally {
				// Runs on success and failure, so the user always receives either the success text
				// or the error text.
				contexto.setMensagemRetorno(mensagem.toString());				
				queryNota.close();
				queryItensSaida.close();
				queryItensEntrada.close();
				queryTipoNegociacao.close();
				queryNotaItemAvo.close();
				queryNotaSaidaFabricaParaLoja.close();
				queryNotaParaExcluir.close();
			}
		}
}
