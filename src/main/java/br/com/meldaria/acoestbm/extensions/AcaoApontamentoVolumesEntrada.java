/*
 * Turns the packed volumes of one selected entry note into individual piece records, item by item.
 * For each item it checks the volume count, the average weight against a per product and partner
 * tolerance, gross against net weight, the link to a remittance note and the operation type. It
 * then either moves pieces created under that remittance note to a new status, or creates new
 * pieces with their own IDs, movement data and item links. Reads use QueryExecutor objects taken
 * from the action context, and writes go through EnviromentUtils.updateQueryConnection. All
 * outcome text, success or error, is gathered in one buffer and returned as the action's message.
 */
package br.com.meldaria.acoestbm.extensions;

import br.com.meldaria.acoestbm.util.EnviromentUtils;
import br.com.meldaria.extensions.actionbutton.AcaoRotinaJava;
import br.com.meldaria.extensions.actionbutton.ContextoAcao;
import br.com.meldaria.extensions.actionbutton.QueryExecutor;
import br.com.meldaria.extensions.actionbutton.Registro;

import java.math.BigDecimal;

public class AcaoApontamentoVolumesEntrada implements AcaoRotinaJava {
	/**
	 * Gives no result to its caller; the outcome reaches the user only through setMensagemRetorno
	 * in the finally block, which runs whether processing finished or stopped on an exception.
	 */
	public void doAction(ContextoAcao contexto) throws Exception {
		// This value goes into several SQL statements without quotes, so it is used there as a
		// numeric literal.
		final String usuLogado = contexto.getUsuarioLogado().toString();
		
		// cria um mensagem
		StringBuffer mensagem = new StringBuffer();
		try {
			BigDecimal numNota = null;
			Registro[] linhas = contexto.getLinhas();
			// The two checks together require exactly one selected row; more than one is rejected
			// before the empty case is tested.
			if (linhas != null && linhas.length > 1) {
				throw new Exception(" Selecione apenas uma nota");
			}
			if (linhas == null || linhas.length == 0) {
				throw new Exception(" Nenhuma Nota Selecionada");
			}
			Registro registro = linhas[0];

			// The cast requires the NUNOTA field to hold a BigDecimal; any other type ends in the
			// catch block with a cast failure message.
			numNota = (BigDecimal) registro.getCampo("NUNOTA");

			Integer codEmp = 0;
			Integer codTop = 0;
			Integer qtdeVol = 0;
			int codProd = 0;
			int codParc = 0;
			int pesoMedioInt = 0;
			int sequencia = 0;
			BigDecimal taraEmbalagem = BigDecimal.ZERO;
			BigDecimal taraPadrao = BigDecimal.ZERO;
			BigDecimal taraLinha = BigDecimal.ZERO;
			BigDecimal pesoLiquido = BigDecimal.ZERO;
			BigDecimal totalLiquido = BigDecimal.ZERO;
			BigDecimal pesoBruto = BigDecimal.ZERO;
			BigDecimal pesoBrutoLinha = BigDecimal.ZERO;
			BigDecimal totalBruto = BigDecimal.ZERO;
			BigDecimal pesoMedio = BigDecimal.ZERO;
			String chaveNfe = null;
			String msgErro = null;
			String numeroNota = null;
			Double pesoMinCalc = 0.0;
			Double pesoMaxCalc = 0.0;
			Double pesoMedioCalc = 0.0;
			Double pesoMedioReal = 0.0;
			Integer codLocal = null;
			String numLote = null;
			

			// This executor walks the item rows for the whole method and is closed only after the
			// loop; every other query gets its own executor from contexto.getQuery().
			QueryExecutor queryChave = contexto.getQuery();
			queryChave.setParam("NUNOTA", numNota);

			String sqlChave = " SELECT 	CODTIPOPER, ";
			sqlChave += "        		CODPARC, ";
			sqlChave += " 				AD_IDLOCALENDERECO, ";
			sqlChave += " 				CODLOCALORIG, ";
			sqlChave += "            	CONTROLE, ";
			sqlChave += "            	QTDNEG,  ";
			sqlChave += "        		CODPROD, ";
			sqlChave += "        		SEQUENCIA, ";
			sqlChave += "        		CODEMP, ";
			sqlChave += "        		CHAVENFE, ";
			sqlChave += "        		QTDVOL, ";
			sqlChave += "        		QTDVOLCAB, ";
			sqlChave += "        		NUMNOTA, ";
			sqlChave += "        		PESO, ";
			sqlChave += "        		PESO_BRUTO, ";
			// Inside this outer select, TARA_PADRAO and PESO_BRUTO refer to the inner columns,
			// since aliases of the same select list are not visible. Example: header gross 1010,
			// header net 1000, QTDVOLCAB 5 and item QTDNEG 1000 with 5 volumes. This gives inner
			// tare 10, TARA_EMB 2, PESO_MEDIO 200, PESO_BRUTO_EMB 202 and PESO_BRUTO_LINHA
			// (10/5)*5+1000 = 1010.
			sqlChave += "        		trunc((((TARA_PADRAO/QTDVOLCAB))+PESO_MEDIO),2) PESO_BRUTO_EMB, ";
			sqlChave += "        		PESO_MEDIO, ";
			sqlChave += "        		trunc(((TARA_PADRAO/QTDVOLCAB)),2) TARA_EMB, ";
			// The outer TARA_PADRAO is the header gross minus this item's QTDNEG, not the header
			// tare computed inside.
			sqlChave += "        		round((PESO_BRUTO-PESO),3) AS TARA_PADRAO, ";
			sqlChave += "        		round((((TARA_PADRAO / QTDVOLCAB) * QTDVOL) + PESO), 3) AS PESO_BRUTO_LINHA ";
			sqlChave += "     		FROM ( ";
			sqlChave += "            		SELECT 	cab.CODTIPOPER, ";
			sqlChave += "            		       	ite.AD_IDLOCALENDERECO, ";
			sqlChave += "            		       	ite.CODLOCALORIG, ";
			sqlChave += "            		       	ite.CONTROLE, ";
			sqlChave += "            		       	ite.QTDNEG,  ";
			sqlChave += "            		       	cab.CODPARC, ";
			sqlChave += "             		      	ite.CODPROD, ";
			sqlChave += "             		      	ite.SEQUENCIA, ";
			sqlChave += "             		     	cab.CODEMP, ";
			sqlChave += "             		      	cab.CHAVENFE, ";
			sqlChave += "             		      	nvl(ite.AD_QTDFARDOS,0) AS QTDVOL, ";
			sqlChave += "             		      	nvl(cab.QTDVOL,0) AS QTDVOLCAB, ";
			sqlChave += "             		      	cab.NUMNOTA, ";
			sqlChave += "     						ite.QTDNEG AS PESO, ";
			// nullif turns a zero volume count into null and nvl then uses 1, so an item without
			// volumes gets its whole quantity as the average instead of dividing by zero.
			sqlChave += "              		     	round((ite.QTDNEG / nvl(nullif(ite.AD_QTDFARDOS, 0), 1)),3) AS PESO_MEDIO, ";
			sqlChave += "              		     	ROUND((cab.PESOBRUTO-cab.PESO),3) AS TARA_PADRAO, ";
			sqlChave += "               		    ROUND((cab.PESOBRUTO),3) AS PESO_BRUTO, ";
			sqlChave += "               		    ROUND((cab.PESOBRUTO/nvl(nullif(AD_QTDFARDOS,0),1)),3) AS PESO_BRUTO_PECA ";
			sqlChave += "           		 FROM 	TGFCAB cab, ";
			sqlChave += "           		      	TGFITE ite ";
			sqlChave += "           		 WHERE 	cab.NUNOTA  = {NUNOTA} ";
			sqlChave += "           		 	AND ite.NUNOTA = cab.NUNOTA) t ";
			queryChave.nativeSelect(sqlChave);
			// There is one row per item of the note. An exception on any item stops the loop, so
			// later items are not processed, while statements already issued for earlier items
			// stay issued.
			while (queryChave.next()) {
				codEmp = queryChave.getInt("CODEMP");
				codTop = queryChave.getInt("CODTIPOPER");
				codProd = queryChave.getInt("CODPROD");
				codParc = queryChave.getInt("CODPARC");
				qtdeVol = queryChave.getInt("QTDVOL");
				sequencia = queryChave.getInt("SEQUENCIA");
				taraEmbalagem = queryChave.getBigDecimal("TARA_EMB");
				taraPadrao = queryChave.getBigDecimal("TARA_PADRAO");
				chaveNfe = queryChave.getString("CHAVENFE");
				System.out.println(chaveNfe);
				numeroNota = queryChave.getString("NUMNOTA");
				int qtdeVolCab = queryChave.getInt("QTDVOLCAB");
				numLote = queryChave.getString("CONTROLE");
				codLocal = queryChave.getInt("CODLOCALORIG");
				int codLocalEndereco = queryChave.getInt("AD_IDLOCALENDERECO");
								

				// Variaveis de controle de numeros
				BigDecimal totalLiquidoItem = BigDecimal.ZERO;
				BigDecimal totalBrutoItem = BigDecimal.ZERO;

				pesoMedio = queryChave.getBigDecimal("PESO_MEDIO");
				pesoBruto = queryChave.getBigDecimal("PESO_BRUTO_EMB");
				BigDecimal pesoLiquidoItem = queryChave.getBigDecimal("QTDNEG");
				pesoBrutoLinha = queryChave.getBigDecimal("PESO_BRUTO_LINHA");
				// totalLiquido holds the item quantity, while totalBruto holds the header gross
				// weight; the checks below compare them.
				totalLiquido = queryChave.getBigDecimal("PESO");
				totalBruto = queryChave.getBigDecimal("PESO_BRUTO");

				if (qtdeVol == null) {
					throw new Exception("Qtde de volumes do item deve ser preenchido [AD_QTDFARDOS - Qtd. Fardos]");
				}
				
				if (chaveNfe == null) {
					throw new Exception(" Chave deve ser preenchida - " + numNota);
				}

				// Volumes equal to the truncated item quantity are treated as a typing error and
				// sent to the else branch. Example: 5 volumes against 5.7 gives 5 == 5, which
				// throws.
				if (qtdeVol.intValue() != totalLiquido.intValue()) {
					
					// Peso do PRODUTO
					QueryExecutor queryPesoProduto = contexto.getQuery();
					
					String sqlPesoProduto = " 	Select 	CODPROD ";
					sqlPesoProduto += " 		From 	AD_PESOMEDIOFARDOS pmf ";
					sqlPesoProduto += " 		Where 	pmf.CODPROD = {CODPROD} ";
					int codProdPeso = 0;

					queryPesoProduto.setParam("CODPROD", codProd);
					queryPesoProduto.nativeSelect(sqlPesoProduto);
					// Like the other read loops here, this keeps the last row's value and leaves
					// the starting value, 0 here, when nothing matches.
					while (queryPesoProduto.next()) {
						codProdPeso = queryPesoProduto.getInt("CODPROD");
					}
					queryPesoProduto.close();

					// Peso do PARCEIRO
					QueryExecutor queryPesoParceiro = contexto.getQuery();
					String sqlPesoParceiro = " 	Select 	CODPARC ";
					sqlPesoParceiro += " 		From 	AD_PESOMEDIOFARDOS pmf ";
					sqlPesoParceiro += " 		Where 	pmf.CODPROD = {CODPROD} ";
					sqlPesoParceiro += " 			and pmf.CODPARC = {CODPARC} ";
					int codParceiroPeso = 0;

					queryPesoParceiro.setParam("CODPROD", codProd);
					queryPesoParceiro.setParam("CODPARC", codParc);
					queryPesoParceiro.nativeSelect(sqlPesoParceiro);
					while (queryPesoParceiro.next()) {
						codParceiroPeso = queryPesoParceiro.getInt("CODPARC");
					}
					queryPesoParceiro.close();

					// Peso Medio
					QueryExecutor queryPesoMedio = contexto.getQuery();
					String sqlPesoMedio = " Select CODPROD, ";
					sqlPesoMedio += "        CODPARC, ";
					sqlPesoMedio += "        IDPESOMEDIOFARDOS, ";
					sqlPesoMedio += "        (pesomedio - tolerancia) as PESO_MIN, ";
					sqlPesoMedio += "        PESOMEDIO as PESO_MEDIO, ";
					sqlPesoMedio += "        (pesomedio + tolerancia) as PESO_MAX ";
					sqlPesoMedio += "  From ( ";
					// The tolerance is a percentage of the registered mean. Example: mean 200 and
					// tolerance 5 give 10, so PESO_MIN is 190 and PESO_MAX is 210.
					sqlPesoMedio += "         Select round(((pmf.pesomedio*pmf.tolerancia)/100),3) tolerancia, ";
					sqlPesoMedio += "                pmf.pesomedio, ";
					sqlPesoMedio += "                pmf.codparc, ";
					sqlPesoMedio += "                pmf.IDPESOMEDIOFARDOS, ";
					sqlPesoMedio += "                pmf.codprod ";
					sqlPesoMedio += "         From AD_PESOMEDIOFARDOS pmf ";
					sqlPesoMedio += "         Where pmf.CODPROD = {CODPROD} ";
					sqlPesoMedio += "         and   pmf.CODPARC = {CODPARC}) ";

					queryPesoMedio.setParam("CODPROD", codProd);
					queryPesoMedio.setParam("CODPARC", codParc);
					queryPesoMedio.nativeSelect(sqlPesoMedio);
					while (queryPesoMedio.next()) {
						pesoMinCalc = queryPesoMedio.getDouble("PESO_MIN");
						pesoMedioCalc = queryPesoMedio.getDouble("PESO_MEDIO");
						pesoMaxCalc = queryPesoMedio.getDouble("PESO_MAX");
					}
					queryPesoMedio.close();

					// Both registrations are checked only after the mean query has run. The min
					// and max bounds are used only when product and partner are both registered;
					// otherwise an exception stops processing first.
					if (codProdPeso == 0) {
						String msg = "Produto " + codProd + ", não cadastrado na tela [Peso Médio]";
						mensagem.append(msg);
						throw new Exception(msg);
					}

					if (codParceiroPeso == 0) {
						String msg = "Parceiro " + codParc + ", não cadastrado na tela [Peso Médio]";
						mensagem.append(msg);
						throw new Exception(msg);
					}

					pesoMedioReal = pesoMedio.doubleValue();
					// A real average of 0 skips the range test. Otherwise a value outside the
					// bounds, such as 215 against 190 to 210, throws.
					if ((pesoMedioReal > 0)
							&& (pesoMedioReal < pesoMinCalc || pesoMedioReal > pesoMaxCalc)) {
						String msg = "Peso Médio dos fardos est fora da tolerância"
								+ " [ Peso Médio Calc = " + pesoMedioCalc + ", Peso Médio Real = " + pesoMedioReal
								+ "], verifique a quantidade de fardos.. ";
						throw new Exception(msg);
					}

					// For the listed operation types, a gross weight equal to the item net weight
					// is rejected.
					if ((codTop == 300 || codTop == 371 || codTop == 301 || codTop == 313 || codTop == 522
							|| codTop == 527) && (totalBruto.doubleValue() == totalLiquido.doubleValue())) {
						msgErro = " O Peso Bruto esta errado: " + numNota + ", " + "está igual ao Peso Líquido";
						mensagem.append(msgErro);
						throw new Exception(msgErro);
					}

					String confChaveNfeRemessa = "";
					int nuNotaRemessa = 0;

					QueryExecutor queryOrigemChave = contexto.getQuery();
					queryOrigemChave.setParam("CHAVENFE", chaveNfe);

					// The remittance note is found by the same access key among the listed
					// operation types. When none matches, confChaveNfeRemessa stays empty and
					// nuNotaRemessa stays 0.
					String sqlChaveOrigem = " SELECT NUNOTA, CODEMP, CHAVENFE FROM TGFCAB cab Where CHAVENFE = {CHAVENFE} AND CODTIPOPER in (326, 510, 313, 457, 517) ";

					queryOrigemChave.nativeSelect(sqlChaveOrigem);
					while (queryOrigemChave.next()) {
						confChaveNfeRemessa = queryOrigemChave.getString("CHAVENFE");
						nuNotaRemessa = queryOrigemChave.getInt("NUNOTA");
					}
					queryOrigemChave.close();

					// The empty default makes a missing remittance note fail here for types 323
					// and 511, and the message then shows remittance 0.
					if (!confChaveNfeRemessa.equals(chaveNfe) && (codTop == 323 || codTop == 511)) {
						msgErro = "Chave na NF-e ENTRADA " + numNota + ", esta diferente da NF-e de REMESSA - "
								+ nuNotaRemessa;
						mensagem.append(msgErro);
						throw new Exception(msgErro);
					}					

					// An average above 420 stops the item before any write. pesoMedioInt is never
					// assigned, so the message always shows 0.
					if (pesoMedio.doubleValue() > 420) {
						throw new Exception(" O peso esta errado, provavelmente a Qtde de Volumes esta errada: "
								+ numNota + " - Peso Médio - " + pesoMedioInt);
					} else {

						// Only the operation types in this list may continue; any other type
						// throws. 511 appears twice, which does not change the result.
						if (!(codTop == 301 || codTop == 307 || codTop == 323 || codTop == 527 || codTop == 511
								|| codTop == 339 || codTop == 346 || codTop == 368 || codTop == 369 || codTop == 381
								|| codTop == 382 || codTop == 457 || codTop == 461 || codTop == 511 || codTop == 313
								|| codTop == 515 || codTop == 517 || codTop == 522)) {
							throw new Exception(
									" Esta TOP no esta configurada neste TOP de [Apontamento Volumes de Entrada] - "
											+ codTop);
						}

						// The later branch that sets status 1 for type 301 with company 6 is
						// reached only if this call returns.
						if (codTop == 301 && codEmp == 6) {
							contexto.mostraErro(
									"Não  possvel realizar a transferência para a TOP 301 para a empresa 6. Realizar a Reclassificao Saída/Entrada.");
						}

						int qtdeLinhasItem = 0;
						Double difPesoLiq = 0.0;
						Double pesoLiqConf = 0.0;
						Double pesoBrutoConf = 0.0;

						// Only QTDE_LINHAS is used later, to decide how the last piece's weights
						// are set. With no matching rows, it stays 0.
						String sqlPeso = " Select 	t.QTDE_LINHAS, ";
						sqlPeso += "	     		t.PESO AS PESO_LIQ, ";
						sqlPeso += "	     		(t.PESO - t.QTDNEG) as DIF_PESO_LIQ, ";
						sqlPeso += "	     		t.PESOBRUTO as PESO_BRUTO ";
						sqlPeso += " 		From ( ";
						sqlPeso += "	     		Select 	COUNT(ite.SEQUENCIA) as QTDE_LINHAS, ";
						sqlPeso += "	            		SUM(ite.QTDNEG) as QTDNEG, ";
						sqlPeso += "	            		cab.peso, ";
						sqlPeso += "	            		cab.pesobruto ";
						sqlPeso += "	     		From 	TGFCAB cab, ";
						sqlPeso += "	          			TGFITE ite ";
						sqlPeso += "	     		Where 	cab.nunota = {NUNOTA} ";
						sqlPeso += "	     			and ite.nunota = cab.nunota ";
						sqlPeso += "					AND ite.sequencia = {SEQUENCIA}";
						sqlPeso += "	     		Group by 	cab.peso, ";
						sqlPeso += "	              			cab.pesobruto ";
						sqlPeso += "	  			) t ";

						QueryExecutor queryPeso = contexto.getQuery();

						queryPeso.setParam("NUNOTA", numNota);
						queryPeso.setParam("SEQUENCIA", sequencia);
						queryPeso.nativeSelect(sqlPeso);
						while (queryPeso.next()) {
							difPesoLiq = queryPeso.getDouble("DIF_PESO_LIQ");
							pesoLiqConf = queryPeso.getDouble("PESO_LIQ");
							pesoBrutoConf = queryPeso.getDouble("PESO_BRUTO");
							qtdeLinhasItem = queryPeso.getInt("QTDE_LINHAS");
						}
						queryPeso.close();

						Integer qtdeValida = 0;
						QueryExecutor queryValida = contexto.getQuery();

						queryValida.setParam("NUNOTA", numNota);
						queryValida.setParam("SEQUENCIA", sequencia);
						// Counts links already stored for this note and item sequence. A nonzero
						// count sends the item to the "already recorded" message, so running the
						// action again does not duplicate the item's pieces.
						String sqlValida =  " Select COUNT(IDAVO) AS QTDE From AD_TGFCABITEAVO";
							   sqlValida += " Where NUNOTA = {NUNOTA} AND ITESEQ = {SEQUENCIA} ";
						queryValida.nativeSelect(sqlValida);
						
						while (queryValida.next()) {
							qtdeValida = queryValida.getInt("QTDE");
						}
						queryValida.close();							
						
						if (qtdeValida == 0) {
							// Valida a quantidade de volumes
							if (qtdeVol == 0) {
								throw new Exception(" Quantidade de Volumes esta vazio, NF-e: " + numeroNota);
							}
	
							// Valida o peso bruto
							String bruto = String.valueOf(pesoBruto);
	
							// Only a value whose text is exactly "0" counts as empty here, so a
							// scaled zero such as 0.00 passes this test; the same holds for the
							// net weight below.
							if (pesoBruto == null || bruto.equals("0")) {
								throw new Exception(" Peso Bruto esta vazio, NF-e: " + numeroNota);
							}
	
							// Valida o peso liquido
							String liq = String.valueOf(pesoLiquidoItem);
	
							if (pesoLiquidoItem == null || liq.equals("0")) {
								throw new Exception(" Peso Líquido esta vazio, NF-e: " + numeroNota);
							}							
							
							Integer statusAnteriorFardo = 0;
							Integer statusFardo = 0;
							Integer numNotaRemessa = 0;
							Integer qtdeMovOrigem = 0;
							Integer qtdeVolOrigem = 0;
							
							// Each transfer type sets the status its pieces must currently have
							// (statusAnteriorFardo) and the status they move to (statusFardo).
							// Types not handled here keep 0 for both and 0 as the remittance note.
							if (codTop == 307) {
								statusAnteriorFardo = 7;
								statusFardo = 1;
								QueryExecutor queryOrigem = contexto.getQuery();
								
								queryOrigem.setParam("CHAVENFE", chaveNfe);
	
								String sqlOrigem = " SELECT NUNOTA, CODEMP, CODTIPOPER, NUREM, QTDVOL FROM TGFCAB cab Where CHAVENFE = {CHAVENFE} AND CODTIPOPER in(742,743) ";
	
								queryOrigem.nativeSelect(sqlOrigem);
								while (queryOrigem.next()) {
									numNotaRemessa = queryOrigem.getInt("NUNOTA");
									qtdeVolOrigem = queryOrigem.getInt("QTDVOL");
								}
								queryOrigem.close();
							} else if (codTop == 323 || codTop == 511) {
								statusAnteriorFardo = 18;
								statusFardo = 19;
								String chaveNfeRemessa = "";
	
								QueryExecutor queryOrigem = contexto.getQuery();								
								queryOrigem.setParam("CHAVENFE", chaveNfe);
	
								String sqlOrigem = " SELECT NUNOTA, CODEMP, CODTIPOPER, NUREM, QTDVOL, CHAVENFE FROM TGFCAB cab Where CHAVENFE = {CHAVENFE} AND CODTIPOPER in (326, 510) ";
	
								queryOrigem.nativeSelect(sqlOrigem);
								while (queryOrigem.next()) {
									// For 323 and 511 the first lookup takes the NUREM column as
									// the remittance note. If no movement with the previous status
									// exists under that number, the lookup below replaces it with
									// the NUNOTA of the same header.
									numNotaRemessa = queryOrigem.getInt("NUREM");
									qtdeVolOrigem = queryOrigem.getInt("QTDVOL");
								}
								queryOrigem.close();
								
								// BLOCO PARA VERIFICAR A QUANTIDADE DE EMBALAGENS NA NOTA DE REMESSA DE FARDOS
								QueryExecutor queryMovAvo = contexto.getQuery();
								queryMovAvo.setParam("NUNOTA", numNotaRemessa);
								queryMovAvo.setParam("STATUS", statusAnteriorFardo);
								String sqlMovAvo = " SELECT NUNOTA, IDSTA, COUNT(ID) as QTDE From AD_TPRAVOMOV Where NUNOTA = {NUNOTA} AND IDSTA = {STATUS} GROUP BY NUNOTA, IDSTA ";
								queryMovAvo.nativeSelect(sqlMovAvo);
								while (queryMovAvo.next()) {
									qtdeMovOrigem = queryMovAvo.getInt("QTDE");
								}
								queryMovAvo.close();
								
								if (qtdeMovOrigem == 0) {
									queryOrigem = contexto.getQuery();
									queryOrigem.setParam("CHAVENFE", chaveNfe);
									
									String sqlOrigemem = " SELECT NUNOTA, CODEMP, CODTIPOPER, NUREM, QTDVOL FROM TGFCAB cab Where CHAVENFE = {CHAVENFE} AND CODTIPOPER in (326, 510) ";
									queryOrigem.nativeSelect(sqlOrigemem);
									while (queryOrigem.next()) {
										numNotaRemessa = queryOrigem.getInt("NUNOTA");
										qtdeVolOrigem = queryOrigem.getInt("QTDVOL");
									}
									queryOrigem.close();
								}
								
							} else if(codTop == 339){
								statusAnteriorFardo = 7;
								statusFardo = 1;
								QueryExecutor queryOrigem = contexto.getQuery();
								queryOrigem.setParam("CHAVENFE", chaveNfe);
	
								String sqlOrigem = " SELECT NUNOTA, CODEMP, CODTIPOPER, NUREM, QTDVOL FROM TGFCAB cab Where CHAVENFE = {CHAVENFE} AND CODTIPOPER = 740 ";
	
								queryOrigem.nativeSelect(sqlOrigem);
								while (queryOrigem.next()) {
									numNotaRemessa = queryOrigem.getInt("NUNOTA");
									qtdeVolOrigem = queryOrigem.getInt("QTDVOL");
								}
								queryOrigem.close();
							}
							
							// BLOCO PARA BUSCAR A QTDE DE VOLUMES NA NOTA DE ORIGEM
							if(codTop == 323){
								int qtdeVolPecas = 0;
								
								QueryExecutor queryPecas = contexto.getQuery();
								queryPecas.setParam("NUNOTA", numNotaRemessa);
								String sqlPecas =  " SELECT count(avo.ID) as QTDVOL FROM TPRAVO avo Where ID IN(SELECT DISTINCT mov.ID FROM AD_TPRAVOMOV mov Where mov.NUNOTA = {NUNOTA}) ";								
								queryPecas.nativeSelect(sqlPecas);
								
								while (queryPecas.next()) {
									qtdeVolPecas = queryPecas.getInt("QTDVOL");
								}
								queryPecas.close();
	
								if(qtdeVolPecas == 0){
									throw new Exception(" Peças não criadas, e necessário gerar o [Apontamento Volumes de Saida], da nota de remessa " + numNotaRemessa);
								}
								
								if (qtdeVolPecas != qtdeVol){
									throw new Exception(" Qtde Embalagens Apontamento de Saida,"+ numNota + "-"+ qtdeVolPecas +", esta diferente da qtde de volume Entrada  "+ numNotaRemessa + "-"+ qtdeVol);
								}
							}
						
							int seqItemLinha = 0;
							int qtdPecasParaAdicionar = 0;

							// Types 307, 323, 339 and 368 pass this test and take the transfer
							// path below. The other allowed types create new pieces further down.
							if (!(codTop == 301 || codTop == 313 || codTop == 346 || codTop == 369 || codTop == 381
									|| codTop == 382 || codTop == 457 || codTop == 461 || codTop == 511 || codTop == 515
									|| codTop == 517 || codTop == 522 || codTop == 527)) {
								// For each piece movement under the remittance note with the
								// previous status and no next sequence yet, this adds a movement
								// with sequence+1. The new row gets the new status, this note,
								// company and local, and keeps the endpoint. The NOT EXISTS check
								// skips pieces that already moved, so a rerun adds nothing.
								String sqlMov = " 	INSERT INTO AD_TPRAVOMOV ";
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
								sqlMov += "		        " + statusFardo + ", ";
								sqlMov += "		        sysdate, ";
								sqlMov += "		        t.CODEMP, ";
								sqlMov += "		        t.NUNOTA, ";
								sqlMov += "		        t.CODLOCAL, ";
								sqlMov += "		        t.CODLOCEND, ";
								sqlMov += "		        sysdate, ";
								sqlMov += "		        " + usuLogado + " ";
								sqlMov += "		 FROM (SELECT m.ID, ";
								sqlMov += "		              m.SEQUENCIA, ";
								sqlMov += "		              " + codEmp + " as CODEMP, ";
								sqlMov += "		              " + numNota + " as NUNOTA, ";
								sqlMov += "		              " + codLocal + " as CODLOCAL, ";
								sqlMov += "		              m.CODLOCEND ";
								sqlMov += "		        FROM AD_TPRAVOMOV m ";
								sqlMov += "		        WHERE m.nunota = " + numNotaRemessa;
								sqlMov += "		          AND m.IDSTA =  " + statusAnteriorFardo + " ";
								sqlMov += "		          AND NOT EXISTS ";
								sqlMov += "		          (SELECT 'X' ";
								sqlMov += "				   FROM AD_TPRAVOMOV m2 ";
								sqlMov += "				   WHERE m.id = m2.id ";
								sqlMov += "				     AND m2.sequencia = m.sequencia + 1)) T) ";
								EnviromentUtils.updateQueryConnection(sqlMov);

								// Links each piece moved to this note under the new status to
								// every item of the note, with no sequence filter. Pairs already
								// present are skipped.
								String sqlCabAvo = " 	INSERT INTO AD_TGFCABITEAVO ";
								sqlCabAvo += "	         (IDAVO, ";
								sqlCabAvo += "	         ITESEQ, ";
								sqlCabAvo += "	         NUNOTA) ";
								sqlCabAvo += "	         (SELECT t.ID, ";
								sqlCabAvo += "	                 t.SEQUENCIA, ";
								sqlCabAvo += "	                 t.NUNOTA ";
								sqlCabAvo += "	          FROM (SELECT m.ID, ";
								sqlCabAvo += "	                       I.SEQUENCIA, ";
								sqlCabAvo += "	                       m.NUNOTA ";
								sqlCabAvo += "	                 FROM AD_TPRAVOMOV m, ";
								sqlCabAvo += "	                      TGFITE i ";
								sqlCabAvo += "	                 WHERE m.NUNOTA = " + numNota;
								sqlCabAvo += "	                 AND i.NUNOTA  = m.NUNOTA ";
								sqlCabAvo += "	                 AND m.IDSTA = " + statusFardo + " ";
								sqlCabAvo += "	                 AND NOT EXISTS ";
								sqlCabAvo += "	                 (SELECT 'X' ";
								sqlCabAvo += "	                       FROM AD_TGFCABITEAVO m2 ";
								sqlCabAvo += "	                       WHERE m2.idavo = m.id ";
								sqlCabAvo += "	                        AND m2.iteseq = i.sequencia ";
								sqlCabAvo += "	                        AND m2.NUNOTA = i.NUNOTA)) T) ";
								EnviromentUtils.updateQueryConnection(sqlCabAvo);

								// This count is for the current item sequence only, and it decides
								// whether the success or error line is written for this item.
								Integer qtdeMov = 0;
								QueryExecutor queryMovAvo = contexto.getQuery();
								queryMovAvo.setParam("NUNOTA", numNota);
								queryMovAvo.setParam("SEQUENCIA", sequencia);
								String sqlMovAvo = " SELECT COUNT(IDAVO) as QTDE From AD_TGFCABITEAVO Where NUNOTA = {NUNOTA} AND ITESEQ = {SEQUENCIA} ";
								queryMovAvo.nativeSelect(sqlMovAvo);
								while (queryMovAvo.next()) {
									qtdeMov = queryMovAvo.getInt("QTDE");
								}
								queryMovAvo.close();
								
								// For this product, every piece moved under this note gets a fixed
								// tare of 1.4, and its gross weight is recomputed from the stored
								// net weight plus that tare.
								if (codProd == 18420) {
									String sqlTara = " UPDATE TPRAVO SET AD_TARA = 1.4 Where ID IN(Select ID From AD_TPRAVOMOV Where NUNOTA = " + numNota + ") ";
									EnviromentUtils.updateQueryConnection(sqlTara);								
									
									String sqlPesoBruto = " UPDATE TPRAVO SET PESOBRUTO = PESOLIQ + AD_TARA  Where ID IN(Select ID From AD_TPRAVOMOV Where NUNOTA = " + numNota + ") ";
									EnviromentUtils.updateQueryConnection(sqlPesoBruto);
								}

								if (qtdeMov > 0) {
									mensagem.append("Nota Entrada - " + numNota + " Qtde Volumes - " + qtdeMov + " \n");
								} else {
									mensagem.append("Erro Nota ao inserir volumes Entrada - " + numNota + " \n");
								}
								// Moves on to the next item, skipping the piece creation and the
								// note-wide count below.
								continue;
							}

							// Becomes 1. With a single line per item, the last piece therefore
							// takes the remainder branch that compares equality.
							seqItemLinha++;

							// For the creation types, statusFardo is 0 unless one of these two
							// cases for type 301 sets it to 1.
							if (codTop == 301 && codEmp == 6) {
								statusFardo = 1;
							}
							
							if (codTop == 301 && codEmp == 1 && codLocalEndereco > 0) {
								statusFardo = 1;
							}

							// Both branches create one piece per volume at the average net weight.
							// With more than one line, gross is recomputed as average plus
							// TARA_EMB instead of keeping PESO_BRUTO_EMB.
							if (qtdeLinhasItem == 1) {
								qtdPecasParaAdicionar = qtdeVol;
								pesoLiquido = pesoMedio;
							} else {

								qtdPecasParaAdicionar = qtdeVol;
								pesoLiquido = pesoMedio;
								pesoBruto = pesoLiquido.add(taraEmbalagem);

								if (qtdeVol == 0) {
									throw new Exception(" Quantidade de Volumes no Item deve ser preechido: " + numNota);
								}
							}

							int qtdPecasAdicionadas = 0;

							// Lote entra como literal SQL; aspas simples sao duplicadas
							String numLoteSql = numLote == null ? "" : numLote.replace("'", "''");

							// Creates qtdeVol pieces. Example: quantity 1000 with 3 volumes gives
							// an average of 333.333; the first two pieces get 333.333 each and the
							// last gets 1000 - 666.666 = 333.334, so the sum matches the item.
							while (qtdPecasParaAdicionar > 0) {

								// A ultima peca recebe a diferenca para fechar o peso liquido do item
								if (qtdPecasParaAdicionar == 1 && qtdeLinhasItem == seqItemLinha) {
									pesoLiquido = pesoLiquidoItem.subtract(totalLiquidoItem);
									totalLiquidoItem = totalLiquidoItem.add(pesoLiquido);
								} else if (qtdPecasParaAdicionar == 1 && qtdeLinhasItem > seqItemLinha) {
									pesoLiquido = pesoLiquidoItem.subtract(totalLiquidoItem);
									pesoBruto = pesoLiquido.add(taraPadrao);
									totalLiquidoItem = totalLiquidoItem.add(pesoLiquido);
								}

								if (qtdPecasAdicionadas < qtdeVol) {
									totalLiquidoItem = totalLiquidoItem.add(pesoLiquido);
									// Weights are written as quoted text with a comma as the
									// decimal separator; for example, 333.334 becomes '333,334'.
									String pesoBrutoStr = pesoBruto.toString().replace(".", ",");
									String pesoLiquidoStr = pesoLiquido.toString().replace(".", ",");
									// The tare is stored per piece as gross minus net. The last
									// piece keeps the previous gross, so its tare absorbs the
									// remainder difference, for example 0.001 less.
									taraEmbalagem = pesoBruto.subtract(pesoLiquido);
									String taraEmbalagemStr = taraEmbalagem.toString().replace(".", ",");

									// Reserva o proximo ID de TPRAVO
									String sql = " UPDATE TGFNUM SET ULTCOD = ULTCOD + 1 WHERE ARQUIVO = 'TPRAVO'";
									EnviromentUtils.updateQueryConnection(sql);

									Integer idApontamento = null;

									// Reading the counter after incrementing it gives the ID just
									// reserved; that ID is used for the piece, its movement and
									// its link.
									QueryExecutor queryNum = contexto.getQuery();

									String sqlNum = " SELECT MAX(ULTCOD) AS ID FROM TGFNUM WHERE ARQUIVO = 'TPRAVO' ";
									queryNum.nativeSelect(sqlNum);

									while (queryNum.next()) {
										idApontamento = queryNum.getInt("ID");
									}
									queryNum.close();

									// Both controle and nrolote receive the lot.
									sql = " INSERT INTO tpravo(id, codprod, controle, nrolote, pesobruto, pesoliq, ad_tara, ad_usualt, ad_qtdvolume) VALUES ("
											+ idApontamento + ", " + codProd + ", '" + numLoteSql + "', '" + numLoteSql + "', '" + pesoBrutoStr
											+ "', '" + pesoLiquidoStr + "', '" + taraEmbalagemStr + "', " + usuLogado + ", " + qtdeVol + ") ";
									EnviromentUtils.updateQueryConnection(sql);

									// Updates movement rows that already carry the new piece ID.
									// If no such row exists, the statement changes nothing.
									sql = " UPDATE AD_TPRAVOMOV SET CODEMP = " + codEmp + ", NUNOTA = " + numNota
											+ ",  IDSTA = " + statusFardo + " , CODLOCAL" + " = " + codLocal
											+ ",  USUARIOULTALTERACAO = "
											+ usuLogado + "  Where ID = " + idApontamento;
									EnviromentUtils.updateQueryConnection(sql);

									// Links the new piece to this note and item sequence. This is
									// the link the earlier qtdeValida count finds when the action
									// is run again.
									sql = " insert into ad_tgfcabiteavo(nunota, iteseq, idavo) values (" + numNota + ", "
											+ sequencia + ", " + idApontamento + ")  ";
									EnviromentUtils.updateQueryConnection(sql);

									qtdPecasAdicionadas++;
									qtdPecasParaAdicionar--;
								}
							}

							Integer qtdeMov = 0;
							Integer numNotaMov = 0;

							// Unlike the transfer path, this counts movements for the whole note,
							// not just this item, so the figure reported can include pieces from
							// earlier items.
							QueryExecutor queryMovAvo = contexto.getQuery();
							queryMovAvo.setParam("NUNOTA", numNota);
							String sqlMovAvo = " SELECT NUNOTA, COUNT(ID) as QTDE From AD_TPRAVOMOV Where NUNOTA = {NUNOTA} GROUP BY NUNOTA ";
							queryMovAvo.nativeSelect(sqlMovAvo);
							while (queryMovAvo.next()) {
								qtdeMov = queryMovAvo.getInt("QTDE");
								numNotaMov = queryMovAvo.getInt("NUNOTA");
							}
							queryMovAvo.close();

							if (qtdeMov > 0) {
								mensagem.append("Nota Entrada - " + numNota + " Qtde Volumes - " + qtdeMov + " \n");
							} else {
								if (msgErro == null) {
									mensagem.append("Erro Nota ao inserir volumes Entrada - " + numNota + " \n");
								} else {
									mensagem.append(msgErro + " \n");
								}
							}
						}else{
							mensagem.append("Nota Entrada já gravada - " + numNota + " Qtde Volumes - " + qtdeValida + " \n");
						}
					}
				} else {
					msgErro = " ERRO, " + numNota + ", Quantidade de Volumes esta igual ao Peso Liquido ";
					mensagem.append(msgErro);
					throw new Exception(msgErro);
				}
			}
			// Reached only when every item finished without an exception; the text is appended
			// after the per-item lines.
			mensagem.append("Volumes da Nota " + numNota + " atualizados com sucesso!!!");
			queryChave.close();
		} catch (Exception e) {
			// The failure text becomes the user message, appended once after any lines already
			// collected.
			String msgExcecao = String.valueOf(e.getMessage());
			// The checks that append their message before throwing would otherwise show it twice;
			// this test appends the message only when the buffer does not already end with it.
			if (!mensagem.toString().endsWith(msgExcecao)) {
				mensagem.append(msgExcecao);
			}
			// The exception is not rethrown, so the action ends normally and the error is shown
			// only as the return message.
			e.printStackTrace();
		} finally {
			contexto.setMensagemRetorno(mensagem.toString());
		}
	}
}
