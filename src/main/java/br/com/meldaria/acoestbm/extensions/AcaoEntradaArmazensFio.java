/*
 * Implements an action button that turns one selected warehouse remittance note (operation type
 * 786) into an inbound warehouse note. doAction reads the selected note's header and checks that
 * each lot-controlled item had an in-transit collection. It confirms the note and generates its
 * NF-e lot when needed, then re-reads the NF-e status; a note without status A has its number
 * voided or is deleted instead. For an authorized note it creates the entry header and items
 * through SkwServicoCompras, confirms the entry and deletes it if it is not released; when it is
 * released, it adds a new movement to each matching AD_TPRAVOMOV record. Messages build up in one
 * buffer, which the finally block sets as the return message before closing all ten queries.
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
 * Button action whose two service fields are reassigned at the start of each doAction call from
 * that call's context.
 */
public class AcaoEntradaArmazensFio implements AcaoRotinaJava {
	
	
	/**
	 * Service that creates the entry header and its items, and links each entry item to its source
	 * note and sequence.
	 */
	private SkwServicoCompras skwServicoCompras;
	/**
	 * Service used to confirm notes, generate the NF-e lot, void NF-e numbering and delete notes.
	 */
	private SkwServicoProducao skwServicoProducao;

	/**
	 * Work runs inside two try levels: the inner catch records the failure of the note being
	 * processed, and the outer catch records selection errors. Neither catch rethrows, so failures
	 * reach the user only through the return message.
	 */
	@Override
	public void doAction(ContextoAcao ca) throws Exception {
		
		 skwServicoProducao = new SkwServicoProducao(ca);
		 skwServicoCompras = new SkwServicoCompras(ca);
		 
		 // Each query has its own executor because some result sets stay open while others run,
		 // such as items inside the header loop.
		 QueryExecutor queryNota 				= ca.getQuery();
		 QueryExecutor queryNotaSaida			= ca.getQuery();
		 QueryExecutor queryItens 				= ca.getQuery();
		 QueryExecutor queryTipoNegociacao 		= ca.getQuery();
		 QueryExecutor queryConsultaChaveRef 	= ca.getQuery();
		 QueryExecutor queryDocEntrada			= ca.getQuery();
		 QueryExecutor queryNotaArmazem 		= ca.getQuery();		 
		 QueryExecutor queryItensSaida 			= ca.getQuery();
		 QueryExecutor queryNotaItemAvo 	 	= ca.getQuery();
		 QueryExecutor queryNotaItemAvoUpd 	 	= ca.getQuery();
		 
		 
		 // The logged user's id as text, which is concatenated directly into the movement INSERT
		 // below.
		 String usuLogado = ca.getUsuarioLogado().toString();		 
		 // Formats the last-change timestamps of the entry operation type and the sale type as
		 // day/month/year with 24-hour time and seconds.
		 SimpleDateFormat formatter2 = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss");		 
		 		
		// Collects every message; the inner catch checks the end of this buffer so the same text
		// is not appended twice.
		StringBuffer mensagem = new StringBuffer();
		// Stays empty until an entry header is created, so the final summary shows an empty number
		// when processing stops earlier.
		String nuNotaEntArmazem = "";
		
		try{
			Registro[] linhas = ca.getLinhas();			
			// An empty selection throws here and is reported by the outer catch.
			if(linhas.length == 0){
				throw new MGEModelException("Selecione uma Nota");
			}
			for(Registro registro: linhas){
		
				if(linhas.length == 0){
					throw new MGEModelException("Selecione uma Nota");
				}else if(linhas.length > 1){
					throw new MGEModelException("Selecione apenas uma Nota");
				}else {			
				
					try{
						BigDecimal nuNota = (BigDecimal)registro.getCampo("NUNOTA");
						
						// Fixed values for the entry note are company 4, movement C, partner 7,
						// operation type 492, a cost center, a nature and location 501003. The two
						// timestamp strings are filled in by the sale-type query.
						int codEmpEntrada = 4;
						String tipoMovimentoEntrada = "C";
						String codParcEntrada = "7";
						String codTipoOperEntrada = "492";
						String dhTipoVendaEntrada = "";
						String dhTipOperEntrada = "";
						String codCencusEntrada = "10407";
						String codNatEntrada = "10101001";
						int codLocalEntrada = 501003;
						
						int nuNotaInt = 0;
						// Volumes and weights start at zero and are overwritten from the header,
						// whose SQL already maps nulls to zero with NVL.
						BigDecimal qtdVol = BigDecimal.ZERO;							
						BigDecimal pesoLiquido = BigDecimal.ZERO;
						BigDecimal pesoBruto = BigDecimal.ZERO;
						String sequenciaNotaEntrada = null;
						String sequenciaNotaSaida = null;
						String codParcDestRet = "0";
						String chaveNfeRef = "";
						int nuDocSaida = 0;
						
						String sqlNota = " SELECT c.nunota, ";
								sqlNota += "\t          c.serienota, ";
								sqlNota += "\t          c.codtipoper, ";
								sqlNota += "\t          c.codtipvenda, ";
								sqlNota += "\t          c.codemp, ";
								sqlNota += "\t          c.numnota, ";
								sqlNota += "\t          c.statusnfe, ";
								sqlNota += "\t          c.statusnota, ";
								sqlNota += "\t          NVL(c.qtdvol,0) qtdvol, ";
								sqlNota += "\t          NVL(c.peso,0) pesoLiquido, ";
								sqlNota += "\t\t\t  NVL(c.pesobruto,0) pesoBruto, ";
								sqlNota += "\t\t\t  to_char(dtentsai,'dd/MM/yyyy') dtentsai, ";
								// The pending-approval text comes from a database function. An
								// empty result reads back as null in Oracle, and the status check
								// below treats null as nothing pending.
								sqlNota += "\t\t\t  NVL(FU_EVENTO_COMERCIAL_TBM(c.nunota),'') as PENDENTE_APROVACAO ";
								sqlNota += "\t\t  FROM TGFCAB c ";
								sqlNota += "\t\t WHERE c.nunota = {NUNOTA} ";
								// The filter on operation type 786 means a note of another type
								// returns no row, so nothing is done for it and only the final
								// summary is produced.
								sqlNota += "\t\t AND   c.codtipoper = 786 ";


						queryNota.setParam("NUNOTA", nuNota);
						queryNota.nativeSelect(sqlNota);
						
						while (queryNota.next()){
							// Notas de Remessa para Armazém
							int codEmp = queryNota.getInt("codemp");
							String numNota = queryNota.getString("numnota");
							String serieNotaSaida = queryNota.getString("serienota");
							int codTipOper = queryNota.getInt("codtipoper");
							int codTipoVendaSaida = queryNota.getInt("codtipvenda");
							String dhEntSaida = queryNota.getString("dtentsai");

							qtdVol = queryNota.getBigDecimal("qtdvol");							
							pesoLiquido = queryNota.getBigDecimal("pesoLiquido");
							pesoBruto = queryNota.getBigDecimal("pesoBruto");
							String codTipoVendaEntrada = queryNota.getString("codtipvenda");
							
							String nuNotaStr = queryNota.getString("nunota");
							nuNotaInt = queryNota.getInt("nunota");
							nuDocSaida = queryNota.getInt("nunota");
							String aprovacaoPendente = queryNota.getString("PENDENTE_APROVACAO");
							String statusNotaVenda = queryNota.getString("statusnota");
							String statusNfeVenda = queryNota.getString("statusnfe");
									
							
							
							if (codTipOper != 786) {
								throw new Exception(" Esta TOP não esta configurada neste botão de ação [Entrada Armazem Fio] - " + codTipOper);
							}
							
							
							// Finds the in-transit movements for one item: links in
							// AD_TGFCABITEAVO joined to the current movement of the record in
							// AD_TPRAVOMOV, limited to status 7.
							String sqlNotaItemAvo = "\tSELECT \tcia.NUNOTA, mov.id, mov.sequencia ";
							 	sqlNotaItemAvo +=	"\t  \t\tFROM \tAD_TGFCABITEAVO cia, ";
							sqlNotaItemAvo +=	"\t  \t\t\t\tTPRAVO avo, ";
							sqlNotaItemAvo +=	"\t  \t\t\t\tAD_TPRAVOMOV mov  ";
							sqlNotaItemAvo +=	"\t \t\tWHERE \tcia.Nunota = mov.nunota ";
							sqlNotaItemAvo +=	"\t   \t\t\tAND avo.id = mov.id ";
							sqlNotaItemAvo +=	"\t   \t\t\tAND avo.ad_sequenciaatual = mov.sequencia ";
							sqlNotaItemAvo +=	"\t   \t\t\tAND mov.idsta = 7 ";
							sqlNotaItemAvo +=	"\t   \t\t\tAND avo.id = cia.idavo ";
							sqlNotaItemAvo +=	"\t   \t\t\tAND cia.NUNOTA = {NUNOTA} ";
							sqlNotaItemAvo +=	"\t   \t\t\tAND cia.ITESEQ = {ITESEQ} ";
							
							
							
							
							// Only items with a lot control value are checked for a collection.
							String sqlItensSaida = " SELECT c.nunota, c.codemp, i.sequencia, i.codprod, nvl(i.controle,'0') as controle, i.QTDVOL, i.qtdneg, i.vlrunit, c.tipmov, c.codtipoper, NVL(i.AD_QTDVOLPARACOLETAR,0) QTDVOLPARACOLETAR, i.codlocalorig, ROUND((i.vlrunit + (i.VLRSUBST/i.QTDNEG) + (i.VLRIPI/i.QTDNEG) ),2) VLRUNITALT ";
							sqlItensSaida += "\t\t  FROM TGFCAB c, TGFITE i  ";
							sqlItensSaida += "\t\t WHERE c.nunota = i.nunota ";
							sqlItensSaida += "\t\t   AND i.controle IS NOT NULL ";
							sqlItensSaida += "\t\t   AND c.nunota = " + nuNota;

							queryItensSaida.nativeSelect(sqlItensSaida);
							
							while(queryItensSaida.next()){
								int sequencia = queryItensSaida.getInt("sequencia");
								
						
								queryNotaItemAvo.setParam("NUNOTA", nuNota);
								queryNotaItemAvo.setParam("ITESEQ", sequencia);
								queryNotaItemAvo.nativeSelect(sqlNotaItemAvo);
								
								boolean possuiNotaItemAvo = false;
								// Any returned row counts as a collection; the rows are drained
								// without being read.
								while(queryNotaItemAvo.next()){
									possuiNotaItemAvo =  true;
								}
								if(!possuiNotaItemAvo){
									// Reports through the context which note and item sequence has
									// no current status-7 movement.
									ca.mostraErro("Não foi realizado coleta em trânsito para a nota: "+nuNota+ " e sequencia: "+ sequencia+". Realizar a Coleta do Pedido");
								}
							}
							
							
							// A note not yet released (any status other than L) is confirmed here.
							// If the approval function named a pending approver, the message is
							// stored instead and the exception ends processing of this note.
							if (!statusNotaVenda.equals("L")) {
								if (aprovacaoPendente != null) {
									String msg = new StringBuilder(" Notas de Entrada do Armazem [NúM. Único ")
											.append(nuNota).append("]")
											.append(", pendente Aprovação pelo - ").append(aprovacaoPendente)
											.toString();

									mensagem.append(msg);
									throw new Exception(msg);
								} else {
									this.skwServicoProducao.confirmarNota(Long.parseLong(nuNotaStr));
								}
							}
							
							// Gera o lote da NF-e quando ainda não há status de NF-e
							if (statusNfeVenda == null) {
								skwServicoProducao.gerarLote(Long.parseLong(nuNotaStr));
							}
							
							queryNotaSaida.setParam("NUNOTA", nuNota);
							// The header is read again after confirmation and lot generation, so
							// the NF-e status and access key reflect those steps.
							String sqlNotaSaida = " SELECT c.codemp, c.nunota, c.numnota, c.serienota, c.chavenfe, c.statusnfe, c.statusnota, to_char(dtentsai,'dd/MM/yyyy') dtentsai ";
							sqlNotaSaida += "\t\t  FROM TGFCAB c ";
							sqlNotaSaida += "\t\t WHERE c.nunota = {NUNOTA} ";
							queryNotaSaida.nativeSelect(sqlNotaSaida);
							
							while(queryNotaSaida.next()){
								
								String statusNotaCmnt = queryNotaSaida.getString("statusnota");
								String statusNfe = queryNotaSaida.getString("statusnfe");
								Long codEmpSai = new Long(queryNotaSaida.getInt("codemp"));
								String numUnicoSaida = queryNotaSaida.getString("NUNOTA");
								String numNotaRemArmazem = queryNotaSaida.getString("NUMNOTA");
								
								String dtEntrSaida = queryNotaSaida.getString("DTENTSAI");
								String numNotaSaida = queryNotaSaida.getString("NUMNOTA");
								String chaveNfeSaida = queryNotaSaida.getString("chavenfe");
								
								
								// Only an NF-e with status A goes on to the entry. A numbered note
								// has its number voided with model 55 and its own series, a note
								// numbered 0 is deleted, and the loop moves on.
								if (!statusNfe.equals("A")){
									
									if (!"0".equals(numNotaSaida)) {
										String modeloNotaSaida = "55";
										this.skwServicoProducao.gerarInutilizacaoDeNumeracaoNFE(codEmpSai, modeloNotaSaida,
												serieNotaSaida, new Long(numNotaSaida), "Inutilizacao automatica processo entrada armazém");
									} else {
										this.skwServicoProducao.excluirNotas(new Long(numUnicoSaida));
									}
									
									continue;
								}

								// Reads the latest change time of operation type 492 and of the
								// source sale type. Both times are passed to the header service
								// together with their codes.
								String sqlTipoNegociacao = " SELECT codtipvenda, ";
								sqlTipoNegociacao += "    \t\t\t(\tSELECT MAX(DHALTER) DHALTER ";
								sqlTipoNegociacao += "       \t\t\tFROM tgftop ";
								sqlTipoNegociacao += "      \t\t\tWHERE tgftop.codtipoper = {CODTOPENTRADA}) dhAlterTopEntrada, ";
								sqlTipoNegociacao += "    \t\t\t(\tSELECT MAX(dhalter) DHALTER ";
								sqlTipoNegociacao += "      \t\t\tFROM tgftpv tpv ";
								sqlTipoNegociacao += "      \t\t\tWHERE tpv.codtipvenda = {CODTIPVENDAENTRADA}) dhAlterTipVendaEntrada";
								sqlTipoNegociacao += "  \t\tFROM (\tSELECT \tcodtipvenda, MAX(DHALTER) dhalter ";
								sqlTipoNegociacao += "       \t\t\tFROM \tTgftpv ";
								sqlTipoNegociacao += "      \t\t\tGROUP BY codtipvenda) T ";
								sqlTipoNegociacao += " \t\t  WHERE codtipvenda = {CODTIPVENDA}  ";
								
								queryTipoNegociacao.setParam("CODTOPENTRADA", codTipoOperEntrada);
								queryTipoNegociacao.setParam("CODTIPVENDAENTRADA", codTipoVendaEntrada);
								queryTipoNegociacao.setParam("CODTIPVENDA", codTipoVendaEntrada);
								
								System.out.println(sqlTipoNegociacao);
								queryTipoNegociacao.nativeSelect(sqlTipoNegociacao);
								// If several rows come back, the last row's values are kept; if
								// none come back, both strings keep their earlier values.
								while(queryTipoNegociacao.next()){
									dhTipOperEntrada = formatter2.format(queryTipoNegociacao.getDate("dhAlterTopEntrada"));
									dhTipoVendaEntrada = formatter2.format(queryTipoNegociacao.getDate("dhAlterTipVendaEntrada"));
								}
								
								// Consulta chave de referencia
								String nuNotaRefCriada = "";
								String nuNotaRefOrigem = "";
								// Any TGFVAR row whose origin is this note means an entry was
								// already generated from it.
								String sqlConsultaChaveRef = " SELECT var.NUNOTA, var.NUNOTAORIG FROM TGFCAB cab, TGFVAR var WHERE var.NUNOTAORIG = cab.NUNOTA and cab.NUNOTA = {NUNOTA} ";
								queryConsultaChaveRef.setParam("NUNOTA", nuNota);
								queryConsultaChaveRef.nativeSelect(sqlConsultaChaveRef);
								
								while(queryConsultaChaveRef.next()){
									nuNotaRefCriada = queryConsultaChaveRef.getString("NUNOTA");
									nuNotaRefOrigem = queryConsultaChaveRef.getString("NUNOTAORIG");
								}
								
								// Blocks a second entry for the same remittance; the message goes
								// into the buffer and the exception ends processing of this note.
								if(!"".equals(nuNotaRefCriada)){
									mensagem.append("A Nota de Saida de remessa para armazem: "+ nuNotaRefOrigem +" - " +chaveNfeSaida +", já foi gerado no Número Único de Entrada "+nuNotaRefCriada);
									throw new Exception("A Nota de Saida de remessa para armazem: "+ nuNotaRefOrigem +" - " +chaveNfeSaida +", já foi gerado no Número Único de Entrada "+nuNotaRefCriada);
								}
													
								// Creates the entry header from the remittance's number, series
								// and NF-e access key, plus the fixed entry values and the source
								// sale type. qtdVol.longValue() drops any fraction, so 3.7 volumes
								// become 3. The call returns the new entry's unique number as
								// text.
								nuNotaEntArmazem = skwServicoCompras.saveCabecalhoNotaEntrada(null, numNotaRemArmazem,
										String.valueOf(codEmpEntrada), codTipoOperEntrada, dhTipOperEntrada, tipoMovimentoEntrada,
										codParcEntrada, codParcDestRet, codTipoVendaEntrada, dhTipoVendaEntrada, codCencusEntrada,
										codNatEntrada, serieNotaSaida,  chaveNfeSaida, chaveNfeRef, qtdVol.longValue(), pesoLiquido,
										pesoBruto, "", null, "");
								
								queryItens.setParam("NUNOTA", nuNota);
								
								String sqlItens = " SELECT c.nunota, c.codemp, i.sequencia, i.codprod, nvl(i.controle,'0') as controle, i.QTDVOL, i.qtdneg, i.vlrunit, c.tipmov, c.codtipoper, NVL(i.AD_QTDVOLPARACOLETAR,0) QTDVOLPARACOLETAR, i.codlocalorig ";
								sqlItens += "\t\t  FROM TGFCAB c, TGFITE i ";
								sqlItens += "\t\t WHERE c.nunota = i.nunota ";
								sqlItens += "\t\t   AND c.nunota = {NUNOTA} ";
								sqlItens += "  Order by i.sequencia ";
								
								
								queryItens.nativeSelect(sqlItens);
										
								while (queryItens.next()) {

									BigDecimal qtdNegSaida = queryItens.getBigDecimal("qtdneg");
									BigDecimal vltUnitLiq = queryItens.getBigDecimal("vlrunit");
									int qtdVolIteSaida = queryItens.getInt("QTDVOL");
									// The line total is the unit value times the quantity with no
									// rounding, for example 12.50 × 4 = 50.00.
									BigDecimal vltTotLiqSaida = vltUnitLiq.multiply(qtdNegSaida);
									int codProdutoSaida = queryItens.getInt("codprod");
									int sequenciaOrig = queryItens.getInt("sequencia");
									int nuNotaOrig = queryItens.getInt("nunota");
									// A null control comes back as '0' through the SQL NVL and is
									// passed on as the lot.
									String nroLoteSaida = queryItens.getString("controle");
									sequenciaNotaSaida = queryItens.getString("sequencia");
									
									
									// Adds the item to the entry at location 501003 and returns
									// its sequence there, which the next call links to the source
									// note and sequence.
									sequenciaNotaEntrada = skwServicoCompras.saveItensNota(codEmpEntrada, Integer.parseInt(nuNotaEntArmazem), 
											codProdutoSaida, qtdNegSaida, vltUnitLiq, vltTotLiqSaida, qtdVolIteSaida, codLocalEntrada, nroLoteSaida);	
									
									int nuDocEntrada = new Integer(nuNotaEntArmazem);		
									skwServicoCompras.saveCompraVendaVariosPedido(nuDocEntrada, sequenciaNotaEntrada, qtdNegSaida, nuNotaOrig, sequenciaOrig);
									
									}			
								
								// The entry is confirmed only after all its items are saved, and
								// its status is then read back.
								this.skwServicoProducao.confirmarNota(Long.parseLong(nuNotaEntArmazem));
								
								
								boolean notaEntLiberada = false;
								queryNotaArmazem.setParam("NUNOTAENT", nuNotaEntArmazem);
								String sqlNotaEntArmazem = " SELECT c.codemp codemp_ent, c.serienota serienota_ent, c.statusnfe statusnfe_ent, c.statusnota statusnota_ent, c.nunota nunota_ent  ";
								sqlNotaEntArmazem += "\t\t  FROM TGFCAB c ";
								sqlNotaEntArmazem += "\t\t WHERE c.nunota = {NUNOTAENT} ";
								queryNotaArmazem.nativeSelect(sqlNotaEntArmazem);

								while (queryNotaArmazem.next()) {
									String statusNotaEnt = queryNotaArmazem.getString("statusnota_ent");
									String nuNotaEnt = queryNotaArmazem.getString("nunota_ent");
																	
									// A released entry (status L) is kept and reported; an entry
									// with any other status is deleted.
									if (statusNotaEnt.equals("L")) {
										notaEntLiberada = true;
										mensagem.append(" Notas de Entrada no Armazem [ Ent ")
												.append(nuNotaEnt).append(" ]");
									} else {
										String modeloNota = "55";
										skwServicoProducao.excluirNotas(new Long(nuNotaEnt));
									}
								}
								
								// Selects the current status-7 movement of each record linked to
								// the source note and its company. Unlike the per-item query, it
								// has no sequence filter.
								String sqlNotaAvo = "\tSELECT \tmov.id, mov.sequencia ";
							 	sqlNotaAvo +=	"\t  \t\tFROM \tAD_TGFCABITEAVO cia, ";
							sqlNotaAvo +=	"\t  \t\t\t\tTPRAVO avo, ";
							sqlNotaAvo +=	"\t  \t\t\t\tAD_TPRAVOMOV mov  ";
							sqlNotaAvo +=	"\t \t\tWHERE \tcia.Nunota = mov.nunota ";
							sqlNotaAvo +=	"\t   \t\t\tAND avo.id = mov.id ";
							sqlNotaAvo +=	"\t   \t\t\tAND avo.ad_sequenciaatual = mov.sequencia ";
							sqlNotaAvo +=	"\t   \t\t\tAND mov.idsta = 7 ";
							sqlNotaAvo +=	"\t   \t\t\tAND avo.id = cia.idavo ";
							sqlNotaAvo +=	"\t   \t\t\tAND cia.NUNOTA = "+nuNota;
							sqlNotaAvo +=	"\t   \t\t\tAND mov.CODEMP = "+codEmp;
							
							queryNotaItemAvoUpd.nativeSelect(sqlNotaAvo);
							
							// The release flag is tested first, so when the entry was not released
							// no rows are read and no movement is added.
							while(notaEntLiberada && queryNotaItemAvoUpd.next()){
								int idAvo = queryNotaItemAvoUpd.getInt("id");
								int sequenciaatual = queryNotaItemAvoUpd.getInt("sequencia");
								// The new movement takes the next sequence; for example, current
								// sequence 5 gives 6.
								int sequenciaAtualEmbalagem = sequenciaatual+1;
								

								// The new movement has status 0 at the entry company and location
								// and carries the entry note number. It is inserted only when the
								// release check above found the entry released.
								String sqlInsertTprAvoMov = " INSERT INTO AD_TPRAVOMOV(ID, SEQUENCIA, IDSTA, DATAMOV, CODEMP, CODLOCAL, USUARIOULTALTERACAO, DATAULTALTERACAO, NUNOTA) values ("+idAvo+", "+sequenciaAtualEmbalagem+", "+"0"+", sysdate "+", "+codEmpEntrada+", "+codLocalEntrada+", "+usuLogado+", sysdate, "+nuNotaEntArmazem+")";
								
								// Executes the INSERT through EnviromentUtils rather than through
								// the context's query executors.
								EnviromentUtils.updateQueryConnection(sqlInsertTprAvoMov);				
							}
								
							}
						} 
						
					} catch (Exception e){	
						// Some paths append their message before throwing, and this check keeps it
						// from appearing twice. String.valueOf turns a null message into the text
						// null for the comparison.
						if (!mensagem.toString().endsWith(String.valueOf(e.getMessage()))) {
							mensagem.append(e.getMessage());
						}
						ca.setMensagemRetorno(mensagem.toString());
						
						}	
					}
			}	
			// Appended whether the note succeeded or its failure was caught; nuNotaEntArmazem
			// holds the last created entry number or stays empty.
			mensagem.append(" Notas de Entrada do Armazém [Entrada ").append(nuNotaEntArmazem).append("]");
		} catch (Exception e){				
			mensagem.append(e.getMessage());
			ca.setMensagemRetorno(mensagem.toString());
		
		} finally {
			// Sets the final buffer as the return message after either catch block, and also when
			// there was no failure.
			ca.setMensagemRetorno(mensagem.toString());
			queryNota.close();
			queryNotaSaida.close();
			queryItens.close();
			queryTipoNegociacao.close();
			queryConsultaChaveRef.close();
			queryDocEntrada.close();
			queryNotaArmazem.close();
			queryItensSaida.close();
			queryNotaItemAvo.close();
			queryNotaItemAvoUpd.close();
		}
	}

}
