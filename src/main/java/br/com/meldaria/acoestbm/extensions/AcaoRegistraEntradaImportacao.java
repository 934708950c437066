/*
 * Registers the entry of an imported note. For the one selected note whose operation type is
 * marked as part of import, it sets the entry date to today and moves its items and volume
 * movements to the stock local given as the CODLOCAL parameter. Otherwise, or on any error, it
 * only explains why in the return message.
 */
package br.com.meldaria.acoestbm.extensions;

import br.com.meldaria.extensions.actionbutton.AcaoRotinaJava;
import br.com.meldaria.extensions.actionbutton.ContextoAcao;
import br.com.meldaria.extensions.actionbutton.QueryExecutor;
import br.com.meldaria.extensions.actionbutton.Registro;

import java.math.BigDecimal;

public class AcaoRegistraEntradaImportacao implements AcaoRotinaJava {

    public void doAction(ContextoAcao contexto) throws Exception {

        String usuLogado = contexto.getUsuarioLogado().toString();
        StringBuffer mensagem = new StringBuffer();

        // Created before the try so the finally block can close all four even when the selection
        // checks throw early.
        QueryExecutor queryCab = contexto.getQuery();
        QueryExecutor queryUpdCab = contexto.getQuery();
        QueryExecutor queryUpdIte = contexto.getQuery();
        QueryExecutor queryUpdMov = contexto.getQuery();

        try {

            BigDecimal numNota = null;

            Registro[] linhas = contexto.getLinhas();
            if (linhas != null && linhas.length > 1) {
                throw new Exception(" Selecione apenas uma nota");
            }
            if (linhas == null || linhas.length == 0) {
                throw new Exception(" Selecione uma nota");
            }

            Registro registro = linhas[0];
            String codLocal = (String) contexto.getParam("CODLOCAL");

            numNota = (BigDecimal) registro.getCampo("NUNOTA");

            // Uses the latest version of the operation type changed no later than now, and the
            // note only matches when that version has AD_FAZPARTEIMPORTACAO = 'S'. CODLOCAL is
            // echoed back as a column so it can be read as an int.
            String sqlCab = " Select cab.NUNOTA, "
                    + "\t             cab.DTENTSAI, "
                    + "\t             {CODLOCAL} as LOCAL_ESTOQUE, "
                    + "\t             cab.CODTIPOPER, "
                    + "\t             cab.DHTIPOPER "
                    + "\t      From TGFCAB cab, "
                    + "\t           TGFTOP top "
                    + "\t      Where cab.NUNOTA = {NUNOTA} "
                    + "\t      AND   top.CODTIPOPER = cab.CODTIPOPER "
                    + "\t      AND   top.AD_FAZPARTEIMPORTACAO = 'S' "
                    + "\t      AND   top.DHALTER = (SELECT MAX(DHALTER) FROM TGFTOP T2 WHERE T2.CODTIPOPER = top.CODTIPOPER AND T2.DHALTER <= SYSDATE) ";
            
			queryCab.setParam("NUNOTA", numNota);
			queryCab.setParam("CODLOCAL", codLocal);
			queryCab.nativeSelect(sqlCab);
			
			if (queryCab.next()){

				int localEstoque = queryCab.getInt("LOCAL_ESTOQUE");
                int numUnico = queryCab.getInt("NUNOTA");

				queryUpdCab.setParam("NUNOTA", numUnico);
				String sqlUpdCab = """
										 UPDATE TGFCAB SET DTENTSAI = trunc(sysdate)  Where NUNOTA = {NUNOTA}
										""";
									
				queryUpdCab.update(sqlUpdCab); 
					
				queryUpdIte.setParam("NUNOTA", numUnico);
				// Every item row and every movement row of the note receives the same local.
				String sqlUpdIte = " UPDATE TGFITE SET CODLOCALORIG = " + localEstoque + "  Where NUNOTA = {NUNOTA}";
						
				queryUpdIte.update(sqlUpdIte);
					
				queryUpdMov.setParam("NUNOTA", numUnico);
				String sqlUpdMov = " UPDATE AD_TPRAVOMOV SET CODLOCAL = " + localEstoque + "  Where NUNOTA = {NUNOTA}";
								
				
				queryUpdMov.update(sqlUpdMov);
					
				mensagem.append("Entrada de importação registrada com sucesso para a nota: " + numUnico);
					
			} else {

				mensagem.append("Não foi possível registrar entrada de importação. A TOP da Nota "
						+ numNota
						+ " não faz parte da importação.");

			}

        } catch (Exception e) {
        	// Errors are turned into message text rather than rethrown, so a failure reaches the
        	// user the same way as a result.
        	mensagem.append(e.getMessage());
        } finally {
        	
        	queryCab.close();
		    queryUpdCab.close();
		    queryUpdIte.close();
		    queryUpdMov.close();
		    
            contexto.setMensagemRetorno(mensagem.toString());
        }

    }

}
