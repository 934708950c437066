/*
 * Turns each selected sales order into new notes, with the order's NUNOTA driving every query. For
 * each order it reads the TGFCAB header and checks the operation type. When AD_CUPOMFISCAL is "S"
 * it checks the summed partner balances. It also checks that every labelled item has a collected
 * (idsta 3) movement. Without the flag it creates one note of codTopNotaFiscal, copying the items
 * and relinking their labels. With the flag it creates a master note of codTopMasterCupomFiscal,
 * then spreads that note's labels over secondary notes of codTopSecundCupomFiscal, one partner
 * with positive balance per note and at most four labels each. Created note numbers are gathered
 * so that any exception deletes their headers, and the final message is returned through the
 * context.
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
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Action-button routine whose whole work happens in doAction; the two service fields are rebuilt
 * from the context on every call.
 */
public class AcaoGerarPedidosParaFaturarLojaMaracanau implements AcaoRotinaJava {
 
	/**
	 * Creates note headers and items, links new items to their source item and recomputes volumes.
	 */
	private SkwServicoCompras skwServicoCompras;
	private SkwServicoProducao skwServicoProducao;
	
	@Override
	public void doAction(ContextoAcao contexto) throws Exception {
		// Both services are built from the same context the queries come from, so headers and
		// items they save belong to this action's session.
		skwServicoProducao = new SkwServicoProducao(contexto);
		skwServicoCompras = new SkwServicoCompras(contexto);
		SimpleDateFormat formatter2 = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss");
		StringBuffer mensagem = new StringBuffer();
		// Each query gets its own executor because they run nested: item and label cursors are
		// iterated while the header cursor is still open.
		QueryExecutor queryNota = contexto.getQuery();
		QueryExecutor queryItens = contexto.getQuery();
		QueryExecutor queryValidacaoColeta = contexto.getQuery();
		QueryExecutor queryItensParaCF = contexto.getQuery();
		QueryExecutor queryNotaItemAvo = contexto.getQuery();
		QueryExecutor queryLimiteParceiro = contexto.getQuery();
		QueryExecutor queryDatas = contexto.getQuery();
		QueryExecutor queryUpdCab = contexto.getQuery();
		// Maps partner code to remaining balance for the current order. It is refilled from the
		// balance view for each flagged order and decremented as labels are placed on secondary
		// notes.
		Map<Long, BigDecimal> mapaListaParceirosSaldo = new HashMap<Long, BigDecimal>();
		String codTopNotaFiscal           = "702";
		String codTopMasterCupomFiscal    = "677";
		String codTopSecundCupomFiscal    = "701";
		// Filled by sqlDatas with the latest DHALTER of each operation type and passed to
		// saveCabecalhoNota with the matching code.
		String dhAlterTopNotaFiscal	      = "";
		String dhAlterTopMasterCupomFiscal= "";
		String dhAlterTopSecundCupomFiscal= "";
		// Serves both as the filter for collected movements in the label queries and as the status
		// written on every new movement row.
		String idStaColetado = "3";
		String usuLogado = contexto.getUsuarioLogado().toString();
		String mensagemColeta = "";
		// Number of labels a secondary note receives before a new header is opened for the same
		// partner.
		int qtdMaximaPecasPorCF = 4;
		String nuNotaVenda = "";
		String nuNotaCupomFiscal = "";
		// Holds every created note number, is never cleared between rows and is read by the volume
		// loop and by the rollback on failure. As a result the volume loop also revisits notes
		// made for earlier rows.
		List<String> listNotasAdicionadas = new ArrayList<String>();
	
		try {
			Registro linhas[] = contexto.getLinhas();
			Registro[] registros = linhas;
			int length = linhas.length;
			for (int i = 0; i < length; i++) {
				Registro registro = registros[i];
				try {
					// The selected row's NUNOTA is the key for the header, item, label and
					// validation queries below.
					BigDecimal nuNota     = (BigDecimal) registro.getCampo("NUNOTA");
					String sqlNota = " 	SELECT c.nunota, c.codtipoper, c.tipmov, codemp, statusnfe, codparc, vlrnota, dhtipvenda, codvend, ";
						   sqlNota += "				NVL(c.qtdvol,0) qtdvol, NVL(c.peso,0) pesoLiquido, codnat, codcencus, serienota, observacao, ";
						   sqlNota += "				NVL(c.pesobruto,0) pesoBruto, statusnfe, codparcdest, codtipvenda, AD_CUPOMFISCAL, AD_TIPOPEDIDO, ";
						   sqlNota += "				numpedido2, dtfatur, dtprevent, AD_OBSERVACAOPEDIDO ";
						   sqlNota += "		  FROM TGFCAB c ";
						   sqlNota += "		 WHERE c.nunota = {NUNOTA} ";
					queryNota.setParam("NUNOTA", nuNota);
					queryNota.nativeSelect(sqlNota);
					while(queryNota.next()) {
						String tipmov = queryNota.getString("tipmov");
						int codEmp = queryNota.getInt("codemp");
						BigDecimal vlrNota = queryNota.getBigDecimal("vlrnota");
						String statusnfe = queryNota.getString("statusnfe");
						int codTipOper = queryNota.getInt("codtipoper");
						int codParc = queryNota.getInt("codparc");
						int codParcDest = queryNota.getInt("codparcdest");
						int codTipVenda = queryNota.getInt("codtipvenda");
						int codVend   = queryNota.getInt("codvend");
						String dtFatur  = "";
						// Dates stay empty when null; an empty string later means the update
						// leaves that column out.
						if(queryNota.getDate("dtfatur") != null) {
							dtFatur = formatter2.format(queryNota.getDate("dtfatur"));
						}
						String dtPrevEnt  = "";
						if(queryNota.getDate("dtprevent") != null) {
							dtPrevEnt = formatter2.format(queryNota.getDate("dtprevent"));
						}
						String tipoPedido = queryNota.getString("AD_TIPOPEDIDO");
						String observacaoPedido = "";
						String numPedido2 = "";
						BigDecimal qtdVol = queryNota.getBigDecimal("qtdvol");
						BigDecimal pesoLiquido = queryNota.getBigDecimal("pesoLiquido");
						BigDecimal pesoBruto = queryNota.getBigDecimal("pesoBruto");
						String dhTipVenda = formatter2.format(queryNota.getDate("dhtipvenda"));
						String codNat = queryNota.getString("codnat");
						String codCenCus = queryNota.getString("codcencus");
						String serienota = queryNota.getString("serienota");
						String observacao = "";
						if(queryNota.getString("AD_OBSERVACAOPEDIDO") != null) {
							observacaoPedido = queryNota.getString("AD_OBSERVACAOPEDIDO");
						}
						
						if(queryNota.getString("observacao") != null)
							observacao = queryNota.getString("observacao");
						
						if(queryNota.getString("numpedido2") != null) {
							numPedido2 = queryNota.getString("numpedido2");
						}
						
						boolean isCupomFiscal = false;
						// Only the exact value "S" selects the master/secondary path; null or any
						// other value takes the single-note path.
						if("S".equals(queryNota.getString("AD_CUPOMFISCAL"))) {
							isCupomFiscal = true;
						}
						
						// Both checks report through contexto.mostraErro. Any codtipoper other
						// than 608 fails the second check whatever tipmov is.
						if(!tipmov.equals("V") && !"608".equals(String.valueOf(codTipOper))) {
							contexto.mostraErro("Só é possivel realizar a coleta para TOP do tipo de movimento de Venda.");
						}
						
						if(!"608".equals(String.valueOf(codTipOper))) {
							contexto.mostraErro("Só é possível realizar a transferência para a TOP 608 ");
						}
						
						if(isCupomFiscal) {
							// Reads every partner whose CODPARCMATRIZ is the order's partner, so
							// the balance covers the partner and its grouped partners.
							String sqlLimiteParceiro = " 	SELECT 	CODPARC, SALDO ";
								   sqlLimiteParceiro += "			FROM 	VW_SALDO_CLIENTE_CF_MES_ATUAL ";
								   sqlLimiteParceiro += "			WHERE 	CODPARCMATRIZ = {CODPARC} ";
							// Cleared first so balances from a previous selected row never leak
							// into this order's split.
							mapaListaParceirosSaldo.clear();
							queryLimiteParceiro.setParam("CODPARC", codParc);
							queryLimiteParceiro.nativeSelect(sqlLimiteParceiro);
							BigDecimal totalSaldoDisponivelParceiro = BigDecimal.ZERO;
							while (queryLimiteParceiro.next()) {
								// The map keeps the first SALDO seen per CODPARC, while the total
								// adds every row returned.
								if(mapaListaParceirosSaldo.get(Long.valueOf(queryLimiteParceiro.getInt("CODPARC"))) == null) {
									mapaListaParceirosSaldo.put(new Long(queryLimiteParceiro.getInt("CODPARC")), queryLimiteParceiro.getBigDecimal("SALDO"));
								}
								totalSaldoDisponivelParceiro = totalSaldoDisponivelParceiro.add(queryLimiteParceiro.getBigDecimal("SALDO"));
							}
							
							// Example: vlrNota 500 with balances 200 and 250 gives a total of 450,
							// which is below 500, so the error is shown.
							if(totalSaldoDisponivelParceiro.compareTo(vlrNota) < 0) {
								contexto.mostraErro("Atenção: O valor do Pedido é " + vlrNota + " e o saldo disponível do cliente e seus agregados é: " + totalSaldoDisponivelParceiro + ". Realizar inclusão de novo cliente agregado para disponibilizar saldo.");
							}
						}
						
						// One row from DUAL with three scalar subqueries, one per operation code,
						// each taking the maximum DHALTER.
						String sqlDatas = " SELECT (SELECT MAX(DHALTER) DHALTER ";
							   sqlDatas += "          FROM tgftop ";
							   sqlDatas += "           WHERE tgftop.codtipoper = {CODTOPNOTAFICAL}) dhAlterTopNotaFiscal, ";
							   sqlDatas += "         (SELECT MAX(DHALTER) DHALTER2 ";
							   sqlDatas += "            FROM tgftop ";
							   sqlDatas += "           WHERE tgftop.codtipoper = {CODTOPMASTERCUPOMFISCAL}) dhAlterTopMasterCupomFiscal, ";
							   sqlDatas += "         (SELECT MAX(DHALTER) DHALTER3 ";
							   sqlDatas += "            FROM tgftop ";
							   sqlDatas += "           WHERE tgftop.codtipoper = {CODTOPSECUNDCUPOMFISCAL}) dhAlterTopSecundCupomFiscal ";
							   sqlDatas += "    FROM DUAL  ";
						queryDatas.setParam("CODTOPNOTAFICAL", codTopNotaFiscal);
						queryDatas.setParam("CODTOPMASTERCUPOMFISCAL", codTopMasterCupomFiscal);
						queryDatas.setParam("CODTOPSECUNDCUPOMFISCAL", codTopSecundCupomFiscal);
						queryDatas.nativeSelect(sqlDatas);
						while (queryDatas.next()) {
							dhAlterTopNotaFiscal = formatter2.format(queryDatas.getDate("dhAlterTopNotaFiscal"));
							dhAlterTopMasterCupomFiscal = formatter2.format(queryDatas.getDate("dhAlterTopMasterCupomFiscal"));
							dhAlterTopSecundCupomFiscal = formatter2.format(queryDatas.getDate("dhAlterTopSecundCupomFiscal"));
						}
						
						// Only items with a non-null controle are read; their lot is passed as
						// nroLoteSaida when copying items.
						String sqlItens = " SELECT c.nunota, i.vlrtot, c.codemp, i.sequencia, i.codprod, nvl(i.controle,'0') as controle, i.QTDVOL, i.qtdneg, i.vlrunit, c.tipmov, c.codtipoper, NVL(i.AD_QTDVOLPARACOLETAR,0) QTDVOLPARACOLETAR, i.codlocalorig ";
							   sqlItens += "		  FROM TGFCAB c, TGFITE i ";
							   sqlItens += "		 WHERE c.nunota = i.nunota ";
							   sqlItens += "		   AND i.controle IS NOT NULL ";
							   sqlItens += "		   AND c.nunota = {NUNOTA} ";
						queryItens.setParam("NUNOTA", nuNota);
						queryItens.nativeSelect(sqlItens);
	
						// Every such item must have at least one linked label whose current
						// movement has idsta 3, otherwise an error names the note and sequence.
						while(queryItens.next()) {
							int sequencia = queryItens.getInt("sequencia");
							String sqlNotaItemAvo = "	SELECT 	cia.NUNOTA ";
								   sqlNotaItemAvo += "		FROM 	AD_TGFCABITEAVO cia, ";
								   sqlNotaItemAvo += "				TPRAVO avo, ";
								   sqlNotaItemAvo += "				AD_TPRAVOMOV mov ";
								   sqlNotaItemAvo += "	  	WHERE 	cia.Nunota = mov.nunota ";
								   sqlNotaItemAvo += "   		AND avo.id = mov.id ";
								   sqlNotaItemAvo += "   		AND avo.ad_sequenciaatual = mov.sequencia ";
								   sqlNotaItemAvo += "   		AND mov.idsta = 3 ";
								   sqlNotaItemAvo += "   		AND avo.id = cia.idavo ";
								   sqlNotaItemAvo += "   		AND cia.NUNOTA = {NUNOTA} ";
								   sqlNotaItemAvo += "   		AND cia.ITESEQ = {ITESEQ} ";
							queryNotaItemAvo.setParam("NUNOTA", nuNota);
							queryNotaItemAvo.setParam("ITESEQ", sequencia);
							queryNotaItemAvo.nativeSelect(sqlNotaItemAvo);
							boolean possuiNotaItemAvo = false;
							while(queryNotaItemAvo.next()) {
								possuiNotaItemAvo = true;
							}
							if(!possuiNotaItemAvo) {
								contexto.mostraErro("Não foi realizado coleta conferida para a nota: " + nuNota + " e sequencia: " + sequencia);
							}
						}
						
						// Counts the labels linked to the order and how many have idsta 3 on their
						// current sequence. Example: 5 associated and 4 collected gives 4 < 5, so
						// the error is shown.
						String sqlValidacaoColeta = "	SELECT 	NVL(SUM((CASE ";
							   sqlValidacaoColeta += "					          WHEN mov.idsta = 3 THEN ";
							   sqlValidacaoColeta += "							  1 ";
							   sqlValidacaoColeta += "						  ELSE ";
							   sqlValidacaoColeta += "		 					  0 ";
							   sqlValidacaoColeta += "				   END)),0) TOTAL_ETIQUETAS_CONFERIDAS, ";
							   sqlValidacaoColeta += "			       COUNT(cia.idavo) TOTAL_ETIQUETAS_ASSOCIADAS ";
							   sqlValidacaoColeta += "			FROM  AD_TGFCABITEAVO cia, TPRAVO avo, AD_TPRAVOMOV mov, TGFITE ite ";
							   sqlValidacaoColeta += "			WHERE cia.Nunota = mov.nunota ";
							   sqlValidacaoColeta += "			  AND avo.id = mov.id ";
							   sqlValidacaoColeta += "			  AND avo.ad_sequenciaatual = mov.sequencia ";
							   sqlValidacaoColeta += "			  AND avo.id = cia.idavo ";
							   sqlValidacaoColeta += "			  AND ite.sequencia = cia.ITESEQ ";
							   sqlValidacaoColeta += "			  AND ite.nunota = cia.NUNOTA ";
							   sqlValidacaoColeta += "			  AND cia.NUNOTA = {NUNOTA}";
						queryValidacaoColeta.setParam("NUNOTA", nuNota);
						queryValidacaoColeta.nativeSelect(sqlValidacaoColeta);
						int totalEtiquetaConferida = 0;
						int totalEtiquetaAssociada = 0;
						while (queryValidacaoColeta.next()) {
							totalEtiquetaConferida = queryValidacaoColeta.getInt("TOTAL_ETIQUETAS_CONFERIDAS");
							totalEtiquetaAssociada = queryValidacaoColeta.getInt("TOTAL_ETIQUETAS_ASSOCIADAS");
						}
						
						if(totalEtiquetaConferida < totalEtiquetaAssociada) {
							contexto.mostraErro("Total etiquetas associadas: " + totalEtiquetaAssociada +  " e total conferidas: " + totalEtiquetaConferida);
						}
						
						
						// Built once per order and applied to every note created from it by
						// replacing {nunota}. It copies the seller, order observation, type,
						// numpedido2 and the two dates from the source header, with single quotes
						// doubled.
						String sqlUpd = " UPDATE TGFCAB c SET CODVEND = " + codVend;
							   sqlUpd += ", AD_OBSERVACAOPEDIDO = '" + observacaoPedido.replace("'", "''") + "'";
							   // A null AD_TIPOPEDIDO is written as an empty string.
							   sqlUpd += ", AD_TIPOPEDIDO = '" + (tipoPedido == null ? "" : tipoPedido) + "'";
						if(!"".equals(numPedido2)) {
							sqlUpd += ", numpedido2 = '" + numPedido2.replace("'", "''") + "'";							   
						}
						
						if(!"".equals(dtFatur)) {
							sqlUpd += ", DTFATUR = to_date('" + dtFatur + "','dd/MM/yyyy HH24:mi:ss')";					   
						}
						
						
						if(!"".equals(dtPrevEnt)) {
							sqlUpd += ", DTPREVENT = to_date('" + dtPrevEnt  + "','dd/MM/yyyy HH24:mi:ss')";					   
						}
						
						sqlUpd += " WHERE nunota = {nunota}";
						
						// Lists a note's labels whose current movement has status IDSTA, ordered
						// by item, product, lot and location; valor_total is vlrunit times the
						// label's pesoliq. It is run against the source order per item, and later
						// against the master note.
						String sqlNotaItemAvo = "	SELECT cia.NUNOTA, ";
							   sqlNotaItemAvo += "  	       cia.ITESEQ, ";
							   sqlNotaItemAvo += "  	       cia.idavo, ";
							   sqlNotaItemAvo += "  	       ite.codprod, ";
							   sqlNotaItemAvo += "  	       avo.nrolote, ";
							   sqlNotaItemAvo += "  	       avo.pesoliq, ";
							   sqlNotaItemAvo += "  	       avo.pesobruto, ";
							   sqlNotaItemAvo += "  	       mov.codlocal, ";
							   sqlNotaItemAvo += "				   mov.CODLOCEND, ";
							   sqlNotaItemAvo += "				   mov.sequencia, ";
							   sqlNotaItemAvo += "  	       ite.vlrunit, ";
							   sqlNotaItemAvo += "  	       (ite.vlrunit * avo.pesoliq) valor_total, ";
							   sqlNotaItemAvo += "  	       mov.idsta ";
							   sqlNotaItemAvo += "  	  FROM AD_TGFCABITEAVO cia, TPRAVO avo, AD_TPRAVOMOV mov, TGFITE ite ";
							   sqlNotaItemAvo += " 		 WHERE cia.Nunota = mov.nunota ";
							   sqlNotaItemAvo += "  	   AND avo.id = mov.id ";
							   sqlNotaItemAvo += "  	   AND avo.ad_sequenciaatual = mov.sequencia ";
							   sqlNotaItemAvo += "  	   AND mov.idsta = {IDSTA} ";
							   sqlNotaItemAvo += "  	   AND avo.id = cia.idavo ";
							   sqlNotaItemAvo += "  	   AND ite.sequencia = cia.ITESEQ ";
							   sqlNotaItemAvo += "  	   AND ite.nunota = cia.NUNOTA ";
							   sqlNotaItemAvo += "  	   AND cia.NUNOTA = {NUNOTA} ";
							   sqlNotaItemAvo += "  	 ORDER BY cia.ITESEQ, ite.codprod, avo.nrolote, mov.codlocal ";
							   
						if(isCupomFiscal) {
							queryItens.setParam("NUNOTA", nuNota);
							queryItens.nativeSelect(sqlItens);
							// Master header is saved with "P" and the source partner and
							// destination; the returned note number comes back as a string and is
							// parsed where an int is needed.
							String nuNotaTop677 = skwServicoCompras.saveCabecalhoNota(null, "0", String.valueOf(codEmp), codTopMasterCupomFiscal, dhAlterTopMasterCupomFiscal, "P",
									String.valueOf(codParc), String.valueOf(codParcDest), String.valueOf(codTipVenda), dhTipVenda,String.valueOf(codCenCus), String.valueOf(codNat), "1", "", 
									Long.valueOf(qtdVol.longValue()), pesoLiquido, pesoBruto, "", null, String.valueOf(codVend));
							mensagemColeta +=  ", CF Master TOP[" + codTopMasterCupomFiscal + "]: " + nuNotaTop677;
							listNotasAdicionadas.add(nuNotaTop677);
							// Copies the source header fields onto the master note right after it
							// is created.
							EnviromentUtils.updateQueryConnection(sqlUpd.replace("{nunota}", nuNotaTop677));
							queryItens.setParam("NUNOTA", nuNota);
							queryItens.nativeSelect(sqlItens);
							while(queryItens.next()) {
								int sequencia = queryItens.getInt("SEQUENCIA");
								int codLocalOrig = queryItens.getInt("codlocalorig");
								BigDecimal qtdNeg = queryItens.getBigDecimal("qtdneg");
								BigDecimal vltUnitLiq = queryItens.getBigDecimal("vlrunit");
								int qtdVolIteSaida = queryItens.getInt("QTDVOL");
								// Total is truncated to two decimals, for example 3.333 × 3 =
								// 9.999 becomes 9.99.
								BigDecimal vltTotLiq = vltUnitLiq.multiply(qtdNeg).setScale(2, BigDecimal.ROUND_DOWN);
								int codProd = queryItens.getInt("codprod");
								String nroLoteSaida = queryItens.getString("controle");
								// The returned sequence identifies the new item both in the label
								// link and in the source-to-new item link saved after the label
								// loop.
								String sequenciaTop677 = skwServicoCompras.saveItensNota(codEmp, Integer.parseInt(nuNotaTop677), codProd, qtdNeg, vltUnitLiq, vltTotLiq, qtdVolIteSaida, codLocalOrig, nroLoteSaida);	
								// The full collected-label list of the order is re-read for each
								// item and filtered in Java. A label moves only when its item
								// sequence, product, location and lot all match this item.
								queryNotaItemAvo.setParam("NUNOTA", nuNota);
								queryNotaItemAvo.setParam("IDSTA", idStaColetado);
								queryNotaItemAvo.nativeSelect(sqlNotaItemAvo);
								while(queryNotaItemAvo.next()) {
									int sequenciaNota  = queryNotaItemAvo.getInt("ITESEQ");
									int idAvo608 = queryNotaItemAvo.getInt("idavo");
									int codLocal608 = queryNotaItemAvo.getInt("codlocal");
									int codLocEnd608 = queryNotaItemAvo.getInt("CODLOCEND");
									int sequenciaAtualEmbalagem = queryNotaItemAvo.getInt("sequencia");
									int codProd608 = queryNotaItemAvo.getInt("codprod");
									String nrolote608 = queryNotaItemAvo.getString("nrolote"); 
									if(sequenciaNota == sequencia && codProd608 == codProd && codLocal608 == codLocalOrig && nroLoteSaida.equals(nrolote608) ) {
										String sqlInsertTgfCabIteAvo = " INSERT INTO AD_TGFCABITEAVO(NUNOTA, ITESEQ, IDAVO) values (";
												   sqlInsertTgfCabIteAvo += nuNotaTop677 + ", " + sequenciaTop677 + ", " + idAvo608 + ")  ";
										EnviromentUtils.updateQueryConnection(sqlInsertTgfCabIteAvo);
										// The new movement row uses the next number after the
										// sequence read, status 3, and points at the master note
										// with the label's location and address.
										sequenciaAtualEmbalagem++;
										String sqlInsertTprAvoMov = " INSERT INTO AD_TPRAVOMOV(ID, SEQUENCIA, IDSTA, DATAMOV, CODEMP, NUNOTA, CODLOCAL, CODLOCEND, USUARIOULTALTERACAO, DATAULTALTERACAO) values (";
											   sqlInsertTprAvoMov += idAvo608 + ", " + sequenciaAtualEmbalagem + ", " + idStaColetado + ", sysdate ";
											   sqlInsertTprAvoMov += ", " + codEmp + ", " + nuNotaTop677 + ", " + codLocal608;
											   sqlInsertTprAvoMov += ", " + codLocEnd608 + ", " + usuLogado +  ", sysdate )";
										EnviromentUtils.updateQueryConnection(sqlInsertTprAvoMov);
									}
								}
								// Records that the new master item comes from this source order
								// and sequence with quantity qtdNeg.
								skwServicoCompras.saveCompraVendaVariosPedido(Integer.parseInt(nuNotaTop677), sequenciaTop677, qtdNeg, nuNota.intValue(), sequencia);
								
							}
							
							// Reads the labels whose link and current collected movement refer to
							// the master note; these are spread over secondary notes.
							queryNotaItemAvo.setParam("NUNOTA", nuNotaTop677);
							queryNotaItemAvo.setParam("IDSTA", idStaColetado);
							queryNotaItemAvo.nativeSelect(sqlNotaItemAvo);
							int totalCFAdicionado = 0;
							// Reset to false for each label, then set again by the partner checks
							// below.
							boolean adicionarCabecalhoCFNovo = true;
							Long codParcCupomFiscal = null;
							while(queryNotaItemAvo.next()) {
								adicionarCabecalhoCFNovo = false;
								int nuNotaV = queryNotaItemAvo.getInt("NUNOTA");
								int seqV = queryNotaItemAvo.getInt("ITESEQ");
								int idAvo = queryNotaItemAvo.getInt("idavo");
								int sequenciaAtualEmbalagem = queryNotaItemAvo.getInt("sequencia");
								int codProd677 = queryNotaItemAvo.getInt("codprod");
								String nroLote677 = queryNotaItemAvo.getString("nrolote"); 
								BigDecimal pesoLiq677 = queryNotaItemAvo.getBigDecimal("pesoliq");
								BigDecimal pesoBruto677 = queryNotaItemAvo.getBigDecimal("pesobruto");
								int codLocal = queryNotaItemAvo.getInt("codlocal");
								int codLocEnd = queryNotaItemAvo.getInt("CODLOCEND");
								BigDecimal vlrUnit = queryNotaItemAvo.getBigDecimal("vlrunit");
								BigDecimal vlrTotal = queryNotaItemAvo.getBigDecimal("valor_total").setScale(2, BigDecimal.ROUND_DOWN);
								boolean etiquetaAtribuida = false;
								// Partners are tried in HashMap iteration order, and the first
								// with balance above zero takes the label. The label total is
								// subtracted even if the balance goes negative. Example: balance
								// 30 and label 50 leave -20, so later labels skip that partner.
								for (Iterator iterator = mapaListaParceirosSaldo.keySet().iterator(); iterator.hasNext();) {
									Long codParcMapa = (Long) iterator.next();
									BigDecimal vlrSaldoDisponivel = mapaListaParceirosSaldo.get(codParcMapa);
									if(vlrSaldoDisponivel.doubleValue() > 0){
										vlrSaldoDisponivel = vlrSaldoDisponivel.subtract(vlrTotal);
										mapaListaParceirosSaldo.put(codParcMapa, vlrSaldoDisponivel);
										// Trace: the first label opens a note because the counter
										// is 0 and codParcCupomFiscal is null. Labels two to four
										// share it. The fifth finds the counter at 4 and opens a
										// new note, and so does any label going to a different
										// partner.
										if(totalCFAdicionado == 0) {
											adicionarCabecalhoCFNovo = true;
										}
										
										if(totalCFAdicionado >= qtdMaximaPecasPorCF || !codParcMapa.equals(codParcCupomFiscal)){
											adicionarCabecalhoCFNovo = true;
											totalCFAdicionado = 0;
										}
										
										if(adicionarCabecalhoCFNovo){
											codParcCupomFiscal = codParcMapa;
											// Secondary header uses the chosen partner as both
											// partner and destination, with the source order's
											// totals, observation and seller.
											nuNotaCupomFiscal = skwServicoCompras.saveCabecalhoNota(null, "0", String.valueOf(codEmp), codTopSecundCupomFiscal, dhAlterTopSecundCupomFiscal, "V",
													String.valueOf(codParcMapa), String.valueOf(codParcMapa), String.valueOf(codTipVenda), dhTipVenda,codCenCus, codNat, "1", "", 
													Long.valueOf(qtdVol.longValue()), pesoLiquido, pesoBruto, observacao, null, String.valueOf(codVend));
											mensagemColeta +=  ", CF Secundária TOP[" + codTopSecundCupomFiscal + "]: " + nuNotaCupomFiscal;
											EnviromentUtils.updateQueryConnection(sqlUpd.replace("{nunota}", nuNotaCupomFiscal));
										}
										
										// Each label becomes its own item with pesoliq as
										// quantity, the label value as total and volume 1.
										String sequenciaCupomFiscal = skwServicoCompras.saveItensNota(codEmp, Integer.parseInt(nuNotaCupomFiscal), codProd677, pesoLiq677, vlrUnit, vlrTotal, 1, codLocal, nroLote677);	
										// Links the secondary item back to the master note item
										// the label came from (nuNotaV, seqV).
										skwServicoCompras.saveCompraVendaVariosPedido(Integer.parseInt(nuNotaCupomFiscal), sequenciaCupomFiscal, pesoLiq677, nuNotaV, seqV);
										String sqlInsertTgfCabIteAvo = " INSERT INTO AD_TGFCABITEAVO(NUNOTA, ITESEQ, IDAVO) values (";
										   	   sqlInsertTgfCabIteAvo += nuNotaCupomFiscal + ", " + sequenciaCupomFiscal + ", " + idAvo + ")  ";
										EnviromentUtils.updateQueryConnection(sqlInsertTgfCabIteAvo);
										// The new movement number is two above the sequence read
										// from the master-linked movement.
										sequenciaAtualEmbalagem = sequenciaAtualEmbalagem + 2;
										String sqlInsertTprAvoMov = " INSERT INTO AD_TPRAVOMOV(ID, SEQUENCIA, IDSTA, DATAMOV, CODEMP, NUNOTA, CODLOCAL, CODLOCEND, USUARIOULTALTERACAO, DATAULTALTERACAO) values (";
											   sqlInsertTprAvoMov += idAvo + ", " + sequenciaAtualEmbalagem +  ", " + idStaColetado + ", sysdate ";
											   sqlInsertTprAvoMov += ", " + codEmp + ", " + nuNotaCupomFiscal + ", " + codLocal;
											   sqlInsertTprAvoMov += ", " + codLocEnd + ", " + usuLogado +  ", sysdate )";
										EnviromentUtils.updateQueryConnection(sqlInsertTprAvoMov);
										etiquetaAtribuida = true;
										break;
									}
								
								}
								// Reached when no partner in the map still has a positive balance
								// for this label.
								if(!etiquetaAtribuida) {
									contexto.mostraErro("Atenção: Saldo disponível do cliente e seus agregados insuficiente para a etiqueta: " + idAvo + ". Realizar inclusão de novo cliente agregado para disponibilizar saldo.");
								}
								// Added once per label, so a secondary note number can appear
								// several times in the list.
								listNotasAdicionadas.add(nuNotaCupomFiscal);
								totalCFAdicionado++;
							}
							
							// Recomputes volumes on every note collected so far, after all items
							// and labels are in place.
							for (String nuNotaTemp : listNotasAdicionadas) {
								skwServicoCompras.atualizarVolumesNota(Integer.parseInt(nuNotaTemp));
							}
							
						}else {
							// Single-note path: one note of codTopNotaFiscal for the order's
							// partner, with the same item and label copy as the master note.
							String nuNotaTop702 = skwServicoCompras.saveCabecalhoNota(null, "0", String.valueOf(codEmp), codTopNotaFiscal, dhAlterTopNotaFiscal, "V",
									String.valueOf(codParc), String.valueOf(codParcDest), String.valueOf(codTipVenda), dhTipVenda,codCenCus, codNat, "1", "", 
									Long.valueOf(qtdVol.longValue()), pesoLiquido, pesoBruto, observacao, null, String.valueOf(codVend));
							mensagemColeta +=  ", NF TOP[" + codTopNotaFiscal + "]: " + nuNotaTop702;
							listNotasAdicionadas.add(nuNotaTop702);
							EnviromentUtils.updateQueryConnection(sqlUpd.replace("{nunota}", nuNotaTop702));
							queryItens.setParam("NUNOTA", nuNota);
							queryItens.nativeSelect(sqlItens);
							while(queryItens.next()) {
								int sequencia = queryItens.getInt("SEQUENCIA");
								int codLocalOrig = queryItens.getInt("codlocalorig");
								BigDecimal qtdNeg = queryItens.getBigDecimal("qtdneg");
								BigDecimal vltUnitLiq = queryItens.getBigDecimal("vlrunit");
								int qtdVolIteSaida = queryItens.getInt("QTDVOL");
								BigDecimal vltTotLiq = vltUnitLiq.multiply(qtdNeg).setScale(2, BigDecimal.ROUND_DOWN);
								int codProd = queryItens.getInt("codprod");
								String nroLoteSaida = queryItens.getString("controle");
								// The sequence returned here keys both the label links and the
								// source-to-new link saved after the label loop.
								String sequenciaTop702 = skwServicoCompras.saveItensNota(codEmp, Integer.parseInt(nuNotaTop702), codProd, qtdNeg, vltUnitLiq, vltTotLiq, qtdVolIteSaida, codLocalOrig, nroLoteSaida);		
								queryNotaItemAvo.setParam("NUNOTA", nuNota);
								queryNotaItemAvo.setParam("IDSTA", idStaColetado);
								queryNotaItemAvo.nativeSelect(sqlNotaItemAvo);
								while(queryNotaItemAvo.next()) {
									int sequenciaNota  = queryNotaItemAvo.getInt("ITESEQ");
									int idAvo608 = queryNotaItemAvo.getInt("idavo");
									int codLocal608 = queryNotaItemAvo.getInt("codlocal");
									int codLocEnd608 = queryNotaItemAvo.getInt("CODLOCEND");
									int codProd608 = queryNotaItemAvo.getInt("codprod");
									String nrolote608 = queryNotaItemAvo.getString("nrolote");
									int sequenciaAtualEmbalagem = queryNotaItemAvo.getInt("sequencia");
									// Same match as the master path: item sequence, product,
									// location and lot must all agree before a label moves.
									if(sequenciaNota == sequencia && codProd608 == codProd && codLocal608 == codLocalOrig && nroLoteSaida.equals(nrolote608)) {
										String sqlInsertTgfCabIteAvo = " INSERT INTO AD_TGFCABITEAVO(NUNOTA, ITESEQ, IDAVO) values (";
												   sqlInsertTgfCabIteAvo += nuNotaTop702 + ", " + sequenciaTop702 + ", " + idAvo608 + ")  ";
										EnviromentUtils.updateQueryConnection(sqlInsertTgfCabIteAvo);
										// The new movement row takes the next number after the
										// label's current sequence and points at the new note.
										sequenciaAtualEmbalagem++;
										
										String sqlInsertTprAvoMov = " INSERT INTO AD_TPRAVOMOV(ID, SEQUENCIA, IDSTA, DATAMOV, CODEMP, NUNOTA, CODLOCAL, CODLOCEND, USUARIOULTALTERACAO, DATAULTALTERACAO) values (";
											   sqlInsertTprAvoMov += idAvo608 + ", " + sequenciaAtualEmbalagem + ", " + idStaColetado + ", sysdate ";
											   sqlInsertTprAvoMov += ", " + codEmp + ", " + nuNotaTop702 + ", " + codLocal608;
											   sqlInsertTprAvoMov += ", " + codLocEnd608 + ", " + usuLogado +  ", sysdate )";
										EnviromentUtils.updateQueryConnection(sqlInsertTprAvoMov);
									}
								}
								skwServicoCompras.saveCompraVendaVariosPedido(Integer.parseInt(nuNotaTop702), sequenciaTop702, qtdNeg, nuNota.intValue(), sequencia);
								
							}
									
						}								
					}
					
				} catch(Exception e) {
	    			// Prints the trace and rethrows only the message, so the outer catch runs the
	    			// rollback for any failing row.
	    			e.printStackTrace();
	    			throw new Exception(e.getMessage());
	    		}
			}
			// mensagemColeta starts with ", ", so the listed note numbers follow the fixed text
			// directly.
			mensagem.append("Pedidos gerados com sucesso. " + mensagemColeta);
		} catch(Exception e) {
			// Removes the headers created before the failure, including those from earlier
			// successful rows of the same run.
			if(listNotasAdicionadas != null){
				// Sorts the note numbers as strings in descending order, for example "99" before
				// "100", since "9" sorts above "1".
				Collections.sort(listNotasAdicionadas, new Comparator<Object>() {
		            public int compare(Object o1, Object o2) {
		            	String rel1  = (String) o1;
	            		String rel2  = (String) o2;
	                    return (rel1.compareTo(rel2)) * -1;
		            }
				});
				for (String nuNotaTemp : listNotasAdicionadas) {
				// Deletes by note number from TGFCAB only; no other table is touched here.
				String sqlDelete = " DELETE FROM TGFCAB WHERE NUNOTA = " + nuNotaTemp;
				EnviromentUtils.updateQueryConnection(sqlDelete);
				}
			}
			// Reports the full exception text through the context, and the message alone is
			// appended to the returned message.
			contexto.mostraErro(e.toString());
			mensagem.append(e.getMessage());
		} finally {
			// Runs on success and failure alike, setting the returned message and closing every
			// executor opened at the start.
			contexto.setMensagemRetorno(mensagem.toString());
			queryNota.close();
			queryItens.close();
			queryNotaItemAvo.close();
			queryDatas.close();
			queryLimiteParceiro.close();
			queryItensParaCF.close();
			queryUpdCab.close();
			queryValidacaoColeta.close();
		}
	}

}
