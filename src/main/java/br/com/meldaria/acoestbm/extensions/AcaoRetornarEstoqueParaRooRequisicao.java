/*
 * For each selected AD_REQCOLETADA row, moves the packages reserved for a lot through a
 * third-party production order (OP) and a chain of fiscal notes, then marks the requisition
 * concluded. doAction checks the requisition, its process, the third-party stock and the linked
 * packages before any write. It then reserves the packages, creates and launches the OP, issues
 * and confirms notes through the two services, writes package movements and note links as raw SQL
 * through EnviromentUtils, and allocates the quantity to open orders. Codes chosen from the lot's
 * first letter, the OP ids and the message text live in method locals shared by all rows. A
 * failure after the OP ids are known marks the row REJ; a later run that meets a REJ row undoes
 * that OP in the finally block and reopens the row.
 */
package br.com.meldaria.acoestbm.extensions;

import br.com.meldaria.acoestbm.services.SkwServicoCompras;
import br.com.meldaria.acoestbm.services.SkwServicoProducao;
import br.com.meldaria.acoestbm.util.EnviromentUtils;
import br.com.meldaria.extensions.actionbutton.AcaoRotinaJava;
import br.com.meldaria.extensions.actionbutton.ContextoAcao;
import br.com.meldaria.extensions.actionbutton.QueryExecutor;
import br.com.meldaria.extensions.actionbutton.Registro;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Action-button routine whose single method runs the whole flow; both service fields are rebuilt
 * from the given context at the start of every call.
 */
public class AcaoRetornarEstoqueParaRooRequisicao implements AcaoRotinaJava {
	
	/**
	 * Production-side service: OP launch, activity start and finish, note confirmation, remessa
	 * and lote generation, apontamento, undo calls and the printLogDebug timing marks.
	 */
	private SkwServicoProducao skwServicoProducao;
	/**
	 * Note-writing service, called here only for note headers, note items and links from a new
	 * note item to an origin note item (saveCompraVendaVariosPedido).
	 */
	private SkwServicoCompras skwServicoCompras;
	
	/**
	 * Rows are processed in order. The per-row catch rethrows, so the first failing requisition
	 * ends the loop: later rows are not touched, while earlier rows keep all their work.
	 */
	@Override
	public void doAction(ContextoAcao contexto) throws Exception {
		
		System.out.println("/*************** Inicio - AcaoRetornarEstoqueParaRooRequisicao *****************/ ");
		
		// tempoAnterior is the running mark for step timings: each printLogDebug call receives it
		// and its return value replaces it. tempoInicio stays fixed for the total logged after the
		// loop.
		long tempoAnterior = System.currentTimeMillis();
		long tempoInicio = System.currentTimeMillis();
		
		// Both services are built from this context before any query runs, and every later step
		// goes through them.
		skwServicoProducao = new SkwServicoProducao(contexto);
		skwServicoCompras = new SkwServicoCompras(contexto);
		
		// The logged user's text is placed unquoted into the INSERT and UPDATE statements below
		// (USUARIOULTALTERACAO, CODUSURETORNOMALHARIA).
		String usuLogado = contexto.getUsuarioLogado().toString();
		
    	// Text shown to the user: the success line with mensagemColeta, or the exception message
    	// on failure. The finally block writes it to the context in every case.
    	StringBuffer mensagem = new StringBuffer();	
    	
    	/*** Declaracao de variaveis*/
    	QueryExecutor queryRequisicao          = contexto.getQuery();
    	// Each SQL statement has its own executor, reused across rows by setting parameters and
    	// calling nativeSelect again. Every executor declared here is closed in the finally block.
    	QueryExecutor queryEmbalagemDisponivel = contexto.getQuery();
    	QueryExecutor queryItemProcessoProdutivo = contexto.getQuery();
    	QueryExecutor queryNotaItemAvo 		   = contexto.getQuery();
    	QueryExecutor queryPedidoRequisicao    = contexto.getQuery();
    	QueryExecutor queryAtividade		   = contexto.getQuery();
    	QueryExecutor queryIdProc			   = contexto.getQuery();
    	QueryExecutor queryRetornoPA		   = contexto.getQuery();
    	QueryExecutor queryItensServicoPA	   = contexto.getQuery();
    	QueryExecutor queryDadosNFPASaida	   = contexto.getQuery();
    	QueryExecutor queryDadosNFPASaidaTransferencia	   	 = contexto.getQuery();
    	QueryExecutor queryRetornoSimbolico					 = contexto.getQuery();
    	QueryExecutor queryRetornoSimbolicoRem				 = contexto.getQuery();
    	QueryExecutor queryRemessaServico					 = contexto.getQuery();
    	QueryExecutor queryRemessaServicoRem				 = contexto.getQuery();
    	QueryExecutor queryNotaParaCancelar 				 = contexto.getQuery();
    	QueryExecutor queryNotaParaExcluir 				 	 = contexto.getQuery();
    	QueryExecutor queryDeleteColeta						 = contexto.getQuery();
    	QueryExecutor queryNotaParaInutilizar				 = contexto.getQuery();
    	QueryExecutor queryEstoqueNotaItemAvo				 = contexto.getQuery();
    	QueryExecutor queryItensParaRetornoSimbolico		 = contexto.getQuery();
    	QueryExecutor queryVerificarNotasAprovadas		     = contexto.getQuery();
    	QueryExecutor queryItensParaRetornoSimbolicoRelacionados		 = contexto.getQuery();
    	QueryExecutor queryItemEstoqueDeTerceiro		 	 = contexto.getQuery();
    	QueryExecutor queryDadosNotaRemessaFortalezaParaRondonopolis		 = contexto.getQuery();
    	QueryExecutor queryIproc	 = contexto.getQuery();
    	QueryExecutor queryNotasExcluidas	 	 = contexto.getQuery();
    	
    	//define formato da data
		SimpleDateFormat formatter2 = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss");
		
    	// Status written into each new AD_TPRAVOMOV row: set to 2 for the reservation, 3 for the
    	// outbound transfer, and 1 for the inbound transfer and the final association.
    	String idStaParaAtualizar = "3";
    	// Grows over every processed row with the plant, process, OP and note numbers. It reaches
    	// the user only through the success message.
    	String mensagemColeta = "";
    	
    	// codParcTerceiro, codEmpresaNota, codEmpresaTrf, codPlp and codPrc live outside the row
    	// loop. Each row sets them from its entry company.
    	String codParcTerceiro = "";
    	int codEmpresaNota = 0;
    	int codEmpresaTrf = 0;
    	boolean aplicarFifo = false;
    	// Reset to null at the start of each row and filled once the OP is known. The outer catch
    	// undoes work only when both are non-null, and the finally block reuses them for a REJ
    	// row.
    	Long idiproc  = null;
    	Long idproc  = null;
    	// Entry company decoded in SQL from the lot's first letter; 3 and 9 are the only values
    	// with a setup.
    	int codEmpresaEntRoo = 0;
    	 // Taken from a row whose STATUS is REJ: its IDIPROCRETORNOMALHARIA and IDREQCOL. A later
    	 // REJ row overwrites an earlier one, so the finally block handles only the last one seen
    	 // in a run.
    	 int idprocExcluir = 0;
    	 BigDecimal idReqColExcluir = null;
    	 
    	String statusReq = "";
    	int codPrc = 0;
		int codPlp = 0;
    	// Declared outside the loop so the catch blocks and the closing UPDATE refer to the row
    	// that was being processed.
    	BigDecimal idReqCol = BigDecimal.ZERO;
    	
    	
		// The outer try catches the rethrown per-row exception and keeps its message. If the OP
		// ids were set, it marks the row REJ and calls the undo step. The finally block always
		// closes the executors and handles a REJ row.
		try {
			Registro[] linhas = contexto.getLinhas();
			
			for (Registro registro : linhas) {
				// Any exception in the row body is printed and rethrown as a new Exception that
				// keeps only the message text.
				try{
					
					/*** Declaracao de variaveis*/
					idReqCol = (BigDecimal) registro.getCampo("IDREQCOL");
					// Cleared per row so that a failure before the OP lookup leaves both null. The
					// outer catch then neither marks REJ nor undoes anything left over from a
					// previous row.
					idiproc = null;
					idproc = null;
					BigDecimal qtdPedido = BigDecimal.ZERO;
					List<Object[]> listApontamentoVolumesAssociados;
					
					// qtdColetada counts the packages found for this requisition. The totals add
					// weight and count over the rows of queryRequisicao.
					int qtdColetada = 0;
					int qtdVolumesTotal = 0;
			    	BigDecimal pesoBrutoTotal = BigDecimal.ZERO;
			    	BigDecimal pesoLiquidoTotal = BigDecimal.ZERO;
			    	
			    	/*** Consulta para capturar as informacoes da requisicao coletada*/
			    	String sqlRequisicao = " 	SELECT 	IDREQCOL, ";
			    		   sqlRequisicao += "	       	STATUS, ";
			    		   sqlRequisicao += "	       	CODPROD, ";
			    		   sqlRequisicao += "	       	TIPOREQ, ";
			    		   sqlRequisicao += "	       	p.CODPLP, ";
			    		   sqlRequisicao += "	       	p.codemp, ";	
			    		   sqlRequisicao += "	       	codlocalorigem, ";
			    		   sqlRequisicao += "	       	codlocaldestino, ";
			    		   sqlRequisicao += "	       	replace(replace(substr(LOTE,1,1),'T', 'P'), 'I', 'P')||substr(LOTE,2,20) as LOTE_PROPRIO, ";
			    		   sqlRequisicao += "	       	decode(substr(LOTE,1,1),'T', 3, 'I', 9) as EMPRESA_ENTRADA_ROO, ";
			    		   sqlRequisicao += "	       	LOTE, ";
			    		   sqlRequisicao += "	       	IDIPROCRETORNOMALHARIA, ";
			    		   // QTDNEG is the summed net weight of every package linked to the
			    		   // requisition through AD_AVOREQ, or 0 when none is linked. For example,
			    		   // packages of 25.40 and 24.60 give 50.00, the quantity the whole flow
			    		   // moves.
			    		   sqlRequisicao += "	       	NVL((SELECT SUM(avo.pesoliq) ";
			    		   sqlRequisicao += "	       	           FROM TPRAVO avo, AD_AVOREQ avoreq ";
			    		   sqlRequisicao += "	       	          WHERE avo.id = avoreq.idavo ";
			    		   sqlRequisicao += "	       	            AND avoreq.IDREQCOL = r.IDREQCOL), ";
			    		   sqlRequisicao += "	       	         0) QTDNEG, ";
			    		   // QTDPEDIDO sums the pending quantity of open TOP 2107 orders for the
			    		   // same product and company. It must cover QTDNEG, and the same view is
			    		   // read again at the end to spread QTDNEG over those orders.
			    		   sqlRequisicao += "	       	    NVL((	SELECT SUM(pa.QTD_PENDENTE) ";
			    		   sqlRequisicao += "			           	FROM vw_pedidos_abertos_tbm pa ";
			    		   sqlRequisicao += "			           WHERE pa.codprod = r.CODPROD ";
			    		   sqlRequisicao += "			             AND pa.codemp = p.codemp ";
			    		   sqlRequisicao += "			             AND codtipoper = 2107), ";
			    		   sqlRequisicao += "			          0) QTDPEDIDO, ";
			    		   // Mirror product of the requisition's product. It replaces the product
			    		   // on the packages and is the item of the inbound transfer note; a value
			    		   // of 0 triggers the 'Item espelho' message.
			    		   sqlRequisicao += "	         	(SELECT pro.ad_codprodespelhotransf ";
			    		   sqlRequisicao += "	       	       FROM TGFPRO pro ";
			    		   sqlRequisicao += "	       	      WHERE pro.codprod = r.CODPROD) CODPRODESPELHO ";
			    		   sqlRequisicao += "	  	   FROM AD_REQCOLETADA R, TPRPLP p ";
			    		   sqlRequisicao += "		  WHERE r.codplp = p.codplp ";
			    		   // The requisition must join a TPRPLP plant; if it does not, the query
			    		   // returns no row and nothing is done for it.
			    		   sqlRequisicao += "			AND IDREQCOL = {IDREQCOL} ";
			    		   queryRequisicao.setParam("IDREQCOL", idReqCol);
			    		   queryRequisicao.nativeSelect(sqlRequisicao);
			    		   
		    		   tempoAnterior = skwServicoProducao.printLogDebug(tempoAnterior, "Consulta para capturar as informações da requisição coletada"); 
			    		   
			    	/*** Inicio loop para avaliar as requisicoes coletadas */
			    	while (queryRequisicao.next()) {
			    		
			    		// codEmp is the plant's company. It is also the company of the inbound
			    		// transfer note and of the order-allocation notes.
			    		int codEmp 					  = queryRequisicao.getInt("codemp");
			    		int codProd 				  = queryRequisicao.getInt("codprod");
						int codLocalOrig 			  = queryRequisicao.getInt("codlocalorigem");
						int codLocalDest 			  = queryRequisicao.getInt("codlocaldestino");
						int codProdEspelho 			  = queryRequisicao.getInt("CODPRODESPELHO");
						String idiProcRetornoMalharia = queryRequisicao.getString("IDIPROCRETORNOMALHARIA");
						BigDecimal qtdNeg 		      = queryRequisicao.getBigDecimal("QTDNEG");
						// Stored in the variable declared for the row, so the order check and the
						// order allocation see the same value.
						qtdPedido 		  			  = queryRequisicao.getBigDecimal("QTDPEDIDO");
						String nroLote  		      = queryRequisicao.getString("LOTE");
						BigDecimal qtdPesoLiquidoAssociado = BigDecimal.ZERO;
						BigDecimal qtdPesoBrutoAssociado = BigDecimal.ZERO;
						codEmpresaEntRoo = queryRequisicao.getInt("EMPRESA_ENTRADA_ROO");
						// Status is read before the checks because a REJ row takes a separate
						// path.
						statusReq = queryRequisicao.getString("STATUS");
						
						
						qtdColetada = 0;
						listApontamentoVolumesAssociados = new ArrayList<Object[]>();
						
						// A REJ row, such as one the outer catch marks after a failed run, is not
						// reprocessed here. Its OP id and requisition id are kept for the finally
						// block, which undoes that OP and reopens the row.
						if(statusReq.equals("REJ")) {
							idprocExcluir = queryRequisicao.getInt("IDIPROCRETORNOMALHARIA");
							idReqColExcluir = idReqCol;
							continue;
						}
						
						//planta, processo produtivo e parceiro terceiro conforme a empresa de entrada
						if(codEmpresaEntRoo == 3) {	
							// Entry company 3 uses plant 3, process 302 and third party 2909;
							// company 9 uses plant 6, process 303 and third party 6149. The TOPs
							// and price tables chosen later follow the same company.
							codPlp = 3;		
							codPrc = 302;
							codEmpresaNota = 3;
							codEmpresaTrf  = 3;
							codParcTerceiro = "2909";
						} else if(codEmpresaEntRoo == 9) {
							codPlp = 6;
							codPrc = 303;
							codEmpresaNota = 9;
							codEmpresaTrf  = 9;
							codParcTerceiro = "6149";
							
						} else {
							// Unknown entry company: the partner is blanked so the empty-partner
							// check below also reports it.
							codParcTerceiro = "";
							contexto.mostraErro("Processo Produtivo de Terceiro não localizado para a empresa "+codEmp + " da requisição "+idReqCol);
						}
						
						
						
						// The checks below each pass a message naming the requisition to
						// mostraErro. They all come before the first write, which is the package
						// reservation.
						if(codPlp == 0) {
							contexto.mostraErro("Planta não localizada para a empresa "+codEmp + " da requisição "+idReqCol + ". Procurar o PCP");
						}
						// Pending order quantity must be at least the requested weight, compared
						// as doubles. For example, 40 pending against 50 requested is reported.
						if(qtdPedido.doubleValue() < qtdNeg.doubleValue()) {
							contexto.mostraErro("A quantidade de pedido de equisição em aberto é "+qtdPedido +" e a quantidade requisitada é de "+qtdNeg + " da requisição "+idReqCol + ". Procurar o PCP para inserir um novo pedido de requisição para ser atendido");
						}
						if(codProdEspelho == 0) {
							contexto.mostraErro("Item espelho não localizado na requisição "+idReqCol + ". Procurar o PCP ");
						}
						if(codLocalOrig == 0) {
							contexto.mostraErro("Local Origem não preenchido na requisição "+idReqCol);
						}
						if(codLocalDest == 0) {
							contexto.mostraErro("Local Destino não preenchido na requisição "+idReqCol);
						}
						// intValue truncates, so a linked weight below 1, for example 0.75, counts
						// as empty here.
						if(qtdNeg.intValue() == 0) {
							contexto.mostraErro("Qtd de Volumes não pode ser vazio "+codEmp + " da requisição "+idReqCol + ". Verificar na aba 'Volumes Requisição'");
						}
						if("".equals(codParcTerceiro)) {
							contexto.mostraErro("Não foi localizado Parceiro Terceiro para a empresa "+codEmp + " da requisição "+idReqCol);
						}
						
						// A filled IDIPROCRETORNOMALHARIA means a run has already recorded an OP
						// for this requisition, so the return is refused. Only the reopen step in
						// the finally block clears it.
						if(idiProcRetornoMalharia != null) {
							contexto.mostraErro("Não é possível retornar para Roo, pois já foi feito a ordem de produção: "+idiProcRetornoMalharia+" da requisição "+idReqCol);
						}
						
						//Verificar se a requisicao esta no processo produtivo
						String sqlItemProcessoProdutivo = "	SELECT 	CODPRODPA ";
							   // The product must appear as a finished product in TPRLPA for the
							   // newest version (MAX(IDPROC)) of the chosen process. The loop
							   // below only checks whether a row exists.
							   sqlItemProcessoProdutivo += "		FROM 	TPRLPA ";
							   sqlItemProcessoProdutivo += "		WHERE 	IDPROC IN (SELECT MAX(IDPROC) FROM TPRPRC WHERE CODPRC = {CODPRC}) ";
							   sqlItemProcessoProdutivo += "			AND CODPRODPA = {CODPRODPA} ";
						       
						queryItemProcessoProdutivo.setParam("CODPRODPA", codProd);
						queryItemProcessoProdutivo.setParam("CODPRC", codPrc);
						queryItemProcessoProdutivo.nativeSelect(sqlItemProcessoProdutivo);
						
						boolean possuiProcessoProdutivo = false;
						
						tempoAnterior = skwServicoProducao.printLogDebug(tempoAnterior, "Verificar se o produto está presente no processo produtivo 302 da requisição "+idReqCol); 
						while(queryItemProcessoProdutivo.next()) {
							possuiProcessoProdutivo = true;
							
						}
						if(!possuiProcessoProdutivo) {
							contexto.mostraErro("O Item dessa requisição não está no processo produtivo "+codPrc+ " da requisição"+idReqCol +". Procurar o PCP.");
						}
						
						//verifica a possibilidade de atender a requisicao com estoque de terceiro
						String  sqlItemEstoqueDeTerceiro = "	 	SELECT 	'X' ";
								// Requires an active third-party stock row (TIPO 'T') in company 1
								// for the partner, product and lot, holding at least QTDNEG. For
								// example, 50.00 in stock passes a request of 50.00, and 49.99
								// does not.
								sqlItemEstoqueDeTerceiro += "	  		FROM 	TGFEST ";
								sqlItemEstoqueDeTerceiro += "			WHERE 	ATIVO = 'S' ";
								sqlItemEstoqueDeTerceiro += "		    AND TIPO = 'T' ";
								sqlItemEstoqueDeTerceiro += "		    AND CODEMP = 1 ";
								sqlItemEstoqueDeTerceiro += "		    AND CODPARC = {CODPARCTERCEIRO} ";
								sqlItemEstoqueDeTerceiro += "		    AND CODPROD = {CODPROD}  ";
								sqlItemEstoqueDeTerceiro += "		    AND CONTROLE = {CONTROLE}  ";
								sqlItemEstoqueDeTerceiro += "	   		AND ESTOQUE >= {QTDNEG} ";
						queryItemEstoqueDeTerceiro.setParam("CODPROD", codProd);
						queryItemEstoqueDeTerceiro.setParam("CONTROLE", nroLote);
						queryItemEstoqueDeTerceiro.setParam("QTDNEG", qtdNeg);
						queryItemEstoqueDeTerceiro.setParam("CODPARCTERCEIRO", codParcTerceiro);
						queryItemEstoqueDeTerceiro.nativeSelect(sqlItemEstoqueDeTerceiro);
						
						boolean possuiEstoqueTerceiro = false;
						
						tempoAnterior = skwServicoProducao.printLogDebug(tempoAnterior, "Verificar se o lote não possui estoque em Fortaleza de Rondonópolis em Terceiro da requisição "+idReqCol); 
						while(queryItemEstoqueDeTerceiro.next()) {
							possuiEstoqueTerceiro = true;
							
						}
						if(!possuiEstoqueTerceiro) {
							contexto.mostraErro("O Item "+codProd+" do Lote "+nroLote+" não possui estoque em Fortaleza de Rondonópolis em Terceiro da requisição "+idReqCol+" Verificar com PCP. ");
						}
						
						//Verificar o estoque das embalagens associadas a requisicao
						String sqlEstoque =  " 	SELECT avo.id, ";
						       // Loads the requisition's packages whose current movement is in
						       // company codEmp with idsta 1 or 2, oldest weighing first.
						       sqlEstoque += "	  		       avo.pesobruto, ";
						       sqlEstoque += "	  		       avo.pesoliq, ";
						       sqlEstoque += "	  		       avo.AD_DATAPESAGEM, ";
						       sqlEstoque += "	  		       avomov.codlocal, ";
						       sqlEstoque += "	  		       avomov.codlocend, ";
						       sqlEstoque += "	  		       avomov.sequencia ";
						       sqlEstoque += "	  		  FROM TPRAVO avo, AD_AVOREQ avoreq, AD_TPRAVOMOV avomov ";
						       sqlEstoque += "	  		 WHERE avoreq.IDREQCOL = {IDREQCOL}";
						       sqlEstoque += "	  		   AND avo.id = avoreq.idavo ";
						       sqlEstoque += "	  		   AND avo.id = avomov.id ";
						       sqlEstoque += "	   		   AND avomov.codemp = {CODEMP}";
						       sqlEstoque += "	   		   AND avo.codprod = {CODPROD} ";
						       sqlEstoque += "	   		   AND avomov.idsta IN(1,2) ";
						       // Matching ad_sequenciaatual to the movement sequence keeps only
						       // each package's latest movement row; older history rows drop out.
						       sqlEstoque += "	  		   AND avo.ad_sequenciaatual = avomov.sequencia ";
						       sqlEstoque += "			ORDER BY AD_DATAPESAGEM ASC ";
					   
					   queryEmbalagemDisponivel.setParam("CODPROD", codProd);
					   queryEmbalagemDisponivel.setParam("CODEMP", codEmp);
					   queryEmbalagemDisponivel.setParam("IDREQCOL", idReqCol);	
					   queryEmbalagemDisponivel.nativeSelect(sqlEstoque);
					   
					  tempoAnterior = skwServicoProducao.printLogDebug(tempoAnterior, "Verificar se o estoque do Item / Lote"); 
					   
					   	
					   	//Alimento array com as embalagens disponiveis de acordo com a necessidade de volumes
					    while(queryEmbalagemDisponivel.next()) {
					    	
					    	
							// Each package's id, current sequence and location are kept, because
							// every later movement insert builds its sequence from this one.
							int idAvo					  = queryEmbalagemDisponivel.getInt("id");
							int sequenciaAtualEmbalagem   = queryEmbalagemDisponivel.getInt("sequencia");
							BigDecimal pesoBruto 	      = queryEmbalagemDisponivel.getBigDecimal("pesobruto");
							BigDecimal pesoLiquido 	  	  = queryEmbalagemDisponivel.getBigDecimal("pesoliq");
							String codLocal				  = queryEmbalagemDisponivel.getString("codlocal");	
							String codLocend			  = queryEmbalagemDisponivel.getString("codlocend");	
							
							
							// Slot order: 0 id, 1 codlocal, 2 codlocend, 3 current sequence. All
							// loops below cast the values back in this order.
							Object[] objApontamento = new Object[4];
							objApontamento[0] = idAvo;
							objApontamento[1] = codLocal;
							objApontamento[2] = codLocend;
							objApontamento[3] = sequenciaAtualEmbalagem;
							
							listApontamentoVolumesAssociados.add(objApontamento);
							
							
							// Sums the unrounded weights; rounding happens once, after the loop.
							qtdPesoLiquidoAssociado = qtdPesoLiquidoAssociado.add(pesoLiquido);
							qtdPesoBrutoAssociado   = qtdPesoBrutoAssociado.add(pesoBruto);
	
							
							qtdColetada++;
							
							
					    }

					    
					    //peso liquido coletado deve ser igual a quantidade requisitada, caso contrario nao deixa prosseguir
					    
					  	qtdPesoLiquidoAssociado = qtdPesoLiquidoAssociado.setScale(2, RoundingMode.DOWN);
						// Both sums are cut to two decimals toward zero, so 50.009 becomes 50.00.
						// This net value is the quantity on every PA note, the OP lot size and the
						// apontamento.
						qtdPesoBrutoAssociado   = qtdPesoBrutoAssociado.setScale(2, RoundingMode.DOWN);  
						
						
						// Running totals over the rows of queryRequisicao, fed from the rounded
						// sums.
						pesoBrutoTotal = pesoBrutoTotal.add(qtdPesoBrutoAssociado);
						pesoLiquidoTotal = pesoLiquidoTotal.add(qtdPesoLiquidoAssociado);
						qtdVolumesTotal += qtdColetada;
						
						
						// Both sides are truncated to whole numbers before comparing. So 50.00
						// against 50.90 passes, while 49.99 against 50.00 fails (49 versus 50).
						if (qtdPesoLiquidoAssociado.intValue() != qtdNeg.intValue()) {
		    	    		contexto.mostraErro("O volume localizado no estoque para o item: "+codProd + " foi de: "+qtdPesoLiquidoAssociado+" e o requerido era de: "+qtdNeg);
		    	    	}
						
						//reserva as embalagens coletadas
						for (Iterator iterator = listApontamentoVolumesAssociados.iterator(); iterator.hasNext();) {
							// Entries are cast back from the Object[] slots filled when the
							// packages were read.
							Object[] objApontamentoCol = (Object[]) iterator.next();
							int idAvo					  = (int) objApontamentoCol[0];
							String codLocal				  = (String) objApontamentoCol[1];
							String codLocend			  = (String) objApontamentoCol[2];
							int sequenciaAtualEmbalagem   = (int) objApontamentoCol[3];
							
							

							// Reservation: a new movement with status 2 at the package's next
							// sequence and its current location. For example, current sequence 7
							// gives row 8.
							idStaParaAtualizar = "2";
							sequenciaAtualEmbalagem++;
							
							// Values are joined into the statement text; codLocal and codLocend go
							// in unquoted, exactly as read.
							String sqlInsertTprAvoMov = " INSERT INTO AD_TPRAVOMOV(ID, SEQUENCIA, IDSTA, DATAMOV, CODEMP, CODLOCAL, CODLOCEND, USUARIOULTALTERACAO, DATAULTALTERACAO) values ("+idAvo+", "+sequenciaAtualEmbalagem+", "+idStaParaAtualizar+", sysdate "+", "+codEmp+", "+codLocal+", "+codLocend+", "+usuLogado+", sysdate )";
							
							// Runs the statement through EnviromentUtils directly, not through the
							// context's query executors.
							EnviromentUtils.updateQueryConnection(sqlInsertTprAvoMov);
						}
						
						
						
						tempoAnterior = skwServicoProducao.printLogDebug(tempoAnterior, "Update para reservar o estoque"); 

						
							// OP creation runs in this order: new launch, launch header, product
							// line with lot, NUMLOTE attribute, then IDPROC and TAMLOTE
							// attributes, then launch. IDPROC needs the process version read
							// below.
							String nulop = skwServicoProducao.criarNovoLancamentoOP(codProd);
							skwServicoProducao.criarLancamentoOP(nulop);
							skwServicoProducao.inserirProdutoOP(nulop, codProd, codPlp, nroLote);
							// Attributes are written to line sequence 1, the product line inserted
							// just above.
							String seqop = "1";
							skwServicoProducao.alterarAtributoProduto(nulop, seqop, "NUMLOTE", nroLote, String.valueOf(codProd), nroLote);
							
							// Process version whose id goes into the IDPROC attribute and is later
							// used to find the OP activity.
							String sqlidproc =  " SELECT MAX(IDPROC) IDPROC FROM TPRPRC WHERE CODPRC = {CODPRC} ";
							queryIdProc.setParam("CODPRC", codPrc);
							queryIdProc.nativeSelect(sqlidproc);
							
							while (queryIdProc.next()) {
								idproc = queryIdProc.getBigDecimal("IDPROC").longValue();
							}
							
							skwServicoProducao.alterarAtributoProduto(nulop, seqop, "IDPROC", idproc.toString(), String.valueOf(codProd), nroLote);
							// Lot size is the rounded net weight, for example 50.00.
							skwServicoProducao.alterarAtributoProduto(nulop, seqop, "TAMLOTE", qtdPesoLiquidoAssociado.toString(), String.valueOf(codProd), nroLote);
							skwServicoProducao.lancarOrdensDeProducao(nulop, codPlp, codProd);
							
							tempoAnterior = skwServicoProducao.printLogDebug(tempoAnterior, "1 - Gerar OP no processo produtivo"); 
							
							Long idiatv 	= null;
							Long idefx 		= null;
							
							
							 // Finds the activity of the launched OP: open ('A' or 'R') OPs of
							 // this plant and process version with a PA row for this product and
							 // lot. Rows come in idiproc order and the loop keeps the last, the
							 // highest OP id.
							 String sqlAtividade =  " SELECT 	iatv.idiproc, iatv.idefx, iatv.idiatv  ";
							    sqlAtividade 	+=   " 		FROM 	TPRIATV iatv, TPRATV atv, TPRIPROC iproc ";
							    sqlAtividade 	+=   " 		WHERE 	iatv.idefx = atv.idefx ";
							    sqlAtividade 	+=   "   		AND iproc.idiproc = iatv.idiproc ";
							    sqlAtividade 	+=   "  			AND EXISTS (	SELECT 	1 ";
							    sqlAtividade 	+=   "          					FROM 	TPRIPA IPA ";
							    sqlAtividade 	+=   "        					WHERE 	IPA.IDIPROC = iproc.IDIPROC ";
							    sqlAtividade 	+=   "          						AND IPA.NROLOTE = {NROLOTE} ";
							    sqlAtividade 	+=   "          						AND IPA.CODPRODPA = {CODPROD}) ";
							    sqlAtividade 	+=   "  			AND iproc.CODPLP = {CODPLP} ";
							    sqlAtividade 	+=   "   		AND iproc.STATUSPROC IN ('A', 'R') ";
							    sqlAtividade 	+=   "   		AND atv.idproc = {IDPROC} ";
							    sqlAtividade 	+=   " 		ORDER BY  iatv.idiproc ";
							    queryAtividade.setParam("IDPROC", idproc);
							    queryAtividade.setParam("CODPLP", codPlp);
							    queryAtividade.setParam("CODPROD", codProd);
							    queryAtividade.setParam("NROLOTE", nroLote);
							    queryAtividade.nativeSelect(sqlAtividade);
							    
							while (queryAtividade.next()) {
								idiproc = new Long(queryAtividade.getInt("idiproc"));
								idefx = new Long(queryAtividade.getInt("idefx"));
								idiatv = new Long(queryAtividade.getInt("idiatv"));
								
							}
							// The OP text is added before the activity check below, so it is
							// written even when no activity was found.
							mensagemColeta += ", Planta: "+codPlp+", Processo Produtivo: "+codPrc+", OP de Terceiro: "+idiproc;
							// With no activity row idiatv stays null, and mostraErro is called
							// before iniciarAtividade.
							if(idiatv == null) {
								contexto.mostraErro("Erro ao iniciar atividade, verificar no processo produtivo "+codPrc);
							} 
							
							// The activity is started first; the notes and the apontamento that
							// follow are all tied to this OP through idiproc and idiatv.
							skwServicoProducao.iniciarAtividade(idiatv);
							
							tempoAnterior = skwServicoProducao.printLogDebug(tempoAnterior, "2 - Iniciar atividade");
							
							//TOPs de retorno simbolico conforme a empresa da nota
							String codTipoOper = "";
							// Note company 3 uses symbolic-return TOP 411 and company 9 uses TOP
							// 419; the chosen code is used for the notes and for the lookup that
							// confirms them.
							String codTopEntradaRoo = "";
							if(codEmpresaNota == 3) {	
								codTipoOper = "411";
								codTopEntradaRoo = "330";
							} else if(codEmpresaNota == 9) {
								codTipoOper = "419";
								codTopEntradaRoo = "379";
							} else {
								contexto.mostraErro("TOP de retorno simbólico não configurada para a empresa "+codEmpresaNota);
							}
							
							// For each bill-of-materials item of the OP's activity flagged
							// ad_ret_simb_mat = 'S', returns the material, its control, an
							// optional return location and the latest DHALTER of the TOP. qtd_usar
							// = qtdmistura × qtdproduzir; for example 0.5 × 200 = 100.
							String sqlItensParaRetornoSimbolico =  " SELECT 	lmp.codprodmp, ";
							       sqlItensParaRetornoSimbolico += "         	lmp.controlemp, ";
							       sqlItensParaRetornoSimbolico += "         	lmp.AD_CODLOCALRETSIMB, ";
							       sqlItensParaRetornoSimbolico += " 			OBTEMCUSTO(lmp.codprodmp, 'S', "+codEmpresaNota+", 'N', 0, 'N', '', sysdate, 3) custo_medio, ";
							       sqlItensParaRetornoSimbolico += "         	(lmp.qtdmistura * ipa.qtdproduzir) qtd_usar,   ";
							       sqlItensParaRetornoSimbolico += "         	(SELECT MAX(DHALTER) DHALTER FROM tgftop WHERE tgftop.codtipoper = {CODTIPOPER}) DHALTER    ";
							       sqlItensParaRetornoSimbolico += " 	FROM 	TPRIATV iatv, TPRATV atv, TPRIPROC iproc, TPRLMP lmp, TPRIPA ipa ";
							       sqlItensParaRetornoSimbolico += "  	WHERE 	iatv.idefx = atv.idefx ";
							       sqlItensParaRetornoSimbolico += "  		AND iproc.idiproc = iatv.idiproc ";
							       sqlItensParaRetornoSimbolico += "   		AND ipa.idiproc = iproc.idiproc ";
							       sqlItensParaRetornoSimbolico += "   		AND ipa.codprodpa = lmp.codprodpa ";
							       sqlItensParaRetornoSimbolico += "   		AND EXISTS (	SELECT 	1 ";
							       sqlItensParaRetornoSimbolico += "          				FROM 	TPRIPA IPA ";
							       sqlItensParaRetornoSimbolico += "         					WHERE 	IPA.IDIPROC = iproc.IDIPROC ";
							       sqlItensParaRetornoSimbolico += "           					AND IPA.NROLOTE = {NROLOTE} ";
							       sqlItensParaRetornoSimbolico += "           					AND IPA.CODPRODPA = {CODPROD}) ";
							       sqlItensParaRetornoSimbolico += "   		AND iproc.CODPLP = {CODPLP} ";
							       sqlItensParaRetornoSimbolico += "   		AND iproc.STATUSPROC IN ('A', 'R') ";
							       sqlItensParaRetornoSimbolico += "   		AND iatv.idiproc = {IDIPROC} ";
							       sqlItensParaRetornoSimbolico += "   		AND lmp.idefx = iatv.idefx ";
							       sqlItensParaRetornoSimbolico += "   		AND lmp.codprodpa = {CODPROD} ";
							       sqlItensParaRetornoSimbolico += "   		AND lmp.ad_ret_simb_mat = 'S' ";
							       sqlItensParaRetornoSimbolico += " 		ORDER BY iatv.idiproc ";
							       queryItensParaRetornoSimbolico.setParam("IDIPROC", idiproc);
							       queryItensParaRetornoSimbolico.setParam("NROLOTE", nroLote);
							       queryItensParaRetornoSimbolico.setParam("CODPROD", codProd);
							       queryItensParaRetornoSimbolico.setParam("CODPLP", codPlp);
							       queryItensParaRetornoSimbolico.setParam("CODTIPOPER", codTipoOper);
							       queryItensParaRetornoSimbolico.nativeSelect(sqlItensParaRetornoSimbolico);
							 
							 boolean existeItemRetornoSimbolico = false;
							 // Each flagged material gets its own symbolic-return note, with its
							 // own link to an origin remessa item.
							 while (queryItensParaRetornoSimbolico.next()) {
								 existeItemRetornoSimbolico = true;
								 
								 Long codProdMP = new Long(queryItensParaRetornoSimbolico.getInt("codprodmp"));
								 String controleMp = queryItensParaRetornoSimbolico.getString("controlemp");
								 String codLocalRetSimb = queryItensParaRetornoSimbolico.getString("AD_CODLOCALRETSIMB");
								 BigDecimal qtdUsar  =  queryItensParaRetornoSimbolico.getBigDecimal("qtd_usar");
								 // Formatted as dd/MM/yyyy HH:mm:ss and passed to
								 // saveCabecalhoNota together with the TOP code.
								 String dhTipOper = formatter2.format(queryItensParaRetornoSimbolico.getDate("DHALTER"));
								 BigDecimal custoMedio  =  queryItensParaRetornoSimbolico.getBigDecimal("custo_medio");
								 
								 //CAB. NOTA ENTRADA PARA ROONDOPOLIS
								String numNota 				= "0";
								// Header values for the symbolic-return note: entry type E, the
								// third party as partner, destination partner 7, fixed sale type,
								// cost center, nature and series, and number 0.
								String tipoMovimento		= "E";
								
									String codParc 			= codParcTerceiro;
									String codParcDest 		= "7";
									String codTipVenda		= "1";
									String dhTipVenda		= "08/10/2003 09:46:52";
									String codCencus 		= "10216";
									String codNat	 		= "10203001";
									String serieNota 		= "1";
									
									
									// Looks for the third party's remessa notes (TOP 19, 323 or
									// 373, or flagged AD_LIBERADORETSIMB) that have an NF-e key
									// and enough unreceived balance of this material for qtd_usar,
									// newest first.
									String sqlItensParaRetornoSimbolicoRelacionados =  " SELECT 	cab.chavenfe, to_char(cab.dtNeg,'dd/MM/yyyy') data, cab.nunota, cab.numnota, cab.dtneg, ite.sequencia, ite.vlrunit, ite.controle ";
									sqlItensParaRetornoSimbolicoRelacionados +=  "  		FROM tgfcab cab, TGFITE ite ";
									sqlItensParaRetornoSimbolicoRelacionados +=  "   	WHERE CAB.nunota = ite.nunota ";
									sqlItensParaRetornoSimbolicoRelacionados +=  "     		AND (cab.codtipoper IN (19, 323, 373) or NVL(AD_LIBERADORETSIMB,'N') = 'S') ";
									sqlItensParaRetornoSimbolicoRelacionados +=  "     		AND cab.codparc = {CODPARCTERCEIRO} ";
									// Example: an item with qtdneg 500 and qtdentregue 420 has 80
									// left, so it qualifies only if qtd_usar is 80 or less.
									sqlItensParaRetornoSimbolicoRelacionados +=  "     		AND (ite.qtdneg - ite.qtdentregue) >= {QTDNECESSARIA} ";
									sqlItensParaRetornoSimbolicoRelacionados +=  "     		AND cab.chavenfe IS NOT NULL ";
									sqlItensParaRetornoSimbolicoRelacionados +=  "     		AND ite.codprod = {CODPROD} ";
									sqlItensParaRetornoSimbolicoRelacionados +=  "		ORDER BY cab.dtneg DESC ";
									queryItensParaRetornoSimbolicoRelacionados.setParam("CODPROD", codProdMP);
									queryItensParaRetornoSimbolicoRelacionados.setParam("QTDNECESSARIA", qtdUsar);
									queryItensParaRetornoSimbolicoRelacionados.setParam("CODPARCTERCEIRO", codParcTerceiro);
									queryItensParaRetornoSimbolicoRelacionados.nativeSelect(sqlItensParaRetornoSimbolicoRelacionados);
									
									String chaveNFERef = "";
									String nuNotaRemessaOrigem = "";
									String sequenciaNotaOrigem = "";
									String numNotaRemessaOrigem = "";
									BigDecimal vlrUnitNotaRemessaOrigem = BigDecimal.ZERO;
									String dataNotaRemessaOrigem   = "";
									String controleRemessaOrigem = "";
									
									// Each field is overwritten on every row. With newest-first
									// ordering, the values kept come from the last row read, which
									// is the oldest qualifying remessa.
									while (queryItensParaRetornoSimbolicoRelacionados.next()) {
										
										chaveNFERef = queryItensParaRetornoSimbolicoRelacionados.getString("chavenfe");
										nuNotaRemessaOrigem = queryItensParaRetornoSimbolicoRelacionados.getString("nunota");
										numNotaRemessaOrigem = queryItensParaRetornoSimbolicoRelacionados.getString("numnota");
										sequenciaNotaOrigem = queryItensParaRetornoSimbolicoRelacionados.getString("sequencia");
										dataNotaRemessaOrigem =  queryItensParaRetornoSimbolicoRelacionados.getString("data");
										controleRemessaOrigem = queryItensParaRetornoSimbolicoRelacionados.getString("controle");
										vlrUnitNotaRemessaOrigem = queryItensParaRetornoSimbolicoRelacionados.getBigDecimal("vlrunit");
										

									 }
									
									// The return note reuses the origin item's unit price; total =
									// price × qtd_usar, for example 3.20 × 100 = 320.00.
									BigDecimal vltUnitLiq   = vlrUnitNotaRemessaOrigem;
									
									// With no qualifying remessa the key stays empty and the price
									// stays 0; the two checks below report each case.
									if("".equals(chaveNFERef)) {
										contexto.mostraErro("Não foi localizado nota de remessa com saldo para o item: "+codProdMP);
									}
									
									if(vlrUnitNotaRemessaOrigem.compareTo(BigDecimal.ZERO) <= 0) {
										contexto.mostraErro("Não foi localizado valor unitario maior que zero para o item: "+codProdMP);
									}
									
									BigDecimal vltTotLiq = vltUnitLiq.multiply(qtdUsar);
									
									// The observation cites the origin note's number, date and
									// NF-e key. The same key is passed as the referenced key on
									// the header.
									String observacao =  "Ret.simb.merc.utiliz.proc.ind.rec atraves nfs.: Parte NF "+numNotaRemessaOrigem+" de "+dataNotaRemessaOrigem+
							                             "; ICMS DIFERIDO CONF. ART.688 DECRETO 24.569/97 - RICMS. A Chave de Acesso Nota Referenciada - "+chaveNFERef;

									// Header in company 1; the new nunota comes back as a string
									// and is parsed for the item and the link.
									String nuNotaRet = skwServicoCompras.saveCabecalhoNota(null,  numNota, "1",  codTipoOper, dhTipOper, 
															  tipoMovimento,  codParc, codParcDest, 
															  codTipVenda, dhTipVenda, codCencus, 
															  codNat ,serieNota, chaveNFERef, new Long(1), new BigDecimal("0.01"), new BigDecimal("0.01"), 
															  observacao, idiproc, "");
			
									tempoAnterior = skwServicoProducao.printLogDebug(tempoAnterior, "Incluindo Nota da TOP: "+codTipoOper);
									
									//ITE. NOTA
									int codLocal = 201001;
									// The item goes to location 201001 unless the bill of
									// materials gives AD_CODLOCALRETSIMB. It carries qtd_usar, one
									// piece, and the control of the origin remessa item.
									int qtdPeca = 1;
									
									
									if(codLocalRetSimb != null && !"".equals(codLocalRetSimb)) {
										codLocal = Integer.parseInt(codLocalRetSimb);
									}
									
									// Returns the new item's sequence, which is needed to link it
									// to the origin remessa item.
									String sequenciaNotaRet = skwServicoCompras.saveItensNota(1, Integer.parseInt(nuNotaRet), codProdMP.intValue(), qtdUsar, vltUnitLiq, vltTotLiq, qtdPeca, codLocal, controleRemessaOrigem);
									
									tempoAnterior = skwServicoProducao.printLogDebug(tempoAnterior, "Salvando itens Nota da TOP: "+codTipoOper);
									

									//COM. VAR. NOTA REMESSA
									skwServicoCompras.saveCompraVendaVariosPedido(Integer.parseInt(nuNotaRet), sequenciaNotaRet, qtdUsar, Integer.parseInt(nuNotaRemessaOrigem), Integer.parseInt(sequenciaNotaOrigem));
									
									// The link ties the new item to the origin remessa nunota and
									// sequence for the quantity qtd_usar.
									tempoAnterior = skwServicoProducao.printLogDebug(tempoAnterior, "Associando Nota da TOP: "+codTipoOper);

								 }
							 
							 // Checked after the loop: with no flagged material, no
							 // symbolic-return note exists for the OP and mostraErro is called.
							 if(!existeItemRetornoSimbolico) {
								 contexto.mostraErro("Não foi encontrado itens com a marcação 'Retorno Simbólico de Materiais' na lista de materiais do processo produtivo '302' do produto "+codProd);
							 }
							 
						
						// Selects this OP's company-1 notes of the symbolic-return TOP that are
						// not yet 'L', which are the notes just created, and processes them one by
						// one.
						String sqlRetornoSimbolico =  " 	SELECT 	nunota ";
					    	   sqlRetornoSimbolico +=  "  		FROM 	TGFCAB c ";
					    	   sqlRetornoSimbolico +=  " 		WHERE 	c.idiproc = {IDIPROC} ";
					    	   sqlRetornoSimbolico +=  "   			AND codemp = 1 ";
					    	   sqlRetornoSimbolico +=  "   			AND c.codtipoper = {CODTIPOPER}";
					    	   sqlRetornoSimbolico +=  "   			AND c.statusnota <> 'L' ";
					    	   queryRetornoSimbolico.setParam("IDIPROC", idiproc);
					    	   queryRetornoSimbolico.setParam("CODTIPOPER", codTipoOper);
					    	   queryRetornoSimbolico.nativeSelect(sqlRetornoSimbolico);
					    	   while (queryRetornoSimbolico.next()) {
					    		   Long nuNotaRetSimb = new Long(queryRetornoSimbolico.getInt("nunota"));
					    		   mensagemColeta += ", NF Retorno Simbólico(For para Roo): "+nuNotaRetSimb;
					    		   
					    		   // Confirmation comes first: the remessa lookup below only
					    		   // matches the note once its statusnota reads 'L'.
					    		   skwServicoProducao.confirmarNota(nuNotaRetSimb);
					    		   
					    		   tempoAnterior = skwServicoProducao.printLogDebug(tempoAnterior, "Confirmar Nota: "+nuNotaRetSimb); 
					    		   
					    		   
					    		   // Reads nurem of the confirmed note. A remessa is generated
					    		   // only while nurem is null or empty, so a note that already has
					    		   // one does not get a second.
					    		   String sqlRetornoSimbolicoRem =  " 	SELECT 	nurem ";
							    		 sqlRetornoSimbolicoRem +=  "  		FROM 	TGFCAB c ";
							    		 sqlRetornoSimbolicoRem +=  " 		WHERE 	c.NUNOTA = {NUNOTA} ";
							    		 sqlRetornoSimbolicoRem +=  " 			AND c.idiproc = {IDIPROC} ";
							    		 sqlRetornoSimbolicoRem +=  "   		AND codemp = 1 ";
							    		 sqlRetornoSimbolicoRem +=  "   		AND c.codtipoper = {CODTIPOPER} ";
							    		 sqlRetornoSimbolicoRem +=  "   		AND c.statusnota = 'L' ";
							    		 queryRetornoSimbolicoRem.setParam("NUNOTA", nuNotaRetSimb);
							    		 queryRetornoSimbolicoRem.setParam("CODTIPOPER", codTipoOper);
							    		 queryRetornoSimbolicoRem.setParam("IDIPROC", idiproc);
							    		 queryRetornoSimbolicoRem.nativeSelect(sqlRetornoSimbolicoRem);
							    		 while (queryRetornoSimbolicoRem.next()) {
							    			 
							    			 String nuNotaRem = queryRetornoSimbolicoRem.getString("nurem");
							    			 
							    			 //verifica se a nota foi gerada em outro output e evita duplicar a nota
							    			 if("".equals(nuNotaRem) || nuNotaRem == null) {
							    				 //GERAR REMESSA
							    				 skwServicoProducao.gerarNotaRemessa(nuNotaRetSimb);
							    			 }
							    		 }
							    		 
							    		 //GERAR LOTE
							    		 skwServicoProducao.gerarLote(nuNotaRetSimb);
							    		 
							    		 // gerarLote is called for each confirmed note, whether or
							    		 // not a remessa was generated just before.
							    		 tempoAnterior = skwServicoProducao.printLogDebug(tempoAnterior, "Gerar Lote: "+nuNotaRetSimb);
							    		 
							    		 // After confirmation the note's statusnfe must be 'A'
							    		 // (authorized, per the message). Any other value,
							    		 // including no row, is reported.
							    		 String sqlNoraRemessaFortaleza =  " SELECT c.statusnfe FROM TGFCAB c WHERE c.nunota = {NUNOTA} ";
							    		 queryDadosNotaRemessaFortalezaParaRondonopolis.setParam("NUNOTA", nuNotaRetSimb);
							    		 queryDadosNotaRemessaFortalezaParaRondonopolis.nativeSelect(sqlNoraRemessaFortaleza);
							    		 
							    		 String statusNfeRetSimb = "";
							    		 while (queryDadosNotaRemessaFortalezaParaRondonopolis.next()) {
							    			 statusNfeRetSimb = queryDadosNotaRemessaFortalezaParaRondonopolis.getString("statusnfe");
							    		 }
							    		 
							    		 if(!"A".equals(statusNfeRetSimb)) {
							    			 contexto.mostraErro("A Nota de Retorno Simbólico: "+nuNotaRetSimb +" de Fortaleza para Rondonópolis não está autorizada na SEFAZ. O processo foi abortado."+codEmpresaNota);
							    		 }
					    		   
					    	   }
					    	   
					    	   
					    	   // Values for the PA notes: the saída is type V with the third party
					    	   // as partner, and the entrada is type C with partner 7. TOP 2206 is
					    	   // fixed for the order-allocation notes.
					    	   String numNotaRet = "0";
					    	   String tipoMovimentoSaida = "V";
					    	   String tipoMovimentoEntrada = "C";
					    	   String codParcSaida = codParcTerceiro;
					    	   String codParcEntrada = "7";
					    	   String codParcDestRet = "0";
					    	   String codTipVendaRet = "1";
					    	   String codTipoOperEntrada = "";
					    	   String codTipoOperSaida = "";
					    	   String codTipoOperTransfSaida = "";
					    	   String codTipoOperTransfEntrada = "";
					    	   String codTipoOperAtendimentoRequisicao = "2206";
					    	   
					    	   // Entry company 3 picks TOPs 729, 332, 742 and 307; company 9 picks
					    	   // 735, 380, 702 and 335. In both cases the order is saída, entrada,
					    	   // transfer saída, transfer entrada.
					    	   if(codEmpresaEntRoo == 3) {
					    		   codTipoOperSaida = "729";
					    		   codTipoOperEntrada = "332";
					    		   codTipoOperTransfSaida = "742";
					    		   codTipoOperTransfEntrada = "307";
					    	   } else if(codEmpresaEntRoo == 9) {
					    		   codTipoOperSaida = "735";
					    		   codTipoOperEntrada = "380";
					    		   codTipoOperTransfSaida = "702";
					    		   codTipoOperTransfEntrada = "335";
					    	   } else {
					    		   contexto.mostraErro("TOP de Cobrança de Serviço não configurada para a empresa "+codEmpresaNota);
					    	   }
					    	   
					    	   String codTipoVendaEntrada = "353";
					    	   String codTipoVendaSaida = "135";
					    	   String codTipoVendaTransferencia = "137";
					    	   String codCencusEntrada = "10216";
					    	   String codCencusSaida = "10216";
					    	   String codNatEntrada = "20103004";
					    	   String codNatSaida = "20103004";
					    	   String serieNotaRet = "1";
					    	   String dhTipOperEntrada = "";
					    	   String dhTipOperSaida = "";
					    	   String dhTipOperTransfEntrada = "";
					    	   String dhTipOperTransfSaida = "";
					    	   String dhTipOperAtendimentoRequisicao = "";
					    	   String dhTipoVendaEntrada = "";
					    	   String dhTipoVendaSaida = "";
					    	   String dhTipoVendaTransferencia = "";
					    	   
							   // One query returns the activity's service product, three prices,
							   // and the latest DHALTER of each TOP and sale type used by the
							   // notes below.
							   String sqlRetornoPAFortaleza =  " SELECT lsp.codprodsp codprodservico, ";
							   	   // Each price calls SNK_GET_PRECO with the newest NUTAB of a
							   	   // price table that has an exception row for the product. With
							   	   // no such table the function receives -999999, and the outer
							   	   // NVL turns a null price into 0.
							   	   sqlRetornoPAFortaleza   +=  " 		NVL((SNK_GET_PRECO((SELECT NVL(MAX(M.NUTAB), -999999) ";
							      sqlRetornoPAFortaleza   +=  "                         FROM TGFTAB M, TGFEXC E ";
							      sqlRetornoPAFortaleza   +=  "                        WHERE E.NUTAB = M.NUTAB ";
							      
							      // Note company 3 reads PA price table 101 and company 9 reads
							      // table 105; the same split names the table in the price error
							      // below.
							      if(codEmpresaNota==3) {
							    		 sqlRetornoPAFortaleza   +=  "                      AND m.codtab = 101 ";
							    	 } else if(codEmpresaNota==9) {
							    		 sqlRetornoPAFortaleza   +=  "                      AND m.codtab = 105 ";
							    	 } else {
							    		 contexto.mostraErro("Não foi encontrado tabela de Serviço para a empresa "+codEmpresaNota);
							    	 }
							    	 
							      sqlRetornoPAFortaleza   +=  "                          AND E.CODPROD = {CODPROD}), ";
							      // The product code is joined into the text as the function's
							      // product argument, while the subquery uses the bound {CODPROD}.
							      sqlRetornoPAFortaleza   +=  "                       "+codProd+", ";
							      sqlRetornoPAFortaleza   +=  "                       sysdate)	 ";
							      sqlRetornoPAFortaleza   +=  "        ), ";
							      
							      sqlRetornoPAFortaleza   +=  "        0) TABELA_PRECO_PA, ";
							      
							      sqlRetornoPAFortaleza   +=  "    NVL((SNK_GET_PRECO((SELECT NVL(MAX(M.NUTAB), -999999) ";
							      sqlRetornoPAFortaleza   +=  "                         FROM TGFTAB M, TGFEXC E ";
							      sqlRetornoPAFortaleza   +=  "                        WHERE E.NUTAB = M.NUTAB ";
							    		 // Service price from table 102 for the activity's service
							    		 // product, keyed by lsp.codprodsp.
							    		 sqlRetornoPAFortaleza   +=  "                          AND m.codtab = 102 ";
								      sqlRetornoPAFortaleza   +=  "                          AND E.CODPROD = lsp.codprodsp), ";
								      sqlRetornoPAFortaleza   +=  "                       lsp.codprodsp, ";
								      sqlRetornoPAFortaleza   +=  "                       sysdate)		 ";
								      sqlRetornoPAFortaleza   +=  "        ), ";
								      
								      sqlRetornoPAFortaleza   +=  "        0) TABELA_PRECO_SERVICO, ";
							      
							      
							      sqlRetornoPAFortaleza   +=  " 		NVL((SNK_GET_PRECO((SELECT NVL(MAX(M.NUTAB), -999999) ";
							      sqlRetornoPAFortaleza   +=  "                         FROM TGFTAB M, TGFEXC E ";
							      sqlRetornoPAFortaleza   +=  "                        WHERE E.NUTAB = M.NUTAB ";
							    		 // Table 106 gives the price of the transfer back, read as
							    		 // TABELA_PRECO_PA_ROO_FOR.
							    		 sqlRetornoPAFortaleza   +=  "                          AND m.codtab = 106 ";
							    		 sqlRetornoPAFortaleza   +=  "                          AND E.CODPROD = {CODPROD}), ";
									      sqlRetornoPAFortaleza   +=  "                       "+codProd+", ";
									      sqlRetornoPAFortaleza   +=  "                       sysdate)	 ";
									      sqlRetornoPAFortaleza   +=  "        ), ";
									      
									      sqlRetornoPAFortaleza   +=  "        0) TABELA_PRECO_PA_ROO_FOR, ";
								      
								     
								      
								     // Latest DHALTER of each TOP and sale type, passed to the
								     // matching note header after formatting.
								     sqlRetornoPAFortaleza   +=  "    (SELECT MAX(DHALTER) DHALTER ";
								     sqlRetornoPAFortaleza   +=  "       FROM tgftop ";
								     sqlRetornoPAFortaleza   +=  "      WHERE tgftop.codtipoper = {CODTOPENTRADA}) dhAlterTopEntrada, ";
								     
								     sqlRetornoPAFortaleza   +=  "    (SELECT MAX(DHALTER) DHALTER ";
								     sqlRetornoPAFortaleza   +=  "       FROM tgftop ";
								     sqlRetornoPAFortaleza   +=  "      WHERE tgftop.codtipoper = {CODTOPSAIDA}) dhAlterTopSaida, ";
								     
								     sqlRetornoPAFortaleza   +=  "    (SELECT MAX(DHALTER) DHALTER ";
								     sqlRetornoPAFortaleza   +=  "       FROM tgftop ";
								     sqlRetornoPAFortaleza   +=  "      WHERE tgftop.codtipoper = {CODTOPTRANSFENTRADA}) dhAlterTopTransfEntrada, ";
								     
								     sqlRetornoPAFortaleza   +=  "    (SELECT MAX(DHALTER) DHALTER ";
								     sqlRetornoPAFortaleza   +=  "       FROM tgftop ";
								     sqlRetornoPAFortaleza   +=  "      WHERE tgftop.codtipoper = {CODTOPTRANSFSAIDA}) dhAlterTopTransfSaida, ";
								     
								     sqlRetornoPAFortaleza   +=  "    (SELECT MAX(DHALTER) DHALTER ";
								     sqlRetornoPAFortaleza   +=  "       FROM tgftop ";
								     sqlRetornoPAFortaleza   +=  "      WHERE tgftop.codtipoper = {CODTOPATENDIMENTOREQUISICAO}) dhAlterTopAtenRequi, ";
								     
								     sqlRetornoPAFortaleza   +=  "    (SELECT MAX(dhalter) DHALTER ";
								     sqlRetornoPAFortaleza   +=  "       FROM tgftpv tpv ";
								     sqlRetornoPAFortaleza   +=  "      WHERE tpv.codtipvenda = {CODTIPVENDASAIDA}) dhAlterTipVendaSaida, ";
								     
								     sqlRetornoPAFortaleza   +=  "    (SELECT MAX(dhalter) DHALTER ";
								     sqlRetornoPAFortaleza   +=  "       FROM tgftpv tpv ";
								     sqlRetornoPAFortaleza   +=  "      WHERE tpv.codtipvenda = {CODTIPVENDATRANSFERENCIA}) dhAlterTipVendaTransf, ";
								     
								     sqlRetornoPAFortaleza   +=  "    (SELECT MAX(dhalter) DHALTER ";
								     sqlRetornoPAFortaleza   +=  "       FROM tgftpv tpv ";
								     sqlRetornoPAFortaleza   +=  "      WHERE tpv.codtipvenda = {CODTIPVENDAENTRADA}) dhAlterTipVendaEntrada ";
								     
								     
								      sqlRetornoPAFortaleza   +=  "   FROM TPRLSP lsp, TPRIATV iatv, TPRATV atv, TPRIPA ipa ";
							      // The (+) outer joins keep the OP activity row even when TPRLSP
							      // holds no service product for it.
							      sqlRetornoPAFortaleza   +=  "  WHERE lsp.idefx (+) = iatv.idefx ";
							      sqlRetornoPAFortaleza   +=  "    AND iatv.idefx = atv.idefx ";
							      sqlRetornoPAFortaleza   +=  "    AND iatv.idiproc = {IDIPROC} ";
							      sqlRetornoPAFortaleza   +=  "    AND ipa.idiproc = iatv.idiproc ";
							      sqlRetornoPAFortaleza   +=  "    AND ipa.codprodpa = {CODPROD} ";
							      sqlRetornoPAFortaleza   +=  "   AND lsp.codprodpa (+) = ipa.codprodpa ";
							      queryRetornoPA.setParam("CODPROD", codProd);
							      queryRetornoPA.setParam("IDIPROC", idiproc);
							      
							      queryRetornoPA.setParam("CODTOPENTRADA", codTipoOperEntrada);
							      queryRetornoPA.setParam("CODTOPSAIDA", codTipoOperSaida);
							      queryRetornoPA.setParam("CODTOPTRANSFENTRADA", codTipoOperTransfEntrada);
							      queryRetornoPA.setParam("CODTOPTRANSFSAIDA", codTipoOperTransfSaida);
							      queryRetornoPA.setParam("CODTOPATENDIMENTOREQUISICAO", codTipoOperAtendimentoRequisicao);
							      
							      queryRetornoPA.setParam("CODTIPVENDAENTRADA", codTipoVendaEntrada);
							      queryRetornoPA.setParam("CODTIPVENDASAIDA", codTipoVendaSaida);
							      queryRetornoPA.setParam("CODTIPVENDATRANSFERENCIA", codTipoVendaTransferencia);

							      
							      // The assembled statement is printed to stdout before it runs.
							      System.out.println(sqlRetornoPAFortaleza);
							      queryRetornoPA.nativeSelect(sqlRetornoPAFortaleza);
							      
							      // Stays 0 when the query returns no row, and the check below
							      // reports that.
							      int codProdServico = 0;
							      BigDecimal vltUnitLiqEntrada 	 = BigDecimal.ZERO;
							      BigDecimal vltUnitLiqSaida 	 	 = BigDecimal.ZERO;
							      BigDecimal vltUnitLiqSaidaRooParaFor 	 	 = BigDecimal.ZERO;
							      
							      
							    
							      // If several rows come back, for example with more than one
							      // service product, the last row read sets every value.
							      while (queryRetornoPA.next()) {
							    	  dhTipOperEntrada = formatter2.format(queryRetornoPA.getDate("dhAlterTopEntrada"));
						    		  dhTipOperSaida = formatter2.format(queryRetornoPA.getDate("dhAlterTopSaida"));
						    		  dhTipOperTransfEntrada = formatter2.format(queryRetornoPA.getDate("dhAlterTopTransfEntrada"));
						    		  dhTipOperTransfSaida = formatter2.format(queryRetornoPA.getDate("dhAlterTopTransfSaida"));
						    		  dhTipOperAtendimentoRequisicao = formatter2.format(queryRetornoPA.getDate("dhAlterTopAtenRequi"));
						    		  
						    		  dhTipoVendaEntrada = formatter2.format(queryRetornoPA.getDate("dhAlterTipVendaEntrada"));
						    		  dhTipoVendaTransferencia = formatter2.format(queryRetornoPA.getDate("dhAlterTipVendaTransf"));
						    		  dhTipoVendaSaida = formatter2.format(queryRetornoPA.getDate("dhAlterTipVendaSaida"));
						    		  
							    	  // The PA price feeds both the PA saída and the entrada
							    	  // service note; the table 106 price feeds both transfer
							    	  // notes.
							    	  vltUnitLiqSaida = queryRetornoPA.getBigDecimal("TABELA_PRECO_PA");
							    	  vltUnitLiqSaidaRooParaFor = queryRetornoPA.getBigDecimal("TABELA_PRECO_PA_ROO_FOR");
							    	  codProdServico = queryRetornoPA.getInt("codprodservico");
							    	  
						    		  dhTipOperEntrada = formatter2.format(queryRetornoPA.getDate("dhAlterTopEntrada"));
							      }
							      
							      if(codProdServico == 0) {
							    	  contexto.mostraErro("O produto de serviço "+codProdEspelho+", não foi encontrado no processo produtivo "+codPrc);
							      }
							      
							      // Any note company other than 3 is named as table 105 in the
							      // message.
							      String codTab = "";
							      if(codEmpresaNota == 3) {
							    	  codTab = "101"; 
							      } else {
							    	  codTab = "105";
							      }
							      // A price of 0 (no table) or below stops here, before any PA
							      // note is issued.
							      if(vltUnitLiqSaida.doubleValue() <= 0) {
							    	  contexto.mostraErro("O produto "+codProd+" não foi localizado tabela de preço("+codTab+") para gerar a nota de retorno de Fortaleza para Rondonópolis."+codEmpresaNota);
							      }
							      if(vltUnitLiqSaidaRooParaFor.doubleValue() <= 0) {
							    	  contexto.mostraErro("O produto "+codProd+" não foi localizado tabela de preço(106) para gerar a nota de retorno de Rondonópolis para Fortaleza."+codEmpresaNota);
							      }
							      
							      
							      
							    // CAB. NF SAIDA
								     String nuNotaRetSaidaForParaRooPA = skwServicoCompras.saveCabecalhoNota(null,  numNotaRet, "1",  codTipoOperSaida, dhTipOperSaida, 
								    		 tipoMovimentoSaida,  codParcSaida, codParcDestRet, 
								    		 codTipoVendaSaida, dhTipoVendaSaida, codCencusSaida, 
								    		 codNatSaida ,serieNotaRet, "", new Long(1), new BigDecimal("0.01"), new BigDecimal("0.01"), 
								    		 "", idiproc, "");
								    
								     // The saída header above is in company 1 with number 0, the
								     // third party as partner and no referenced key; its nunota is
								     // used for the item and the confirmation.
								     tempoAnterior = skwServicoProducao.printLogDebug(tempoAnterior, "Gerar Cabeçalho Nota da TOP: "+codTipoOperSaida);
								     
								int codLocalSaida = new Long(codLocalOrig).intValue();
								int qtdPecaSaida = 1;
								// Total = PA price × rounded net weight, for example 12.50 × 50.00
								// = 625.00.
								BigDecimal vltTotLiqSaida = vltUnitLiqSaida.multiply(qtdPesoLiquidoAssociado);
								
								// The item is the PA product and lot, taken from the requisition's
								// origin location as one piece.
								skwServicoCompras.saveItensNota(1, Integer.parseInt(nuNotaRetSaidaForParaRooPA), codProd, qtdPesoLiquidoAssociado, vltUnitLiqSaida, vltTotLiqSaida, qtdPecaSaida, codLocalSaida, nroLote);
								
								tempoAnterior = skwServicoProducao.printLogDebug(tempoAnterior, "Gerar Itens Nota da TOP: "+codTipoOperSaida);
								
								//Confirmar Nota
								skwServicoProducao.confirmarNota(new Long(nuNotaRetSaidaForParaRooPA));
								
								tempoAnterior = skwServicoProducao.printLogDebug(tempoAnterior, "Confirmar Nota: "+nuNotaRetSaidaForParaRooPA);
								// Only this saída note, not the company-1 remessa pass further on,
								// is added here to the message.
								mensagemColeta += ", NF Saida PA(Fio)(For para Roo): "+nuNotaRetSaidaForParaRooPA;
								
								// Reads the confirmed saída's NUMNOTA, NF-e key and status. The
								// number and key become the number and referenced key of the
								// entrada note, so this read has to follow confirmation.
								String sqlNotaPAFortaleza =  " SELECT c.NUMNOTA, c.chavenfe, c.statusnfe FROM TGFCAB c WHERE c.nunota = {NUNOTA} ";
								queryDadosNFPASaida.setParam("NUNOTA", nuNotaRetSaidaForParaRooPA);
								queryDadosNFPASaida.nativeSelect(sqlNotaPAFortaleza);
								
								String chaveNFSaida = "";	
								String numNotaSaida = "";
								String statusNfe = "";
								
								while (queryDadosNFPASaida.next()) {
									chaveNFSaida = queryDadosNFPASaida.getString("chavenfe");
									numNotaSaida = queryDadosNFPASaida.getString("NUMNOTA");
									statusNfe = queryDadosNFPASaida.getString("statusnfe");
								}
								
								// The saída must be authorized ('A') before the matching entrada
								// is created.
								if(!"A".equals(statusNfe)) {
									contexto.mostraErro("A Nota de Saída: "+nuNotaRetSaidaForParaRooPA+" de Fortaleza para Rondonópolis não está autorizada na SEFAZ. O processo foi abortado."+codEmpresaNota);
								}
								
								// CAB. NF ENTRADA
								String nuNotaRetEntradaRooDeForPA = skwServicoCompras.saveCabecalhoNota(null,  numNotaSaida, String.valueOf(codEmpresaNota),  codTipoOperEntrada, dhTipOperEntrada, 
										tipoMovimentoEntrada,  codParcEntrada, codParcDestRet, 
										codTipoVendaEntrada, dhTipoVendaEntrada, codCencusEntrada, 
										codNatEntrada ,serieNotaRet, chaveNFSaida, new Long(1), new BigDecimal("0.01"), new BigDecimal("0.01"), 
										"", idiproc, "");
								
								// The entrada header above is in the note company with partner 7,
								// and it reuses the saída's number and key.
								tempoAnterior = skwServicoProducao.printLogDebug(tempoAnterior, "Gerar Cabeçalho Nota da TOP: "+codTipoOperEntrada);
								
								// ITE. NF ENTRADA
								int codLocalEntrada = new Long(codLocalOrig).intValue();
								// The entrada item also uses the requisition's origin location and
								// one piece.
								int qtdPecaEntrada = 1;
								
								// The entrada uses the PA price, so both notes carry the same
								// total, for example 625.00.
								vltUnitLiqEntrada = vltUnitLiqSaida;
								BigDecimal vltTotLiqEntrada = vltUnitLiqEntrada.multiply(qtdPesoLiquidoAssociado);
								
								// The entrada item is the service product, not the PA, with the
								// same quantity and lot.
								skwServicoCompras.saveItensNota(codEmpresaNota, Integer.parseInt(nuNotaRetEntradaRooDeForPA), codProdServico, qtdPesoLiquidoAssociado, vltUnitLiqEntrada, vltTotLiqEntrada, qtdPecaEntrada, codLocalEntrada, nroLote);
								
								tempoAnterior = skwServicoProducao.printLogDebug(tempoAnterior, "Gerar Itens Nota da TOP: "+codTipoOperEntrada);
									
									//Confirmar Nota
									skwServicoProducao.confirmarNota(new Long(nuNotaRetEntradaRooDeForPA));
										    	    
								    tempoAnterior = skwServicoProducao.printLogDebug(tempoAnterior, "Confirmar Nota: "+nuNotaRetEntradaRooDeForPA);
								    mensagemColeta += ", NF Entrada Serviço(Em Roo de For): "+nuNotaRetEntradaRooDeForPA;
								
								
								// The apontamento counts the whole rounded net weight as good and
								// nothing as rejected.
								BigDecimal qtdBoa = qtdPesoLiquidoAssociado;
								BigDecimal qtdRuim = BigDecimal.ZERO;
								
								// Creates the PA apontamento on the started activity; its nuapo is
								// needed for the confirmation and is written into TPRROPE later.
								String nuApo = skwServicoProducao.criarApontamento(idiatv, new Long(codProd), nroLote, qtdBoa, qtdRuim, null);
								
								tempoAnterior = skwServicoProducao.printLogDebug(tempoAnterior, "3 - Apontar PA ");

								skwServicoProducao.confirmarApontamentoPA(new Long(nuApo), idiatv, false, false, true, true, true, true);
								
								tempoAnterior = skwServicoProducao.printLogDebug(tempoAnterior, "4 - Confirmar Apontamento ");
								
								//atualiza o local de origem dos itens da TOP 1401 da OP
								String sqlUpdTgfCabNP = " 	UPDATE 	TGFITE i ";
									   // Sets the origin location of this product's items on the
									   // OP's TOP 1401 notes to the requisition's origin location;
									   // all values are joined into the statement text.
									   sqlUpdTgfCabNP += "			SET 	i.codlocalorig = "+codLocalOrig;
									   sqlUpdTgfCabNP += " 		WHERE 	i.codprod = "+codProd;
									   sqlUpdTgfCabNP += "  			AND i.nunota IN( 	SELECT 	c.NUNOTA  ";
									   sqlUpdTgfCabNP += " 								FROM 	TGFCAB c";
									   sqlUpdTgfCabNP += " 								WHERE 	c.idiproc = "+idiproc;
									   sqlUpdTgfCabNP += " 									AND c.codtipoper = 1401)";
									   
								EnviromentUtils.updateQueryConnection(sqlUpdTgfCabNP);
								tempoAnterior = skwServicoProducao.printLogDebug(tempoAnterior, "Atualizar o TGFITE dos itens da TOP 1401 da OP ");
								
								
								// Same confirm, remessa and lote pattern as the symbolic return,
								// applied to this OP's company-1 notes of the PA saída TOP that
								// are not yet 'L'.
								String sqlRemessaServico =  " 	SELECT 	nunota ";
							    	   sqlRemessaServico +=  "  		FROM 	TGFCAB c ";
							    	   sqlRemessaServico +=  " 			WHERE 	c.idiproc = {IDIPROC} ";
							    	   sqlRemessaServico +=  "   			AND codemp = 1 ";
							    	   sqlRemessaServico +=  "   			AND c.codtipoper = {CODTIPOPER} ";
							    	   sqlRemessaServico +=  "   			AND c.statusnota <> 'L' ";
							    	   queryRemessaServico.setParam("IDIPROC", idiproc);
							    	   queryRemessaServico.setParam("CODTIPOPER", codTipoOperSaida);
							    	   queryRemessaServico.nativeSelect(sqlRemessaServico);
							    	   
							    	   while (queryRemessaServico.next()) {
							    		   Long nuNotaRemServ = new Long(queryRemessaServico.getInt("nunota"));
							    		   mensagemColeta += ", NF Remessa Serviço(For para Roo): "+nuNotaRemServ;
							    		   
							    		   skwServicoProducao.confirmarNota(nuNotaRemServ);
							    		   
							    		   tempoAnterior = skwServicoProducao.printLogDebug(tempoAnterior, "Confirmar Nota: "+nuNotaRemServ);
							    		   
							    		   String sqlRetornoServicoRem =  " SELECT 	nurem ";
							    		   		  sqlRetornoServicoRem +=  "  		FROM 	TGFCAB c ";
							    		   		  sqlRetornoServicoRem +=  " 		WHERE 	c.NUNOTA = {NUNOTA} ";
							    		   		  sqlRetornoServicoRem +=  " 			AND c.idiproc = {IDIPROC} ";
							    		   		  sqlRetornoServicoRem +=  "   			AND codemp = 1 ";
							    		   		  sqlRetornoServicoRem +=  "   			AND c.codtipoper = {CODTIPOPER} ";
							    		   		  sqlRetornoServicoRem +=  "   			AND c.statusnota = 'L' ";
							    		   		  queryRemessaServicoRem.setParam("NUNOTA", nuNotaRemServ);
							    		   		  queryRemessaServicoRem.setParam("CODTIPOPER", codTipoOperSaida);
							    		   		  queryRemessaServicoRem.setParam("IDIPROC", idiproc);
							    		   		  queryRemessaServicoRem.nativeSelect(sqlRetornoServicoRem);
							    		   		  while (queryRemessaServicoRem.next()) {
							    		   			  
							    		   			  // A remessa is generated only while nurem is null or
							    		   			  // empty, so a note that already has one is not
							    		   			  // duplicated.
							    		   			  String nuNotaRem = queryRemessaServicoRem.getString("nurem");
							    		   			  
							    		   			  //verifica se a nota foi gerada em outro output e evita duplicar a nota
							    		   			  if("".equals(nuNotaRem) || nuNotaRem == null) {
							    		   				  //GERAR REMESSA
							    		   				  skwServicoProducao.gerarNotaRemessa(nuNotaRemServ);
							    		   				  
							    		   				  tempoAnterior = skwServicoProducao.printLogDebug(tempoAnterior, "Gerar Remessa Nota: "+nuNotaRemServ);
							    		   			  }
							    		   		  }
							    		   		  
							    		   		  //GERAR LOTE
							    		   		  skwServicoProducao.gerarLote(nuNotaRemServ);
							    		   		  
							    		   		  tempoAnterior = skwServicoProducao.printLogDebug(tempoAnterior, "Gerar Lote Nota: "+nuNotaRemServ);
							    	   }
							    	   
							    		    //CAB. NF SAIDA TRANSF ROO - FOR
									   	    String nuNotaRetSaidaRooParaForPA = skwServicoCompras.saveCabecalhoNota(null,  numNotaRet, String.valueOf(codEmpresaTrf), codTipoOperTransfSaida, 
									   	    																dhTipOperTransfSaida,  
									   	    																tipoMovimentoSaida,  "7", codParcDestRet, 
									   	    																codTipoVendaTransferencia, dhTipoVendaTransferencia, "10407", 
									   	    																"10101001" ,serieNotaRet, "", new Long(1), 
									   	    																new BigDecimal("0.01"), new BigDecimal("0.01"), 
									   	    																"", idiproc, "");
									   	    
									   	    tempoAnterior = skwServicoProducao.printLogDebug(tempoAnterior, "Gerar Cabeçalho Nota da TOP: "+codTipoOperSaida);
									   	    
									   	    
									   	    // The transfer total uses the table 106 price, for
									   	    // example 11.00 × 50.00 = 550.00. The same total is
									   	    // reused on the entrada transfer item.
									   	    BigDecimal vltTotLiqSaidaRooParaFor = vltUnitLiqSaidaRooParaFor.multiply(qtdPesoLiquidoAssociado);
									   	    
									   	    // The PA product leaves the origin location on the
									   	    // transfer saída; the returned item sequence is stored
									   	    // with each package link.
									   	    String sequenciaNotaSaidaTransfRet = skwServicoCompras.saveItensNota(codEmpresaTrf, Integer.parseInt(nuNotaRetSaidaRooParaForPA), codProd, qtdPesoLiquidoAssociado, vltUnitLiqSaidaRooParaFor,  vltTotLiqSaidaRooParaFor, qtdPecaSaida, codLocalOrig, nroLote);
									   	    
			
			
											tempoAnterior = skwServicoProducao.printLogDebug(tempoAnterior, "Gerar Itens Nota da TOP: "+codTipoOperTransfSaida);
											
											
											
											//VINCULAR NOTAS COM EXTENSÃO
											for (Iterator iterator = listApontamentoVolumesAssociados.iterator(); iterator.hasNext();) {
												// One movement row and one link row are written per
												// package reserved earlier in this row.
												Object[] objApontamento = (Object[]) iterator.next();
												int idAvo					  = (int) objApontamento[0];
												String codLocend			  = (String) objApontamento[2];
												int sequenciaAtualEmbalagem   = (int) objApontamento[3];
												

												idStaParaAtualizar = "3";
												// Outbound-transfer movement at sequence +2 with
												// status 3, at the destination location, tied to the
												// transfer note. From current 7 this row is 9, after
												// reservation row 8.
												sequenciaAtualEmbalagem += 2;
												
												String sqlInsertTprAvoMov = " INSERT INTO AD_TPRAVOMOV(ID, SEQUENCIA, IDSTA, DATAMOV, CODEMP, CODLOCAL, CODLOCEND, NUNOTA, USUARIOULTALTERACAO, DATAULTALTERACAO) values ("+idAvo+", "+sequenciaAtualEmbalagem+", "+idStaParaAtualizar+", sysdate "+", "+codEmp+", "+codLocalDest+", "+codLocend+", "+nuNotaRetSaidaRooParaForPA+", "+usuLogado+", sysdate )";
												EnviromentUtils.updateQueryConnection(sqlInsertTprAvoMov);
												
												// Links the package to the transfer note item in
												// AD_TGFCABITEAVO before the note is confirmed.
												String sqlInsertTgfCabIteAvo = " INSERT INTO AD_TGFCABITEAVO(NUNOTA, ITESEQ, IDAVO) values ("+nuNotaRetSaidaRooParaForPA+", "+sequenciaNotaSaidaTransfRet+", "+idAvo+")  ";
												EnviromentUtils.updateQueryConnection(sqlInsertTgfCabIteAvo);
											}
											
											//Confirmar Nota
											skwServicoProducao.confirmarNota(new Long(nuNotaRetSaidaRooParaForPA));
												    	    
										    tempoAnterior = skwServicoProducao.printLogDebug(tempoAnterior, "Confirmar Nota: "+nuNotaRetSaidaRooParaForPA);
										    mensagemColeta += ", NF Transferência PA(Fio)(Roo para For): "+nuNotaRetSaidaRooParaForPA;
										    
										    // Reads the confirmed transfer's number, key and
										    // status; they are used for the matching entrada
										    // transfer.
										    String sqlNotaPARoo =  " SELECT c.NUMNOTA, c.chavenfe, c.statusnfe FROM TGFCAB c WHERE c.nunota = {NUNOTA} ";
										    queryDadosNFPASaidaTransferencia.setParam("NUNOTA", nuNotaRetSaidaRooParaForPA);
										    queryDadosNFPASaidaTransferencia.nativeSelect(sqlNotaPARoo);
										    
										    String chaveNFSaidaTransf = "";
										    String numNotaSaidaTransf = "";
										    String statusNfeTransf = "";
										    
										    while (queryDadosNFPASaidaTransferencia.next()) {
												chaveNFSaidaTransf = queryDadosNFPASaidaTransferencia.getString("chavenfe");
												numNotaSaidaTransf = queryDadosNFPASaidaTransferencia.getString("NUMNOTA");
												statusNfeTransf = queryDadosNFPASaidaTransferencia.getString("statusnfe");
												
											 }
										    
										    // The transfer saída must be authorized ('A') before
										    // its entrada is created.
										    if(!"A".equals(statusNfeTransf)) {
								    			contexto.mostraErro("A Nota de Saída: "+nuNotaRetSaidaRooParaForPA+" de Rondonópolis para Fortaleza não está autorizada na SEFAZ. O processo foi abortado."+codEmpresaNota);
								    		}
										    
										    //CAB. NF entrada TRANSF FOR - ROO
											    String nuNotaRetEntradaForDeRooPA = skwServicoCompras.saveCabecalhoNota(null,  numNotaSaidaTransf, String.valueOf(codEmp), codTipoOperTransfEntrada, dhTipOperTransfEntrada,  tipoMovimentoEntrada,  codParcTerceiro, codParcDestRet, codTipoVendaTransferencia, dhTipoVendaTransferencia, "10407", "20103004", serieNotaRet, chaveNFSaidaTransf, new Long(1), new BigDecimal("0.01"), new BigDecimal("0.01"), "", idiproc, "");
											   	
											    // The entrada transfer header above is in codEmp
											    // with the third party as partner, and it reuses the
											    // transfer saída's number and key.
											    tempoAnterior = skwServicoProducao.printLogDebug(tempoAnterior, "Gerar Cabeçalho Nota da TOP: "+codTipoOperTransfEntrada);
											    
											    
											    // The entrada transfer uses the same table 106 price
											    // and total as the transfer saída.
											    vltUnitLiqEntrada = vltUnitLiqSaidaRooParaFor;
										   	    // The item is the mirror product, entering the
										   	    // destination location with the same quantity and
										   	    // lot.
										   	    String sequenciaNotaEntradaTransfRet = skwServicoCompras.saveItensNota(codEmp, Integer.parseInt(nuNotaRetEntradaForDeRooPA), codProdEspelho, qtdPesoLiquidoAssociado, vltUnitLiqEntrada,  vltTotLiqSaidaRooParaFor, qtdPecaEntrada, codLocalDest, nroLote);
											   	    
					
					
													tempoAnterior = skwServicoProducao.printLogDebug(tempoAnterior, "Gerar Itens Nota da TOP: "+codTipoOperTransfEntrada);
													
													
													//VINCULAR NOTAS COM EXTENSÃO
													for (Iterator iterator = listApontamentoVolumesAssociados.iterator(); iterator.hasNext();) {
														Object[] objApontamento = (Object[]) iterator.next();
														int idAvo					  = (int) objApontamento[0];
														String codLocend			  = (String) objApontamento[2];
														int sequenciaAtualEmbalagem   = (int) objApontamento[3];
														

														idStaParaAtualizar = "1";
														// Movement at sequence +4 with status 1, destination
														// location, tied to the entrada transfer note. From
														// current 7 this row is 11.
														sequenciaAtualEmbalagem += 4;
														
														String sqlInsertTprAvoMov = " INSERT INTO AD_TPRAVOMOV(ID, SEQUENCIA, IDSTA, DATAMOV, CODEMP, CODLOCAL, CODLOCEND, NUNOTA, USUARIOULTALTERACAO, DATAULTALTERACAO) values ("+idAvo+", "+sequenciaAtualEmbalagem+", "+idStaParaAtualizar+", sysdate "+", "+codEmp+", "+codLocalDest+", "+codLocend+", "+nuNotaRetEntradaForDeRooPA+", "+usuLogado+", sysdate )";
														EnviromentUtils.updateQueryConnection(sqlInsertTprAvoMov);
														
														// Links the package to the entrada transfer item
														// before that note is confirmed.
														String sqlInsertTgfCabIteAvo = " INSERT INTO AD_TGFCABITEAVO(NUNOTA, ITESEQ, IDAVO) values ("+nuNotaRetEntradaForDeRooPA+", "+sequenciaNotaEntradaTransfRet+", "+idAvo+")  ";
														EnviromentUtils.updateQueryConnection(sqlInsertTgfCabIteAvo);
														
													}
													
													//Confirmar Nota
													skwServicoProducao.confirmarNota(new Long(nuNotaRetEntradaForDeRooPA));
														    	    
												    tempoAnterior = skwServicoProducao.printLogDebug(tempoAnterior, "Confirmar Nota: "+nuNotaRetEntradaForDeRooPA);
												    mensagemColeta += ", NF Entrada MP espelho(Em For de Roo): "+nuNotaRetEntradaForDeRooPA;
												    
												    
												    // Final check over the OP's notes of TOP 411, 419,
												    // 729, 735 and 742: each whose statusnfe is missing
												    // or not 'A' gets its own message.
												    String sqlVerificarTopNaoAprovada = " 	SELECT 	c.codtipoper ";
													sqlVerificarTopNaoAprovada +=  " 		FROM 	tgfcab c ";
													sqlVerificarTopNaoAprovada +=  "  		WHERE 	c.codtipoper IN (411, 419, 729, 735, 742) ";
													sqlVerificarTopNaoAprovada +=  "    			AND c.idiproc = {IDIPROC} ";
													// NVL maps a null statusnfe to 'XX', so notes with
													// no status at all are caught too.
													sqlVerificarTopNaoAprovada +=  "    			AND NVL(c.statusnfe, 'XX') <> 'A' ";
														queryVerificarNotasAprovadas.setParam("IDIPROC", idiproc);
														queryVerificarNotasAprovadas.nativeSelect(sqlVerificarTopNaoAprovada);
														while (queryVerificarNotasAprovadas.next()) {
															
															String codTipOper = queryVerificarNotasAprovadas.getString("codtipoper");								
															contexto.mostraErro("A TOP: "+codTipOper+" gerou uma nota que não foi aprovada ou confimada SEFAZ. O processo foi cancelado.");
														 }
												   	    
									   	    
									   	    //FINALIZAR ATIVIDADE
									   	    skwServicoProducao.finalizarInstanciaAtividades(idiatv, idefx, idiproc);
									   	    
									   	    // The activity is closed with its effect id and OP
									   	    // only after every note has passed the status check.
									   	    tempoAnterior = skwServicoProducao.printLogDebug(tempoAnterior, "5 - Finalizar OP");
											    
											    
											    
									   	    //ASSOCIAR PEDIDO DE REQUISICAO
									   	    String sqlPedidoRequisicao =  " 	SELECT pedido nunota, sequencia, qtd_pendente ";
									   	    	   // Open TOP 2107 orders for this product and company
									   	    	   // with pending quantity left. There is no ORDER BY,
									   	    	   // so allocation follows the view's row order.
									   	    	   sqlPedidoRequisicao += "  		  FROM vw_pedidos_abertos_tbm pa ";
									   	    	   sqlPedidoRequisicao += "  		   WHERE codtipoper = 2107 ";
									   	    	   sqlPedidoRequisicao += "  		     AND pa.codemp = {CODEMP} ";
									   	    	   sqlPedidoRequisicao += "  		     AND pa.codprod = {CODPROD} ";
									   	    	   sqlPedidoRequisicao += "  		     AND qtd_pendente > 0 ";
									   	    		queryPedidoRequisicao.setParam("CODPROD", codProd);
									   	    		queryPedidoRequisicao.setParam("CODEMP", codEmp);
									   	    	queryPedidoRequisicao.nativeSelect(sqlPedidoRequisicao);
									   	    	
									   	    	Long nuNotaRequisicao = 0L;
									   	    	Long sequenciaRequisicao = 0L;
									   	    	// qtdRestante starts at QTDNEG and is reduced as
									   	    	// each order is served.
									   	    	BigDecimal qtdRestante = qtdNeg;
									   	    	
									   	    	
									   	    	while(queryPedidoRequisicao.next()) {
									   	    		nuNotaRequisicao 	= new Long(queryPedidoRequisicao.getInt("nunota"));
									   	    		sequenciaRequisicao = new Long(queryPedidoRequisicao.getInt("sequencia"));
									   	    		BigDecimal qtdPendentePedido  	= queryPedidoRequisicao.getBigDecimal("qtd_pendente");
									   	    		BigDecimal qtdAtender 		  	= BigDecimal.ZERO;
									   	    		
									   	    		// Each order gets the smaller of its pending
									   	    		// quantity and what is left.
									   	    		if(qtdPendentePedido.doubleValue() <= qtdRestante.doubleValue()) {
									   	    			qtdAtender =  qtdPendentePedido;
									   	    		}else {
									   	    			qtdAtender = qtdRestante;
									   	    		}
									   	    		
									   	    		// Example: 50 left with orders pending 30 and 40
									   	    		// gives notes for 30 and 20 and leaves 0, so later
									   	    		// orders get no note. intValue truncates, so a
									   	    		// remainder below 1, such as 0.40, also stops
									   	    		// allocation.
									   	    		if(qtdRestante.intValue() > 0) {
									   	    			
									   	    			qtdRestante = qtdRestante.subtract(qtdAtender);
									   	    			
									   	    			// Each served order gets its own TOP 2206 note of
									   	    			// type Q in codEmp, using the PA saída's number and
									   	    			// no referenced key.
									   	    			String nuNotaAtendimentoPedidoRequisicao = skwServicoCompras.saveCabecalhoNota(null, numNotaSaida, String.valueOf(codEmp), codTipoOperAtendimentoRequisicao, dhTipOperAtendimentoRequisicao, 
								   	    						    	    			"Q", codParcTerceiro, codParcDestRet, codTipoVendaTransferencia, dhTipoVendaTransferencia, "10227", 
								   	    						    	    			"20103003", serieNotaRet, null, new Long(1), new BigDecimal("0.01"), new BigDecimal("0.01"), 
								   	    						    	    			"", idiproc, "");
									   	    										
											   	    	tempoAnterior = skwServicoProducao.printLogDebug(tempoAnterior, "Gerar Cabeçalho Nota da TOP: "+codTipoOperAtendimentoRequisicao);
											   	    	
											   	    	// The item is the PA product at the PA price times
											   	    	// qtdAtender, from the origin location. It is then
											   	    	// linked to the order's nunota and sequence.
											   	    	String sequenciaAtendimentoPedidoRequisicao = skwServicoCompras.saveItensNota(codEmp, Integer.parseInt(nuNotaAtendimentoPedidoRequisicao), codProd, qtdAtender, vltUnitLiqSaida,  vltUnitLiqSaida.multiply(qtdAtender), 1, codLocalEntrada, nroLote);
											   	    	skwServicoCompras.saveCompraVendaVariosPedido(Integer.parseInt(nuNotaAtendimentoPedidoRequisicao), sequenciaAtendimentoPedidoRequisicao, qtdAtender, nuNotaRequisicao.intValue(), sequenciaRequisicao.intValue());
													}
									   	    	}
							    	  
							    	  // Registers every note of the OP in TPRROPE with the
							    	  // apontamento number, one row per item, matched to the
							    	  // effect's TPROEST entry by TOP.
							    	  String sqlMovimentacoesAcessorias = "	INSERT INTO TPRROPE ";
							    			  sqlMovimentacoesAcessorias += "			(IDIATV, ";
							    			  sqlMovimentacoesAcessorias += "			SEQROPE, ";
							    			  sqlMovimentacoesAcessorias += "			IDEFX, ";
							    			  sqlMovimentacoesAcessorias += "			SEQOPER, ";
							    			  sqlMovimentacoesAcessorias += "			CODPRODPA, ";
							    			  sqlMovimentacoesAcessorias += "			CONTROLEPA, ";
							    			  sqlMovimentacoesAcessorias += "			QTDBASE, ";
							    			  sqlMovimentacoesAcessorias += "			STATUSEXEC, ";
							    			  sqlMovimentacoesAcessorias += "			NUNOTA, ";
							    			  sqlMovimentacoesAcessorias += "			NUAPO, ";
							    			  sqlMovimentacoesAcessorias += "			TIPOOPER, ";
							    			  sqlMovimentacoesAcessorias += "			CODUSU) ";
							    			  sqlMovimentacoesAcessorias += "		(SELECT "+idiatv+" IDIATV, ";
							    			  // SEQROPE continues after the activity's current
							    			  // maximum; for example, an existing maximum of 4 and
							    			  // three new rows give 5, 6 and 7.
							    			  sqlMovimentacoesAcessorias += "				( SELECT MAX(SEQROPE) FROM TPRROPE o where o.idiatv = "+idiatv+") + rownum SEQROPE, ";
							    			  sqlMovimentacoesAcessorias += "					oest.idefx IDEFX, ";
							    			  sqlMovimentacoesAcessorias += "					oest.seqoper, ";
							    			  sqlMovimentacoesAcessorias += "					i.codprod, ";
							    			  sqlMovimentacoesAcessorias += "					i.controle, ";
							    			  sqlMovimentacoesAcessorias += "					i.qtdneg, ";
							    			  sqlMovimentacoesAcessorias += "					'N' STATUSEXEC, ";
							    			  sqlMovimentacoesAcessorias += "					c.nunota, ";
							    			  sqlMovimentacoesAcessorias += "					"+nuApo+" nuapo, ";
							    			  sqlMovimentacoesAcessorias += "					'A' tipooper, ";
							    			  sqlMovimentacoesAcessorias += "					0 codusu      ";
							    			  sqlMovimentacoesAcessorias += "			   FROM TGFCAB c, TGFITE i, TPROEST oest ";
							    			  sqlMovimentacoesAcessorias += "			   WHERE c.idiproc = "+idiproc;
							    			  // The TOP list covers the notes this flow creates
							    			  // for the OP, plus the entry TOPs 330 and 379.
							    			  sqlMovimentacoesAcessorias += "			     AND c.codtipoper IN (411, 419, 729, 735, 330, 379, 332, 380, 742, 702, 307, 335, 2206) ";
							    			  sqlMovimentacoesAcessorias += "			     AND c.nunota = i.nunota ";
							    			  sqlMovimentacoesAcessorias += "			     AND oest.idefx = "+idefx;
							    			  sqlMovimentacoesAcessorias += "			     AND oest.codtipoper = c.codtipoper ";
							    			  // Notes already in TPRROPE are skipped, so running
							    			  // this insert again for the same OP adds no
							    			  // duplicates.
							    			  sqlMovimentacoesAcessorias += "			     AND NOT EXISTS ";
							    			  sqlMovimentacoesAcessorias += "			   ( SELECT 'X' FROM TPRROPE o WHERE o.nunota = c.nunota)) ";
							    			 
							    		  EnviromentUtils.updateQueryConnection(sqlMovimentacoesAcessorias);  
							    		  
							    		  tempoAnterior = skwServicoProducao.printLogDebug(tempoAnterior, "Update na TPRROPE para associar a OP aos Notas relacionadas "); 
							    		  
					    		  //incluir associacoes da nota as embalagens
							    	for (Iterator iterator = listApontamentoVolumesAssociados.iterator(); iterator.hasNext();) {
							    			// A last pass over the reserved packages writes the
							    			// closing movement and changes the package product.
							    			Object[] objApontamento = (Object[]) iterator.next();
											int idAvo					  = (int) objApontamento[0];
											String codLocend			  = (String) objApontamento[2];
											int sequenciaAtualEmbalagem   = (int) objApontamento[3];
											
											
											idStaParaAtualizar = "1";
											// Movement at sequence +5 with status 1 at the
											// destination location, tied again to the entrada
											// transfer note. From current 7 this is row 12, the
											// last written for the package.
											sequenciaAtualEmbalagem += 5;
											
											String sqlInsertTprAvoMov = " INSERT INTO AD_TPRAVOMOV(ID, SEQUENCIA, IDSTA, DATAMOV, CODEMP, CODLOCAL, CODLOCEND, USUARIOULTALTERACAO, DATAULTALTERACAO, NUNOTA) values ("+idAvo+", "+sequenciaAtualEmbalagem+", "+idStaParaAtualizar+", sysdate "+", "+codEmp+", "+codLocalDest+", "+codLocend+", "+usuLogado+", sysdate, "+nuNotaRetEntradaForDeRooPA+" ) ";
											EnviromentUtils.updateQueryConnection(sqlInsertTprAvoMov);
											
											//atualizar o produto do estoque para ficar igual ao produto espelho(produto que entrou NF ind)
											
											String sqlUpdMov = " 	UPDATE 	TPRAVO ";
												   // The package's product becomes the mirror product,
												   // matching the item of the entrada transfer note.
												   sqlUpdMov += "  		SET 	CODPROD = "+codProdEspelho;
												   sqlUpdMov += " 			WHERE 	ID = "+idAvo;
											EnviromentUtils.updateQueryConnection(sqlUpdMov);
									}
							    	tempoAnterior = skwServicoProducao.printLogDebug(tempoAnterior, "Inserir associaçoes da Nota as embalagens "); 
							    	
							    	//conclui a requisicao
							    	String sqlUpdReqCol =  " 	UPDATE 	AD_REQCOLETADA ";
							    		   // Concludes the row: stores the OP id, date and user
							    		   // and sets STATUS to CON. The filled OP id then blocks
							    		   // another return of this requisition.
							    		   sqlUpdReqCol += "			SET 	IDIPROCRETORNOMALHARIA = "+idiproc;
							    		   sqlUpdReqCol += "			 	    ,DATA_RETORNO_MALHARIA = sysdate ";
							    		   sqlUpdReqCol += "			 	    ,CODUSURETORNOMALHARIA = "+usuLogado;
							    		   sqlUpdReqCol += "			 	    ,STATUS = 'CON' ";
							    		   sqlUpdReqCol += " 			WHERE 	IDREQCOL = "+idReqCol;
							    	EnviromentUtils.updateQueryConnection(sqlUpdReqCol);
			    	  }
				 
				}catch(Exception e) {
					e.printStackTrace();
					
					// Only the message text survives; the original exception type and stack are
					// not passed on.
					throw new Exception(e.getMessage());
				} 
		 	}
			
			// Reached only when every row has finished; it lists the numbers gathered in
			// mensagemColeta.
			mensagem.append("Operação realizada com sucesso. "+mensagemColeta);
		     
			System.out.println("/*************** Fim - AcaoRetornarEstoqueParaRooRequisicao *****************/");
			
			// Logs the time elapsed since tempoInicio.
			skwServicoProducao.printLogDebug(tempoInicio, "Tempo Total: ");
		 	
		}catch(Exception e) {
			// On failure the message is only the exception text; mensagemColeta is not shown.
			mensagem.append(e.getMessage());
			// Undo runs only if the failing row got as far as the OP lookups: idproc comes from
			// the process-version read and idiproc from the activity query.
			if(idproc != null && idiproc != null){
					// Marks the row REJ with the OP id, so a later run takes the REJ path and
					// handles this OP in its finally block.
					String sqlUpdReqCol =  " UPDATE 	AD_REQCOLETADA ";
				           sqlUpdReqCol += "		SET IDIPROCRETORNOMALHARIA =  "+idiproc+", ";
				           sqlUpdReqCol += "		 	DATA_RETORNO_MALHARIA = sysdate, ";
				           sqlUpdReqCol += "		 	CODUSURETORNOMALHARIA = "+usuLogado+", ";
				           sqlUpdReqCol += "		 	STATUS = 'REJ' ";
				           sqlUpdReqCol += " 		WHERE 	IDREQCOL = "+idReqCol+" ";
						   
				    EnviromentUtils.updateQueryConnection(sqlUpdReqCol);
				    
				    boolean novoProcesso = true;
				    
				    if(!novoProcesso) {
					   //excluir NF PA ENTRADA / NF PA SAIDA / NF SERVICO EM ROO / NF SERVICO FORTALEZA
				    	String sqlNotaParaExcluir = " 	SELECT 	nunota ";
						       sqlNotaParaExcluir += "  		FROM 	TGFCAB c ";
						       sqlNotaParaExcluir += " 		WHERE 	c.idiproc = {IDIPROC} ";
						       sqlNotaParaExcluir += "    		AND codemp IN(1,3,9) ";
						       sqlNotaParaExcluir += "    		AND NUMNOTA IS NULL ";
						       queryNotaParaExcluir.setParam("IDIPROC", idiproc);
						       queryNotaParaExcluir.nativeSelect(sqlNotaParaExcluir);
						       while (queryNotaParaExcluir.next()) {
						    	   	Long nuNotaAssociada = new Long(queryNotaParaExcluir.getInt("nunota"));
						    	   skwServicoProducao.excluirNotas(nuNotaAssociada);
						       }
						       queryNotaParaExcluir.close();
						       
						       //CANCELAR NOTAS
								String sqlNotaParaCancelar = " 	SELECT 	nunota ";
								    	   sqlNotaParaCancelar +=  "  		FROM 	TGFCAB c ";
								    	   sqlNotaParaCancelar +=  " 		WHERE 	c.idiproc = {IDIPROC} ";
								    	   sqlNotaParaCancelar +=  "   		    AND codemp IN(1,3,9) ";
								    	   sqlNotaParaCancelar +=  "			AND c.statusnfe = 'A' ";
								    	   sqlNotaParaCancelar +=  "		UNION  ";
								    	   sqlNotaParaCancelar +=  "		SELECT c.NUNOTA ";
								    	   sqlNotaParaCancelar +=  "		FROM TGFVAR var, TGFCAB c ";
								    	   sqlNotaParaCancelar +=  "		WHERE var.nunotaorig IN(SELECT NUNOTA FROM TGFCAB WHERE idiproc = {IDIPROC})";
								    	   sqlNotaParaCancelar +=  "		 AND c.nunota=var.nunota ";
								    	   sqlNotaParaCancelar +=  "		 AND codemp = 1  ";
								    	   sqlNotaParaCancelar +=  "		 AND c.statusnfe = 'A' ";
								    	   queryNotaParaCancelar.setParam("IDIPROC", idiproc);
								    	   queryNotaParaCancelar.nativeSelect(sqlNotaParaCancelar);
								    	   while (queryNotaParaCancelar.next()) {
								    		   Long nuNotaCancelar = new Long(queryNotaParaCancelar.getInt("nunota"));
								    		   skwServicoProducao.cancelarNota(nuNotaCancelar, "Cancelamento automatico processo beneficiamento");
								    	   }
								    	   queryNotaParaCancelar.close();
								    	   
								    	   //GERAR INUTILIZAÇÃO DE NOTA
								    	   String sqlNotaParaInutilizar = " SELECT 	nunota, codemp, serienota, numnota ";
								    	   sqlNotaParaInutilizar +=  "  		FROM 	TGFCAB c ";
						    			   sqlNotaParaInutilizar +=  " 			WHERE 	c.idiproc = {IDIPROC} ";
						    			   sqlNotaParaInutilizar +=  "   		    AND codemp IN(1,3,9) ";
						    			   sqlNotaParaInutilizar +=  "				AND c.statusnfe = 'V' ";
						    			   queryNotaParaInutilizar.setParam("IDIPROC", idiproc);
						    			   queryNotaParaInutilizar.nativeSelect(sqlNotaParaInutilizar);
						    			   while (queryNotaParaInutilizar.next()) {
						    				   Long codemp = new Long(queryNotaParaInutilizar.getInt("codemp"));
						    				   String modeloNota = "55";
						    				   String serieNota = queryNotaParaInutilizar.getString("serienota");
						    				   Long numNota = new Long(queryNotaParaInutilizar.getInt("numnota"));
						    				   
						    				   skwServicoProducao.gerarInutilizacaoDeNumeracaoNFE(codemp, modeloNota, serieNota, numNota, "Cancelamento automatico processo beneficiamento");
						    			   }
						    			   queryNotaParaInutilizar.close();
										   
										   skwServicoProducao.cancelarOrdens(idproc, idiproc);
				    } else {
				    	// Calls the undo step for the OP and its process version; the requisition
				    	// stays REJ until a later run reopens it.
				    	skwServicoProducao.retornarColetaEstoqueRondonopolis(null, idiproc, idproc);
				    }

					
					contexto.setMensagemRetorno(mensagem.toString());
			}
		
    		contexto.setMensagemRetorno(mensagem.toString());
		} finally {
			// Written in every path; the REJ handling further down does not change the message.
			contexto.setMensagemRetorno(mensagem.toString());
			
	    	queryRequisicao.close();
	    	queryEmbalagemDisponivel.close();
	    	queryNotaItemAvo.close();
	    	queryAtividade.close();
	    	queryIdProc.close();
	    	queryRetornoSimbolico.close();
	    	queryRemessaServico.close();
	    	queryRetornoSimbolicoRem.close();
	    	queryRemessaServicoRem.close();
	    	queryNotaParaCancelar.close();
	    	queryNotaParaExcluir.close();
	    	queryNotaParaInutilizar.close();
	    	queryEstoqueNotaItemAvo.close();
	    	queryItemProcessoProdutivo.close();
	    	queryItensParaRetornoSimbolico.close();
	    	queryItensParaRetornoSimbolicoRelacionados.close();
	    	queryItemEstoqueDeTerceiro.close();
	    	queryItensServicoPA.close();
	    	queryRetornoPA.close();
	    	queryDadosNFPASaida.close();
	    	queryDadosNFPASaidaTransferencia.close();
	    	queryDeleteColeta.close();
	    	queryVerificarNotasAprovadas.close();
	    	queryDadosNotaRemessaFortalezaParaRondonopolis.close();
	    	queryPedidoRequisicao.close();
	    	
	    	// Handles a REJ row met in the loop, on success or failure alike; idprocExcluir holds
	    	// that row's OP id.
	    	if(idprocExcluir > 0) {
	    		
	    		//Retorna dados da OP de Terceiro 
	    		String sqlIproc = " SELECT iproc.IDIPROC, ";
	    		// Reads the OP row so that its own id and process version replace idiproc and
	    		// idproc.
	    		sqlIproc += "  \t\t       iproc.IDPROC, ";
	    		sqlIproc += "  \t\t       iproc.STATUSPROC, ";
	    		sqlIproc += "  \t\t       iproc.NROLOTE ";
	    		sqlIproc += "  \t\tFROM TPRIPROC iproc ";
	    		sqlIproc += " \t\tWHERE iproc.idiproc = {IDIPROC} ";
	    		queryIproc.setParam("IDIPROC", idprocExcluir);
	    		queryIproc.nativeSelect(sqlIproc);
	    		
	    		// Overwrites the shared idiproc and idproc with the REJ row's OP and its process
	    		// version.
	    		while (queryIproc.next()) {
	    			idiproc = new Long(queryIproc.getInt("IDIPROC"));
	    			idproc = new Long(queryIproc.getInt("IDPROC"));
	    		}
	    		
	    		queryIproc.close();
		    	
		    	if(idproc != null && idiproc != null){
		    		
		    		boolean novoProcesso = true;
		    		
		    		if(novoProcesso) {
		    			// Deletes the OP's company-1 TOP 1401 notes through excluirNotas, then
		    			// calls retornarColetaEstoqueRondonopolis for the OP.
		    			String sqlNotaParaExcluir = " \tSELECT \tnunota ";
			    		       sqlNotaParaExcluir += "  \t\tFROM \tTGFCAB c ";
			    		       sqlNotaParaExcluir += " \t\tWHERE \tc.idiproc = {IDIPROC} ";
			    		       sqlNotaParaExcluir += "   \t\t    AND codemp = 1 ";
			    		       sqlNotaParaExcluir += "   \t\t    AND CODTIPOPER = 1401 ";
			    		       queryNotaParaExcluir.setParam("IDIPROC", idiproc);
			    		       queryNotaParaExcluir.nativeSelect(sqlNotaParaExcluir);
			    		       while (queryNotaParaExcluir.next()) {
			    		    	  Long nuNotaAssociada = new Long(queryNotaParaExcluir.getInt("nunota"));
			    		    	  skwServicoProducao.excluirNotas(nuNotaAssociada);
			    		       }
			    		       queryNotaParaExcluir.close();
			    		       
			    		       skwServicoProducao.retornarColetaEstoqueRondonopolis(null, idiproc, idproc);
		    			
		    		} else {
		    			String sqlNotaParaExcluir = " \tSELECT \tnunota ";
			    		       sqlNotaParaExcluir += "  \t\tFROM \tTGFCAB c ";
			    		       sqlNotaParaExcluir += " \t\tWHERE \tc.idiproc = {IDIPROC} ";
			    		       sqlNotaParaExcluir += "   \t\t    AND codemp IN(1,3,9) ";
			    		       sqlNotaParaExcluir += "   \t\t    AND NUMNOTA IS NULL ";
			    		       queryNotaParaExcluir.setParam("IDIPROC", idiproc);
			    		       queryNotaParaExcluir.nativeSelect(sqlNotaParaExcluir);
			    		       while (queryNotaParaExcluir.next()) {
			    		    	  Long nuNotaAssociada = new Long(queryNotaParaExcluir.getInt("nunota"));
			    		    	  skwServicoProducao.excluirNotas(nuNotaAssociada);
			    		       }
			    		       queryNotaParaExcluir.close();
		    			
				    	   //CANCELAR NOTAS
							String sqlNotaParaCancelar = " \tSELECT \tnunota ";
							    	   sqlNotaParaCancelar +=  "  \t\tFROM \tTGFCAB c ";
							    	   sqlNotaParaCancelar +=  " \t\tWHERE \tc.idiproc = {IDIPROC} ";
							    	   sqlNotaParaCancelar +=  "   \t\t    AND codemp IN(1,3,9) ";
							    	   sqlNotaParaCancelar +=  "\t\t\tAND c.statusnfe = 'A' ";
							    	   sqlNotaParaCancelar +=  "\t\tUNION  ";
							    	   sqlNotaParaCancelar +=  "\t\tSELECT c.NUNOTA ";
							    	   sqlNotaParaCancelar +=  "\t\tFROM TGFVAR var, TGFCAB c ";
							    	   sqlNotaParaCancelar +=  "\t\tWHERE var.nunotaorig IN(SELECT NUNOTA FROM TGFCAB WHERE idiproc = {IDIPROC})";
							    	   sqlNotaParaCancelar +=  "\t\t AND c.nunota=var.nunota ";
							    	   sqlNotaParaCancelar +=  "\t\t AND codemp = 1  ";
							    	   sqlNotaParaCancelar +=  "\t\t AND c.statusnfe = 'A' ";
							    	   queryNotaParaCancelar.setParam("IDIPROC", idiproc);
							    	   queryNotaParaCancelar.nativeSelect(sqlNotaParaCancelar);
							    	   while (queryNotaParaCancelar.next()) {
							    		   Long nuNotaCancelar = new Long(queryNotaParaCancelar.getInt("nunota"));
							    		   skwServicoProducao.cancelarNota(nuNotaCancelar, "Cancelamento automatico processo beneficiamento");
							    	   }
							    	   queryNotaParaCancelar.close();
							    	   
							    	   if(idproc != null && idiproc != null) {
							    		   skwServicoProducao.cancelarOrdens(idproc, idiproc);
							    	   }
							    	   
							    	   //GERAR INUTILIZAÇÃO DE NOTA
							    	   String sqlNotaParaInutilizarErro = " SELECT \tnunota, codemp, serienota, numnota ";
							    	   sqlNotaParaInutilizarErro +=  "  \t\tFROM \tTGFCAB c ";
							    	   sqlNotaParaInutilizarErro +=  " \t\t\tWHERE \tc.idiproc = {IDIPROC} ";
							    	   sqlNotaParaInutilizarErro +=  "   \t\t    AND c.codemp IN(1,3,9) ";
							    	   sqlNotaParaInutilizarErro +=  "\t\t\t\tAND c.CODTIPOPER IN(411,419,729,742,735) ";
							    	   sqlNotaParaInutilizarErro +=  "\t\t\t\tAND c.STATUSNFE IS NULL ";
							    	   sqlNotaParaInutilizarErro +=  "\t\t\t\tAND c.NUMNOTA = 0 ";
							    	   queryNotaParaInutilizar.setParam("IDIPROC", idiproc);
							    	   queryNotaParaInutilizar.nativeSelect(sqlNotaParaInutilizarErro);
							    	   while (queryNotaParaInutilizar.next()) {
							    		   Long codemp = new Long(queryNotaParaInutilizar.getInt("codemp"));
							    		   String modeloNota = "55";
							    		   String serieNota = queryNotaParaInutilizar.getString("serienota");
							    		   Long numNota = new Long(queryNotaParaInutilizar.getInt("numnota"));
							    		   
							    		   skwServicoProducao.gerarInutilizacaoDeNumeracaoNFE(codemp, modeloNota, serieNota, numNota, "Cancelamento automatico processo beneficiamento");
							    	   }
							    	   queryNotaParaInutilizar.close();
		    		}
		    	}
			    
			   // Reopens the rejected requisition whose OP was undone above. Setting STATUS to ABE
			   // and clearing IDIPROCRETORNOMALHARIA lifts the block in the OP check, so the
			   // requisition can be returned again.
			   if(idReqColExcluir != null) {
				   //REabre a requisicao
				   		Long notaExcluida = 0L;
					// Lists the nunotas still tied to the OP; idiproc is joined into the IN list,
					// and the loop keeps only the last nunota read.
					String sqlNotaExcluidas = " SELECT \tnunota ";
						   sqlNotaExcluidas +=  "  		FROM 	TGFCAB c ";
						   sqlNotaExcluidas +=  " 		WHERE 	c.idiproc in("+idiproc+") ";
						   queryNotasExcluidas.nativeSelect(sqlNotaExcluidas);
						   while (queryNotasExcluidas.next()) {
				   	    		    notaExcluida = new Long(queryNotasExcluidas.getInt("nunota"));
						   }
						   queryNotasExcluidas.close();
						   String sqlUpdReqCol =  " UPDATE \tAD_REQCOLETADA ";
								  sqlUpdReqCol += "\t\tSET IDIPROCRETORNOMALHARIA = null, ";
								  sqlUpdReqCol += "		 	DATA_RETORNO_MALHARIA = sysdate, ";
								  sqlUpdReqCol += "		 	CODUSURETORNOMALHARIA = "+usuLogado+", ";
								  sqlUpdReqCol += "		 	STATUS = 'ABE' ";
								  sqlUpdReqCol += " 		WHERE 	IDREQCOL = "+idReqColExcluir +" ";
								  
						  EnviromentUtils.updateQueryConnection(sqlUpdReqCol);
			   }
	    	}
	    	// Closed again here because the REJ handling can run these executors after the closes
	    	// above.
	    	queryIproc.close();
	    	queryNotasExcluidas.close();
		}
	}
	
	
}
