/*
 * Voids or deletes each selected sales note, keyed by its NUNOTA. For each row it loads the TGFCAB
 * header, but only while the note status is A or L and the NFe status is null or R. It then counts
 * TGFINU rows with the same number, company, series and model 55. In both branches it first
 * deletes TGFVAR links for the note and its NUREM note and clears NUREM on both. With a zero count
 * it asks the production service to void the number; otherwise it deletes the notes. Messages from
 * all rows build up in one buffer, which is set as the return message in finally.
 */
package br.com.meldaria.acoestbm.extensions;

import br.com.meldaria.acoestbm.services.SkwServicoProducao;
import br.com.meldaria.acoestbm.util.EnviromentUtils;
import br.com.meldaria.extensions.actionbutton.AcaoRotinaJava;
import br.com.meldaria.extensions.actionbutton.ContextoAcao;
import br.com.meldaria.extensions.actionbutton.QueryExecutor;
import br.com.meldaria.extensions.actionbutton.Registro;

import java.math.BigDecimal;

public class AcaoGerarInutilizacaoNfe implements AcaoRotinaJava {
	
	private SkwServicoProducao skwServicoProducao;

public void doAction(ContextoAcao contexto) throws Exception {
	
    // A new service is built on each call from this context and replaces the field, so no state
    // carries over between actions.
    skwServicoProducao = new SkwServicoProducao(contexto);
	
	contexto.getUsuarioLogado().toString();
	
	StringBuffer mensagem = new StringBuffer();
	BigDecimal nuNota = BigDecimal.ZERO;
	int confNota      = 0;
	Long nuNotaRem    = null;
	Long nuNotaOrig   = null;
	
	// These two executors are reused for every selected row; setParam rebinds the values each
	// time, and both are closed only in finally.
	QueryExecutor queryNota     = contexto.getQuery();
	QueryExecutor queryNotaInut = contexto.getQuery();

	System.out.println("/*************** Inicio - AcaoGerarInutilizacaoNfe *****************/ ");
	
	try {
		   
		            Registro[] linhas = contexto.getLinhas();
		    
					for (Registro registro : linhas) {
							// The cast sits outside the inner try, so a NUNOTA that is not a
							// BigDecimal goes straight to the outer catch.
							nuNota = (BigDecimal) registro.getCampo("NUNOTA");
							try {
								
								/*---------------------------------------------------
								| Busca a nota selecionada para tratamento 
							    ---------------------------------------------------*/
								
								String sqlNota = " Select cab.NUNOTA, "; 
									   sqlNota += "        cab.NUREM, "; 
									   sqlNota += "        cab.CODEMP, "; 
									   sqlNota += "        cab.TIPMOV, "; 
									   sqlNota += "        cab.CODTIPOPER, "; 
									   sqlNota += "        cab.STATUSNOTA, "; 
									   sqlNota += "        cab.STATUSNFE, "; 
									   sqlNota += "        cab.NUMNOTA, "; 
									   sqlNota += "        cab.SERIENOTA "; 
									   sqlNota += " From TGFCAB cab "; 
									   sqlNota += " Where cab.NUNOTA = {NUNOTA} "; 
									   // A note that fails these status filters returns no row, so
									   // it is skipped with no message added.
									   sqlNota += " AND   cab.STATUSNOTA IN('A','L') ";
									   sqlNota += " AND   (cab.STATUSNFE IS NULL "; 
									   sqlNota += " OR    cab.STATUSNFE = 'R') ";
									   
		 					queryNota.setParam("NUNOTA", nuNota);
		 					System.out.println(sqlNota);
		 					queryNota.nativeSelect(sqlNota);
		 					
		 					while(queryNota.next()) {
		 						
		 						Long codemp     = new Long(queryNota.getInt("codemp"));		 					
		 						// The same model code is used for the TGFINU lookup and for the
		 						// voiding request.
		 						String modeloNota  = "55";		 						
		 						String serieNota   = queryNota.getString("serienota");
		 						Long numNota       = new Long(queryNota.getInt("numnota"));
		 						// NUREM and NUNOTA are kept as Long so they can be joined into the
		 						// SQL IN lists below.
		 						nuNotaRem       = new Long(queryNota.getInt("NUREM"));
		 						nuNotaOrig      = new Long(queryNota.getInt("NUNOTA"));
		 							
		 							String sqlNotaInut = " Select COUNT(*) NUMNOTA ";
		 								   sqlNotaInut += " From TGFINU inu ";
		 								   sqlNotaInut += " Where INU.NUMNOTA = {NUMNOTA} ";
		 								   sqlNotaInut += " AND   INU.CODEMP = {CODEMP} ";
		 								   sqlNotaInut += " AND   INU.SERIENOTA = {SERIENOTA} ";
		 								   sqlNotaInut += " AND   INU.CODMODDOC = {CODMODDOC} ";
		 					        queryNotaInut.setParam("NUMNOTA" ,numNota);
		 		 					queryNotaInut.setParam("CODEMP", codemp);
		 		 					queryNotaInut.setParam("SERIENOTA", serieNota);
		 		 					queryNotaInut.setParam("CODMODDOC", modeloNota);
		 		 					queryNotaInut.nativeSelect(sqlNotaInut);		 		 					
		 		 					
		 		        			// The count is 0 while the note's number is not voided yet:
		 		        			// it is voided. Once voided, the notes are deleted.
		 		        			while(queryNotaInut.next()) {		 		        				
		 		        				// COUNT(*) is aliased NUMNOTA, so this loop reads exactly
		 		        				// one row.
		 		        				confNota = queryNotaInut.getInt("NUMNOTA");
		 		        				
		 		        				if(confNota == 0){
		 		        					// With NUREM 120 and NUNOTA 118 this gives "IN(120,
		 		        					// 118)".
		 		        					String sqlDelRemessa = " DELETE TGFVAR WHERE NUNOTA IN(" + nuNotaRem + ", " + nuNotaOrig + ") ";		 		        				
		 		        					EnviromentUtils.updateQueryConnection(sqlDelRemessa);
		 		        					
		 		        					String sqlUpdRemessa = " UPDATE TGFCAB SET NUREM = null WHERE NUNOTA IN(" + nuNotaRem + ", " + nuNotaOrig + ") ";
		 		        					EnviromentUtils.updateQueryConnection(sqlUpdRemessa);
		 		        			        // TGFVAR links and NUREM are cleared before the
		 		        			        // voiding request.
		 		        			        skwServicoProducao.gerarInutilizacaoDeNumeracaoNFE(codemp, modeloNota, serieNota, numNota, "Cancelamento automatico processo beneficiamento");
		 		        			        mensagem.append("Nota Inutilizada com Sucesso. " + nuNota);
		 		        				}else {
		 		        					String sqlDelRemessa = " DELETE TGFVAR WHERE NUNOTA IN(" + nuNotaRem + ", " + nuNotaOrig + ") ";		 
		 		        					EnviromentUtils.updateQueryConnection(sqlDelRemessa);
		 		        					
		 		        					String sqlUpdRemessa = " UPDATE TGFCAB SET NUREM = null WHERE NUNOTA IN(" + nuNotaRem + ", " + nuNotaOrig + ") ";
		 		        					EnviromentUtils.updateQueryConnection(sqlUpdRemessa);
		 		        					
		 		        					// A NUREM of 0 means there is no linked note to
		 		        					// delete; the original note is deleted in either case.
		 		        					if (nuNotaRem != 0) skwServicoProducao.excluirNotas(nuNotaRem);
		 		        					skwServicoProducao.excluirNotas(nuNotaOrig);
		 		        					mensagem.append("Nota Excluida com Sucesso. " + nuNota);
		 		        				}
		 		 					}		 							 									
		 					}
							} catch (Exception e) {
								e.printStackTrace();
								// Only the message is kept. The outer catch appends it after the
								// messages of rows already done, and any rows after this one are
								// not processed.
								throw new Exception(e.getMessage());
							}			
					}
		
	} catch (Exception e) {
		// The exception is not rethrown, so the action ends normally and shows the accumulated
		// text plus the error.
		mensagem.append(e.getMessage());
		contexto.setMensagemRetorno(mensagem.toString());
	}finally{
		// This runs after the catch too and sets the same text again.
		contexto.setMensagemRetorno(mensagem.toString());
		queryNota.close();
		queryNotaInut.close();
	}
}

}
