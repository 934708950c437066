/*
 * Recomputes each customer's loyalty category and records it on their loyalty card. The outer
 * query sums the signed weight and value of invoiced notes for each parent partner over the last
 * 365 days and over the current month. It then joins the one category band whose validity covers
 * today and whose value range holds the 12-month value. For each partner, a nested query finds the
 * active card and the next history sequence. A card is created when none exists, and a history row
 * plus card update is written when the category changed. The result text is set on the context in
 * the finally block.
 */
package br.com.meldaria.acoestbm.extensions;

import br.com.meldaria.acoestbm.util.EnviromentUtils;
import br.com.meldaria.extensions.actionbutton.AcaoRotinaJava;
import br.com.meldaria.extensions.actionbutton.ContextoAcao;
import br.com.meldaria.extensions.actionbutton.QueryExecutor;
import br.com.meldaria.extensions.actionbutton.Registro;

public class AcaoTesteCashback implements AcaoRotinaJava {

	
public AcaoTesteCashback() {}
	
	@SuppressWarnings("deprecation")
	@Override
	public void doAction(ContextoAcao contexto) throws Exception {
		
		// Used as CODUSUCADASTRO when a new card row is inserted.
		String usuLogado = contexto.getUsuarioLogado().toString();
		// Three separate executors are needed because queryParceiro and queryCartao run while
		// queryNota's result set is still being read.
		QueryExecutor queryNota = contexto.getQuery();
		QueryExecutor queryParceiro = contexto.getQuery();
		QueryExecutor queryCartao = contexto.getQuery();
		
		StringBuffer mensagem = new StringBuffer();
		
		
		try {
	
			Registro[] linhas = contexto.getLinhas();
			
			for (Registro registro : linhas) {
				
			// Only numbers the console progress lines and restarts at 1 for each selected row.
			int qtde = 1;
			String sqlNota = " SELECT CODPARCMATRIZ, ";
				   sqlNota += "			  fc.idfidcat, ";
				   sqlNota += "			  fc.nome CATEGORIAFIDELIDADE, ";
				   sqlNota += "			  VOLUME_ACU_12_MESES, ";
				   sqlNota += "			  VALOR_ACU_12_MESES, ";
				   sqlNota += "			  VOLUME_MES_ATU, ";
				   sqlNota += "			  VALOR_MES_ATU ";
				   sqlNota += "			  FROM (SELECT CODPARCMATRIZ, ";
				   sqlNota += "			   sum(VOLUME_ACU_12_MESES) as VOLUME_ACU_12_MESES, ";
				   sqlNota += "			     sum(VALOR_ACU_12_MESES) as VALOR_ACU_12_MESES, ";
				   sqlNota += "			     sum(VOLUME_MES_ATU) as VOLUME_MES_ATU, ";
				   sqlNota += "			     sum(VALOR_MES_ATU) as VALOR_MES_ATU ";
				   sqlNota += "			     FROM (SELECT v.CODPARCMATRIZ, ";
				   // Movements of type 'D' are negated so they subtract: a 'D' note of weight 100
				   // adds -100 to the 12-month volume.
				   sqlNota += "			            (CASE WHEN TIPMOV = 'D' THEN NVL(PESO, 0) * -1 ELSE NVL(PESO, 0) END) VOLUME_ACU_12_MESES, ";
				   sqlNota += "			             (CASE WHEN TIPMOV = 'D' THEN vlrnota * -1 ELSE vlrnota END) VALOR_ACU_12_MESES, ";
				   // Keeps the amount only when the note date lies between the first and last day
				   // of the current month, otherwise 0.
				   sqlNota += "			             (CASE WHEN TRUNC(V.DATA) BETWEEN TRUNC(TO_DATE('01' || to_char(sysdate, 'MM/yyyy'))) AND TRUNC(LAST_DAY(sysdate)) THEN (CASE WHEN TIPMOV = 'D' THEN NVL(PESO, 0) * -1 ELSE NVL(PESO, 0) END) ELSE 0 END) VOLUME_MES_ATU, ";
				   sqlNota += "			            (CASE WHEN TRUNC(V.DATA) BETWEEN TRUNC(TO_DATE('01' || to_char(sysdate, 'MM/yyyy'))) AND TRUNC(LAST_DAY(sysdate)) THEN (CASE WHEN TIPMOV = 'D' THEN vlrnota * -1 ELSE vlrnota END) ELSE 0 END) VALOR_MES_ATU ";
				   sqlNota += "			   FROM (SELECT v.CODPARCMATRIZ, ";
				   sqlNota += "			       v.nunota, ";
				   // Grouping by note sums the item weights into one PESO per note while the note
				   // value is counted once.
				   sqlNota += "			      NVL(FU_VLR_NOTA_COM_STD(v.NUNOTA), 0) vlrnota, ";
				   sqlNota += "			       V.DATA, ";
				   sqlNota += "			       v.TIPMOV, ";
				   sqlNota += "			        SUM(NVL(PESO, 0)) PESO ";
				   sqlNota += "			       FROM VW_NOTA_ITEM_FATURADO v ";
				   sqlNota += "			    INNER JOIN TSIEMP emp ";
				   sqlNota += "			    ON V.CODEMP = emp.CODEMP ";
				   sqlNota += "			     AND emp.AD_FAZPARTECLUBEBENEFICIO = 'S' ";
				   sqlNota += "			   INNER JOIN tgftop top ";
				   sqlNota += "			      ON top.codtipoper = v.CODTIPOPER ";
				   sqlNota += "			      AND top.dhalter = v.DHALTEROPER ";
				   sqlNota += "			       AND top.ad_fazparteclubebeneficio = 'S' ";
				   // The window is the 365 days up to sysdate, with a fixed lower bound on the
				   // date as well.
				   sqlNota += "			     WHERE V.DATA >= TO_DATE('01/02/2022', 'dd/MM/yyyy') AND TRUNC(V.DATA) BETWEEN (sysdate - 365) AND sysdate ";
				   sqlNota += "			        AND V.CODPARCMATRIZ NOT IN (4) ";
				   sqlNota += "			      GROUP BY v.CODPARCMATRIZ, ";
				   sqlNota += "			               v.nunota, ";
				   sqlNota += "			               v.DATA, ";
				   sqlNota += "			               v.TIPMOV, ";
				   sqlNota += "			               NVL(FU_VLR_NOTA_COM_STD(v.NUNOTA), 0)) v) t ";
				   sqlNota += "			    group by CODPARCMATRIZ) t ";
				   sqlNota += "			   INNER JOIN AD_FIDCATFAI fcf ";
				   // A partner whose truncated 12-month value fits no valid band is dropped; for
				   // example, 1500.7 truncates to 1500 and matches a band of 1000 to 2000.
				   sqlNota += "			     ON TRUNC(sysdate) BETWEEN TRUNC(fcf.dtvigenciaini) AND TRUNC(fcf.dtvigenciafim) ";
				   sqlNota += "			     AND TRUNC(VALOR_ACU_12_MESES) BETWEEN TRUNC(fcf.valormin) AND TRUNC(fcf.valormax) ";
				   sqlNota += "			   INNER JOIN AD_FIDCAT fc ";
				   sqlNota += "			     ON fcf.idfidcat = fc.idfidcat ";
				   // Sorting only changes the processing and print order.
				   sqlNota += "			     Order by VALOR_MES_ATU DESC ";
				   
				   
				   System.out.println(sqlNota);
				queryNota.nativeSelect(sqlNota);
				
				while (queryNota.next()) {
					
					int codParc = queryNota.getInt("CODPARCMATRIZ");
					int idCateg = queryNota.getInt("idfidcat");
					
					System.out.println(qtde + " - " + codParc );
					
					// If no active card is found these defaults stay, and idCartao 0 marks that a
					// card must be created.
					int codCategAtual = 0;
					int seqCatHist = 1;
					int idCartao = 0;
					
				
				String sqlParceiro  = " Select fid.idcartaofid, ";
					   sqlParceiro += "		      fid.codparc, ";
                       sqlParceiro += "		      fid.idfidcatatual, ";
					   // The outer join (+) keeps cards that have no history, so the sequence is
					   // max+1, or 1 when none: a history max of 3 gives 4.
					   sqlParceiro += "		      nvl(max(fidHist.Idcartaofidhistcat+1),1) as Idcartaofidhistcat ";    
				       sqlParceiro += "        From AD_CARTAOFID fid, ";
                       sqlParceiro += "		     AD_CARTAOFIDHISTCAT fidHist ";
                       sqlParceiro += "		Where fid.codparc = "+codParc+" ";
                       sqlParceiro += "		and   fid.ativo = 'S' ";
                       sqlParceiro += "		and   fidHist.Idcartaofid(+) = fid.idcartaofid ";
                       sqlParceiro += "		Group by fid.idcartaofid, ";
                       sqlParceiro += "		         fid.codparc, ";
                       sqlParceiro += "		         fid.idfidcatatual ";
                   
					queryParceiro.nativeSelect(sqlParceiro);
					
					while (queryParceiro.next()) {
						
						// If a partner has several active cards, the values from the last row read
						// win.
						idCartao = queryParceiro.getInt("idcartaofid");
						codCategAtual = queryParceiro.getInt("idfidcatatual");					   
						seqCatHist = queryParceiro.getInt("Idcartaofidhistcat");
						
					}
					
					
					if (idCartao == 0) {
						// Caso o cliente não possua cadastro de fidelidade devemos criar um
						
						 String sqlSeqCartao  = " Select nvl(max(fid.idcartaofid+1),1) as idfidcat From AD_CARTAOFID fid ";
						 queryCartao.nativeSelect(sqlSeqCartao);
						
						while (queryCartao.next()) {
							
							idCartao = queryCartao.getInt("idfidcat");
							
							
						}
						
						queryCartao.close();
						
						String insertCat  = " INSERT INTO AD_CARTAOFID(IDCARTAOFID, CODPARC, DTCADASTRO, CODUSUCADASTRO, DTULTALT, ATIVO, IDFIDCATATUAL) VALUES(";
							   // codCategAtual is still 0 here, so unless idCateg is 0 the next
							   // block also writes history sequence 1 for the new card.
							   insertCat += idCartao+", "+codParc+", sysdate, "+usuLogado+", sysdate, 'S', "+idCateg+")";
						
						EnviromentUtils.updateQueryConnection(insertCat);
						
					}
					
					
					// Partners whose category is unchanged get no history row and no update.
					if (codCategAtual != idCateg) {
						
						// Registra a nova categoria no histórico do cartão
						String insertCatHistorico  = " INSERT INTO AD_CARTAOFIDHISTCAT(IDCARTAOFID, IDCARTAOFIDHISTCAT, IDFIDCAT, DTINICIO) VALUES(";
							   insertCatHistorico += idCartao+", "+seqCatHist+", "+idCateg+", sysdate) ";
						
						EnviromentUtils.updateQueryConnection(insertCatHistorico);
						
						queryCartao.setParam("IDFIDCAT", idCateg);
						queryCartao.setParam("IDCARTAOFID", idCartao);
						// The braces placeholders take the values set just before with setParam.
						queryCartao.update(" UPDATE AD_CARTAOFID SET IDFIDCATATUAL = {IDFIDCAT} WHERE IDCARTAOFID = {IDCARTAOFID} ");
						
						
						
					}
					
					
					qtde++;
				}
			}
			// Reached only if every partner was processed; otherwise the exception text becomes
			// the message.
			mensagem.append("Processo finalizado com sucesso");
			
			
		} catch (Exception e) {
			mensagem.append(e.getMessage());
			e.printStackTrace();
		} finally {
			
			// The executors are closed and the message is returned whether or not an exception
			// occurred, and the exception is not rethrown.
			queryCartao.close();
			queryParceiro.close();
			queryNota.close();
			
			contexto.setMensagemRetorno(mensagem.toString());
		}


	}

	
}
