/*
 * Copies released, pending sales orders under operation type 500 into new orders under operation
 * type 600, one new order per source item. For each selected record it reads the source header,
 * looks up change timestamps for the target operation and sale type, and walks the source items.
 * Each item not yet linked in TGFVAR gets a new header, a new item and a link row through
 * SkwServicoCompras. Direct SQL updates then set user, dates and customer order numbers,
 * SkwServicoProducao confirms the order, and pending TSILIB releases get the logged user as
 * requester. A bracketed summary of the created orders, or an error text, is returned through the
 * context in the finally block.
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

/**
 * Action button routine; all work happens in doAction, and the two service fields are rebuilt on
 * every call.
 */
public class AcaoBookingPedidoAutomatico implements AcaoRotinaJava {

	/**
	 * Hold the services built from the current call's context; between calls they still point at
	 * the previous context.
	 */
	private SkwServicoCompras	skwServicoCompras;
	private SkwServicoProducao	skwServicoProducao;

	public AcaoBookingPedidoAutomatico() {}

	public void doAction(ContextoAcao contexto) throws Exception {

		// Built before any query so every service call in this invocation works against the same
		// context.
		skwServicoProducao = new SkwServicoProducao(contexto);
		skwServicoCompras = new SkwServicoCompras(contexto);

		// Spliced as a bare literal into the CODUSU, CODUSUINC and CODUSUSOLICIT updates below, so
		// it must be a numeric user code.
		String usuLogado = contexto.getUsuarioLogado().toString();
		StringBuffer mensagem = new StringBuffer();
		// One executor per query because they are nested: queryNota is still being iterated while
		// the sale type, item, link and release queries run inside its loop.
		QueryExecutor queryNota = contexto.getQuery();
		QueryExecutor queryConfNota = contexto.getQuery();
		QueryExecutor queryLib = contexto.getQuery();
		QueryExecutor queryTipoNegociacao = contexto.getQuery();
		QueryExecutor queryItens = contexto.getQuery();
		contexto.getQuery();


		// NUNOTA of the source header currently being copied; it is bound as the item, link and
		// TGFVAR parameters.
		int nuNotaOrig = 0;
		// Number of the order just created, kept as the String returned by saveCabecalhoPedido and
		// parsed with Integer/Long later, so it must be numeric.
		String nuNotaPedido = null;
		String sequenciaNotaPedido = null;
		// Filled only in the catch block and appended to the message there.
		String msgErro = "";
		// Collects the new order numbers for one selected record; emptied after each record so the
		// next one starts its own bracket.
		String msgNuNota = "";
		// Declared outside the try so the catch block can name the record that was being processed
		// when the exception occurred.
		BigDecimal nuNota = BigDecimal.ZERO;
		// Formats the TGFTOP/TGFTPV change timestamps into the text passed to saveCabecalhoPedido.
		SimpleDateFormat formatter2 = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss");

		System.out.println("/*************** Inicio - AcaoBookingPedidoAutomatico  *****************/ ");		
		// printLogDebug takes the previous timestamp and returns a new one, so tempoAnterior is
		// threaded through every call below.
		long tempoAnterior = System.currentTimeMillis();

		// Example: records 10 and 11, where 10 yields orders 50 and 51 and 11 yields none, end as
		// "Pedidos Booking[ Pedido TOP 500 - 10[50, 51]]]": one bracket per record, plus the
		// closing one appended after the loop.
		String msgBooking = "Pedidos Booking[ ";
		try {
			Registro[] linhas = contexto.getLinhas();
			for (Registro registro : linhas) {
				// The NUNOTA field must hold a BigDecimal or the cast throws and falls into the
				// catch block.
				nuNota = (BigDecimal) registro.getCampo("NUNOTA");
				//Constantes do modulo
				String codTipoOperSaida = "600";
				String tipoMovimentoSaida = "P";
				// Stay empty when the sale type query returns no row, and are then sent empty to
				// saveCabecalhoPedido.
				String serieNotaSaida = "";
				String dhTipOperSaida = "";
				String dhTipoVendaSaida = "";

				// Returns the header only if it is operation 500, pending, status L, company 1, 3
				// or 9, and not suspended (NULL counts as not suspended). Records that fail the
				// filter produce no rows and add only "]" to the summary.
				String sqlNota = " Select distinct ";
				sqlNota +=  "\t\t      cab.NUNOTA, ";
				sqlNota +=  "\t\t      cab.CODEMP, ";
				sqlNota +=  "\t\t      cab.CODTIPOPER, ";
				sqlNota +=  "\t\t      cab.CODTIPVENDA, ";
				sqlNota +=  "\t\t      cab.CODPARC, ";
				sqlNota +=  "\t\t      cab.CODPARCDEST, ";
				sqlNota +=  "\t\t      cab.CODCENCUS, ";
				sqlNota +=  "\t\t      cab.CODNAT, ";
				sqlNota +=  "\t\t      cab.CODVEND, ";
				sqlNota +=  "\t\t      cab.OBSERVACAO, ";

				// Campos Personalizados
				sqlNota +=  "\t\t      cab.AD_TIPOPEDIDO, ";					
				sqlNota +=  "\t\t      cab.NUMPEDIDO2, ";
				sqlNota +=  "\t\t      cab.AD_OBSERVACAOPEDIDO, ";
				sqlNota +=  "\t\t      cab.CIF_FOB, ";
				sqlNota +=  "\t\t      cab.AD_AVAL_VENDEDOR, ";
				sqlNota +=  "\t\t      cab.AD_POSSUIITEMPET, ";

				sqlNota +=  "\t\t      cab.QTDVOL, ";
				sqlNota +=  "\t\t      cab.PESO as pesoLiquido, ";
				sqlNota +=  "\t\t      cab.PESOBRUTO, ";
				sqlNota +=  "\t\t      cab.AD_PEDIDOSUSPENSO ";
				sqlNota +=  "\t   From TGFCAB cab ";
				sqlNota +=  "       WHERE cab.NUNOTA = {NUNOTA} ";
				sqlNota +=  "       AND   cab.CODTIPOPER = 500 ";
				sqlNota +=  "       AND   cab.PENDENTE = 'S' ";
				sqlNota +=  "       AND   cab.STATUSNOTA in('L') ";
				sqlNota +=  "       AND   cab.CODEMP in(1,3,9) ";
				sqlNota +=  "       AND   (cab.AD_PEDIDOSUSPENSO NOT IN('S') OR cab.AD_PEDIDOSUSPENSO IS NULL) ";
				sqlNota +=  "       Order by 1 ";

				queryNota.setParam("NUNOTA", nuNota);
				queryNota.nativeSelect(sqlNota);
				while (queryNota.next()) {

					// Campos Gerais

					// TGFCAB

					int codEmp = queryNota.getInt("codemp");
					// The same CODTIPVENDA column is read twice: as an int for the CODTIPVENDA
					// parameter and as text for CODTIPVENDASAIDA and saveCabecalhoPedido.
					int codTipVenda = queryNota.getInt("codtipvenda");

					String codTipoVendaSaida = queryNota.getString("codtipvenda");
					String codParcSaida = queryNota.getString("codparc");
					String codParcDest = queryNota.getString("codparcdest");
					String codCencusSaida = queryNota.getString("codcencus");
					String codNatSaida = queryNota.getString("codnat");
					String codVend = queryNota.getString("codvend");
					String observacaoSaida = queryNota.getString("observacao");
					String tipoPedido = queryNota.getString("ad_tipopedido");
					String numPedido2 = queryNota.getString("numpedido2");
					String observacaoAdicional = queryNota.getString("ad_observacaopedido");
					String cifFob = queryNota.getString("cif_fob");
					String avalVend = queryNota.getString("ad_aval_vendedor");
					String possuiItemPet = queryNota.getString("ad_possuiitempet");
					// Alias of cab.PESO defined in the select above.
					BigDecimal pesoLiquido = queryNota.getBigDecimal("pesoLiquido");
					BigDecimal pesoBruto = queryNota.getBigDecimal("pesoBruto");
					BigDecimal qtdVol = queryNota.getBigDecimal("QTDVOL");

					// 1. Gerar Nota de Pedido de Venda
					// 1.1. Incluir Cabecalho do pedido

					nuNotaOrig = queryNota.getInt("NUNOTA");

					tempoAnterior = skwServicoProducao.printLogDebug(tempoAnterior , "Inserir Pedido Cabecalho " + nuNotaOrig);

					//Campos de Tipos de negociacao

					String sqlTipoNegociacao = " SELECT codtipvenda, ";
					sqlTipoNegociacao += "    			(	SELECT MAX(DHALTER) DHALTER ";
					sqlTipoNegociacao += "       			FROM tgftop ";
					sqlTipoNegociacao += "      			WHERE tgftop.codtipoper = {CODTOPSAIDA}) dhAlterTopSaida, ";
					sqlTipoNegociacao += "    			(	SELECT MAX(dhalter) DHALTER ";
					sqlTipoNegociacao += "       			FROM tgftpv tpv ";
					sqlTipoNegociacao += "      			WHERE tpv.codtipvenda = {CODTIPVENDASAIDA}) dhAlterTipVendaSaida ";
					sqlTipoNegociacao += "  		FROM (	SELECT 	codtipvenda, MAX(DHALTER) dhalter ";
					sqlTipoNegociacao += "       			FROM 	Tgftpv ";
					sqlTipoNegociacao += "      			GROUP BY codtipvenda) T ";
					sqlTipoNegociacao += " 		  WHERE codtipvenda = {CODTIPVENDA}  ";


					queryTipoNegociacao.setParam("CODTIPVENDA", codTipVenda);
					queryTipoNegociacao.setParam("CODTOPSAIDA", codTipoOperSaida);
					queryTipoNegociacao.setParam("CODTIPVENDASAIDA", codTipoVendaSaida);
					queryTipoNegociacao.nativeSelect(sqlTipoNegociacao);

					while (queryTipoNegociacao.next()) {
						// Only the last row read is kept; with the grouping above there is at most
						// one.
						dhTipOperSaida = formatter2.format(queryTipoNegociacao.getDate("dhAlterTopSaida"));
						dhTipoVendaSaida = formatter2.format(queryTipoNegociacao.getDate("dhAlterTipVendaSaida"));
					}

					// Closed before the item query so the executor can be reused for the next
					// source header.
					queryTipoNegociacao.close();

					// The inner level defaults empty volumes to 0 and empty item dates to today as
					// dd/MM/yyyy text, clamps the header DTFATUR to today or later, and sets
					// PREVISAO_FATURAMENTO to one day after the latest DATA_FATURAMENTO open for
					// the same product and company (else SYSDATE). The middle level keeps the
					// later of those two, and the outer level keeps the later of that and
					// DTPREVENT. Example, with today T: header DTFATUR in the past, latest open
					// order T+2, item AD_DTPREVENT T+1. DTFATUR becomes T, the forecast becomes
					// T+3, the middle level keeps T+3, and since T+1 is not after T+3 the result
					// is T+3.
					String sqlItens = " Select t2.CODPROD, ";
					sqlItens += "\t\t       t2.NUMPEDIDO2, ";
					sqlItens += "\t\t       t2.SEQPEDIDO2, ";
					sqlItens += "\t\t       t2.SEQUENCIA, ";
					sqlItens += "\t\t       t2.QTDNEG, ";
					sqlItens += "\t\t       t2.VLRUNIT, ";
					sqlItens += "\t\t       t2.QTDVOL, ";
					sqlItens += "\t\t       t2.CODLOCALORIG, ";
					sqlItens += "\t\t       t2.CONTROLE, ";
					sqlItens += "\t\t       t2.QTDVOLPARACOLETAR, ";
					sqlItens += "\t\t       to_char((CASE WHEN to_date(t2.DTPREVENT,'dd/MM/yyyy')-to_date(t2.DATA_FATURAMENTO,'dd/MM/yyyy') > 0 THEN to_date(t2.DTPREVENT,'dd/MM/yyyy') ELSE to_date(t2.DATA_FATURAMENTO,'dd/MM/yyyy') END),'dd/MM/yyyy') data_faturamento, ";
					sqlItens += "\t\t       t2.AD_DTPREVFATUR DTPREVFATUR_PORTAL, ";
					sqlItens += "\t\t       t2.DTPREVENT ";
					sqlItens += "\t    From ( ";
					sqlItens += "              Select t.CODPROD, ";
					sqlItens += "\t\t              t.NUMPEDIDO2, ";
					sqlItens += "\t\t              t.SEQPEDIDO2, ";
					sqlItens += "\t\t              t.SEQUENCIA, ";
					sqlItens += "\t\t              t.QTDNEG, ";
					sqlItens += "\t\t              t.VLRUNIT, ";
					sqlItens += "\t\t              t.QTDVOL, ";
					sqlItens += "\t\t              t.CODLOCALORIG, ";
					sqlItens += "\t\t              t.CONTROLE, ";
					sqlItens += "\t\t              t.QTDVOLPARACOLETAR, ";
					sqlItens += "\t\t              MAX(to_char((CASE WHEN trunc(t.PREVISAO_FATURAMENTO)-trunc(t.DTFATUR) > 0 THEN t.PREVISAO_FATURAMENTO ELSE t.DTFATUR END),'dd/MM/yyyy')) data_faturamento, ";
					sqlItens += "\t\t              t.AD_DTPREVFATUR, ";
					sqlItens += "\t\t              t.DTPREVENT ";
					sqlItens += "\t\t       From ( ";
					sqlItens += "\t\t              Select ite.CODPROD, ";
					sqlItens += "\t\t                     ite.NUMPEDIDO2, ";
					sqlItens += "\t\t                     ite.SEQPEDIDO2, ";
					sqlItens += "\t\t                     ite.SEQUENCIA, ";
					sqlItens += "\t\t                     ite.QTDNEG, ";
					sqlItens += "\t\t                     ite.VLRUNIT, ";
					sqlItens += "\t\t                     NVL(ite.QTDVOL,0) AS QTDVOL, ";
					sqlItens += "\t\t                     ite.CODLOCALORIG, ";
					sqlItens += "\t\t                     ite.CONTROLE, ";
					sqlItens += "\t\t                     NVL(ite.AD_QTDVOLPARACOLETAR,0) AS QTDVOLPARACOLETAR, ";
					sqlItens += "\t\t                     NVL(TO_CHAR(ite.AD_DTPREVENT, 'dd/MM/yyyy'),TO_CHAR(SYSDATE,'dd/MM/yyyy')) AS DTPREVENT, ";
					sqlItens += "\t\t                     (CASE WHEN TRUNC(cab.DTFATUR)-TRUNC(SYSDATE) >= 0 THEN cab.DTFATUR ELSE TRUNC(SYSDATE) END) DTFATUR, ";
					sqlItens += "\t\t                     NVL((SELECT MAX(pa.DATA_FATURAMENTO) + 1 FROM VW_PEDIDOS_ABERTOS_TBM PA WHERE pa.CODPROD = ite.CODPROD AND pa.CODEMP = ite.CODEMP),SYSDATE) PREVISAO_FATURAMENTO, ";
					sqlItens += "\t\t                     NVL((SELECT MAX(pa.DATA_FATURAMENTO) + 1 FROM VW_PEDIDOS_ABERTOS_TBM PA WHERE pa.CODPROD = ite.CODPROD AND pa.CODEMP = ite.CODEMP),SYSDATE) PREVISAO_ENTREGA, ";
					sqlItens += "\t\t                     NVL(TO_CHAR(ite.AD_DTPREVFATUR, 'dd/MM/yyyy'), TO_CHAR(SYSDATE, 'dd/MM/yyyy')) AD_DTPREVFATUR ";
					sqlItens += "\t\t              From TGFITE ite, ";
					sqlItens += "\t\t                   TGFCAB cab ";
					sqlItens += "\t\t              WHERE ite.NUNOTA = {NUNOTA} ";
					sqlItens += "\t\t              AND   cab.NUNOTA = ite.NUNOTA) t ";
					sqlItens += "\t\t       Group by t.CODPROD, ";
					sqlItens += "\t\t                t.NUMPEDIDO2, ";
					sqlItens += "\t\t                t.SEQPEDIDO2, ";
					sqlItens += "\t\t                t.SEQUENCIA, ";
					sqlItens += "\t\t                t.QTDNEG, ";
					sqlItens += "\t        \t        t.VLRUNIT, ";
					sqlItens += "\t\t                t.QTDVOL, ";
					sqlItens += "\t\t                t.CODLOCALORIG, ";
					sqlItens += "\t\t                t.CONTROLE, ";
					sqlItens += "\t\t                t.QTDVOLPARACOLETAR, ";
					sqlItens += "\t\t                t.AD_DTPREVFATUR, ";
					sqlItens += "\t\t                t.DTPREVENT ";
					sqlItens += "\t\t       Order by t.SEQUENCIA) t2 ";


					queryItens.setParam("NUNOTA", nuNotaOrig);
					queryItens.nativeSelect(sqlItens);

					while (queryItens.next()) {
						//Item do pedido
						int codProdutoSaida = queryItens.getInt("codprod");
						int sequenciaOrig = queryItens.getInt("sequencia");
						BigDecimal qtdNegSaida = queryItens.getBigDecimal("qtdneg");
						BigDecimal vltUnitLiq = queryItens.getBigDecimal("vlrunit");
						// Line total is unit price times negotiated quantity, e.g. 2.50 x 4 =
						// 10.00; the BigDecimal scale is the sum of both scales.
						BigDecimal vltTotLiqSaida = vltUnitLiq.multiply(qtdNegSaida);
						int qtdVolIteSaida = queryItens.getInt("QTDVOL");

						int codLocalOrig = queryItens.getInt("codlocalorig");
						String nroLoteSaida = queryItens.getString("controle");
						// Already dd/MM/yyyy text, because the SQL formats it or falls back to
						// today.
						String prevEntrega = queryItens.getString("DTPREVENT");

						String dataFatur = queryItens.getString("data_faturamento");
						String dataPrevFatur = queryItens.getString("DTPREVFATUR_PORTAL");

						String numPedidoItem = queryItens.getString("NUMPEDIDO2");
						String seqPedidoItem = queryItens.getString("SEQPEDIDO2");

						tempoAnterior = skwServicoProducao.printLogDebug(tempoAnterior , "Inserir Pedido e Linha - "+nuNotaOrig+" - "+sequenciaOrig);

						// Stays 0 unless TGFVAR already links this source line to a note; with
						// several links, the last row read wins.
						int nuNotaConf = 0;
						String sqlNotaConf = " 	SELECT nunota ";
						sqlNotaConf += "		From tgfvar ";
						sqlNotaConf += "		Where nunotaorig = {NUNOTA} ";
						sqlNotaConf += "		and sequenciaorig = {SEQUENCIA} ";
						queryConfNota.setParam("NUNOTA", nuNotaOrig);
						queryConfNota.setParam("SEQUENCIA", sequenciaOrig);
						queryConfNota.nativeSelect(sqlNotaConf);
						while (queryConfNota.next()) {
							nuNotaConf = queryConfNota.getInt("nunota");

						}
						queryConfNota.close();

						if (nuNotaConf == 0) {

							// Called once per item, so a source order with three uncopied items
							// yields three separate operation 600 orders. A null header QTDVOL is
							// sent as 0.
							nuNotaPedido = skwServicoCompras.saveCabecalhoPedido(null, "0", String.valueOf(codEmp),
									codTipoOperSaida, dhTipOperSaida, tipoMovimentoSaida, codParcSaida,
									codParcDest, codTipoVendaSaida, dhTipoVendaSaida, codCencusSaida,
									codNatSaida, serieNotaSaida, qtdVol == null ? 0L : qtdVol.longValue(), pesoLiquido, pesoBruto,
									observacaoSaida, null, codVend, dataFatur, dataPrevFatur, tipoPedido, numPedido2,
									observacaoAdicional, cifFob, prevEntrega, avalVend, possuiItemPet);

							tempoAnterior = skwServicoProducao.printLogDebug(tempoAnterior , "Gerou Cabecalho "+nuNotaOrig);

							// Adds the single item to the new order and returns its sequence,
							// which the link call below needs.
							sequenciaNotaPedido = 
									skwServicoCompras.saveItensNota(codEmp, Integer.parseInt(nuNotaPedido),codProdutoSaida, qtdNegSaida, vltUnitLiq, vltTotLiqSaida, qtdVolIteSaida, codLocalOrig, nroLoteSaida);
							tempoAnterior = skwServicoProducao.printLogDebug(tempoAnterior , "Gerou Item - "+nuNotaOrig+" - "+sequenciaNotaPedido);
							// Ties the new order line to the source order and line, passing the
							// same negotiated quantity.
							skwServicoCompras.saveCompraVendaVariosPedido(Integer.valueOf(nuNotaPedido), sequenciaNotaPedido,
									qtdNegSaida, nuNotaOrig ,sequenciaOrig);
							tempoAnterior = skwServicoProducao.printLogDebug(tempoAnterior , "Gerou Documento - "+nuNotaPedido+" - Pedido e Linha de Origem - "+nuNotaOrig+"-"+sequenciaOrig);

							// User and date updates run only when a logged user text is present.
							// The new order has exactly one item, so the TGFITE update below
							// touches only that item.
							if (usuLogado != null && !"".equals(usuLogado)) {
								String sqlUpdCab = " UPDATE TGFCAB SET CODUSU = "+usuLogado+", CODUSUINC = "+usuLogado+", ";

								if (dataPrevFatur != null) {
									// substr keeps the first 10 characters, the dd/MM/yyyy part of
									// the text.
									sqlUpdCab = sqlUpdCab.concat(" AD_DTPREVFATUR = substr('"+literalSql(dataPrevFatur)+"',1,10), ");
								}
								// DTFATUR is always written here. literalSql turns a null into the
								// text "null" rather than failing.
								sqlUpdCab = sqlUpdCab.concat(" DTFATUR = substr('"+literalSql(dataFatur)+"',1,10) WHERE nunota = "+nuNotaPedido+" ");

								EnviromentUtils.updateQueryConnection(sqlUpdCab);

								String sqlUpdIte = " UPDATE TGFITE SET AD_DTPREVENT = substr('"+literalSql(prevEntrega)+"',1,10) ";
								if (dataPrevFatur != null) {
									sqlUpdIte = sqlUpdIte.concat("  ,AD_DTPREVFATUR = substr('"+literalSql(dataPrevFatur)+"',1,10) ");
								}
								sqlUpdIte = sqlUpdIte.concat(" WHERE nunota = "+nuNotaPedido+" ");


								EnviromentUtils.updateQueryConnection(sqlUpdIte);
							}

							tempoAnterior = skwServicoProducao.printLogDebug(tempoAnterior , "Update Usuario Logado e Data de Previsão de Faturamento e Data do Faturamento - "+nuNotaPedido);

							// A customer order number longer than 15 characters is reported
							// through mostraErro. Otherwise it is copied to the new header with
							// quotes doubled, e.g. O'B becomes 'O''B'.
							if(numPedido2 != null) {
								 if( numPedido2.length() > 15 ) {
									contexto.mostraErro("Numero Pedido cliente, esta muito grande(max 15 letras) "+numPedido2+", Núm Único - "+nuNotaPedido);
								}else if(numPedido2 != null) {
									// Aspas simples duplicadas para o literal SQL
									String sqlUpdPedCliente = " UPDATE TGFCAB SET NUMPEDIDO2 = '"+numPedido2.replace("'", "''")+"' WHERE nunota = "+nuNotaPedido+" ";
									EnviromentUtils.updateQueryConnection(sqlUpdPedCliente);
								}
							}

							// Item-level customer order number, with its sequence added only when
							// present.
							if (numPedidoItem != null) {
								String sqlUpdPedClienteItem = " UPDATE TGFITE SET NUMPEDIDO2 = '"+numPedidoItem.replace("'", "''")+"'";
								if(seqPedidoItem != null) {
									sqlUpdPedClienteItem = sqlUpdPedClienteItem.concat(", SEQPEDIDO2 = '"+seqPedidoItem.replace("'", "''")+"'");
								}
								sqlUpdPedClienteItem = sqlUpdPedClienteItem.concat(" WHERE nunota = "+nuNotaPedido);
								EnviromentUtils.updateQueryConnection(sqlUpdPedClienteItem);
							}
							tempoAnterior = skwServicoProducao.printLogDebug(tempoAnterior , "Update Pedido do Cliente - "+nuNotaPedido);

							// Runs after every update so that the confirmation sees the final
							// dates, user and customer numbers.
							skwServicoProducao.confirmarNota(Long.parseLong(nuNotaPedido));
							tempoAnterior = skwServicoProducao.printLogDebug(tempoAnterior , "Confirmou - "+nuNotaPedido);

							// Lists the release events still pending (DHLIB null) for the new
							// order; nuchave is built from the number directly into the text.
							String sqlNotaLib = " 	SELECT 	evento ";
							sqlNotaLib += "	  	FROM 	tsilib l ";
							sqlNotaLib += "	 	WHERE 	l.tabela = 'TGFCAB' ";	
							sqlNotaLib += "	   		AND l.nuchave = "+nuNotaPedido+" ";
							sqlNotaLib += "	   		AND DHLIB IS NULL ";
							queryLib.setParam("NUNOTA", nuNotaPedido);
							queryLib.nativeSelect(sqlNotaLib);

							String eventoAtual = null;
							while (queryLib.next()) {
								eventoAtual = queryLib.getString("evento");

								// Each pending event gets the logged user as requester; events are
								// updated one by one as they are read.
								if (eventoAtual != null && usuLogado != null && !"".equals(usuLogado)) {
									String sqlUpd = " UPDATE TSILIB SET CODUSUSOLICIT = "+usuLogado+" WHERE nuchave = "+nuNotaPedido+" AND EVENTO = "+eventoAtual+" AND DHLIB IS NULL ";
									EnviromentUtils.updateQueryConnection(sqlUpd);
								}
							}queryLib.close();
							tempoAnterior = skwServicoProducao.printLogDebug(tempoAnterior , "Update Aprovador - "+nuNotaPedido);

							// Concatena todos os Numeros Unicos dos pedidos inseridos
							if (msgNuNota.equals(""))
								msgNuNota = "Pedido TOP 500 - "+nuNota+"["+nuNotaPedido;
							else 
								msgNuNota += ", "+nuNotaPedido;

						}else {
							// Lines already linked in TGFVAR are not copied; the message names the
							// source order, the line and the note that already holds it.
							contexto.mostraErro("pedido já foi inserido na TOP 600 - Pedido 500 - "+nuNota+", linha "+sequenciaOrig+" , na Nota Núm. Único - "+nuNotaConf);
						}

					} // Fim do While de queryItens
				}// Fim do While de queryNota
				// Closes the bracket for this record even when no order was created, leaving just
				// "]".
				msgBooking += msgNuNota+"]";
				msgNuNota = "";

			} // Fim do For Principal
			// Reached only when every record finished, so the summary is returned only on full
			// success.
			mensagem.append( msgBooking+"]");

		} catch (Exception e) {
			// On any failure, the returned message holds only the error text with the record being
			// processed. Orders created before the failure are not listed in it.
			e.printStackTrace();

			if (msgErro != null) {
				msgErro += "Erro Núm. Único,  "+nuNota+" - ";
				msgErro += e.getMessage();
			}
			queryNota.close();
			queryTipoNegociacao.close();
			queryItens.close();
			mensagem.append(msgErro);
		} finally {
			// Runs on both paths, so the return message is always set and every executor is
			// closed.
			queryNota.close();
			queryTipoNegociacao.close();
			queryItens.close();
			queryConfNota.close();
			queryLib.close();
			contexto.setMensagemRetorno(mensagem.toString());
		}
	}

	// Aspas simples duplicadas para o literal SQL
	private static String literalSql(String valor) {
		// Doubling each single quote keeps the value inside one SQL literal, e.g. a'b becomes
		// a''b; String.valueOf turns null into the text "null".
		return String.valueOf(valor).replace("'", "''");
	}
}
