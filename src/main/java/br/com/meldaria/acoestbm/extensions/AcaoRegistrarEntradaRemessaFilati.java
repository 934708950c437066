/*
 * Turns each selected outgoing note into a chain of new documents: a purchase order, an entry note
 * and, when one appears linked to the entry, a return note. For each record the code reads the
 * source header and items and creates the order from fixed codes, mapping each item to its mirror
 * product. It then confirms the order, creates the entry from the order's items, sends a manifest
 * and confirms the entry. Any exception is caught, and the documents whose numbers are currently
 * held are deleted. The collected messages are returned through the action context.
 */
package br.com.meldaria.acoestbm.extensions;

import br.com.meldaria.acoestbm.entity.Manifesto;
import br.com.meldaria.acoestbm.services.SkwServicoCompras;
import br.com.meldaria.acoestbm.services.SkwServicoProducao;
import br.com.meldaria.acoestbm.services.SkwServicoVendas;
import br.com.meldaria.acoestbm.util.EnviromentUtils;
import br.com.meldaria.extensions.actionbutton.AcaoRotinaJava;
import br.com.meldaria.extensions.actionbutton.ContextoAcao;
import br.com.meldaria.extensions.actionbutton.QueryExecutor;
import br.com.meldaria.extensions.actionbutton.Registro;

import java.math.BigDecimal;
import java.text.SimpleDateFormat;

/**
 * Action-button routine whose only entry point is doAction; its three service fields are state
 * shared across the run, two of them created at the start of doAction.
 */
public class AcaoRegistrarEntradaRemessaFilati implements AcaoRotinaJava {

	//Comercial
	private SkwServicoVendas skwServicoVendas;

	//Compras
	private SkwServicoCompras skwServicoCompras;

	//Producao
	private SkwServicoProducao skwServicoProducao;

	/**
	 * Works through the selected rows in sequence and reports results and errors through
	 * contexto.setMensagemRetorno instead of propagating them.
	 */
	@Override
	public void doAction(ContextoAcao contexto) throws Exception {
		// Both services are built from the same context, so the order, entry and confirm/delete
		// calls work against that context.
		this.skwServicoProducao = new SkwServicoProducao(contexto);
		this.skwServicoCompras = new SkwServicoCompras(contexto);

		// Formats the DHALTER timestamps that are passed with each TOP and sale-type code when
		// headers are created.
		SimpleDateFormat formatter2 = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss");
		// Collects every message for the user, both progress summaries and errors; it is written
		// to the context in the catch block and again in finally.
		StringBuffer mensagem  		=  new StringBuffer();
		String usuLogado = contexto.getUsuarioLogado().toString();
		String msgErro  = "";

		int nuNotaInt  				= 0;
		String codParcDestRet  		= "0";
		BigDecimal qtdVol  			= BigDecimal.ZERO;
		BigDecimal pesoLiquido  	= BigDecimal.ZERO;
		BigDecimal pesoBruto  		= BigDecimal.ZERO;
		BigDecimal totalNota  		= BigDecimal.ZERO;
		// Fixed location given to every item saved in both the order and the entry; the item's own
		// codlocalorig is read but not passed on.
		int codLocalOrig = 201001;

		BigDecimal qtdNegSaida  	= BigDecimal.ZERO;
		BigDecimal vltUnitLiq  		= BigDecimal.ZERO;
		int qtdVolIteSaida  		= 0;
		BigDecimal vltTotLiqSaida  	= BigDecimal.ZERO;
		int codProdutoSaida  		= 0;
		int codProdutoEspelho  		= 0;
		int codProdutoEntrada  		= 0;
		int nuDocSaida  			= 0;
		int codLocalOrigSaida  		= 0;

		String nroLoteSaida  		= "";
		String sequenciaNotaPedido  = "";
		String serieNota   	 		= "";
		String nuNotaPedido   		= "";
		String nuNotaEntrada  		= "";
		String nuNotaRemessa  		= "";
		String numNotaRemessaOrig  	= "";
		String chaveNfeRemessaOrig  = "";

		// One executor per query, each reused on every loop pass by setting its parameters again
		// and calling nativeSelect; all of them are closed in finally.
		QueryExecutor queryNotaRemessaOrig = contexto.getQuery();
		QueryExecutor queryNota = contexto.getQuery();
		QueryExecutor queryTipoNegociacao = contexto.getQuery();
		QueryExecutor queryItens = contexto.getQuery();
		QueryExecutor queryDocSaida = contexto.getQuery();
		QueryExecutor queryConfNotaPedido = contexto.getQuery();
		QueryExecutor queryItensEntrada = contexto.getQuery();
		QueryExecutor queryDocEntrada = contexto.getQuery();
		QueryExecutor queryProdEspelho = contexto.getQuery();
		QueryExecutor queryConfNotaEntrada = contexto.getQuery();
		QueryExecutor queryConfNotaRemessa = contexto.getQuery();
		QueryExecutor queryUpdNotaRemessa = contexto.getQuery();
		QueryExecutor queryEntradaExiste = contexto.getQuery();

		try {

			// Descer em cada nota selecionada
			Registro[] linhas = contexto.getLinhas();
			// The document-number variables declared outside the loop keep the values of the
			// latest record, so the final summary and the rollback in catch both refer to that
			// record.
			for (Registro registro : linhas) {
				BigDecimal nuNota = (BigDecimal) registro.getCampo("NUNOTA");

				//Nota Pedido de compra
				int codEmpPedido  			= 6;
				String tipoMovimentoPedido  = "O";
				String codTipoOperPedido  	= "217";
				String dhTipoOperPedido  	= "";
				String codTipVenda  		= "136";
				String dhTipVenda  			= "";
				String codCencus  			= "10222";
				String codNat  				= "20103006";
				String dhTipOperPedido  	= "";
				String serieNotaPedido  	= "";
				String chaveNFERef  		= "";
				String codParcPedido  		= "7";
				String codParcDestPedido  	= "0";
				String numNotaPedido  		= "0";

				// Nota de Entrada do Filati
				int codEmpEntrada  			= 6;
				String tipoMovimentoEntrada = "C";
				String codTipoOperEntrada  	= "460";
				String dhTipoOperEntrada  	= "";
				String dhTipOperEntrada  	= "";
				String serieNotaEntrada  	= "2";
				String codParcEntrada  		= "7";
				String codParcDestEntrada  	= "0";
				String sequenciaNotaEntrada = "";

				// Nota de Remessa
				String codEmpRemessa  		= "6";
				String tipoMovimentoRemessa = "C";
				String codTipoOperRemessa  	= "395";
				String dhTipoOperRemessa  	= "";
				String dhTipOperRemessa  	= "";
				String serieNotaRemessa  	= "2";

				String sqlNotaRemessaOrig = " SELECT DISTINCT ";
				sqlNotaRemessaOrig += "\t\t         var.NUNOTA,";
				sqlNotaRemessaOrig += "\t\t         cab.NUMNOTA, ";
				sqlNotaRemessaOrig += "\t\t         cab.STATUSNOTA, ";
				sqlNotaRemessaOrig += "\t\t         cab.CHAVENFE ";
				sqlNotaRemessaOrig += "\t\t  FROM TGFVAR var, ";
				sqlNotaRemessaOrig += "\t\t       TGFCAB cab ";
				sqlNotaRemessaOrig += "\t\t  WHERE var.NUNOTAORIG = {NUNOTA} ";
				sqlNotaRemessaOrig += "\t\t  AND   cab.NUNOTA = var.NUNOTA ";
				sqlNotaRemessaOrig += "\t  \t  AND   cab.codtipoper = 715 ";
		
				// Reset for each record so that a note with no linked return does not inherit the
				// previous record's number and key.
				numNotaRemessaOrig = "";
				chaveNfeRemessaOrig = "";
				queryNotaRemessaOrig.setParam("NUNOTA", nuNota);
				queryNotaRemessaOrig.nativeSelect(sqlNotaRemessaOrig);
		
				// If several linked rows come back, the values from the last row are the ones
				// kept.
				while (queryNotaRemessaOrig.next()) {
					numNotaRemessaOrig = queryNotaRemessaOrig.getString("NUMNOTA");
					chaveNfeRemessaOrig = queryNotaRemessaOrig.getString("CHAVENFE");
				}

				String sqlNota = " \tSELECT \tc.nunota, c.codtipoper, c.codtipvenda, codemp, numnota, codParc, codParcDest, ";
				sqlNota += "\t\t\t\tNVL(c.qtdvol,0) qtdvol, NVL(c.peso,0) pesoLiquido, vlrnota, serienota, ";
				sqlNota += "\t\t\t\tNVL(c.pesobruto,0) pesoBruto, statusnfe, CHAVENFE, to_char(dtentsai,'dd/MM/yyyy') dtentsai ";
				sqlNota += "\t\t  FROM TGFCAB c ";
				sqlNota += "\t\t WHERE c.nunota = {NUNOTA} ";
				// Records whose TOP, NF-e status or note status do not match return no row and are
				// skipped without any message.
				sqlNota += "\t\t AND   c.codtipoper IN(707, 784) ";
				sqlNota += "\t\t AND   c.statusnfe =  'A' ";
				sqlNota += "\t\t AND   c.statusnota =  'L' ";

				queryNota.setParam("NUNOTA", nuNota);
				queryNota.nativeSelect(sqlNota);

				// Header values read here (number, series, access key, partner, volumes, weights)
				// feed the entry note created further down.
				while (queryNota.next()) {
					int codEmp = queryNota.getInt("codemp");
					String numNota = queryNota.getString("numnota");
					serieNota = queryNota.getString("serienota");
					int codTipOper = queryNota.getInt("codtipoper");
					String chaveNfe = queryNota.getString("CHAVENFE");
					String dataEmissaoNota = queryNota.getString("dtentsai");
					nuNotaInt = queryNota.getInt("nunota");
					// NVL in the query turns missing volume and weight values into 0, so these are
					// never null.
					qtdVol = queryNota.getBigDecimal("qtdvol");
					pesoLiquido = queryNota.getBigDecimal("pesoLiquido");
					pesoBruto = queryNota.getBigDecimal("pesoBruto");
					totalNota = queryNota.getBigDecimal("vlrnota");
					String codParc = queryNota.getString("codParc");
					String codParcDest = queryNota.getString("codParcDest");

					//Verificar se a Nota tem TOP de Remessa Cad para Processar
					if (codTipOper == 707 || codTipOper == 784 ) {

						String sqlTipoNegociacao = " SELECT dhalterVenda, ";
						sqlTipoNegociacao += "    \t\t\t(\tSELECT MAX(DHALTER) DHALTER ";
						sqlTipoNegociacao += "       \t\t\tFROM tgftop ";
						sqlTipoNegociacao += "      \t\t\tWHERE tgftop.codtipoper = {CODTOPPEDIDO}) dhAlterTopPedido, ";
						sqlTipoNegociacao += "    \t\t\t(\tSELECT MAX(DHALTER) DHALTER ";
						sqlTipoNegociacao += "       \t\t\tFROM tgftop ";
						sqlTipoNegociacao += "      \t\t\tWHERE tgftop.codtipoper = {CODTOPENTRADA}) dhAlterTopEntrada, ";
						sqlTipoNegociacao += "    \t\t\t(\tSELECT MAX(DHALTER) DHALTER ";
						sqlTipoNegociacao += "       \t\t\tFROM tgftop ";
						sqlTipoNegociacao += "      \t\t\tWHERE tgftop.codtipoper = {CODTOPREMESSA}) dhAlterTopRemessa ";
						sqlTipoNegociacao += "  \t\tFROM (\tSELECT \tcodtipvenda, MAX(DHALTER) dhalterVenda ";
						sqlTipoNegociacao += "       \t\t\tFROM \tTgftpv ";
						sqlTipoNegociacao += "      \t\t\tGROUP BY codtipvenda) T ";
						sqlTipoNegociacao += " \t\t  WHERE codtipvenda = {CODTIPVENDA}  ";

						queryTipoNegociacao.setParam("CODTOPPEDIDO", codTipoOperPedido); 
						queryTipoNegociacao.setParam("CODTOPENTRADA", codTipoOperEntrada);
						queryTipoNegociacao.setParam("CODTOPREMESSA", codTipoOperRemessa);
						queryTipoNegociacao.setParam("CODTIPVENDA", codTipVenda);
						// Returns the latest DHALTER for each of the three TOP codes and the sale
						// type; if no row comes back, the dh strings stay empty from the start of
						// this iteration.
						queryTipoNegociacao.nativeSelect(sqlTipoNegociacao);

						while(queryTipoNegociacao.next()) {
							dhTipoOperPedido =  formatter2.format(queryTipoNegociacao.getDate("dhAlterTopPedido"));
							dhTipoOperEntrada = formatter2.format(queryTipoNegociacao.getDate("dhAlterTopEntrada"));
							dhTipoOperRemessa = formatter2.format(queryTipoNegociacao.getDate("dhAlterTopRemessa"));
							dhTipVenda = formatter2.format(queryTipoNegociacao.getDate("dhalterVenda"));
						}

						///////////////////////// Processa o Pedido de Compra
						nuNotaPedido = "";
						nuNotaEntrada = "";
						nuNotaRemessa = "";
						String observacaoPedido =  ".";
						// The header uses the constants declared for the order plus the source
						// volumes and weights; qtdVol is truncated by longValue, so 3.7 becomes 3.
						// The returned number is later parsed as an int, so it must be numeric.
						nuNotaPedido = skwServicoCompras.saveCabecalhoNota(null, 
								numNotaPedido, 
								String.valueOf(codEmpPedido), 
								codTipoOperPedido,
								dhTipoOperPedido, 
								tipoMovimentoPedido, 
								codParcPedido, 
								codParcDestPedido, 
								codTipVenda, 
								dhTipVenda, 
								codCencus, 
								codNat, 
								serieNotaPedido, 
								chaveNFERef, 
								Long.valueOf(qtdVol.longValue()), 
								pesoLiquido, 
								pesoBruto,
								observacaoPedido,
								null,
								"");

						System.out.println("Pedido de Compra gerado - " + nuNotaPedido);

						//Abrir itens da nota selecionada
						queryItens.setParam("NUNOTA", nuNota);
						String sqlItens = " SELECT c.nunota, c.codemp, i.sequencia, i.codprod, nvl(i.controle,'0') as controle, i.QTDVOL, i.qtdneg, i.vlrunit, c.tipmov, c.codtipoper, NVL(i.AD_QTDVOLPARACOLETAR,0) QTDVOLPARACOLETAR, i.codlocalorig ";
						sqlItens += "\t\t  FROM TGFCAB c, TGFITE i ";
						sqlItens += "\t\t WHERE c.nunota = i.nunota ";
						sqlItens += "\t\t   AND c.nunota = {NUNOTA} ";

						queryItens.nativeSelect(sqlItens); 

						// Each source item becomes one order item; the order is filled before it
						// is confirmed.
						while (queryItens.next()) {
							codLocalOrigSaida = queryItens.getInt("codlocalorig");

							qtdNegSaida  = queryItens.getBigDecimal("qtdneg");
							vltUnitLiq  = queryItens.getBigDecimal("vlrunit");
							qtdVolIteSaida  = queryItens.getInt("QTDVOL");
							// Line total is unit price times quantity, so 2.50 × 4 gives 10.00,
							// with the scales added as BigDecimal.multiply does.
							vltTotLiqSaida  = vltUnitLiq.multiply(qtdNegSaida);
							codProdutoSaida = queryItens.getInt("codprod");
							nroLoteSaida = queryItens.getString("controle");

							//Pegar o item espelho do produto
							queryProdEspelho.setParam("PRODUTO", codProdutoSaida);
							String sqlProdEspelho = " SELECT AD_CODPRODESPELHOTRANSF From TGFPRO pro WHERE pro.CODPROD = {PRODUTO}  ";

							queryProdEspelho.nativeSelect(sqlProdEspelho);

							while (queryProdEspelho.next()) {
								codProdutoEspelho = queryProdEspelho.getInt("AD_CODPRODESPELHOTRANSF");
							}

							// Throwing here goes to catch, which deletes the order header already
							// created for this record.
							if (codProdutoEspelho == 0) {
								String msg = "O Produto " + codProdutoSaida + ", não tem item espelho associado. ";
								mensagem.append(msg);
								throw new Exception(msg);
							}

							//Gerar iten no pedido
							sequenciaNotaPedido = skwServicoCompras.saveItensNota(codEmpPedido, Integer.parseInt(nuNotaPedido), codProdutoEspelho, qtdNegSaida, vltUnitLiq, vltTotLiqSaida, qtdVolIteSaida, codLocalOrig, nroLoteSaida);
							System.out.println("Item de Compra gerado - " + nuNotaPedido + " - " + sequenciaNotaPedido);
						}

						// The steps run in this order: confirm, update the TSILIB rows keyed by
						// the order number, then confirm again.
						skwServicoProducao.confirmarNota(new Long(nuNotaPedido));

						// Marks the release rows whose NUCHAVE is the new order number as
						// released, recording the logged user as the releaser.
						String sqlUpdRetencao = " UPDATE TSILIB SET DHLIB = sysdate, VLRATUAL = 1, VLRLIBERADO = 1, codusulib = " + usuLogado + " WHERE NUCHAVE = " + nuNotaPedido + " ";
						EnviromentUtils.updateQueryConnection(sqlUpdRetencao);

						//Conferir Nota
						skwServicoProducao.confirmarNota(new Long(nuNotaPedido));
						System.out.println("Confirmou pedido de compra " + nuNotaPedido);

						//Verificar se nota de Compra foi gerada
						// Consultar Nota
						queryConfNotaPedido.setParam("NUNOTA", nuNotaPedido);
						String sqlConfNotaPedido = " SELECT c.codemp, c.nunota, c.numnota, c.serienota, c.statusnota, to_char(dtentsai,'dd/MM/yyyy') dtentsai ";
						sqlConfNotaPedido += "\t\t  FROM TGFCAB c ";
						sqlConfNotaPedido += "\t\t WHERE c.nunota = {NUNOTA} ";

						queryConfNotaPedido.nativeSelect(sqlConfNotaPedido);

						while (queryConfNotaPedido.next()) {
							String statusNotaPedido = queryConfNotaPedido.getString("statusnota");

							// If the order is not in status L, the else branch appends an error
							// and deletes the order; no exception is raised, so the loop moves on
							// to the next record.
							if (statusNotaPedido.equals("L")) {
								//Trava contra entrada duplicada pela chave de acesso
								String sqlEntradaExiste = " SELECT NUNOTA ";
								sqlEntradaExiste += "\t\t  FROM TGFCAB c ";
								sqlEntradaExiste += "\t\t WHERE c.CHAVENFEREF = {CHAVENFEREF} ";
								sqlEntradaExiste += "\t\t AND c.CODTIPOPER = {CODTIPOPER} ";
								sqlEntradaExiste += "\t\t AND c.CODEMP = {CODEMP} ";

								// The duplicate check matches the source access key against
								// existing notes with the entry TOP in the entry company; a hit
								// throws, and catch then removes the order just created.
								queryEntradaExiste.setParam("CHAVENFEREF", chaveNfe);
								queryEntradaExiste.setParam("CODTIPOPER", codTipoOperEntrada);
								queryEntradaExiste.setParam("CODEMP", codEmpEntrada);

								queryEntradaExiste.nativeSelect(sqlEntradaExiste); 
								if (queryEntradaExiste.next()) {
									String msg = "A Nota de Entrada na empresa " +  codEmpEntrada +  " da Chave de Acesso " +  chaveNfe + ", já foi encontrado na TOP: " + codTipoOperEntrada + ". ";
									msg += "Processo abortado. Trava para não duplicar a entrada.";
									mensagem.append(msg);
									throw new Exception(msg);
								}

								System.out.println("Gerou Nota do Pedido - " + nuNotaPedido);

								//Gerar nota de entrada
								String observacaoEntrada =  ".";
								// The entry reuses the source note's number, series and
								// destination partner and passes the source access key twice,
								// while the partner, TOP, sale type, cost centre and nature are
								// the constants declared above.
								nuNotaEntrada = skwServicoCompras.saveCabecalhoNotaEntrada(null, 
										numNota, 
										String.valueOf(codEmpEntrada),
										codTipoOperEntrada, 
										dhTipoOperEntrada, 
										tipoMovimentoEntrada,
										codParcEntrada,
										codParcDest, 
										codTipVenda, 
										dhTipVenda, 
										codCencus,
										codNat,
										serieNota,
										chaveNfe, 
										chaveNfe,
										qtdVol.longValue(),
										pesoLiquido,
										pesoBruto,
										observacaoEntrada,
										null,
										"");

								//Inserir o itens na nota de entrada
								//Abrir itens do pedido de compra
								queryItensEntrada.setParam("NUNOTA", nuNotaPedido);
								// Items are read from the confirmed order rather than from the
								// source, so the entry gets mirror products and the values stored
								// on the order.
								String sqlItensEntrada = " SELECT c.nunota, c.codemp, i.sequencia, i.codprod, nvl(i.controle,'0') as controle, i.QTDVOL, i.qtdneg, i.vlrunit, c.tipmov, c.codtipoper, NVL(i.AD_QTDVOLPARACOLETAR,0) QTDVOLPARACOLETAR, i.codlocalorig ";
								sqlItensEntrada += "\t\t  FROM TGFCAB c, TGFITE i ";
								sqlItensEntrada += "\t\t WHERE c.nunota = i.nunota ";
								sqlItensEntrada += "\t\t   AND c.nunota = {NUNOTA} ";

								queryItensEntrada.nativeSelect(sqlItensEntrada); 
								while (queryItensEntrada.next()) {
									codLocalOrigSaida = queryItensEntrada.getInt("codlocalorig");
									qtdNegSaida  = queryItensEntrada.getBigDecimal("qtdneg");
									vltUnitLiq  = queryItensEntrada.getBigDecimal("vlrunit");
									qtdVolIteSaida  = queryItensEntrada.getInt("QTDVOL");
									vltTotLiqSaida  = vltUnitLiq.multiply(qtdNegSaida);
									codProdutoEntrada = queryItensEntrada.getInt("codprod");
									nroLoteSaida = queryItensEntrada.getString("controle");
									int nuDocOrig = queryItensEntrada.getInt("nunota");
									int sequenciaOrig = queryItensEntrada.getInt("sequencia");


									//Gerar iten na nota de entrada
									sequenciaNotaEntrada = skwServicoCompras.saveItensNota(codEmpEntrada, Integer.parseInt(nuNotaEntrada), codProdutoEntrada, qtdNegSaida, vltUnitLiq, vltTotLiqSaida, qtdVolIteSaida, codLocalOrig, nroLoteSaida);
									System.out.println("sequenciaNotaEntrada - " + sequenciaNotaEntrada);

									//Atualiza Variavel de Compra Venda
									int nuDocEntrada = Integer.parseInt(nuNotaEntrada);

									System.out.println(" INSERT VAR " + nuDocEntrada + " - " + sequenciaNotaEntrada + " - " + qtdNegSaida + " - " + nuDocOrig + " - " + sequenciaOrig);
									// Links each new entry item to the order item it came from,
									// using the order's nunota and sequence and the quantity
									// moved.
									skwServicoCompras.saveCompraVendaVariosPedido(nuDocEntrada, sequenciaNotaEntrada, qtdNegSaida, nuDocOrig, sequenciaOrig);
								}


								// The manifest for the entry's access key is sent before the entry
								// is confirmed.
								Manifesto manifesto = new Manifesto();
								String evento = "210200"; // evento de manifestacao do destinatario

								manifesto.setChaveNFe(chaveNfe);
								manifesto.setCodEmp(String.valueOf(codEmpEntrada));
								manifesto.setNuNota(String.valueOf(nuNotaEntrada));
								manifesto.setTipoEvento(evento);

								skwServicoCompras.enviaManifestoSefaz(manifesto );


								//Confirmar nota de entrada
								skwServicoProducao.confirmarNota(new Long(nuNotaEntrada));

								//Verificar se nota de entrada foi gerada
								// Consultar Nota
								queryConfNotaEntrada.setParam("NUNOTA", nuNotaEntrada);
								String sqlConfNotaEntrada = " SELECT c.codemp, c.nunota, c.numnota, c.serienota, c.statusnota, to_char(dtentsai,'dd/MM/yyyy') dtentsai ";
								sqlConfNotaEntrada += "\t\t  FROM TGFCAB c ";
								sqlConfNotaEntrada += "\t\t WHERE c.nunota = {NUNOTA} ";

								System.out.println("sqlConfNotaEntrada - " + sqlConfNotaEntrada);
								queryConfNotaEntrada.nativeSelect(sqlConfNotaEntrada);

								while (queryConfNotaEntrada.next()) {
									String statusNotaEntrada = queryConfNotaEntrada.getString("statusnota");
									// Only an entry in status L goes on to the return-note lookup;
									// any other status deletes both the order and the entry.
									if (statusNotaEntrada.equals("L")) {
										System.out.println("Gerou Nota de Entrada - " + nuNotaEntrada);

										//Verificar se a nota de remessa foi Gerado pela da Entrada
										queryConfNotaRemessa.setParam("NUNOTA", nuNotaEntrada);
										String sqlConfNotaRemessa = " SELECT DISTINCT ";
										sqlConfNotaRemessa += "\t\t         var.NUNOTA,";
										sqlConfNotaRemessa += "\t\t         cab.NUMNOTA, ";
										sqlConfNotaRemessa += "\t\t         cab.STATUSNOTA ";
										sqlConfNotaRemessa += "\t\t  FROM TGFVAR var, ";
										sqlConfNotaRemessa += "\t\t       TGFCAB cab ";
										sqlConfNotaRemessa += "\t\t  WHERE var.NUNOTAORIG = {NUNOTA} ";
										sqlConfNotaRemessa += "\t\t  AND   cab.NUNOTA = var.NUNOTA ";

										queryConfNotaRemessa.nativeSelect(sqlConfNotaRemessa);

										while (queryConfNotaRemessa.next()) {
											String statusNotaRemessa = queryConfNotaRemessa.getString("STATUSNOTA");
											nuNotaRemessa = queryConfNotaRemessa.getString("NUNOTA");

											if (statusNotaRemessa.equals("L")) {
												System.out.println("Gerou Nota de Remessa - " + nuNotaRemessa);

												//Alterar Número da Nota de Retorno Remessa
												if (!numNotaRemessaOrig.equals("")) {
													String sqlUpdRemessa = " UPDATE TGFCAB SET NUMNOTA = " + numNotaRemessaOrig + ", CHAVENFEREF = '" + chaveNfeRemessaOrig + "' WHERE NUNOTA = " + nuNotaRemessa + " ";
													EnviromentUtils.updateQueryConnection(sqlUpdRemessa);
												}
											}
											else {
												System.out.println("Erro Gerar Remessa");
											}
										}
									}
									else {
										// The order and entry are deleted and an error is appended
										// without an exception; nuNotaRemessa may still hold a
										// value from an earlier record.
										skwServicoProducao.excluirNotas(new Long(nuNotaPedido));
										skwServicoProducao.excluirNotas(new Long(nuNotaEntrada));
										mensagem.append(" ERRO NO PROCESSO [Pedido "  + nuNotaPedido + " Entrada " + nuNotaEntrada + " Remessa " + nuNotaRemessa + "]"); 
									}
								}
							}
							else {
								mensagem.append("ERRO, Pedido de Compra " + nuNotaPedido);
								skwServicoProducao.excluirNotas(new Long(nuNotaPedido));
							}
						}
					}
					else {
						throw new Exception(" Esta TOP não esta configurada neste botão de ação [Acao Registrar Entrada/Remessa Filati] - " + codTipOper);
					}
				}
			}

			System.out.println("Fim do processo");
			// The summary shows the numbers held for the last processed record only.
			mensagem.append(" Notas de Entrada para Remessa Filati [Pedido " + nuNotaPedido + " - Entrada " + nuNotaEntrada + " - Remessa " + nuNotaRemessa + " - Nota de Remessa " + numNotaRemessaOrig  + "]");
			System.out.println("Notas de Entrada para Remessa Filati [Pedido " + nuNotaPedido + " - Entrada " + nuNotaEntrada + " - Remessa " + nuNotaRemessa + "]");

		} catch (Exception e) {
			// These executors are closed here and then again in finally, which runs right after
			// this block.
			queryNotaRemessaOrig.close();
			queryNota.close();
			queryTipoNegociacao.close();
			queryItens.close();
			queryDocSaida.close();
			queryConfNotaPedido.close();
			queryItensEntrada.close();
			queryDocEntrada.close();
			queryProdEspelho.close();
			queryConfNotaEntrada.close();
			queryConfNotaRemessa.close();
			queryUpdNotaRemessa.close();

			// The exception text is added to the user message, and the rollback below uses the
			// document numbers held at the time of the failure.
			msgErro += e.getMessage();
			if (msgErro != null) {
				mensagem.append(msgErro);
				// Deletion runs in reverse order of creation: return note, then entry, then order.
				// NUREM references pointing to the return note, and its own NUREM, are cleared
				// before the note is deleted.
				if (!nuNotaRemessa.equals("")) {
					// Excluir nota de retorno remessa
					String sqlUpdRemessa = " UPDATE TGFCAB SET NUREM = null WHERE NUREM = " + nuNotaRemessa + " ";
					EnviromentUtils.updateQueryConnection(sqlUpdRemessa);

					String sqlUpdEntrada = " UPDATE TGFCAB SET NUREM = null WHERE NUNOTA = " + nuNotaRemessa + " ";
					EnviromentUtils.updateQueryConnection(sqlUpdEntrada);

					skwServicoProducao.excluirNotas(new Long(nuNotaRemessa));
				}
				if (!nuNotaEntrada.equals("")) {
					//Excluir nota de entrada 
					skwServicoProducao.excluirNotas(new Long(nuNotaEntrada));
				}

				if (!nuNotaPedido.equals("")) {
					//Excluir pedido de compra 
					skwServicoProducao.excluirNotas(new Long(nuNotaPedido));
				}

			}

			// The exception is not rethrown, so the user sees the collected message instead of a
			// failed action.
			contexto.setMensagemRetorno(mensagem.toString());

		} finally {
			queryNotaRemessaOrig.close();
			queryNota.close();
			queryTipoNegociacao.close();
			queryItens.close();
			queryDocSaida.close();
			queryConfNotaPedido.close();
			queryItensEntrada.close();
			queryDocEntrada.close();
			queryProdEspelho.close();
			queryConfNotaEntrada.close();
			queryConfNotaRemessa.close();
			queryUpdNotaRemessa.close();
			queryEntradaExiste.close();
			// Runs on both success and failure, so the context always receives the final contents
			// of mensagem.
			contexto.setMensagemRetorno(mensagem.toString());
		}
	}
}
