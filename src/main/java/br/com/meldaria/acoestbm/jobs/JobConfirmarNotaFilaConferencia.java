/*
 * Confirms purchase notes whose goods conference has finished (TGFCON2 status 'F') and whose
 * header (TGFCAB) is not yet at status 'L', and queues emails about them. For each note it first
 * decides whether an email may be sent. A note with pending TGMTRA transactions only gets a notice
 * and is skipped. Otherwise the job sends manifest event 210200 through SkwServicoCompras if none
 * is logged in TGFMDELOG, sets the entry date, asks the service to confirm the note, and queues a
 * confirmation email once the header reads 'L'. All writes share one connection with manual
 * commits, and enviaEmail also stamps AD_DTENVIOEMAIL so the note is not mailed again.
 */
package br.com.meldaria.acoestbm.jobs;

import br.com.meldaria.acoestbm.entity.Manifesto;
import br.com.meldaria.acoestbm.services.SkwServicoCompras;
import br.com.meldaria.acoestbm.util.EnviromentUtils;
import br.com.meldaria.acoestbm.util.XMLUtil;
import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.jape.wrapper.JapeFactory;
import br.com.meldaria.jape.wrapper.JapeWrapper;

import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

import org.cuckoo.core.ScheduledAction;
import org.cuckoo.core.ScheduledActionContext;

public class JobConfirmarNotaFilaConferencia implements ScheduledAction {
	
	/**
	 * Gates every XMLUtil log call in this class, including the one in enviaEmail.
	 */
	final boolean INSERIR_LOG = true;
	
	public void onTime (ScheduledActionContext ctx) {
		
		SkwServicoCompras skwServicoCompras = null;
		StringBuffer filialLibLimite = new StringBuffer();
		Connection connection = null;
		String codUsuInclusao = "";
		String email = "";
		String nuNota = "";
		int seq = 0;
		// Reassigned for every note, and its last value also decides whether the catch block
		// queues the error email.
		boolean enviarEmail = true;
		
		try {			
				
			connection = EnviromentUtils.conectarMeldaria();
			// With autocommit off, each update below persists only at its explicit commit,
			// including the commits made inside enviaEmail.
			connection.setAutoCommit(false);
			
			if ( INSERIR_LOG ) XMLUtil.deletarLog();				
	
			// The join with TGFITE yields one row per item, so DISTINCT is what keeps a note with
			// several items from being processed several times.
			String sqlFilaPendentes = "	Select distinct ";
			sqlFilaPendentes += "   		   conf.nunotaorig, ";
			sqlFilaPendentes += "   		   conf.dhiniconf, ";
			sqlFilaPendentes += "   		   conf.dhfinconf, ";
			sqlFilaPendentes += "   		   cab.dtfatur, ";
			sqlFilaPendentes += "   		   cab.dtentsai, ";
			sqlFilaPendentes += "   		   usu.codusu, ";
			sqlFilaPendentes += "   		   usu.email, ";
			sqlFilaPendentes += "   		   cab.chavenfe, ";
			sqlFilaPendentes += "   		   cab.codemp, ";
			sqlFilaPendentes += "   		   ad_dtenvioemail ";
			sqlFilaPendentes += "       From TGFCON2 conf, ";
			sqlFilaPendentes += "   	     TGFCAB cab, ";
			sqlFilaPendentes += "   		 TGFITE ite, ";
			sqlFilaPendentes += "   		 TSIUSU usu ";
			sqlFilaPendentes += "       Where conf.status = 'F' ";
			sqlFilaPendentes += "       and   cab.nunota = conf.nunotaorig ";
			sqlFilaPendentes += "       and   cab.nuconfatual = conf.nuconf ";
			sqlFilaPendentes += "       and   cab.statusnota not in('L') ";
			sqlFilaPendentes += "       and   ite.nunota = cab.nunota ";
			sqlFilaPendentes += "       and   usu.codusu = cab.codusuinc ";
			// Orders by the third column, dhfinconf, descending, then by dhiniconf.
			sqlFilaPendentes += "       order by 3 desc, 2 ";
				
			if ( INSERIR_LOG ) XMLUtil.inserirLog( sqlFilaPendentes );					
				
			PreparedStatement preparedStatement = connection.prepareStatement( sqlFilaPendentes );
			ResultSet resultSet = preparedStatement.executeQuery();
	        while (resultSet.next()) {
	        	
	        	codUsuInclusao = resultSet.getString("codusu");
	        	String chaveNfe = resultSet.getString("chavenfe");
	        	String codEmp = resultSet.getString("codemp");
	        	String dtEnvioEmail = resultSet.getString("ad_dtenvioemail");
	        	email = resultSet.getString("email");
	        	nuNota = resultSet.getString("nunotaorig");
				
				// Returns the note only when AD_DTENVIOEMAIL is null or later than the start of
				// today. enviaEmail stamps trunc(sysdate), which equals trunc(sysdate) on the same
				// day and is below it afterwards, so a note already mailed yields no row and stays
				// at 0.
				String sqlEnvioEmail = " Select cab.nunota from TGFCAB cab Where cab.NUNOTA = " + nuNota + " and (cab.ad_dtenvioemail is null or cab.ad_dtenvioemail > trunc(sysdate)) ";
				PreparedStatement psmt = connection.prepareStatement( sqlEnvioEmail );
				ResultSet rs = psmt.executeQuery();
				int nuNotaEmail = 0;
                while (rs.next()) {
                		nuNotaEmail = rs.getInt("nunota");		
                }
                psmt.close();
                rs.close();                
				
                // When this is false, enviaEmail writes nothing, so the pending-transaction notice
                // below is sent at most once per note.
                if ( nuNotaEmail > 0 ) {               
                	enviarEmail = true;
                }else {
                	enviarEmail = false;
                }					
                
                
            	String sqlOrcamento = "	Select COUNT(0) as QTDE ";
            	sqlOrcamento += " From TGMTRA tra ";
            	sqlOrcamento += " Where tra.NUNOTA = " + nuNota + " ";
            	sqlOrcamento += " AND   tra.tipo in('M','S','A','T','I') ";
            	sqlOrcamento += " AND   tra.status = 'P' ";
        				
        		if ( INSERIR_LOG ) XMLUtil.inserirLog( sqlOrcamento );					
        			
        		psmt = connection.prepareStatement( sqlOrcamento );
			
        		rs = psmt.executeQuery();
                int notaOrcmento = 0;
                while (rs.next()) {
                	notaOrcmento = rs.getInt("QTDE");		
                }
                psmt.close();
                rs.close();
                // Any pending row stops processing of the note: extra recipients are added, the
                // notice is queued, and continue skips the manifest and the confirmation. email is
                // read again from the row on the next pass, so the added addresses do not carry
                // over.
                if ( notaOrcmento > 0 ) {
                	String assunto = " Pedido pendente no Orçamento - " + nuNota;
                    String msgEmail = " Pedido pendente no Orçamento - " + nuNota + ", procurar a Mariana [ou Beatriz] no Custo";
                	email += ",mariana.silva@empresa.example,beatriz@empresa.example";
                	enviaEmail( connection, msgEmail, email, assunto, enviarEmail, nuNota );
                	continue;
                }
				
	        	// retMde stays "" when no 210200 event is logged for the access key.
	        	String sqlManifesto = "	Select mde.TPEVENTO ";
	        	sqlManifesto += " From TGFMDELOG mde ";
	        	sqlManifesto += " Where mde.CHAVEACESSO = '" + chaveNfe + "' ";
	        	sqlManifesto += " AND mde.TPEVENTO = '210200' ";
			
        		if ( INSERIR_LOG ) XMLUtil.inserirLog( sqlManifesto );					
        			
        		psmt = connection.prepareStatement( sqlManifesto );
			
        		rs = psmt.executeQuery();
                String retMde = "";
                while (rs.next()) {
                	retMde = rs.getString("TPEVENTO");		
                }
                psmt.close();
                rs.close();
                
                // Opened before the JapeFactory DAO lookups below.
                JapeSession.open();
                
                //BUSCAR DADOS NECESSÁRIOS
            	JapeWrapper parametrosExtDAO = JapeFactory.dao("ParametrosExtensoes");
            	// The service domain comes from the DOMAIN_SERVICE parameter. The user name and
            	// the INTERNO value of the note's inclusion user become the credentials of
            	// SkwServicoCompras.
            	DynamicVO parametroVO = parametrosExtDAO.findByPK("DOMAIN_SERVICE");
            	String domain = parametroVO.asString("VALOR");
            	
            	JapeWrapper usuarioDAO = JapeFactory.dao("Usuario");
            	// A non-numeric codusu raises NumberFormatException, and a null INTERNO or NOMEUSU
            	// raises NullPointerException. Both end in the outer catch and stop the whole run.
            	DynamicVO usuarioVO = usuarioDAO.findByPK(new BigDecimal(codUsuInclusao));
            	String md5 = usuarioVO.getProperty("INTERNO").toString();
            	String nomeUsu = usuarioVO.getProperty("NOMEUSU").toString();
            	
            	//INICIA SERVIÇO DE COMPRAS
    			skwServicoCompras = new SkwServicoCompras(domain, nomeUsu, md5);
    			
    			if ( INSERIR_LOG ) XMLUtil.inserirLog("Iniciado servico SkwServicoCompras");
    			
                // The manifest is sent only when the query found no 210200 event for this key, so
                // a note that already has one is not manifested twice.
                if ( !retMde.equals("210200") ) {
                	Manifesto manifesto = new Manifesto();
	            	String evento = "210200";
	            	manifesto.setChaveNFe(chaveNfe);
	            	manifesto.setCodEmp(String.valueOf(codEmp));
	            	manifesto.setNuNota(String.valueOf(nuNota));
	            	manifesto.setTipoEvento(evento);
	            	skwServicoCompras.enviaManifestoSefaz(manifesto);
	            	if ( INSERIR_LOG ) XMLUtil.inserirLog("Gerado Manifesto de Confirmacao da Operacao");
                }

                // Committed before confirmarNota is called, so DTENTSAI keeps today's date even if
                // the confirmation throws.
                String sqlUpdCab = " Update TGFCAB cab ";
                sqlUpdCab += " Set cab.DTENTSAI = trunc(sysdate)  ";
                sqlUpdCab += " Where cab.NUNOTA = '" + nuNota + "' ";
				
        		psmt = connection.prepareStatement( sqlUpdCab );
        		psmt.executeUpdate();
        		connection.commit();
        		psmt.close();
        		
                // Status is re-read afterwards because only a header that ends up 'L' gets a
                // confirmation email.
                skwServicoCompras.confirmarNota(new BigDecimal(nuNota));				
                
				
                String sqlStatus = " Select cab.STATUSNOTA, ";
                sqlStatus += "        cab.NUMNOTA, ";
                sqlStatus += "        cab.NUNOTA, ";
                sqlStatus += "        to_char(cab.DTALTER,'dd/MM/yyyy hh:mi:ss') as DTALTER ";
                sqlStatus += " From TGFCAB cab ";
                sqlStatus += " Where cab.NUNOTA = '" + nuNota + "' ";
        				
        		if ( INSERIR_LOG ) XMLUtil.inserirLog( sqlStatus );					
        			
        		psmt = connection.prepareStatement( sqlStatus );
			
        		rs = psmt.executeQuery();
                String statusNota = "";
                while (rs.next()) {
                	statusNota = rs.getString("STATUSNOTA");
                	if ( statusNota.equals("L")) {
                		// Forced to true, so the confirmation email is queued even when the
                		// earlier AD_DTENVIOEMAIL check turned sending off.
                		enviarEmail = true;
                		String assunto = "Confirmação de NF-e " + nuNota;
                        String msgEmail = "Confirmação de NF-e " + rs.getString("NUMNOTA") + " Núm. Único - " + rs.getString("NUNOTA") + " - Data Confirmação " + rs.getString("DTALTER");
                        enviaEmail( connection, msgEmail, email, assunto, enviarEmail, nuNota );
                	}                	
                }
                psmt.close();
                rs.close();			
			
	        }
	        
			connection.close();
			
	        resultSet.close();
	        preparedStatement.close();
	        
		}catch (Exception e) {
			
			// RuntimeException(Throwable) takes cause.toString() as its message, so msgErro holds
			// the cause's class name.
			RuntimeException re = new RuntimeException( e );
			String msgErro  = re.getMessage().toString();
			if ( !msgErro.equals("") ) {
				String assunto = "Erro no JobConfirmarNotaFilaConferencia";
				// The error email uses the email, nuNota and enviarEmail values of the last note
				// reached. A failure while sending it is attached as suppressed, so the original
				// error is still the one thrown.
				try {
					enviaEmail( connection, msgErro, email, assunto, enviarEmail, nuNota );
				} catch ( RuntimeException ee ) {
					re.addSuppressed( ee );
				}
			}
			throw re;
						
		}finally {                                                   
            // Closing an already closed JDBC Connection has no effect, so this is harmless after
            // the close in the normal path.
            try {
				if ( connection != null ) {
					connection.close();
				}
			} catch ( SQLException e) {
				e.printStackTrace();
			}
        }
			
	}
	
	
	/**
	 * Queues one email in TMDFMG and stamps the note's AD_DTENVIOEMAIL. It does nothing when
	 * enviarEmail is false, and any failure is rethrown as RuntimeException.
	 */
	private void enviaEmail( Connection connection, String msgEmail, String email, String assunto, boolean enviarEmail, String nuNota ) {
		
		try {
			PreparedStatement psmt;
			ResultSet rs;
			
			// One fixed recipient is appended to every email queued here.
			email += ",rodrigo@empresa.example";
			int seqFila = 0;
			
			if ( enviarEmail ) {
				//CRIANDO SEQUENCIA PARA ENVIO DO E-MAIL
	        	String sqlSeqFila = " Select max(codfila + 1) as seq From TMDFMG ";	
	        	
	        	// The next queue code is max(codfila + 1). For example, a highest codfila of 41
	        	// gives 42. On an empty TMDFMG, MAX is null, getInt returns 0, and seqFila stays
	        	// 0.
	        	psmt = connection.prepareStatement( sqlSeqFila );
				
        		rs = psmt.executeQuery();
                while (rs.next()) {
                	seqFila = rs.getInt("seq");		
                }
                rs.close();
                psmt.close();
				// Copies the new code into TGFNUM's ULTCOD for TMDFMG and commits before the
				// insert that uses it.
				String sqlSeq = " Update TGFNUM n Set ULTCOD = " + seqFila + " Where arquivo = 'TMDFMG' ";
				psmt = connection.prepareStatement( sqlSeq );
				psmt.executeUpdate();
				psmt.close();				
				connection.commit();												
				
				//INSERINDO E-MAIL NA FILA DE ENVIO
				String sqlEmail = " INSERT INTO TMDFMG (codfila, dtentrada, status, codcon, tentenvio, mensagem, tipoenvio, maxtentenvio, assunto, email, codusu, dhulttenta, dbhashcode, mimetype, tipodoc) Values( " + seqFila + ", sysdate, 'Pendente', 0, 1, ?, 'E', 3, ?, ?, 0, sysdate, 'ebeb9eea17452b275e38d0f76f0eb5e22d37537f', 'text/html', 'N') ";
				// Message, subject and recipients are bound as parameters. The row starts as
				// 'Pendente' with at most 3 send attempts.
				PreparedStatement psmt2 = connection.prepareStatement( sqlEmail );
				psmt2.setString(1, msgEmail);
				psmt2.setString(2, assunto);
				psmt2.setString(3, email);
				psmt2.executeUpdate();
				psmt2.close();				
				connection.commit();
				
				//ATUALIZA CAMPO AD_DTENVIOEMAIL NA NOTA PARA NAO ENVIAR POR E-MAIL TODO AS VEZES										
				String sqlCab = " Update TGFCAB cab Set cab.AD_DTENVIOEMAIL = trunc(sysdate) Where cab.NUNOTA = " + nuNota + " ";
				
        		// Runs as its own commit after the insert, so a failure here leaves the email
        		// queued without the stamp that blocks later sends.
        		psmt = connection.prepareStatement( sqlCab );
				psmt.executeUpdate();
				psmt.close();				
				connection.commit();											
				
				if ( INSERIR_LOG ) XMLUtil.inserirLog( msgEmail );						
			}
			
		}catch (Exception e) {
			RuntimeException re = new RuntimeException( e );
			throw re;
		}
		
	}
		

}
