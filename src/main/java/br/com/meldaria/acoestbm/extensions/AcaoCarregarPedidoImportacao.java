/*
 * For each selected shipment (CODEMBIMP), reads every item of the order note that AD_EMBIMP points
 * to through nunotapedido. Each item is inserted into AD_EMBIMPITENS unless a lookup finds an
 * existing item with the same shipment, product and quantity. The new item id is computed inside
 * the INSERT. Failures are logged together with the last INSERT text and then rethrown. The
 * finally block always closes the executors and sets the return message, which stays empty when an
 * error occurred.
 */
package br.com.meldaria.acoestbm.extensions;

import br.com.meldaria.acoestbm.util.EnviromentUtils;
import br.com.meldaria.extensions.actionbutton.AcaoRotinaJava;
import br.com.meldaria.extensions.actionbutton.ContextoAcao;
import br.com.meldaria.extensions.actionbutton.QueryExecutor;
import br.com.meldaria.extensions.actionbutton.Registro;
import br.com.meldaria.modelcore.MGEModelException;

import java.math.BigDecimal;

public class AcaoCarregarPedidoImportacao implements AcaoRotinaJava {

	public void doAction(final ContextoAcao contexto) throws Exception {
		contexto.getUsuarioLogado().toString();
		StringBuffer mensagem = new StringBuffer();
		BigDecimal numEmb = BigDecimal.ZERO;

		String erroSql = "";
		int seqItemEmb = 0;
		Integer idItem = 0;

		QueryExecutor queryNota = contexto.getQuery();
		QueryExecutor querySeqEmbItens = contexto.getQuery();
		QueryExecutor queryItens = contexto.getQuery();
		
		try {
			
			Registro [] linhas = contexto.getLinhas();
			// An empty selection throws here, and the catch below rethrows it to the caller.
			if(linhas.length ==0) {
				throw new MGEModelException("Selecione pelo menos um embarque");
			}
			for (Registro registro : linhas) {
				
				numEmb 					= (BigDecimal) registro.getCampo("CODEMBIMP");
				

				String sqlNota = " SELECT distinct ";
				sqlNota += "       ite.nunota, ";
				sqlNota += "       ite.sequencia, ";
				sqlNota += "       ite.codprod, ";
				sqlNota += "       ite.codemp, ";
				sqlNota += "       ite.qtdneg, ";
				sqlNota += "       ite.vlrunit, ";
				sqlNota += "       cab.codtipoper, ";
				sqlNota += "       imp.codembimp ";
				sqlNota += " From AD_EMBIMP imp, ";
				sqlNota += "      TGFCAB cab, ";
				sqlNota += "      TGFITE ite ";
				sqlNota += " Where imp.codembimp = {CODEMBIMP} ";
				sqlNota += " and   cab.nunota = imp.nunotapedido ";
				sqlNota += " and   ite.nunota = cab.nunota ";
				// Sorting by column 2 (sequencia) makes items get inserted in the note's line
				// order.
				sqlNota += " Order by 2 ";
				
				queryNota.setParam("CODEMBIMP", numEmb);
				
				System.out.println(" sqlNota " + sqlNota);
				queryNota.nativeSelect(sqlNota);
				while(queryNota.next()) {
					int idEmbarque 	 = queryNota.getInt("codembimp");
					int nuNota 	 = queryNota.getInt("nunota");
					int seqNota 	 = queryNota.getInt("sequencia");
				
					int codProd      = queryNota.getInt("codprod");

					BigDecimal qtdeNeq  = queryNota.getBigDecimal("qtdneg");
					BigDecimal vlrUnit  = queryNota.getBigDecimal("vlrunit");
					
					
					// An aggregate without GROUP BY returns exactly one row, so the loop below
					// runs once and sets idItem from it.
					String sqlItens = " Select max(ite.CODEMBIMPITENS) as CODEMBIMPITENS ";
					sqlItens += " From AD_EMBIMPITENS ite ";
					sqlItens += " Where ite.CODEMBIMP = {CODEMBIMP} ";
					sqlItens += " AND   ite.CODPROD = {CODPROD} ";
					sqlItens += " AND   ite.QTDNEG = {QTDNEG} ";

					
					queryItens.setParam("CODEMBIMP"	, idEmbarque);
					queryItens.setParam("CODPROD"	, codProd);
					queryItens.setParam("QTDNEG"	, qtdeNeq);
					
					System.out.println(" sqlNota " + sqlItens);
					queryItens.nativeSelect(sqlItens);
					while (queryItens.next()) {
						idItem = queryItens.getInt("CODEMBIMPITENS");
					}

			    // Inclui o item no embarque somente se ainda não existir
			    if(idItem == 0) {
			    	
			
				    	// The id is the table's maximum plus one, or 1 when the table is empty:
				    	// with a maximum of 7 the new row gets 8.
				    	String insertItens = " INSERT INTO AD_EMBIMPITENS(CODEMBIMPITENS, CODEMBIMP, NUNOTA, SEQUENCIA, "
					    		+ "CODPROD, QTDNEG, VLRUNIT) "
					    		+ " VALUES((Select nvl(max(CODEMBIMPITENS) + 1,1) From AD_EMBIMPITENS), "
					    		+ idEmbarque + ", "
					    		+ nuNota + ", "
					    		+ seqNota + " "
					    		+ " ," + codProd + ", "
					    		+ qtdeNeq + ", "
					    		+ vlrUnit + ") ";
				    	// Remembered so the catch block can print the statement that was being run
				    	// when the failure happened.
				    	erroSql 			= insertItens;
				    	EnviromentUtils.updateQueryConnection(insertItens);
			    }
				    } //Fim While 
					
			} //Fim for
			mensagem.append("Processo finalizado com sucesso");
		} catch (Exception e) {
 			// Errors are printed and then passed on to the caller.
 			System.out.println(e.getMessage());
			
			System.err.println("ERRO SQL - " + erroSql);
			// Rethrown after logging; the finally block still runs, so the return message is set
			// even though it is empty at this point.
			throw e;
		} finally {
			queryNota.close();
			querySeqEmbItens.close();
			queryItens.close();
			// Holds the success text only if every shipment finished.
			contexto.setMensagemRetorno(mensagem.toString());
			System.out.println(mensagem.toString());
		}
	}
}
