/*
 * Records the volumes (pieces) of one selected note (NUNOTA) when the user triggers it from an
 * action button. It reads every item row of the note joined with its TGFCAB data. For each row it
 * checks the volume count, the weights, the AD_PESOMEDIOFARDOS registration and tolerance, the
 * operation type (codTop) and the NFe key, then stores pieces. For TOPs 307, 323, 339 and 368 it
 * copies AD_TPRAVOMOV movements from an origin note found by the same key and links them in
 * AD_TGFCABITEAVO; for the other allowed TOPs it creates one TPRAVO row per volume with ids taken
 * from TGFNUM. Progress and error text build up in one StringBuffer, which the outer finally
 * always returns to the user.
 */
package br.com.meldaria.acoestbm.extensions;

import br.com.meldaria.acoestbm.util.EnviromentUtils;
import br.com.meldaria.extensions.actionbutton.AcaoRotinaJava;
import br.com.meldaria.extensions.actionbutton.ContextoAcao;
import br.com.meldaria.extensions.actionbutton.QueryExecutor;
import br.com.meldaria.extensions.actionbutton.Registro;

import java.math.BigDecimal;

/**
 * Action routine with no fields; each run works only through the ContextoAcao passed to doAction,
 * so runs share no state.
 */
public class AcaoApontamentoVolumesNovoEntrada implements AcaoRotinaJava {

	/**
	 * Any exception, from validation or SQL, ends the item loop at once. Rows handled earlier keep
	 * the writes they already made through EnviromentUtils. The exception is not rethrown, so the
	 * caller learns the outcome only from the return message.
	 */
	@Override
	public void doAction(ContextoAcao contexto) throws Exception {

		// Spliced unquoted into the INSERT and UPDATE statements below, so its text must be a
		// valid SQL numeric literal.
		String usuLogado = contexto.getUsuarioLogado().toString();

		// Messages appended here before a throw are not added twice, because the catch block skips
		// an exception message the buffer already ends with.
		StringBuffer mensagem = new StringBuffer();

		try {

			BigDecimal numNota = null;

			Registro[] linhas = contexto.getLinhas();

			// Checking for more than one row first needs linhas to be non-null, which the && guard
			// ensures; the null-or-empty case is handled next.
			if (linhas != null && linhas.length > 1) {
				throw new Exception(" Selecione apenas uma nota");
			}

			if (linhas == null || linhas.length == 0) {
				throw new Exception(" Nenhuma Nota Selecionada");
			}

			Registro registro = linhas[0];

			// A NUNOTA value that is not a BigDecimal throws ClassCastException here, and the
			// catch block below turns it into the return message.
			numNota = (BigDecimal) registro.getCampo("NUNOTA");

			// These locals live outside the item loop, so after it they hold the values of the
			// last item row processed.
			Integer codEmp = 0;

			Integer codTop = 0;

			Integer qtdeVol = 0;

			int codProd = 0;

			int codParc = 0;

			int pesoMedioInt = 0;

			int sequencia = 0;

			BigDecimal taraEmbalagem = BigDecimal.ZERO;

			BigDecimal taraPadrao = BigDecimal.ZERO;

			BigDecimal pesoLiquido = BigDecimal.ZERO;

			BigDecimal totalLiquido = BigDecimal.ZERO;

			BigDecimal pesoBruto = BigDecimal.ZERO;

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

			/*******************************************************************************
			 * V A L I D A C A O
			 ****************************************************************************************/


			QueryExecutor queryChave = contexto.getQuery();

			// The {NUNOTA} placeholder in sqlChave is filled from this parameter when nativeSelect
			// runs.
			queryChave.setParam("NUNOTA", numNota);

			// In the outer select, PESO is the item's QTDNEG and PESO_BRUTO is the TGFCAB gross
			// weight, so TARA_PADRAO read below is gross minus item quantity and not the inner
			// column of the same name.
			String sqlChave = " SELECT ";

			sqlChave += " 	CODTIPOPER, ";
			sqlChave += "         	CODPARC, ";
			sqlChave += " 			AD_IDLOCALENDERECO, ";
			sqlChave += " 			CODLOCALORIG, ";
			sqlChave += "             	CONTROLE, ";
			sqlChave += "             	QTDNEG,  ";
			sqlChave += "         		CODPROD, ";
			sqlChave += "         		SEQUENCIA, ";
			sqlChave += "         		CODEMP, ";
			sqlChave += "         		CHAVENFE, ";
			sqlChave += "         		QTDVOL, ";
			sqlChave += "         		QTDVOLCAB, ";
			sqlChave += "         		NUMNOTA, ";
			sqlChave += "        	 	QTDVOL, ";
			sqlChave += "         		PESO,";
			sqlChave += "         		PESO_BRUTO, ";
			sqlChave += "         		PESO_MEDIO, ";
			// Per-volume tare: with PESO_BRUTO 1050, PESO 1000 and QTDVOL 10 it is (1050-1000)/10
			// = 5.000. A zero volume count divides by 1, giving 50.000.
			sqlChave += "         		round(((PESO_BRUTO-PESO)/nvl(nullif(QTDVOL,0),1)),3) AS TARA_EMB, ";
			sqlChave += "         		round((PESO_BRUTO-PESO),3) AS TARA_PADRAO, ";
			sqlChave += "         		PESO_BRUTO_PECA ";
			sqlChave += "      	FROM ( ";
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
			// A null or zero volume count is treated as 1 in the averages.
			sqlChave += "              		     	round((ite.QTDNEG/nvl(nullif(ite.AD_QTDFARDOS,0),1)),3) AS PESO_MEDIO, ";
			sqlChave += "              		     	ROUND((cab.PESOBRUTO-cab.PESO),3) AS TARA_PADRAO, ";
			sqlChave += "               		    ROUND((cab.PESOBRUTO),3) AS PESO_BRUTO, ";
			// Gross weight per volume from the TGFCAB total: 1050 over 10 fardos gives 105.000.
			sqlChave += "               		    ROUND((cab.PESOBRUTO/nvl(nullif(AD_QTDFARDOS,0),1)),3) AS PESO_BRUTO_PECA ";
			sqlChave += "           		 FROM 	TGFCAB cab, ";
			sqlChave += "           		      	TGFITE ite ";
			sqlChave += "           		 WHERE 	cab.NUNOTA  = {NUNOTA} ";
			sqlChave += "           		 	AND ite.NUNOTA = cab.NUNOTA) t ";

			queryChave.nativeSelect(sqlChave);

			// The finally closes queryChave even when a validation inside the loop throws.
			try {
			// One pass per item row; the continue at the end of the copy branch moves on to the
			// next row.
			while (true) {

				if (!queryChave.next()) {
					break;
				}

				codEmp = queryChave.getInt("CODEMP");

				codTop = queryChave.getInt("CODTIPOPER");

				codProd = queryChave.getInt("CODPROD");

				codParc = queryChave.getInt("CODPARC");

				qtdeVol = queryChave.getInt("QTDVOL");

				sequencia = queryChave.getInt("SEQUENCIA");

				taraEmbalagem = queryChave.getBigDecimal("TARA_EMB");

				taraPadrao = queryChave.getBigDecimal("TARA_PADRAO");

				pesoMedio = queryChave.getBigDecimal("PESO_MEDIO");

				chaveNfe = queryChave.getString("CHAVENFE");

				pesoLiquido = queryChave.getBigDecimal("PESO");

				// Both start as the item's QTDNEG. pesoLiquido is later overwritten with per-piece
				// weights, while totalLiquido stays the item total used in the comparisons.
				totalLiquido = queryChave.getBigDecimal("PESO");

				numeroNota = queryChave.getString("NUMNOTA");

				Integer qtdeVolCab = queryChave.getInt("QTDVOLCAB");

				numLote = queryChave.getString("CONTROLE");

				codLocal = queryChave.getInt("CODLOCALORIG");

				int codLocalEndereco = queryChave.getInt("AD_IDLOCALENDERECO");

				// The item quantity to be split across pieces. totalLiquidoItem starts at zero for
				// each row and adds up the weights already given out.
				BigDecimal pesoLiquidoItem = queryChave.getBigDecimal("QTDNEG");

				BigDecimal totalLiquidoItem = BigDecimal.ZERO;

				// For product 18420 gross weights come from the average plus per-volume tare. With
				// PESO_MEDIO 100, TARA_EMB 5, 10 volumes and QTDNEG 1000, pesoBruto is 105 and
				// totalBruto is 1000+5*10 = 1050. Other products use the TGFCAB gross per volume
				// and in total.
				if (codProd == 18420) {
					pesoBruto = pesoMedio.add(taraEmbalagem);

					totalBruto = totalLiquido.add(taraEmbalagem.multiply(BigDecimal.valueOf(qtdeVol)));

				} else {

					pesoBruto = queryChave.getBigDecimal("PESO_BRUTO_PECA");

					totalBruto = queryChave.getBigDecimal("PESO_BRUTO");

				}


				if (qtdeVol == null) {

					throw new Exception("Qtde de volumes do item deve ser preenchido [AD_QTDFARDOS - Qtd. Fardos]");

				}

				// The key is required because every origin-note lookup below matches TGFCAB rows
				// on CHAVENFE.
				if (chaveNfe == null) {

					throw new Exception(" Chave deve ser preenchida - " + numNota);

				}

			
				// Compares the volume count with the integer part of the item quantity. QTDNEG
				// 10.4 with 10 volumes counts as equal, and the row is rejected in the final else
				// branch.
				if (qtdeVol != totalLiquido.intValue()) {

					/*******************************************************************************
					 * V A L I D A R   C A D A S T R O 
					 ****************************************************************************************/

					// BUSCA PRODUTO E PARCEIRO NO CADASTRO DE PESO MEDIO

					QueryExecutor queryPesoProduto = contexto.getQuery();

					// If no row matches, codProdPeso stays 0 and the product check below fails,
					// unless codProd is itself 0.
					String sqlPesoProduto = " 	Select 	CODPROD ";
					sqlPesoProduto += " 		From 	AD_PESOMEDIOFARDOS pmf ";
					sqlPesoProduto += " 		Where 	pmf.CODPROD = {CODPROD}";

					int codProdPeso = 0;

					queryPesoProduto.setParam("CODPROD", codProd);

					queryPesoProduto.nativeSelect(sqlPesoProduto);

					while (queryPesoProduto.next()) {

						codProdPeso = queryPesoProduto.getInt("CODPROD");

					}

					queryPesoProduto.close();

					QueryExecutor queryPesoParceiro = contexto.getQuery();

					// Same test for the product and partner pair; a missing pair leaves
					// codParceiroPeso at 0.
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

					QueryExecutor queryPesoMedio = contexto.getQuery();

					// Tolerance is a percentage of the registered average: pesomedio 100 and
					// tolerancia 5 give 5.000, so PESO_MIN is 95 and PESO_MAX is 105. If several
					// rows match, the loop keeps the last one.
					String sqlPesoMedio = " Select CODPROD, ";
					sqlPesoMedio += "        CODPARC, ";
					sqlPesoMedio += "        IDPESOMEDIOFARDOS, ";
					sqlPesoMedio += "        (pesomedio - tolerancia) as PESO_MIN, ";
					sqlPesoMedio += "        PESOMEDIO as PESO_MEDIO, ";
					sqlPesoMedio += "        (pesomedio + tolerancia) as PESO_MAX ";
					sqlPesoMedio += "  From ( ";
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

					// The product check runs before the partner check, so a missing product is
					// reported first. Each message is appended before the throw, and the catch
					// leaves it alone.
					if (codProd != codProdPeso) {

						String msg = "Produto " + codProd + ", não cadastrado na tela [Peso Médio]";

						mensagem.append(msg);

						throw new Exception(msg);
					}

					if (codParc != codParceiroPeso) {

						String msg = "Parceiro " + codParc + ", não cadastrado na tela [Peso Médio]";

						mensagem.append(msg);

						throw new Exception(msg);
					}

					// VALIDAÇÃO DO PESO MEDIO CALCULADO E O PESO MEDIO REAL

					pesoMedioReal = pesoMedio.doubleValue();

					// An average of zero or less skips the range check. An average of 110 against
					// the range 95..105 throws, and the catch appends the message.
					if (pesoMedioReal > 0 && (pesoMedioReal < pesoMinCalc || pesoMedioReal > pesoMaxCalc)) { // NÃO ESTA DENTRO DA FAIXA !!

						String msg = "Peso Médio dos fardos est fora da tolerância [ Peso Médio Calc = " + pesoMedioCalc
								+ ", Peso Médio Real = " + pesoMedioReal
								+ "], verifique a quantidade de fardos.. ";

						throw new Exception(msg);

					}

					// VERIFICA SE OS PESOS FORAM DIGITADOS CORRETAMENTE
					if (codTop == 300 || codTop == 371 || codTop == 301 || codTop == 313) {
						// For these TOPs a gross total equal to the net total, compared as
						// doubles, means the gross weight was not entered.
						if (totalBruto.doubleValue() == totalLiquido.doubleValue()) {

							msgErro = " O Peso Bruto esta errado: " + numNota + ", está igual ao Peso Líquido";

							mensagem.append(msgErro);

							throw new Exception(msgErro); // SO GRAVA SE O PESO CORRETO FOR DIGITADO!!!!
						}
					}

					// VERIFICA SE A CHAVE DE ACESSO É IGUAL A CHAVE DA NFE REMESSA
					String confChaveNfeRemessa = "";

					int nuNotaRemessa = 0;

					// The query filters on the same CHAVENFE, so a row found always carries an
					// equal key. For TOPs 323 and 511 the check below therefore fails only when no
					// note with one of these TOPs has that key, which leaves the string empty.
					QueryExecutor queryOrigemChave = contexto.getQuery();

					queryOrigemChave.setParam("CHAVENFE", chaveNfe);

					queryOrigemChave.nativeSelect(
							" SELECT NUNOTA, CODEMP, CHAVENFE FROM TGFCAB cab Where CHAVENFE = {CHAVENFE} AND CODTIPOPER in (326, 510, 313, 457) ");

					while (queryOrigemChave.next()) {

						confChaveNfeRemessa = queryOrigemChave.getString("CHAVENFE");

						nuNotaRemessa = queryOrigemChave.getInt("NUNOTA");

					}

					queryOrigemChave.close();

					if (!confChaveNfeRemessa.equals(chaveNfe) && (codTop == 323 || codTop == 511)) {

						msgErro = "Chave na NF-e ENTRADA " + numNota + ", esta diferente da NF-e de REMESSA - " + nuNotaRemessa;

						mensagem.append(msgErro);

						throw new Exception(msgErro); // SO GRAVA SE A CHAVE FOR A MESMA
					}

					// VEFICA SE O PESO MEDIO E MAIOR QUE 420
					if (pesoMedio.intValue() > 420) {
						throw new Exception(" O peso esta errado, provavelmente a Qtde de Volumes esta errada: "
								+ numNota + " - Peso Médio - " + pesoMedio);
					}

					// VERIFICA SE É UMA TOP CONFIGURADA
					if (codTop != 301 && codTop != 307 && codTop != 323 && codTop != 511 && codTop != 339
							&& codTop != 346 && codTop != 368 && codTop != 369 && codTop != 381 && codTop != 382
							&& codTop != 457 && codTop != 461 && codTop != 511 && codTop != 313) {
						throw new Exception(
								" Esta TOP no esta configurada neste TOP de [Apontamento Volumes de Entrada] - "
										+ codTop);
					}

					// TOP 301 - NÃO PERMITE APONTAMENTO PARA A EMPRESA 6
					if (codTop == 301 && codEmp == 6) {

						contexto.mostraErro(
								"Não  possvel realizar a transferência para a TOP 301 para a empresa 6. Realizar a Reclassificao Saída/Entrada.");
					}

					/*******************************************************************************
					 * V A L I D A R   Q U A N T I D A D E   D E   P E Ç A S
					 ****************************************************************************************/

					int qtdeLinhasItem = 0;

					Double difPesoLiq = 0.0;

					Double pesoLiqConf = 0.0;

					Double pesoBrutoConf = 0.0;

					// CONFERÊNCIA DO PESO CALCULADO E INFORMADO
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
					sqlPeso += "  			) t ";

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


					/*******************************************************************************
					 * V A L I D A R   N O T A   G R A V A D A
					 ****************************************************************************************/

					Integer qtdeValida = 0;

					// A non-zero count of links for this note and item sequence marks the item as
					// already recorded. That sends it to the "já gravada" branch, so a second run
					// writes nothing for it.
					QueryExecutor queryValida = contexto.getQuery();

					queryValida.setParam("NUNOTA", numNota);

					queryValida.setParam("SEQUENCIA", sequencia);

					queryValida.nativeSelect(
							" Select COUNT(IDAVO) AS QTDE From AD_TGFCABITEAVO Where NUNOTA = {NUNOTA} AND ITESEQ = {SEQUENCIA} ");

					while (queryValida.next()) {

						qtdeValida = queryValida.getInt("QTDE");

					}

					queryValida.close();

					if (qtdeValida == 0) {

						/*******************************************************************************
						 * V A L I D A R  Q T D E   F A R D O S | P E S O   B R U T O 
						 ****************************************************************************************/

						if (qtdeVol == 0) {

							throw new Exception(" Quantidade de Volumes esta vazio, NF-e: " + numeroNota);
						}

						// String.valueOf accepts null and returns "null", so the null test after
						// it is still reached.
						String bruto = String.valueOf(pesoBruto);

						if (pesoBruto == null || bruto.equals("0")) {

							throw new Exception(" Peso Bruto esta vazio, NF-e: " + numeroNota);
						}

						/*******************************************************************************
						 * V A L I D A R  Q T D E   F A R D O S | P E S O   L Í Q U I D O
						 ****************************************************************************************/

						String liq = String.valueOf(pesoLiquido);

						if (pesoLiquido == null || liq.equals("0")) {

							throw new Exception(" Peso Líquido esta vazio, NF-e: " + numeroNota);
						}

						/*******************************************************************************
						 * B U S C A R   D A D O S   D A   N O T A   D E   O R I G E M
						 ****************************************************************************************/

						Integer statusAnteriorFardo = 0;

						Integer statusFardo = 0;

						Integer numNotaRemessa = 0;

						Integer qtdeMovOrigem = 0;

						Integer qtdeVolOrigem = 0;

						// DEVOLUCAO

						if (codTop == 307) {

							statusAnteriorFardo = 7;

							statusFardo = 1;

							QueryExecutor queryOrigem = contexto.getQuery();

							queryOrigem.setParam("CHAVENFE", chaveNfe);

							queryOrigem.nativeSelect(
									" SELECT NUNOTA, CODEMP, CODTIPOPER, NUREM, QTDVOL FROM TGFCAB cab Where CHAVENFE = {CHAVENFE} AND CODTIPOPER in(742,743) ");

							while (queryOrigem.next()) {

								numNotaRemessa = queryOrigem.getInt("NUNOTA");

								qtdeVolOrigem = queryOrigem.getInt("QTDVOL");

							}

							queryOrigem.close();

						}

						// RECLASSIFICAÇÃO ENTRADA
						else if (codTop == 323 || codTop == 511) {

							statusAnteriorFardo = 18;

							statusFardo = 19;

							String chaveNfeRemessa = "";

							QueryExecutor queryOrigem = contexto.getQuery();

							queryOrigem.setParam("CHAVENFE", chaveNfe);

							queryOrigem.nativeSelect(
									" SELECT NUNOTA, CODEMP, CODTIPOPER, NUREM, QTDVOL, CHAVENFE FROM TGFCAB cab Where CHAVENFE = {CHAVENFE} AND CODTIPOPER in (326, 510) ");

							while (queryOrigem.next()) {

								numNotaRemessa = queryOrigem.getInt("NUREM");

								qtdeVolOrigem = queryOrigem.getInt("QTDVOL");

							}

							queryOrigem.close();

							// VERIFICAR OS VOLUMES EM PROCESSO DE TRANSFERENCIA

							QueryExecutor queryMovAvo = contexto.getQuery();

							queryMovAvo.setParam("NUNOTA", numNotaRemessa);

							queryMovAvo.setParam("STATUS", statusAnteriorFardo);

							queryMovAvo.nativeSelect(
									" SELECT NUNOTA, IDSTA, COUNT(ID) as QTDE From AD_TPRAVOMOV Where NUNOTA = {NUNOTA} AND IDSTA = {STATUS} GROUP BY NUNOTA, IDSTA ");

							while (queryMovAvo.next()) {

								qtdeMovOrigem = queryMovAvo.getInt("QTDE");

							}

							queryMovAvo.close();

							// SE NÃO HOUVER VOLUMES EM PROCESSO, USA O NUNOTA DA NOTA DE REMESSA
							if (qtdeMovOrigem == 0) {

								queryOrigem = contexto.getQuery();

								queryOrigem.setParam("CHAVENFE", chaveNfe);

								queryOrigem.nativeSelect(
										" SELECT NUNOTA, CODEMP, CODTIPOPER, NUREM, QTDVOL FROM TGFCAB cab Where CHAVENFE = {CHAVENFE} AND CODTIPOPER in (326, 510) ");

								while (queryOrigem.next()) {

									numNotaRemessa = queryOrigem.getInt("NUNOTA");

									qtdeVolOrigem = queryOrigem.getInt("QTDVOL");

								}

								queryOrigem.close();

							}

						}
						else if (codTop == 339) {

							statusAnteriorFardo = 7;

							statusFardo = 1;

							QueryExecutor queryOrigem = contexto.getQuery();

							queryOrigem.setParam("CHAVENFE", chaveNfe);

							queryOrigem.nativeSelect(
									" SELECT NUNOTA, CODEMP, CODTIPOPER, NUREM, QTDVOL FROM TGFCAB cab Where CHAVENFE = {CHAVENFE} AND CODTIPOPER = 740 ");

							while (queryOrigem.next()) {

								numNotaRemessa = queryOrigem.getInt("NUNOTA");

								qtdeVolOrigem = queryOrigem.getInt("QTDVOL");
							}

							queryOrigem.close();
						}

						/*******************************************************************************
						 * V A L I D A R   Q T D E   V O L U M E S   N A   N O T A   D E   R E M E S A
						 ****************************************************************************************/

						if (codTop == 323) {

							int qtdeVolPecas = 0;

							QueryExecutor queryPecas = contexto.getQuery();

							queryPecas.setParam("NUNOTA", numNotaRemessa);

							queryPecas.nativeSelect(
									" SELECT count(avo.ID) as QTDVOL FROM TPRAVO avo Where ID IN(SELECT DISTINCT mov.ID FROM AD_TPRAVOMOV mov Where mov.NUNOTA = {NUNOTA}) ");

							while (queryPecas.next()) {

								qtdeVolPecas = queryPecas.getInt("QTDVOL");

							}

							queryPecas.close();

							if (qtdeVolPecas == 0) {

								throw new Exception(
										" Peças não criadas, e necessário gerar o [Apontamento Volumes de Saida], da nota de remessa "
												+ numNotaRemessa);

							} else if (qtdeVolPecas != qtdeVol) {

								throw new Exception(" Qtde Embalagens Apontamento de Saida," + numNota + "-" + qtdeVolPecas
										+ ", esta diferente da qtde de volume Entrada  " + numNotaRemessa + "-"
										+ qtdeVol);

							}

						}

						/*******************************************************************************
						 * I N C L U I R   P E Ç A S
						 ****************************************************************************************/

						int seqItemLinha = 0;

						int qtdPecasParaAdicionar = 0;

						// Reached by TOPs 307, 323, 339 and 368, the allowed ones missing from
						// this list. For 368 no origin branch ran, so numNotaRemessa and
						// statusAnteriorFardo are still 0.
						if (codTop != 301 && codTop != 313 && codTop != 346 && codTop != 369 && codTop != 381
								&& codTop != 382 && codTop != 457 && codTop != 461 && codTop != 511) {

							// MOVIMENTA OS VOLUMES DA NOTA DE ORIGEM PARA ESTA NOTA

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

							// CRIACAO NOVA SEQUENCIA
							sqlMov += "		              m.SEQUENCIA, ";

							sqlMov += "		              " + codEmp + " as CODEMP, ";
							sqlMov += "		              " + numNota + " as NUNOTA, ";
							sqlMov += "		              " + codLocal + " as CODLOCAL, ";

							sqlMov += "		              m.CODLOCEND ";
							sqlMov += "		        FROM AD_TPRAVOMOV m ";
							sqlMov += "		        WHERE m.nunota = " + numNotaRemessa + " ";
							sqlMov += "		          AND m.IDSTA =  " + statusAnteriorFardo + " ";

							// GERAR REGISTRO SE UM IGUAL NÃO EXISTIR!

							sqlMov += "		          AND NOT EXISTS ";
							sqlMov += "		          (SELECT 'X' ";
							sqlMov += "					   FROM AD_TPRAVOMOV m2 ";
							sqlMov += "					   WHERE m.id = m2.id ";
							sqlMov += "					     AND m2.sequencia = m.sequencia + 1)) T) ";

							EnviromentUtils.updateQueryConnection(sqlMov);

							// ATUALIZA A RELACAO ENTRE NOTA E ITEMSEQ X IDAVO A PARTIR DE AVO MOV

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
							sqlCabAvo += "	                 WHERE m.NUNOTA = " + numNota + " ";
							sqlCabAvo += "	                 AND i.NUNOTA  = m.NUNOTA ";
							sqlCabAvo += "	                 AND m.IDSTA = " + statusFardo + " ";
							sqlCabAvo += "	                 AND NOT EXISTS ";
							sqlCabAvo += "	                 (SELECT 'X' ";
							sqlCabAvo += "	                       FROM AD_TGFCABITEAVO m2 ";
							sqlCabAvo += "	                       WHERE m2.idavo = m.id ";
							sqlCabAvo += "	                        AND m2.iteseq = i.sequencia ";
							sqlCabAvo += "	                        AND m2.NUNOTA = i.NUNOTA)) T) ";

							EnviromentUtils.updateQueryConnection(sqlCabAvo);

							Integer qtdeMov = 0;

							QueryExecutor queryMovAvo = contexto.getQuery();

							queryMovAvo.setParam("NUNOTA", numNota);

							queryMovAvo.setParam("SEQUENCIA", sequencia);

							// Counts only the links of the current item sequence, for the message
							// below.
							queryMovAvo.nativeSelect(
									" SELECT COUNT(IDAVO) as QTDE From AD_TGFCABITEAVO Where NUNOTA = {NUNOTA} AND ITESEQ = {SEQUENCIA} ");

							while (queryMovAvo.next()) {

								qtdeMov = queryMovAvo.getInt("QTDE");

							}

							queryMovAvo.close();

							// PRODUTO 18420 USA TARA FIXA DE 1.4 POR PEÇA
							if (codProd == 18420) {

								String sqlTara = " UPDATE TPRAVO SET AD_TARA = 1.4 Where ID IN(Select ID From AD_TPRAVOMOV Where NUNOTA = "
										+ numNota + ") ";

								EnviromentUtils.updateQueryConnection(sqlTara);

								String sqlPesoBruto = " UPDATE TPRAVO SET PESOBRUTO = PESOLIQ + AD_TARA  Where ID IN(Select ID From AD_TPRAVOMOV Where NUNOTA = "
										+ numNota + ") ";

								EnviromentUtils.updateQueryConnection(sqlPesoBruto);

							}

							if (qtdeMov > 0) {

								mensagem.append("Nota Entrada - " + numNota + " Qtde Volumes - " + qtdeMov + " \n");

							} else {

								mensagem.append("Erro Nota ao inserir volumes Entrada - " + numNota + " \n");

							}

							// Skips the whole-note volume check below and goes to the next item
							// row.
							continue;

						} else {

							// seqItemLinha is declared inside the loop body and starts at 0 on
							// every row, so it is 1 here. The last piece takes the remainder when
							// qtdeLinhasItem is 1.
							seqItemLinha++;

							if (codTop == 301 && codEmp == 6) {

								statusFardo = 1;

							}

							if (codTop == 301 && codEmp == 1 && codLocalEndereco > 0) {

								statusFardo = 1;

							}

							// SO 1 ITEM - DIVIDE EM UMA LINHA COM X QTDE PEÇAS
							if (qtdeLinhasItem == 1) {

								qtdPecasParaAdicionar = qtdeVol;

								pesoLiquido = pesoMedio;

								// VARIOS ITENS
							} else {

								qtdPecasParaAdicionar = qtdeVol;

								pesoLiquido = pesoMedio;

								pesoBruto = pesoLiquido.add(taraEmbalagem);

								if (qtdeVol == 0) {
									throw new Exception(
											" Quantidade de Volumes no Item deve ser preechido: " + numNota);
								}

							}

							int qtdPecasAdicionadas = 0;

							// Rounding is settled on the last piece: with QTDNEG 1000 and 3
							// volumes the average is 333.333. The first two pieces take 666.666 in
							// total, and the last gets 1000-666.666 = 333.334, so the pieces add
							// up to 1000.000.
							while (qtdPecasParaAdicionar > 0) {

								// A ULTIMA PEÇA RECEBE O RESTANTE DO PESO DO ITEM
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

									// Decimal points become commas and the values go in as quoted
									// text, so 333.334 is sent as '333,334' for the database to
									// convert.
									String pesoBrutoStr = pesoBruto.toString().replace(".", ",");

									String pesoLiquidoStr = pesoLiquido.toString().replace(".", ",");

									// Overwrites the item-level tare with this piece's gross minus
									// net, for example 105.000-100.000 = 5.000. The new value
									// carries over to later pieces.
									taraEmbalagem = pesoBruto.subtract(pesoLiquido);

									String taraEmbalagemStr = taraEmbalagem.toString().replace(".", ",");

									// The counter is incremented first and then read back with
									// MAX(ULTCOD). The value read is used as this piece's TPRAVO
									// id and in the movement and link rows.
									String sql = " UPDATE TGFNUM SET ULTCOD = ULTCOD + 1 WHERE ARQUIVO = 'TPRAVO'";

									EnviromentUtils.updateQueryConnection(sql);

									Integer idApontamento = null;

									QueryExecutor queryNum = contexto.getQuery();

									queryNum.nativeSelect(" SELECT MAX(ULTCOD) AS ID FROM TGFNUM WHERE ARQUIVO = 'TPRAVO' ");

									while (queryNum.next()) {

										idApontamento = queryNum.getInt("ID");
									}

									queryNum.close();

									// Single quotes are doubled so the lot text can sit inside a
									// SQL string literal; a null lot is written as an empty
									// string.
									String numLoteSql = numLote == null ? "" : numLote.replace("'", "''");

									// lança peça
									sql = " INSERT INTO tpravo(id, codprod, controle, nrolote, pesobruto, pesoliq, ad_tara, ad_usualt, ad_qtdvolume) VALUES ("
											+ idApontamento + ", "
											+ codProd + ", '"
											+ numLoteSql + "', '"
											+ numLoteSql + "', '"
											+ pesoBrutoStr + "', '"
											+ pesoLiquidoStr + "', '"
											+ taraEmbalagemStr + "', "
											+ usuLogado + ", "
											+ qtdeVol
											+ ") ";

									// Both controle and nrolote get the lot, and every piece
									// records the item's total volume count in ad_qtdvolume.
									EnviromentUtils.updateQueryConnection(sql);

									// UPDATE TPRAVOMOV, 1 MOVIMENTACAO SEQ 1
									sql = " UPDATE AD_TPRAVOMOV SET CODEMP = " + codEmp + ", NUNOTA = "
											+ numNota + ",  IDSTA = " + statusFardo + " , CODLOCAL = " + codLocal
											+ ",  USUARIOULTALTERACAO = "
											+ usuLogado + "  Where ID = " + idApontamento;

									// An UPDATE that matches no AD_TPRAVOMOV row with this ID
									// changes nothing, so this sets note, status and location only
									// on a row that already exists.
									EnviromentUtils.updateQueryConnection(sql);

									sql = " insert into ad_tgfcabiteavo(nunota, iteseq, idavo) values ("
											+ numNota + ", " + sequencia + ", "
											+ idApontamento + ")  ";

									// Links the new piece to the current item sequence; this link
									// is what the "already recorded" count above finds on the next
									// run.
									EnviromentUtils.updateQueryConnection(sql);

									qtdPecasAdicionadas++;

									qtdPecasParaAdicionar--;

								}

							}

						}

						/*******************************************************************************
						 * V A L I D A R   Q T D E   V O L U M E S   C R I A D O S
						 ****************************************************************************************/

						Integer qtdeMov = 0;

						Integer numNotaMov = 0;

						QueryExecutor queryMovAvo = contexto.getQuery();

						queryMovAvo.setParam("NUNOTA", numNota);

						// Counts movements for the whole note rather than the current item, so the
						// total grows as items are processed.
						queryMovAvo.nativeSelect(
								" SELECT NUNOTA, COUNT(ID) as QTDE From AD_TPRAVOMOV Where NUNOTA = {NUNOTA} GROUP BY NUNOTA ");

						while (queryMovAvo.next()) {

							qtdeMov = queryMovAvo.getInt("QTDE");

							numNotaMov = queryMovAvo.getInt("NUNOTA");

						}

						queryMovAvo.close();

						if (qtdeMov > 0) {

							mensagem.append("Nota Entrada - " + numNota + " Qtde Volumes - " + qtdeMov + " \n");

						} else if (msgErro == null) {

							mensagem.append("Erro Nota ao inserir volumes Entrada - " + numNota + " \n");

						} else {

							mensagem.append(msgErro + " \n");
						}

					}

					else {

						// NOTA JÁ GRAVADA!

						mensagem.append("Nota Entrada já gravada - " + numNota + " Qtde Volumes - " + qtdeValida + " \n");

					}

				} else {

					// QTDE DE VOLUME ESTA IGUAL AO PESO LIQUIDO - SO GRAVA SE O CORRETO FOR
					// DIGITADO!!!

					msgErro = " ERRO, " + numNota + ", Quantidade de Volumes esta igual ao Peso Liquido ";

					// The message is appended before the throw, and the catch's endsWith check
					// keeps it from appearing twice.
					mensagem.append(msgErro);

					throw new Exception(msgErro); // SO GRAVA SE O CORRETO FOR DIGITADO!!!

				}

			}

			} finally {
				queryChave.close();
			}

			// Reached only when every row passed. A note with no item rows ends the loop at once
			// and produces only this message.
			mensagem.append("Volumes da Nota " + numNota + " atualizados com sucesso!!!");

		}

		catch (Exception e) {

			// String.valueOf turns a null message into "null", which is appended unless the buffer
			// already ends with it.
			String msgExcecao = String.valueOf(e.getMessage());

			if (!mensagem.toString().endsWith(msgExcecao)) {

				mensagem.append(msgExcecao);
			}

			e.printStackTrace();

		} finally {

			// Runs on success and on failure alike, so the user always sees the text gathered so
			// far.
			contexto.setMensagemRetorno(mensagem.toString());
		}

	}
}
