/*
 * Scheduled job that reminds suppliers of pending, released purchase orders shortly before the
 * item start date. A union query selects order items (tipmov 'O') whose partner is a supplier,
 * whose header and item are still pending, whose header status is 'L' and whose seller has type
 * 'C'. Partners located in state 'CE' get the reminder 7 days ahead, and all others 15 days ahead.
 * For each item row, a second query checks whether the order's CTE key already has an entry in
 * TGFIXN. Only when no such entry is found does sendMail email the partner, with the buyer's
 * address as reply-to. Failures are caught and printed, and the connection is closed in finally.
 */
package br.com.meldaria.acoestbm.jobs;

import br.com.meldaria.acoestbm.model.MailJava;
import br.com.meldaria.acoestbm.services.MailJavaSender;
import br.com.meldaria.acoestbm.util.EnviromentUtils;
import br.com.meldaria.modelcore.MGEModelException;

import java.io.UnsupportedEncodingException;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import javax.mail.MessagingException;

import org.cuckoo.core.ScheduledAction;
import org.cuckoo.core.ScheduledActionContext;

public class JobEmailFornAutomatico implements ScheduledAction {
	
	@Override
	public void onTime(ScheduledActionContext ctx) { 
		Connection connection = null;
		PreparedStatement preparedStatement = null;
		ResultSet resultSet = null;
		try {
			
			connection = EnviromentUtils.conectarMeldaria();
			
			String emailParc = "";
			String nomeParc = "";
			String nuNota = "";
			String numNota = "";
			Date dtNeg = null;
			Date dtFatur = null;
			String valor = "";
			String emailComp = "";
			
			// Both halves of the UNION ALL are identical except for the state test and the lead
			// time. For example, a CE partner's item qualifies only on the run exactly 7 days
			// before its start date, and a partner elsewhere only on the run 15 days before, so
			// each item matches at most one half. The query returns one row per qualifying item,
			// so an order with several such items sends several mails.
			String sqlDadosPedidos = "SELECT p.codparc, p.nomeparc, v.codvend, v.email AS EmailComp, \r\n" + 
					"			            c.numnota, i.DTINICIO, p.email AS EmailParc, \r\n" + 
					"					    i.vlrtot, c.nunota, c.dtneg \r\n" + 
					"				  FROM TGFCAB c, TGFITE i, TGFPAR p, TGFGRU g, TGFPRO p, TGFVEN v\r\n" + 
					"				 WHERE c.nunota = i.nunota \r\n" + 
					"				   AND p.codparc = c.codparc \r\n" + 
					"				   AND p.codprod = i.codprod \r\n" + 
					"				   AND v.codvend = c.codvend \r\n" + 
					"				   AND p.codgrupoprod = g.codgrupoprod \r\n" + 
					"				   AND c.tipmov = 'O'\r\n" + 
					"				   AND p.fornecedor = 'S' \r\n" + 
					"				   AND c.pendente = 'S' \r\n" + 
					"				   AND i.pendente = 'S'	 \r\n" + 
					"				   AND v.tipvend = 'C' \r\n" + 
					"				   AND c.statusnota = 'L' \r\n" + 
					"				   AND (SELECT UFS.UF \r\n" + 
					"						  FROM TSICID CID \r\n" + 
					"						 INNER JOIN TSIUFS UFS \r\n" + 
					"							ON CID.UF = UFS.CODUF\r\n" + 
					"						 WHERE CID.CODCID = \r\n" + 
					"							   (SELECT CODCID FROM TGFPAR PAR WHERE PAR.CODPARC = p.codparc)) = 'CE'\r\n" + 
					"	 and trunc(sysdate) = trunc(i.dtinicio - 7) \r\n" + 
					"	 \r\n" + 
					"								\r\n" + 
					"	 union all\r\n" + 
					"	      \r\n" + 
					"     SELECT p.codparc, p.nomeparc, v.codvend, v.email AS EmailComp, \r\n" + 
					"			            c.numnota, i.DTINICIO, p.email AS EmailParc, \r\n" + 
					"					    i.vlrtot, c.nunota, c.dtneg \r\n" + 
					"				  FROM TGFCAB c, TGFITE i, TGFPAR p, TGFGRU g, TGFPRO p, TGFVEN v\r\n" + 
					"				 WHERE c.nunota = i.nunota \r\n" + 
					"				   AND p.codparc = c.codparc \r\n" + 
					"				   AND p.codprod = i.codprod \r\n" + 
					"				   AND v.codvend = c.codvend \r\n" + 
					"				   AND p.codgrupoprod = g.codgrupoprod \r\n" + 
					"				   AND c.tipmov = 'O'\r\n" + 
					"				   AND p.fornecedor = 'S' \r\n" + 
					"				   AND c.pendente = 'S' \r\n" + 
					"				   AND i.pendente = 'S'	 \r\n" + 
					"				   AND v.tipvend = 'C' \r\n" + 
					"				   AND c.statusnota = 'L' \r\n" + 
					"				   AND (SELECT UFS.UF \r\n" + 
					"						  FROM TSICID CID \r\n" + 
					"						 INNER JOIN TSIUFS UFS \r\n" + 
					"							ON CID.UF = UFS.CODUF\r\n" + 
					"						 WHERE CID.CODCID = \r\n" + 
					"								(SELECT CODCID FROM TGFPAR PAR WHERE PAR.CODPARC = p.codparc)) <> 'CE'\r\n" + 
					"	 and trunc(sysdate) = trunc(i.dtinicio - 15) ";
			
			preparedStatement = connection.prepareStatement(sqlDadosPedidos);
			resultSet = preparedStatement.executeQuery();
			
			while(resultSet.next()){
				nomeParc = resultSet.getString("NOMEPARC");
				numNota = resultSet.getString("NUMNOTA");
				nuNota = resultSet.getString("NUNOTA");
				// The item start date is what the mail presents as the delivery date.
				dtFatur = resultSet.getDate("DTINICIO");
				dtNeg = resultSet.getDate("DTNEG");
				valor = resultSet.getString("VLRTOT");
				emailComp = resultSet.getString("EMAILCOMP");
				emailParc = resultSet.getString("EMAILPARC");
				
				// Looks for the order's CTE key among the access keys stored in TGFIXN. A match
				// means the document has already been received for this order.
				String sqlXML = "  SELECT CHAVECTE \r\n" + 
						"					     \tFROM TGFCAB C1 \r\n" + 
						"				         	INNER JOIN TGFIXN X \r\n" + 
						"					     		ON X.CHAVEACESSO = C1.CHAVECTE  \r\n" + 
						" Where C1.NUNOTA = " + nuNota + "  "; 
				
				PreparedStatement ps = connection.prepareStatement(sqlXML);
				ResultSet rs = ps.executeQuery();
				boolean xmlGerado = false;
				
				try {
					// A matching row sets xmlGerado, and the exception thrown next is caught right
					// below and only printed. Control then reaches the finally block with
					// xmlGerado still true, so the reminder is skipped.
					if(rs.next() && !"".equals(rs.next())){
						xmlGerado = true;
						throw new MGEModelException("XML Gerado. Cobrança não necessária.");
					}
				}catch(Exception e) {
					e.printStackTrace();
				}finally {
					// The lookup's result set and statement are closed on every iteration, before
					// the next row's lookup is prepared.
					rs.close();
					ps.close();
				}
				
				// Pedido com XML já importado não precisa de cobrança
				if(!xmlGerado) {
					// An exception from sendMail leaves the loop and goes to the outer catch, so
					// rows after a failed send get no mail on this run.
					sendMail(emailParc, nomeParc, valor, nuNota, numNota, dtFatur, dtNeg, emailComp);
				}
			}
			
		}catch (Exception ex) {
			ex.printStackTrace();
		}finally {
			try {
				if(resultSet != null) resultSet.close();
				if(preparedStatement != null) preparedStatement.close();
			} catch (Exception e) {
				e.printStackTrace();
			}
			try {
				if(connection != null) connection.close();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	
	}
		
	/**
	 * Builds the reminder text with the order number, negotiation date, delivery date, unique
	 * number and value. The subject carries today's date in dd/MM/yyyy. Encoding and messaging
	 * errors are printed and rethrown as MGEModelException.
	 */
	public void sendMail (String emailParc, String nomeParc, String valor, String nuNota, String numNota, Date dtFatur, Date dtNeg, String emailUser) 
			throws Exception{
		SimpleDateFormat formato = new SimpleDateFormat("dd/MM/yyyy");
		Date date = new Date();
		String data = formato.format(date);
		String dataFaturamento = "";

		// A missing start date leaves the delivery date blank in the text instead of formatting
		// null.
		if(dtFatur != null) { 
			dataFaturamento = formato.format(dtFatur).toString();
		}

		String corpoEmail = "Olá " + nomeParc + ", <br><br>                                                                        ";
		corpoEmail += "Temos o seu pedido de número " + numNota + ", gerado em " + formato.format(dtNeg) + " para entrega em "
				+ "                                             " + dataFaturamento + ".<br>"
				+ "                                                                               "
				+ "Nro Unico: " + nuNota + "<br>"
				+ "                                                                         ";
		corpoEmail += "Valor: " + valor + "<br><br>";
		corpoEmail += "                                                                          "
				+ "Caso não seja possível cumprir a data de entrega acordada, favor entrar em contato com o comprador<br>"
				+ "responsável respondendo esse email, e informar motivo e nova previsão de entrega.<br><br>"
				+ "             "
				+ "Compras Empresa Modelo.<br>"
				+ "                                                                               ";

		MailJava mj = new MailJava();
		mj.setSubjectMail("Pedidos a serem Entregues - " + data);
		mj.setBodyMail(corpoEmail);

		Map<String, String> map = new HashMap<String, String>();
		map.put(emailParc, nomeParc);

		// Replies from the supplier go to the buyer's email address taken from the seller record.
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
