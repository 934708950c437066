/*
 * For each selected row, reads a purchase note by NUNOTA and checks three things: that it has an
 * electronic invoice key, that its operation type is 301 or 461, and that its company is 6. It
 * then makes sure no note already references that key. Next it creates an outgoing note that
 * references the key, copies every item that has a lot control into it and confirms it. Last, it
 * creates an incoming note with the same items and leaves it for the user to confirm. The fixed
 * operation and negotiation types on both new notes carry their latest change timestamps, which
 * are read first. The note numbers, or the error text, become the action's return message.
 */
package br.com.meldaria.acoestbm.extensions;

import br.com.meldaria.acoestbm.services.SkwServicoCompras;
import br.com.meldaria.acoestbm.services.SkwServicoProducao;
import br.com.meldaria.extensions.actionbutton.AcaoRotinaJava;
import br.com.meldaria.extensions.actionbutton.ContextoAcao;
import br.com.meldaria.extensions.actionbutton.QueryExecutor;
import br.com.meldaria.extensions.actionbutton.Registro;

import java.math.BigDecimal;
import java.text.SimpleDateFormat;

public class AcaoGerarReclassificacaoSaidaEntrada implements AcaoRotinaJava {

	/**
	 * Both service fields are rebuilt from the current context at the start of every doAction
	 * call.
	 */
	private SkwServicoCompras skwServicoCompras;
	private SkwServicoProducao skwServicoProducao;
	
	@Override
	public void doAction(ContextoAcao contexto) throws Exception {
		skwServicoProducao = new SkwServicoProducao(contexto);
		skwServicoCompras = new SkwServicoCompras(contexto);
		StringBuffer mensagem = new StringBuffer();
		// Each query gets its own executor because queryNota's cursor stays open while the other
		// queries run inside its loop.
		QueryExecutor queryNota = contexto.getQuery();		
		QueryExecutor queryTipoNegociacao = contexto.getQuery();
		QueryExecutor queryItens = contexto.getQuery();
		QueryExecutor queryConsultaChaveRef = contexto.getQuery();
		QueryExecutor queryNotaSaidaFabricaParaLoja = contexto.getQuery();
		QueryExecutor queryNotaParaExcluir = contexto.getQuery();
		// Collects the note numbers across all rows and is appended to the return message only
		// when every row succeeds.
		String mensagemColeta = "";
		String nuNotaRetSaidaReclassificacao = "";
		String nuNotaRetEntradaReclassificacao = "";
		try {
			Registro[] linhas = contexto.getLinhas();	

			for (Registro registro : linhas) {			
				// These are reset for each row, so the outer catch only sees the notes of the row
				// that failed; notes from earlier rows are kept.
				nuNotaRetSaidaReclassificacao = "";
				nuNotaRetEntradaReclassificacao = "";
				try {		
					// Fixed header values for the outgoing note (movement "V"); the dh* strings
					// are filled in from the negotiation query below.
					int codEmpSaida = 6;
					String tipoMovimentoSaida = "V";
					String codParcSaida = "4";
					String codTipoOperSaida =  "766";
					String codTipoVendaSaida = "136";
					String dhTipoVendaSaida = "";
					String codCencusSaida = "10218";
					String codNatSaida = "20103003";
					String dhTipOperSaida = "";
					String serieNotaSaida = "2";
					
					// Fixed header values for the incoming note (movement "C"), which shares
					// partner, cost centre, nature and series with the outgoing note.
					int codEmpEntrada = 6;
					String tipoMovimentoEntrada = "C";
					String codParcEntrada = "4";
					String codTipoOperEntrada =  "369";
					String codTipoVendaEntrada = "340";
					String dhTipoVendaEntrada = "";
					String codCencusEntrada = "10218";
					String codNatEntrada = "20103003";
					String dhTipOperEntrada = "";
					String serieNotaEntrada = "2";
					// These timestamps are formatted as text because saveCabecalhoNota takes every
					// change date as a String.
					SimpleDateFormat formatter2 = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss");
					String codParcDestRet = "0";					
					BigDecimal nuNota = (BigDecimal) registro.getCampo("NUNOTA");
					
					// NVL turns a missing volume or weight into 0, so qtdVol.longValue() and the
					// weight arguments always get a number.
					String sqlNota = " 	SELECT 	c.nunota, c.codtipoper, c.codtipvenda, codemp, numnota,  ";					   
						   sqlNota += "				NVL(c.qtdvol,0) qtdvol, NVL(c.peso,0) pesoLiquido, ";
						   sqlNota += "				NVL(c.pesobruto,0) pesoBruto, statusnfe, CHAVENFE ";	
						   sqlNota += "		  FROM TGFCAB c ";					  
						   sqlNota += "		 WHERE c.nunota = {NUNOTA} ";
					queryNota.setParam("NUNOTA", nuNota);
					queryNota.nativeSelect(sqlNota); 
					
					// The lookup is by one NUNOTA; if no row matches, the loop body is skipped and
					// nothing is created or reported for this row.
					while (queryNota.next()) {
						int codEmp =  queryNota.getInt("codemp");
						String numNota = queryNota.getString("numnota");
						int codTipOper =  queryNota.getInt("codtipoper");
						int codTipVenda =  queryNota.getInt("codtipvenda");						
						BigDecimal qtdVol = queryNota.getBigDecimal("qtdvol");
						BigDecimal pesoLiquido = queryNota.getBigDecimal("pesoLiquido");
						BigDecimal pesoBruto = queryNota.getBigDecimal("pesoBruto");
						String chaveNfe = queryNota.getString("CHAVENFE");
						
						// Only an empty string counts as missing here, because "".equals(null) is
						// false.
						if("".equals(chaveNfe)) {
							contexto.mostraErro("Nota ainda não foi aprovada na SEFAZ.");
						}
						
						// The int is compared as text: 301 becomes "301" and passes, while 300
						// fails both tests.
						if(!"301".equals(String.valueOf(codTipOper)) && !"461".equals(String.valueOf(codTipOper))) {
							contexto.mostraErro("Só é possível realizar a transferência para a TOP 301 ou TOP 461");
						}
						
						if(!"6".equals(String.valueOf(codEmp))) {
							contexto.mostraErro("Só é possível realizar a Reclassificação da empresa Fabrica Exemplo ");
						}
						
						// Filtered by the source note's negotiation type, this returns the latest
						// change time of the four fixed types; if that type has no row in Tgftpv,
						// the loop is skipped and the dh* strings stay "".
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
						    
						    // A null timestamp from any subquery makes SimpleDateFormat.format
						    // throw, and that aborts the row.
						    while (queryTipoNegociacao.next()) {	
								dhTipOperEntrada = formatter2.format(queryTipoNegociacao.getDate("dhAlterTopEntrada"));
								dhTipOperSaida = formatter2.format(queryTipoNegociacao.getDate("dhAlterTopSaida"));
								dhTipoVendaEntrada = formatter2.format(queryTipoNegociacao.getDate("dhAlterTipVendaEntrada"));
								dhTipoVendaSaida = formatter2.format(queryTipoNegociacao.getDate("dhAlterTipVendaSaida"));
							}
						    
						    String nuNotaRefCriada = "";
						    // Any note whose CHAVENFEREF holds this key is treated as an existing
						    // reclassification; if several match, the last one read wins.
						    String sqlConsultaChaveRef = "SELECT nunota FROM TGFCAB WHERE CHAVENFEREF = {CHAVENFE}";
						    queryConsultaChaveRef.setParam("CHAVENFE", chaveNfe);
						    queryConsultaChaveRef.nativeSelect(sqlConsultaChaveRef); 
						    while (queryConsultaChaveRef.next()) { 
						    	nuNotaRefCriada = queryConsultaChaveRef.getString("NUNOTA");
						    }
						    
						    if(!"".equals(nuNotaRefCriada)) {
						    	contexto.mostraErro("Nota já foi reclassificada. Nota de Reclassificação: " + nuNotaRefCriada);	
						    }
						    
						    String observacaoSaida = "NF Compra: " + nuNota;
						    // The outgoing header passes the source chaveNfe as its reference,
						    // which is what the check above looks for next time. Its number comes
						    // back as a String and is later parsed with Integer.parseInt.
						    // longValue drops any fraction, so a volume of 2.7 becomes 2.
						    nuNotaRetSaidaReclassificacao = skwServicoCompras.saveCabecalhoNota(null, numNota, String.valueOf(codEmpSaida), codTipoOperSaida, 
			    					dhTipOperSaida, tipoMovimentoSaida, codParcSaida, codParcDestRet, codTipoVendaSaida, dhTipoVendaSaida, 
			    					codCencusSaida, codNatSaida, serieNotaSaida, chaveNfe, new Long(qtdVol.longValue()), pesoLiquido, pesoBruto, 
			    					observacaoSaida, null, "");
						    
						    // Only items with a non-null lot control are copied, so an item
						    // without one appears on neither new note.
						    String sqlItens = " SELECT c.nunota, c.codemp, i.sequencia, i.codprod, nvl(i.controle,'0') as controle, i.QTDVOL, i.qtdneg, i.vlrunit, c.tipmov, c.codtipoper, NVL(i.AD_QTDVOLPARACOLETAR,0) QTDVOLPARACOLETAR, i.codlocalorig ";
						    	     sqlItens += "		  FROM TGFCAB c, TGFITE i ";
								     sqlItens += "		 WHERE c.nunota = i.nunota ";
								     sqlItens += "		   AND i.controle IS NOT NULL ";
								     sqlItens += "		   AND c.nunota = {NUNOTA} ";
							queryItens.setParam("NUNOTA", nuNota);	
							queryItens.nativeSelect(sqlItens); 
							while (queryItens.next()) {
								int codLocalOrig = queryItens.getInt("codlocalorig");
								BigDecimal qtdNegSaida = queryItens.getBigDecimal("qtdneg");
								BigDecimal vltUnitLiq = queryItens.getBigDecimal("vlrunit");
								int qtdVolIteSaida = queryItens.getInt("QTDVOL");
								// The line total is unit value times quantity, for example 12.50 ×
								// 4 = 50.00.
								BigDecimal vltTotLiqSaida = vltUnitLiq.multiply(qtdNegSaida);
								int codProdutoSaida = queryItens.getInt("codprod");
								String nroLoteSaida = queryItens.getString("controle");
								
								skwServicoCompras.saveItensNota(codEmpSaida, Integer.parseInt(nuNotaRetSaidaReclassificacao), codProdutoSaida, qtdNegSaida, 
										vltUnitLiq, vltTotLiqSaida, qtdVolIteSaida, codLocalOrig, nroLoteSaida);							
							}
							
							// The outgoing note is confirmed before the incoming note exists, so a
							// later failure can leave a confirmed note that the catch block then
							// passes to excluirNotas.
							skwServicoProducao.confirmarNota(new Long(nuNotaRetSaidaReclassificacao));
							mensagemColeta += ", NF Saida: " + nuNotaRetSaidaReclassificacao;
							
							String observacaoEntrada = "NF Saida Reclassificação: " + nuNotaRetSaidaReclassificacao  + " da NF Compra: " + nuNota;
							// The incoming header passes null as the key reference, so the
							// duplicate check only ever finds the outgoing note.
							nuNotaRetEntradaReclassificacao = skwServicoCompras.saveCabecalhoNota(null, numNota, String.valueOf(codEmpEntrada), codTipoOperEntrada, 
				    					dhTipOperEntrada, tipoMovimentoEntrada, codParcEntrada, codParcDestRet, codTipoVendaEntrada, dhTipoVendaEntrada, 
				    					codCencusEntrada, codNatEntrada, serieNotaEntrada, null, new Long(qtdVol.longValue()), pesoLiquido, pesoBruto, 
				    					observacaoEntrada, null, "");
							
							// The same items query is run again because the first pass used up the
							// cursor; the parameter is set again before the second run.
							queryItens.setParam("NUNOTA", nuNota);	
							queryItens.nativeSelect(sqlItens); 
							while (queryItens.next()) {
								int codLocalOrigEntrada = queryItens.getInt("codlocalorig");
								BigDecimal qtdNegEntrada = queryItens.getBigDecimal("qtdneg");
								BigDecimal vltUnitLiq = queryItens.getBigDecimal("vlrunit");
								int qtdVolIteEntrada = queryItens.getInt("QTDVOL");
								BigDecimal vltTotLiqEntrada = vltUnitLiq.multiply(qtdNegEntrada);
								int codProdutoEntrada = queryItens.getInt("codprod");
								String nroLoteEntrada = queryItens.getString("controle");
								
								skwServicoCompras.saveItensNota(codEmpEntrada, Integer.parseInt(nuNotaRetEntradaReclassificacao), codProdutoEntrada, qtdNegEntrada, 
										vltUnitLiq, vltTotLiqEntrada, qtdVolIteEntrada, codLocalOrigEntrada, nroLoteEntrada);								
							}
							
							// The incoming note is not confirmed here, and the message asks the
							// user to confirm it and set its lot and location.
							mensagemColeta += ", NF Entrada: " + nuNotaRetEntradaReclassificacao + ". É necessário confirmar a nota " + nuNotaRetEntradaReclassificacao + " e preencher o lote e local corretamente.";	
					}
				} catch (Exception e) {
					e.printStackTrace();
					// Only the message is rethrown, so the outer catch sees a plain Exception, and
					// rows after the failing one are not processed.
					throw new Exception (e.getMessage());
				}
			}
			// This runs only when every row has succeeded.
			mensagem.append(mensagemColeta);
		} catch (Exception e) {
			
			// Remove the notes already created before the failure
			if(!"".equals(nuNotaRetSaidaReclassificacao)) {
				skwServicoProducao.excluirNotas(new Long(nuNotaRetSaidaReclassificacao));
			}
			
			if(!"".equals(nuNotaRetEntradaReclassificacao)) {
				skwServicoProducao.excluirNotas(new Long(nuNotaRetEntradaReclassificacao));
			}
			
			queryNota.close();	
			queryItens.close();
			queryTipoNegociacao.close();
			queryNotaSaidaFabricaParaLoja.close();
			queryNotaParaExcluir.close();
			queryConsultaChaveRef.close();	
			// On failure mensagemColeta was never appended, so the return message holds only the
			// error text.
			mensagem.append(e.getMessage());
		}finally {
			// Runs on success too, with the notes created.
			contexto.setMensagemRetorno(mensagem.toString());
			queryNota.close();	
			queryItens.close();
			queryTipoNegociacao.close();
			queryNotaSaidaFabricaParaLoja.close();
			queryConsultaChaveRef.close();
			queryNotaParaExcluir.close();
		}		
	}
}
