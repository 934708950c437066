/*
 * For each selected row, reads its contract keys (NUMCONTRATO, CODPEVENT, CODCLAS, CODCLASLOT) and
 * selects the matching items from VW_ITENS_CONTR_INCLUIR_TBM. Each item is saved into the order
 * note through SkwServicoCompras.saveItensNota. The returned sequence is then linked, via
 * saveCompraVendaVariosPedido, to every item of the related note with the same product, and
 * written into ITESEQ on the AD_TCSCONCLASLOT rows that are still empty. The first exception stops
 * all further rows, and its message is returned to the user instead of being thrown.
 */
package br.com.meldaria.acoestbm.extensions;

import br.com.meldaria.acoestbm.services.SkwServicoCompras;
import br.com.meldaria.extensions.actionbutton.AcaoRotinaJava;
import br.com.meldaria.extensions.actionbutton.ContextoAcao;
import br.com.meldaria.extensions.actionbutton.QueryExecutor;
import br.com.meldaria.extensions.actionbutton.Registro;

import java.math.BigDecimal;

public class AcaoCarregarPedidoCompraContrato implements AcaoRotinaJava {

	/**
	 * Recreated on every doAction call so that it works against the current action context.
	 */
	private SkwServicoCompras skwServicoCompras;
	public void doAction(final ContextoAcao contexto) throws Exception {
	    skwServicoCompras = new SkwServicoCompras(contexto);
		contexto.getUsuarioLogado().toString();
		StringBuffer mensagem  		  = new StringBuffer();
		// Both executors are shared by all rows and items; each pass rebinds the parameters before
		// selecting, and the finally block closes them.
		QueryExecutor queryNota       = contexto.getQuery();
		QueryExecutor queryNotaItemRelacionada       = contexto.getQuery();
	
		try {
			
			Registro [] linhas = contexto.getLinhas();
			for (Registro registro : linhas) {
				try {
					
					// A field that is not a BigDecimal fails this cast, and that ends the whole
					// action through the catch blocks.
					BigDecimal numContrato = (BigDecimal) registro.getCampo("NUMCONTRATO");
					BigDecimal codPevent = (BigDecimal) registro.getCampo("CODPEVENT");
					BigDecimal codClass = (BigDecimal) registro.getCampo("CODCLAS");
					BigDecimal codClassLot = (BigDecimal) registro.getCampo("CODCLASLOT");
					String sqlNota = " \tSELECT \tcodemp, NOTA_RELACIONADA, QTD_VOLUMES, NOTA_PEDIDO, ";
						   sqlNota += "\t\t\t\tLOTE, codprod, QTD, CODLOCALORIG, VALOR_UNITARIO, VALOR_TOTAL ";
						   sqlNota += "\t\t  FROM VW_ITENS_CONTR_INCLUIR_TBM ";
						   sqlNota += "\t\t WHERE NUMCONTRATO = {NUMCONTRATO} ";
						   sqlNota += "\t\t   AND CODPEVENT = {CODPEVENT} ";
						   sqlNota += "\t\t   AND CODCLAS = {CODCLAS} ";
						   sqlNota += "\t\t   AND CODCLASLOT = {CODCLASLOT} ";
					queryNota.setParam("NUMCONTRATO", numContrato);
					queryNota.setParam("CODPEVENT", codPevent);
					queryNota.setParam("CODCLAS", codClass);
					queryNota.setParam("CODCLASLOT", codClassLot);
					queryNota.nativeSelect(sqlNota);
					while(queryNota.next()) {
						int codEmp = queryNota.getInt("codemp");
						int notaRelacionada = queryNota.getInt("NOTA_RELACIONADA");
						int notaPedido = queryNota.getInt("NOTA_PEDIDO");
						int qtdVolumes = queryNota.getInt("QTD_VOLUMES");
						String lote = queryNota.getString("LOTE");
						int codprod = queryNota.getInt("codprod");
						int codLocalOrig = queryNota.getInt("CODLOCALORIG");
						BigDecimal qtdNeg = queryNota.getBigDecimal("QTD");
						BigDecimal valorUnitario = queryNota.getBigDecimal("VALOR_UNITARIO");
						BigDecimal valorTotal = queryNota.getBigDecimal("VALOR_TOTAL");
						
						
						// The returned sequence is a String and is concatenated as-is into the
						// ITESEQ update below.
						String sequenciaInserida = skwServicoCompras.saveItensNota(codEmp, notaPedido, codprod, qtdNeg, valorUnitario, valorTotal, qtdVolumes, codLocalOrig, lote);
						
						// Matching is by product only, so if the related note has two lines of the
						// same product, both get linked to the new item.
						String sqlNotaRelacionada = " \tSELECT \tsequencia ";
						   		sqlNotaRelacionada += "\t  \t\tFROM  \tTGFITE i, TGFCAB c ";
						   		sqlNotaRelacionada += "\t \t\tWHERE \tc.nunota = i.nunota ";
						   		sqlNotaRelacionada += "\t   \t\t\tAND c.nunota = {nunota} ";
						   		sqlNotaRelacionada += "\t   \t\t\tAND i.codprod = {codprod} ";
						
						queryNotaItemRelacionada.setParam("codprod", codprod);
						queryNotaItemRelacionada.setParam("nunota", notaRelacionada);
						queryNotaItemRelacionada.nativeSelect(sqlNotaRelacionada);
						while(queryNotaItemRelacionada.next()) {
							int sequenciaRelacionada = queryNotaItemRelacionada.getInt("SEQUENCIA");
							skwServicoCompras.saveCompraVendaVariosPedido(notaPedido, sequenciaInserida, qtdNeg, notaRelacionada, sequenciaRelacionada);
						}
						
						// A fresh executor for each item, closed right after its single update.
						QueryExecutor queryUpdLot = contexto.getQuery();
						queryUpdLot.setParam("NUMCONTRATO", numContrato);
						queryUpdLot.setParam("CODPEVENT", codPevent);
						queryUpdLot.setParam("CODCLAS", codClass);
						queryUpdLot.setParam("CODCLASLOT", codClassLot);
						// Because of ITESEQ IS NULL, the first item of a key stamps every empty
						// lot row, and later items for the same key update nothing.
						queryUpdLot.update(" UPDATE AD_TCSCONCLASLOT SET ITESEQ = " + sequenciaInserida + " WHERE NUMCONTRATO = {NUMCONTRATO} AND CODPEVENT = {CODPEVENT} AND CODCLASLOT = {CODCLASLOT} AND CODCLAS = {CODCLAS} AND ITESEQ IS NULL");
						queryUpdLot.close();
					}
				} catch (Exception e) {
					e.printStackTrace();
					// Only the message is kept, which the outer catch turns into the returned
					// text, so the remaining rows are skipped.
					throw new Exception(e.getMessage()); 
				}
			}
			mensagem.append("Itens associados com sucesso! ");
		} catch (Exception e) {
			queryNota.close();
			queryNotaItemRelacionada.close();
			mensagem.append(e.getMessage());
		} finally {
			// Runs on success or failure, so the user always gets either the success text or the
			// error message.
			contexto.setMensagemRetorno(mensagem.toString());
			queryNota.close();
			queryNotaItemRelacionada.close();
		}
	}
}
