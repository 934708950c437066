/*
 * Sends a late-order notice by e-mail to a supplier partner. doAction reads one order item chosen
 * by a product code and note number written into the query. It stops with a message when TGFIXN
 * holds an entry matching that note's CHAVECTE. Otherwise it looks up the logged user's e-mail for
 * replies and the partner's e-mail and name, then calls sendMail to build and send the HTML
 * message.
 */
package br.com.meldaria.acoestbm.extensions;

import br.com.meldaria.acoestbm.model.MailJava;
import br.com.meldaria.acoestbm.services.MailJavaSender;
import br.com.meldaria.extensions.actionbutton.AcaoRotinaJava;
import br.com.meldaria.extensions.actionbutton.ContextoAcao;
import br.com.meldaria.extensions.actionbutton.QueryExecutor;
import br.com.meldaria.modelcore.MGEModelException;

import java.io.UnsupportedEncodingException;
import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import javax.mail.MessagingException;

public class AcaoEnviarEmailCobForn implements AcaoRotinaJava {

	@Override
	public void doAction(ContextoAcao contexto) throws Exception {

		QueryExecutor queryEmail = contexto.getQuery();
		QueryExecutor queryPedido = contexto.getQuery();
		QueryExecutor queryEmailUser = contexto.getQuery();
		QueryExecutor queryXML = contexto.getQuery();

		String codParc = "";
		String emailParc = "";
		String nomeParc = "";
		String nuNota = "";
		String numNota = "";
		Date dtNeg = null;
		Date dtFatur = null;
		String valor = "";
		String codProd = "";
		String emailUser = "";

		try {
			
			BigDecimal user = contexto.getUsuarioLogado();
			
			// The product and note values are fixed in the SQL, so every run reads the same item.
			// If several rows come back, the loop keeps the last row's values; if none come back,
			// codParc stays "" and both dates stay null.
			String sqlDadosPedido = "SELECT TO_DATE(I.DTINICIO, 'DD/MM/RRRR') DTINICIO, "
					+ "TO_DATE(C.DTNEG, 'DD/MM/RRRR')"
					+ "\t\t\tDTNEG, C.CODPARC, I.VLRTOT, C.NUMNOTA, C.NUNOTA                        "
					+ "\tFROM TGFITE I                                                                  "
					+ "\tINNER JOIN TGFCAB C ON C.NUNOTA = I.NUNOTA                                    "
					+ "\tWHERE I.CODPROD = 24936                                                   "
					+ "\tAND I.NUNOTA = 772207                                                       ";
			
			queryPedido.nativeSelect(sqlDadosPedido);

			while (queryPedido.next()) {
				codParc = queryPedido.getString("CODPARC");
				dtNeg = queryPedido.getDate("DTNEG");
				dtFatur = queryPedido.getDate("DTINICIO");
				valor = queryPedido.getString("VLRTOT");
				numNota = queryPedido.getString("NUMNOTA");
				nuNota = queryPedido.getString("NUNOTA");

			}
			
			String sqlXML = 
				"  SELECT CHAVECTE "
				+ "\t\t\t\t\t     "
				+ "\tFROM TGFCAB C1 "
				+ "\t\t\t\t         "
				+ "\tINNER JOIN TGFIXN X "
				+ "\t\t\t     "
				+ "\t\tON X.CHAVEACESSO = C1.CHAVECTE   "
				+ "\tWHERE C1.NUNOTA = 772207           ";
			
			queryXML.nativeSelect(sqlXML);

			// When the check finds a row, the MGEModelException thrown here is caught at once. Its
			// message becomes the return message and the action ends without sending any e-mail.
			try {
				if (queryXML.next() && !"".equals(queryXML.next())) {
					throw new MGEModelException("XML Gerado. Cobrança não necessária.");
				}
			} catch (Exception e) {
				e.printStackTrace();
				contexto.setMensagemRetorno(e.getMessage());
				return;
			}
			

			String sqlEmailUser =
				  "\tSELECT USU.EMAIL           "
				+ "\t\tFROM TSIUSU USU        "
				+ "\tWHERE USU.CODUSU = {CODUSU}";

			// The logged user's code is bound as the parameter. When no user row comes back,
			// emailUser stays "" and is still passed to sendMail as the reply address.
			queryEmailUser.setParam("CODUSU", user);
			queryEmailUser.nativeSelect(sqlEmailUser);
			
			if (queryEmailUser.next()) {
				emailUser = queryEmailUser.getString("EMAIL");
			}
			
			String sqlEmailForn = " SELECT P.EMAIL, P.NOMEPARC FROM TGFPAR P WHERE P.CODPARC = {CODPARC} ";

			queryEmail.setParam("CODPARC", codParc);
			queryEmail.nativeSelect(sqlEmailForn);

			// E-mail and name come from the first partner row only, looked up by the CODPARC read
			// from the order query.
			if (queryEmail.next()) {
				emailParc = queryEmail.getString("EMAIL");
				nomeParc = queryEmail.getString("NOMEPARC");

			} else {
				contexto.mostraErro("Parceiro sem e-mail cadastrado.");
			}

			sendMail(emailParc, nomeParc, valor, nuNota, numNota, dtFatur, dtNeg, emailUser);

			contexto.setMensagemRetorno("E-mail enviado com sucesso!");

		} catch (Exception e) {
			// Errors are printed and rethrown unchanged, and the finally block closes all four
			// executors whether or not the mail was sent.
			e.printStackTrace();
			throw e;
		} finally {
			queryPedido.close();
			queryEmail.close();
			queryEmailUser.close();
			queryXML.close();
		}

	}

	/**
	 * Builds an HTML body from the order data, with the sending date in the subject. A null
	 * dtFatur becomes an empty delivery date. The partner is the only recipient and emailUser is
	 * set as the reply-to address. Encoding and messaging failures become MGEModelException with a
	 * fixed message.
	 */
	public void sendMail(String emailParc, String nomeParc, String valor, String nuNota,
			String numNota, Date dtFatur, Date dtNeg, String emailUser) throws MGEModelException {

		SimpleDateFormat formato = new SimpleDateFormat("dd/MM/yyyy");
		String data = formato.format(new Date());

		String dataFaturamento = "";
		if (dtFatur != null) {
			dataFaturamento = formato.format(dtFatur).toString();
		}

		// The padding spaces inside the literals collapse when the HTML is shown, so only the <br>
		// tags decide the line breaks.
		String corpoEmail = "Olá " + nomeParc +
				", <br><br>                                                " +
				"Temos o seu pedido de número " + numNota + ", gerado em " + formato.format(dtNeg) +
				" para entrega em                     " + dataFaturamento +
				" ,<br>                                                      " +
				"porém vimos que a mesma não foi cumprida.<br><br>                             " +
				"Nro Unico: " + nuNota + "<br>                                                 " +
				"Valor: " + valor + "<br><br>                                                  " +
				"Favor entrar em contato com o comprador responsável, de forma imediata,<br>   " +
				"via email ou telefone, e informar o motivo e nova previsão de entrega.<br><br>" +
				"Compras Aurora Tecidos.<br>                                                       ";

		MailJava mj = new MailJava();
		mj.setSubjectMail("Pedidos em Atraso - " + data);
		mj.setBodyMail(corpoEmail);

		Map<String, String> map = new HashMap<String, String>();
		map.put(emailParc, nomeParc);

		mj.setMailReplyUser(emailUser);
		mj.setToMailsUsers(map);

		try {
			new MailJavaSender().senderMail(mj);
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
			throw new MGEModelException("Erro ao enviar e-mail");
		} catch (MessagingException e) {
			e.printStackTrace();
			throw new MGEModelException("Erro ao enviar e-mail");
		}

	}
}
