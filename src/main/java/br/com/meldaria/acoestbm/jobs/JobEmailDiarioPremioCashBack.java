/*
 * Queues a cashback notice for each of yesterday's invoices. onTime clears the log and runs one
 * grouped query per invoice. For each row with a partner code it builds an HTML body and hands it
 * to enviaEmail, which reserves a queue number, records it in TGFNUM and inserts a pending message
 * into TMDFMG on the shared connection. sendMail builds the same body but sends it directly
 * through MailJavaSender, and onTime does not call it. A failure in enviaEmail surfaces as a
 * RuntimeException, which the catch in onTime prints before the loop ends.
 */
package br.com.meldaria.acoestbm.jobs;

import br.com.meldaria.acoestbm.model.MailJava;
import br.com.meldaria.acoestbm.services.MailJavaSender;
import br.com.meldaria.acoestbm.util.EnviromentUtils;
import br.com.meldaria.acoestbm.util.XMLUtil;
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

public class JobEmailDiarioPremioCashBack implements ScheduledAction {

	final boolean INSERIR_LOG = true;

	@Override
	public void onTime(ScheduledActionContext ctx) {

		PreparedStatement pstmt = null;
		ResultSet rs = null;
		Connection conn = null;
		StringBuffer mensagem = new StringBuffer();
		boolean enviarEmail = true;

		Integer codParc = 0;
		String nomeParc = "";
		String emailUsuario = "";
		String categoria = "";
		String vrFaturado = "";
		String dataNeg = "";
		String vrCashback = "";
		String saldoCashback = "";

		try {

			// Deleting the log first leaves only this run's entries in it.
			XMLUtil.deletarLog();
			XMLUtil.inserirLog("inciando job " + new java.util.Date().toString());

			conn = EnviromentUtils.conectarMeldaria();

			// Returns one row per invoice dated yesterday that has positive INCLUIDO extract
			// entries. cashback sums the invoice's entries, and vlrnota uses max because the join
			// repeats the invoice value on every entry row. saldo comes from
			// fu_get_saldo_benef_filati, and all amounts get two decimals with the session's group
			// and decimal separators.
			String sqlPedido = " Select ext.nunotainclusao, ";
			sqlPedido = sqlPedido + "        par.codparcmatriz, ";
			sqlPedido = sqlPedido + "        par.nomeparc, ";
			sqlPedido = sqlPedido + "        usu.email, ";
			sqlPedido = sqlPedido + "        cat.nome, ";
			sqlPedido = sqlPedido + "        to_char(cab.dtneg,'dd/MM/yyyy') as dtneg, ";
			sqlPedido = sqlPedido
					+ "        to_char(fu_get_saldo_benef_filati(par.codparcmatriz, 1),'FM999G999G999D90') as saldo, ";
			sqlPedido = sqlPedido + "        to_char(sum(ext.valor),'FM999G999G999D90') as cashback, ";
			sqlPedido = sqlPedido + "        to_char(max(cab.vlrnota),'FM999G999G999D90') as vlrnota ";
			sqlPedido = sqlPedido + " From AD_CARTAOFIDEXTRATO ext, ";
			sqlPedido = sqlPedido + "      TGFCAB cab, ";
			sqlPedido = sqlPedido + "      TGFPAR par, ";
			sqlPedido = sqlPedido + "      AD_CARTAOFID fid, ";
			sqlPedido = sqlPedido + "      AD_FIDCAT cat, ";
			sqlPedido = sqlPedido + "      TSIUSU usu ";
			sqlPedido = sqlPedido + " Where ext.status = 'INCLUIDO' ";
			sqlPedido = sqlPedido + " and   ext.valor > 0 ";
			sqlPedido = sqlPedido + " and   cab.nunota = ext.nunotainclusao ";
			sqlPedido = sqlPedido + " and   trunc(cab.dtneg) = trunc(sysdate-1) ";
			sqlPedido = sqlPedido + " and   par.codparc = cab.codparc ";
			sqlPedido = sqlPedido + " and   fid.codparc = cab.codparc ";
			sqlPedido = sqlPedido + " and   cat.idfidcat = fid.idfidcatatual ";
			// The address comes from users linked to the matrix partner, so each distinct user
			// e-mail yields its own row and its own message.
			sqlPedido = sqlPedido + " and   usu.codparc = par.codparcmatriz ";
			sqlPedido = sqlPedido + " Group by ext.nunotainclusao, ";
			sqlPedido = sqlPedido + "          par.codparcmatriz, ";
			sqlPedido = sqlPedido + "          par.nomeparc, ";
			sqlPedido = sqlPedido + "          usu.email, ";
			sqlPedido = sqlPedido + "          cat.nome, ";
			sqlPedido = sqlPedido + "          cab.dtneg, ";
			sqlPedido = sqlPedido + "          par.email ";

			pstmt = conn.prepareStatement(sqlPedido);
			rs = pstmt.executeQuery();

			while (rs.next()) {

				nomeParc = rs.getString("NOMEPARC");
				emailUsuario = rs.getString("EMAIL");
				categoria = rs.getString("NOME");
				vrFaturado = rs.getString("vlrnota");
				vrCashback = rs.getString("cashback");
				// getInt returns 0 for a null matrix code, and the check below skips that row.
				codParc = rs.getInt("codparcmatriz");
				dataNeg = rs.getString("dtneg");
				saldoCashback = rs.getString("saldo");

				if (nomeParc.equals("")) {
					XMLUtil.inserirLog("nomeParc " + nomeParc);
				} else {
					XMLUtil.inserirLog("nomeParc " + nomeParc);
				}

				if (codParc > 0) {

					enviarEmail = true;
					String corpoEmail = " Prezado " + nomeParc + "<br><br>" + " Sua Categoria Atual e " + categoria
							+ "<br><br>" + " Data Faturamento " + dataNeg + "<br><br>" + " Valor Faturado R$ "
							+ vrFaturado + "<br><br>" + " Valor Cashback R$ " + vrCashback + "<br><br>"
							+ " Seu Saldo Cashback R$ " + saldoCashback + "<br><br>";

					String assunto = "Prêmio Cashback";
					// Runs once per row, so a partner billed on several invoices yesterday gets
					// one message for each invoice.
					enviaEmail(conn, enviarEmail, emailUsuario, corpoEmail, assunto);

				}
			}

		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			try {
				if (rs != null)
					rs.close();
			} catch (Exception e) {
				e.printStackTrace();
			}
			try {
				if (pstmt != null)
					pstmt.close();
			} catch (Exception e) {
				e.printStackTrace();
			}
			try {
				if (conn != null)
					conn.close();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

	}

	/**
	 * Builds the same body as onTime but sends it at once instead of queuing it. With an empty
	 * address the body stays empty, yet the send is still attempted. Encoding or messaging errors
	 * are rethrown as MGEModelException.
	 */
	public void sendMail(Integer codParc, String nomeParc, String emailUsuario, String categoria, String vrFaturado,
			String vrCashback, String dataNeg, String saldoCashback) throws Exception {

		SimpleDateFormat formato = new SimpleDateFormat("dd/MM/yyyy");
		formato.format(new Date());

		String sub = "Prêmio Cashback";
		String corpoEmail = "";

		if (!emailUsuario.equals("")) {
			corpoEmail = " Prezado " + nomeParc + "<br><br>" + " Sua Categoria Atual e " + categoria + "<br><br>"
					+ " Data Faturamento " + dataNeg + "<br><br>" + " Valor Faturado R$ " + vrFaturado + "<br><br>"
					+ " Valor Cashback R$ " + vrCashback + "<br><br>" + " Seu Saldo Cashback R$ " + saldoCashback
					+ "<br><br>";
		}

		if (corpoEmail.equals("")) {
			XMLUtil.inserirLog(corpoEmail);
		} else {
			XMLUtil.inserirLog(corpoEmail);
		}

		MailJava mj = new MailJava();
		mj.setSubjectMail(sub);
		mj.setBodyMail(corpoEmail);

		Map<String, String> map = new HashMap<String, String>();
		map.put(emailUsuario, nomeParc);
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

	private void enviaEmail(Connection connection, boolean enviarEmail, String email, String msgEmail, String assunto) {

		try {

			// A fixed second address is appended after a comma, so every queued message also goes
			// there.
			email = email + ",usuario@empresa.example";

			int seqFila = 0;

			if (enviarEmail == true) {

				// On an empty TMDFMG, max returns null and getInt reads 0, so the first queue
				// number is 0; when the highest codfila is 41, the next is 42.
				String sqlSeqFila = " Select max(codfila + 1) as seq From TMDFMG ";

				PreparedStatement psmt = connection.prepareStatement(sqlSeqFila);
				ResultSet rs = psmt.executeQuery();

				while (rs.next()) {

					seqFila = rs.getInt("seq");
				}
				rs.close();
				psmt.close();

				// Stores the reserved number as the counter's last code and commits it before the
				// message row is inserted.
				String sqlSeq = " Update TGFNUM n Set ULTCOD = " + seqFila + " Where arquivo = 'TMDFMG' ";

				psmt = connection.prepareStatement(sqlSeq);
				psmt.executeUpdate();

				psmt.close();
				connection.commit();

				// The message is queued with status 'Pendente', up to 3 send attempts and an HTML
				// mime type; only the message, subject and recipient are bound as parameters.
				String sqlEmail = " INSERT INTO TMDFMG (codfila, dtentrada, status, codcon, tentenvio, "
						+ "mensagem, tipoenvio, maxtentenvio, assunto, email, codusu, dhulttenta, "
						+ "dbhashcode, mimetype, tipodoc) Values( " + seqFila + ", " + "sysdate, " + "'Pendente', 0, "
						+ "1, " + "?, " + "'E', 3, " + "?, " + "?, " + "0, "
						+ "sysdate, " + "'ebeb9eea17452b275e38d0f76f0eb5e22d37537f', " + "'text/html', 'N') ";

				PreparedStatement psmt2 = connection.prepareStatement(sqlEmail);
				psmt2.setString(1, msgEmail);
				psmt2.setString(2, assunto);
				psmt2.setString(3, email);
				psmt2.executeUpdate();
				psmt2.close();

				connection.commit();

				// The body is logged only after the insert has been committed.
				XMLUtil.inserirLog(msgEmail);

			}

		} catch (Exception e) {
			RuntimeException re = new RuntimeException(e);
			throw re;
		}
	}

}
