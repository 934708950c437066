/*
 * Builds or extends purchase quotations from the requisition notes selected on screen, handling
 * one note at a time. For each selected row it checks that the note's items share one product
 * group and reads the note header. It then looks for a quotation that matches the company, cost
 * centre, nature and product group, and that has the quotation number created so far in this run.
 * If one matches, SkwServicoCompras adds the note's items to it; if none does, a quotation header
 * is created first and the items are added to it. Each note is then stamped with the quotation
 * number, and the stock-turnover rows of the last row's product group are deleted.
 */
package br.com.meldaria.acoestbm.extensions;

import br.com.meldaria.acoestbm.services.SkwServicoCompras;
import br.com.meldaria.acoestbm.services.SkwServicoProducao;
import br.com.meldaria.extensions.actionbutton.AcaoRotinaJava;
import br.com.meldaria.extensions.actionbutton.ContextoAcao;
import br.com.meldaria.extensions.actionbutton.QueryExecutor;
import br.com.meldaria.extensions.actionbutton.Registro;
import br.com.meldaria.modelcore.MGEModelException;

import java.math.BigDecimal;
import java.text.SimpleDateFormat;

import org.w3c.dom.Document;
import org.w3c.dom.Node;

public class AcaoGerarCotacaoPedido implements AcaoRotinaJava {

	/**
	 * Both service fields are rebuilt from the current context at the start of every doAction
	 * call, so no call reuses an earlier context.
	 */
	private SkwServicoCompras skwServicoCompras;
	private SkwServicoProducao skwServicoProducao;

	public void doAction(ContextoAcao contexto) throws Exception {
		
		skwServicoProducao = new SkwServicoProducao(contexto); 
		skwServicoCompras = new SkwServicoCompras(contexto);
		
		String usuLogado = contexto.getUsuarioLogado().toString();
		StringBuffer mensagem = new StringBuffer();
		BigDecimal nuNota = BigDecimal.ZERO;
		BigDecimal grupoProd = BigDecimal.ZERO;
		int qtdeSelecionada = 0; 
		// The three executors are reused on every loop iteration, and each is closed after its
		// read.
		QueryExecutor queryGrupo = contexto.getQuery();
		QueryExecutor queryNota = contexto.getQuery();
		QueryExecutor queryCotacao = contexto.getQuery();
		contexto.getQuery();
		SimpleDateFormat formatter = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss");
		String  msgCotacao = "";
		String  msgReq = "";
		String nuNotaStr = null;		
		// Stays 0 until a quotation header is created, so the first note's lookup searches
		// NUMCOTACAO = 0. Later notes search the quotation created earlier in this run, which is
		// how they join it.
		Integer numCotacao = 0;
		int codTop = 0, codEmp = 0, codNat = 0, codProj = 0, codUsuario = 0, codComprador = 0, centroCusto = 0;
		String cotacao = "", descNatureza = "", descProj = "", empFantasia = "", descCentroCusto = "", nomeUsuario = "", observacao = "", dataInicio = "";
		int qtdeGrupo = 0; 
		Document document;
		
		int pesoPreco = 1;
		String desctipOper = "REQUISI\u00c7\u00c3O DE COMPRA";
		String newCotacao = "";

		try {
			
			Registro[] linhas = contexto.getLinhas();
			
			// An empty selection fails before any query runs; the message reaches the user through
			// the catch and finally blocks.
			if (linhas.length == 0) {
				throw new MGEModelException("Selecione pelo menos uma Nota");
			}
			for (Registro registro : linhas) {
				qtdeSelecionada = linhas.length;
				nuNota = (BigDecimal) registro.getCampo("NUNOTA");
				grupoProd = (BigDecimal) registro.getCampo("CODGRUPOPROD");
				
				// Counts the distinct product groups among the note's items; a note with no items
				// counts 0 and passes the check.
				String sqlGrupo = " Select count(t.CODGRUPOPROD) as CODGRUPOPROD ";
				sqlGrupo += "       From ( ";
				sqlGrupo += "             SELECT distinct CODGRUPOPROD ";
				sqlGrupo += "             From TGFITE ite, ";
				sqlGrupo += "                  TGFPRO pro ";
				sqlGrupo += "             Where ite.NUNOTA = {NUNOTA} ";
				sqlGrupo += "             and   pro.codprod = ite.codprod) t ";
				
				queryGrupo.setParam("NUNOTA", nuNota);
				System.out.println(" sqlNota "+sqlGrupo);
				queryGrupo.nativeSelect(sqlGrupo);
				while (queryGrupo.next()) {
					qtdeGrupo = queryGrupo.getInt("CODGRUPOPROD");
				}
				queryGrupo.close();
			
				// Appending before throwing lets the catch find the message already at the end of
				// mensagem, so it is not added twice.
				if (qtdeGrupo > 1) {
					String msgErro = "Requisição de Núm. Único - " + nuNota + ", tem proodutos com grupos diferentes";
					mensagem.append(msgErro);
					throw new Exception(msgErro);
				}
				
				String sqlNota = " SELECT distinct ";
				sqlNota += "              cab.NUNOTA, ";
				sqlNota += "              cab.NUMNOTA, ";
				sqlNota += "              cab.CODEMP, ";
				sqlNota += "              cab.CODNAT, ";
				sqlNota += "              cab.CODCENCUS, ";
				sqlNota += "              cab.CODTIPOPER, ";
				sqlNota += "              cab.DHTIPOPER, ";
				sqlNota += "              cab.STATUSNOTA, ";
				sqlNota += "              cab.OBSERVACAO, ";
				// The logged-in user's id is selected as a constant CODVEND and later passed to
				// the header call as the buyer (codComprador).
				sqlNota += "              {CODVEND} as CODVEND, ";
				sqlNota += "              usu.CODUSU, ";
				sqlNota += "              usu.NOMEUSU, ";
				// sysdate supplies the quotation start date, which is formatted as dd/MM/yyyy
				// HH:mm:ss into dataInicio.
				sqlNota += "              sysdate as DATACOTACAO, ";
				sqlNota += "              nvl(cab.NUMCOTACAO,0) as NUMCOTACAO ";
				sqlNota += "       From TGFCAB cab, ";
				sqlNota += "            TSIUSU usu ";
				sqlNota += " Where cab.NUNOTA = {NUNOTA} ";
				sqlNota += " and   usu.codusu = cab.codusu ";
				
				queryNota.setParam("NUNOTA", nuNota);
				queryNota.setParam("CODVEND", usuLogado);
				System.out.println(" sqlNota "+sqlNota);
				queryNota.nativeSelect(sqlNota);
				while (queryNota.next()) {
					nuNotaStr      = queryNota.getString("NUNOTA");
					codTop         = queryNota.getInt("CODTIPOPER");
					codEmp         = queryNota.getInt("CODEMP");
					int numeroNota = queryNota.getInt("NUMNOTA");
					codNat         = queryNota.getInt("CODNAT");
					centroCusto    = queryNota.getInt("CODCENCUS");
					codUsuario     = queryNota.getInt("CODUSU");
					codComprador   = queryNota.getInt("CODVEND");
					nomeUsuario    = queryNota.getString("NOMEUSU");
					observacao     = queryNota.getString("OBSERVACAO");
					String dataCotacao = queryNota.getString("DATACOTACAO");
					dataInicio     = formatter.format(queryNota.getDate("DATACOTACAO"));
			
					// Only operation type 2101 is accepted; any other aborts the whole run,
					// including notes not yet processed.
					if (codTop != 2101) {
						throw new Exception(" Esta TOP não esta configurada neste botão de ação [Acao Gerar Cotacao] - " + codTop);
					}
					
					// Finds a quotation with the same company, cost centre, nature and current
					// numCotacao that already has an item of the selected row's product group.
					// confNumCotacao stays 0 when none matches.
					String sqlCotacao = " SELECT distinct ";
					sqlCotacao += "              cot.codemp, ";
					sqlCotacao += "              cot.numcotacao, ";
					sqlCotacao += "              cot.codnat, ";
					sqlCotacao += "              cot.codcencus, ";
					sqlCotacao += "              pro.codgrupoprod ";
					sqlCotacao += "       From TGFCOT cot, ";
					sqlCotacao += "            TGFITC itc, ";
					sqlCotacao += "            TGFPRO pro ";
					sqlCotacao += "       Where cot.codemp = {CODEMP} ";
					sqlCotacao += "       and   cot.codcencus = {CODCENCUS} ";
					sqlCotacao += "       and   cot.codnat = {CODNAT} ";
					sqlCotacao += "       and   cot.numcotacao = {NUMCOTACAO} ";
					sqlCotacao += "       and   pro.codgrupoprod = {CODGRUPOPROD} ";
					sqlCotacao += "       and   itc.numcotacao = cot.numcotacao ";
					sqlCotacao += "       and   pro.codprod = itc.codprod ";

					queryCotacao.setParam("CODEMP", codEmp);
					queryCotacao.setParam("CODNAT", codNat);
					queryCotacao.setParam("CODCENCUS", centroCusto);
					queryCotacao.setParam("NUMCOTACAO", numCotacao);
					queryCotacao.setParam("CODGRUPOPROD", grupoProd);
					System.out.println(" sqlCotacao "+sqlCotacao);
					queryCotacao.nativeSelect(sqlCotacao);
					int codEmpCot = 0, codNatCot = 0, centroCustoCot = 0, confNumCotacao = 0;
					while (queryCotacao.next()) {
						codEmpCot     = queryCotacao.getInt("CODEMP");
						codNatCot     = queryCotacao.getInt("CODNAT");
						centroCustoCot    = queryCotacao.getInt("CODCENCUS");
						confNumCotacao    = queryCotacao.getInt("NUMCOTACAO");
					}
							
					queryCotacao.close();
				
					// Existing quotation: the items are added using the company and cost centre
					// read from that quotation and the descriptions kept from the header created
					// earlier in this run. The service reply is appended to msgReq.
					if (confNumCotacao > 0) {
						String requisicao = skwServicoCompras.itemCotacao(descNatureza, dataInicio, codEmpCot, descProj, empFantasia, descCentroCusto, numCotacao, 
																				codUsuario, nomeUsuario, observacao, pesoPreco, 
																				centroCustoCot, codProj, nuNota, codTop, desctipOper, codNat);
						msgReq += ", " + requisicao;
						System.out.println(msgReq);
					} else {
						// No match: a new header is created, and its XML reply supplies the number
						// and descriptions that itemCotacao needs and that later notes reuse.
						document = skwServicoCompras.cabecalhoCotacao(nuNota, codEmp, codNat, centroCusto, pesoPreco, codComprador, dataInicio, codUsuario);
						Node item = document.getChildNodes().item(0);
				    	// Only status "1" on the reply's root element is handled. Any other status
				    	// leaves cotacao and numCotacao unchanged, and no items are added for this
				    	// note.
				    	if ("1".equals(item.getAttributes().getNamedItem("status").getTextContent())) {
				    		cotacao         = document.getElementsByTagName("NUMCOTACAO").item(0).getTextContent();
				    		descNatureza    = document.getElementsByTagName("Natureza_DESCRNAT").item(0).getTextContent();
							descProj        = document.getElementsByTagName("Projeto_IDENTIFICACAO").item(0).getTextContent();
				    		empFantasia     = document.getElementsByTagName("Empresa_NOMEFANTASIA").item(0).getTextContent();
				    		descCentroCusto = document.getElementsByTagName("CentroResultado_DESCRCENCUS").item(0).getTextContent();
				    		// From here on, numCotacao drives the lookup for the remaining
				    		// selected notes.
				    		numCotacao = new Integer(cotacao);
				    		String requisicao = skwServicoCompras.itemCotacao(descNatureza, dataInicio, codEmp, descProj, empFantasia, descCentroCusto, numCotacao, 
							codUsuario, nomeUsuario, observacao, pesoPreco, 
							centroCusto, codProj, nuNota, codTop, desctipOper, codNat);
				    		// This replaces msgReq instead of appending to it, so earlier replies
				    		// are dropped when a new quotation starts.
				    		msgReq = requisicao;
				    	}
					}
				
					// Atualizar o numcotacao da Nota Modelo
					QueryExecutor queryUpdCotacao = contexto.getQuery();
					// Writes cotacao onto the note. That is the number of the last header created
					// in this run, and it is written even when the items went into an existing
					// quotation.
					queryUpdCotacao.setParam("NUNOTA", nuNota);
					queryUpdCotacao.setParam("NUMCOTACAO", cotacao);
					queryUpdCotacao.update(" Update TGFCAB Set NUMCOTACAO = {NUMCOTACAO} Where NUNOTA = {NUNOTA} ");
					queryUpdCotacao.close();
				}
				queryNota.close();
				// Example: if header 15 is created for the first note and items are then added for
				// a second, the result is "15 [r1] 15 [r1, r2] ", where r1 and r2 are the service
				// replies.
				msgCotacao += cotacao + " [" + msgReq +"] ";
			}
			mensagem.append(" Order de Compras - " + msgCotacao);
			
			// Runs once after the loop, using the product group of the last selected row; it is
			// skipped if any note threw.
			QueryExecutor queryDeleteGiro = contexto.getQuery(); 
			queryDeleteGiro.setParam("CODGRUPOPROD", grupoProd);
			queryDeleteGiro.update(" delete AD_GIROESTOQUE ge where ge.CODGRUPOPROD = {CODGRUPOPROD}  ");
			queryDeleteGiro.close();				
			
		} catch (Exception e) {
			// String.valueOf lets a null message be compared. The text gathered before the failure
			// is still returned by the finally block.
			if (!mensagem.toString().endsWith(String.valueOf(e.getMessage()))) {
				mensagem.append(e.getMessage());
			}
			MGEModelException.throwMe(e);

		} finally {
			queryNota.close();
			// Runs on both success and failure, so the collected text is always set as the return
			// message.
			contexto.setMensagemRetorno(mensagem.toString());
		}
		
	}

}
