/*
 * Records outgoing volumes for one selected invoice header. It reads the header and item weights,
 * and stops if the invoice already has movement rows or if its gross and net totals are equal. It
 * then splits the weights into one TPRAVO row per volume: each volume gets a new id from the
 * TGFNUM counter, an update to its AD_TPRAVOMOV row and a link to its item in AD_TGFCABITEAVO.
 * Some operation codes instead add a next-sequence movement row to volumes that already exist. The
 * text built up in mensagem is handed to the context in the finally block.
 */
package br.com.meldaria.acoestbm.extensions;

import br.com.meldaria.extensions.actionbutton.AcaoRotinaJava;
import br.com.meldaria.extensions.actionbutton.ContextoAcao;
import br.com.meldaria.extensions.actionbutton.QueryExecutor;
import br.com.meldaria.extensions.actionbutton.Registro;

import com.meldaria.util.TimeUtils;

import java.math.BigDecimal;

/**
 * Has no fields, so all state lives in the locals of a single doAction call, and each statement
 * gets its own executor from the context.
 */
public class AcaoApontamentoVolumesSaida implements AcaoRotinaJava {

	public void doAction(ContextoAcao contexto) throws Exception {
		Boolean empresa = false;
		// The user value goes unquoted into several INSERT and UPDATE statements below, so its
		// text form becomes a SQL literal.
		String usuLogado = contexto.getUsuarioLogado().toString();
		StringBuffer mensagem = new StringBuffer();
		TimeUtils.getNow();
		String numeroNota = "";
		int qtdeVol = 0;
		int statusFardo = 0;
		int codTipoOper = 0;
		String tipoMov = null;
		QueryExecutor query = contexto.getQuery();
		QueryExecutor queryProd = contexto.getQuery();
		QueryExecutor queryValida = contexto.getQuery();
		QueryExecutor queryTgfIte = null;
		try {
			BigDecimal numNota = null;
			Registro[] linhas = contexto.getLinhas();
			// The more-than-one check comes first, so the error for a multiple selection is never
			// replaced by the empty-selection error; both end the action before any query runs.
			if (linhas != null && linhas.length > 1)
				throw new Exception(" Selecione apenas uma nota");
			if (linhas == null || linhas.length == 0)
				throw new Exception(" Selecione uma nota");
			Registro registro = linhas[0];
			// If NUNOTA cannot be read, its error text goes into the message, numNota stays null
			// and the action goes on with that null.
			try {
				numNota = (BigDecimal) registro.getCampo("NUNOTA");
			} catch (Exception exception) {
				mensagem.append(exception.getMessage());
			}
			int qtdeLinhasItem = 0;
			Double difPesoLiq = Double.valueOf(0.0D);
			Double pesoLiqConf = Double.valueOf(0.0D);
			Double pesoBrutoConf = Double.valueOf(0.0D);
			BigDecimal taraPadrao = BigDecimal.ZERO;
			QueryExecutor queryPeso = contexto.getQuery();
			queryPeso.setParam("NUNOTA", numNota);
			// Only QTDE_LINHAS drives later steps. SUM(cab.PESO) adds the header weight once per
			// joined item row, so with 3 items and PESO 950, PESO_LIQ is 2850.
			queryPeso.nativeSelect(
					" SELECT COUNT(ite.SEQUENCIA) QTDE_LINHAS, (SUM(ite.QTDNEG)-SUM(cab.PESO)) DIF_PESO_LIQ, SUM(cab.PESO) PESO_LIQ, SUM(cab.PESOBRUTO) PESO_BRUTO From TGFCAB cab, TGFITE ite Where ite.NUNOTA = cab.NUNOTA AND cab.NUNOTA = {NUNOTA} ");
			// An aggregate without GROUP BY yields one row, so qtdeLinhasItem ends as the item
			// count, or 0 when the invoice has no items.
			while (queryPeso.next()) {
				difPesoLiq = queryPeso.getDouble("DIF_PESO_LIQ");
				pesoLiqConf = queryPeso.getDouble("PESO_LIQ");
				pesoBrutoConf = queryPeso.getDouble("PESO_BRUTO");
				qtdeLinhasItem = queryPeso.getInt("QTDE_LINHAS");
			}
			queryPeso.close();
			int qtdeValida = 0;
			queryValida.setParam("NUNOTA", numNota);
			// A non-zero MAX means movement rows already point to this invoice, and the action
			// ends with "already registered". Headers with operation 740 or 741 are filtered out
			// by the subquery, so they pass this check even when such rows exist.
			queryValida.nativeSelect(
					" Select MAX(NUNOTA) AS QTDE From AD_TPRAVOMOV Where NUNOTA = {NUNOTA} AND NUNOTA NOT IN(SELECT NUNOTA FROM TGFCAB Where NUNOTA = {NUNOTA} AND CODTIPOPER IN(740,741)) ");
			while (queryValida.next())
				qtdeValida = queryValida.getInt("QTDE");
			queryValida.close();
			if (qtdeValida == 0) {
				tipoMov = null;
				String codNota = null;
				String chaveNfeRef = null;
				String numLote = null;
				codTipoOper = 0;
				int codEmp = 0;
				statusFardo = 0;
				BigDecimal pesoBruto = BigDecimal.ZERO;
				BigDecimal totalBruto = BigDecimal.ZERO;
				BigDecimal pesoLiquido = BigDecimal.ZERO;
				BigDecimal totalLiquido = BigDecimal.ZERO;
				BigDecimal taraParao = BigDecimal.ZERO;
				// Gross weight per volume is rounded to 3 decimals, while net weight and tare are
				// rounded to 2. For example, PESOBRUTO 1000, PESO 950 and QTDVOL 3 give 333.333,
				// 316.67 and 16.67. A QTDVOL of zero makes the division fail in the database, and
				// that error ends the action.
				String sqlQuery = (new StringBuilder(
						" Select TIPMOV, CODTIPOPER, NUNOTA, NUMNOTA, VLRNOTA, CODEMP, PESOBRUTO AS TOTAL_BRUTO, PESO AS TOTAL_LIQUIDO, round((PESOBRUTO/QTDVOL),3) PESO_BRUTO, round((PESO/QTDVOL),2) PESO_LIQUIDO, ROUND(((PESOBRUTO-PESO)/QTDVOL),2) TARA, QTDVOL, CHAVENFEREF From TGFCAB Where NUNOTA = "))
						.append(numNota).append(" ").toString();
				// numNota is concatenated into the text. If no header matches, codTipoOper stays
				// 0, and the check below rejects the invoice with the message ending in 0.
				query.nativeSelect(sqlQuery);
				while (query.next()) {
					tipoMov = query.getString("TIPMOV");
					codNota = query.getString("NUNOTA");
					codTipoOper = query.getInt("CODTIPOPER");
					codEmp = query.getInt("CODEMP");
					numeroNota = query.getString("NUMNOTA");
					pesoBruto = query.getBigDecimal("PESO_BRUTO");
					totalBruto = query.getBigDecimal("TOTAL_BRUTO");
					pesoLiquido = query.getBigDecimal("PESO_LIQUIDO");
					totalLiquido = query.getBigDecimal("TOTAL_LIQUIDO");
					taraParao = query.getBigDecimal("TARA");
					qtdeVol = query.getInt("QTDVOL");
					chaveNfeRef = query.getString("CHAVENFEREF");
				}
				query.close();
				// The equal-weights error is raised only for codes 300, 301, 371 and 528 when the
				// integer parts match. For example, gross 1000.4 and net 1000.9 both become 1000
				// and are rejected. Any other case must be in the allowed list, so 301 with
				// different weights is still refused.
				if ((codTipoOper != 300 && codTipoOper != 301 && codTipoOper != 371 && codTipoOper != 528)
						|| BigDecimal.valueOf(totalBruto.intValue()).compareTo(
								BigDecimal.valueOf(totalLiquido.intValue())) != 0) {
					if (codTipoOper != 300 && codTipoOper != 371 && codTipoOper != 326 && codTipoOper != 367
							&& codTipoOper != 398 && codTipoOper != 459 && codTipoOper != 740 && codTipoOper != 741
							&& codTipoOper != 765 && codTipoOper != 510 && codTipoOper != 528)
						throw new Exception(
								(new StringBuilder(
										" Esta TOP não esta configurada neste botão de ação [Apontamento Volumes de Saida] - "))
										.append(codTipoOper).toString());
				} else {
					throw new Exception(
							(new StringBuilder(" Peso Bruto e Peso Liquido, estão iguais: ")).append(numNota)
									.toString());
				}
				// seqItemLinha counts the item rows that are actually processed, and
				// qtdPecasAdicionadas counts the volumes inserted across the whole invoice.
				// somaTotalBrutaGeral collects the gross weight already handed out, so the final
				// volume can take the rest.
				int seqItemLinha = 0;
				int qtdPecasParaAdicionar = 1;
				int qtdPecasAdicionadas = 0;
				Integer qtdeVolItem = null;
				Integer seqItem = null;
				Integer codProduto = null;
				Integer codNumNota = null;
				Integer codLocal = null;
				BigDecimal somaTotalBrutaGeral = BigDecimal.ZERO;
				queryTgfIte = contexto.getQuery();
				String sqlIte = "";
				sqlIte += " SELECT ite.CODPROD, ";
				sqlIte += "        ite.SEQUENCIA, ";
				sqlIte += "        ite.CONTROLE, ";
				sqlIte += "        ite.QTDNEG, ";
				// Chooses the volume count column and the per-volume net weight for each item. A
				// single item divides QTDNEG by the header QTDVOL. Because && binds tighter than
				// ||, the second branch serves 741 and 765 for any item count, and 740 only with
				// more than one item. The third branch catches every remaining case, dividing by
				// AD_QTDFARDOS, where nullif turns a zero into a null weight.
				if (qtdeLinhasItem == 1) {
					sqlIte += " cab.QTDVOL, ";
					sqlIte += " round((QTDNEG/cab.QTDVOL),3) PESO_LIQUIDO_ITEM, ";
				} else if (qtdeLinhasItem > 1 && codTipoOper == 740 || codTipoOper == 741 || codTipoOper == 765) {
					sqlIte += " cab.QTDVOL, ";
					sqlIte += " round((QTDNEG/cab.QTDVOL),3) PESO_LIQUIDO_ITEM, ";
				} else if (qtdeLinhasItem > 1 && codTipoOper != 740 || codTipoOper != 741 || codTipoOper != 765) {
					sqlIte += " ite.QTDVOL, ";
					sqlIte += " round((ite.QTDNEG/nullif(ite.AD_QTDFARDOS,0)),3) PESO_LIQUIDO_ITEM, ";
				}
				sqlIte += " ite.CODLOCALORIG ";
				sqlIte += " FROM TGFITE ite, ";
				sqlIte += "      TGFCAB cab ";
				sqlIte += " WHERE ite.NUNOTA = " + numNota + " ";
				sqlIte += " AND   ite.NUNOTA = cab.NUNOTA ";
				// Sorting by SEQUENCIA makes the highest sequence come last, and the remainder
				// logic treats it as the final item when seqItemLinha reaches qtdeLinhasItem.
				sqlIte += " ORDER BY 2 ";
				System.out.println(sqlIte);
				queryTgfIte.nativeSelect(sqlIte);
				while (queryTgfIte.next()) {
					seqItem = Integer.valueOf(queryTgfIte.getInt("SEQUENCIA"));
					codProduto = Integer.valueOf(queryTgfIte.getInt("CODPROD"));
					numLote = queryTgfIte.getString("CONTROLE");
					codLocal = Integer.valueOf(queryTgfIte.getInt("CODLOCALORIG"));
					BigDecimal pesoLiquidoItem = queryTgfIte.getBigDecimal("QTDNEG");
					BigDecimal totalLiquidoItem = BigDecimal.ZERO;
					qtdeVolItem = Integer.valueOf(queryTgfIte.getInt("QTDVOL"));
					// Codes 740, 741 and 765 skip every item, so they create no TPRAVO rows here
					// and only the movement steps after the loop act for them.
					if (codTipoOper != 300 && codTipoOper != 371 && codTipoOper != 326 && codTipoOper != 367
							&& codTipoOper != 398 && codTipoOper != 459 && codTipoOper != 510 && codTipoOper != 528)
						continue;
					// statusFardo starts at 0 and is set to 18 for 326 and 510 or to 1 for 398. It
					// is written to IDSTA in each movement update.
					if (codTipoOper == 326 || codTipoOper == 510) {
						statusFardo = 18;
					} else if (codTipoOper == 398) {
						statusFardo = 1;
					}
					seqItemLinha++;
					// A single item takes the header's volume count. With several items each item
					// needs its own non-zero QTDVOL, or the action stops.
					if (qtdeLinhasItem == 1) {
						qtdPecasParaAdicionar = qtdeVol;
						pesoLiquido = queryTgfIte.getBigDecimal("PESO_LIQUIDO_ITEM");
					} else {
						qtdPecasParaAdicionar = qtdeVolItem.intValue();
						pesoLiquido = queryTgfIte.getBigDecimal("PESO_LIQUIDO_ITEM");
						if (qtdeVolItem.intValue() == 0)
							throw new Exception(
									(new StringBuilder(" Quantidade de Volumes no Item deve ser preechido: "))
											.append(numNota).toString());
					}
					// Counts down one volume per pass. Take one item with QTDNEG 950, header gross
					// 1000 and 3 volumes: volumes 1 and 2 get net 316.667 and gross 333.333.
					// Volume 3 gets net 950 − 633.334 = 316.666 and gross 1000 − 666.666 =
					// 333.334, so the sums match the totals exactly.
					for (; qtdPecasParaAdicionar > 0; qtdPecasParaAdicionar--) {
						if (qtdPecasParaAdicionar == 1 && qtdeLinhasItem == seqItemLinha) {
							pesoLiquido = pesoLiquidoItem.subtract(totalLiquidoItem);
							pesoBruto = totalBruto.subtract(somaTotalBrutaGeral);
						} else if (qtdPecasParaAdicionar == 1 && qtdeLinhasItem > seqItemLinha) {
							pesoLiquido = pesoLiquidoItem.subtract(totalLiquidoItem);
						}
						// Caps the inserted volumes for the whole invoice at the header QTDVOL.
						// Once that many are inserted, any passes left for later items insert
						// nothing.
						if (qtdPecasAdicionadas < qtdeVol) {
							// The weights go into quoted text with a comma as decimal separator,
							// so 333.333 is written as '333,333'.
							String pesoBrutoStr = pesoBruto.toString().replace(".", ",");
							String pesoLiquidoStr = pesoLiquido.toString().replace(".", ",");
							BigDecimal taraEmbalagem = pesoBruto.subtract(pesoLiquido);
							String taraEmbalagemStr = taraEmbalagem.toString().replace(".", ",");
							// The counter is raised before it is read back, so the SELECT sees the
							// new value. For example, ULTCOD 41 becomes 42 and the volume gets id
							// 42.
							String sql = "UPDATE TGFNUM SET ULTCOD = ULTCOD + 1  WHERE ARQUIVO = 'TPRAVO'";
							QueryExecutor queryUpdSeq = contexto.getQuery();
							queryUpdSeq.update(sql);
							queryUpdSeq.close();
							String codApontamento = null;
							Integer idApontamento = null;
							QueryExecutor queryNum = contexto.getQuery();
							queryNum.nativeSelect(
									" SELECT LPAD(MAX(ULTCOD),13,'0') AS COD, MAX(ULTCOD) AS ID FROM TGFNUM WHERE ARQUIVO = 'TPRAVO' ");
							while (queryNum.next()) {
								codApontamento = queryNum.getString("COD");
								idApontamento = Integer.valueOf(queryNum.getInt("ID"));
							}
							queryNum.close();
							// aspas simples do lote escapadas para o literal SQL
							String numLoteSql = String.valueOf(numLote).replace("'", "''");
							QueryExecutor queryInsert = contexto.getQuery();
							// The lot goes into both controle and nrolote. ad_qtdvolume receives
							// the header's total volume count, not the item's count.
							sql = (new StringBuilder(
									" insert into tpravo(id, codprod, controle, nrolote, pesobruto, pesoliq, ad_tara, ad_usualt, ad_qtdvolume) values ("))
									.append(idApontamento).append(", ").append(codProduto).append(", '")
									.append(numLoteSql).append("', '").append(numLoteSql).append("', '")
									.append(pesoBrutoStr).append("', '").append(pesoLiquidoStr).append("', '")
									.append(taraEmbalagemStr).append("', ").append(usuLogado).append(", ")
									.append(qtdeVol).append(") ").toString();
							queryInsert.update(sql);
							queryInsert.close();
							// This only changes AD_TPRAVOMOV rows that already exist for the new
							// id, since none is inserted here. Setting NUNOTA is what later lets
							// the duplicate check find this invoice.
							QueryExecutor queryUpdMov = contexto.getQuery();
							queryUpdMov.setParam("ID", idApontamento);
							sql = (new StringBuilder(" UPDATE AD_TPRAVOMOV SET CODEMP = "))
									.append(codEmp).append(", NUNOTA = ").append(numNota)
									.append(",  IDSTA = ").append(statusFardo).append(" , CODLOCAL = ")
									.append(codLocal).append(",  USUARIOULTALTERACAO = ").append(usuLogado)
									.append("  Where ID = {ID}").toString();
							queryUpdMov.update(sql);
							queryUpdMov.close();
							QueryExecutor queryInsertCab = contexto.getQuery();
							// Links the new volume to the item sequence it was split from.
							sql = (new StringBuilder(
									" insert into ad_tgfcabiteavo(nunota, iteseq, idavo) values ("))
									.append(numNota).append(", ").append(seqItem).append(", ")
									.append(idApontamento).append(")  ").toString();
							queryInsertCab.update(sql);
							queryInsertCab.close();
							// These running totals feed the remainder step for the last volume of
							// each item and of the whole invoice.
							qtdPecasAdicionadas++;
							somaTotalBrutaGeral = somaTotalBrutaGeral.add(pesoBruto);
							totalLiquidoItem = totalLiquidoItem.add(pesoLiquido);
						}
					}
				}
				queryTgfIte.close();
				// The && pairs only with 740, so this branch runs for movement type V with 740, or
				// for 741 with any type. For each volume of this invoice whose latest row has
				// IDSTA 3, it adds a row with the next sequence and status 7. For example, id 42
				// with only sequence 1 gets sequence 2.
				if (tipoMov.equals("V") && codTipoOper == 740 || codTipoOper == 741) {
					statusFardo = 7;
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
					sqlMov += "		              m.CODLOCAL, ";
					sqlMov += "		              m.CODLOCEND ";
					sqlMov += "		        FROM AD_TPRAVOMOV m ";
					sqlMov += "		        WHERE m.nunota = {NUNOTA} ";
					sqlMov += "		          AND m.IDSTA = 3 ";
					// NOT EXISTS keeps only the last row of each id's sequence chain, so a
					// repeated run adds no second successor for the same row.
					sqlMov += "		          AND NOT EXISTS ";
					sqlMov += "		          (SELECT 'X' ";
					sqlMov += "				   FROM AD_TPRAVOMOV m2 ";
					sqlMov += "				   WHERE m.id = m2.id ";
					sqlMov += "				     AND m2.sequencia = m.sequencia + 1)) T) ";
					QueryExecutor queryInsertMov = contexto.getQuery();
					queryInsertMov.setParam("NUNOTA", numNota);
					queryInsertMov.update(sqlMov);
					queryInsertMov.close();
					// Joins every status-7 movement row of this invoice with every item, so 2
					// volumes and 3 items give up to 6 links. Pairs that are already linked are
					// skipped.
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
					sqlCabAvo += "	                 WHERE m.NUNOTA = {NUNOTA} ";
					sqlCabAvo += "	                 AND i.NUNOTA  = m.NUNOTA ";
					sqlCabAvo += "	                 AND m.IDSTA = " + statusFardo
							+ " ";
					sqlCabAvo += "	                 AND NOT EXISTS ";
					sqlCabAvo += "	                 (SELECT 'X' ";
					sqlCabAvo += "	                       FROM AD_TGFCABITEAVO m2 ";
					sqlCabAvo += "	                       WHERE m2.idavo = m.id ";
					sqlCabAvo += "	                        AND m2.iteseq = i.sequencia ";
					sqlCabAvo += "	                        AND m2.NUNOTA = i.NUNOTA)) T) ";
					QueryExecutor queryInsertCabAvo = contexto.getQuery();
					queryInsertCabAvo.setParam("NUNOTA", numNota);
					queryInsertCabAvo.update(sqlCabAvo);
					queryInsertCabAvo.close();
				} else if (tipoMov.equals("V") && codTipoOper == 765) {
					Integer numNotaRemessa = null;
					QueryExecutor queryOrigem = contexto.getQuery();
					queryOrigem.setParam("CHAVENFE", chaveNfeRef);
					queryOrigem.nativeSelect(
							" SELECT NUNOTA, CODEMP, CODTIPOPER FROM TGFCAB Where CHAVENFE = {CHAVENFE} AND CODTIPOPER = 367 ");
					while (queryOrigem.next())
						numNotaRemessa = Integer.valueOf(queryOrigem.getInt("NUNOTA"));
					queryOrigem.close();
					statusFardo = 13;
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
					sqlMov += "		              m.CODLOCAL, ";
					sqlMov += "		              m.CODLOCEND ";
					sqlMov += "		        FROM AD_TPRAVOMOV m ";
					sqlMov += "		        WHERE m.nunota = {NUNOTA} ";
					sqlMov += "		          AND m.IDSTA = 0 ";
					sqlMov += "		          AND NOT EXISTS ";
					sqlMov += "		          (SELECT 'X' ";
					sqlMov += "				   FROM AD_TPRAVOMOV m2 ";
					sqlMov += "				   WHERE m.id = m2.id ";
					sqlMov += "				     AND m2.sequencia = m.sequencia + 1)) T) ";
					QueryExecutor queryInsertMov = contexto.getQuery();
					// Rows are chosen from the remittance, but the NUNOTA column takes this
					// invoice's number as a literal, so the new status-13 rows belong to this
					// invoice. The link step below therefore filters by numNota.
					queryInsertMov.setParam("NUNOTA", numNotaRemessa);
					queryInsertMov.update(sqlMov);
					queryInsertMov.close();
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
					sqlCabAvo += "	                 WHERE m.NUNOTA = {NUNOTA} ";
					sqlCabAvo += "	                 AND i.NUNOTA  = m.NUNOTA ";
					sqlCabAvo += "	                 AND m.IDSTA = " + statusFardo
							+ " ";
					sqlCabAvo += "	                 AND NOT EXISTS ";
					sqlCabAvo += "	                 (SELECT 'X' ";
					sqlCabAvo += "	                       FROM AD_TGFCABITEAVO m2 ";
					sqlCabAvo += "	                       WHERE m2.idavo = m.id ";
					sqlCabAvo += "	                        AND m2.iteseq = i.sequencia ";
					sqlCabAvo += "	                        AND m2.NUNOTA = i.NUNOTA)) T) ";
					QueryExecutor queryInsertCabAvo = contexto.getQuery();
					queryInsertCabAvo.setParam("NUNOTA", numNota);
					queryInsertCabAvo.update(sqlCabAvo);
					queryInsertCabAvo.close();
				}
				// Counts the volumes whose current sequence in TPRAVO matches a movement row of
				// this invoice. A zero count only adds an error line to the message and throws
				// nothing.
				Integer qtdeMov = Integer.valueOf(0);
				Integer numNotaMov = Integer.valueOf(0);
				QueryExecutor queryMovAvo = contexto.getQuery();
				queryMovAvo.setParam("NUNOTA", numNota);
				queryMovAvo.nativeSelect(
						" SELECT NUNOTA, COUNT(mov.ID) as QTDE From AD_TPRAVOMOV mov, TPRAVO avo  Where NUNOTA = {NUNOTA} AND avo.id = mov.ID and avo.AD_SEQUENCIAATUAL = mov.SEQUENCIA GROUP BY NUNOTA ");
				while (queryMovAvo.next()) {
					qtdeMov = Integer.valueOf(queryMovAvo.getInt("QTDE"));
					numNotaMov = Integer.valueOf(queryMovAvo.getInt("NUNOTA"));
				}
				queryMovAvo.close();
				if (qtdeMov.intValue() > 0) {
					mensagem.append(
							(new StringBuilder("Nota Entrada - ")).append(numNota).append(" Qtde Volumes - ")
									.append(qtdeMov).append(" \n").toString());
				} else {
					mensagem.append(
							(new StringBuilder("Erro Nota ao inserir volumes Entrada - ")).append(numNota)
									.append(" \n").toString());
				}
				// The && pairs only with 300, so this also runs for 371, 459 and 528 with any
				// movement type. It gives status-0 rows of this invoice a successor with status
				// 18. It runs after the count above, so that count does not include these rows.
				if (tipoMov.equals("C") && codTipoOper == 300 || codTipoOper == 371 || codTipoOper == 459
						|| codTipoOper == 528) {
					statusFardo = 18;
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
					sqlMov += "		              m.CODEMP, ";
					sqlMov += "		              m.NUNOTA, ";
					sqlMov += "		              m.CODLOCAL, ";
					sqlMov += "		              m.CODLOCEND ";
					sqlMov += "		        FROM AD_TPRAVOMOV m ";
					sqlMov += "		        WHERE m.nunota = {NUNOTA} ";
					sqlMov += "		          AND m.IDSTA = 0 ";
					sqlMov += "		          AND NOT EXISTS ";
					sqlMov += "		          (SELECT 'X' ";
					sqlMov += "				   FROM AD_TPRAVOMOV m2 ";
					sqlMov += "				   WHERE m.id = m2.id ";
					sqlMov += "				     AND m2.sequencia = m.sequencia + 1)) T) ";
					QueryExecutor queryInsertMov = contexto.getQuery();
					queryInsertMov.setParam("NUNOTA", numNota);
					System.out.println(sqlMov);
					queryInsertMov.update(sqlMov);
					queryInsertMov.close();
				}
				// Reports the header's document number and QTDVOL, not the number of rows actually
				// inserted.
				mensagem.append(
						(new StringBuilder("Nota ")).append(numeroNota).append(" Qtde Volumes - ").append(qtdeVol)
								.toString());
			} else {
				// Reached when the duplicate check found existing movement rows for the invoice.
				throw new Exception(
						(new StringBuilder(" Nota Fiscal já cadastrada: ")).append(numNota).toString());
			}
		} finally {
			// The finally block runs on both success and exception, so whatever is in mensagem,
			// including a NUNOTA read error, is set as the return message.
			query.close();
			queryProd.close();
			queryValida.close();
			if (queryTgfIte != null)
				queryTgfIte.close();
			contexto.setMensagemRetorno(mensagem.toString());
		}

	}
}
