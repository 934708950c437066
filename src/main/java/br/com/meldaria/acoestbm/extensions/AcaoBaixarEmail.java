/*
 * Downloads the inbox of each active mail account in AD_EMAILCONTAS by passing its host, user and
 * password to Email.downloadCaixaEmailEntrada, with one shared message buffer for all accounts. A
 * failure goes to mostraErro, and the buffer is always set as the return message.
 */
package br.com.meldaria.acoestbm.extensions;

import br.com.meldaria.acoestbm.entity.Email;
import br.com.meldaria.extensions.actionbutton.AcaoRotinaJava;
import br.com.meldaria.extensions.actionbutton.ContextoAcao;
import br.com.meldaria.extensions.actionbutton.QueryExecutor;

public class AcaoBaixarEmail implements AcaoRotinaJava {

	public void doAction(ContextoAcao contexto) throws Exception {
		QueryExecutor queryCaixaEmails = contexto.getQuery();
		StringBuffer mensagem = new StringBuffer();

		try {
			String from = "";
			String pass = "";
			String host = "";

			QueryExecutor queryContas = contexto.getQuery();
			try {
			// NVL counts a null ATIVO as 'N', so only accounts marked 'S' are read.
			queryContas.nativeSelect(" SELECT USUARIO, SENHA, HOST FROM AD_EMAILCONTAS WHERE NVL(ATIVO,'N') = 'S' ");

			while (queryContas.next()) {
				from = queryContas.getString("USUARIO");
				pass = queryContas.getString("SENHA");
				host = queryContas.getString("HOST");
				Email.downloadCaixaEmailEntrada(host, from, pass, mensagem);
			}
			} finally {
				queryContas.close();
			}
			// Appended when no download throws, and also when there are no active accounts.
			mensagem.append("Email baixado com sucesso!!! ");
		} catch (Exception e) {
			contexto.mostraErro(e.toString() + " - " + mensagem.toString());
			mensagem.append(e.getMessage());
		} finally {
			contexto.setMensagemRetorno(mensagem.toString());
			queryCaixaEmails.close();
		}
	}
}
