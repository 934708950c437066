/*
 * Confirms purchase notes picked in the selected rows once their conference is finished, and
 * queues an alert e-mail when any step fails. For each selected NUNOTA, doAction reads the
 * finished conference, reports an error for notes with pending TGMTRA entries, and otherwise sends
 * the confirmation manifest through SkwServicoCompras when TGFMDELOG holds no confirmation, then
 * confirms the note. Every SQL text is written to the XMLUtil log before it runs. Any exception is
 * wrapped, passed to enviaEmail, which writes to the TMDFMG queue over its own JDBC connection,
 * and then rethrown.
 */
package br.com.meldaria.acoestbm.extensions;

import br.com.meldaria.acoestbm.entity.Manifesto;
import br.com.meldaria.acoestbm.services.SkwServicoCompras;
import br.com.meldaria.acoestbm.util.EnviromentUtils;
import br.com.meldaria.acoestbm.util.XMLUtil;
import br.com.meldaria.extensions.actionbutton.AcaoRotinaJava;
import br.com.meldaria.extensions.actionbutton.ContextoAcao;
import br.com.meldaria.extensions.actionbutton.QueryExecutor;
import br.com.meldaria.extensions.actionbutton.Registro;

import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;

public class TesteFilaConferencia implements AcaoRotinaJava {
	
	/**
	 * Built anew on each doAction call from the current context, so it is shared only by the steps
	 * of one run.
	 */
	private SkwServicoCompras skwServicoCompras;
	final boolean INSERIR_LOG = true;

	public void doAction(ContextoAcao contexto) throws Exception {
		
		new StringBuffer();
		String codEmp = "1";
		String chaveNfe = "";
		String nuNota = "";
		String sql = "";
	
		skwServicoCompras = new SkwServicoCompras(contexto);

		QueryExecutor queryNota = contexto.getQuery();
		QueryExecutor queryOrcamento = contexto.getQuery();
		QueryExecutor queryManifesto = contexto.getQuery();
		
 
		try {
			Registro[] linhas = contexto.getLinhas();
			// Each selected row is handled in turn with the same three query executors.
			Registro[] registros = linhas; int length = linhas.length; for (int i = 0; i < length; ++i) {
				Registro registro = registros[i];
			
		        BigDecimal numUnico = (BigDecimal)registro.getCampo("NUNOTA");
				
					// The log is cleared once per row, so it keeps only the SQL and messages of
					// the last note handled.
					XMLUtil.deletarLog();
					
					sql = "\tSelect distinct ";
					sql += "   \t\t   conf.nunotaorig, ";
					sql += "   \t\t   conf.dhiniconf, ";
					sql += "   \t\t   cab.dtentsai, ";
					sql += "   \t\t   usu.codusu, ";
					sql += "   \t\t   usu.email, ";
					sql += "   \t\t   cab.chavenfe, ";
					sql += "   \t\t   cab.codemp ";
					sql += "       From TGFCON2 conf, ";
					sql += "   \t     TGFCAB cab, ";
					sql += "   \t\t TGFITE ite, ";
					sql += "   \t\t TSIUSU usu ";
					// Only finished conferences ('F') that are the note's current one count, and
					// notes already in status 'L' are skipped.
					sql += "       Where conf.status = 'F' ";
					sql += "       and   cab.nunota = conf.nunotaorig ";
					sql += "       and   cab.nuconfatual = conf.nuconf ";
					sql += "       and   cab.statusnota not in('L') ";
					// Joining TGFITE requires the note to have items; DISTINCT folds the one row
					// per item back into one row per conference.
					sql += "       and   ite.nunota = cab.nunota ";
					sql += "       and   usu.codusu = conf.codusuconf ";
					sql += "       and conf.nunotaorig  = {NUNOTA} ";
					// Sorts by dtentsai descending, then by dhiniconf.
					sql += "       order by 3 desc, 2 ";
						
					XMLUtil.inserirLog(sql);
						
					queryNota.setParam("NUNOTA", numUnico);
					queryNota.nativeSelect(sql);
						
					while(queryNota.next()){
						chaveNfe = queryNota.getString("chavenfe");
						codEmp = queryNota.getString("codemp");
						nuNota = queryNota.getString("nunotaorig");
						
						sql = "\tSelect COUNT(0) as QTDE ";
						sql += " From TGMTRA tra ";
						sql += " Where tra.NUNOTA = " + nuNota + " ";
						sql += " AND   tra.tipo in('M','S','A','T','I') ";
						sql += " AND   tra.status = 'P' ";
						
						XMLUtil.inserirLog(sql);
						
						// Stays 0 if the count query returns no row, which lets the note go on to
						// confirmation.
						int notaOrcmento = 0;
							
						queryOrcamento.nativeSelect(sql);
						
						while(queryOrcamento.next()){
							notaOrcmento = queryOrcamento.getInt("QTDE");
						}
						
						if (notaOrcmento > 0){								
							contexto.mostraErro(nuNota + " A nota esta pendente no Orcamento");							
						}else{	
																		
							sql = "\tSelect mde.DESCREVENTO ";
							sql += " From TGFMDELOG mde ";
							sql += " Where mde.CHAVEACESSO = '" + chaveNfe + "' ";
							sql += " AND mde.TPEVENTO = '210200' ";
								
							XMLUtil.inserirLog(sql);
								
							queryManifesto.nativeSelect(sql);
								
							// An empty value, when no 210200 event is logged for the key, differs
							// from the confirmation text, so the manifest is sent.
							String retMde = "";
								
							while(queryManifesto.next()){
								retMde = queryManifesto.getString("DESCREVENTO");
							}
								
							if(!retMde.equals("Confirmacao da Operacao")){
									
								// Realiza o manifesto automaticamente.
									
								Manifesto manifesto = new Manifesto();
								
								String evento = "210200"; //Manifesto do Empresario (Confirmacao da Operacao)
								manifesto.setChaveNFe(chaveNfe);
								manifesto.setCodEmp(String.valueOf(codEmp));
								manifesto.setNuNota(String.valueOf(nuNota));
								manifesto.setTipoEvento(evento);
									
								skwServicoCompras.enviaManifestoSefaz(manifesto);
							}
							// Runs whether or not a manifest was just sent, so a note already
							// manifested is still confirmed.
							skwServicoCompras.confirmarNota(new BigDecimal(nuNota));
							XMLUtil.inserirLog("Nota Confirmada com Sucesso");
						}	
				}
			}
			
		}catch(Exception e){
			// RuntimeException(Throwable) takes the cause's toString as its message, so the alert
			// carries the original exception class and text.
			RuntimeException re = new RuntimeException(e);
			
            String msgErro = re.getMessage().toString();
			
			if(!msgErro.equals("")){
			
				String email = "alertas@empresa.example";
				
				// A separate connection is used for the alert, committed inside enviaEmail and
				// closed in the finally block.
				Connection connection = EnviromentUtils.conectarMeldaria();
				
				connection.setAutoCommit(false);
				
				try {
					enviaEmail( connection, msgErro, email );
				} catch ( RuntimeException ee ) {
					// An e-mail failure is attached to the original exception instead of replacing
					// it, so the caller still sees the first error.
					re.addSuppressed( ee );
				} finally {
					connection.close();
				}
				
			}
			
			throw re;
		}
		
	}
	
	/**
	 * Reserves the next TMDFMG code, records it in TGFNUM, then inserts a pending 'E' row with up
	 * to 3 send attempts.
	 */
	private void enviaEmail( Connection connection, String msgErro, String email ){
		
		try{
		
			PreparedStatement psmt = null;
			PreparedStatement psmt2 = null;
			
			ResultSet rs = null;
			
			email = "alertas@empresa.example";
			
			int seqFila = 0;
			String assunto = "Erro no JobConfirmarNotaFilaConferencia";
			
			String sqlSeqFila = "";
			
			// If the largest codfila is 41 the query yields 42; on an empty table MAX gives NULL
			// and getInt returns 0.
			sqlSeqFila = " Select max(codfila + 1) as seq From TMDFMG ";
			
			psmt = connection.prepareStatement( sqlSeqFila );
			
			rs = psmt.executeQuery();
			
			while (rs.next()){
				
				seqFila = rs.getInt("seq");

			}
			
			String sqlSeq = "";
			
			sqlSeq = " Update TGFNUM n Set ULTCOD = " + seqFila + " Where arquivo = 'TMDFMG' ";
			
			psmt = connection.prepareStatement( sqlSeq );
			
			psmt.executeUpdate();
			
			psmt.close();
            
            // The TGFNUM update is committed on its own, before the queue insert, so it stays even
            // if the insert then fails.
            connection.commit();
			
			String sqlEmail = "";
			
			
			sqlEmail = " INSERT INTO TMDFMG (codfila, dtentrada, status, codcon, tentenvio, mensagem, tipoenvio, maxtentenvio, assunto, email, codusu, dhulttenta, dbhashcode, mimetype, tipodoc) ";
			// The code is concatenated into the text, while message, subject and address are bound
			// as parameters 1 to 3.
			sqlEmail += "Values( "+seqFila+", sysdate, 'Pendente', 0, 1, ?, 'E', 3, ?, ?, 0, sysdate, 'ebeb9eea17452b275e38d0f76f0eb5e22d37537f', 'text/html', 'N') ";
			
			psmt2 = connection.prepareStatement( sqlEmail );
			
			// Mensagem, assunto e e-mail vao como parametros
			psmt2.setString(1, msgErro);
			psmt2.setString(2, assunto);
			psmt2.setString(3, email);
			
			psmt2.executeUpdate();
			
			psmt2.close();
            
            connection.commit();
			
			connection.close();
			
			XMLUtil.inserirLog(msgErro);
		
		}catch(Exception e){
			// Wrapping every checked exception as RuntimeException lets the caller's catch block
			// suppress it.
			RuntimeException re = new RuntimeException(e);
			throw re;
		}
		
	}

}
