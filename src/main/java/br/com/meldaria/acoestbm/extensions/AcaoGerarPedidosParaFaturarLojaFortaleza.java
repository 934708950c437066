/*
 * Turns each selected order header into new sales documents and moves the order's labelled
 * packages (tags) onto them. For each selected NUNOTA it reads the header and checks the operation
 * type and the tag collection status. When the header is flagged AD_CUPOMFISCAL = 'S', it also
 * checks partner balances. Cupom-fiscal orders get one master note (TOP 677) that copies every
 * item. The master's tags are then split across secondary notes (TOP 701) of at most four tags
 * each, charged against partner balances. Other orders get a single note (TOP 702). Every
 * generated note number is recorded so that a failure can delete those headers again.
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
 * Classe responsável em efetuar a entrega dos produtos das etiquetas de um
 * Pedido (TOP 614) e gerar os pedidos para faturamento (NF ou Cupons Fiscais)
 */
public class AcaoGerarPedidosParaFaturarLojaFortaleza implements AcaoRotinaJava {

	/**
	 * Both service objects are rebuilt from the action context at the start of each doAction call,
	 * so they only live for that call.
	 */
	private SkwServicoCompras skwServicoCompras;
	private SkwServicoProducao skwServicoProducao;

	@Override
	public void doAction(ContextoAcao contexto) throws Exception {

		// The services must exist before the row loop, because every header, item and link created
		// below goes through skwServicoCompras.
		skwServicoProducao = new SkwServicoProducao(contexto);
		skwServicoCompras = new SkwServicoCompras(contexto);

		// The same pattern is used for every date string built here, and it matches the
		// 'dd/MM/yyyy HH24:mi:ss' mask given to to_date in the update SQL.
		SimpleDateFormat formatter2 = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss");

		StringBuffer mensagem = new StringBuffer();

		// The executors are reused across rows and phases: each nativeSelect replaces the previous
		// result, so a loop over one executor must not start another select on the same executor
		// while it is still reading.
		QueryExecutor queryNota = contexto.getQuery();
		QueryExecutor queryItens = contexto.getQuery();

		QueryExecutor queryValidacaoColeta = contexto.getQuery();
		QueryExecutor queryItensParaCF = contexto.getQuery();
		QueryExecutor queryNotaItemAvo = contexto.getQuery();
		QueryExecutor queryLimiteParceiro = contexto.getQuery();
		QueryExecutor queryDatas = contexto.getQuery();
		QueryExecutor queryUpdCab = contexto.getQuery();
		// This map is refilled for each cupom fiscal order and is the source of the partner balances
		// used when distributing tags to secondary CFs.
		Map<Long, BigDecimal> mapaListaParceirosSaldo = new HashMap<Long, BigDecimal>();

		/**
		 * Dados fixos que serão utilizados para geração dos pedidos
		 */
		String codTopNotaFiscal = "702";
		// These TOP codes feed both the DHALTER lookup and the header creation calls, so changing
		// a code here changes both.
		String codTopMasterCupomFiscal = "677";
		String codTopSecundCupomFiscal = "701";
		String dhAlterTopNotaFiscal = "";
		String dhAlterTopMasterCupomFiscal = "";
		String dhAlterTopSecundCupomFiscal = "";

		// Status 3 is used as the collected state: rows with this status are selected, and each
		// tag movement written below is inserted with it.
		String idStaColetado = "3";
		String usuLogado = contexto.getUsuarioLogado().toString();
		String mensagemColeta = "";

		// This caps how many tags one secondary cupom fiscal receives before a new header is
		// opened.
		int qtdMaximaPecasPorCF = 4;

		String nuNotaVenda = "";
		// Held outside the tag loop so that tags which do not open a new header keep going into
		// the last secondary note created.
		String nuNotaCupomFiscal = "";

		// Collects every generated note number across all selected rows. It is used both to
		// refresh volumes and to delete headers on failure, and a secondary note is added once per
		// tag, so duplicates occur.
		List<String> listNotasAdicionadas = new ArrayList();
		try {
			// One pass per selected grid row; each row stands for one source order.
			Registro[] linhas = contexto.getLinhas();
			for (Registro registro : linhas) {
				try {

					// The selected row's NUNOTA is expected to be a BigDecimal; it keys every
					// query and link for this order.
					BigDecimal nuNota = (BigDecimal) registro.getCampo("NUNOTA");

					String sqlNota = " 	SELECT c.nunota, c.codtipoper, c.tipmov, codemp, statusnfe, codparc, vlrnota, dhtipvenda, codvend,  ";
					sqlNota += "				NVL(c.qtdvol,0) qtdvol, NVL(c.peso,0) pesoLiquido, codnat, codcencus, serienota, observacao, ";
					sqlNota += "				NVL(c.pesobruto,0) pesoBruto, statusnfe, codparcdest, codtipvenda, AD_CUPOMFISCAL, AD_TIPOPEDIDO, ";
					sqlNota += "				numpedido2, dtfatur, dtprevent, AD_OBSERVACAOPEDIDO ";
					sqlNota += "		  FROM TGFCAB c ";
					sqlNota += "		 WHERE c.nunota = {NUNOTA} ";
					queryNota.setParam("NUNOTA", nuNota);
					queryNota.nativeSelect(sqlNota);

					/**
					 * Atributos do cabeçalho da nota
					 * 
					 */
					while (queryNota.next()) {
						// The header query filters on the primary key, so this loop body runs at
						// most once per selected row.
						String tipmov = queryNota.getString("tipmov");
						int codEmp = queryNota.getInt("codemp");

						BigDecimal vlrNota = queryNota.getBigDecimal("vlrnota");
						String statusnfe = queryNota.getString("statusnfe");
						int codTipOper = queryNota.getInt("codtipoper");
						int codParc = queryNota.getInt("codparc");
						int codParcDest = queryNota.getInt("codparcdest");
						int codTipVenda = queryNota.getInt("codtipvenda");
						int codVend = queryNota.getInt("codvend");

						// Dates stay as empty strings when null, and the update SQL only sets
						// DTFATUR or DTPREVENT when the string is not empty.
						String dtFatur = "";
						if (queryNota.getDate("dtfatur") != null) {
							dtFatur = formatter2.format(queryNota.getDate("dtfatur"));
						}

						String dtPrevEnt = "";
						if (queryNota.getDate("dtprevent") != null) {
							dtPrevEnt = formatter2.format(queryNota.getDate("dtprevent"));
						}

						String tipoPedido = queryNota.getString("AD_TIPOPEDIDO");
						String observacaoPedido = "";
						String numPedido2 = "";

						BigDecimal qtdVol = queryNota.getBigDecimal("qtdvol");
						BigDecimal pesoLiquido = queryNota.getBigDecimal("pesoLiquido");
						BigDecimal pesoBruto = queryNota.getBigDecimal("pesoBruto");

						// Unlike dtfatur and dtprevent, dhtipvenda is formatted without a null
						// check, so the source header must carry a value.
						String dhTipVenda = formatter2.format(queryNota.getDate("dhtipvenda"));
						String codNat = queryNota.getString("codnat");
						String codCenCus = queryNota.getString("codcencus");
						String serienota = queryNota.getString("serienota");
						String observacao = "";

						if (queryNota.getString("AD_OBSERVACAOPEDIDO") != null) {
							observacaoPedido = queryNota.getString("AD_OBSERVACAOPEDIDO");
						}

						if (queryNota.getString("observacao") != null) {
							observacao = queryNota.getString("observacao");
						}

						if (queryNota.getString("numpedido2") != null) {
							numPedido2 = queryNota.getString("numpedido2");
						}

						boolean isCupomFiscal = false;

						if ("S".equals(queryNota.getString("AD_CUPOMFISCAL"))) {
							isCupomFiscal = true;
						}

						// This error only fires when the movement is not 'V' and the TOP is not
						// 614 at the same time; the next check requires TOP 614 whatever the
						// movement type.
						if (!tipmov.equals("V") && !"614".equals(String.valueOf(codTipOper))) {
							contexto.mostraErro("Só é possivel realizar a coleta para TOP do tipo de movimento de Venda.");
						}
						
						if(!"614".equals(String.valueOf(codTipOper))) {
							contexto.mostraErro("Só é possível realizar a transferência para a TOP 614 ");
						}

						if (isCupomFiscal) {
							/**
							 * Validação de Cliente com saldo para coleta da nota
							 */
							String sqlLimiteParceiro = " 	SELECT 	CODPARC, SALDO  ";
							sqlLimiteParceiro += "			FROM 	VW_SALDO_CLIENTE_CF_MES_ATUAL  ";
							sqlLimiteParceiro += "			WHERE 	CODPARCMATRIZ = {CODPARC} ";

							// With totalSaldoDisponivelParceiro as the sum, a partner with
							// balances 300 and 200 on its aggregates gives 500, which must be at
							// least vlrNota.
							mapaListaParceirosSaldo.clear();
							queryLimiteParceiro.setParam("CODPARC", codParc);
							queryLimiteParceiro.nativeSelect(sqlLimiteParceiro);

							BigDecimal totalSaldoDisponivelParceiro = BigDecimal.ZERO;
							while (queryLimiteParceiro.next()) {
								// Only the first SALDO seen for a partner is stored in the map,
								// while the total below sums every row. The map is cleared for
								// each order, so it holds only this order's partners.
								if(mapaListaParceirosSaldo.get(Long.valueOf(queryLimiteParceiro.getInt("CODPARC"))) == null){
									mapaListaParceirosSaldo.put(new Long(queryLimiteParceiro.getInt("CODPARC")),
										queryLimiteParceiro.getBigDecimal("SALDO"));	
								}
								
								totalSaldoDisponivelParceiro = totalSaldoDisponivelParceiro
										.add(queryLimiteParceiro.getBigDecimal("SALDO"));
							}
							
							// The balance is compared with the order value including decimals.
							if(totalSaldoDisponivelParceiro.compareTo(vlrNota) < 0) {
								contexto.mostraErro("Atenção: O valor do Pedido é "+vlrNota+" e o saldo disponível do cliente e seus agregados é: "+totalSaldoDisponivelParceiro+". Realizar inclusão de novo cliente agregado para disponibilizar saldo." );
							}
						}
						
						// Reads the latest DHALTER of each of the three TOP codes in one row from
						// DUAL. Each code needs at least one TGFTOP row, because a null MAX would
						// reach formatter2.format.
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
						// These values are refreshed for every selected row and are passed as the
						// TOP change dates when each header is created.
						while (queryDatas.next()) {
							dhAlterTopNotaFiscal = formatter2.format(queryDatas.getDate("dhAlterTopNotaFiscal"));
							dhAlterTopMasterCupomFiscal = formatter2
									.format(queryDatas.getDate("dhAlterTopMasterCupomFiscal"));
							dhAlterTopSecundCupomFiscal = formatter2
									.format(queryDatas.getDate("dhAlterTopSecundCupomFiscal"));
						}

						/**
						 * Realizar leitura de cada item do Pedido para verificar se existem etiquetas
						 * associadas ao item com coleta conferida.
						 * 
						 * A regra para coleta sera a mesma, seja o pedido para cupom fiscal ou não
						 */

						String sqlItens = " SELECT c.nunota, i.vlrtot, c.codemp, i.sequencia, i.codprod, nvl(i.controle,'0') as controle, i.QTDVOL, i.qtdneg, i.vlrunit, c.tipmov, c.codtipoper, NVL(i.AD_QTDVOLPARACOLETAR,0) QTDVOLPARACOLETAR, i.codlocalorig ";
						sqlItens += "		  FROM TGFCAB c, TGFITE i ";
						sqlItens += "		 WHERE c.nunota = i.nunota ";
						sqlItens += "		   AND i.controle IS NOT NULL ";
						sqlItens += "		   AND c.nunota = {NUNOTA} ";
						// Only items with a non-null lot (controle) take part in collection, and
						// the same query drives both validation and item copying below.
						queryItens.setParam("NUNOTA", nuNota);
						queryItens.nativeSelect(sqlItens);

						// Each returned item must have at least one tag whose current movement is
						// in status 3; otherwise an error naming the order and sequence is raised.
						while (queryItens.next()) {
							int sequencia = queryItens.getInt("sequencia");

							// The join on avo.ad_sequenciaatual = mov.sequencia keeps only the
							// tag's current movement, so older movements do not count.
							String sqlNotaItemAvo = "	SELECT 	cia.NUNOTA ";
							sqlNotaItemAvo += "	  		FROM 	AD_TGFCABITEAVO cia, ";
							sqlNotaItemAvo += "	  				TPRAVO avo, ";
							sqlNotaItemAvo += "	  				AD_TPRAVOMOV mov ";
							sqlNotaItemAvo += "	 		WHERE 	cia.Nunota = mov.nunota ";
							sqlNotaItemAvo += "	   			AND avo.id = mov.id ";
							sqlNotaItemAvo += "	   			AND avo.ad_sequenciaatual = mov.sequencia ";
							sqlNotaItemAvo += "	   			AND mov.idsta = 3 ";
							sqlNotaItemAvo += "	   			AND avo.id = cia.idavo ";
							sqlNotaItemAvo += "	   			AND cia.NUNOTA = {NUNOTA} ";
							sqlNotaItemAvo += "	   			AND cia.ITESEQ = {ITESEQ} ";
							queryNotaItemAvo.setParam("NUNOTA", nuNota);
							queryNotaItemAvo.setParam("ITESEQ", sequencia);
							queryNotaItemAvo.nativeSelect(sqlNotaItemAvo);

							// The result rows are only drained to learn whether any exist; their
							// values are not read.
							boolean possuiNotaItemAvo = false;
							while (queryNotaItemAvo.next()) {
								possuiNotaItemAvo = true;
							}

							if (!possuiNotaItemAvo) {
								contexto.mostraErro("Não foi realizado coleta conferida para a nota: " + nuNota
										+ " e sequencia: " + sequencia);
							}
						}

						// Counts, over all tags linked to the order, how many current movements
						// are in status 3 against how many tags are linked. For example, 5 linked
						// and 4 collected fails with "Total etiquetas associadas: 5 e total
						// conferidas: 4".
						String sqlValidacaoColeta = "	SELECT NVL(SUM((CASE ";
						sqlValidacaoColeta += "					          WHEN mov.idsta = 3 THEN ";
						sqlValidacaoColeta += "							      1 ";
						sqlValidacaoColeta += "							  ELSE ";
						sqlValidacaoColeta += "							      0 ";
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
						
						// Zero defaults mean an order with no linked tags passes this check, since
						// 0 < 0 is false.
						int totalEtiquetaConferida = 0;
						int totalEtiquetaAssociada = 0;
						while (queryValidacaoColeta.next()) {
							totalEtiquetaConferida = queryValidacaoColeta.getInt("TOTAL_ETIQUETAS_CONFERIDAS");
							totalEtiquetaAssociada = queryValidacaoColeta.getInt("TOTAL_ETIQUETAS_ASSOCIADAS");
						}
				
						if(totalEtiquetaConferida  < totalEtiquetaAssociada) {
							contexto.mostraErro("Total etiquetas associadas: "+totalEtiquetaAssociada+" e total conferidas: "+totalEtiquetaConferida);
						} 
						
						/**
						 * Montagem do SQL de atualização dos dados da nota
						 */
						String sqlUpd = " UPDATE TGFCAB c SET CODVEND = " + codVend;
						// Single quotes in the observation and in numpedido2 are doubled so that
						// the literal stays intact inside the UPDATE string.
						sqlUpd += ", AD_OBSERVACAOPEDIDO = '" + observacaoPedido.replace("'", "''") + "'";
						sqlUpd += ", AD_TIPOPEDIDO = '" + (tipoPedido == null ? "" : tipoPedido) + "'";
						if (!"".equals(numPedido2)) {
							sqlUpd += ", numpedido2 = '" + numPedido2.replace("'", "''") + "'";
						}

						// The update copies the source order's seller, observation, order type and
						// optional dates onto each generated note.
						if (!"".equals(dtFatur)) {
							sqlUpd += ", DTFATUR = to_date('" + dtFatur + "','dd/MM/yyyy HH24:mi:ss')";
						}

						if (!"".equals(dtPrevEnt)) {
							sqlUpd += ", DTPREVENT = to_date('" + dtPrevEnt + "','dd/MM/yyyy HH24:mi:ss')";
						}

						// {nunota} is not bound as a query parameter; each use replaces it by
						// string substitution with the number of the generated note before running
						// the update.
						sqlUpd += " WHERE nunota = {nunota}";

						// Lists the order's tags in a given status with their weights and
						// locations, ordered by item sequence, product, lot and location. The same
						// SQL is run first against the source order and later against the master
						// note.
						String sqlNotaItemAvo = "	SELECT cia.NUNOTA, ";
						sqlNotaItemAvo += "	  		       cia.ITESEQ, ";
						sqlNotaItemAvo += "	  		       cia.idavo, ";
						sqlNotaItemAvo += "	  		       ite.codprod, ";
						sqlNotaItemAvo += "	  		       avo.nrolote, ";
						sqlNotaItemAvo += "	  		       avo.pesoliq, ";
						sqlNotaItemAvo += "	  		       avo.pesobruto, ";
						sqlNotaItemAvo += "	  		       mov.codlocal, ";
						sqlNotaItemAvo += "				   mov.CODLOCEND, ";
						sqlNotaItemAvo += "				   mov.sequencia, ";
						sqlNotaItemAvo += "	  		       ite.vlrunit, ";
						sqlNotaItemAvo += "	  		       (ite.vlrunit * avo.pesoliq) valor_total, ";
						sqlNotaItemAvo += "	  		       mov.idsta ";
						sqlNotaItemAvo += "	  		  FROM AD_TGFCABITEAVO cia, TPRAVO avo, AD_TPRAVOMOV mov, TGFITE ite ";
						sqlNotaItemAvo += "	  		 WHERE cia.Nunota = mov.nunota ";
						sqlNotaItemAvo += "	  		   AND avo.id = mov.id ";
						sqlNotaItemAvo += "	  		   AND avo.ad_sequenciaatual = mov.sequencia ";
						sqlNotaItemAvo += "	  		   AND mov.idsta = {IDSTA} ";
						sqlNotaItemAvo += "	  		   AND avo.id = cia.idavo ";
						sqlNotaItemAvo += "	  		   AND ite.sequencia = cia.ITESEQ ";
						sqlNotaItemAvo += "	  		   AND ite.nunota = cia.NUNOTA ";
						sqlNotaItemAvo += "	  		   AND cia.NUNOTA = {NUNOTA} ";
						sqlNotaItemAvo += "	  		 ORDER BY cia.ITESEQ, ite.codprod, avo.nrolote, mov.codlocal ";

						// The cupom-fiscal path works in two phases: first it copies all items to
						// one master note, then it spreads that master's tags over secondary
						// notes.
						if (isCupomFiscal) {
							queryItens.setParam("NUNOTA", nuNota);
							queryItens.nativeSelect(sqlItens);

							/**
							 * 1 - Gerando primeiro a Top Cupom Fiscal - 677
							 */
							String nuNotaTop677 = skwServicoCompras.saveCabecalhoNota(null, "0", String.valueOf(codEmp),
									codTopMasterCupomFiscal, dhAlterTopMasterCupomFiscal, "P", String.valueOf(codParc),
									String.valueOf(codParcDest), String.valueOf(codTipVenda), dhTipVenda,
									String.valueOf(codCenCus), String.valueOf(codNat), "3", "",
									Long.valueOf(qtdVol.longValue()), pesoLiquido, pesoBruto, "", null,
									String.valueOf(codVend));

							// Each generated note is appended to the return message and to the
							// rollback list right after its header exists, before items are added.
							mensagemColeta += ", CF Master TOP[" + codTopMasterCupomFiscal + "]: " + nuNotaTop677;
							listNotasAdicionadas.add(nuNotaTop677);
							// The generated header receives the source order's commercial fields
							// through the shared update SQL.
							EnviromentUtils.updateQueryConnection(sqlUpd.replace("{nunota}", nuNotaTop677));

							/**
							 * Geração dos Itens do Pedido e realização da efetivação de remessa/baixa de
							 * etiquetas
							 */
							queryItens.setParam("NUNOTA", nuNota);
							queryItens.nativeSelect(sqlItens);
							// Each source item is copied to the master note with its original
							// quantity, unit value, volume, origin location and lot.
							while (queryItens.next()) {
								int sequencia = queryItens.getInt("SEQUENCIA");
								int codLocalOrig = queryItens.getInt("codlocalorig");

								BigDecimal qtdNeg = queryItens.getBigDecimal("qtdneg");
								BigDecimal vltUnitLiq = queryItens.getBigDecimal("vlrunit");
								int qtdVolIteSaida = queryItens.getInt("QTDVOL");
								// Truncated to two decimals: unit 3.333 × quantity 7 = 23.331
								// gives 23.33.
								BigDecimal vltTotLiq = vltUnitLiq.multiply(qtdNeg).setScale(2, BigDecimal.ROUND_DOWN);

								int codProd = queryItens.getInt("codprod");
								String nroLoteSaida = queryItens.getString("controle");

								// saveItensNota returns the new item's sequence as a string, which
								// is then used in the tag link and in the order-to-order link.
								String sequenciaTop677 = skwServicoCompras.saveItensNota(codEmp,
										Integer.parseInt(nuNotaTop677), codProd, qtdNeg, vltUnitLiq, vltTotLiq,
										qtdVolIteSaida, codLocalOrig, nroLoteSaida);

								/**
								 * Encontrar as etiquetas relacionadas ao Pedido e item da TOP 614, para
								 * realizar a efetivação (Coleta conferida);
								 */
								queryNotaItemAvo.setParam("NUNOTA", nuNota);
								// The tag query is run again for every item, and inside the loop
								// only the tags matching this item are moved.
								queryNotaItemAvo.setParam("IDSTA", idStaColetado);
								queryNotaItemAvo.nativeSelect(sqlNotaItemAvo);

								while (queryNotaItemAvo.next()) {
									int ITESEQ = queryNotaItemAvo.getInt("ITESEQ");

									int idAvo614 = queryNotaItemAvo.getInt("idavo");
									int codLocal614 = queryNotaItemAvo.getInt("codlocal");
									int codLocEnd614 = queryNotaItemAvo.getInt("CODLOCEND");
									int sequenciaAtualEmbalagem = queryNotaItemAvo.getInt("sequencia");

									int codProd614 = queryNotaItemAvo.getInt("codprod");
									String nrolote614 = queryNotaItemAvo.getString("nrolote");

									// A tag is matched to the new item by original item sequence,
									// product, origin local and lot.
									if (ITESEQ == sequencia && codProd614 == codProd && codLocal614 == codLocalOrig
											&& nroLoteSaida.equals(nrolote614)) {
										// A matched tag gets a link row to the new note and item,
										// then a new movement with the next sequence number,
										// status 3 and the new note number, keeping the tag's
										// location.
										String sqlInsertTgfCabIteAvo = " INSERT INTO AD_TGFCABITEAVO(NUNOTA, ITESEQ, IDAVO) values (";
										sqlInsertTgfCabIteAvo += nuNotaTop677;
										sqlInsertTgfCabIteAvo += ", " + sequenciaTop677;
										sqlInsertTgfCabIteAvo += ", " + idAvo614 + ")  ";
										EnviromentUtils.updateQueryConnection(sqlInsertTgfCabIteAvo);

										// Adding one to the tag's current movement sequence makes
										// the inserted row the next movement in that tag's
										// history.
										sequenciaAtualEmbalagem = sequenciaAtualEmbalagem + 1;

										String sqlInsertTprAvoMov = " INSERT INTO AD_TPRAVOMOV(ID, SEQUENCIA, IDSTA, DATAMOV, CODEMP, NUNOTA, CODLOCAL, CODLOCEND, USUARIOULTALTERACAO, DATAULTALTERACAO) values (";
										sqlInsertTprAvoMov += idAvo614;
										sqlInsertTprAvoMov += ", " + sequenciaAtualEmbalagem;
										sqlInsertTprAvoMov += ", " + idStaColetado;
										sqlInsertTprAvoMov += ", sysdate ";
										sqlInsertTprAvoMov += ", " + codEmp;
										sqlInsertTprAvoMov += ", " + nuNotaTop677;
										sqlInsertTprAvoMov += ", " + codLocal614;
										sqlInsertTprAvoMov += ", " + codLocEnd614;
										sqlInsertTprAvoMov += ", " + usuLogado;
										sqlInsertTprAvoMov += ", sysdate )";
										EnviromentUtils.updateQueryConnection(sqlInsertTprAvoMov);
									}
								}

								// Links the master item to the source item with the full
								// negotiated quantity.
								skwServicoCompras.saveCompraVendaVariosPedido(Integer.parseInt(nuNotaTop677),
										sequenciaTop677, qtdNeg, nuNota.intValue(), sequencia);

							}

							/**
							 * 2 - Após gerado o Cupom Fiscal master, começamos a gerar os Cupons Fiscais
							 * Secundário.
							 * 
							 */
							queryNotaItemAvo.setParam("NUNOTA", nuNotaTop677);
							queryNotaItemAvo.setParam("IDSTA", idStaColetado);
							queryNotaItemAvo.nativeSelect(sqlNotaItemAvo);

							// These three values carry state from one tag to the next within this
							// order: how many tags the current secondary note holds, and which
							// partner it is charged to.
							int totalCFAdicionado = 0;
							boolean adicionarCabecalhoCFNovo = true;
							Long codParcCupomFiscal = null;

							// A new secondary CF header is opened on the first tag, when the tag is
							// charged to another partner, and again every time four tags have been
							// placed. For example, 9 tags of one partner open headers at tags 1, 5
							// and 9, giving CFs with 4, 4 and 1 tags.
							while (queryNotaItemAvo.next()) {
								// The flag is reset for every tag and is only set again by the
								// checks inside the partner loop.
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
								// The value is unit value × net weight, truncated: 12.50 × 2.345 =
								// 29.3125 becomes 29.31.
								BigDecimal vlrTotal = queryNotaItemAvo.getBigDecimal("valor_total").setScale(2,
										BigDecimal.ROUND_DOWN);
								/**
								 * Procurando saldo disponível de cliente para gerar o pedido
								 */
								boolean etiquetaDistribuida = false;
								// Partners are taken in HashMap key order and the loop stops at
								// the first partner that takes the tag, so the same partner keeps
								// receiving tags until its balance is no longer positive.
								for (Iterator iterator = mapaListaParceirosSaldo.keySet().iterator(); iterator.hasNext();) {
									Long codParcMapa = (Long) iterator.next();
									
									BigDecimal vlrSaldoDisponivel = mapaListaParceirosSaldo.get(codParcMapa);
									// Only partners with a positive balance are tried; a balance
									// can go negative after a charge. For example, 50 minus tags
									// of 30 gives 20, then −10, and the third tag moves on to
									// another partner.
									if(vlrSaldoDisponivel.doubleValue() <= 0) {
										continue;
									}
									// The reduced balance is written back into the map, so later
									// tags of this order see what earlier tags consumed.
									vlrSaldoDisponivel = vlrSaldoDisponivel.subtract(vlrTotal);
									mapaListaParceirosSaldo.put(codParcMapa, vlrSaldoDisponivel);
									
									if(totalCFAdicionado == 0) {
										adicionarCabecalhoCFNovo = true;
									}
									
									// A partner change also opens a new header: if partner A runs
									// out after two tags and B takes the third, the counter resets
									// to 0 and a note for B starts.
									if (totalCFAdicionado >= qtdMaximaPecasPorCF || !codParcMapa.equals(codParcCupomFiscal)) {
										adicionarCabecalhoCFNovo = true; 
										totalCFAdicionado = 0;
									}
									
									if(adicionarCabecalhoCFNovo == true) {
										codParcCupomFiscal = codParcMapa;
										// The secondary header uses the chosen map partner as both
										// partner and destination partner, while the other header
										// data comes from the source order.
										nuNotaCupomFiscal = skwServicoCompras.saveCabecalhoNota(null, "0", String.valueOf(codEmp),
												codTopSecundCupomFiscal, dhAlterTopSecundCupomFiscal, "V", String.valueOf(codParcMapa),
												String.valueOf(codParcMapa), String.valueOf(codTipVenda), dhTipVenda, codCenCus, codNat, "1",
												"", Long.valueOf(qtdVol.longValue()), pesoLiquido, pesoBruto, observacao,
												null, String.valueOf(codVend));

										mensagemColeta += ", CF Secundária TOP[" + codTopSecundCupomFiscal
												+ "]: " + nuNotaCupomFiscal;
										EnviromentUtils.updateQueryConnection(sqlUpd.replace("{nunota}", nuNotaCupomFiscal));
									}

									/**
									 * Vinculando com Pedido 677
									 */
									String sequenciaCupomFiscal = skwServicoCompras.saveItensNota(codEmp,
											Integer.parseInt(nuNotaCupomFiscal), codProd677, pesoLiq677,
											vlrUnit, vlrTotal, 1, codLocal, nroLote677);

									// Each tag becomes one item of the secondary note with its net
									// weight as quantity and one volume, linked back to the master
									// note item it came from.
									skwServicoCompras.saveCompraVendaVariosPedido(
											Integer.parseInt(nuNotaCupomFiscal), sequenciaCupomFiscal,
											pesoLiq677, nuNotaV, seqV);

									/**
									 * Vinculando itens ao processo de coleta
									 */
									String sqlInsertTgfCabIteAvo = " INSERT INTO AD_TGFCABITEAVO(NUNOTA, ITESEQ, IDAVO) values (";
									sqlInsertTgfCabIteAvo += nuNotaCupomFiscal;
									sqlInsertTgfCabIteAvo += ", " + sequenciaCupomFiscal;
									sqlInsertTgfCabIteAvo += ", " + idAvo + ")  ";
									// The tag is linked to the secondary note item, so it now
									// belongs to that note as well.
									EnviromentUtils.updateQueryConnection(sqlInsertTgfCabIteAvo);

									// The new movement sequence is the current sequence read from
									// the master-note query plus two.
									sequenciaAtualEmbalagem = sequenciaAtualEmbalagem + 2;
									/**
									 * TODO: Definir o código do local que a etiqueta será direcionada
									 */
									String sqlInsertTprAvoMov = " INSERT INTO AD_TPRAVOMOV(ID, SEQUENCIA, IDSTA, DATAMOV, CODEMP, NUNOTA, CODLOCAL, CODLOCEND, USUARIOULTALTERACAO, DATAULTALTERACAO) values (";
									sqlInsertTprAvoMov += idAvo;
									sqlInsertTprAvoMov += ", " + sequenciaAtualEmbalagem;
									sqlInsertTprAvoMov += ", " + idStaColetado;
									sqlInsertTprAvoMov += ", sysdate ";
									sqlInsertTprAvoMov += ", " + codEmp;
									sqlInsertTprAvoMov += ", " + nuNotaCupomFiscal;
									sqlInsertTprAvoMov += ", " + codLocal;
									sqlInsertTprAvoMov += ", " + codLocEnd;
									sqlInsertTprAvoMov += ", " + usuLogado;
									sqlInsertTprAvoMov += ", sysdate )";
									EnviromentUtils.updateQueryConnection(sqlInsertTprAvoMov);
									// The break stops trying further partners once this tag is
									// placed.
									etiquetaDistribuida = true;
									break;
								}
								// Raised when no partner in the map had a positive balance for
								// this tag.
								if (!etiquetaDistribuida) {
									contexto.mostraErro("Saldo dos clientes insuficiente para distribuir a etiqueta: " + idAvo);
								}
								
								// Runs after every tag, so a note holding four tags is listed four
								// times.
								listNotasAdicionadas.add(nuNotaCupomFiscal);
								totalCFAdicionado++;
							}
							
							// Volume totals are recalculated for every listed note, including
							// notes from earlier selected rows and repeated entries.
							for (String nuNotaTemp : listNotasAdicionadas) {
								skwServicoCompras.atualizarVolumesNota(Integer.parseInt(nuNotaTemp));
							}
							
						} else {

							// Orders that are not cupom fiscal produce a single note charged to
							// the source partner and destination partner.
							String nuNotaTop702 = skwServicoCompras.saveCabecalhoNota(null, "0", String.valueOf(codEmp),
									codTopNotaFiscal, dhAlterTopNotaFiscal, "V", String.valueOf(codParc),
									String.valueOf(codParcDest), String.valueOf(codTipVenda), dhTipVenda, codCenCus,
									codNat, "3", "", Long.valueOf(qtdVol.longValue()), pesoLiquido, pesoBruto,
									observacao, null, String.valueOf(codVend));

							// The return message and the rollback list are updated before the
							// header update runs, so a later failure still deletes this note.
							mensagemColeta += ", NF TOP[" + codTopNotaFiscal + "]: " + nuNotaTop702;
							
							listNotasAdicionadas.add(nuNotaTop702);
							EnviromentUtils.updateQueryConnection(sqlUpd.replace("{nunota}", nuNotaTop702));
							/**
							 * Geração dos Itens do Pedido e realização da efetivação de remessa/baixa de
							 * etiquetas
							 */
							queryItens.setParam("NUNOTA", nuNota);
							queryItens.nativeSelect(sqlItens);
							// Same copy logic as the master cupom-fiscal path: each item is copied
							// and its matching status-3 tags are moved to the new note item.
							while (queryItens.next()) {
								int sequencia = queryItens.getInt("SEQUENCIA");
								int codLocalOrig = queryItens.getInt("codlocalorig");

								BigDecimal qtdNeg = queryItens.getBigDecimal("qtdneg");
								BigDecimal vltUnitLiq = queryItens.getBigDecimal("vlrunit");
								int qtdVolIteSaida = queryItens.getInt("QTDVOL");
								BigDecimal vltTotLiq = vltUnitLiq.multiply(qtdNeg).setScale(2, BigDecimal.ROUND_DOWN);

								int codProd = queryItens.getInt("codprod");
								String nroLoteSaida = queryItens.getString("controle");

								// The returned sequence ties this item's tag links and its link
								// back to the source order item.
								String sequenciaTop702 = skwServicoCompras.saveItensNota(codEmp,
										Integer.parseInt(nuNotaTop702), codProd, qtdNeg, vltUnitLiq, vltTotLiq,
										qtdVolIteSaida, codLocalOrig, nroLoteSaida);

								queryNotaItemAvo.setParam("NUNOTA", nuNota);
								queryNotaItemAvo.setParam("IDSTA", idStaColetado);
								queryNotaItemAvo.nativeSelect(sqlNotaItemAvo);

								while (queryNotaItemAvo.next()) {
									int ITESEQ = queryNotaItemAvo.getInt("ITESEQ");

									int idAvo614 = queryNotaItemAvo.getInt("idavo");
									int codLocal614 = queryNotaItemAvo.getInt("codlocal");
									int codLocEnd614 = queryNotaItemAvo.getInt("CODLOCEND");

									int codProd614 = queryNotaItemAvo.getInt("codprod");
									String nrolote614 = queryNotaItemAvo.getString("nrolote");
									int sequenciaAtualEmbalagem = queryNotaItemAvo.getInt("sequencia");

									// Tags are matched by source item sequence, product, origin
									// location and lot, exactly as in the cupom-fiscal path.
									if (ITESEQ == sequencia && codProd614 == codProd && codLocal614 == codLocalOrig
											&& nroLoteSaida.equals(nrolote614)) {
										String sqlInsertTgfCabIteAvo = " INSERT INTO AD_TGFCABITEAVO(NUNOTA, ITESEQ, IDAVO) values (";
										sqlInsertTgfCabIteAvo += nuNotaTop702;
										sqlInsertTgfCabIteAvo += ", " + sequenciaTop702;
										sqlInsertTgfCabIteAvo += ", " + idAvo614 + ")  ";
										EnviromentUtils.updateQueryConnection(sqlInsertTgfCabIteAvo);

										sequenciaAtualEmbalagem = sequenciaAtualEmbalagem + 1;

										String sqlInsertTprAvoMov = " INSERT INTO AD_TPRAVOMOV(ID, SEQUENCIA, IDSTA, DATAMOV, CODEMP, NUNOTA, CODLOCAL, CODLOCEND, USUARIOULTALTERACAO, DATAULTALTERACAO) values (";
										sqlInsertTprAvoMov += idAvo614;
										sqlInsertTprAvoMov += ", " + sequenciaAtualEmbalagem;
										sqlInsertTprAvoMov += ", " + idStaColetado;
										sqlInsertTprAvoMov += ", sysdate ";
										sqlInsertTprAvoMov += ", " + codEmp;
										sqlInsertTprAvoMov += ", " + nuNotaTop702;
										sqlInsertTprAvoMov += ", " + codLocal614;
										sqlInsertTprAvoMov += ", " + codLocEnd614;
										sqlInsertTprAvoMov += ", " + usuLogado;
										sqlInsertTprAvoMov += ", sysdate )";
										EnviromentUtils.updateQueryConnection(sqlInsertTprAvoMov);
									}
								}

								// Links the new note item back to the source order item with the
								// full quantity.
								skwServicoCompras.saveCompraVendaVariosPedido(Integer.parseInt(nuNotaTop702),
										sequenciaTop702, qtdNeg, nuNota.intValue(), sequencia);
							}

						}
					}

				} catch (Exception e) {
					// The stack trace is printed, then a new Exception carrying only the message
					// reaches the outer catch.
					e.printStackTrace();
					throw new Exception(e.getMessage());
				}
			}

			// mensagemColeta starts with ", ", so the list of notes follows the success text.
			mensagem.append("Pedidos gerados com sucesso. " + mensagemColeta);
		} catch (Exception e) {
			
			if(listNotasAdicionadas != null) {
				// Exclui as notas geradas em ordem decrescente de número
				Collections.sort(listNotasAdicionadas, new Comparator() {
					// Compares note numbers as strings, reversed: "1205" sorts before "1198",
					// matching numeric descending order for numbers of the same length.
					public int compare(Object o1, Object o2) {
			
						String rel1 = (String) o1;
						String rel2 = (String) o2;
			
						return rel1.compareTo(rel2) * -1;
					}
				});
				
				// Each listed header is deleted by number with a separate statement; repeated
				// entries issue the delete again.
				for (String nuNotaTemp : listNotasAdicionadas) {
					String sqlDelete = " DELETE FROM TGFCAB WHERE NUNOTA = "+nuNotaTemp;
					EnviromentUtils.updateQueryConnection(sqlDelete);
				}				
			}
			// The error is shown to the user, and its message is also appended to the return text.
			contexto.mostraErro(e.toString());
			mensagem.append(e.getMessage());
		} finally {
			// The return message is set whether processing succeeded or failed, and every executor
			// is closed.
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
