/*
 * Moves stock from one company to another by generating a pair of linked invoices for each
 * selected note. For each row, doAction checks the source note's operation type and company and
 * requires a checked package movement for every item with a non-null controle. It then creates and
 * confirms an exit note for company 6 and checks that its status is "A". Next it creates and
 * confirms an entry note for company 7 that carries the exit note's number and key, and finally
 * records two new movement rows per package through inserirMovimentoAvo. The created note numbers
 * and their confirmation flags live outside the try, so the catch can cancel or delete whatever
 * the failing row had produced.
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
import java.math.RoundingMode;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;

public class AcaoTransferirEstoqueDeFabricaParaLojaFortaleza_Old implements AcaoRotinaJava {

	/**
	 * Both service fields are reassigned from the current context at the start of every doAction
	 * call, so each run uses services bound to its own context.
	 */
	private SkwServicoCompras skwServicoCompras;
	private SkwServicoProducao skwServicoProducao;

	@Override
	public void doAction(ContextoAcao contexto) throws Exception {

		skwServicoProducao = new SkwServicoProducao(contexto);
		skwServicoCompras = new SkwServicoCompras(contexto);
		
		StringBuffer mensagem = new StringBuffer();
		
		// Each query gets its own executor because several run inside another's loop (the package
		// query runs while the item cursor is open), and sharing one executor would replace the
		// outer result set.
		QueryExecutor queryNota = contexto.getQuery();
		QueryExecutor queryTipoNegociacao = contexto.getQuery();
		QueryExecutor queryItensSaida = contexto.getQuery();
		QueryExecutor queryItensEntrada = contexto.getQuery();
		QueryExecutor queryNotaSaidaFabricaParaLoja = contexto.getQuery();
		QueryExecutor queryNotaItemAvo = contexto.getQuery();
		QueryExecutor queryNotaParaExcluir = contexto.getQuery();
		// These notes are declared outside the try so the rollback in the catch can see them.
		// mensagemColeta is never reset, so it collects the note numbers of every processed row.
		String mensagemColeta = ""; 
		String nuNotaRetSaidaIndustriaParaLoja = "";
		boolean nuNotaRetSaidaIndustriaParaLojaConfirmada = false;
		String nuNotaRetEntradaFilatiFortalezaDeFilatiIndustria = "";
		boolean nuNotaEntradaLojaConfirmada = false;
		// The logged user is stored as text and later written into each new package movement row.
		String usuLogado = contexto.getUsuarioLogado().toString();

		try {
			Registro[] linhas = contexto.getLinhas();
			
			for (Registro registro : linhas) {
				// Cleared for each row, so a failure rolls back only the notes of the row that
				// failed. Notes confirmed for earlier rows are left in place.
				nuNotaRetSaidaIndustriaParaLoja = "";
				nuNotaRetSaidaIndustriaParaLojaConfirmada = false;
				nuNotaRetEntradaFilatiFortalezaDeFilatiIndustria = "";
				nuNotaEntradaLojaConfirmada = false;
				try {
					// Fixed parameters for the exit note (company 6, movement "V") and the entry
					// note (company 7, movement "C"). The empty dh fields are filled from the
					// payment-type query below.
					int codEmpSaida =  6;
					String tipoMovimentoSaida = "V";
					String codParcSaida = "470";
					String codTipoOperSaida = "740";
					String codTipoVendaSaida = "336";
					String dhTipoVendaSaida = "";
					String codCencusSaida = "10408";
					String codNatSaida = "10101003";
					String dhTipOperSaida = "";
					String serieNotaSaida = "2";
	
					int codEmpEntrada =  7;
					String tipoMovimentoEntrada = "C";
					String codParcEntrada = "4";
					String codTipoOperEntrada = "339";
					String codTipoVendaEntrada = "136";
					String dhTipoVendaEntrada = "";
					String codCencusEntrada = "10408";
					String codNatEntrada = "10101003";
					String dhTipOperEntrada = "";
					String serieNotaEntrada = "2";
					
					// Rebuilt for each row. Every entry holds the package id, its location, its
					// address and its current movement sequence, in that order.
					List<Object[]> listApontamentoVolumesAssociados = new ArrayList<Object[]>();
					
					SimpleDateFormat formatter2 = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss");
					// Passed as the destination partner of both new notes.
					String codParcDestRet = "0";
					
					BigDecimal nuNota = (BigDecimal) registro.getCampo("NUNOTA");
					String sqlNota = " \tSELECT \tc.nunota, c.codtipoper, c.codtipvenda, codemp, "; 
						   sqlNota += "\t\t\t\tNVL(c.qtdvol,0) qtdvol, NVL(c.peso,0) pesoLiquido, ";
						   sqlNota += "\t\t\t\tNVL(c.pesobruto,0) pesoBruto, statusnfe ";
						   sqlNota += "\t\t  FROM TGFCAB c ";
						   sqlNota += "\t\t WHERE c.nunota = {NUNOTA} ";
					// Volume count and both weights come from this source header and are copied
					// unchanged into both new note headers.
					queryNota.setParam("NUNOTA", nuNota);
					queryNota.nativeSelect(sqlNota);
					
					while (queryNota.next()) {
						int codEmp = queryNota.getInt("codemp");
						int codTipOper = queryNota.getInt("codtipoper");
						int codTipVenda = queryNota.getInt("codtipvenda");
						BigDecimal qtdVol = queryNota.getBigDecimal("qtdvol");
						BigDecimal pesoLiquido = queryNota.getBigDecimal("pesoLiquido");
						BigDecimal pesoBruto = queryNota.getBigDecimal("pesoBruto");
						
						// Reports an error when the operation type is neither 614 nor 740. The
						// non-short-circuit & gives the same result here because both sides are
						// plain comparisons.
						if ((!"614".equals(String.valueOf(codTipOper)) & !"740".equals(String.valueOf(codTipOper)))) {
							contexto.mostraErro("Só é possível realizar a transferência para as TOP 614 e 740 ");
						}
						
						// Same pattern: only companies 6 and 7 pass this check.
						if (!"7".equals(String.valueOf(codEmp)) & (!"6".equals(String.valueOf(codEmp)))) {
							contexto.mostraErro("Só é possível realizar a transferência de pedidos da empresa Filati Loja Fortaleza ");
						}						
						
						// Returns the latest change date of the entry and exit operation types and
						// of both fixed payment types. The header call needs these dates. It also
						// returns 'S' in standard when TGFPPG has any row for the source note's
						// payment type under CODEMP 500.
						String sqlTipoNegociacao = " SELECT codtipvenda, ";
							   sqlTipoNegociacao += "    \t\t\t(\tSELECT MAX(DHALTER) DHALTER ";
							   sqlTipoNegociacao += "       \t\t\tFROM tgftop ";
							   sqlTipoNegociacao += "      \t\t\tWHERE tgftop.codtipoper = {CODTOPENTRADA}) dhAlterTopEntrada, ";
							   sqlTipoNegociacao += "    \t\t\t(\tSELECT MAX(DHALTER) DHALTER ";
							   sqlTipoNegociacao += "       \t\t\tFROM tgftop ";
							   sqlTipoNegociacao += "      \t\t\tWHERE tgftop.codtipoper = {CODTOPSAIDA}) dhAlterTopSaida, ";
							   sqlTipoNegociacao += "    \t\t\t(\tSELECT MAX(dhalter) DHALTER ";
							   sqlTipoNegociacao += "       \t\t\tFROM tgftpv tpv ";
							   sqlTipoNegociacao += "      \t\t\tWHERE tpv.codtipvenda = {CODTIPVENDASAIDA}) dhAlterTipVendaSaida, ";
							   sqlTipoNegociacao += "    \t\t\t(\tSELECT MAX(dhalter) DHALTER ";
							   sqlTipoNegociacao += "      \t\t\tFROM tgftpv tpv ";
							   sqlTipoNegociacao += "      \t\t\tWHERE tpv.codtipvenda = {CODTIPVENDAENTRADA}) dhAlterTipVendaEntrada, ";
							   sqlTipoNegociacao += "    \t\t\tNVL((\tSELECT 'S' ";
							   sqlTipoNegociacao += "          \t\t\tFROM TGFPPG p ";
							   sqlTipoNegociacao += "         \t\t\t\tWHERE p.codtipvenda = t.codtipvenda ";
							   sqlTipoNegociacao += "           \t\t\t\tAND CODEMP = 500 ";
							   sqlTipoNegociacao += "           \t\t\t\tAND rownum = 1), ";
							   sqlTipoNegociacao += "        \t\t\t'N') standard ";
							   sqlTipoNegociacao += "  \t\tFROM (\tSELECT \tcodtipvenda, MAX(DHALTER) dhalter ";
							   sqlTipoNegociacao += "       \t\t\tFROM \tTgftpv ";	
							   sqlTipoNegociacao += "      \t\t\tGROUP BY codtipvenda) T ";
							   sqlTipoNegociacao += " \t\t  WHERE codtipvenda = {CODTIPVENDA}  ";
							   
							   queryTipoNegociacao.setParam("CODTIPVENDA", codTipVenda);
							   queryTipoNegociacao.setParam("CODTOPENTRADA", codTipoOperEntrada);
							   queryTipoNegociacao.setParam("CODTOPSAIDA", codTipoOperSaida);
							   queryTipoNegociacao.setParam("CODTIPVENDAENTRADA", codTipoVendaEntrada);
							   queryTipoNegociacao.setParam("CODTIPVENDASAIDA", codTipoVendaSaida);
							   queryTipoNegociacao.nativeSelect(sqlTipoNegociacao);
	
							   boolean possuiStandard = false;
							   // When several rows come back, the last one wins. When none come
							   // back, the four dates stay empty and possuiStandard stays false,
							   // so the 0.97 factor is used.
							   while (queryTipoNegociacao.next()) {
								   possuiStandard = "S".equals(queryTipoNegociacao.getString("standard"));
								   
								   dhTipOperEntrada = formatter2.format(queryTipoNegociacao.getDate("dhAlterTopEntrada"));
								   dhTipOperSaida = formatter2.format(queryTipoNegociacao.getDate("dhAlterTopSaida"));
								   dhTipoVendaEntrada = formatter2.format(queryTipoNegociacao.getDate("dhAlterTipVendaEntrada"));
								   dhTipoVendaSaida = formatter2.format(queryTipoNegociacao.getDate("dhAlterTipVendaSaida"));
										
							   }
							   
							   BigDecimal percDescontoValorUnitario = new BigDecimal("0.97");
							   // Price factor for both new notes: 0.97 by default, 0.50 when the
							   // payment type has a standard condition. Example: vlrunit 10.35 ×
							   // 0.97 = 10.0395 goes out cut down to 10.03; for qtdneg 3 the exit
							   // total is 30.09.
							   if (possuiStandard) {
								   percDescontoValorUnitario = new BigDecimal("0.50");
							   }
						
					
						// VLRUNITALT folds the per-unit share of substitution tax and IPI into the
						// unit price. Example: vlrunit 10.00, VLRSUBST 3.00, VLRIPI 1.50 and
						// QTDNEG 3 give 10 + 1 + 0.5 = 11.50.
						String sqlItens = " SELECT c.nunota, c.codemp, i.sequencia, i.codprod, nvl(i.controle,'0') as controle, i.QTDVOL, i.qtdneg, i.vlrunit, c.tipmov, c.codtipoper, NVL(i.AD_QTDVOLPARACOLETAR,0) QTDVOLPARACOLETAR, i.codlocalorig, ROUND((i.vlrunit + (i.VLRSUBST/i.QTDNEG) + (i.VLRIPI/i.QTDNEG) ),2) VLRUNITALT ";
							  sqlItens += "\t\t  FROM TGFCAB c, TGFITE i  ";
							  sqlItens += "\t\t WHERE c.nunota = i.nunota ";							  
							  sqlItens += "\t\t   AND i.controle IS NOT NULL ";
							  // The note number is written into the SQL text rather than bound, so
							  // the same string can also run through plain JDBC further down
							  // without parameters.
							  sqlItens += "\t\t   AND c.nunota = " + nuNota;
						queryItensSaida.nativeSelect(sqlItens);
						// First pass over the items only checks the packages and collects them.
						// The notes are built in later passes.
						while (queryItensSaida.next()) {
							
							int sequencia = queryItensSaida.getInt("sequencia");
							
							
							// Finds the packages linked to this note item whose current movement
							// (ad_sequenciaatual) has status 3 or 7. Their location and sequence
							// are kept so the new movements can follow on from them.
							String sqlNotaItemAvo = "\tSELECT \tcia.NUNOTA, avo.id, mov.codlocal, mov.codlocend, mov.sequencia ";
							sqlNotaItemAvo += "\t  \t\tFROM \tAD_TGFCABITEAVO cia, ";
							sqlNotaItemAvo += "\t  \t\t\t\tTPRAVO avo, ";
							sqlNotaItemAvo += "\t  \t\t\t\tAD_TPRAVOMOV mov  ";
							sqlNotaItemAvo += "\t \t\tWHERE \tcia.Nunota = mov.nunota ";
							sqlNotaItemAvo += "\t   \t\t\tAND avo.id = mov.id ";
							sqlNotaItemAvo += "\t   \t\t\tAND avo.ad_sequenciaatual = mov.sequencia ";
							sqlNotaItemAvo += "\t   \t\t\tAND (mov.idsta = 3 OR mov.idsta = 7) ";
							sqlNotaItemAvo += "\t   \t\t\tAND avo.id = cia.idavo ";
							sqlNotaItemAvo += "\t   \t\t\tAND cia.NUNOTA = {NUNOTA} ";
							sqlNotaItemAvo += "\t   \t\t\tAND cia.ITESEQ = {ITESEQ} ";
		
							queryNotaItemAvo.setParam("NUNOTA", nuNota);
							queryNotaItemAvo.setParam("ITESEQ", sequencia);
							queryNotaItemAvo.nativeSelect(sqlNotaItemAvo);
							
							boolean possuiNotaItemAvo = false;
							while (queryNotaItemAvo.next()) {
								
								int idAvo = queryNotaItemAvo.getInt("id");
								int sequenciaAtualEmbalagem = queryNotaItemAvo.getInt("sequencia");
								String codLocal = queryNotaItemAvo.getString("codlocal");
								String codLocend = queryNotaItemAvo.getString("codlocend");
								
								Object[] objApontamento = new Object[4];
								objApontamento[0] = idAvo;
								objApontamento[1] = codLocal;
								objApontamento[2] = codLocend;
								objApontamento[3] = sequenciaAtualEmbalagem;
								
								listApontamentoVolumesAssociados.add(objApontamento);
								
								possuiNotaItemAvo = true;
							}
							
							// Reports an error when an item has no qualifying package movement.
							// This happens before any note is created, so such a row leaves
							// nothing to roll back.
							if (!possuiNotaItemAvo) {
								contexto.mostraErro("Não foi realizado coleta conferida para a nota: " + nuNota + " e sequencia: " + sequencia);
							}
						}
						
						// Creates the exit header with number "0" and an empty key. The returned
						// value is the new note's NUNOTA as text, which is parsed for every item
						// and used for confirmation and rollback.
						nuNotaRetSaidaIndustriaParaLoja = skwServicoCompras.saveCabecalhoNota(null, "0", String.valueOf(codEmpSaida), codTipoOperSaida, dhTipOperSaida,
								   tipoMovimentoSaida, codParcSaida, codParcDestRet, codTipoVendaSaida, dhTipoVendaSaida, codCencusSaida,
								   codNatSaida, serieNotaSaida, "", Long.valueOf(qtdVol.longValue()), pesoLiquido, pesoBruto, "", null, "");
						
						// Runs the item query again for the second pass.
						queryItensSaida.setParam("NUNOTA", nuNota);
						queryItensSaida.nativeSelect(sqlItens);
						while (queryItensSaida.next()) {
							int codLocalOrig = queryItensSaida.getInt("codlocalorig");
							BigDecimal qtdNegSaida = queryItensSaida.getBigDecimal("qtdneg");
							BigDecimal vltUnitLiq = queryItensSaida.getBigDecimal("vlrunit");
							int qtdVolIteSaida = queryItensSaida.getInt("QTDVOL");
							
							// Both the unit price and the total are cut to two decimals with
							// RoundingMode.DOWN. The total is taken from the already cut unit
							// price, so it never exceeds quantity times the cut price.
							BigDecimal vltUnitLiqSaida = vltUnitLiq.multiply(percDescontoValorUnitario);
							vltUnitLiqSaida = vltUnitLiqSaida.setScale(2, RoundingMode.DOWN);
							
							BigDecimal vltTotLiqSaida = vltUnitLiqSaida.multiply(qtdNegSaida);
							vltTotLiqSaida = vltTotLiqSaida.setScale(2, RoundingMode.DOWN);
							
							int codProdutoSaida = queryItensSaida.getInt("codprod");
							String nroLoteSaida = queryItensSaida.getString("controle");
							
							skwServicoCompras.saveItensNota(codEmpSaida, Integer.parseInt(nuNotaRetSaidaIndustriaParaLoja), codProdutoSaida, qtdNegSaida, vltUnitLiqSaida, vltTotLiqSaida, qtdVolIteSaida, codLocalOrig, nroLoteSaida);
							
						}
						
						// After this the flag marks the exit note as confirmed, so a later failure
						// makes the catch cancel it instead of deleting it.
						skwServicoProducao.confirmarNota(new Long(nuNotaRetSaidaIndustriaParaLoja));
						nuNotaRetSaidaIndustriaParaLojaConfirmada = true;
						
						mensagemColeta += ", NF Saida Filati Industria para Loja Fortaleza: " + nuNotaRetSaidaIndustriaParaLoja;
						
						String chaveNFSaida = "";
						String numNotaSaida = "";
						String statusNfe = "";
						
						// Reads back the number, access key and status of the confirmed exit note.
						// The entry note needs the number and key.
						String sqlNotaRetSaidaIndustriaParaLoja = " SELECT c.NUMNOTA, c.chavenfe, c.statusnfe FROM TGFCAB c WHERE c.nunota = {NUNOTA} ";
						queryNotaSaidaFabricaParaLoja.setParam("NUNOTA", nuNotaRetSaidaIndustriaParaLoja);
						queryNotaSaidaFabricaParaLoja.nativeSelect(sqlNotaRetSaidaIndustriaParaLoja);
						while (queryNotaSaidaFabricaParaLoja.next()) {
							chaveNFSaida = queryNotaSaidaFabricaParaLoja.getString("chavenfe");
							numNotaSaida = queryNotaSaidaFabricaParaLoja.getString("NUMNOTA");
							statusNfe = queryNotaSaidaFabricaParaLoja.getString("statusnfe");
						}
						
						//Validar na SEFAZ
						if (!"A".equals(statusNfe)) {
							// The entry note is only created when the exit note's statusnfe is
							// exactly "A". A missing row leaves the status empty and also reaches
							// this error.
							contexto.mostraErro("A Nota de Saída: "+nuNotaRetSaidaIndustriaParaLoja+" da Fábrica para Loja Fortaleza não está autorizada na SEFAZ. O processo foi abortado." + codEmp);
						}
						
						// The entry header reuses the exit note's NUMNOTA and chavenfe, which ties
						// the two documents together. All other values come from the fixed entry
						// parameters.
						nuNotaRetEntradaFilatiFortalezaDeFilatiIndustria = skwServicoCompras.saveCabecalhoNota(null, numNotaSaida, String.valueOf(codEmpEntrada), codTipoOperEntrada, dhTipOperEntrada,
								   tipoMovimentoEntrada, codParcEntrada, codParcDestRet, codTipoVendaEntrada, dhTipoVendaEntrada, codCencusEntrada,
								   codNatEntrada, serieNotaEntrada, chaveNFSaida, Long.valueOf(qtdVol.longValue()), pesoLiquido, pesoBruto, "", null, "");
						
						// The third item pass runs on a separate JDBC connection. It can take
						// sqlItens as it stands because the note number is already inside the
						// text.
						Connection connection = EnviromentUtils.conectarMeldaria();
						try {
							PreparedStatement preparedStatement = connection.prepareStatement(sqlItens);
							ResultSet resultSet = preparedStatement.executeQuery();

							while (resultSet.next()) {
								int codLocalOrigEntrada = resultSet.getInt("codlocalorig");
								BigDecimal qtdNegEntrada = resultSet.getBigDecimal("qtdneg");
								// Entry prices start from VLRUNITALT, not vlrunit, and are not
								// rounded. With 11.50 × 0.97 = 11.1550 and QTDNEG 3, the item is
								// saved with 11.1550 and 33.4650.
								BigDecimal vltUnitLiq = resultSet.getBigDecimal("VLRUNITALT");

								int qtdVolIteEntrada = resultSet.getInt("QTDVOL");
								BigDecimal vltUnitLiqEntrada = vltUnitLiq.multiply(percDescontoValorUnitario);
								BigDecimal vltTotLiqEntrada = vltUnitLiqEntrada.multiply(qtdNegEntrada);
								
								int codProdutoEntrada = resultSet.getInt("codprod");
								String nroLoteEntrada = resultSet.getString("controle");
								
								skwServicoCompras.saveItensNota(codEmpEntrada, Integer.parseInt(nuNotaRetEntradaFilatiFortalezaDeFilatiIndustria), codProdutoEntrada, qtdNegEntrada, vltUnitLiqEntrada, vltTotLiqEntrada, qtdVolIteEntrada, codLocalOrigEntrada, nroLoteEntrada);
							}

							resultSet.close();
							preparedStatement.close();

						} catch (Exception e) {
							// Only the message is passed on, so the outer handlers see the text
							// but not the original exception type.
							e.printStackTrace();
							throw new Exception(e.getMessage());
						} finally {
							// The connection is closed whether the item loop ends normally or
							// fails.
							connection.close();
						}
						
						// Confirming the entry note sets its flag, so the catch cancels it rather
						// than deleting it if a later step fails.
						skwServicoProducao.confirmarNota(new Long(nuNotaRetEntradaFilatiFortalezaDeFilatiIndustria));
						nuNotaEntradaLojaConfirmada = true;
						
						mensagemColeta += ", NF Entrada Filati Loja Fortaleza de Filati Fábrica: " + nuNotaRetEntradaFilatiFortalezaDeFilatiIndustria;
						
						// Each collected package gets two new movements, both with status 3 and
						// both under the entry company, continuing from its current sequence.
						// Example: sequence 5 gives 6 for the entry note and 7 for the source
						// note.
						for (Object[] objApontamentoCol : listApontamentoVolumesAssociados) {
							int idAvo = (int) objApontamentoCol[0];
							String codLocal = (String) objApontamentoCol[1];
							String codLocend = (String) objApontamentoCol[2];
							int sequenciaAtualEmbalagem = (int) objApontamentoCol[3];
							
							String idStaParaAtualizar = "3";
							inserirMovimentoAvo(idAvo, sequenciaAtualEmbalagem + 1, idStaParaAtualizar, codEmpEntrada, nuNotaRetEntradaFilatiFortalezaDeFilatiIndustria, codLocal, codLocend, usuLogado);
							
							inserirMovimentoAvo(idAvo, sequenciaAtualEmbalagem + 2, idStaParaAtualizar, codEmpEntrada, nuNota, codLocal, codLocend, usuLogado);
						}
						
						
					}
				} catch (Exception e) {
					// Rethrowing ends the loop over rows, so later selected rows are not processed
					// once one row fails.
					e.printStackTrace();
					throw new Exception(e.getMessage());
				} 
				
			}
			
			// mensagemColeta starts with ", ", so the note list follows the success text directly.
			mensagem.append("Transferência realizada com sucesso " + mensagemColeta);
			
		} catch (Exception e) {

			// Desfaz as notas geradas antes da falha
			if (!"".equals(nuNotaRetSaidaIndustriaParaLoja)) {
				
				// A confirmed note is cancelled instead of deleted. An unconfirmed one is just
				// removed.
				if (nuNotaRetSaidaIndustriaParaLojaConfirmada) {

					skwServicoProducao.cancelarNota(new Long(nuNotaRetSaidaIndustriaParaLoja), "Cancelamento automatico por falha na transferencia da fabrica para loja");
					
				} else {

					skwServicoProducao.excluirNotas(new Long(nuNotaRetSaidaIndustriaParaLoja));
				}
			}
			
			// Same rule for the entry note: cancelled when it was confirmed, deleted when it was
			// only created.
			if (!"".equals(nuNotaRetEntradaFilatiFortalezaDeFilatiIndustria)) {
				if (nuNotaEntradaLojaConfirmada) {
					skwServicoProducao.cancelarNota(new Long(nuNotaRetEntradaFilatiFortalezaDeFilatiIndustria), "Cancelamento automatico por falha na transferencia da fabrica para loja");
				} else {
					skwServicoProducao.excluirNotas(new Long(nuNotaRetEntradaFilatiFortalezaDeFilatiIndustria));
				}
			}
		
			// The executors are closed here and again in finally.
			queryNota.close();
			queryItensSaida.close();
			queryItensEntrada.close();
			queryTipoNegociacao.close();
			queryNotaItemAvo.close();
			queryNotaSaidaFabricaParaLoja.close();
			queryNotaParaExcluir.close();
			
			// The user sees the error message in place of the success text.
			mensagem.append(e.getMessage());
		} finally {
			// Runs on both paths, so the return message is set whether the transfer succeeded or
			// failed.
			contexto.setMensagemRetorno(mensagem.toString());
			
			queryNota.close();
			queryItensSaida.close();
			queryItensEntrada.close();
			queryTipoNegociacao.close();
			queryNotaItemAvo.close();
			queryNotaSaidaFabricaParaLoja.close();
			queryNotaParaExcluir.close();
		}
	}

	/**
	 * Writes one package movement row on its own connection. nuNota is bound with setObject
	 * because callers pass either the new note number as text or the source note number as
	 * BigDecimal.
	 */
	private void inserirMovimentoAvo(int idAvo, int sequencia, String idSta, int codEmp, Object nuNota, String codLocal, String codLocend, String usuLogado) throws Exception {
		// DATAMOV and DATAULTALTERACAO both take the database time (sysdate) at insert.
		String sqlInsertTprAvoMov = " INSERT INTO AD_TPRAVOMOV(ID, SEQUENCIA, IDSTA, DATAMOV, CODEMP, NUNOTA, CODLOCAL, CODLOCEND, USUARIOULTALTERACAO, DATAULTALTERACAO) values (?, ?, ?, sysdate, ?, ?, ?, ?, ?, sysdate )";
		Connection connection = EnviromentUtils.conectarMeldaria();
		try {
			PreparedStatement preparedStatement = connection.prepareStatement(sqlInsertTprAvoMov);
			try {
				preparedStatement.setInt(1, idAvo);
				preparedStatement.setInt(2, sequencia);
				preparedStatement.setString(3, idSta);
				preparedStatement.setInt(4, codEmp);
				preparedStatement.setObject(5, nuNota);
				preparedStatement.setString(6, codLocal);
				preparedStatement.setString(7, codLocend);
				preparedStatement.setString(8, usuLogado);
				preparedStatement.executeUpdate();
				// Commits only when the connection is not in auto-commit mode, so the row is
				// stored when this method returns either way.
				if (!connection.getAutoCommit()) {
					connection.commit();
				}
			} finally {
				// The nested finally blocks close the statement and then the connection, even when
				// the insert throws.
				preparedStatement.close();
			}
		} finally {
			connection.close();
		}
	}
}
