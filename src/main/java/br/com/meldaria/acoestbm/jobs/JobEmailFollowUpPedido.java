/*
 * Scheduled job that tells the user who entered a purchase requisition that the delivery forecast
 * of a linked purchase order item has been rescheduled. onTime runs one query that joins order
 * header, item, quotation link, quotation, requisition header, user, seller and product, keeping
 * only order items (tipmov 'O') that have a new forecast date and a follow-up flag of 'S'. For
 * each row not altered today, sendMail builds and sends an HTML message, and only then is the
 * item's flag set to 'N' and committed, so the item is not mailed again on the next run. Every
 * query, update and commit goes through the single connection opened at the start, which is closed
 * in the finally block.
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

public class JobEmailFollowUpPedido implements ScheduledAction{
		
	/**
	 * Avisa o usuário que incluiu a requisição quando a data de entrega do pedido de compra é reprogramada.
	 */
	
	public void onTime(ScheduledActionContext ctx) {
		PreparedStatement pstmt = null;
		ResultSet rs = null;
		Connection conn = null;
		
		StringBuffer sql = new StringBuffer();
		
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
		String novaPrevisao = "";
		String produto = "";
		String seqItem = "";
		
		try {
						
			conn = EnviromentUtils.conectarMeldaria();

			String sqlPedido = " Select distinct ";
			
			sqlPedido += "        ite.AD_DTREPROPREVENT, ";
			sqlPedido += "        ite.DTALTER, ";
			sqlPedido += "        trunc(SYSDATE) as HOJE, ";
			sqlPedido += "        to_char(ite.AD_DTREPROPREVENT,'dd/MM/yyyy') as NOVA_PREVISAO, ";
			sqlPedido += "        to_char(ite.AD_DTPREVENT,'dd/MM/yyyy') as PREVISAO, ";
			sqlPedido += "        cot.NUMCOTACAO, ";
			sqlPedido += "        usu.NOMEUSU, ";
			sqlPedido += "        usu.EMAIL, ";
			sqlPedido += "        cabReq.NUNOTA as NUM_REQ, ";
			sqlPedido += "        cot.NUMCOTACAO, ";
			sqlPedido += "        cab.NUNOTA, ";
			sqlPedido += "        ite.SEQUENCIA, ";
			sqlPedido += "        ven.APELIDO, ";
			sqlPedido += "        pro.codprod||' - '||pro.descrprod AS PRODUTO ";
			
			
			sqlPedido += " From TGFCAB cab, ";
			sqlPedido += "      TGFITE ite, ";
			sqlPedido += "      TGFITC itc, ";
			sqlPedido += "      TGFCOT cot, ";
			sqlPedido += "      TGFCAB cabReq, ";
			sqlPedido += "      TSIUSU usu, ";
			sqlPedido += "      TGFVEN ven, ";
			sqlPedido += "      TGFPRO pro ";
			
			
			sqlPedido += " Where cab.tipmov = 'O' ";
			sqlPedido += " and   ite.ad_dtreproprevent is not null ";
			sqlPedido += " and   ite.ad_enviaremailfollowup = 'S' ";
			sqlPedido += " and   ite.nunota = cab.nunota ";
			sqlPedido += " and   itc.nunotacpa = ite.nunota ";
			sqlPedido += " and   itc.seqnotacpa = ite.sequencia ";
			sqlPedido += " and   cot.numcotacao = itc.numcotacao ";
			// The requisition is found through the shared quotation number, so if several
			// requisitions share one quotation, each yields its own row and its own mail.
			sqlPedido += " and   cabReq.Numcotacao = cot.numcotacao ";
			sqlPedido += " and   usu.codusu = cabReq.Codusuinc ";
			sqlPedido += " and   ven.codvend = usu.codvend ";
			sqlPedido += " and   pro.codprod = ite.codprod ";
			
			// Rows are processed from the highest order number down.
			sqlPedido += " Order by cab.nunota desc ";
			
			
			pstmt = conn.prepareStatement(sqlPedido);
			rs = pstmt.executeQuery();
			
			while(rs.next()) {
				dtPrevent = rs.getDate("AD_DTREPROPREVENT");
				dtAlter = rs.getDate("DTALTER");
				hoje = rs.getDate("HOJE");
				nomeUsuario = rs.getString("NOMEUSU");
				emailUsuario = rs.getString("EMAIL");
				numCotacao = rs.getString("NUMCOTACAO");
				numRequisicao = rs.getString("NUM_REQ");
				numUnico = rs.getString("NUNOTA");
				seqItem = rs.getString("SEQUENCIA");
				nomeVendedor = rs.getString("APELIDO");
				dataPrevisao = rs.getString("PREVISAO");
				novaPrevisao = rs.getString("NOVA_PREVISAO");
				produto = rs.getString("PRODUTO");
				
				if(dtPrevent != null) {
					
					// Rows with no alteration date are sent at once. An item altered yesterday is
					// before HOJE and qualifies, while one altered today is not and waits for a
					// later run.
					if(dtAlter == null || dtAlter.before(hoje)) {
						sendMail(dtPrevent, dataPrevisao, emailUsuario, nomeUsuario, numRequisicao, numCotacao, numUnico, nomeVendedor, produto, novaPrevisao);
						
						
						String sqlUpdCotacao = " update TGFITE set AD_ENVIAREMAILFOLLOWUP = 'N' ";
						// The flag is cleared for this single item, keyed by order number and item
						// sequence.
						sqlUpdCotacao += " where nunota = " + numUnico + " and sequencia = " + seqItem;
						
						PreparedStatement pstmtUpd = conn.prepareStatement(sqlUpdCotacao);
						try {
							pstmtUpd.executeUpdate();
						} finally {
							pstmtUpd.close();
						}
						
						// Committing after each item keeps the flags of mails already sent even if
						// a later row fails.
						conn.commit();
						
					}
					
				}	
				
			}
		
		}catch (Exception ex) {
			// A send failure from sendMail also lands here and stops the loop. Because the flag
			// update runs only after a successful send, that item and the remaining rows keep flag
			// 'S' and are tried again on the next run.
			ex.printStackTrace();
		} finally {
			try {
				if (rs != null) rs.close();
			} catch (Exception e) {
				e.printStackTrace();
			}
			try {
				if (pstmt != null) pstmt.close();
			} catch (Exception e) {
				e.printStackTrace();
			}
			try {
				if (conn != null) conn.close();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	
	}

	/**
	 * The subject carries the requisition number, and the body lists requisition, old and new
	 * forecast, order number and product, separated by double line breaks. Encoding and messaging
	 * errors are printed and rethrown as MGEModelException, while other exceptions pass through
	 * the throws clause.
	 */
	public void sendMail (Date dtPrevent, String dataPrevisao, String emailUsuario, String nomeUsuario, 
			String numRequisicao, String numCotacao, String numUnico, String nomeVendedor, String produto, String novaPrevisao) 
			throws Exception{
		SimpleDateFormat formato = new SimpleDateFormat("dd/MM/yyyy");
		Date date = new Date();
		String data = formato.format(date);

		String corpoEmail = "";

		// With a null dtPrevent the body stays empty; onTime only calls this method after checking
		// that dtPrevent is non-null.
		if (dtPrevent != null) {
			corpoEmail = " Olá " + nomeUsuario + "<br><br>";
			corpoEmail += " Requisição Núm. Único " + numRequisicao + "<br><br>";			
			corpoEmail += " Previsão Anterior " + dataPrevisao + "<br><br>";
			corpoEmail += " Nova Previsão " + novaPrevisao + "<br><br>";
			corpoEmail += " Pedido Núm. Único " + numUnico + "<br><br>";
			corpoEmail += " Produto " + produto + "<br><br>";
		}

		MailJava mj = new MailJava();
		mj.setSubjectMail("Requisição Núm. " + numRequisicao + ", Alteração da data de entrega");
		mj.setBodyMail(corpoEmail);

		Map<String, String> map = new HashMap<String, String>();
		// The recipient map is keyed by address, with the user's name as value, so it holds
		// exactly one entry.
		map.put(emailUsuario, nomeUsuario);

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
