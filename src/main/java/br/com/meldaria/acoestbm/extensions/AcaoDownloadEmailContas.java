/*
 * For each selected row, reads every active account's user, password and host from AD_EMAILCONTAS
 * and asks Email.downloadCaixaEmailEntrada to fetch that inbox, passing the shared message buffer.
 * The account query does not depend on the row, so each selected row repeats the download for all
 * active accounts. A single QueryExecutor serves every row and is closed once in finally, where
 * the return message is also set.
 */
package br.com.meldaria.acoestbm.extensions;

import br.com.meldaria.acoestbm.entity.Email;
import br.com.meldaria.extensions.actionbutton.AcaoRotinaJava;
import br.com.meldaria.extensions.actionbutton.ContextoAcao;
import br.com.meldaria.extensions.actionbutton.QueryExecutor;
import br.com.meldaria.extensions.actionbutton.Registro;

import java.math.BigDecimal;

public class AcaoDownloadEmailContas implements AcaoRotinaJava {

	@Override
	public void doAction(ContextoAcao contexto) throws Exception {
		QueryExecutor queryEmail = contexto.getQuery();
		StringBuffer mensagem = new StringBuffer();
		BigDecimal idDev = BigDecimal.ZERO;
		
		try {			
			Registro[] linhas = contexto.getLinhas();			
			for (Registro registro : linhas) {
				idDev = (BigDecimal) registro.getCampo("NUNOTA");

				
				// NVL treats a null ATIVO as 'N', so only accounts marked 'S' are read.
				String sql = " SELECT USUARIO, SENHA, HOST FROM AD_EMAILCONTAS WHERE NVL(ATIVO,'N') = 'S' ";

				queryEmail.nativeSelect(sql);

				String from = "";
				String pass = "";
				String host = "";
		  
				while (queryEmail.next()) {

					from = queryEmail.getString("USUARIO");
					pass = queryEmail.getString("SENHA");
					host = queryEmail.getString("HOST");

					try {
						// The helper gets the same buffer, so its output and the failure notes end
						// up in one return message.
						Email.downloadCaixaEmailEntrada(host, from, pass, mensagem);
					} catch (Exception e) {
						// One failing account must not stop the remaining accounts.
						e.printStackTrace();
						mensagem.append("Falha ao baixar a caixa de entrada de ").append(from).append(": ").append(e.getMessage()).append("\n");
					}

				}
		
			}

		} catch (Exception e) {
			// Errors are printed and noted in the message, after whatever had accumulated.
			e.printStackTrace();
			mensagem.append("Falha: ").append(e.getMessage()).append("\n");
		} finally {
			// The query is closed here only once, after all rows have been processed, because it
			// is reused for every row.
			queryEmail.close();
			contexto.setMensagemRetorno(mensagem.toString());
		}
	}

}
