/*
 * Records loan volumes received for one selected note. It reads the note's item and header,
 * refuses notes already present in AD_TPRAVOMOV, and accepts only operation 367 in company 3 or
 * operation 765. For incoming (TIPMOV "C") operation 367 it splits the note's gross and net
 * weights across QTDVOL volumes and creates one numbered tpravo record per volume, with linked
 * movement and item rows. It then advances those movements from status 0 to 13. For incoming
 * operation 765 it instead advances existing status-13 movements to 18.
 */
package br.com.meldaria.acoestbm.extensions;

import br.com.meldaria.extensions.actionbutton.AcaoRotinaJava;
import br.com.meldaria.extensions.actionbutton.ContextoAcao;
import br.com.meldaria.extensions.actionbutton.QueryExecutor;
import br.com.meldaria.extensions.actionbutton.Registro;

import java.math.BigDecimal;

public class AcaoReceberEmprestimoIndustria implements AcaoRotinaJava {

    public void doAction(ContextoAcao contexto) throws Exception {

        Boolean nfeComChaveAcesso = false;
        String usuLogado = contexto.getUsuarioLogado().toString();
        StringBuffer mensagem = new StringBuffer();
	    String numeroNota = "";
        Integer codTipoOper = 0;
        int qtdeVol = 0;
        BigDecimal somaTotalBruta = BigDecimal.ZERO;
        BigDecimal somaTotalLiquida = BigDecimal.ZERO;

        try {

            BigDecimal numNota = null;

            Registro[] linhas = contexto.getLinhas();

            // Exactly one row must be selected; both checks throw before any query runs, and with
            // no catch here the exception itself reaches the caller.
            if (linhas != null && linhas.length > 1) {
                throw new Exception(" Selecione apenas uma nota");
            }
            if (linhas == null || linhas.length == 0) {
                throw new Exception(" Selecione uma nota");
            }

            Registro registro = linhas[0];

            // A failed read of NUNOTA is added to the return message and numNota stays null, so
            // the queries below then run with a null parameter.
            try {
                numNota = (BigDecimal) registro.getCampo("NUNOTA");
            } catch (Exception e) {
                mensagem.append(e.getMessage());
            }

            Integer codProduto = 0;
            Integer seqItem  = 0;
            Integer codLocal = 0;

            QueryExecutor queryProd = contexto.getQuery();
        	queryProd.setParam("NUNOTA", numNota);
        	queryProd.nativeSelect("""
                                    SELECT CODPROD, SEQUENCIA, CODLOCALORIG FROM TGFITE Where NUNOTA = {NUNOTA}
        	                    """);
        	
			// Each item row overwrites the three values, so with several items the last row
			// returned supplies the product, sequence and origin local used for every volume.
			while(queryProd.next()){
				codProduto = queryProd.getInt("CODPROD");
				seqItem = queryProd.getInt("SEQUENCIA");
				codLocal = queryProd.getInt("CODLOCALORIG");
			 }
			queryProd.close();
      
            Integer qtdeValida = 0;
            QueryExecutor queryValida = contexto.getQuery();
        	queryValida.setParam("NUNOTA", numNota);
        	// Takes the MAX over the note's movement rows, leaving out a note whose header has
        	// operation 740; processing continues only when this reads back as 0.
        	queryValida.nativeSelect("""
                                     Select MAX(NUNOTA) AS QTDE From AD_TPRAVOMOV Where NUNOTA = {NUNOTA} AND NUNOTA NOT IN(SELECT NUNOTA FROM TGFCAB Where NUNOTA = {NUNOTA} AND CODTIPOPER IN(740)) 
                        	                                                                                                                                                      """);
        	
			while(queryValida.next()){
				qtdeValida = queryValida.getInt("QTDE");
			 }
			queryValida.close();
                                     

			if(qtdeValida == 0){

				String tipoMov = null;
				String codNota = null;
				String numLote = null;
				String qtdeVolumes = null;
				Integer codEmp = 0;
				BigDecimal pesoBruto = null;
				BigDecimal totalBruto = null;
				BigDecimal pesoLiquido = null;
				BigDecimal totalLiquido = null;
				Integer statusFardo = 0;

				QueryExecutor query = contexto.getQuery();
				query.setParam("NUNOTA", numNota);
				query.nativeSelect("""
										Select TIPMOV, CODTIPOPER, NUNOTA, NUMNOTA, '' CONTROLE, VLRNOTA, CODEMP, PESOBRUTO AS TOTAL_BRUTO, PESO AS TOTAL_LIQUIDO, round((PESOBRUTO/QTDVOL),2) PESO_BRUTO, round((PESO/QTDVOL),2) PESO_LIQUIDO, ROUND(((PESOBRUTO-PESO)/QTDVOL),2) TARA, QTDVOL From TGFCAB Where NUNOTA = {NUNOTA}
										""");

				// Per-volume weights come from the SQL already divided by QTDVOL and rounded to
				// two decimals, while TOTAL_BRUTO and TOTAL_LIQUIDO keep the full note weights.
				while(query.next()){
					tipoMov = query.getString("TIPMOV");
					codNota = query.getString("NUNOTA");
					codTipoOper = query.getInt("CODTIPOPER");
					codEmp = query.getInt("CODEMP");
					numeroNota = query.getString("NUMNOTA");
					pesoBruto = query.getBigDecimal("PESO_BRUTO");
					totalBruto = query.getBigDecimal("TOTAL_BRUTO");
					pesoLiquido = query.getBigDecimal("PESO_LIQUIDO");
					totalLiquido = query.getBigDecimal("TOTAL_LIQUIDO");
					BigDecimal tara = query.getBigDecimal("TARA");
					numLote = query.getString("CONTROLE");
					if (numLote == null) {
						numLote = "";
					}
					qtdeVolumes = query.getString("QTDVOL");
					qtdeVol = query.getInt("QTDVOL");
				}
				query.close();
			    
				// When no header row was found, codTipoOper stays 0 and this throws, so tipoMov is
				// never used while still null.
				if(  !((codEmp == 3 && codTipoOper == 367) || (codTipoOper == 765))  ) {
					throw new Exception(" Esta TOP não esta configurada neste botão de ação [Apontamento Volumes de Emprestimo] ou esta na Empresa errada - "+ codTipoOper);
				}
				
			    // Any TIPMOV other than "C" passes the check above but matches neither branch, so
			    // the action ends without writing anything.
			    if(  tipoMov.equals("C") && codTipoOper == 367  ){
			    
					if(qtdeVol == 0){
							throw new Exception(" Quantidade de Volumes esta vazio, NF-e: "+ numeroNota);
					}
			    
					String bruto = String.valueOf(pesoBruto);
					if(pesoBruto == null || bruto.equals("0")){
							throw new Exception(" Peso Bruto esta vazio, NF-e: "+ numeroNota);
					}
				
					String liq = String.valueOf(pesoLiquido);
					if(pesoLiquido == null || liq.equals("0")){
							throw new Exception(" Peso Líquido esta vazio, NF-e: "+ numeroNota);
					}
				
			    // Worked example: a total of 100.00 over 3 volumes gives 33.33 per volume. Volumes
			    // 1 and 2 use 33.33 and bring the running sum to 66.66, and volume 3 gets 100.00 -
			    // 66.66 = 33.34.
			    for(int i = 1; i <= qtdeVol; i++){
				  
				  // the last volume takes the remainder so the totals match the note
				  if(qtdeVol == i){
					
					pesoBruto = (totalBruto.subtract(somaTotalBruta));
					pesoLiquido = (totalLiquido.subtract(somaTotalLiquida));
							
				  }else{
							
					somaTotalBruta = somaTotalBruta.add(pesoBruto);
					somaTotalLiquida = somaTotalLiquida.add(pesoLiquido);
							
				  }
						  
				  // Weights are inserted as quoted text with a decimal comma instead of a point,
				  // e.g. 33.33 becomes '33,33'.
				  String pesoBrutoStr = pesoBruto.toString().replace(".",",");
				  String pesoLiquidoStr = pesoLiquido.toString().replace(".",",");
				  
				  String codApontamento = null;
				  Integer idApontamento = null;
				  QueryExecutor queryNum = contexto.getQuery();
				  // The next id is one past TGFNUM's last code for TPRAVO. It only advances
				  // because each iteration writes the used id back at the end of the loop, so that
				  // update must stay after the inserts or every volume would read the same id.
				  queryNum.nativeSelect(""" 
										 SELECT LPAD(MAX(ULTCOD+1),13,'0') AS COD, MAX(ULTCOD+1) AS ID FROM TGFNUM WHERE ARQUIVO = 'TPRAVO' 
										""");
										
				   while(queryNum.next()){
							codApontamento = queryNum.getString("COD");	 
							idApontamento =	queryNum.getInt("ID");
				   }
				   queryNum.close();
				   
				   QueryExecutor queryInsert = contexto.getQuery();
				   // Every volume row gets the same empty lot text in both controle and nrolote,
				   // and the note's full volume count in ad_qtdvolume.
				   queryInsert.update(" insert into tpravo(id, codprod, controle, nrolote, pesobruto, pesoliq, ad_usualt, ad_qtdvolume) values ("
										+ idApontamento + ", " + codProduto + ", '" + numLote + "', '" + numLote + "', '"
										+ pesoBrutoStr + "', '" + pesoLiquidoStr + "', " + usuLogado + ", " + qtdeVolumes + ") ");
									
				   queryInsert.close();
				   
				   QueryExecutor queryUpdMov = contexto.getQuery();
				   queryUpdMov.setParam("ID", idApontamento);
				   // Stamps the movement row carrying the new id with this company, note, origin
				   // local and status 0, since statusFardo is still 0 inside the loop; the
				   // status-13 step below selects exactly these status-0 rows by NUNOTA.
				   queryUpdMov.update(" UPDATE AD_TPRAVOMOV SET CODEMP = " + codEmp + ", NUNOTA = " + numNota
										+ ", IDSTA = " + statusFardo + ", CODLOCAL = " + codLocal
										+ ",  USUARIOULTALTERACAO = " + usuLogado + "  Where ID = {ID}");
									
				   queryUpdMov.close();
				   
				   QueryExecutor queryInsertCab = contexto.getQuery();
				   // Links the note's item sequence to the new volume id.
				   queryInsertCab.update(" insert into ad_tgfcabiteavo(nunota, iteseq, idavo) values ("
										+ numNota + ", " + seqItem + ", " + idApontamento + ")  ");

				   queryInsertCab.close();
				   
				  QueryExecutor queryUpdSeq = contexto.getQuery();
				  queryUpdSeq.update(" UPDATE TGFNUM SET ULTCOD = " + idApontamento + "  WHERE ARQUIVO = 'TPRAVO' ");
					
				  queryUpdSeq.close();
				  
			      }
				  
				  statusFardo = 13;
				  
				  // Appends one row for each movement of this note that is at status 0 and has no
				  // following sequence yet, copying its id, local and address with SEQUENCIA + 1,
				  // status 13 and the current time. Example: an id whose only row is sequence 1 at
				  // status 0 gets a sequence 2 at status 13.
				  String sqlMov = " \tINSERT INTO AD_TPRAVOMOV "
										+ "\t   (ID, "
										+ "\t\tSEQUENCIA, "
										+ "\t\tIDSTA, "
										+ "\t\tDATAMOV, "
										+ "\t\tCODEMP, "
										+ "\t\tNUNOTA, "
										+ "\t\tCODLOCAL, "
										+ "\t\tCODLOCEND, "
										+ "\t\tDATAULTALTERACAO, "
										+ "\t\tUSUARIOULTALTERACAO) "
										+ "\t\t(SELECT ID, "
										+ "\t\t        t.SEQUENCIA + 1, "
										+ "\t\t        " + statusFardo + ", "
										+ "\t\t        sysdate, "
										+ "\t\t        t.CODEMP, "
										+ "\t\t        t.NUNOTA, "
										+ "\t\t        t.CODLOCAL, "
										+ "\t\t        t.CODLOCEND, "
										+ "\t\t        sysdate, "
										+ "\t\t        " + usuLogado + " "
										+ "\t\t FROM (SELECT m.ID, "
										+ "\t\t              m.SEQUENCIA, "
										+ "\t\t              " + codEmp + " as CODEMP, "
										+ "\t\t              " + numNota + " as NUNOTA, "
										+ "\t\t              m.CODLOCAL, "
										+ "\t\t              m.CODLOCEND "
										+ "\t\t        FROM AD_TPRAVOMOV m "
										+ "\t\t        WHERE m.nunota = {NUNOTA} "
										+ "\t\t          AND m.IDSTA = 0 "
										+ "\t\t          AND NOT EXISTS "
										+ "\t\t          (SELECT 'X' "
										+ "\t\t\t\t   FROM AD_TPRAVOMOV m2 "
										+ "\t\t\t\t   WHERE m.id = m2.id "
										+ "\t\t\t\t     AND m2.sequencia = m.sequencia + 1)) T) ";
									
				  QueryExecutor queryInsertMov = contexto.getQuery();
				  queryInsertMov.setParam("NUNOTA", numNota);
				  queryInsertMov.update(sqlMov);
					
				  queryInsertMov.close();
				  
			    
			   }else if(tipoMov.equals("C") && codTipoOper == 765  ){
				
				    statusFardo = 18;
				  
					// Same movement step as for operation 367, but it advances rows at status 13
					// that have no following sequence to status 18, and creates no volumes.
					String sqlMov = " \tINSERT INTO AD_TPRAVOMOV "
										+ "\t   (ID, "
										+ "\t\tSEQUENCIA, "
										+ "\t\tIDSTA, "
										+ "\t\tDATAMOV, "
										+ "\t\tCODEMP, "
										+ "\t\tNUNOTA, "
										+ "\t\tCODLOCAL, "
										+ "\t\tCODLOCEND, "
										+ "\t\tDATAULTALTERACAO, "
										+ "\t\tUSUARIOULTALTERACAO) "
										+ "\t\t(SELECT ID, "
										+ "\t\t        t.SEQUENCIA + 1, "
										+ "\t\t        " + statusFardo + ", "
										+ "\t\t        sysdate, "
										+ "\t\t        t.CODEMP, "
										+ "\t\t        t.NUNOTA, "
										+ "\t\t        t.CODLOCAL, "
										+ "\t\t        t.CODLOCEND, "
										+ "\t\t        sysdate, "
										+ "\t\t        " + usuLogado + " "
										+ "\t\t FROM (SELECT m.ID, "
										+ "\t\t              m.SEQUENCIA, "
										+ "\t\t              " + codEmp + " as CODEMP, "
										+ "\t\t              " + numNota + " as NUNOTA, "
										+ "\t\t              m.CODLOCAL, "
										+ "\t\t              m.CODLOCEND "
										+ "\t\t        FROM AD_TPRAVOMOV m "
										+ "\t\t        WHERE m.nunota = {NUNOTA} "
										+ "\t\t          AND m.IDSTA = 13 "
										+ "\t\t          AND NOT EXISTS "
										+ "\t\t          (SELECT 'X' "
										+ "\t\t\t\t   FROM AD_TPRAVOMOV m2 "
										+ "\t\t\t\t   WHERE m.id = m2.id "
										+ "\t\t\t\t     AND m2.sequencia = m.sequencia + 1)) T) ";
									
				  QueryExecutor queryInsertMov = contexto.getQuery();
				  queryInsertMov.setParam("NUNOTA", numNota);
				  queryInsertMov.update(sqlMov);
					
				  queryInsertMov.close();
				  
				  
			   }
		  
			
			}else{
					// A non-zero result from the AD_TPRAVOMOV check means the note already has
					// movements, so nothing is written.
					throw new Exception(" Nota Fiscal já cadastrada: "+ numNota);
			}
		
        } finally {
        	
            // Runs on success and on failure; since exceptions are not caught here, the message
            // holds only a recorded NUNOTA read error, if any.
            contexto.setMensagemRetorno(mensagem.toString());

        }

    }

}
