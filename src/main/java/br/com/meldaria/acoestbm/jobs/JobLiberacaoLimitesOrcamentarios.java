/*
 * Scheduled job that automatically releases pending budget transfer lines from TGMTRA (status 'P',
 * type 'S') whose nature and cost center have an entry in AD_EXCECAONAT. For each pending line,
 * the exception table is queried with the line's CODNAT and CODCENCUS. When an exception id is
 * found, a JapeSession is opened to read the DOMAIN_SERVICE parameter and user 581. The line is
 * then updated to status 'A' with 581 recorded as the releasing user. All SQL runs through the
 * facade's JdbcWrapper, whose session is opened before the first statement and closed at the end
 * or in the catch block.
 */
package br.com.meldaria.acoestbm.jobs;

import br.com.meldaria.acoestbm.services.SkwServicoCompras;
import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.jape.wrapper.JapeFactory;
import br.com.meldaria.jape.wrapper.JapeWrapper;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;

import java.math.BigDecimal;
import java.sql.PreparedStatement;
import java.sql.ResultSet;

import org.cuckoo.core.ScheduledAction;
import org.cuckoo.core.ScheduledActionContext;

public class JobLiberacaoLimitesOrcamentarios implements ScheduledAction{
	
	final boolean INSERIR_LOG = true;
	
	@Override
	public void onTime(ScheduledActionContext ctx) { 
		
		SkwServicoCompras sc = null;
		EntityFacade entityFacade = EntityFacadeFactory.getDWFFacade(); 
		JdbcWrapper jdbc = entityFacade.getJdbcWrapper();
		PreparedStatement pstmtPendentes = null;
		PreparedStatement pstmtExcessao = null;
		PreparedStatement pstmtUpdate = null;
		
		
		try {
			
			BigDecimal nuNota = null;
			String tipo = null;
			String numTransf = null;
			
			String seqentidadeite = null;
			String seqentidade = null;
			String codCenCus = null;
			String codNat = null;
			BigDecimal nuFin = null;
			String idExcecao = null;
			
			// The wrapper session must be open before getPreparedStatement is called. It is closed
			// at the end of the method, or in the catch block if anything fails.
			jdbc.openSession();
			
			String sqlPendentes = "SELECT NUMTRANSF, NUNOTA, NUFIN, SEQUENCIA, SEQUENCIAITE,"
					+ "        CODTIPOPER, CODNAT, CODCENCUS, STATUS, TIPO"
					+ "   FROM TGMTRA TRA"
					+ "                                   WHERE TRA.STATUS = 'P'"
					+ "                            	  AND TRA.TIPO = 'S'"
					+ "                                ";
		
			pstmtPendentes = jdbc.getPreparedStatement(sqlPendentes);
			pstmtPendentes.execute();
			
			ResultSet resultSet = pstmtPendentes.executeQuery();
			
			while(resultSet.next()){
				nuNota = resultSet.getBigDecimal("NUNOTA");
				tipo = resultSet.getString("TIPO");
				numTransf = resultSet.getString("NUMTRANSF");
				seqentidadeite = resultSet.getString("SEQUENCIAITE");
				seqentidade = resultSet.getString("SEQUENCIA");
				codCenCus =  resultSet.getString("CODCENCUS");
				codNat = resultSet.getString("CODNAT");
				nuFin = resultSet.getBigDecimal("NUFIN");				
				
				if("S".equals(tipo)) {
					
					 // Resetting the id for each line keeps an exception found for an earlier line
					 // from releasing this one.
					 idExcecao = null;
					 
					 // The line's cost center is matched against CENTRORESULTADO. Only the first
					 // matching row's IDEXCECAO is read.
					 String sqlExcNat = "SELECT IDEXCECAO" + 
					                      "                          FROM AD_EXCECAONAT EXC " + 
					                      "                 WHERE EXC.CODNAT = " + codNat + "   " + 
					                      "   AND EXC.CENTRORESULTADO =   " + codCenCus + "";	
					      
					      pstmtExcessao = jdbc.getPreparedStatement(sqlExcNat);					      					      
					      ResultSet resultSetExcessao = pstmtExcessao.executeQuery();				      
					      
					      if(resultSetExcessao.next()) {					    	  
					    	  idExcecao = resultSetExcessao.getString("IDEXCECAO");				    						    	  
					      }
					      
					      pstmtExcessao.close();
					      resultSetExcessao.close();
					      
					      if(idExcecao != " " && idExcecao != null) {
					    	  
							// The session handle is closed in finally, even if the parameter
							// lookup, the user lookup or the update throws.
							JapeSession.SessionHandle hnd = JapeSession.open();
							try {
					    	  
					    	  JapeWrapper parametrosExtDAO = JapeFactory.dao("ParametrosExtensoes");
							DynamicVO parametroVO = parametrosExtDAO.findByPK("DOMAIN_SERVICE");
							String domain = parametroVO.asString("VALOR");
                            
							
							
							JapeWrapper usuarioDAO = JapeFactory.dao("Usuario");
							// The same user code, 581, is the one written to CODUSULIB by the
							// update below.
							DynamicVO usuarioVO = usuarioDAO.findByPK(new BigDecimal(581));
							String md5 = usuarioVO.getProperty("INTERNO").toString();
							String nomeUsu = usuarioVO.getProperty("NOMEUSU").toString();
							sc = new SkwServicoCompras(domain, nomeUsu, md5);   
							
																													
							// Matches this transfer line only (NUMTRANSF, SEQUENCIA, SEQUENCIAITE).
							String sqlUpd = " UPDATE TGMTRA SET STATUS = 'A', CODUSULIB = 581"
									+ " WHERE NUMTRANSF = " + numTransf 
									+ " AND SEQUENCIA = " + seqentidade + " AND SEQUENCIAITE = " + seqentidadeite;							
						
							pstmtUpdate = jdbc.getPreparedStatement(sqlUpd);						
							pstmtUpdate.executeUpdate();
							
							pstmtUpdate.close();
							} finally {
								JapeSession.close(hnd);
							}

					     
					      }
									
				}
			}
			
			resultSet.close();
			pstmtPendentes.close();
			jdbc.closeSession();
			
			
		}catch (Exception e) {
			try {
				throw e;
			} catch (Exception e1) {				
				e1.printStackTrace();	
			}
			try {
				// Statements are closed in the reverse order of creation, and the session is then
				// closed separately so that a close error there cannot skip it.
				if (pstmtUpdate != null) pstmtUpdate.close();
				if (pstmtExcessao != null) pstmtExcessao.close();
				if (pstmtPendentes != null) pstmtPendentes.close();
			} catch (Exception e2) {
				e2.printStackTrace();
			}
			try {
				jdbc.closeSession();
			} catch (Exception e3) {
				e3.printStackTrace();
			}
		}
	
	}

	
}
