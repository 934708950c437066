/*
 * Links stock packages (TPRAVO rows) to the items of one selected exit note of operation type 483.
 * It then rewrites the item quantities and header weights from those packages, confirms the note
 * and, when the note's NF-e status is A, creates and confirms a matching entry note with fixed
 * company, operation, partner and accounting codes. All of it runs inside doAction in a fixed
 * order: package selection per item, header totals, financial rebuild and confirmation, a link
 * check and lot generation. After that comes either number voiding or deletion of the exit note,
 * or creation of the entry note. Writes go through EnviromentUtils.updateQueryConnection and the
 * two service objects, while reads use QueryExecutor instances taken from the action context and
 * closed in the finally block.
 */
package br.com.meldaria.acoestbm.extensions;

import br.com.meldaria.acoestbm.services.SkwServicoCompras;
import br.com.meldaria.acoestbm.services.SkwServicoProducao;
import br.com.meldaria.acoestbm.util.EnviromentUtils;
import br.com.meldaria.extensions.actionbutton.AcaoRotinaJava;
import br.com.meldaria.extensions.actionbutton.ContextoAcao;
import br.com.meldaria.extensions.actionbutton.QueryExecutor;
import br.com.meldaria.extensions.actionbutton.Registro;
import br.com.meldaria.modelcore.MGEModelException;

import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;

/**
 * Action-button routine driven through doAction. Both service fields are rebuilt from the context
 * at the start of each call, so no service object is carried from one run to the next.
 */
public class AcaoSaidaArmazensFio implements AcaoRotinaJava {

	
	
	/**
	 * Purchase-side writes: the entry header, the entry items and the link between each entry item
	 * and its exit item.
	 */
	private SkwServicoCompras skwServicoCompras;
	/**
	 * Note operations: financial rebuild, confirmation, lot generation, NF-e number voiding and
	 * note deletion.
	 */
	private SkwServicoProducao skwServicoProducao;
	
	/**
	 * Expects the selected rows to carry NUNOTA. Zero rows fail before the loop and two or more
	 * fail inside it. Exceptions are printed and raised again, and the finally block always sets
	 * the return message and closes every query.
	 */
	@Override
	public void doAction(ContextoAcao contexto) throws Exception {
		
		skwServicoProducao = new SkwServicoProducao(contexto);
		skwServicoCompras = new SkwServicoCompras(contexto);
		
		// Each statement gets its own executor, so a query run inside another query's read loop
		// works on its own cursor rather than on the outer one.
		QueryExecutor queryNota = contexto.getQuery();
		QueryExecutor queryItemNota = contexto.getQuery();
		QueryExecutor queryNotaSaida = contexto.getQuery();
		QueryExecutor queryItens = contexto.getQuery();
		QueryExecutor queryTipoNegociacao = contexto.getQuery();
		QueryExecutor queryConsultaChaveRef = contexto.getQuery();
		QueryExecutor queryDocEntrada = contexto.getQuery();
		QueryExecutor queryNotaArmazem = contexto.getQuery();
		QueryExecutor queryItensSaida = contexto.getQuery();
		QueryExecutor queryNotaItemAvo = contexto.getQuery();
		QueryExecutor queryNotaItemAvoUpd = contexto.getQuery();
		QueryExecutor queryItemEstoqueTerceiro = contexto.getQuery();
		QueryExecutor queryEmbalagemDisponivel = contexto.getQuery();
		QueryExecutor queryEstoqueNotaItemAvo = contexto.getQuery();
		
					
		
		// User code, concatenated into every movement insert as USUARIOULTALTERACAO.
		String usuLogado = contexto.getUsuarioLogado().toString();
		// Formats the last-change timestamps of the entry operation type and of the sale type,
		// which are passed to the entry header.
		SimpleDateFormat formatter2 = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss");
		// Holds the user-facing text. The finally block sets it as the return message whether or
		// not an exception occurs.
		StringBuffer mensagem = new StringBuffer();   
		
		// Number returned by saveCabecalhoNotaEntrada. It stays empty when no entry note is
		// created, and the closing message then shows an empty number.
		String nuNotaEntFabrica = "";
		// Status written into every new package movement, both those tied to the exit note and
		// those tied to the entry note.
		String idStaParaAtualizar = "1";
		// Per-item summary of the collected volumes and weights. It is added to the message only
		// when the whole run ends without an exception.
		String mensagemColeta = "";
		String msgErro = "";
		
		try{
			
			Registro[] linhas = contexto.getLinhas();
			// An empty selection stops here, before any query runs.
			if(linhas.length == 0) {
				throw new MGEModelException("Selecione uma Nota");
			}
			// Only a single selected row gets past the checks below. Failures of that row are
			// raised again for the user.
			for(Registro registro : linhas) {
				
				if(linhas.length == 0) { 
					throw new MGEModelException("Selecione uma Nota"); 
				}else if(linhas.length > 1) {
					// With two or more rows, the first pass throws, so no row is processed at all.
					throw new MGEModelException("Selecione apenas uma Nota"); 
				}else 
				
				try{
						
						// Key of the selected exit note. It drives every read and write below.
						BigDecimal nuNota = (BigDecimal) registro.getCampo("NUNOTA");	
						// Fixed entry-note values: company 1, movement type C, partner 2910,
						// operation type 489, cost center 10407, nature 10101001 and destination
						// partner 0.
						int codEmpEntrada = 1;
						String tipoMovimentoEntrada = "C";
						String codParcEntrada = "2910";
						String codTipoOperEntrada = "489";
						// Filled from the timestamp query just before the entry header is saved.
						// Both stay empty if that query returns no row.
						String dhTipoVendaEntrada = "";
						String dhTipOperEntrada = "";
						String codCencusEntrada = "10407";
						String codNatEntrada = "10101001";
						// Default entry location. The item loop overwrites it, so it survives only
						// when the note has no item with a lot.
						int codLocalEntrada = 101001;
						String sequenciaNotaEntrada = null;
						String codParcDestRet = "0";
						// Reference key passed to the entry header. Nothing in this method assigns
						// it any other value.
						String chaveNfeRef = "";
						
						// The filter on operation type 483 means a note of another type returns no
						// row. In that case the loop body never runs and the action ends with only
						// the closing message.
						String sqlNota = ""
								+ " SELECT c.nunota, ";
								sqlNota += "	          c.serienota, ";
								sqlNota += "	          c.codtipoper, ";
								sqlNota += "	          c.codtipvenda, ";
								sqlNota += "	          c.codemp, ";
								sqlNota += "	          c.numnota, ";
								sqlNota += "	          c.statusnfe, ";
								sqlNota += "	          c.statusnota, ";
								sqlNota += "	          NVL(c.qtdvol,0) qtdvol, ";
								sqlNota += "	          NVL(c.peso,0) pesoLiquido, ";
								sqlNota += "			  NVL(c.pesobruto,0) pesoBruto, ";
								sqlNota += "			  to_char(dtentsai,'dd/MM/yyyy') dtentsai, ";
								sqlNota += "			  NVL(FU_EVENTO_COMERCIAL_TBM(c.nunota),'') as PENDENTE_APROVACAO ";
								sqlNota += "		  FROM TGFCAB c ";
								sqlNota += "		 WHERE c.nunota = {NUNOTA} ";
								sqlNota += "		 AND   c.codtipoper = 483 ";
								
						
						queryNota.setParam("NUNOTA", nuNota);
						queryNota.nativeSelect(sqlNota);
						
						while (queryNota.next()) { 
									                   
							int codEmp = queryNota.getInt("codemp");
							String serieNotaSaida = queryNota.getString("serienota"); 
							int codTipOper = queryNota.getInt("codtipoper");
							String codTipoVendaEntrada = queryNota.getString("codtipvenda");
							// In Oracle an empty string is null, so NVL(...,'') still yields null
							// when the function returns nothing. The approval check further down
							// treats null as nothing pending.
							String aprovacaoPendente = queryNota.getString("PENDENTE_APROVACAO");
							String statusNotaSaida = queryNota.getString("statusnota");
							// NF-e status read before confirmation. When it is null, a lot is
							// generated after the confirmation steps.
							String statusNfeSaida = queryNota.getString("statusnfe");
										
						    if (codTipOper != 483) { 
						        throw new Exception(" Esta TOP não esta configurada neste botão de ação [Saida Armazem Fio] - " + codTipOper); 
						    }
						    
						    // Only items with a lot (controle) take part in package collection.
						    String sqlItemNota = " SELECT i.sequencia, i.codprod, nvl(i.controle,'0') as controle, i.qtdneg, ";
						    		sqlItemNota += "			  NVL(i.AD_QTDVOLPARACOLETAR,0) QTDVOLPARACOLETAR, i.codlocalorig ";
						    		sqlItemNota += "		  FROM TGFITE i ";
						    		sqlItemNota += "		 WHERE i.nunota = {NUNOTA} ";
						    		sqlItemNota += "		   AND i.controle IS NOT NULL ";
						    queryItemNota.setParam("NUNOTA", nuNota);
						
						    queryItemNota.nativeSelect(sqlItemNota);
						    
						    
						    while (queryItemNota.next()) { 
						        
						    	
						        int sequencia = queryItemNota.getInt("sequencia");
						        int codProd = queryItemNota.getInt("codprod");
						        // Number of packages the user asked to collect. Zero switches the
						        // selection below to weight mode.
						        int qtdVolumesParaColetar = queryItemNota.getInt("QTDVOLPARACOLETAR");
						        String codLocalOrig = queryItemNota.getString("codlocalorig");
						        String nroLote = queryItemNota.getString("controle");
						        BigDecimal qtdNeg = queryItemNota.getBigDecimal("qtdneg");
						        // Each item overwrites the entry location. The value left for the
						        // entry items and movements is therefore the origin location of
						        // the last item read.
						        codLocalEntrada = queryItemNota.getInt("codlocalorig");
						        
						        // Looks for packages already linked to this note item.
						        String sqlNotaItemAvo = "	SELECT 	NUNOTA ";
						        	   sqlNotaItemAvo += "			FROM 	AD_TGFCABITEAVO ";
						        	   sqlNotaItemAvo += "			WHERE 	NUNOTA = {NUNOTA} ";
						        	   sqlNotaItemAvo += "				AND ITESEQ = {ITESEQ} ";
						        
							
								queryNotaItemAvo.setParam("NUNOTA", nuNota);
								queryNotaItemAvo.setParam("ITESEQ", sequencia);
						        queryNotaItemAvo.nativeSelect(sqlNotaItemAvo);
						        boolean possuiNotaItemAvo = false;
						        
						        while (queryNotaItemAvo.next()) {
						        	possuiNotaItemAvo= true;
						        };
						        
						        // Reports that the item was already collected. The collection
						        // below still runs for this item if mostraErro returns normally.
						        if (possuiNotaItemAvo) {
						        	contexto.mostraErro("Já foi realizado coleta para a nota: " + nuNota + " e sequencia: " + sequencia);
						        }

						        // A package is available when all of these hold: it has the item's
						        // product and lot; its current movement has status 1 and is in the
						        // note's company and the item's origin location; it has a net
						        // weight; and it has a movement on one of the origin notes linked
						        // to this item through TGFVAR. Results are ordered by weighing
						        // date, so older packages are taken first.
						        String sqlEstoque = " 	SELECT 	avo.id, avo.pesobruto, avo.pesoliq, avo.AD_DATAPESAGEM, avomov.codlocal, avomov.codlocend, avomov.sequencia ";
						        		sqlEstoque += "  		FROM 	TPRAVO avo, AD_TPRAVOMOV avomov ";
						        		sqlEstoque += " 		WHERE 	avo.id = avomov.id  ";
						        		sqlEstoque += "   			AND avo.ad_sequenciaatual = avomov.sequencia ";
						        		sqlEstoque += "   			AND avo.nrolote = {NROLOTE}";
						        		sqlEstoque += "   			AND avo.codprod = {CODPROD}  ";
						        		sqlEstoque += "   			AND avomov.codemp = {CODEMP} ";
						        		sqlEstoque += "   			AND avomov.codlocal = {CODLOCAL} ";
						        		sqlEstoque += "   			AND avo.pesoliq IS NOT NULL ";
						        		sqlEstoque += "   			AND avomov.idsta = 1 ";
						        		sqlEstoque += "				AND avomov.id IN( 	SELECT mov2.ID ";
						        		sqlEstoque += "									FROM   AD_TPRAVOMOV mov2 ";
						        		sqlEstoque += "									WHERE  mov2.nunota IN(	SELECT 	NUNOTAORIG ";
						        		sqlEstoque += "															FROM 	TGFVAR v ";
						        		sqlEstoque += "															WHERE   v.nunota = {NUNOTA} ";
						        		sqlEstoque += "																AND v.sequencia = {SEQUENCIA}))";
						        		sqlEstoque += "			ORDER BY AD_DATAPESAGEM ASC   ";
						        
						        
						        queryEmbalagemDisponivel.setParam("NROLOTE", nroLote);
						        queryEmbalagemDisponivel.setParam("CODPROD", codProd);
						        queryEmbalagemDisponivel.setParam("CODEMP", codEmp);
						        queryEmbalagemDisponivel.setParam("CODLOCAL", codLocalOrig);
						        queryEmbalagemDisponivel.setParam("NUNOTA", nuNota);
						        queryEmbalagemDisponivel.setParam("SEQUENCIA", sequencia);
						        
						        queryEmbalagemDisponivel.nativeSelect(sqlEstoque);
						        
						        // Starts at the negotiated quantity and drops by each taken
						        // package's net weight. It goes negative when the last package
						        // overshoots.
						        BigDecimal qtdRestante = qtdNeg;
						        BigDecimal qtdPesoLiquidoAssociado = BigDecimal.ZERO;
						        BigDecimal qtdPesoBrutoAssociado = BigDecimal.ZERO;
						        int qtdColetada = 0;
						        // Countdown used only in volume mode.
						        int qtdVolumesRestanteParaColetar = qtdVolumesParaColetar;
						        
						        // Each entry holds the package id, location, address and current
						        // movement sequence, which the inserts after selection need.
						        List<Object[]> listApontamentoVolumesAssociados = new ArrayList<>();
						        
						        // Associa embalagens pela quantidade de volumes informada ou, sem ela, até cobrir o peso negociado
						        while (queryEmbalagemDisponivel.next()) { 
						        	int idAvo = queryEmbalagemDisponivel.getInt("id");
						        	int sequenciaAtualEmbalagem = queryEmbalagemDisponivel.getInt("sequencia");
						        	BigDecimal pesoBruto = queryEmbalagemDisponivel.getBigDecimal("pesobruto");
						        	BigDecimal pesoLiquido = queryEmbalagemDisponivel.getBigDecimal("pesoliq");
						        	String codLocal = queryEmbalagemDisponivel.getString("codlocal");
						        	String codLocend = queryEmbalagemDisponivel.getString("codlocend");
						        	
									
						        	// Volume mode takes the first N packages regardless of weight.
						        	// Example: with 3 requested and 5 available, the three oldest
						        	// are taken and the loop breaks on the fourth row.
						        	if (qtdVolumesParaColetar > 0) {
						        		if (qtdVolumesRestanteParaColetar > 0) {
						        			
						        			Object[] objApontamento = new Object[4];
							        		objApontamento[0] = idAvo;
							        		objApontamento[1] = codLocal;
							        		objApontamento[2] = codLocend;
							        		objApontamento[3] = sequenciaAtualEmbalagem;
							        		listApontamentoVolumesAssociados.add(objApontamento);
							        	
							        		qtdRestante = qtdRestante.subtract(pesoLiquido);
								        	qtdPesoLiquidoAssociado = qtdPesoLiquidoAssociado.add(pesoLiquido);
								        	qtdPesoBrutoAssociado = qtdPesoBrutoAssociado.add(pesoBruto);
							        		qtdVolumesRestanteParaColetar--;
							        		qtdColetada++;
						        		}else {
						        			break;
						        		}
									}else
						        	if (qtdRestante.signum() > 0) {
						        		Object[] objApontamento = new Object[4];
						        		objApontamento[0] = idAvo;
						        		objApontamento[1] = codLocal;
						        		objApontamento[2] = codLocend;
						        		objApontamento[3] = sequenciaAtualEmbalagem;
						        		listApontamentoVolumesAssociados.add(objApontamento);
						        		
						        		qtdRestante = qtdRestante.subtract(pesoLiquido);
							        	qtdPesoLiquidoAssociado = qtdPesoLiquidoAssociado.add(pesoLiquido);
							        	qtdPesoBrutoAssociado = qtdPesoBrutoAssociado.add(pesoBruto);
							        	qtdColetada++;
						        	}else {
						        		break;
						        	}
						        }
						        
					        	// Totals are cut, not rounded, to two decimals, so 110.459 becomes
					        	// 110.45. qtdRestante keeps its full precision.
					        	qtdPesoLiquidoAssociado = qtdPesoLiquidoAssociado.setScale(2, BigDecimal.ROUND_DOWN);
					        	qtdPesoBrutoAssociado = qtdPesoBrutoAssociado.setScale(2, BigDecimal.ROUND_DOWN);
					        	
					        	// A shortfall is checked only in weight mode; in volume mode,
					        	// fewer packages than requested are accepted. If mostraErro
					        	// returns, a short item is skipped with no links, movements or
					        	// quantity updates.
					        	if (qtdRestante.signum() > 0 && qtdVolumesParaColetar <= 0) {
					        		contexto.mostraErro("O volume localizado no estoque para o item: " + codProd +" foi de: " +  qtdPesoLiquidoAssociado + " e o requerido era de: " + qtdNeg);
					        		continue;
					        	}
					        	
					        	// Reset before each item's inserts. The same status is reused
					        	// later for the entry-note movements.
					        	idStaParaAtualizar = "1";
					        	
					        	for (Object[] objApontamento: listApontamentoVolumesAssociados) {
					        		int idAvo = (Integer) objApontamento[0];
					        		String codLocal = (String) objApontamento[1];
					        		String codLocend = (String) objApontamento[2];
					        		int sequenciaAtualEmbalagem = (Integer) objApontamento[3];
					        		
					        		// Links the package to this note item. The existence checks
					        		// before and after collection read these rows.
					        		String sqlInsertTgfCabIteAvo = " INSERT INTO AD_TGFCABITEAVO(NUNOTA, ITESEQ, IDAVO) values (" + nuNota + ", " + sequencia + ", " + idAvo + ")  ";
					                EnviromentUtils.updateQueryConnection(sqlInsertTgfCabIteAvo);
											
					                // The new movement takes the sequence after the package's
					                // current one; for example, current 4 gives 5.
					                sequenciaAtualEmbalagem += 1;
					                
					                // New status-1 movement tied to this exit note and the note's
					                // company. It keeps the package's location and address.
					                String sqlInsertTprAvoMov = " INSERT INTO AD_TPRAVOMOV(ID, SEQUENCIA, IDSTA, DATAMOV, CODEMP, NUNOTA, CODLOCAL, CODLOCEND, USUARIOULTALTERACAO, DATAULTALTERACAO) values (" + idAvo +", " + sequenciaAtualEmbalagem + ", " + idStaParaAtualizar + ", sysdate "+", " + codEmp + ", " + nuNota + ", " + codLocal + ", " + codLocend + ", " + usuLogado + ", sysdate )";
					                EnviromentUtils.updateQueryConnection(sqlInsertTprAvoMov);
					        	}
			        	
								// Stores the associated net weight as the attended quantity on the
								// origin link. It can exceed the negotiated quantity, as in the
								// 110-for-100 case.
								String sqlUpdTgfVar = " UPDATE TGFVAR v SET v.qtdatendida = "+ qtdPesoLiquidoAssociado +" WHERE v.nunota = " + nuNota + " and v.sequencia = " + sequencia;
								EnviromentUtils.updateQueryConnection(sqlUpdTgfVar);
					        	
								// The item quantity becomes the associated net weight and its
								// total is recomputed. For example, 110.45 at unit value 2 gives
								// 220.90.
								String sqlUpdMov = " UPDATE TGFITE SET QTDNEG = "+ qtdPesoLiquidoAssociado +", VLRTOT = ROUND((VLRUNIT * "+ qtdPesoLiquidoAssociado +"),2) WHERE sequencia = " + sequencia + " AND nunota = " + nuNota;
								EnviromentUtils.updateQueryConnection(sqlUpdMov);
								
					        	mensagemColeta += "Sequência=" + sequencia + "[QtdVolumes: "+ qtdColetada +", Peso Bruto: "+qtdPesoBrutoAssociado+ ", Peso Líquido: "+qtdPesoLiquidoAssociado+"]; ";
				        
						    }
						    
						    
						    // Totals over every package linked to the note across all its items,
						    // including links written by earlier runs.
						    String sqlEstoqueNota = " 	SELECT 	COUNT(cia.IDAVO) TOTAL_VOLUMES, ";
						    sqlEstoqueNota += "					SUM(avo.pesobruto) PESO_BRUTO, ";
						    sqlEstoqueNota += "  				SUM(avo.pesoliq) PESO_LIQ ";
				        	sqlEstoqueNota += " 		FROM 	AD_TGFCABITEAVO cia, TPRAVO avo ";
				        	sqlEstoqueNota += " 		WHERE 	cia.nunota = {NUNOTA} ";
				        	sqlEstoqueNota += "  				AND cia.idavo = avo.id ";
						    
					        
					        
					        queryEstoqueNotaItemAvo.setParam("NUNOTA", nuNota);
					        queryEstoqueNotaItemAvo.nativeSelect(sqlEstoqueNota);
					        
					        // Zero until the aggregate row is read. That single row then replaces
					        // all three values.
					        int qtdVolumes = 0;
							BigDecimal pesoBrutoTotal = BigDecimal.ZERO;
							BigDecimal pesoLiquidoTotal = BigDecimal.ZERO;
									        
					        while (queryEstoqueNotaItemAvo.next()) {
					        	qtdVolumes = queryEstoqueNotaItemAvo.getInt("TOTAL_VOLUMES");
					        	pesoBrutoTotal = queryEstoqueNotaItemAvo.getBigDecimal("PESO_BRUTO");
					        	pesoLiquidoTotal = queryEstoqueNotaItemAvo.getBigDecimal("PESO_LIQ");
					        };
					        
					        // Sets the manual-weight flags, the volume count, volume type CAIXA
					        // and the package weight totals. VLRNOTA is recomputed as the rounded
					        // sum of quantity times unit value plus substitution value over the
					        // items, which by now carry the rewritten quantities.
					        String sqlUpdCab = " UPDATE TGFCAB c SET pesobrutomanual='S', pesoliquimanual='S', qtdvol = "+ qtdVolumes +" ,volume = 'CAIXA' ,pesobruto = " + pesoBrutoTotal + " ,peso= " + pesoLiquidoTotal + " ,VLRNOTA = ROUND((SELECT NVL(SUM((QTDNEG*VLRUNIT) + NVL(VLRSUBST,0)),0) FROM TGFITE i WHERE i.NUNOTA = c.NUNOTA),2) Where nunota = "+ nuNota;
					        EnviromentUtils.updateQueryConnection(sqlUpdCab);
					        
					        // The financial data is rebuilt from the updated values before the
					        // note is confirmed.
					        skwServicoProducao.refazerFinanceiro(nuNota.longValue());
							
							skwServicoProducao.confirmarNota(nuNota.longValue());
							
							// Matches an item only when a linked package's current sequence is a
							// status-1 movement tied to this note.
							String sqlNotaItemAvo = "	SELECT 	cia.NUNOTA, mov.id, mov.sequencia ";
							sqlNotaItemAvo += "  		FROM 	AD_TGFCABITEAVO cia, ";
							sqlNotaItemAvo += "  				TPRAVO avo, ";
							sqlNotaItemAvo += "  				AD_TPRAVOMOV mov  ";
							sqlNotaItemAvo += " 		WHERE 	cia.Nunota = mov.nunota ";
							sqlNotaItemAvo += "   			AND avo.id = mov.id ";
							sqlNotaItemAvo += "   			AND avo.ad_sequenciaatual = mov.sequencia ";
							sqlNotaItemAvo += "   			AND mov.idsta = 1 ";
							sqlNotaItemAvo += "   			AND avo.id = cia.idavo ";
							sqlNotaItemAvo += "   			AND cia.NUNOTA = {NUNOTA} ";
							sqlNotaItemAvo += "   			AND cia.ITESEQ = {ITESEQ} ";
							
							// Re-reads the lot items after confirmation. Each row also refreshes
							// the approval text and note status that the check below uses.
							String sqlItensSaida = " SELECT NVL(FU_EVENTO_COMERCIAL_TBM(c.nunota),'') as PENDENTE_APROVACAO, c.statusnota, c.nunota, c.codemp, i.sequencia, i.codprod, nvl(i.controle,'0') as controle, i.QTDVOL, i.qtdneg, i.vlrunit, c.tipmov, c.codtipoper, NVL(i.AD_QTDVOLPARACOLETAR,0) QTDVOLPARACOLETAR, i.codlocalorig, ROUND((i.vlrunit + (i.VLRSUBST/i.QTDNEG) + (i.VLRIPI/i.QTDNEG) ),2) VLRUNITALT ";
						    sqlItensSaida += "		  FROM TGFCAB c, TGFITE i  ";
							sqlItensSaida += "		 WHERE c.nunota = i.nunota ";
							sqlItensSaida += "		   AND i.controle IS NOT NULL ";
							sqlItensSaida += "		   AND c.nunota = " + nuNota;
							queryItensSaida.nativeSelect(sqlItensSaida);
							
							while (queryItensSaida.next()) {
								aprovacaoPendente = queryItensSaida.getString("PENDENTE_APROVACAO");
								statusNotaSaida = queryItensSaida.getString("statusnota");
								
								int sequencia = queryItensSaida.getInt("sequencia");
								
								queryNotaItemAvo.setParam("NUNOTA", nuNota);
								queryNotaItemAvo.setParam("ITESEQ", sequencia);
								queryNotaItemAvo.nativeSelect(sqlNotaItemAvo);
								boolean possuiNotaItemAvo = false;
								
								while (queryNotaItemAvo.next()) {
					        		possuiNotaItemAvo= true;
					        	};
					        	
								// An item with no matching package reports an error and asks the
								// user to run the action again.
								if (!possuiNotaItemAvo) {
									contexto.mostraErro("Não foi realizado coleta para a nota: " + nuNota + " e sequencia: " + sequencia + ". Tentar novamente Realizar a ação 'Saída Armazem Fio'");
								}
							};
							
							// statusNotaSaida and aprovacaoPendente hold the values of the last
							// row read above, or the header values if no row came back. A pending
							// approval aborts through the exception, which the catches raise again
							// for the user.
							if (!statusNotaSaida.equals("L")) {
							    if(aprovacaoPendente != null) {
									String msg = " Notas de Saída do Armazem [NúM. Único " + nuNota + "]" + ", pendente Aprovação pelo - " + aprovacaoPendente;
									mensagem.append(msg);
							        throw new Exception(msg); 
								} else {
									// Second confirmation attempt when the note is still not at
									// status L and no approval is pending.
									skwServicoProducao.confirmarNota(nuNota.longValue());
								}
							}
							
							// Uses the NF-e status captured before confirmation, not a fresh one.
							if (statusNfeSaida == null) {
								skwServicoProducao.gerarLote(nuNota.longValue());
							}
							
							// Reads the header again to get the NF-e status, number and key as
							// they stand after confirmation and lot generation.
							queryNotaSaida.setParam("NUNOTA", nuNota);
							
							String sqlNotaSaida = " SELECT c.codemp, c.nunota, c.numnota, c.serienota, c.chavenfe, c.statusnfe, c.statusnota, to_char(dtentsai,'dd/MM/yyyy') dtentsai ";
							sqlNotaSaida += "		  FROM TGFCAB c ";
							sqlNotaSaida += "		 WHERE c.nunota = {NUNOTA} ";
							queryNotaSaida.nativeSelect(sqlNotaSaida);
							
							while (queryNotaSaida.next()) {
								
								String statusNfe = queryNotaSaida.getString("statusnfe");
								Long codEmpSai = new Long(queryNotaSaida.getInt("codemp"));
								String numUnicoSaida = queryNotaSaida.getString("NUNOTA");
								String numNotaSaidaArmazem = queryNotaSaida.getString("NUMNOTA");
								String chaveNfeSaida = queryNotaSaida.getString("chavenfe");
								
								// For any status other than A, a numbered note has its number
								// voided as model 55 with the exit series, and a note with NUMNOTA
								// 0 is deleted. This branch creates no entry note, so
								// nuNotaEntFabrica stays empty.
								if (!statusNfe.equals("A")) {
									
									if (!"0".equals(numNotaSaidaArmazem)) {
										
										String modeloNotaSaida = "55";
										skwServicoProducao.gerarInutilizacaoDeNumeracaoNFE(codEmpSai, modeloNotaSaida, serieNotaSaida, new Long(numNotaSaidaArmazem), "Inutilizacao automatica processo entrada TBM Fortaleza");
										
									} else {
										
										skwServicoProducao.excluirNotas(new Long(numUnicoSaida));
										
									}
									
								} else {
									
									// Gets the latest change time of operation type 489 and of the
									// note's sale type. The entry header receives both, formatted.
									String sqlTipoNegociacao = " SELECT codtipvenda, ";
									sqlTipoNegociacao += "    			(	SELECT MAX(DHALTER) DHALTER ";
									sqlTipoNegociacao += "       			FROM tgftop ";
									sqlTipoNegociacao += "      			WHERE tgftop.codtipoper = {CODTOPENTRADA}) dhAlterTopEntrada, ";
									sqlTipoNegociacao += "    			(	SELECT MAX(dhalter) DHALTER ";
									sqlTipoNegociacao += "      			FROM tgftpv tpv ";
									sqlTipoNegociacao += "      			WHERE tpv.codtipvenda = {CODTIPVENDAENTRADA}) dhAlterTipVendaEntrada";
									sqlTipoNegociacao += "  		FROM (	SELECT 	codtipvenda, MAX(DHALTER) dhalter ";
									sqlTipoNegociacao += "       			FROM 	Tgftpv ";
									sqlTipoNegociacao += "      			GROUP BY codtipvenda) T ";
									sqlTipoNegociacao += " 		  WHERE codtipvenda = {CODTIPVENDA}  ";
									queryTipoNegociacao.setParam("CODTOPENTRADA", codTipoOperEntrada);
									queryTipoNegociacao.setParam("CODTIPVENDAENTRADA", codTipoVendaEntrada);
									queryTipoNegociacao.setParam("CODTIPVENDA", codTipoVendaEntrada);
									
									
									queryTipoNegociacao.nativeSelect(sqlTipoNegociacao);
									while (queryTipoNegociacao.next()) {
										dhTipOperEntrada = formatter2.format(queryTipoNegociacao.getDate("dhAlterTopEntrada"));
										dhTipoVendaEntrada = formatter2.format(queryTipoNegociacao.getDate("dhAlterTipVendaEntrada"));
									}
									String nuNotaRefCriada = "";
									String nuNotaRefOrigem = "";
									
									// Finds notes that already name this exit note as origin in
									// TGFVAR.
									String sqlConsultaChaveRef = " SELECT var.NUNOTA, var.NUNOTAORIG FROM TGFCAB cab, TGFVAR var WHERE var.NUNOTAORIG = cab.NUNOTA and cab.NUNOTA = {NUNOTA} ";
									queryConsultaChaveRef.setParam("NUNOTA", nuNota);
									
									queryConsultaChaveRef.nativeSelect(sqlConsultaChaveRef);
									while (queryConsultaChaveRef.next()) {
										nuNotaRefCriada = queryConsultaChaveRef.getString("NUNOTA");
										nuNotaRefOrigem = queryConsultaChaveRef.getString("NUNOTAORIG");
									}
									
									// Any such note means an entry already exists, so the run
									// stops with an exception instead of creating a second one.
									if (!"".equals(nuNotaRefCriada)) {
										mensagem.append("A Nota de Saida de remessa para armazem: " + nuNotaRefOrigem + " - " + chaveNfeSaida + ", já foi gerado no Número Único de Entrada " + nuNotaRefCriada);
									    throw new Exception("A Nota de Saida de remessa para Fábrica: " + nuNotaRefOrigem + " - " + chaveNfeSaida + ", já foi gerado no Número Único de Entrada " + nuNotaRefCriada); 
									}
									
									// Creates the entry header from the fixed entry codes, the
									// exit note's number, series and NF-e key, and the package
									// totals. The returned number keys every entry-note step
									// below.
									nuNotaEntFabrica = skwServicoCompras.saveCabecalhoNotaEntrada(null, numNotaSaidaArmazem , String.valueOf(codEmpEntrada), codTipoOperEntrada, dhTipOperEntrada, tipoMovimentoEntrada, codParcEntrada, codParcDestRet, codTipoVendaEntrada, dhTipoVendaEntrada, codCencusEntrada, codNatEntrada, serieNotaSaida, chaveNfeSaida, chaveNfeRef, new Long(qtdVolumes), pesoLiquidoTotal, pesoBrutoTotal, "", null,"");
									
								    queryItens.setParam("NUNOTA", nuNota);
								    // Copies every item of the exit note, including those without
								    // a lot. Each carries the quantity rewritten during
								    // collection.
								    String sqlItens  = " SELECT c.nunota, c.codemp, i.sequencia, i.codprod, nvl(i.controle,'0') as controle, i.QTDVOL, i.qtdneg, i.vlrunit, c.tipmov, c.codtipoper, NVL(i.AD_QTDVOLPARACOLETAR,0) QTDVOLPARACOLETAR, i.codlocalorig ";
								    	   sqlItens += "		  FROM TGFCAB c, TGFITE i ";
								    	   sqlItens += "		 WHERE c.nunota = i.nunota ";
								    	   sqlItens += "		   AND c.nunota = {NUNOTA} ";
								    queryItens.nativeSelect(sqlItens);
								    
								    while (queryItens.next()) {
								    	 BigDecimal qtdNegSaida = queryItens.getBigDecimal("qtdneg");
								    	 BigDecimal vltUnitLiq = queryItens.getBigDecimal("vlrunit");
								    	 int qtdVolIteSaida = queryItens.getInt("QTDVOL");
								    	 // The entry total is the exact product of unit value and
								    	 // quantity, with no rounding here.
								    	 BigDecimal vltTotLiqSaida = vltUnitLiq.multiply(qtdNegSaida);
						        	     int codProdutoSaida = queryItens.getInt("codprod");
						        	     int sequenciaOrig = queryItens.getInt("sequencia");
						        	     int nuNotaOrig =  queryItens.getInt("nunota");
						        	     
						        	     String nroLoteSaida = queryItens.getString("controle");
									     // Adds the entry item at the shared entry location and
									     // returns its sequence.
									     sequenciaNotaEntrada = skwServicoCompras.saveItensNota(codEmpEntrada, Integer.parseInt(nuNotaEntFabrica),  codProdutoSaida, qtdNegSaida, vltUnitLiq, vltTotLiqSaida, qtdVolIteSaida, codLocalEntrada, nroLoteSaida);
									    
									     int nuDocEntrada = 0;
									     
									     queryDocEntrada.setParam("NUNOTA", nuNotaEntFabrica);
									     queryDocEntrada.setParam("SEQUENCIA", sequenciaNotaEntrada);
									     String sqlDocEntrada = " SELECT i.nunota From TGFITE i WHERE i.nunota = {NUNOTA} and i.sequencia = {SEQUENCIA} ";
									     queryDocEntrada.nativeSelect(sqlDocEntrada);
									    
									     // For each entry item found, links it to its exit note
									     // and sequence with the same quantity.
									     while (queryDocEntrada.next()) {
									        nuDocEntrada = queryDocEntrada.getInt("nunota");
									        skwServicoCompras.saveCompraVendaVariosPedido(nuDocEntrada, sequenciaNotaEntrada, qtdNegSaida, nuNotaOrig, sequenciaOrig);
									    }
									}
								    
								    // The entry note is confirmed before its status is checked
								    // below.
								    skwServicoProducao.confirmarNota(Long.parseLong(nuNotaEntFabrica));
								    
								    String sqlNotaEntArmazem = " SELECT c.codemp codemp_ent, c.serienota serienota_ent, c.statusnfe statusnfe_ent, c.statusnota statusnota_ent, c.nunota nunota_ent  ";
								    sqlNotaEntArmazem += "		  FROM TGFCAB c ";
								    sqlNotaEntArmazem += "		 WHERE c.nunota = {NUNOTAENT} ";
								    queryNotaArmazem.setParam("NUNOTAENT", nuNotaEntFabrica);
								     
								    queryNotaArmazem.nativeSelect(sqlNotaEntArmazem);
								    boolean notaEntradaLiberada = false;
								    
								    while (queryNotaArmazem.next()) {
								    	
								    	String statusNotaEnt = queryNotaArmazem.getString("statusnota_ent");
								    	String nuNotaEnt = queryNotaArmazem.getString("nunota_ent");
								    	
								    	// A released entry note is reported and enables the
								    	// movements below. Any other status deletes the entry
								    	// note, and no movements are written.
								    	if(statusNotaEnt.equals("L")){
								    		notaEntradaLiberada = true;
											mensagem.append(" Notas de Entrada no Armazem [ Ent " + nuNotaEnt + " ]");
										} else {
											skwServicoProducao.excluirNotas(new Long(nuNotaEnt));
										}
								    }
								    
								    // When the entry note reached status L, packages whose current status-1 movement belongs to this
								    // note and its company get one more movement. It moves them to
								    // company codEmpEntrada and location codLocalEntrada, tied to
								    // the entry note, keeping their address.
								    String sqlNotaAvo = "	SELECT 	mov.id, mov.sequencia, mov.CODLOCEND";
								    sqlNotaAvo += "  		FROM 	AD_TGFCABITEAVO cia, ";
								    sqlNotaAvo += "  				TPRAVO avo, ";
								    sqlNotaAvo += "  				AD_TPRAVOMOV mov  ";
			        				sqlNotaAvo += " 		WHERE 	cia.Nunota = mov.nunota ";
			        				sqlNotaAvo += "   			AND avo.id = mov.id ";
	        						sqlNotaAvo += "   			AND avo.ad_sequenciaatual = mov.sequencia ";
        							sqlNotaAvo += "   			AND mov.idsta = 1 ";
    								sqlNotaAvo += "   			AND avo.id = cia.idavo ";
								    sqlNotaAvo += "   			AND cia.NUNOTA = " + nuNota;
								    sqlNotaAvo += "   			AND mov.CODEMP = " + codEmp;
			        				        
								    queryNotaItemAvoUpd.nativeSelect(sqlNotaAvo);
									
								    // The flag is tested first, so when the entry note was not
								    // released, the package query still runs but no row is read.
								    while (notaEntradaLiberada && queryNotaItemAvoUpd.next()) {
										
										int idAvo = queryNotaItemAvoUpd.getInt("id");
							       		int sequenciaatual = queryNotaItemAvoUpd.getInt("sequencia");
							       		int codLocEndAtual = queryNotaItemAvoUpd.getInt("CODLOCEND");
							       		
							       		// Next sequence after the package's current movement.
							       		int sequenciaAtualEmbalagem = sequenciaatual + 1;
										
										
										// Movement to company codEmpEntrada and location
										// codLocalEntrada. It keeps the package's address and
										// points at the entry note.
										String sqlInsertTprAvoMov = " INSERT INTO AD_TPRAVOMOV(ID, SEQUENCIA, IDSTA, DATAMOV, CODEMP, CODLOCEND, CODLOCAL, USUARIOULTALTERACAO, DATAULTALTERACAO, NUNOTA) values (" 
					              									+ idAvo + ", " 
			                										+ sequenciaAtualEmbalagem + ", " 
			                										+ idStaParaAtualizar + ", sysdate " 
			                										+	", " + codEmpEntrada + ", " 
			                										+ codLocEndAtual + ", " 
			                										+ codLocalEntrada + ", " 
			                										+ usuLogado + ", sysdate, " 
			                										+ nuNotaEntFabrica
			                										+ ")";
			                			EnviromentUtils.updateQueryConnection(sqlInsertTprAvoMov);
										
									}
								}
								
							}
							
						}
							
				} catch (Exception e) {
					// The message gathered so far is returned, and the exception is raised again.
					contexto.setMensagemRetorno(mensagem.toString());
					// The outer catch prints and raises the same exception again, so a failure
					// here is printed twice.
					e.printStackTrace();
					throw e;
				}
			}
			// Reached only when the loop ends without an exception. It adds the entry number,
			// which is empty when none was created, and the collection summary.
			mensagem.append(" Notas de Entrada do TBM [Entrada " + nuNotaEntFabrica + "]. ");
			mensagem.append(mensagemColeta);
			
		} catch (Exception e) {			
			e.printStackTrace();
			throw e;
		} finally {
			// Runs on success and on failure, and replaces whatever message the inner catch set
			// with the full text gathered so far.
			contexto.setMensagemRetorno(mensagem.toString());
			
			// Every executor taken from the context is closed here, including those that a failure
			// left unread.
			queryNota.close();
			queryNotaSaida.close();
			queryItens.close();
			queryTipoNegociacao.close();
			queryConsultaChaveRef.close();
			queryDocEntrada.close();
			queryNotaArmazem.close();
			queryItensSaida.close();
			queryNotaItemAvo.close();
			queryNotaItemAvoUpd.close();
			queryItemNota.close();
			queryItemEstoqueTerceiro.close();
			queryEmbalagemDisponivel.close();
			queryEstoqueNotaItemAvo.close();
		}

			
	}
	
}
