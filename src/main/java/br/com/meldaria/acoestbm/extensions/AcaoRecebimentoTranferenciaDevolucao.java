/*
 * Turns one selected note header into the receiving side of a transfer or return. It reads the
 * note's access key and operation type, rejects types outside a fixed list, checks that the key is
 * on at most one header with TIPMOV 'C', and checks the status of the matching outgoing note. For
 * each item of the origin note found by that key, it finds the item with the same product and lot
 * on the selected note. It then copies the origin's AD_TPRAVOMOV rows forward onto the selected
 * note and links them to that item in AD_TGFCABITEAVO. Every outcome, error or success, goes into
 * one message buffer that the finally block hands back to the context, so no exception leaves
 * doAction.
 */
package br.com.meldaria.acoestbm.extensions;

import br.com.meldaria.extensions.actionbutton.AcaoRotinaJava;
import br.com.meldaria.extensions.actionbutton.ContextoAcao;
import br.com.meldaria.extensions.actionbutton.QueryExecutor;
import br.com.meldaria.extensions.actionbutton.Registro;

import java.math.BigDecimal;

/**
 * Action-button routine with no fields, so all state lives in locals of doAction and each run
 * starts fresh.
 */
public class AcaoRecebimentoTranferenciaDevolucao implements AcaoRotinaJava {
	
	/**
	 * Works in two stages: an inner try does the lookups and inserts and turns its own failures
	 * into message text. Then, if exactly one entry header carries the key, a second query counts
	 * the volumes now recorded on the selected note and reports them.
	 */
	public void doAction(ContextoAcao contexto) throws Exception {
		
		// The logged user's string form is spliced directly into both movement INSERTs as the
		// USUARIOULTALTERACAO value.
		String usuLogado = contexto.getUsuarioLogado().toString();
		// Collects every text shown to the user; it is only appended to, and the finally block
		// returns whatever it holds, which is empty when nothing was reported.
		StringBuffer mensagem = new StringBuffer();
		
		// These locals are declared outside the try blocks because the inner catch and the summary
		// after it read them; EntDup in particular decides whether the summary runs.
		BigDecimal numNota = BigDecimal.ZERO;
		String chaveNfe = null;
		Integer codEmp = 0;
		Integer codTop = 0;
		String statusNfe = null;
		String numeroNota = null;
		String serieNota = null;
		Integer EntDup = 0;
		
		try {
			
			Registro[] linhas = contexto.getLinhas();
			
			// Exactly one selected row is required: two or more rows, zero rows or null all throw,
			// and the outer catch turns the text into the returned message.
			if(linhas != null && linhas.length > 1) {
				throw new Exception(" Selecione apenas uma nota");
			}
			if(linhas == null || linhas.length == 0) {
				throw new Exception(" Selecione uma nota");
			}
			
			Registro registro = linhas[0];
			
			try {
				
				// A NUNOTA field that is not a BigDecimal throws ClassCastException here, and the
				// inner catch reports it as the message.
				numNota = ((BigDecimal) registro.getCampo("NUNOTA"));
				
				// Chave de Acesso
				QueryExecutor queryChave = contexto.getQuery();
				queryChave.setParam("NUNOTA", numNota);
				
				String sqlChave = " SELECT CODTIPOPER, TIPMOV, CODEMP, CHAVENFE, CHAVENFEREF FROM TGFCAB Where NUNOTA = {NUNOTA}  ";
				System.out.println(sqlChave);
				queryChave.nativeSelect(sqlChave);
				
				while(queryChave.next()) {
					
					chaveNfe = queryChave.getString("CHAVENFE");
					codTop = queryChave.getInt("CODTIPOPER");
					codEmp = queryChave.getInt("CODEMP");
					
					// The key used from here on is CHAVENFE, falling back to CHAVENFEREF when
					// CHAVENFE is null, while TOP 814 always takes CHAVENFEREF. Example: CHAVENFE
					// null with TOP 307 gives CHAVENFEREF, and CHAVENFE set with TOP 814 also
					// gives CHAVENFEREF.
					if(chaveNfe == null) {
						chaveNfe = queryChave.getString("CHAVENFEREF");
					}else {
						if(codTop == 814) {
							chaveNfe = queryChave.getString("CHAVENFEREF");
						}
					}
					
					// Only these eight operation codes get past this point; any other code throws
					// with the code in the text, and the inner catch returns that text.
					if(codTop == 307 || codTop == 335 || codTop == 339 || codTop == 340 || codTop == 346 || codTop == 395 || codTop == 814 || codTop == 815) {
						
						// continuar...
						
					}else {
						
						throw new Exception(" Esta TOP não esta configurada neste botão de ação [Entrada Transferência] - "+ codTop );
						
					}									
					
					// Validar se existe a chave da NFE de entrada duplicada						
					EntDup = 0;
					// Counts headers with TIPMOV 'C' that carry the chosen key. A count of 0 or 1
					// lets processing go on, and a count of exactly 1 is what enables the volume
					// summary after the inner try.
					QueryExecutor queryChaveDup = contexto.getQuery();
					queryChaveDup.setParam("CHAVENFE", chaveNfe);
					
					String sqlChaveDup = " SELECT COUNT(NUNOTA) AS QTDE FROM TGFCAB Where CHAVENFE = {CHAVENFE} AND TIPMOV = 'C' ";			
					queryChaveDup.nativeSelect(sqlChaveDup);
					
					while(queryChaveDup.next()) {
						EntDup = queryChaveDup.getInt("QTDE");						
					}
					
					queryChaveDup.close();
					
					// Example: a count of 2 appends the long duplicate text and then throws a
					// shorter one. The buffer does not end with the shorter text, so the inner
					// catch appends it too and both appear.
					if(EntDup > 1) {						
						mensagem.append("Nota de Entrada Duplicada - "+ numNota +" Qtde Volumes - "+ EntDup + " - " + chaveNfe +", verifique se a chave da nota de entrada esta igual a de saida "+" \n");
						throw new Exception(" Nota de Entrada Duplicada - "+ chaveNfe);
					}													
					
					QueryExecutor queryStatus = contexto.getQuery();
					
					String sqlStatus = "";
					
					// ajuste para notas de devolucao de venda
					if(codTop == 814) {
						sqlStatus = " SELECT STATUSNFE, NUMNOTA FROM TGFCAB Where CHAVENFEREF = {CHAVENFE} AND TIPMOV = 'D' ";
					}else {
						sqlStatus = " SELECT STATUSNFE, NUMNOTA FROM TGFCAB Where CHAVENFE = {CHAVENFE} AND TIPMOV = 'V' ";						
					}					
					
					queryStatus.setParam("CHAVENFE", chaveNfe);
					
					queryStatus.nativeSelect(sqlStatus);
					
					// If several headers match, the last row read wins. A null STATUSNFE is stored
					// as the string "null", so it differs from the case where no row matched and
					// statusNfe keeps its earlier value.
					while(queryStatus.next()) {
						statusNfe = queryStatus.getString("STATUSNFE");
						numeroNota = queryStatus.getString("NUMNOTA");
						
						if(statusNfe == null) {
							statusNfe = "null";
						}						
					}
					
					queryStatus.close();
					
					// Ajuste para nota de transferencia nao emitir nota 
					if (codTop == 395 || codTop == 814) {
						statusNfe = "A";
					}	
					
					// Since "null" is never "A", this skips only when the lookup stored the string
					// "null". The continue moves to the next header row without touching items;
					// any other status, including a Java null from no match, goes on.
					if(!("A".equals(statusNfe)) && "null".equals(statusNfe)) {
						continue;
					}							
					
					Integer codProd = 0;
					Integer codLocal = 0;
					Integer codLocalEndereco;
					Integer codLocalDest = 0;
					Integer numNotaOrig = 0;
					Integer qtdeVolOrig = 0;
					Integer seqItem = 0;
					
					BigDecimal pesoBruto = BigDecimal.ZERO;
					BigDecimal pesoLiquido = BigDecimal.ZERO;
					BigDecimal qtdeNeg = BigDecimal.ZERO;
					
					String numLote = "";
					String numLoteConf = "";
					String seriNotaConf = null;
					
					// nota de origem.
					QueryExecutor queryNotaOrig = contexto.getQuery();
					queryNotaOrig.setParam("CHAVENFE", chaveNfe);
					// Each row is one item of the origin note, found by matching the key in either
					// key column and limited to the listed operation codes. Ordering by item
					// sequence makes the inserts run item by item in sequence order.
					String sql = " SELECT cab.NUNOTA, cab.SERIENOTA, cab.CODEMP, cab.TIPMOV, cab.QTDVOL, cab.PESOBRUTO, cab.PESO, ite.CODPROD, ite.SEQUENCIA, ite.QTDNEG, ite.CONTROLE, CODLOCALORIG FROM TGFCAB cab, TGFITE ite Where ite.NUNOTA = cab.NUNOTA AND (CHAVENFE = {CHAVENFE} OR CHAVENFEREF = {CHAVENFE}) AND CODTIPOPER IN(381,413,414,415,740,741,742,702) Order by ite.SEQUENCIA ";
					queryNotaOrig.nativeSelect(sql);

					while(queryNotaOrig.next()) {
						
						seqItem = queryNotaOrig.getInt("SEQUENCIA");
						codProd = queryNotaOrig.getInt("CODPROD");					
						numNotaOrig = queryNotaOrig.getInt("NUNOTA");
						qtdeVolOrig = queryNotaOrig.getInt("QTDVOL");
						pesoBruto = queryNotaOrig.getBigDecimal("PESOBRUTO");
						pesoLiquido = queryNotaOrig.getBigDecimal("PESO");
						qtdeNeg = queryNotaOrig.getBigDecimal("QTDNEG");
						numLote = queryNotaOrig.getString("CONTROLE");
						serieNota = queryNotaOrig.getString("SERIENOTA");
						codLocal = queryNotaOrig.getInt("CODLOCALORIG");
						
						// Reset for each origin item, so that when no matching entry item is
						// found, or its AD_IDLOCALENDERECO reads as 0, the inserts keep the
						// address of the copied movement row.
						codLocalEndereco = 0;								
						
						// nota de entrada transferencia.
						QueryExecutor queryNotaItem = contexto.getQuery();
						
						// Looks on the selected note for items with the same product and lot as
						// the origin item; when none match, that origin item produces no movement
						// and no link.
						String sqlNota = " SELECT cab.CODEMP, cab.SERIENOTA, ite.CODLOCALORIG, ite.AD_IDLOCALENDERECO, ite.SEQUENCIA, ite.CONTROLE FROM TGFCAB cab, TGFITE ite Where cab.NUNOTA = {NUNOTA} AND ite.NUNOTA = cab.NUNOTA AND ite.CODPROD = {CODPROD} AND CONTROLE = {CONTROLE} ";
						queryNotaItem.setParam("NUNOTA", numNota);
						queryNotaItem.setParam("CODPROD", codProd);
						queryNotaItem.setParam("CONTROLE", numLote);
						queryNotaItem.nativeSelect(sqlNota);
						
						while(queryNotaItem.next()){
							
							numLoteConf = queryNotaItem.getString("CONTROLE");
							seriNotaConf = queryNotaItem.getString("SERIENOTA");
							// Overwrites the company read from the header with the selected note's
							// own company, and this value is written into every inserted movement
							// row.
							codEmp = queryNotaItem.getInt("CODEMP");
							codLocalEndereco = queryNotaItem.getInt("AD_IDLOCALENDERECO");
							
							// Each mismatch message is appended before a throw with the same text,
							// so the inner catch sees that the buffer already ends with it and
							// does not add it twice.
							if(!(numLoteConf.equals(numLote))) {
								String msgErro = " Número do lote de [Entrada] - "+ numLote +", está diferente do [Original] "+ numLoteConf;						
								mensagem.append(msgErro);
								throw new Exception(" Número do lote de [Entrada] - "+ numLote +", está diferente do [Original] "+ numLoteConf);
							}						
							
							if(!(seriNotaConf.equals(serieNota))) {
								String msgErro = " Número de série nota de [Entrada] - "+ seriNotaConf +", está diferente do [Original] "+ serieNota;						
								mensagem.append(msgErro);
								throw new Exception(msgErro);
							}						
							
							//verificar se é entrada transferencia - 307, se for buscar local destino
							// TOP 307 nota de transferencia de volta
							if(codTop == 307) {								
								QueryExecutor queryLocalDest = contexto.getQuery();
								
								queryLocalDest.setParam("NUNOTA", numNota);
								queryLocalDest.setParam("SEQUENCIA", queryNotaItem.getInt("SEQUENCIA"));
								String sqlLocalDest = " SELECT CODLOCALORIG From TGFITE ite Where ite.NUNOTA = {NUNOTA} AND ite.SEQUENCIA = {SEQUENCIA} ";
								
								queryLocalDest.nativeSelect(sqlLocalDest);					
								
								while(queryLocalDest.next()) {
									codLocalDest = queryLocalDest.getInt("CODLOCALORIG");
								}	
								queryLocalDest.close();
							}else {
								codLocalDest = codLocal;
							}
							
							String statusEmbalagem = "";
							String statusEmbalagemOrigem = "";
							
							// Pairs the status a movement row must have to be copied with the
							// status written on the new row: 395 copies rows at 1 into 4, and the
							// other accepted codes copy rows at 7 into 1.
							if(codTop == 395) {
								
								statusEmbalagemOrigem = "1";
								statusEmbalagem = "4";
								
							}else if(codTop == 415) {
								
								statusEmbalagemOrigem = "4";
								statusEmbalagem = "7";								
								
							}else {
								
								statusEmbalagemOrigem = "7";
								statusEmbalagem = "1";
								
							}
							
							// These six codes extend each package's history by one step from the
							// origin note's rows; 814 and 815 below instead continue from the
							// highest sequence found across the linked items.
							if (codTop == 307 || codTop == 335 || codTop == 339 || codTop == 340 || codTop == 346 || codTop == 395){
								
								/*  iniciar a movimentação quando houver */						
								String sqlMov = " INSERT INTO AD_TPRAVOMOV ";
						    	// Example: a package ID whose row on the origin note sits at
						    	// sequence 3 with the origin status gets a new row at sequence 4.
						    	// That row has the new status, the selected note number, its
						    	// company, the destination local and the address. The NOT EXISTS
						    	// skips IDs that already have sequence 4, so a second run adds
						    	// nothing.
						    	sqlMov += "	   (ID, ";
						    	sqlMov += "		SEQUENCIA, ";
						    	sqlMov += "		IDSTA, ";
						    	sqlMov += "		DATAMOV, ";
						    	sqlMov += "		CODEMP, ";
						    	sqlMov += "		NUNOTA, ";
						    	sqlMov += "		CODLOCAL, ";
						    	sqlMov += "		CODLOCEND, ";
						    	sqlMov += "		DATAULTALTERACAO, ";
						    	sqlMov += "		USUARIOULTALTERACAO) ";
						    	sqlMov += "		(SELECT ID, ";
						    	sqlMov += "		        t.SEQUENCIA + 1, ";
						    	sqlMov += "		        "+ statusEmbalagem +", ";
						    	sqlMov += "		        sysdate, ";
						    	sqlMov += "		        t.CODEMP, ";
						    	sqlMov += "		        t.NUNOTA, ";
						    	sqlMov += "		        t.CODLOCAL, ";
						    	sqlMov += "		        t.CODLOCEND, ";
						    	sqlMov += "		        sysdate, ";
						    	sqlMov += "		        "+ usuLogado +" ";
						    	sqlMov += "		 FROM (SELECT m.ID, ";					
						    	sqlMov += "		              m.SEQUENCIA, ";
						    	sqlMov += "		              "+ codEmp +" as CODEMP, ";
						    	sqlMov += "		              "+ numNota +" as NUNOTA, ";
						    	sqlMov += "		              "+ codLocalDest +" AS CODLOCAL, ";
						    	// Example: an entry address of 0 keeps the copied row's CODLOCEND,
						    	// while an address of 12 replaces it with 12.
						    	sqlMov += "		              decode("+ codLocalEndereco +",0,m.CODLOCEND,"+ codLocalEndereco +") as CODLOCEND ";
						    	sqlMov += "		        FROM AD_TPRAVOMOV m, ";
						    	sqlMov += "				         TPRAVO avo, ";
						    	sqlMov += "				         TGFITE ite ";
						    	sqlMov += "		        WHERE m.nunota = {NUNOTA} ";   
						    	// TOP 346 matches origin rows at any local. The LOCAL parameter
						    	// below is set under the same condition, and the two checks must
						    	// stay in step so the placeholder and its value appear together.
						    	if(codTop != 346) {
						    		sqlMov += "		      AND m.CODLOCAL = {LOCAL} ";
						    	}
						    	sqlMov += "              AND avo.CODPROD = {CODPROD} ";						    	
						    	sqlMov += "              AND avo.ID = m.ID ";
						    	sqlMov += "		          AND m.IDSTA = "+ statusEmbalagemOrigem +" ";
						    	sqlMov += "		          AND m.nunota = ite.nunota ";
						    	sqlMov += "		          AND ite.sequencia = {SEQUENCIA} ";
						    	sqlMov += "		          AND NOT EXISTS ";
						    	sqlMov += "		          (SELECT 'X' ";
						    	sqlMov += "				   FROM AD_TPRAVOMOV m2 ";
						    	sqlMov += "				   WHERE m.id = m2.id ";
						    	sqlMov += "				     AND m2.sequencia = m.sequencia + 1)) T) ";
								
								QueryExecutor queryInsertMov = contexto.getQuery();
								// The movement INSERT reads the origin note's rows, so NUNOTA
								// binds the origin number here, while the new rows carry the
								// selected note number.
								queryInsertMov.setParam("NUNOTA", numNotaOrig);
								if(codTop != 346) {
									queryInsertMov.setParam("LOCAL", codLocal);
								}
								queryInsertMov.setParam("CODPROD", codProd);
								queryInsertMov.setParam("SEQUENCIA", seqItem);
								System.out.println(sqlMov);
								queryInsertMov.update(sqlMov);
								queryInsertMov.close();
								
								
								// iniciar o vinculo do TPRAVO CAPA COM ITEM.
								String sqlCabAvo = " INSERT INTO AD_TGFCABITEAVO ";
								// Must run after the movement INSERT, because it looks on the
								// selected note for rows already in the new status. It links each
								// such package ID to the item sequence, and its NOT EXISTS keeps
								// one link per ID, sequence and note.
								sqlCabAvo += "                (IDAVO, ";
								sqlCabAvo += "                 ITESEQ, ";
								sqlCabAvo += "                 NUNOTA) ";
								sqlCabAvo += "     (SELECT t.ID, ";
								sqlCabAvo += "             t.SEQUENCIA, ";
								sqlCabAvo += "             t.NUNOTA ";
								sqlCabAvo += "      FROM (SELECT m.ID, ";
								sqlCabAvo += "                   "+ seqItem +" as SEQUENCIA, ";
								sqlCabAvo += "                   m.NUNOTA ";
								sqlCabAvo += "              FROM AD_TPRAVOMOV m, ";
								sqlCabAvo += "                   TPRAVO avo, ";
								sqlCabAvo += "                   TGFITE ite ";
								sqlCabAvo += "              WHERE m.NUNOTA = {NUNOTA} ";
								sqlCabAvo += "               AND avo.ID = m.ID ";
								sqlCabAvo += "               AND avo.CODPROD = {CODPROD} ";
								sqlCabAvo += "               AND m.IDSTA = "+ statusEmbalagem +" ";
								sqlCabAvo += "               AND m.nunota = ite.nunota ";
								sqlCabAvo += "               AND ite.sequencia = {SEQUENCIA} ";										
								sqlCabAvo += "               AND NOT EXISTS ";
								sqlCabAvo += "                 (SELECT 'X' ";
								sqlCabAvo += "                       FROM AD_TGFCABITEAVO m2 ";
								sqlCabAvo += "                       WHERE m2.idavo = m.id ";
								sqlCabAvo += "                        AND m2.iteseq = {SEQUENCIA} ";
								sqlCabAvo += "                        AND m2.NUNOTA = m.NUNOTA)) T) ";
								
								QueryExecutor queryInsertCabAvo = contexto.getQuery();
								queryInsertCabAvo.setParam("NUNOTA", numNota);
								queryInsertCabAvo.setParam("CODPROD", codProd);
								queryInsertCabAvo.setParam("SEQUENCIA", seqItem);
								System.out.println(sqlCabAvo);
								queryInsertCabAvo.update(sqlCabAvo);
								queryInsertCabAvo.close();
								
							}else if(codTop == 814 || codTop == 815) {
								
								// itens voltando: continua a movimentacao a partir da ultima sequencia
								String sqlItemMov = " Select mov.ID, ";
						    		// For each package on the origin note that is linked to an
						    		// item and matches this product and lot, finds the next free
						    		// step as the highest sequence plus one. Example: an ID with
						    		// rows at sequences 1 to 5 gives 6.
						    		sqlItemMov += "        max(mov.sequencia + 1) as SEQUENCIA ";
						    		sqlItemMov += " From AD_TPRAVOMOV mov, ";
						    		sqlItemMov += "      TGFITE ite, ";
						    		sqlItemMov += "      AD_TGFCABITEAVO tgf, ";
						    		sqlItemMov += "      TPRAVO avo ";
						    		sqlItemMov += " Where mov.nunota = {NUNOTA} ";	
						    		sqlItemMov += " and   ite.nunota = mov.nunota ";
						    		sqlItemMov += " and   tgf.nunota = mov.nunota ";
						    		sqlItemMov += " and   tgf.iteseq = ite.sequencia ";
						    		sqlItemMov += " and   avo.id = mov.id ";
						    		sqlItemMov += " and   avo.codprod = {CODPROD} ";					    		
						    		sqlItemMov += " and   avo.controle = {LOTE} ";
								    		
						    		// Grouping by ID returns one row per package, and the loop
						    		// below runs the two inserts once for each of those rows.
						    		sqlItemMov += " Group by mov.id ";
						    		
						    		QueryExecutor queryItemMov = contexto.getQuery();
						    			queryItemMov.setParam("NUNOTA", numNotaOrig);
						    			queryItemMov.setParam("CODPROD", codProd);
						    			queryItemMov.setParam("LOTE", numLote);
						    			
						    		System.out.println(sqlItemMov);
									
									queryItemMov.nativeSelect(sqlItemMov);
									
									while(queryItemMov.next()) {
										
										Integer idAvo = queryItemMov.getInt("ID");
										Integer seqMov = queryItemMov.getInt("SEQUENCIA");
										
										//iniciar a movimentação quando houver
										String sqlMov = " INSERT INTO AD_TPRAVOMOV ";
								    		    sqlMov += "	   (ID, ";
								    		    sqlMov += "		SEQUENCIA, ";
								    		    sqlMov += "		IDSTA, ";
								    		    sqlMov += "		DATAMOV, ";
								    		    sqlMov += "		CODEMP, ";
								    		    sqlMov += "		NUNOTA, ";
								    		    sqlMov += "		CODLOCAL, ";
								    		    sqlMov += "		CODLOCEND, ";
								    		    sqlMov += "		DATAULTALTERACAO, ";
								    		    sqlMov += "		USUARIOULTALTERACAO) ";
								    		    sqlMov += "		(SELECT ID, ";
								    		    // Here the new sequence is the precomputed seqMov
								    		    // rather than the copied row's sequence plus one,
								    		    // and the NOT EXISTS checks for that exact sequence.
								    		    sqlMov += "		        "+ seqMov +", ";
								    		    sqlMov += "		        "+ statusEmbalagem +", ";
								    		    sqlMov += "		        sysdate, ";
								    		    sqlMov += "		        t.CODEMP, ";
								    		    sqlMov += "		        t.NUNOTA, ";
								    		    sqlMov += "		        t.CODLOCAL, ";
								    		    sqlMov += "		        t.CODLOCEND, ";
								    		    sqlMov += "		        sysdate, ";
								    		    sqlMov += "		        "+ usuLogado +" ";
								    		    sqlMov += "		 FROM (SELECT m.ID, ";					
								    		    sqlMov += "		              m.SEQUENCIA, ";
								    		    sqlMov += "		              "+ codEmp +" as CODEMP, ";
								    		    sqlMov += "		              "+ numNota +" as NUNOTA, ";
								    		    sqlMov += "		              "+ codLocalDest +" AS CODLOCAL, ";
								    		    sqlMov += "		              decode("+ codLocalEndereco +",0,m.CODLOCEND,"+ codLocalEndereco +") as CODLOCEND ";
								    		    sqlMov += "		        FROM AD_TPRAVOMOV m, ";
								    		    sqlMov += "				         TPRAVO avo, ";
								    		    sqlMov += "				         TGFITE ite ";
								    		    sqlMov += "		        WHERE m.nunota = {NUNOTA} ";
								    		    sqlMov += "             AND m.ID = {IDAVO} ";
								    		    sqlMov += "              AND avo.CODPROD = {CODPROD} ";
								    		    sqlMov += "              AND avo.ID = m.ID ";
								    		    // Codes 814 and 815 fall into the last branch of the
								    		    // status pairing, so this copies rows at 7 into 1.
								    		    sqlMov += "		          AND m.IDSTA = "+ statusEmbalagemOrigem +" ";
								    		    sqlMov += "		          AND m.nunota = ite.nunota ";
								    		    sqlMov += "		          AND ite.sequencia = {SEQUENCIA} ";
								    		    sqlMov += "		          AND NOT EXISTS ";
								    		    sqlMov += "		          (SELECT 'X' ";
								    		    sqlMov += "				   FROM AD_TPRAVOMOV m2 ";
								    		    sqlMov += "				   WHERE m.id = m2.id ";
								    		    sqlMov += "				     AND m2.sequencia = "+ seqMov +")) T) ";
																	
										QueryExecutor queryInsertMov = contexto.getQuery();
										queryInsertMov.setParam("NUNOTA", numNotaOrig);
										queryInsertMov.setParam("IDAVO", idAvo);
										queryInsertMov.setParam("CODPROD", codProd);
										queryInsertMov.setParam("SEQUENCIA", seqItem);
										System.out.println(sqlMov);
										queryInsertMov.update(sqlMov);
										queryInsertMov.close();								
										
										// iniciar o vinculo do TPRAVO CAPA COM ITEM.
										String sqlCabAvo = " INSERT INTO AD_TGFCABITEAVO ";
										sqlCabAvo += "                (IDAVO, ";
										sqlCabAvo += "                 ITESEQ, ";
										sqlCabAvo += "                 NUNOTA) ";
										sqlCabAvo += "     (SELECT t.ID, ";
										sqlCabAvo += "             t.SEQUENCIA, ";
										sqlCabAvo += "             t.NUNOTA ";
										sqlCabAvo += "      FROM (SELECT m.ID, ";
										sqlCabAvo += "                   "+ seqItem +" as SEQUENCIA, ";
										sqlCabAvo += "                   m.NUNOTA ";
										sqlCabAvo += "              FROM AD_TPRAVOMOV m, ";
										sqlCabAvo += "                   TPRAVO avo, ";
										sqlCabAvo += "                   TGFITE ite ";
										sqlCabAvo += "              WHERE m.NUNOTA = {NUNOTA} ";
										sqlCabAvo += "               AND m.ID = {IDAVO} ";
										sqlCabAvo += "               AND avo.ID = m.ID ";
										sqlCabAvo += "               AND avo.CODPROD = {CODPROD} ";
										// Matches the status 1 that the movement INSERT just wrote
										// for these codes, so a package is linked to the item only
										// after its new row exists.
										sqlCabAvo += "               AND m.IDSTA = 1 ";
										sqlCabAvo += "               AND m.nunota = ite.nunota ";
										sqlCabAvo += "               AND ite.sequencia = {SEQUENCIA} ";										
										sqlCabAvo += "               AND NOT EXISTS ";
										sqlCabAvo += "                 (SELECT 'X' ";
										sqlCabAvo += "                       FROM AD_TGFCABITEAVO m2 ";
										sqlCabAvo += "                       WHERE m2.idavo = m.id ";
										sqlCabAvo += "                        AND m2.iteseq = {SEQUENCIA} ";
										sqlCabAvo += "                        AND m2.NUNOTA = m.NUNOTA)) T) ";
										
										QueryExecutor queryInsertCabAvo = contexto.getQuery();
										queryInsertCabAvo.setParam("NUNOTA", numNota);
										queryInsertCabAvo.setParam("IDAVO", idAvo);
										queryInsertCabAvo.setParam("CODPROD", codProd);
										queryInsertCabAvo.setParam("SEQUENCIA", seqItem);
										System.out.println(sqlCabAvo);
										queryInsertCabAvo.update(sqlCabAvo);
										queryInsertCabAvo.close();
												
									}
									queryItemMov.close();
									
								
							} // fim item movimentação para top 814 e 815.
						
						}

						// Closed after all matching entry items for this origin item are
						// processed; the nested queries above are each closed after their own
						// loops.
						queryNotaItem.close();
						
					}

					queryNotaOrig.close();
				
				}	
					
				// Reached only when the header loop completes; on any exception, control jumps
				// straight to the catch below.
				queryChave.close();				
				
			} catch (Exception e) {
				// String.valueOf turns a null message into "null", and the check avoids doubling
				// text that was already appended just before the throw.
				if (!mensagem.toString().endsWith(String.valueOf(e.getMessage()))) {
					mensagem.append(e.getMessage());
				}
				e.printStackTrace();
			}
			
			// The summary runs only when the last duplicate count was exactly 1. A failure before
			// the count leaves EntDup at 0, and a count above 1 has already reported the
			// duplicate.
			if(EntDup == 1) {
				
				Integer qtdeMov = 0;
				Integer numNotaMov = 0;
				
				QueryExecutor queryMovAvo = contexto.getQuery();
				queryMovAvo.setParam("NUNOTA", numNota);
				// Grouped by one note number, this returns at most one row; with no rows both
				// counters stay 0 and the failure text is appended with note number 0.
				queryMovAvo.nativeSelect(" SELECT NUNOTA, COUNT(ID) as QTDE From AD_TPRAVOMOV Where NUNOTA = {NUNOTA} GROUP BY NUNOTA ");
				while(queryMovAvo.next()) {							
					qtdeMov = queryMovAvo.getInt("QTDE");						
					numNotaMov = queryMovAvo.getInt("NUNOTA");
				}
				queryMovAvo.close();					
				
				if(qtdeMov > 0) {
					mensagem.append("Nota Entrada - "+ numNotaMov +" Qtde Volumes - "+ qtdeMov +" \n");
				}else {
					mensagem.append("Erro Nota ao inserir volumes Entrada - "+ numNotaMov +" \n");
				}												 
				
			}			
			
		}catch(Exception e){
			// Catches the selection errors and any failure in the summary query; nothing is
			// rethrown, so the caller sees only the message.
			mensagem.append(e.getMessage());
			e.printStackTrace();
		}finally {
			// Runs on every path and hands back the buffer even when it is empty.
			contexto.setMensagemRetorno(mensagem.toString());
		}
			
	}

}
