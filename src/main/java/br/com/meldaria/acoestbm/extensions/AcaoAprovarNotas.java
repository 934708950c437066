/*
 * Approves the selected sales notes of operation type 701 through the sales service, one row at a
 * time. The first failing row stops the loop. The error text becomes the screen's return message
 * instead of the success text.
 */
package br.com.meldaria.acoestbm.extensions;

import br.com.meldaria.acoestbm.services.SkwServicoVendas;
import br.com.meldaria.extensions.actionbutton.AcaoRotinaJava;
import br.com.meldaria.extensions.actionbutton.ContextoAcao;
import br.com.meldaria.extensions.actionbutton.Registro;

import java.math.BigDecimal;

/**
 * 
 * @name AcaoAprovarNotas
 * @description Classe que aprova notas fiscais de CFe (TOP 701)
 * 
 */
public class AcaoAprovarNotas implements AcaoRotinaJava {

	private SkwServicoVendas skwServicoVendas;

	@Override
	public void doAction(ContextoAcao contexto) throws Exception {

		// The service is built from this action's context, so each call gets a fresh instance.
		skwServicoVendas = new SkwServicoVendas(contexto);
		
		contexto.getUsuarioLogado().toString();
		
		StringBuffer mensagem = new StringBuffer();

		try {
			
			Registro[] linhas = contexto.getLinhas();
			
			for (Registro registro : linhas) {
				try {
					
					BigDecimal nuNota = (BigDecimal) registro.getCampo("NUNOTA");
					BigDecimal codTipOper = (BigDecimal) registro.getCampo("CODTIPOPER");

					// A row of any other type goes to mostraErro and is not approved.
					if (codTipOper.intValue() == 701) {
						skwServicoVendas.aprovarNota(nuNota.longValue());
					} else {
						contexto.mostraErro(
								"Nro Único: " + nuNota + " não é TOP de CFe(701) ");
					}
				} catch (Exception e) {
					e.printStackTrace();
					// Rethrowing only the message sends the loop's first failure to the outer
					// catch, which stops the remaining rows.
					throw new Exception(e.getMessage());
				}
			}
			
			mensagem.append("Notas Aprovadas com sucesso");

		} catch (Exception e) {
			mensagem.append(e.getMessage());
		} finally {
			// Runs on success and failure alike, so the user always gets either the success text
			// or the error message.
			contexto.setMensagemRetorno(mensagem.toString());
		}

	}

}
