/*
 * Rebuilds the purchase suggestion rows in AD_GIROESTOQUE for each product group and company
 * selected on screen. For each selected row it first deletes that group's existing rows for the
 * company. It then reads the turnover rows of TGFGIR that have a positive SUGCOMPRA, and for each
 * product lowers that quantity by pending purchase orders, in-transit notes, open quotations and
 * pending requisitions, each found by its own query. A product that passes the quantity test gets
 * a unit price from the highest-numbered purchase note holding it, a new ID from the TGFNUM
 * counter, and one inserted row. The note and quotation numbers found along the way are collected
 * into one text per selected row, and the joined text is set as the return message in the finally
 * block.
 */
package br.com.meldaria.acoestbm.extensions;

import br.com.meldaria.acoestbm.services.SkwServicoCompras;
import br.com.meldaria.extensions.actionbutton.AcaoRotinaJava;
import br.com.meldaria.extensions.actionbutton.ContextoAcao;
import br.com.meldaria.extensions.actionbutton.QueryExecutor;
import br.com.meldaria.extensions.actionbutton.Registro;

import java.math.BigDecimal;
import java.text.SimpleDateFormat;

/**
 * Action-button routine whose whole job runs inside a single doAction call. Every query goes
 * through an executor handed out by the context. Each lookup executor is opened and closed around
 * one statement, while the main turnover select reuses one executor for every selected row.
 */
public class AcaoGerarDadosAnalisedeGiro implements AcaoRotinaJava {

	/**
	 * Replaced by a new service built from the current context at the start of every doAction
	 * call, so it holds the service of the latest call made on this instance.
	 */
	private SkwServicoCompras skwServicoCompras;
	
	/**
	 * Rows are processed one after another. A failure in any row jumps to the catch, which rethrows
	 * it and skips the later rows.
	 */
	@Override
	public void doAction(ContextoAcao contexto) throws Exception {

		// The user's code is turned into text once and then written straight into the VALUES list
		// of every insert as CODUSU, so its string form becomes part of the SQL.
		String codUsu = contexto.getUsuarioLogado().toString();

		// Collects one block of four bracketed lists per selected row, appended after that row's
		// products are done. It is read in the finally block, so after a failure it holds only the
		// blocks of rows that finished before the error.
		StringBuffer mensagem = new StringBuffer();
		// Each list starts as a heading with no trailing comma. The duplicate test below adds a
		// comma, a space and a number, so the text grows as the heading followed by ", 4123, 12"
		// and so on, and it is closed with a bracket only when the block is appended.
		String msgPedido = "Pedido[" + "Núm. Único";
		String msgCotacao = "Cotação[" + "Cotação Núm.";
		// This heading begins with a space, so in the joined message the requisition block sits
		// one extra space after the closing bracket of the quotation block.
		String msgRequisicao =   " Requisição[" + "Núm. Único";
		String msgEstoqueTransito = "EstoqueTransito[" + "Núm. Único";

		skwServicoCompras = new SkwServicoCompras(contexto);

		SimpleDateFormat df = new SimpleDateFormat ("dd/MM/yyyy HH:mm:ss");
		// One executor serves the main select of every selected row. nativeSelect is called on it
		// again for each group without a close in between, and it is closed only in the catch and
		// finally blocks. The per-product lookups below take their own executors, so they do not
		// disturb the rows still being read from this one.
		QueryExecutor queryGiro = contexto.getQuery();

		try {
			// The rows the user selected. With none, the loop body never runs, nothing is deleted
			// or inserted, and the return message ends up empty.
			Registro linhas[] = contexto.getLinhas();

			// Each selected row is handled in full before the next one starts: delete, select,
			// per-product lookups, inserts and its message block. A row that appears twice in the
			// selection is rebuilt twice, and the second pass deletes what the first one inserted.
			for (Registro registro : linhas) {
				// Both keys are cast straight to BigDecimal, so a field holding another type
				// throws ClassCastException and ends the action through the catch. Both are later
				// written into SQL text through their string form.
				BigDecimal codGrupoProd = (BigDecimal) registro.getCampo("CODGRUPOPROD");
				BigDecimal codEmp = (BigDecimal) registro.getCampo("CODEMP");
				// These three holders are declared per selected row, but each is overwritten from
				// the product row before it is read.
				BigDecimal qtdeCompra = BigDecimal.ZERO;
				BigDecimal sugCompra = BigDecimal.ZERO;
				BigDecimal sugCompraGiro = BigDecimal.ZERO;

				//Apaga os dados da analise de compra para o grupo de produtos
				QueryExecutor queryDeleteGiro = contexto.getQuery();
				// The delete filters on the group and the company, so only rows of the selected
				// company are removed. A null group or company renders as "= null", which
				// matches no row and deletes nothing.
				queryDeleteGiro.update(new StringBuilder(" delete AD_GIROESTOQUE ge where ge.CODGRUPOPROD = ")
					.append(codGrupoProd)
					.append(" and ge.CODEMP = ")
					.append(codEmp)
					.append("  ")
					.toString());
				// The delete finishes before the product loop inserts anything. After the run, the
				// rows for this group and company are exactly the ones inserted below, and a group
				// with no qualifying product ends with none.
				queryDeleteGiro.close();

				String sqlgiro;
				// The select reads every turnover column, three computed multiplier columns and
				// some descriptive joined columns. The loop reads CODPROD, AD_CODVEND,
				// CODGRUPOPROD, ESTMIN, ESTMAX, ESTOQUE, CODLOCAL, SUGCOMPRA, SUGCOMPRAGIR,
				// DESCRPROD and DESCRGRUPOPROD. Each alias equals its column name, and the getters
				// look columns up by these names.
				sqlgiro = " SELECT TGFGIR.ACUMMARG_1 AS ACUMMARG_1, ";
				sqlgiro = sqlgiro + "        TGFGIR.ACUMMARG_10 AS ACUMMARG_10, ";
				sqlgiro = sqlgiro + "        TGFGIR.ACUMMARG_11 AS ACUMMARG_11, ";
				sqlgiro = sqlgiro + "        TGFGIR.ACUMMARG_12 AS ACUMMARG_12, ";
				sqlgiro = sqlgiro + "        TGFGIR.ACUMMARG_2 AS ACUMMARG_2, ";
				sqlgiro = sqlgiro + "        TGFGIR.ACUMMARG_3 AS ACUMMARG_3, ";
				sqlgiro = sqlgiro + "        TGFGIR.ACUMMARG_4 AS ACUMMARG_4, ";
				sqlgiro = sqlgiro + "        TGFGIR.ACUMMARG_5 AS ACUMMARG_5, ";
				sqlgiro = sqlgiro + "        TGFGIR.ACUMMARG_6 AS ACUMMARG_6, ";
				sqlgiro = sqlgiro + "        TGFGIR.ACUMMARG_7 AS ACUMMARG_7, ";
				sqlgiro = sqlgiro + "        TGFGIR.ACUMMARG_8 AS ACUMMARG_8, ";
				sqlgiro = sqlgiro + "        TGFGIR.ACUMMARG_9 AS ACUMMARG_9, ";
				sqlgiro = sqlgiro + "        TGFGIR.ACUMPESO_1 AS ACUMPESO_1, ";
				sqlgiro = sqlgiro + "        TGFGIR.ACUMPESO_10 AS ACUMPESO_10, ";
				sqlgiro = sqlgiro + "        TGFGIR.ACUMPESO_11 AS ACUMPESO_11, ";
				sqlgiro = sqlgiro + "        TGFGIR.ACUMPESO_12 AS ACUMPESO_12, ";
				sqlgiro = sqlgiro + "        TGFGIR.ACUMPESO_2 AS ACUMPESO_2, ";
				sqlgiro = sqlgiro + "        TGFGIR.ACUMPESO_3 AS ACUMPESO_3, ";
				sqlgiro = sqlgiro + "        TGFGIR.ACUMPESO_4 AS ACUMPESO_4, ";
				sqlgiro = sqlgiro + "        TGFGIR.ACUMPESO_5 AS ACUMPESO_5, ";
				sqlgiro = sqlgiro + "        TGFGIR.ACUMPESO_6 AS ACUMPESO_6, ";
				sqlgiro = sqlgiro + "        TGFGIR.ACUMPESO_7 AS ACUMPESO_7, ";
				sqlgiro = sqlgiro + "        TGFGIR.ACUMPESO_8 AS ACUMPESO_8, ";
				sqlgiro = sqlgiro + "        TGFGIR.ACUMPESO_9 AS ACUMPESO_9, ";
				sqlgiro = sqlgiro + "        TGFGIR.ACUMQTD_1 AS ACUMQTD_1, ";
				sqlgiro = sqlgiro + "        TGFGIR.ACUMQTD_10 AS ACUMQTD_10, ";
				sqlgiro = sqlgiro + "        TGFGIR.ACUMQTD_11 AS ACUMQTD_11, ";
				sqlgiro = sqlgiro + "        TGFGIR.ACUMQTD_12 AS ACUMQTD_12, ";
				sqlgiro = sqlgiro + "        TGFGIR.ACUMQTD_2 AS ACUMQTD_2, ";
				sqlgiro = sqlgiro + "        TGFGIR.ACUMQTD_3 AS ACUMQTD_3, ";
				sqlgiro = sqlgiro + "        TGFGIR.ACUMQTD_4 AS ACUMQTD_4, ";
				sqlgiro = sqlgiro + "        TGFGIR.ACUMQTD_5 AS ACUMQTD_5, ";
				sqlgiro = sqlgiro + "        TGFGIR.ACUMQTD_6 AS ACUMQTD_6, ";
				sqlgiro = sqlgiro + "        TGFGIR.ACUMQTD_7 AS ACUMQTD_7, ";
				sqlgiro = sqlgiro + "        TGFGIR.ACUMQTD_8 AS ACUMQTD_8, ";
				sqlgiro = sqlgiro + "        TGFGIR.ACUMQTD_9 AS ACUMQTD_9, ";
				sqlgiro = sqlgiro + "        TGFGIR.ACUMTOT_1 AS ACUMTOT_1, ";
				sqlgiro = sqlgiro + "        TGFGIR.ACUMTOT_10 AS ACUMTOT_10, ";
				sqlgiro = sqlgiro + "        TGFGIR.ACUMTOT_11 AS ACUMTOT_11, ";
				sqlgiro = sqlgiro + "        TGFGIR.ACUMTOT_12 AS ACUMTOT_12, ";
				sqlgiro = sqlgiro + "        TGFGIR.ACUMTOT_2 AS ACUMTOT_2, ";
				sqlgiro = sqlgiro + "        TGFGIR.ACUMTOT_3 AS ACUMTOT_3, ";
				sqlgiro = sqlgiro + "        TGFGIR.ACUMTOT_4 AS ACUMTOT_4, ";
				sqlgiro = sqlgiro + "        TGFGIR.ACUMTOT_5 AS ACUMTOT_5, ";
				sqlgiro = sqlgiro + "        TGFGIR.ACUMTOT_6 AS ACUMTOT_6, ";
				sqlgiro = sqlgiro + "        TGFGIR.ACUMTOT_7 AS ACUMTOT_7, ";
				sqlgiro = sqlgiro + "        TGFGIR.ACUMTOT_8 AS ACUMTOT_8, ";
				sqlgiro = sqlgiro + "        TGFGIR.ACUMTOT_9 AS ACUMTOT_9, ";
				sqlgiro = sqlgiro + "        TGFGIR.ALIQCRED AS ALIQCRED, ";
				sqlgiro = sqlgiro + "        TGFGIR.CODEMP AS CODEMP, ";
				sqlgiro = sqlgiro + "        TGFGIR.CODGRUPOPROD AS CODGRUPOPROD, ";
				sqlgiro = sqlgiro + "        TGFGIR.CODLOCAL AS CODLOCAL, ";
				sqlgiro = sqlgiro + "        TGFGIR.CODPARCFORN AS CODPARCFORN, ";
				sqlgiro = sqlgiro + "        TGFGIR.CODPROD AS CODPROD, ";
				sqlgiro = sqlgiro + "        TGFGIR.CODREL AS CODREL, ";
				sqlgiro = sqlgiro + "        TGFGIR.CODVOL AS CODVOL, ";
				sqlgiro = sqlgiro + "        TGFGIR.CODVOLCOMPRA AS CODVOLCOMPRA, ";
				sqlgiro = sqlgiro + "        TGFGIR.COMPLDESC AS COMPLDESC, ";
				sqlgiro = sqlgiro + "        TGFGIR.CONTROLADO AS CONTROLADO, ";
				sqlgiro = sqlgiro + "        TGFGIR.CONTROLE AS CONTROLE, ";
				sqlgiro = sqlgiro + "        TGFGIR.CURVAMARG_1 AS CURVAMARG_1, ";
				sqlgiro = sqlgiro + "        TGFGIR.CURVAMARG_10 AS CURVAMARG_10, ";
				sqlgiro = sqlgiro + "        TGFGIR.CURVAMARG_11 AS CURVAMARG_11, ";
				sqlgiro = sqlgiro + "        TGFGIR.CURVAMARG_12 AS CURVAMARG_12, ";
				sqlgiro = sqlgiro + "        TGFGIR.CURVAMARG_2 AS CURVAMARG_2, ";
				sqlgiro = sqlgiro + "        TGFGIR.CURVAMARG_3 AS CURVAMARG_3, ";
				sqlgiro = sqlgiro + "        TGFGIR.CURVAMARG_4 AS CURVAMARG_4, ";
				sqlgiro = sqlgiro + "        TGFGIR.CURVAMARG_5 AS CURVAMARG_5, ";
				sqlgiro = sqlgiro + "        TGFGIR.CURVAMARG_6 AS CURVAMARG_6, ";
				sqlgiro = sqlgiro + "        TGFGIR.CURVAMARG_7 AS CURVAMARG_7, ";
				sqlgiro = sqlgiro + "        TGFGIR.CURVAMARG_8 AS CURVAMARG_8, ";
				sqlgiro = sqlgiro + "        TGFGIR.CURVAMARG_9 AS CURVAMARG_9, ";
				sqlgiro = sqlgiro + "        TGFGIR.CURVAPESO_1 AS CURVAPESO_1, ";
				sqlgiro = sqlgiro + "        TGFGIR.CURVAPESO_10 AS CURVAPESO_10, ";
				sqlgiro = sqlgiro + "        TGFGIR.CURVAPESO_11 AS CURVAPESO_11, ";
				sqlgiro = sqlgiro + "        TGFGIR.CURVAPESO_12 AS CURVAPESO_12, ";
				sqlgiro = sqlgiro + "        TGFGIR.CURVAPESO_2 AS CURVAPESO_2, ";
				sqlgiro = sqlgiro + "        TGFGIR.CURVAPESO_3 AS CURVAPESO_3, ";
				sqlgiro = sqlgiro + "        TGFGIR.CURVAPESO_4 AS CURVAPESO_4, ";
				sqlgiro = sqlgiro + "        TGFGIR.CURVAPESO_5 AS CURVAPESO_5, ";
				sqlgiro = sqlgiro + "        TGFGIR.CURVAPESO_6 AS CURVAPESO_6, ";
				sqlgiro = sqlgiro + "        TGFGIR.CURVAPESO_7 AS CURVAPESO_7, ";
				sqlgiro = sqlgiro + "        TGFGIR.CURVAPESO_8 AS CURVAPESO_8, ";
				sqlgiro = sqlgiro + "        TGFGIR.CURVAPESO_9 AS CURVAPESO_9, ";
				sqlgiro = sqlgiro + "        TGFGIR.CURVAQTD_1 AS CURVAQTD_1, ";
				sqlgiro = sqlgiro + "        TGFGIR.CURVAQTD_10 AS CURVAQTD_10, ";
				sqlgiro = sqlgiro + "        TGFGIR.CURVAQTD_11 AS CURVAQTD_11, ";
				sqlgiro = sqlgiro + "        TGFGIR.CURVAQTD_12 AS CURVAQTD_12, ";
				sqlgiro = sqlgiro + "        TGFGIR.CURVAQTD_2 AS CURVAQTD_2, ";
				sqlgiro = sqlgiro + "        TGFGIR.CURVAQTD_3 AS CURVAQTD_3, ";
				sqlgiro = sqlgiro + "        TGFGIR.CURVAQTD_4 AS CURVAQTD_4, ";
				sqlgiro = sqlgiro + "        TGFGIR.CURVAQTD_5 AS CURVAQTD_5, ";
				sqlgiro = sqlgiro + "        TGFGIR.CURVAQTD_6 AS CURVAQTD_6, ";
				sqlgiro = sqlgiro + "        TGFGIR.CURVAQTD_7 AS CURVAQTD_7, ";
				sqlgiro = sqlgiro + "        TGFGIR.CURVAQTD_8 AS CURVAQTD_8, ";
				sqlgiro = sqlgiro + "        TGFGIR.CURVAQTD_9 AS CURVAQTD_9, ";
				sqlgiro = sqlgiro + "        TGFGIR.CURVATOT_1 AS CURVATOT_1, ";
				sqlgiro = sqlgiro + "        TGFGIR.CURVATOT_10 AS CURVATOT_10, ";
				sqlgiro = sqlgiro + "        TGFGIR.CURVATOT_11 AS CURVATOT_11, ";
				sqlgiro = sqlgiro + "        TGFGIR.CURVATOT_12 AS CURVATOT_12, ";
				sqlgiro = sqlgiro + "        TGFGIR.CURVATOT_2 AS CURVATOT_2, ";
				sqlgiro = sqlgiro + "        TGFGIR.CURVATOT_3 AS CURVATOT_3, ";
				sqlgiro = sqlgiro + "        TGFGIR.CURVATOT_4 AS CURVATOT_4, ";
				sqlgiro = sqlgiro + "        TGFGIR.CURVATOT_5 AS CURVATOT_5, ";
				sqlgiro = sqlgiro + "        TGFGIR.CURVATOT_6 AS CURVATOT_6, ";
				sqlgiro = sqlgiro + "        TGFGIR.CURVATOT_7 AS CURVATOT_7, ";
				sqlgiro = sqlgiro + "        TGFGIR.CURVATOT_8 AS CURVATOT_8, ";
				sqlgiro = sqlgiro + "        TGFGIR.CURVATOT_9 AS CURVATOT_9, ";
				sqlgiro = sqlgiro + "        TGFGIR.CUSTOGER AS CUSTOGER, ";
				sqlgiro = sqlgiro + "        TGFGIR.CUSTOREP AS CUSTOREP, ";
				sqlgiro = sqlgiro + "        TGFGIR.CUSTOVENDA_1 AS CUSTOVENDA_1, ";
				sqlgiro = sqlgiro + "        TGFGIR.CUSTOVENDA_10 AS CUSTOVENDA_10, ";
				sqlgiro = sqlgiro + "        TGFGIR.CUSTOVENDA_11 AS CUSTOVENDA_11, ";
				sqlgiro = sqlgiro + "        TGFGIR.CUSTOVENDA_12 AS CUSTOVENDA_12, ";
				sqlgiro = sqlgiro + "        TGFGIR.CUSTOVENDA_2 AS CUSTOVENDA_2, ";
				sqlgiro = sqlgiro + "        TGFGIR.CUSTOVENDA_3 AS CUSTOVENDA_3, ";
				sqlgiro = sqlgiro + "        TGFGIR.CUSTOVENDA_4 AS CUSTOVENDA_4, ";
				sqlgiro = sqlgiro + "        TGFGIR.CUSTOVENDA_5 AS CUSTOVENDA_5, ";
				sqlgiro = sqlgiro + "        TGFGIR.CUSTOVENDA_6 AS CUSTOVENDA_6, ";
				sqlgiro = sqlgiro + "        TGFGIR.CUSTOVENDA_7 AS CUSTOVENDA_7, ";
				sqlgiro = sqlgiro + "        TGFGIR.CUSTOVENDA_8 AS CUSTOVENDA_8, ";
				sqlgiro = sqlgiro + "        TGFGIR.CUSTOVENDA_9 AS CUSTOVENDA_9, ";
				sqlgiro = sqlgiro + "        TGFGIR.CUSTOVNDTOTAL_1 AS CUSTOVNDTOTAL_1, ";
				sqlgiro = sqlgiro + "        TGFGIR.CUSTOVNDTOTAL_10 AS CUSTOVNDTOTAL_10, ";
				sqlgiro = sqlgiro + "        TGFGIR.CUSTOVNDTOTAL_11 AS CUSTOVNDTOTAL_11, ";
				sqlgiro = sqlgiro + "        TGFGIR.CUSTOVNDTOTAL_12 AS CUSTOVNDTOTAL_12, ";
				sqlgiro = sqlgiro + "        TGFGIR.CUSTOVNDTOTAL_2 AS CUSTOVNDTOTAL_2, ";
				sqlgiro = sqlgiro + "        TGFGIR.CUSTOVNDTOTAL_3 AS CUSTOVNDTOTAL_3, ";
				sqlgiro = sqlgiro + "        TGFGIR.CUSTOVNDTOTAL_4 AS CUSTOVNDTOTAL_4, ";
				sqlgiro = sqlgiro + "        TGFGIR.CUSTOVNDTOTAL_5 AS CUSTOVNDTOTAL_5, ";
				sqlgiro = sqlgiro + "        TGFGIR.CUSTOVNDTOTAL_6 AS CUSTOVNDTOTAL_6, ";
				sqlgiro = sqlgiro + "        TGFGIR.CUSTOVNDTOTAL_7 AS CUSTOVNDTOTAL_7, ";
				sqlgiro = sqlgiro + "        TGFGIR.CUSTOVNDTOTAL_8 AS CUSTOVNDTOTAL_8, ";
				sqlgiro = sqlgiro + "        TGFGIR.CUSTOVNDTOTAL_9 AS CUSTOVNDTOTAL_9, ";
				sqlgiro = sqlgiro + "        TGFGIR.DESCMAX AS DESCMAX, ";
				sqlgiro = sqlgiro + "        TGFGIR.DIASSEMVENDA AS DIASSEMVENDA, ";
				sqlgiro = sqlgiro + "        TGFGIR.DIASUTEIS AS DIASUTEIS, ";
				sqlgiro = sqlgiro + "        TGFGIR.DUREST AS DUREST, ";
				sqlgiro = sqlgiro + "        TGFGIR.DURESTPOSCPA AS DURESTPOSCPA, ";
				sqlgiro = sqlgiro + "        TGFGIR.DURESTPOSCPAGIR AS DURESTPOSCPAGIR, ";
				sqlgiro = sqlgiro + "        TGFGIR.DURESTSEG AS DURESTSEG, ";
				sqlgiro = sqlgiro + "        TGFGIR.ESTCUSTGER AS ESTCUSTGER, ";
				sqlgiro = sqlgiro + "        TGFGIR.ESTMAX AS ESTMAX, ";
				sqlgiro = sqlgiro + "        TGFGIR.ESTMENMEDVEND AS ESTMENMEDVEND, ";
				sqlgiro = sqlgiro + "        TGFGIR.ESTMIN AS ESTMIN, ";
				sqlgiro = sqlgiro + "        TGFGIR.ESTMINGIR AS ESTMINGIR, ";
				sqlgiro = sqlgiro + "        TGFGIR.ESTOQUE AS ESTOQUE, ";
				sqlgiro = sqlgiro + "        TGFGIR.FREQUENCIA AS FREQUENCIA, ";
				sqlgiro = sqlgiro + "        TGFGIR.GIRODIARIO AS GIRODIARIO, ";
				sqlgiro = sqlgiro + "        TGFGIR.IDENCORRELATO AS IDENCORRELATO, ";
				sqlgiro = sqlgiro + "        TGFGIR.IDENCOSME AS IDENCOSME, ";
				sqlgiro = sqlgiro + "        TGFGIR.IDENOTC AS IDENOTC, ";
				sqlgiro = sqlgiro + "        TGFGIR.IDENPORTARIA AS IDENPORTARIA, ";
				sqlgiro = sqlgiro + "        TGFGIR.LEADTIME AS LEADTIME, ";
				sqlgiro = sqlgiro + "        TGFGIR.LISTALPM AS LISTALPM, ";
				sqlgiro = sqlgiro + "        TGFGIR.LUCRO_1 AS LUCRO_1, ";
				sqlgiro = sqlgiro + "        TGFGIR.LUCRO_10 AS LUCRO_10, ";
				sqlgiro = sqlgiro + "        TGFGIR.LUCRO_11 AS LUCRO_11, ";
				sqlgiro = sqlgiro + "        TGFGIR.LUCRO_12 AS LUCRO_12, ";
				sqlgiro = sqlgiro + "        TGFGIR.LUCRO_2 AS LUCRO_2, ";
				sqlgiro = sqlgiro + "        TGFGIR.LUCRO_3 AS LUCRO_3, ";
				sqlgiro = sqlgiro + "        TGFGIR.LUCRO_4 AS LUCRO_4, ";
				sqlgiro = sqlgiro + "        TGFGIR.LUCRO_5 AS LUCRO_5, ";
				sqlgiro = sqlgiro + "        TGFGIR.LUCRO_6 AS LUCRO_6, ";
				sqlgiro = sqlgiro + "        TGFGIR.LUCRO_7 AS LUCRO_7, ";
				sqlgiro = sqlgiro + "        TGFGIR.LUCRO_8 AS LUCRO_8, ";
				sqlgiro = sqlgiro + "        TGFGIR.LUCRO_9 AS LUCRO_9, ";
				sqlgiro = sqlgiro + "        TGFGIR.MARCA AS MARCA, ";
				sqlgiro = sqlgiro + "        TGFGIR.MARKUP AS MARKUP, ";
				sqlgiro = sqlgiro + "        TGFGIR.NUMCOTACAO AS NUMCOTACAO, ";
				sqlgiro = sqlgiro + "        TGFGIR.NUNOTA AS NUNOTA, ";
				sqlgiro = sqlgiro + "        TGFGIR.ONEROSO AS ONEROSO, ";
				sqlgiro = sqlgiro + "        TGFGIR.ORDEMMEDIDA AS ORDEMMEDIDA, ";
				sqlgiro = sqlgiro + "        TGFGIR.PARTESTOQUE AS PARTESTOQUE, ";
				sqlgiro = sqlgiro + "        TGFGIR.PARTGASVARFAT_1 AS PARTGASVARFAT_1, ";
				sqlgiro = sqlgiro + "        TGFGIR.PARTGASVARFAT_10 AS PARTGASVARFAT_10, ";
				sqlgiro = sqlgiro + "        TGFGIR.PARTGASVARFAT_11 AS PARTGASVARFAT_11, ";
				sqlgiro = sqlgiro + "        TGFGIR.PARTGASVARFAT_12 AS PARTGASVARFAT_12, ";
				sqlgiro = sqlgiro + "        TGFGIR.PARTGASVARFAT_2 AS PARTGASVARFAT_2, ";
				sqlgiro = sqlgiro + "        TGFGIR.PARTGASVARFAT_3 AS PARTGASVARFAT_3, ";
				sqlgiro = sqlgiro + "        TGFGIR.PARTGASVARFAT_4 AS PARTGASVARFAT_4, ";
				sqlgiro = sqlgiro + "        TGFGIR.PARTGASVARFAT_5 AS PARTGASVARFAT_5, ";
				sqlgiro = sqlgiro + "        TGFGIR.PARTGASVARFAT_6 AS PARTGASVARFAT_6, ";
				sqlgiro = sqlgiro + "        TGFGIR.PARTGASVARFAT_7 AS PARTGASVARFAT_7, ";
				sqlgiro = sqlgiro + "        TGFGIR.PARTGASVARFAT_8 AS PARTGASVARFAT_8, ";
				sqlgiro = sqlgiro + "        TGFGIR.PARTGASVARFAT_9 AS PARTGASVARFAT_9, ";
				sqlgiro = sqlgiro + "        TGFGIR.PARTGASVAR_1 AS PARTGASVAR_1, ";
				sqlgiro = sqlgiro + "        TGFGIR.PARTGASVAR_10 AS PARTGASVAR_10, ";
				sqlgiro = sqlgiro + "        TGFGIR.PARTGASVAR_11 AS PARTGASVAR_11, ";
				sqlgiro = sqlgiro + "        TGFGIR.PARTGASVAR_12 AS PARTGASVAR_12, ";
				sqlgiro = sqlgiro + "        TGFGIR.PARTGASVAR_2 AS PARTGASVAR_2, ";
				sqlgiro = sqlgiro + "        TGFGIR.PARTGASVAR_3 AS PARTGASVAR_3, ";
				sqlgiro = sqlgiro + "        TGFGIR.PARTGASVAR_4 AS PARTGASVAR_4, ";
				sqlgiro = sqlgiro + "        TGFGIR.PARTGASVAR_5 AS PARTGASVAR_5, ";
				sqlgiro = sqlgiro + "        TGFGIR.PARTGASVAR_6 AS PARTGASVAR_6, ";
				sqlgiro = sqlgiro + "        TGFGIR.PARTGASVAR_7 AS PARTGASVAR_7, ";
				sqlgiro = sqlgiro + "        TGFGIR.PARTGASVAR_8 AS PARTGASVAR_8, ";
				sqlgiro = sqlgiro + "        TGFGIR.PARTGASVAR_9 AS PARTGASVAR_9, ";
				sqlgiro = sqlgiro + "        TGFGIR.PARTLUCRO_1 AS PARTLUCRO_1, ";
				sqlgiro = sqlgiro + "        TGFGIR.PARTLUCRO_10 AS PARTLUCRO_10, ";
				sqlgiro = sqlgiro + "        TGFGIR.PARTLUCRO_11 AS PARTLUCRO_11, ";
				sqlgiro = sqlgiro + "        TGFGIR.PARTLUCRO_12 AS PARTLUCRO_12, ";
				sqlgiro = sqlgiro + "        TGFGIR.PARTLUCRO_2 AS PARTLUCRO_2, ";
				sqlgiro = sqlgiro + "        TGFGIR.PARTLUCRO_3 AS PARTLUCRO_3, ";
				sqlgiro = sqlgiro + "        TGFGIR.PARTLUCRO_4 AS PARTLUCRO_4, ";
				sqlgiro = sqlgiro + "        TGFGIR.PARTLUCRO_5 AS PARTLUCRO_5, ";
				sqlgiro = sqlgiro + "        TGFGIR.PARTLUCRO_6 AS PARTLUCRO_6, ";
				sqlgiro = sqlgiro + "        TGFGIR.PARTLUCRO_7 AS PARTLUCRO_7, ";
				sqlgiro = sqlgiro + "        TGFGIR.PARTLUCRO_8 AS PARTLUCRO_8, ";
				sqlgiro = sqlgiro + "        TGFGIR.PARTLUCRO_9 AS PARTLUCRO_9, ";
				sqlgiro = sqlgiro + "        TGFGIR.PARTMARGCONTFAT_1 AS PARTMARGCONTFAT_1, ";
				sqlgiro = sqlgiro + "        TGFGIR.PARTMARGCONTFAT_10 AS PARTMARGCONTFAT_10, ";
				sqlgiro = sqlgiro + "        TGFGIR.PARTMARGCONTFAT_11 AS PARTMARGCONTFAT_11, ";
				sqlgiro = sqlgiro + "        TGFGIR.PARTMARGCONTFAT_12 AS PARTMARGCONTFAT_12, ";
				sqlgiro = sqlgiro + "        TGFGIR.PARTMARGCONTFAT_2 AS PARTMARGCONTFAT_2, ";
				sqlgiro = sqlgiro + "        TGFGIR.PARTMARGCONTFAT_3 AS PARTMARGCONTFAT_3, ";
				sqlgiro = sqlgiro + "        TGFGIR.PARTMARGCONTFAT_4 AS PARTMARGCONTFAT_4, ";
				sqlgiro = sqlgiro + "        TGFGIR.PARTMARGCONTFAT_5 AS PARTMARGCONTFAT_5, ";
				sqlgiro = sqlgiro + "        TGFGIR.PARTMARGCONTFAT_6 AS PARTMARGCONTFAT_6, ";
				sqlgiro = sqlgiro + "        TGFGIR.PARTMARGCONTFAT_7 AS PARTMARGCONTFAT_7, ";
				sqlgiro = sqlgiro + "        TGFGIR.PARTMARGCONTFAT_8 AS PARTMARGCONTFAT_8, ";
				sqlgiro = sqlgiro + "        TGFGIR.PARTMARGCONTFAT_9 AS PARTMARGCONTFAT_9, ";
				sqlgiro = sqlgiro + "        TGFGIR.PARTMARGCONT_1 AS PARTMARGCONT_1, ";
				sqlgiro = sqlgiro + "        TGFGIR.PARTMARGCONT_10 AS PARTMARGCONT_10, ";
				sqlgiro = sqlgiro + "        TGFGIR.PARTMARGCONT_11 AS PARTMARGCONT_11, ";
				sqlgiro = sqlgiro + "        TGFGIR.PARTMARGCONT_12 AS PARTMARGCONT_12, ";
				sqlgiro = sqlgiro + "        TGFGIR.PARTMARGCONT_2 AS PARTMARGCONT_2, ";
				sqlgiro = sqlgiro + "        TGFGIR.PARTMARGCONT_3 AS PARTMARGCONT_3, ";
				sqlgiro = sqlgiro + "        TGFGIR.PARTMARGCONT_4 AS PARTMARGCONT_4, ";
				sqlgiro = sqlgiro + "        TGFGIR.PARTMARGCONT_5 AS PARTMARGCONT_5, ";
				sqlgiro = sqlgiro + "        TGFGIR.PARTMARGCONT_6 AS PARTMARGCONT_6, ";
				sqlgiro = sqlgiro + "        TGFGIR.PARTMARGCONT_7 AS PARTMARGCONT_7, ";
				sqlgiro = sqlgiro + "        TGFGIR.PARTMARGCONT_8 AS PARTMARGCONT_8, ";
				sqlgiro = sqlgiro + "        TGFGIR.PARTMARGCONT_9 AS PARTMARGCONT_9, ";
				sqlgiro = sqlgiro + "        TGFGIR.PARTPESO_1 AS PARTPESO_1, ";
				sqlgiro = sqlgiro + "        TGFGIR.PARTPESO_10 AS PARTPESO_10, ";
				sqlgiro = sqlgiro + "        TGFGIR.PARTPESO_11 AS PARTPESO_11, ";
				sqlgiro = sqlgiro + "        TGFGIR.PARTPESO_12 AS PARTPESO_12, ";
				sqlgiro = sqlgiro + "        TGFGIR.PARTPESO_2 AS PARTPESO_2, ";
				sqlgiro = sqlgiro + "        TGFGIR.PARTPESO_3 AS PARTPESO_3, ";
				sqlgiro = sqlgiro + "        TGFGIR.PARTPESO_4 AS PARTPESO_4, ";
				sqlgiro = sqlgiro + "        TGFGIR.PARTPESO_5 AS PARTPESO_5, ";
				sqlgiro = sqlgiro + "        TGFGIR.PARTPESO_6 AS PARTPESO_6, ";
				sqlgiro = sqlgiro + "        TGFGIR.PARTPESO_7 AS PARTPESO_7, ";
				sqlgiro = sqlgiro + "        TGFGIR.PARTPESO_8 AS PARTPESO_8, ";
				sqlgiro = sqlgiro + "        TGFGIR.PARTPESO_9 AS PARTPESO_9, ";
				sqlgiro = sqlgiro + "        TGFGIR.PARTQTDE_1 AS PARTQTDE_1, ";
				sqlgiro = sqlgiro + "        TGFGIR.PARTQTDE_10 AS PARTQTDE_10, ";
				sqlgiro = sqlgiro + "        TGFGIR.PARTQTDE_11 AS PARTQTDE_11, ";
				sqlgiro = sqlgiro + "        TGFGIR.PARTQTDE_12 AS PARTQTDE_12, ";
				sqlgiro = sqlgiro + "        TGFGIR.PARTQTDE_2 AS PARTQTDE_2, ";
				sqlgiro = sqlgiro + "        TGFGIR.PARTQTDE_3 AS PARTQTDE_3, ";
				sqlgiro = sqlgiro + "        TGFGIR.PARTQTDE_4 AS PARTQTDE_4, ";
				sqlgiro = sqlgiro + "        TGFGIR.PARTQTDE_5 AS PARTQTDE_5, ";
				sqlgiro = sqlgiro + "        TGFGIR.PARTQTDE_6 AS PARTQTDE_6, ";
				sqlgiro = sqlgiro + "        TGFGIR.PARTQTDE_7 AS PARTQTDE_7, ";
				sqlgiro = sqlgiro + "        TGFGIR.PARTQTDE_8 AS PARTQTDE_8, ";
				sqlgiro = sqlgiro + "        TGFGIR.PARTQTDE_9 AS PARTQTDE_9, ";
				sqlgiro = sqlgiro + "        TGFGIR.PARTTOTPER_1 AS PARTTOTPER_1, ";
				sqlgiro = sqlgiro + "        TGFGIR.PARTTOTPER_10 AS PARTTOTPER_10, ";
				sqlgiro = sqlgiro + "        TGFGIR.PARTTOTPER_11 AS PARTTOTPER_11, ";
				sqlgiro = sqlgiro + "        TGFGIR.PARTTOTPER_12 AS PARTTOTPER_12, ";
				sqlgiro = sqlgiro + "        TGFGIR.PARTTOTPER_2 AS PARTTOTPER_2, ";
				sqlgiro = sqlgiro + "        TGFGIR.PARTTOTPER_3 AS PARTTOTPER_3, ";
				sqlgiro = sqlgiro + "        TGFGIR.PARTTOTPER_4 AS PARTTOTPER_4, ";
				sqlgiro = sqlgiro + "        TGFGIR.PARTTOTPER_5 AS PARTTOTPER_5, ";
				sqlgiro = sqlgiro + "        TGFGIR.PARTTOTPER_6 AS PARTTOTPER_6, ";
				sqlgiro = sqlgiro + "        TGFGIR.PARTTOTPER_7 AS PARTTOTPER_7, ";
				sqlgiro = sqlgiro + "        TGFGIR.PARTTOTPER_8 AS PARTTOTPER_8, ";
				sqlgiro = sqlgiro + "        TGFGIR.PARTTOTPER_9 AS PARTTOTPER_9, ";
				sqlgiro = sqlgiro + "        TGFGIR.PEDCPAPEND AS PEDCPAPEND, ";
				sqlgiro = sqlgiro + "        TGFGIR.PEDVDAPEND AS PEDVDAPEND, ";
				sqlgiro = sqlgiro + "        TGFGIR.PERCDESCFORNECEDOR AS PERCDESCFORNECEDOR, ";
				sqlgiro = sqlgiro + "        TGFGIR.PERLUCRO_1 AS PERLUCRO_1, ";
				sqlgiro = sqlgiro + "        TGFGIR.PERLUCRO_10 AS PERLUCRO_10, ";
				sqlgiro = sqlgiro + "        TGFGIR.PERLUCRO_11 AS PERLUCRO_11, ";
				sqlgiro = sqlgiro + "        TGFGIR.PERLUCRO_12 AS PERLUCRO_12, ";
				sqlgiro = sqlgiro + "        TGFGIR.PERLUCRO_2 AS PERLUCRO_2, ";
				sqlgiro = sqlgiro + "        TGFGIR.PERLUCRO_3 AS PERLUCRO_3, ";
				sqlgiro = sqlgiro + "        TGFGIR.PERLUCRO_4 AS PERLUCRO_4, ";
				sqlgiro = sqlgiro + "        TGFGIR.PERLUCRO_5 AS PERLUCRO_5, ";
				sqlgiro = sqlgiro + "        TGFGIR.PERLUCRO_6 AS PERLUCRO_6, ";
				sqlgiro = sqlgiro + "        TGFGIR.PERLUCRO_7 AS PERLUCRO_7, ";
				sqlgiro = sqlgiro + "        TGFGIR.PERLUCRO_8 AS PERLUCRO_8, ";
				sqlgiro = sqlgiro + "        TGFGIR.PERLUCRO_9 AS PERLUCRO_9, ";
				sqlgiro = sqlgiro + "        TGFGIR.PESO_1 AS PESO_1, ";
				sqlgiro = sqlgiro + "        TGFGIR.PESO_10 AS PESO_10, ";
				sqlgiro = sqlgiro + "        TGFGIR.PESO_11 AS PESO_11, ";
				sqlgiro = sqlgiro + "        TGFGIR.PESO_12 AS PESO_12, ";
				sqlgiro = sqlgiro + "        TGFGIR.PESO_2 AS PESO_2, ";
				sqlgiro = sqlgiro + "        TGFGIR.PESO_3 AS PESO_3, ";
				sqlgiro = sqlgiro + "        TGFGIR.PESO_4 AS PESO_4, ";
				sqlgiro = sqlgiro + "        TGFGIR.PESO_5 AS PESO_5, ";
				sqlgiro = sqlgiro + "        TGFGIR.PESO_6 AS PESO_6, ";
				sqlgiro = sqlgiro + "        TGFGIR.PESO_7 AS PESO_7, ";
				sqlgiro = sqlgiro + "        TGFGIR.PESO_8 AS PESO_8, ";
				sqlgiro = sqlgiro + "        TGFGIR.PESO_9 AS PESO_9, ";
				sqlgiro = sqlgiro + "        TGFGIR.PONTOPED AS PONTOPED, ";
				sqlgiro = sqlgiro + "        TGFGIR.POPTOTAL AS POPTOTAL, ";
				sqlgiro = sqlgiro + "        TGFGIR.POPULARIDADE_1 AS POPULARIDADE_1, ";
				sqlgiro = sqlgiro + "        TGFGIR.POPULARIDADE_10 AS POPULARIDADE_10, ";
				sqlgiro = sqlgiro + "        TGFGIR.POPULARIDADE_11 AS POPULARIDADE_11, ";
				sqlgiro = sqlgiro + "        TGFGIR.POPULARIDADE_12 AS POPULARIDADE_12, ";
				sqlgiro = sqlgiro + "        TGFGIR.POPULARIDADE_2 AS POPULARIDADE_2, ";
				sqlgiro = sqlgiro + "        TGFGIR.POPULARIDADE_3 AS POPULARIDADE_3, ";
				sqlgiro = sqlgiro + "        TGFGIR.POPULARIDADE_4 AS POPULARIDADE_4, ";
				sqlgiro = sqlgiro + "        TGFGIR.POPULARIDADE_5 AS POPULARIDADE_5, ";
				sqlgiro = sqlgiro + "        TGFGIR.POPULARIDADE_6 AS POPULARIDADE_6, ";
				sqlgiro = sqlgiro + "        TGFGIR.POPULARIDADE_7 AS POPULARIDADE_7, ";
				sqlgiro = sqlgiro + "        TGFGIR.POPULARIDADE_8 AS POPULARIDADE_8, ";
				sqlgiro = sqlgiro + "        TGFGIR.POPULARIDADE_9 AS POPULARIDADE_9, ";
				sqlgiro = sqlgiro + "        TGFGIR.PREVENTREGA AS PREVENTREGA, ";
				sqlgiro = sqlgiro + "        TGFGIR.PRODFALTA AS PRODFALTA, ";
				sqlgiro = sqlgiro + "        TGFGIR.QTDMAXIMA AS QTDMAXIMA, ";
				sqlgiro = sqlgiro + "        TGFGIR.QTDMEDIA AS QTDMEDIA, ";
				sqlgiro = sqlgiro + "        TGFGIR.QTDMINIMA AS QTDMINIMA, ";
				sqlgiro = sqlgiro + "        TGFGIR.QTDTOTAL AS QTDTOTAL, ";
				sqlgiro = sqlgiro + "        TGFGIR.QTDULTCOMPRA AS QTDULTCOMPRA, ";
				sqlgiro = sqlgiro + "        TGFGIR.REFERENCIA AS REFERENCIA, ";
				sqlgiro = sqlgiro + "        TGFGIR.REFFORN AS REFFORN, ";
				sqlgiro = sqlgiro + "        TGFGIR.REFMERCMED AS REFMERCMED, ";
				sqlgiro = sqlgiro + "        TGFGIR.STATUSMED AS STATUSMED, ";
				sqlgiro = sqlgiro + "        TGFGIR.SUGCOMPCUSTGER AS SUGCOMPCUSTGER, ";
				sqlgiro = sqlgiro + "        TGFGIR.SUGCOMPRA AS SUGCOMPRA, ";
				sqlgiro = sqlgiro + "        TGFGIR.SUGCOMPRAGIR AS SUGCOMPRAGIR, ";
				sqlgiro = sqlgiro + "        TGFGIR.SUGCPAGIRALTERADO AS SUGCPAGIRALTERADO, ";
				sqlgiro = sqlgiro + "        TGFGIR.TERMOLABIL AS TERMOLABIL, ";
				sqlgiro = sqlgiro + "        TGFGIR.ULTCOMPRA AS ULTCOMPRA, ";
				sqlgiro = sqlgiro + "        TGFGIR.ULTVENDA AS ULTVENDA, ";
				sqlgiro = sqlgiro + "        TGFGIR.UNPADRAO AS UNPADRAO, ";
				sqlgiro = sqlgiro + "        TGFGIR.VLRCREDICMS AS VLRCREDICMS, ";
				sqlgiro = sqlgiro + "        TGFGIR.VLRGASTOVAR_1 AS VLRGASTOVAR_1, ";
				sqlgiro = sqlgiro + "        TGFGIR.VLRGASTOVAR_10 AS VLRGASTOVAR_10, ";
				sqlgiro = sqlgiro + "        TGFGIR.VLRGASTOVAR_11 AS VLRGASTOVAR_11, ";
				sqlgiro = sqlgiro + "        TGFGIR.VLRGASTOVAR_12 AS VLRGASTOVAR_12, ";
				sqlgiro = sqlgiro + "        TGFGIR.VLRGASTOVAR_2 AS VLRGASTOVAR_2, ";
				sqlgiro = sqlgiro + "        TGFGIR.VLRGASTOVAR_3 AS VLRGASTOVAR_3, ";
				sqlgiro = sqlgiro + "        TGFGIR.VLRGASTOVAR_4 AS VLRGASTOVAR_4, ";
				sqlgiro = sqlgiro + "        TGFGIR.VLRGASTOVAR_5 AS VLRGASTOVAR_5, ";
				sqlgiro = sqlgiro + "        TGFGIR.VLRGASTOVAR_6 AS VLRGASTOVAR_6, ";
				sqlgiro = sqlgiro + "        TGFGIR.VLRGASTOVAR_7 AS VLRGASTOVAR_7, ";
				sqlgiro = sqlgiro + "        TGFGIR.VLRGASTOVAR_8 AS VLRGASTOVAR_8, ";
				sqlgiro = sqlgiro + "        TGFGIR.VLRGASTOVAR_9 AS VLRGASTOVAR_9, ";
				sqlgiro = sqlgiro + "        TGFGIR.VLRMARGCONT_1 AS VLRMARGCONT_1, ";
				sqlgiro = sqlgiro + "        TGFGIR.VLRMARGCONT_10 AS VLRMARGCONT_10, ";
				sqlgiro = sqlgiro + "        TGFGIR.VLRMARGCONT_11 AS VLRMARGCONT_11, ";
				sqlgiro = sqlgiro + "        TGFGIR.VLRMARGCONT_12 AS VLRMARGCONT_12, ";
				sqlgiro = sqlgiro + "        TGFGIR.VLRMARGCONT_2 AS VLRMARGCONT_2, ";
				sqlgiro = sqlgiro + "        TGFGIR.VLRMARGCONT_3 AS VLRMARGCONT_3, ";
				sqlgiro = sqlgiro + "        TGFGIR.VLRMARGCONT_4 AS VLRMARGCONT_4, ";
				sqlgiro = sqlgiro + "        TGFGIR.VLRMARGCONT_5 AS VLRMARGCONT_5, ";
				sqlgiro = sqlgiro + "        TGFGIR.VLRMARGCONT_6 AS VLRMARGCONT_6, ";
				sqlgiro = sqlgiro + "        TGFGIR.VLRMARGCONT_7 AS VLRMARGCONT_7, ";
				sqlgiro = sqlgiro + "        TGFGIR.VLRMARGCONT_8 AS VLRMARGCONT_8, ";
				sqlgiro = sqlgiro + "        TGFGIR.VLRMARGCONT_9 AS VLRMARGCONT_9, ";
				sqlgiro = sqlgiro + "        TGFGIR.VLRTABPRECO AS VLRTABPRECO, ";
				sqlgiro = sqlgiro + "        TGFGIR.VLRTOT_1 AS VLRTOT_1, ";
				sqlgiro = sqlgiro + "        TGFGIR.VLRTOT_10 AS VLRTOT_10, ";
				sqlgiro = sqlgiro + "        TGFGIR.VLRTOT_11 AS VLRTOT_11, ";
				sqlgiro = sqlgiro + "        TGFGIR.VLRTOT_12 AS VLRTOT_12, ";
				sqlgiro = sqlgiro + "        TGFGIR.VLRTOT_2 AS VLRTOT_2, ";
				sqlgiro = sqlgiro + "        TGFGIR.VLRTOT_3 AS VLRTOT_3, ";
				sqlgiro = sqlgiro + "        TGFGIR.VLRTOT_4 AS VLRTOT_4, ";
				sqlgiro = sqlgiro + "        TGFGIR.VLRTOT_5 AS VLRTOT_5, ";
				sqlgiro = sqlgiro + "        TGFGIR.VLRTOT_6 AS VLRTOT_6, ";
				sqlgiro = sqlgiro + "        TGFGIR.VLRTOT_7 AS VLRTOT_7, ";
				sqlgiro = sqlgiro + "        TGFGIR.VLRTOT_8 AS VLRTOT_8, ";
				sqlgiro = sqlgiro + "        TGFGIR.VLRTOT_9 AS VLRTOT_9, ";
				sqlgiro = sqlgiro + "        TGFGIR.VLRUNIT_1 AS VLRUNIT_1, ";
				sqlgiro = sqlgiro + "        TGFGIR.VLRUNIT_10 AS VLRUNIT_10, ";
				sqlgiro = sqlgiro + "        TGFGIR.VLRUNIT_11 AS VLRUNIT_11, ";
				sqlgiro = sqlgiro + "        TGFGIR.VLRUNIT_12 AS VLRUNIT_12, ";
				sqlgiro = sqlgiro + "        TGFGIR.VLRUNIT_2 AS VLRUNIT_2, ";
				sqlgiro = sqlgiro + "        TGFGIR.VLRUNIT_3 AS VLRUNIT_3, ";
				sqlgiro = sqlgiro + "        TGFGIR.VLRUNIT_4 AS VLRUNIT_4, ";
				sqlgiro = sqlgiro + "        TGFGIR.VLRUNIT_5 AS VLRUNIT_5, ";
				sqlgiro = sqlgiro + "        TGFGIR.VLRUNIT_6 AS VLRUNIT_6, ";
				sqlgiro = sqlgiro + "        TGFGIR.VLRUNIT_7 AS VLRUNIT_7, ";
				sqlgiro = sqlgiro + "        TGFGIR.VLRUNIT_8 AS VLRUNIT_8, ";
				sqlgiro = sqlgiro + "        TGFGIR.VLRUNIT_9 AS VLRUNIT_9, ";
				sqlgiro = sqlgiro + "        TGFGIR.VLRVENDA_1 AS VLRVENDA_1, ";
				sqlgiro = sqlgiro + "        TGFGIR.VLRVENDA_10 AS VLRVENDA_10, ";
				sqlgiro = sqlgiro + "        TGFGIR.VLRVENDA_11 AS VLRVENDA_11, ";
				sqlgiro = sqlgiro + "        TGFGIR.VLRVENDA_12 AS VLRVENDA_12, ";
				sqlgiro = sqlgiro + "        TGFGIR.VLRVENDA_2 AS VLRVENDA_2, ";
				sqlgiro = sqlgiro + "        TGFGIR.VLRVENDA_3 AS VLRVENDA_3, ";
				sqlgiro = sqlgiro + "        TGFGIR.VLRVENDA_4 AS VLRVENDA_4, ";
				sqlgiro = sqlgiro + "        TGFGIR.VLRVENDA_5 AS VLRVENDA_5, ";
				sqlgiro = sqlgiro + "        TGFGIR.VLRVENDA_6 AS VLRVENDA_6, ";
				sqlgiro = sqlgiro + "        TGFGIR.VLRVENDA_7 AS VLRVENDA_7, ";
				sqlgiro = sqlgiro + "        TGFGIR.VLRVENDA_8 AS VLRVENDA_8, ";
				sqlgiro = sqlgiro + "        TGFGIR.VLRVENDA_9 AS VLRVENDA_9, ";
				sqlgiro = sqlgiro + "        TGFGIR.VLRVENDIAUTIL_1 AS VLRVENDIAUTIL_1, ";
				sqlgiro = sqlgiro + "        TGFGIR.VLRVENDIAUTIL_10 AS VLRVENDIAUTIL_10, ";
				sqlgiro = sqlgiro + "        TGFGIR.VLRVENDIAUTIL_11 AS VLRVENDIAUTIL_11, ";
				sqlgiro = sqlgiro + "        TGFGIR.VLRVENDIAUTIL_12 AS VLRVENDIAUTIL_12, ";
				sqlgiro = sqlgiro + "        TGFGIR.VLRVENDIAUTIL_2 AS VLRVENDIAUTIL_2, ";
				sqlgiro = sqlgiro + "        TGFGIR.VLRVENDIAUTIL_3 AS VLRVENDIAUTIL_3, ";
				sqlgiro = sqlgiro + "        TGFGIR.VLRVENDIAUTIL_4 AS VLRVENDIAUTIL_4, ";
				sqlgiro = sqlgiro + "        TGFGIR.VLRVENDIAUTIL_5 AS VLRVENDIAUTIL_5, ";
				sqlgiro = sqlgiro + "        TGFGIR.VLRVENDIAUTIL_6 AS VLRVENDIAUTIL_6, ";
				sqlgiro = sqlgiro + "        TGFGIR.VLRVENDIAUTIL_7 AS VLRVENDIAUTIL_7, ";
				sqlgiro = sqlgiro + "        TGFGIR.VLRVENDIAUTIL_8 AS VLRVENDIAUTIL_8, ";
				sqlgiro = sqlgiro + "        TGFGIR.VLRVENDIAUTIL_9 AS VLRVENDIAUTIL_9, ";
				sqlgiro = sqlgiro + "        TGFGIR.WMSBLOQUEADO AS WMSBLOQUEADO, ";
				// The multiplier is looked up with the product, the supplier and a unit chosen by
				// UNPADRAO. CODVOL is used when UNPADRAO is null or 'N', and CODVOLCOMPRA when it
				// is 'S'. Any other UNPADRAO value matches no branch of the CASE, so the unit
				// argument is null.
				sqlgiro = sqlgiro + "        (SNK_MATGIR_GET_MULTCPA(TGFGIR.CODPROD, ";
				sqlgiro = sqlgiro + "                                TGFGIR.CODPARCFORN, ";
				sqlgiro = sqlgiro + "                                CASE WHEN NVL(TGFGIR.UNPADRAO, 'N') = 'N' THEN ";
				sqlgiro = sqlgiro + "                                   TGFGIR.CODVOL ";
				sqlgiro = sqlgiro + "                                  WHEN TGFGIR.UNPADRAO = 'S' THEN ";
				sqlgiro = sqlgiro + "                                   TGFGIR.CODVOLCOMPRA ";
				sqlgiro = sqlgiro + "                                END)) AS MULTIPCPA, ";
				// Same unit choice as the column above, here passing SUGCOMPRAGIR as the quantity.
				// The next column passes SUGCOMPRA instead.
				sqlgiro = sqlgiro + "        (SNK_MATGIR_GET_QTDTOTALMULTCPA(TGFGIR.CODPROD, ";
				sqlgiro = sqlgiro + "                                        TGFGIR.CODPARCFORN, ";
				sqlgiro = sqlgiro + "                                        TGFGIR.SUGCOMPRAGIR, ";
				sqlgiro = sqlgiro + "                                       CASE WHEN NVL(TGFGIR.UNPADRAO, 'N') = 'N' THEN  ";
				sqlgiro = sqlgiro + "                                           TGFGIR.CODVOL ";
				sqlgiro = sqlgiro + "                                          WHEN TGFGIR.UNPADRAO = 'S' THEN ";
				sqlgiro = sqlgiro + "                                           TGFGIR.CODVOLCOMPRA ";
				sqlgiro = sqlgiro + "                                        END)) AS SUGCOMPRAGIRMULTCPA, ";
				sqlgiro = sqlgiro + "         (SNK_MATGIR_GET_QTDTOTALMULTCPA(TGFGIR.CODPROD, ";
				sqlgiro = sqlgiro + "                                       TGFGIR.CODPARCFORN, ";
				sqlgiro = sqlgiro + "                                       TGFGIR.SUGCOMPRA, ";
				sqlgiro = sqlgiro + "                                       CASE WHEN NVL(TGFGIR.UNPADRAO, 'N') = 'N' THEN ";
				sqlgiro = sqlgiro + "                                          TGFGIR.CODVOL ";
				sqlgiro = sqlgiro + "                                          WHEN TGFGIR.UNPADRAO = 'S' THEN ";
				sqlgiro = sqlgiro + "                                          TGFGIR.CODVOLCOMPRA ";
				sqlgiro = sqlgiro + "                                        END)) AS SUGCOMPRAMULTCPA, ";
				sqlgiro = sqlgiro + "        GrupoProduto.DESCRGRUPOPROD AS DESCRGRUPOPROD, ";
				// NVL turns a null AD_CODVEND into 0. A group with no match through the left join
				// also gives 0, so CODVEND is read and inserted as 0 rather than as a null.
				sqlgiro = sqlgiro + "        nvl(GrupoProduto.AD_CODVEND,0) AS AD_CODVEND, ";
				sqlgiro = sqlgiro + "        LocalFinanceiroSaiDest.DESCRLOCAL AS l1_DESCRLOCAL, ";
				sqlgiro = sqlgiro + "        Parceiro.NOMEPARC AS l2_NOMEPARC, ";
				sqlgiro = sqlgiro + "        Produto.DECQTD AS l3_DECQTD, ";
				sqlgiro = sqlgiro + "        Produto.PERMCOMPPROD AS l3_PERMCOMPPROD, ";
				sqlgiro = sqlgiro + "        Produto.DESCRPROD AS DESCRPROD ";
				sqlgiro = sqlgiro + " FROM TGFGIR ";
				// The four left joins keep a turnover row even when its group, local, partner or
				// product has no match; the columns of that join are then null.
				sqlgiro = sqlgiro + "      left join (SELECT CODGRUPOPROD, DESCRGRUPOPROD, AD_CODVEND FROM TGFGRU) GrupoProduto ";
				sqlgiro = sqlgiro + "           ON (TGFGIR.CODGRUPOPROD = GrupoProduto.CODGRUPOPROD) ";
				sqlgiro = sqlgiro + "      left join (SELECT DESCRLOCAL, CODLOCAL FROM TGFLOC) LocalFinanceiroSaiDest ";
				sqlgiro = sqlgiro + "           ON (TGFGIR.CODLOCAL = LocalFinanceiroSaiDest.CODLOCAL) ";
				sqlgiro = sqlgiro + "      left join (SELECT NOMEPARC, CODPARC FROM TGFPAR) Parceiro ";
				sqlgiro = sqlgiro + "           ON (TGFGIR.CODPARCFORN = Parceiro.CODPARC) ";
				sqlgiro = sqlgiro + "      left join (SELECT PERMCOMPPROD, DESCRPROD,  DECQTD, CODPROD FROM TGFPRO) Produto ";
				// R0_Produto is joined by a comma and tied to TGFGIR.CODPROD in the WHERE clause,
				// so it works as an inner join. Only products present in TGFPRO with ATIVO = 'S'
				// are returned.
				sqlgiro = sqlgiro + "           ON (TGFGIR.CODPROD = Produto.CODPROD), TGFPRO R0_Produto ";
				// codEmp and codGrupoProd are written into the text as literals. A null one
				// becomes "= null", and the select then returns no rows for that selected row.
				sqlgiro = sqlgiro + " WHERE TGFGIR.CODEMP = " + codEmp + " ";
				// Only rows with a positive SUGCOMPRA qualify. A product whose only suggestion is
				// SUGCOMPRAGIR therefore never reaches the loop, even though the test further down
				// accepts a positive SUGCOMPRAGIR on its own.
				sqlgiro = sqlgiro + " AND   TGFGIR.SUGCOMPRA > 0 ";
				sqlgiro = sqlgiro + " AND   (((TGFGIR.CODPROD = R0_Produto.CODPROD)) ";
				// The report code is fixed. The group filter repeats the selected row's group, so
				// every returned row carries that group.
				sqlgiro = sqlgiro + " AND   ((((TGFGIR.CODREL = 905) ";
				sqlgiro = sqlgiro + " AND   (TGFGIR.CODGRUPOPROD = " + codGrupoProd + ")) ";
				sqlgiro = sqlgiro + " AND   (TGFGIR.CODPROD > 0)) ";
				sqlgiro = sqlgiro + " AND   (R0_Produto.ATIVO = 'S')) ";
				// Turnover rows already linked to a quotation number are left out.
				sqlgiro = sqlgiro + " AND   (TGFGIR.NUMCOTACAO IS NULL)) ";
				// The whole statement is printed to standard output once per selected row.
				System.out.println(" sqlNota "  + sqlgiro);

				queryGiro.nativeSelect(sqlgiro);
				// Runs once per qualifying product. Every lookup for the product is executed and
				// closed before next() moves on to the following row.
				while (queryGiro.next()){
					// The codes and stock figures are read as int. They are written into the
					// insert as those ints, and ESTMAX is compared as an int in the quantity test.
					int codProd, codVend, codGrupoProd2, estqMin, estqMax, estoque, codLocal;
					sugCompra = BigDecimal.ZERO;
					// These hold the last number read by each lookup. They feed only the duplicate
					// test of the message lists and are reset for every product.
					String numPedido = "";
					String numCotacao = "";
					String numRequisicao = "";
					codProd = queryGiro.getInt("CODPROD");
					codVend = queryGiro.getInt("AD_CODVEND");
					codGrupoProd2 = queryGiro.getInt("CODGRUPOPROD");
					estqMin = queryGiro.getInt("ESTMIN");
					estqMax = queryGiro.getInt("ESTMAX");
					estoque = queryGiro.getInt("ESTOQUE");
					codLocal = queryGiro.getInt("CODLOCAL");
					// Both values start from SUGCOMPRA. sugCompra stays fixed as the original
					// suggestion, while qtdeCompra is adjusted by the lookups below.
					qtdeCompra = queryGiro.getBigDecimal("SUGCOMPRA");
					sugCompra = queryGiro.getBigDecimal("SUGCOMPRA");
					sugCompraGiro = queryGiro.getBigDecimal("SUGCOMPRAGIR");
					String descrprod = queryGiro.getString("DESCRPROD").replace("'", "");
					String descrgrupoprod = queryGiro.getString("DESCRGRUPOPROD").replace("'", "");

					// Selects pending items of notes with tipmov 'O' in any status but 'L', for
					// this company and product. DISTINCT over product, quantity and note number
					// counts two items of one note with equal quantity only once. The braces are
					// placeholders filled by setParam below.
					String sqlPedido = " Select distinct ";
					sqlPedido = sqlPedido + "	            ite.codprod, ";
					sqlPedido = sqlPedido + "	            ite.qtdneg, ";
					sqlPedido = sqlPedido + "	            ite.nunota ";
					sqlPedido = sqlPedido + "	     From TGFCAB cab, ";
					sqlPedido = sqlPedido + "	          TGFITE ite, ";
					sqlPedido = sqlPedido + "	          TGFPRO pro ";
					sqlPedido = sqlPedido + "	    Where cab.tipmov = 'O' ";
					sqlPedido = sqlPedido + "	    and   cab.statusnota not in('L')";
					sqlPedido = sqlPedido + "	    and   ite.nunota = cab.nunota ";
					sqlPedido = sqlPedido + "	    and   ite.pendente = 'S' ";
					sqlPedido = sqlPedido + "	    and   pro.codprod = ite.codprod ";
					sqlPedido = sqlPedido + "	    and   ite.CODEMP = {CODEMP} ";
					sqlPedido = sqlPedido + "	    and   ite.CODPROD = {CODPROD} ";
					// Rows come newest NUNOTA first, so after the loop qtdePedido holds the
					// quantity of the last row read, which is the lowest NUNOTA. qtdeCompra is
					// then SUGCOMPRA minus every order quantity. Example: SUGCOMPRA 100 with orders
					// 20 (qty 30) and 15 (qty 10) gives qtdePedido 10 and qtdeCompra 60.
					sqlPedido = sqlPedido + "	    Order by 3 desc ";

					BigDecimal qtdePedido = BigDecimal.ZERO;
					QueryExecutor queryPedidoCompra = contexto.getQuery();
					// Parameters are bound on this executor only, so each lookup binds its own
					// CODEMP and CODPROD.
					queryPedidoCompra.setParam("CODEMP", codEmp);
					queryPedidoCompra.setParam("CODPROD", codProd);
					queryPedidoCompra.nativeSelect(sqlPedido);
					while (queryPedidoCompra.next()) {
						// Every order row is subtracted. Only the last row's quantity survives the
						// loop in qtdePedido, which is what the insert stores as PEDIDO.
						qtdePedido = queryPedidoCompra.getBigDecimal("QTDNEG");
						qtdeCompra = qtdeCompra.subtract(qtdePedido);
						numPedido = queryPedidoCompra.getString("NUNOTA");
						// Debug trace, printed once per order row.
						System.out.println(codProd + " - Sug Compra - " + sugCompra + " - Pedido " + qtdePedido + " Compra - " + qtdeCompra);
						// The test matches the whole number between separators, so a number
						// contained in a longer listed one is still added: 12 is added after
						// 4123. The messages are reset after each selected row, so only numbers
						// seen earlier for the same row are suppressed.
						if (!(msgPedido + ",").contains(", " + numPedido + ",")) {
							msgPedido = msgPedido + ", " + queryPedidoCompra.getInt("NUNOTA");
						}
					}
					queryPedidoCompra.close();

					// Only the last order row read decides this, after intValue truncates it. With
					// no rows qtdePedido is still 0 and qtdeCompra already equals sugCompra, so
					// nothing changes. If the last quantity is below one, for example 0.4 read
					// after an earlier 30, qtdeCompra goes back to sugCompra and the 30 is no
					// longer subtracted.
					if (qtdePedido.intValue() == 0) {
						qtdeCompra = sugCompra;
					}

					// Selects pending items of notes with tipmov 'C' in status 'A' or 'P' whose
					// entry date is within the last 30 days of the database clock, for this
					// company and product, highest note number first.
					String sqlNotaTransito = " Select distinct ";
					sqlNotaTransito = sqlNotaTransito + "	            ite.codprod, ";
					sqlNotaTransito = sqlNotaTransito + "	            ite.qtdneg, ";
					sqlNotaTransito = sqlNotaTransito + "	            ite.nunota ";
					sqlNotaTransito = sqlNotaTransito + "	     From TGFCAB cab, ";
					sqlNotaTransito = sqlNotaTransito + "	     TGFITE ite, ";
					sqlNotaTransito = sqlNotaTransito + "	     TGFPRO pro ";
					sqlNotaTransito = sqlNotaTransito + "	     Where cab.tipmov = 'C' ";
					sqlNotaTransito = sqlNotaTransito + "	     and   cab.statusnota in('A','P') ";
					sqlNotaTransito = sqlNotaTransito + "	     and   cab.dtentsai >= sysdate-30 ";
					sqlNotaTransito = sqlNotaTransito + "	     and   ite.nunota = cab.nunota ";
					sqlNotaTransito = sqlNotaTransito + "	     and   ite.pendente = 'S' ";
					sqlNotaTransito = sqlNotaTransito + "	     and   pro.codprod = ite.codprod ";
					sqlNotaTransito = sqlNotaTransito + "	     and   ite.CODEMP = {CODEMP} ";
					sqlNotaTransito = sqlNotaTransito + "	     and   ite.CODPROD = {CODPROD} ";
					sqlNotaTransito = sqlNotaTransito + "	     Order by 3 desc ";

					// Ends as the quantity of the last row read, which is the lowest note number
					// given the ordering. That single value is stored as NOTATRANSITO, while the
					// subtraction uses every row.
					BigDecimal qtdeNotaTransito = BigDecimal.ZERO;
					QueryExecutor queryNotaTransito = contexto.getQuery();
					queryNotaTransito.setParam("CODEMP", codEmp);
					queryNotaTransito.setParam("CODPROD", codProd);
					queryNotaTransito.nativeSelect(sqlNotaTransito);
					// Each in-transit quantity is subtracted from the quantity left after the
					// orders. numPedido is reused here to hold the transit note number.
					while (queryNotaTransito.next()) {
						qtdeNotaTransito = queryNotaTransito.getBigDecimal("QTDNEG");
						qtdeCompra = qtdeCompra.subtract(qtdeNotaTransito);
						numPedido = queryNotaTransito.getString("NUNOTA");
						if (!(msgEstoqueTransito + ",").contains(", " + numPedido + ",")) {
							msgEstoqueTransito = msgEstoqueTransito + ", " + queryNotaTransito.getInt("NUNOTA");
						}
					}
					// There is no reset step here, unlike the order lookup, so qtdeCompra can go
					// negative. For example, 100 minus transit quantities 70 and 50 gives -20,
					// which then fails the positive half of the quantity test.
					queryNotaTransito.close();

					// Selects quotation items of this company and product whose quotation
					// situation is 'A' or 'E'; no pending flag is checked. Ordering by the first
					// column sorts on codprod, which is the same in every row, so the database
					// decides the row order.
					String sqlCotacao = " Select distinct ";
					sqlCotacao = sqlCotacao + "	             ite.codprod, ";
					sqlCotacao = sqlCotacao + "	             ite.qtdcotada, ";
					sqlCotacao = sqlCotacao + "	             cot.numcotacao ";
					sqlCotacao = sqlCotacao + "	     From TGFCOT cot, ";
					sqlCotacao = sqlCotacao + "	          TGFITC ite ";
					sqlCotacao = sqlCotacao + "	    Where cot.situacao in('A','E') ";
					sqlCotacao = sqlCotacao + "	    and   ite.numcotacao = cot.numcotacao ";
					sqlCotacao = sqlCotacao + "	    and   cot.CODEMP = {CODEMP} ";
					sqlCotacao = sqlCotacao + "	    and   ite.CODPROD = {CODPROD} ";
					sqlCotacao = sqlCotacao + "	    Order by 1 desc ";

					// qtdeCotacao ends as the quantity of whichever row comes last and is stored
					// as COTACAO. totalCotacao adds up every row for the subtraction.
					BigDecimal qtdeCotacao = BigDecimal.ZERO;
					BigDecimal totalCotacao = BigDecimal.ZERO;
					QueryExecutor queryCotacaoCompra = contexto.getQuery();
					queryCotacaoCompra.setParam("CODEMP", codEmp);
					queryCotacaoCompra.setParam("CODPROD", codProd);
					// The query text is printed with its placeholders still unfilled.
					System.out.println(sqlCotacao);
					queryCotacaoCompra.nativeSelect(sqlCotacao);
					// Every quoted quantity is added to totalCotacao, which is then subtracted from
					// the running qtdeCompra, so the reduction accumulates: 100 with quotations of
					// 20 and 30 leaves 50.
					// qtdeCotacao keeps only the last row's quantity.
					while (queryCotacaoCompra.next()) {
						qtdeCotacao = queryCotacaoCompra.getBigDecimal("QTDCOTADA");
						totalCotacao = totalCotacao.add(qtdeCotacao);
						numCotacao = queryCotacaoCompra.getString("NUMCOTACAO");
						if (!(msgCotacao + ",").contains(", " + numCotacao + ",")) {
							msgCotacao = msgCotacao + ", " + queryCotacaoCompra.getInt("NUMCOTACAO");
						}
					}
					queryCotacaoCompra.close();

					// With no quotation rows the total stays zero and the running quantity is left
					// as it was.
					if (totalCotacao.signum() != 0) {
						qtdeCompra = qtdeCompra.subtract(totalCotacao);
					}
					// Trace of the quantity after quotations, truncated by intValue.
					System.out.println(" Cotacao" + " - Produto - " + codProd + " Compra - " + qtdeCompra.intValue() + " Estoque Min - " + estqMin + " Estoque Max - " + estqMax + " Estoque - " + estoque);

					// Selects pending items of operation type 2101 negotiated within the last 90
					// days for this company and product. It then removes, through MINUS, the same
					// items whose note is referenced as NUNOTAORIG by a quotation of that company
					// that holds the product, whatever that quotation's situation. MINUS also
					// drops duplicate rows, and the ORDER BY sorts the combined result.
					String sqlRequisicao = " Select distinct ";
					sqlRequisicao = sqlRequisicao + "	            ite.codprod, ";
					sqlRequisicao = sqlRequisicao + "	            ite.qtdneg, ";
					sqlRequisicao = sqlRequisicao + "	            ite.nunota ";
					sqlRequisicao = sqlRequisicao + " From TGFCAB cab, ";
					sqlRequisicao = sqlRequisicao + "	    TGFITE ite ";
					sqlRequisicao = sqlRequisicao + " Where cab.codtipoper = 2101 ";
					sqlRequisicao = sqlRequisicao + " and   cab.dtneg >= sysdate-90 ";
					sqlRequisicao = sqlRequisicao + " and   ite.nunota = cab.nunota ";
					sqlRequisicao = sqlRequisicao + " and   ite.codemp = {CODEMP} ";
					sqlRequisicao = sqlRequisicao + " and   ite.codprod = {CODPROD} ";
					sqlRequisicao = sqlRequisicao + " and   ite.pendente = 'S' ";
					sqlRequisicao = sqlRequisicao +	"	Minus ";
					sqlRequisicao = sqlRequisicao + "	Select distinct ";
					sqlRequisicao = sqlRequisicao + "	            ite.codprod, ";
					sqlRequisicao = sqlRequisicao + "	            ite.qtdneg, ";
					sqlRequisicao = sqlRequisicao + "	            ite.nunota ";
					sqlRequisicao = sqlRequisicao + " From TGFCAB cab, ";
					sqlRequisicao = sqlRequisicao + "	    TGFITE ite, ";
					sqlRequisicao = sqlRequisicao + "	    TGFCOT cot, ";
					sqlRequisicao = sqlRequisicao + "	    TGFITC itc ";
					sqlRequisicao = sqlRequisicao + " Where cab.codtipoper = 2101 ";
					sqlRequisicao = sqlRequisicao + " and   cab.dtneg >= sysdate-90 ";
					sqlRequisicao = sqlRequisicao + " and   ite.nunota = cab.nunota ";
					sqlRequisicao = sqlRequisicao + " and   ite.codemp = {CODEMP} ";
					sqlRequisicao = sqlRequisicao + " and   ite.codprod = {CODPROD} ";
					sqlRequisicao = sqlRequisicao + " and   ite.pendente = 'S' ";
					sqlRequisicao = sqlRequisicao + " and   cot.nunotaorig = ite.nunota ";
					sqlRequisicao = sqlRequisicao + " and   cot.codemp = ite.codemp ";
					sqlRequisicao = sqlRequisicao + " and   itc.numcotacao = cot.numcotacao ";
					sqlRequisicao = sqlRequisicao + " and   itc.codprod = ite.codprod ";
					sqlRequisicao = sqlRequisicao + " Order by 3 desc ";

					// As with quotations, qtdeRequisicao keeps only the last row's quantity for
					// the REQUISICAO column, while totalRequisicao adds every row. For example,
					// 100 left after quotations with requisition rows 15 and 5 leaves 80.
					BigDecimal qtdeRequisicao = BigDecimal.ZERO;
					BigDecimal totalRequisicao = BigDecimal.ZERO;
					QueryExecutor queryRequisicaoCompra = contexto.getQuery();
					queryRequisicaoCompra.setParam("CODEMP", codEmp);
					queryRequisicaoCompra.setParam("CODPROD", codProd);
					System.out.println(sqlRequisicao);
					queryRequisicaoCompra.nativeSelect(sqlRequisicao);
					while (queryRequisicaoCompra.next()) {
						qtdeRequisicao = queryRequisicaoCompra.getBigDecimal("QTDNEG");
						totalRequisicao = totalRequisicao.add(qtdeRequisicao);
						numRequisicao = queryRequisicaoCompra.getString("NUNOTA");
						if (!(msgRequisicao + ",").contains(", " + numRequisicao + ",")) {
							msgRequisicao = msgRequisicao + ", " + queryRequisicaoCompra.getInt("NUNOTA");
						}
					}
					queryRequisicaoCompra.close();

					// This is the last adjustment, so the value after it is what the test below
					// compares with ESTMAX.
					if (totalRequisicao.signum() != 0) {
						qtdeCompra = qtdeCompra.subtract(totalRequisicao);
					}
					// Trace of the final adjusted quantity, truncated by intValue.
					System.out.println(" Requisição" + " - Produto - " + codProd + " Compra - " + qtdeCompra.intValue() + " Estoque Min - " + estqMin + " Estoque Max - " + estqMax + " Estoque - " + estoque);

					// && binds before ||, so the block runs when 0 < qtdeCompra <= ESTMAX, or when
					// SUGCOMPRAGIR is positive, both after intValue truncation. For example,
					// qtdeCompra 150 with ESTMAX 100 is skipped when SUGCOMPRAGIR is 0 but entered
					// when it is 5. A qtdeCompra of 0.7 truncates to 0 and fails the first half.
					if (qtdeCompra.intValue() <= estqMax && qtdeCompra.intValue() > 0 || sugCompraGiro.intValue() > 0) {
						// Pegar Valor e Qtde
						String sqlMax = " Select max(cab.NUNOTA) AS MAXNUNOTA ";
						// The price source is the highest note number of tipmov 'C' that holds
						// this product. No company filter is applied, so that note may belong to
						// any company.
						sqlMax = sqlMax + "	      From TGFCAB cab, ";
						sqlMax = sqlMax + "	           TGFITE ite ";
						sqlMax = sqlMax + "	      Where cab.tipmov = 'C' ";
						sqlMax = sqlMax + "	      and   ite.NUNOTA = cab.NUNOTA ";
						sqlMax = sqlMax + "	      and   ite.CODPROD = {CODPROD} ";
						// Stays 0 unless the aggregate row yields a note number. A value of 0
						// skips the price lookup, leaving the unit price and total at zero.
						int maxNuNota = 0;
						BigDecimal valorUnit = BigDecimal.ZERO;
						BigDecimal valorTotal = BigDecimal.ZERO;

						// Only CODPROD is bound, because the query text has no other placeholder.
						QueryExecutor queryMaxNunota = contexto.getQuery();
						queryMaxNunota.setParam("CODPROD", codProd);
						queryMaxNunota.nativeSelect(sqlMax);
						// MAX without GROUP BY returns exactly one row, so this loop body runs
						// once.
						while (queryMaxNunota.next()) {
							maxNuNota = queryMaxNunota.getInt("MAXNUNOTA");
						}
						queryMaxNunota.close();

						// The query's total multiplies SUGCOMPRA by the unit price rounded to six
						// decimals, and is replaced before the insert by the final qtdeCompra times
						// that price. For example, SUGCOMPRA 12 at 2.5 gives
						// 30. SUGCOMPRA is written into the SQL text as its BigDecimal string.
						String sqlPreco = " Select round(ite.VLRUNIT,6) as VLRUNIT,";
						sqlPreco = sqlPreco + "	    (" + sugCompra + " * round(ite.VLRUNIT,6)) as TOTAL ";
						sqlPreco = sqlPreco + "	   From TGFITE ite ";
						sqlPreco = sqlPreco + "	   Where ite.NUNOTA = {NUNOTA} ";
						sqlPreco = sqlPreco + "	   and   ite.CODPROD = {CODPROD} ";

						// Skipped when no purchase note was found; the insert then carries a zero
						// unit price and a zero total.
						if (maxNuNota > 0) {
							QueryExecutor queryPrecoCompra = contexto.getQuery();
							queryPrecoCompra.setParam("NUNOTA", maxNuNota);
							queryPrecoCompra.setParam("CODPROD", codProd);
							queryPrecoCompra.nativeSelect(sqlPreco);
							// If the product appears on several items of that note, the values of
							// the last item read are kept.
							while (queryPrecoCompra.next()) {
								valorUnit = queryPrecoCompra.getBigDecimal("VLRUNIT");
								valorTotal = queryPrecoCompra.getBigDecimal("TOTAL");
							}
							queryPrecoCompra.close();
						}

						if (sugCompraGiro.intValue() > 0 || qtdeCompra.intValue() > 0) {
							// A positive SUGCOMPRAGIR replaces the adjusted quantity outright, so
							// orders, transit notes, quotations and requisitions have no effect on
							// what is inserted. SUGCOMPRAGIR 8 with qtdeCompra 40, or even 150
							// above ESTMAX, inserts 8.
							if (sugCompraGiro.intValue() > 0){
								qtdeCompra = sugCompraGiro;
							}
							// The total is recomputed from the final quantity and the unit price:
							// 8 at 2.5 gives 20. When no price was found the total is 0.
							valorTotal = qtdeCompra.multiply(valorUnit);

							// A row is inserted only when the integer part of the final quantity
							// is positive, and each insert costs one counter increment below.
							if (qtdeCompra.intValue() > 0) {
								// The counter row for AD_GIROESTOQUE in TGFNUM is incremented
								// first and then read back, so each insert takes the value after
								// its own increment. Reading before the update would hand out the
								// previous ID again.
								String sql = "UPDATE TGFNUM SET ULTCOD = ULTCOD + 1  WHERE ARQUIVO = 'AD_GIROESTOQUE'";
								QueryExecutor queryUpdSeq = contexto.getQuery();
								queryUpdSeq.update(sql);
								queryUpdSeq.close();

								// Filled from getInt of the single row returned by the MAX select.
								Integer idSeq = null;
								QueryExecutor queryNum = contexto.getQuery();
								queryNum.nativeSelect(" SELECT MAX(ULTCOD) AS ID FROM TGFNUM WHERE ARQUIVO = 'AD_GIROESTOQUE' ");
								while (queryNum.next()) {
									idSeq = queryNum.getInt("ID");
								}
								queryNum.close();

								// A new executor is used for each insert and closed right after
								// the update.
								QueryExecutor queryInsertGiro = contexto.getQuery();
								// Every value is written as a literal. SUGCOMPRA receives the
								// final qtdeCompra, not the original suggestion. PEDIDO,
								// NOTATRANSITO, REQUISICAO and COTACAO receive the last quantity
								// read by each lookup, not totals or note numbers. DATACRIACAO
								// takes the database time.
								String sqlInsertGiro = " insert into AD_GIROESTOQUE(ID, CODEMP, CODUSU, DATACRIACAO, CODVEND, CODGRUPOPROD, CODPROD, CODLOCAL, SUGCOMPRA, VLRUNIT, VLRTOTALITEM, ESTQMIN, ESTQMAX, ESTOQUE, PEDIDO, NOTATRANSITO, REQUISICAO, COTACAO) ";
								sqlInsertGiro = sqlInsertGiro +
									"                   values(" + idSeq + ",   " + codEmp + ", " + codUsu + ", sysdate, " + codVend + ", " + codGrupoProd2 + ", " + codProd + ", " + codLocal + ", " + qtdeCompra + ", " +
									valorUnit + ", " + valorTotal + ", " + estqMin + ", " + estqMax + ", " + estoque + ", " + qtdePedido + ", " + qtdeNotaTransito + ", " + qtdeRequisicao + ", " + qtdeCotacao + ")  ";
								// The full insert is printed before it runs.
								System.out.println(sqlInsertGiro);
								queryInsertGiro.update(sqlInsertGiro);
								queryInsertGiro.close();
							}
						}
					}
				}
				// The four messages are reset after each selected row, so each block lists only
				// the numbers of that row. Each prefix is closed with "]" here.
				mensagem.append(msgPedido + "] " + msgCotacao + "] " + msgRequisicao + "] " + msgEstoqueTransito + "] ");
				msgPedido = "Pedido[" + "Núm. Único";
				msgCotacao = "Cotação[" + "Cotação Núm.";
				msgRequisicao =   " Requisição[" + "Núm. Único";
				msgEstoqueTransito = "EstoqueTransito[" + "Núm. Único";
			}
		}catch(Exception e){
			// The exception is printed and rethrown, so the action ends with the error instead of
			// returning normally.
			queryGiro.close();
			// The stack trace is printed before the exception is passed on unchanged to the
			// caller.
			e.printStackTrace();
			throw e;
		}finally{
			// Runs on every exit, so after a failure close is called on queryGiro a second time,
			// after the one in the catch.
			queryGiro.close();
			// Set in finally, so a message is set on both success and failure. After a failure it
			// lacks the block of the selected row that was being processed.
			contexto.setMensagemRetorno(mensagem.toString());
		}
	}
}
