/*
 * Sends follow-up emails for items whose forecast delivery date was rescheduled and that are still
 * flagged for follow-up. doAction runs one query that joins each item to its quote, the
 * requisition header on that quote, a fixed user and that user's seller, and the product. For each
 * row that passes the date check, it calls sendMail and then sets the item's flag to 'N'. This
 * keeps the item out of later runs.
 */
package br.com.meldaria.acoestbm.extensions;

import br.com.meldaria.acoestbm.model.MailJava;
import br.com.meldaria.acoestbm.services.MailJavaSender;
import br.com.meldaria.acoestbm.util.EnviromentUtils;
import br.com.meldaria.extensions.actionbutton.AcaoRotinaJava;
import br.com.meldaria.extensions.actionbutton.ContextoAcao;
import br.com.meldaria.extensions.actionbutton.QueryExecutor;
import br.com.meldaria.modelcore.MGEModelException;

import java.io.UnsupportedEncodingException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import javax.mail.MessagingException;

public class AcaoEmailFollowUpPedido implements AcaoRotinaJava {  

	/**
	 * Rows are handled in descending order number. A send failure stops the loop, and rows after
	 * that point are not handled. Items already emailed in this run keep their 'N' flag, because
	 * each flag is cleared by its own update right after its email.
	 */
	public void doAction(ContextoAcao contexto) throws Exception {

		// These values are overwritten for each row, so nothing is carried from one row to the
		// next.
		Date dtPrevent = null;
		Date dtAlter = null;        
		Date hoje = null;
		String nomeUsuario = "";
		String emailUsuario = "";
		String numCotacao = "";
		String numRequisicao = "";
		String numUnico = "";
		String nomeVendedor = "";
		String dataPrevisao = "";
		String produto = "";
		String seqItem = "";

		QueryExecutor queryPedido = contexto.getQuery();
		try {

			String sqlPedido = " Select distinct ";
			sqlPedido = sqlPedido + "        ite.AD_DTREPROPREVENT, ";
			sqlPedido = sqlPedido + "        ite.DTALTER, ";
			sqlPedido = sqlPedido + "        trunc(SYSDATE) as HOJE, ";
			// The forecast is also fetched as dd/MM/yyyy text for the email wording. The raw date
			// is kept for the null check.
			sqlPedido = sqlPedido + "        to_char(ite.AD_DTREPROPREVENT,'dd/MM/yyyy') as PREVISAO, ";
			sqlPedido = sqlPedido + "        cot.NUMCOTACAO, ";
			sqlPedido = sqlPedido + "        usu.NOMEUSU, ";
			sqlPedido = sqlPedido + "        usu.EMAIL, ";
			sqlPedido = sqlPedido + "        cabReq.NUNOTA as NUM_REQ, ";
			sqlPedido = sqlPedido + "        cot.NUMCOTACAO, ";
			sqlPedido = sqlPedido + "        cab.NUNOTA, ";
			sqlPedido = sqlPedido + "        ite.SEQUENCIA, ";
			sqlPedido = sqlPedido + "        ven.APELIDO, ";
			sqlPedido = sqlPedido + "        pro.codprod||' - '||pro.descrprod AS PRODUTO ";
			sqlPedido = sqlPedido + " From TGFCAB cab, ";
			sqlPedido = sqlPedido + "      TGFITE ite, ";
			sqlPedido = sqlPedido + "      TGFITC itc, ";
			sqlPedido = sqlPedido + "      TGFCOT cot, ";
			sqlPedido = sqlPedido + "      TGFCAB cabReq, ";
			sqlPedido = sqlPedido + "      TSIUSU usu, ";
			sqlPedido = sqlPedido + "      TGFVEN ven, ";
			sqlPedido = sqlPedido + "      TGFPRO pro ";
			sqlPedido = sqlPedido + " Where cab.tipmov = 'O' ";
			sqlPedido = sqlPedido + " and   ite.ad_dtreproprevent is not null ";
			sqlPedido = sqlPedido + " and   ite.ad_enviaremailfollowup = 'S' ";
			sqlPedido = sqlPedido + " and   ite.nunota = cab.nunota ";
			sqlPedido = sqlPedido + " and   itc.nunotacpa = ite.nunota ";
			sqlPedido = sqlPedido + " and   itc.seqnotacpa = ite.sequencia ";
			sqlPedido = sqlPedido + " and   cot.numcotacao = itc.numcotacao ";
			// The requisition header is matched only by quote number. An item therefore yields one
			// row for each header that shares its quote.
			sqlPedido = sqlPedido + " and   cabReq.Numcotacao = cot.numcotacao ";
			// The user filter is a fixed code, so every row, and therefore every email, has the
			// same recipient and seller.
			sqlPedido = sqlPedido + " and   usu.codusu = 7 ";
			sqlPedido = sqlPedido + " and   ven.codvend = usu.codvend ";
			sqlPedido = sqlPedido + " and   pro.codprod = ite.codprod ";
			sqlPedido = sqlPedido + " Order by cab.nunota desc ";

			queryPedido.nativeSelect(sqlPedido);

			while (queryPedido.next()) {                  

				dtPrevent = queryPedido.getDate("AD_DTREPROPREVENT");
				dtAlter = queryPedido.getDate("DTALTER");
				hoje = queryPedido.getDate("HOJE");
				nomeUsuario = queryPedido.getString("NOMEUSU");
				emailUsuario = queryPedido.getString("EMAIL");
				numCotacao = queryPedido.getString("NUMCOTACAO");
				numRequisicao = queryPedido.getString("NUM_REQ");
				numUnico = queryPedido.getString("NUNOTA");
				seqItem = queryPedido.getString("SEQUENCIA");
				nomeVendedor = queryPedido.getString("APELIDO");
				dataPrevisao = queryPedido.getString("PREVISAO");
				produto = queryPedido.getString("PRODUTO");

				// HOJE is truncated to midnight. An item altered at 10:00 today is not before
				// HOJE, so it is skipped and stays flagged for a later run. An item altered
				// yesterday at 23:59 is sent.
				if ((dtPrevent != null) && (dtAlter == null || dtAlter.before(hoje))) {

					sendMail(dtPrevent, dataPrevisao, emailUsuario, nomeUsuario, numRequisicao, numCotacao, numUnico, nomeVendedor, produto);

					// The flag is cleared only after sendMail returns. If sendMail throws, this
					// update is skipped and the item stays 'S'.
					String sqlUpdCotacao = " update TGFITE set AD_ENVIAREMAILFOLLOWUP = 'N' "
							+ " where nunota = "+ numUnico + " and sequencia = "+ seqItem;
					EnviromentUtils.updateQueryConnection(sqlUpdCotacao);
				}
			}     

		} catch (Exception e) {
			e.printStackTrace();
			// The exception is logged and rethrown, so the caller still sees the failure.
			throw e;
		} finally {
			// The query is closed on both success and failure.
			queryPedido.close();
		}
	}

	/**
	 * Sends one email to a single recipient, keyed by address with the user's name as the value.
	 */
	public void sendMail(Date dtPrevent, String dataPrevisao, String emailUsuario, String nomeUsuario,
			String numRequisicao, String numCotacao, String numUnico, String nomeVendedor, String produto) throws Exception {

		SimpleDateFormat formato = new SimpleDateFormat("dd/MM/yyyy");
		// The send date comes from the JVM clock and default time zone, not from the database's
		// SYSDATE.
		String data = formato.format(new Date());

		String corpoEmail = "";
		// When dtPrevent is null, the body stays empty and only the subject is sent.
		if (dtPrevent != null) {
			corpoEmail = "Olá " + nomeUsuario + "<br><br> - Requisição Núm. Único " + numRequisicao + "<br><br> - Previsão de entrega " + dataPrevisao + "<br><br> - Pedido Núm. Único " + numUnico + "<br><br> - Produto " + produto + "<br><br>";
		}
		MailJava mj = new MailJava();
		mj.setSubjectMail("Cotação Núm. " + numCotacao  + ", alterada previsão de entrega para - " + dataPrevisao + " - Data envio e-mail " + data);
		mj.setBodyMail(corpoEmail);
		Map<String, String> map = new HashMap<String, String>();
		map.put(emailUsuario, nomeUsuario);
		mj.setToMailsUsers(map);
		try {
			MailJavaSender mailJavaSender = new MailJavaSender();
			mailJavaSender.senderMail(mj);
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
			// Encoding and messaging errors are rethrown as MGEModelException with a fixed
			// message. Other exceptions propagate unchanged.
			throw new MGEModelException("Erro ao enviar e-mail");
		} catch (MessagingException e) {
			e.printStackTrace();
			throw new MGEModelException("Erro ao enviar e-mail");
		}        
	}
}
