/*
 * For each selected row, the action reads a source note and checks that its operation type and
 * company are allowed. It then confirms that every lot-controlled item has at least one audited
 * packaging volume. Next it creates and confirms an exit note from company 6, then an entry note
 * into company 7 that reuses the exit note's number and access key, with unit prices scaled by a
 * factor of 0.97 or 0.50. Finally it writes two movement rows for each collected volume. The note
 * numbers and confirmation flags live outside the row loop, so on failure the outer catch can
 * cancel or delete the last row's notes, and the finally block always sets the return message.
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

/**
 * The platform calls doAction with the selected rows and reads the text set through
 * setMensagemRetorno.
 */
public class AcaoTransferirEstoqueDeFabricaParaLojaFortaleza implements AcaoRotinaJava{

	/**
	 * Both services are reassigned at the start of every doAction call and are shared by all rows
	 * of that call.
	 */
	private SkwServicoCompras skwServicoCompras;
	private SkwServicoProducao skwServicoProducao;

	@Override
	public void doAction(ContextoAcao contexto) throws Exception {
		// The services must exist before the try starts, because the outer catch uses
		// skwServicoProducao to cancel or delete notes.
		skwServicoProducao = new SkwServicoProducao(contexto);
		skwServicoCompras = new SkwServicoCompras(contexto);

		StringBuffer mensagem = new StringBuffer();
		String mensagemColeta = "";
		// Turns the DHALTER timestamps into text for the header services, e.g. a change at
		// 14:05:09 on the 3rd of March gives 03/03/… 14:05:09 in dd/MM/yyyy HH:mm:ss form.
		SimpleDateFormat formatter2 = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss");
		// The user value is concatenated as-is into the movement INSERTs as USUARIOULTALTERACAO.
		String usuLogado = contexto.getUsuarioLogado().toString();

		// These note numbers and flags are declared outside the loop so the outer catch can still
		// read them; an empty string means no note was created yet.
		String nuNotaRetSaidaIndustriaParaLoja = "";
		String sequenciaNotaSaida = "";
		String nuNotaRetEntradaFilatiFortalezaDeFilatiIndustria = ""; 
		boolean nuNotaRetSaidaIndustriaParaLojaConfirmada = false;
		boolean nuNotaEntradaLojaConfirmada = false;
		String chaveNFSaida = ""; String numNotaSaida = ""; String statusNfe = "";
		String chaveNFEntrada = ""; String numNotaEntrada = "";
		String statusNotaEntrada = ""; String statusNfeEntrada = "";

		// Each executor is reused for every row and item, with new parameters and a new
		// nativeSelect each time, and is closed in both the catch and the finally.
		QueryExecutor queryNota = contexto.getQuery();
		QueryExecutor queryTipoNegociacao = contexto.getQuery();
		QueryExecutor queryNotaItemAvo = contexto.getQuery();
		QueryExecutor queryItensSaida = contexto.getQuery();
		QueryExecutor queryNotaSaidaFabricaParaLoja = contexto.getQuery();

		try {
			// The inner catch rethrows with only the message, so any failure in any row ends the
			// loop and sends control to the outer rollback.
			for (Registro registro : contexto.getLinhas()) {
				try {
					// Reset for each row so that a failure only rolls back this row's notes and
					// not those of an earlier row that already succeeded.
					nuNotaRetSaidaIndustriaParaLoja = "";
					nuNotaRetEntradaFilatiFortalezaDeFilatiIndustria = "";
					nuNotaRetSaidaIndustriaParaLojaConfirmada = false;
					nuNotaEntradaLojaConfirmada = false;
					// Fixed codes for the exit header: company 6, movement V, partner 470, TOP
					// 740, payment type 336 and series 2.
					int codEmpSaida = 6;
					String tipoMovimentoSaida = "V";
					String codParcSaida = "470";
					String codTipoOperSaida = "740";
					String codTipoVendaSaida = "336";
					// The change-date strings start empty and are filled only when the negotiation
					// query returns a row.
					String dhTipoVendaSaida = "";
					String codCencusSaida = "10408";
					String codNatSaida = "10101003";
					String dhTipOperSaida = "";
					String serieNotaSaida = "2";

					// Fixed codes for the entry header: company 7, movement C, partner 4, TOP 339,
					// payment type 136 and series 2.
					int codEmpEntrada = 7;
					String tipoMovimentoEntrada = "C";
					String codParcEntrada = "4";
					String codTipoOperEntrada = "339";
					String codTipoVendaEntrada = "136";
					String dhTipoVendaEntrada = "";
					String codCencusEntrada = "10408";
					String codNatEntrada = "10101003";
					String dhTipOperEntrada = "";
					String serieNotaEntrada = "2";

					// The same destination partner, 470, is passed to both the exit header and the
					// entry header.
					String codParcDestRet = "470";

					// Each element is {id, codlocal, codlocend, sequencia} for one volume. The
					// list is filled while items are checked and is read only after both notes are
					// confirmed.
					List<Object[]> listApontamentoVolumesAssociados = new ArrayList<Object[]>();

					BigDecimal nuNota = (BigDecimal) registro.getCampo("NUNOTA");

					String sqlNota = " 	SELECT 	c.nunota, c.codtipoper, c.codtipvenda, codemp, ";
					sqlNota += "			NVL(c.qtdvol,0) qtdvol, NVL(c.peso,0) pesoLiquido, ";
					sqlNota += "			NVL(c.pesobruto,0) pesoBruto, statusnfe ";
					sqlNota += "	  FROM TGFCAB c ";
					sqlNota += "	 WHERE c.nunota = {NUNOTA} ";

					queryNota.setParam("NUNOTA", nuNota);
					queryNota.nativeSelect(sqlNota);

					// The filter is on the primary note number, so at most one row is expected; if
					// there is none, the row is skipped and still counts toward the success
					// message.
					while (queryNota.next()) {
						int codEmp = queryNota.getInt("codemp");
						int codTipOper = queryNota.getInt("codtipoper");
						int codTipVenda = queryNota.getInt("codtipvenda");
						BigDecimal qtdVol = queryNota.getBigDecimal("qtdvol");
						BigDecimal pesoLiquido = queryNota.getBigDecimal("pesoLiquido");
						BigDecimal pesoBruto = queryNota.getBigDecimal("pesoBruto");

						// Only TOP 614 or 740 passes. The codes are compared as strings, so for
						// example 615 fails both tests.
						if ((!"614".equals(String.valueOf(codTipOper))) &
								(!"740".equals(String.valueOf(codTipOper))))
						{
							contexto.mostraErro("Só é possível realizar a transferência para as TOP 614 e 740 ");
						}

						if (!"7".equals(String.valueOf(codEmp))) {
							contexto.mostraErro("Só é possível realizar a transferência de pedidos da empresa Textil Alfa Loja Fortaleza ");
						}

						// Returns one row for the source payment type from a MAX(DHALTER)
						// grouping. The row holds the latest change dates of the entry and exit
						// TOPs and payment types, plus 'S' when TGFPPG has any row for that
						// payment type with CODEMP 500, and 'N' otherwise.
						String sqlTipoNegociacao = " SELECT codtipvenda, ";
						sqlTipoNegociacao += "    			(	SELECT MAX(DHALTER) DHALTER ";
						sqlTipoNegociacao += "       			FROM tgftop ";
						sqlTipoNegociacao += "      			WHERE tgftop.codtipoper = {CODTOPENTRADA}) dhAlterTopEntrada, ";
						sqlTipoNegociacao += "    			(	SELECT MAX(DHALTER) DHALTER ";
						sqlTipoNegociacao += "       			FROM tgftop ";
						sqlTipoNegociacao += "      			WHERE tgftop.codtipoper = {CODTOPSAIDA}) dhAlterTopSaida, ";
						sqlTipoNegociacao += "    			(	SELECT MAX(dhalter) DHALTER ";
						sqlTipoNegociacao += "       			FROM tgftpv tpv ";
						sqlTipoNegociacao += "      			WHERE tpv.codtipvenda = {CODTIPVENDASAIDA}) dhAlterTipVendaSaida, ";
						sqlTipoNegociacao += "    			(	SELECT MAX(dhalter) DHALTER ";
						sqlTipoNegociacao += "      			FROM tgftpv tpv ";
						sqlTipoNegociacao += "      			WHERE tpv.codtipvenda = {CODTIPVENDAENTRADA}) dhAlterTipVendaEntrada, ";
						sqlTipoNegociacao += "    			NVL((	SELECT 'S' ";
						sqlTipoNegociacao += "          			FROM TGFPPG p ";
						sqlTipoNegociacao += "         				WHERE p.codtipvenda = t.codtipvenda ";
						sqlTipoNegociacao += "           				AND CODEMP = 500 ";
						sqlTipoNegociacao += "           				AND rownum = 1), ";
						sqlTipoNegociacao += "        			'N') standard ";
						sqlTipoNegociacao += "  		FROM (	SELECT 	codtipvenda, MAX(DHALTER) dhalter ";
						sqlTipoNegociacao += "       			FROM 	Tgftpv ";
						sqlTipoNegociacao += "      			GROUP BY codtipvenda) T ";
						sqlTipoNegociacao += " 		  WHERE codtipvenda = {CODTIPVENDA}  ";

						queryTipoNegociacao.setParam("CODTIPVENDA", codTipVenda);
						queryTipoNegociacao.setParam("CODTOPENTRADA", codTipoOperEntrada);
						queryTipoNegociacao.setParam("CODTOPSAIDA", codTipoOperSaida);
						queryTipoNegociacao.setParam("CODTIPVENDAENTRADA", codTipoVendaEntrada);
						queryTipoNegociacao.setParam("CODTIPVENDASAIDA", codTipoVendaSaida);

						queryTipoNegociacao.nativeSelect(sqlTipoNegociacao);
						// If the query returns no row, the flag stays false and the date strings
						// keep the empty values set at the top of the row.
						boolean possuiStandard = false;

						while (queryTipoNegociacao.next()) {
							possuiStandard = "S".equals(queryTipoNegociacao.getString("standard"));

							dhTipOperEntrada = formatter2.format(queryTipoNegociacao.getDate("dhAlterTopEntrada"));
							dhTipOperSaida = formatter2.format(queryTipoNegociacao.getDate("dhAlterTopSaida"));

							dhTipoVendaEntrada = formatter2.format(queryTipoNegociacao.getDate("dhAlterTipVendaEntrada"));
							dhTipoVendaSaida = formatter2.format(queryTipoNegociacao.getDate("dhAlterTipVendaSaida"));
						}
						
						// The factor is 0.97 unless the payment-type query returns STANDARD = S,
						// which switches it to 0.50. For a unit
						// value of 10.00 that gives 9.70 or 5.00.
						BigDecimal percDescontoValorUnitario = new BigDecimal("0.97");
						if (possuiStandard) {
							percDescontoValorUnitario = new BigDecimal("0.50");
						}
						
						// Reads only items with a lot (controle not null). VLRUNITALT adds the
						// per-unit ST and IPI: vlrunit 10, VLRSUBST 6, VLRIPI 4 and QTDNEG 2 give
						// 10+3+2 = 15.00; an item with QTDNEG 0 makes the division fail. The note
						// number is concatenated into the text, so the same string can also run on
						// the plain JDBC connection used later.
						String sqlItens = " SELECT c.nunota, c.codemp, i.sequencia, i.codprod, nvl(i.controle,'0') as controle, i.QTDVOL, i.qtdneg, i.vlrunit, c.tipmov, c.codtipoper, NVL(i.AD_QTDVOLPARACOLETAR,0) QTDVOLPARACOLETAR, i.codlocalorig, ROUND((i.vlrunit + (i.VLRSUBST/i.QTDNEG) + (i.VLRIPI/i.QTDNEG) ),2) VLRUNITALT ";
						sqlItens += "		  FROM TGFCAB c, TGFITE i  ";
						sqlItens += "		 WHERE c.nunota = i.nunota ";
						sqlItens += "  		   AND i.controle IS NOT NULL ";
						sqlItens += "		   AND c.nunota = "+nuNota;
						
						// This first pass over the items only gathers volumes and checks that each
						// item has at least one; no note is written yet.
						queryItensSaida.nativeSelect(sqlItens);
						while(queryItensSaida.next()) {
							int sequencia = queryItensSaida.getInt("sequencia");
							
							// Matches the volumes linked to this note item whose current sequence
							// has a movement with status 3 for this same note.
							String sqlNotaItemAvo = "	SELECT 	cia.NUNOTA, avo.id, mov.codlocal, mov.codlocend, mov.sequencia ";
							sqlNotaItemAvo += "	  		FROM 	AD_TGFCABITEAVO cia, ";
							sqlNotaItemAvo += "			  		TPRAVO avo, ";
							sqlNotaItemAvo += "			  		AD_TPRAVOMOV mov  ";
							sqlNotaItemAvo += "		   WHERE 	cia.Nunota = mov.nunota ";
							sqlNotaItemAvo += "			  AND 	avo.id = mov.id ";
							sqlNotaItemAvo += "			  AND 	avo.ad_sequenciaatual = mov.sequencia ";
							sqlNotaItemAvo += "			  AND 	mov.idsta = 3 ";
							sqlNotaItemAvo += "			  AND 	avo.id = cia.idavo ";
							sqlNotaItemAvo += "			  AND 	cia.NUNOTA = {NUNOTA} ";
							sqlNotaItemAvo += "			  AND 	cia.ITESEQ = {ITESEQ} ";
							
							queryNotaItemAvo.setParam("NUNOTA", nuNota);
							queryNotaItemAvo.setParam("ITESEQ", sequencia);
							queryNotaItemAvo.nativeSelect(sqlNotaItemAvo);
							boolean possuiNotaItemAvo = false;
							
							while(queryNotaItemAvo.next()) {
								int idAvo = queryNotaItemAvo.getInt("id");
								int sequenciaAtualEmbalagem = queryNotaItemAvo.getInt("sequencia");
								String codLocal = queryNotaItemAvo.getString("codlocal");
								String codLocend = queryNotaItemAvo.getString("codlocend");
								
								Object objApontamento[] = { idAvo, codLocal, codLocend, sequenciaAtualEmbalagem };
								
								listApontamentoVolumesAssociados.add(objApontamento);
								possuiNotaItemAvo = true;
							}
							
							// An item with no matching volume is reported with the note and item
							// sequence.
							if (!possuiNotaItemAvo) {
								contexto.mostraErro("Não foi realizado coleta conferida para a nota: "+nuNota+ " e sequencia: "+sequencia);
							}
						}

						// The exit header is created before any items, because the items need its
						// number. The volume count is cut to a whole number by longValue, so 3.7
						// becomes 3.
						nuNotaRetSaidaIndustriaParaLoja = skwServicoCompras.saveCabecalhoNota(null, "0", String.valueOf(codEmpSaida), codTipoOperSaida, dhTipOperSaida,
								tipoMovimentoSaida, codParcSaida, codParcDestRet, codTipoVendaSaida, dhTipoVendaSaida,
								codCencusSaida, codNatSaida, serieNotaSaida, "", Long.valueOf(qtdVol.longValue()), pesoLiquido, pesoBruto, "", null, "");

						// Runs the item query a second time to build the exit items; setParam does
						// not change the text because the number is already concatenated into it.
						queryItensSaida.setParam("NUNOTA", nuNota);
						queryItensSaida.nativeSelect(sqlItens);
						
						while(queryItensSaida.next()) {
							int codLocalOrig = queryItensSaida.getInt("codlocalorig");
							BigDecimal qtdNegSaida = queryItensSaida.getBigDecimal("qtdneg");
							BigDecimal vltUnitLiq = queryItensSaida.getBigDecimal("vlrunit");
							int qtdVolIteSaida = queryItensSaida.getInt("QTDVOL");
							// Prices are cut to 2 decimals at each step. For example, vlrunit
							// 12.345 × 0.97 = 11.97465 becomes 11.97, and × 3 gives 35.91; with
							// the 0.50 factor, 6.1725 becomes 6.17 and × 3 gives 18.51.
							BigDecimal vltUnitLiqSaida = vltUnitLiq.multiply(percDescontoValorUnitario);
							vltUnitLiqSaida = vltUnitLiqSaida.setScale(2, RoundingMode.DOWN);
							BigDecimal vltTotLiqSaida = vltUnitLiqSaida.multiply(qtdNegSaida);
							vltTotLiqSaida = vltTotLiqSaida.setScale(2, RoundingMode.DOWN);
							
							int codProdutoSaida = queryItensSaida.getInt("codprod");
							String nroLoteSaida = queryItensSaida.getString("controle");
							
							sequenciaNotaSaida = skwServicoCompras.saveItensNota(codEmpSaida, Integer.parseInt(nuNotaRetSaidaIndustriaParaLoja), codProdutoSaida, qtdNegSaida, vltUnitLiqSaida, vltTotLiqSaida, qtdVolIteSaida, codLocalOrig, nroLoteSaida);
						}
						
						// The note is confirmed before its number and key are read. The flag is
						// set right after, so the rollback cancels a confirmed note instead of
						// deleting it.
						skwServicoProducao.confirmarNota(new Long(nuNotaRetSaidaIndustriaParaLoja));
						nuNotaRetSaidaIndustriaParaLojaConfirmada = true;
						
						mensagemColeta += ", NF Saida Textil Alfa Industria para Loja Fortaleza: "+nuNotaRetSaidaIndustriaParaLoja;

						// Reads the NUMNOTA and chavenfe assigned to the confirmed exit note; both
						// stay empty if no row comes back.
						String sqlNotaRetSaidaIndustriaParaLoja = " SELECT c.NUMNOTA, c.chavenfe FROM TGFCAB c WHERE c.nunota = {NUNOTA} ";
						queryNotaSaidaFabricaParaLoja.setParam("NUNOTA", nuNotaRetSaidaIndustriaParaLoja);
						queryNotaSaidaFabricaParaLoja.nativeSelect(sqlNotaRetSaidaIndustriaParaLoja);
						chaveNFSaida = ""; numNotaSaida = "";
						while (queryNotaSaidaFabricaParaLoja.next()) {
							chaveNFSaida = queryNotaSaidaFabricaParaLoja.getString("chavenfe");
							numNotaSaida = queryNotaSaidaFabricaParaLoja.getString("NUMNOTA");
						}
						
						// The entry header uses the exit note's number as its own, and
						// chaveNFSaida is passed in both key positions.
						nuNotaRetEntradaFilatiFortalezaDeFilatiIndustria = skwServicoCompras.saveCabecalhoNotaEntrada(null, numNotaSaida, String.valueOf(codEmpEntrada), codTipoOperEntrada, dhTipOperEntrada,
								tipoMovimentoEntrada, codParcEntrada, codParcDestRet, codTipoVendaEntrada, dhTipoVendaEntrada,
								codCencusEntrada, codNatEntrada, serieNotaEntrada, chaveNFSaida, chaveNFSaida, qtdVol.longValue(), pesoLiquido, pesoBruto, "", null, "");

						System.out.println("nuNotaRetEntradaFilatiFortalezaDeFilatiIndustria - " + nuNotaRetEntradaFilatiFortalezaDeFilatiIndustria);
						// The entry items are read over a separate connection from
						// EnviromentUtils, which the finally block always closes.
						Connection connection = EnviromentUtils.conectarMeldaria();
						try {
							PreparedStatement preparedStatement = connection.prepareStatement(sqlItens);
							ResultSet resultSet = preparedStatement.executeQuery();
							while (resultSet.next()) {
								int codLocalOrigEntrada = resultSet.getInt("codlocalorig");
								BigDecimal qtdNegEntrada = resultSet.getBigDecimal("qtdneg");
								// Entry prices start from VLRUNITALT and are not rounded: 15.00 ×
								// 0.97 = 14.5500, and with qtdneg 2 that gives 29.1000, so the
								// entry totals can differ from the exit totals.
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
							e.printStackTrace();
							throw new Exception(e.getMessage());
						} finally {
							connection.close();
						}
						
						// Once the entry note is confirmed, the flag makes the rollback cancel it
						// rather than delete it.
						skwServicoProducao.confirmarNota(new Long(nuNotaRetEntradaFilatiFortalezaDeFilatiIndustria));
						nuNotaEntradaLojaConfirmada = true;
						mensagemColeta += ", NF Entrada Textil Alfa Loja Fortaleza de Textil Alfa Fábrica: "+nuNotaRetEntradaFilatiFortalezaDeFilatiIndustria;

						// Each volume gets two status-3 rows for company 7 that follow its current
						// sequence. If the current sequence is 5, row 6 points to the new entry
						// note and row 7 points to the source note.
						for(Object[] objApontamentoCol : listApontamentoVolumesAssociados) {
							// The casts work because the id and the sequence were boxed as Integer
							// when the array was built.
							int idAvo = (int) objApontamentoCol[0];
							String codLocal = (String) objApontamentoCol[1];
							String codLocend = (String) objApontamentoCol[2];
							int sequenciaAtualEmbalagem = (int) objApontamentoCol[3];
							String idStaParaAtualizar = "3";
							
							String sqlInsertTprAvoMov = " INSERT INTO AD_TPRAVOMOV(ID, SEQUENCIA, IDSTA, DATAMOV, CODEMP, NUNOTA, CODLOCAL, CODLOCEND, USUARIOULTALTERACAO, DATAULTALTERACAO) values (" 
															+ idAvo + ", " + (sequenciaAtualEmbalagem + 1) + ", "+ idStaParaAtualizar +", sysdate " + ", " 
															+ codEmpEntrada + ", " + nuNotaRetEntradaFilatiFortalezaDeFilatiIndustria +", " 
															+ codLocal + ", " + codLocend +", " + usuLogado +", sysdate )";
							EnviromentUtils.updateQueryConnection(sqlInsertTprAvoMov);
							
							String sqlInsertTprAvoMov2 = " INSERT INTO AD_TPRAVOMOV(ID, SEQUENCIA, IDSTA, DATAMOV, CODEMP, NUNOTA, CODLOCAL, CODLOCEND, USUARIOULTALTERACAO, DATAULTALTERACAO) values (" 
									+ idAvo + ", " + (sequenciaAtualEmbalagem + 2) + ", "+ idStaParaAtualizar +", sysdate " + ", " 
									+ codEmpEntrada + ", " + nuNota +", " 
									+ codLocal + ", " + codLocend +", " + usuLogado +", sysdate )";
							EnviromentUtils.updateQueryConnection(sqlInsertTprAvoMov2);
						}
					}
				} catch (Exception e) {
					e.printStackTrace();
					throw new Exception(e.getMessage());
				} 
			}

			// Every note created in the run is listed, each one added with a leading ", ".
			mensagem.append( "Transferência realizada com sucesso "+mensagemColeta);
			System.out.println(mensagemColeta.toString());

		} catch (Exception e) {

			// Rollback covers only the notes held in these variables, which belong to the last
			// record processed. Notes from earlier records in the same run stay as they are. The
			// exit note is cancelled if it was confirmed and deleted otherwise; the entry note is
			// handled the same way.
			if (!"".equals(nuNotaRetSaidaIndustriaParaLoja)) {
				if (nuNotaRetSaidaIndustriaParaLojaConfirmada) {
					skwServicoProducao.cancelarNota(new Long(nuNotaRetSaidaIndustriaParaLoja), "Cancelamento automatico por falha na transferencia da fabrica para loja");	
				} else {
					skwServicoProducao.excluirNotas(new Long(nuNotaRetSaidaIndustriaParaLoja));
				}
			}
			
			if (!"".equals(nuNotaRetEntradaFilatiFortalezaDeFilatiIndustria)) {
				if (nuNotaEntradaLojaConfirmada) {
					skwServicoProducao.cancelarNota(new Long(nuNotaRetEntradaFilatiFortalezaDeFilatiIndustria), "Cancelamento automatico por falha na transferencia da fabrica para loja");
				} else {
					skwServicoProducao.excluirNotas(new Long(nuNotaRetEntradaFilatiFortalezaDeFilatiIndustria));
				}
			}

			// The executors are closed here and closed again in finally.
			queryNota.close();
			queryItensSaida.close();
			queryTipoNegociacao.close();
			queryNotaItemAvo.close();
			queryNotaSaidaFabricaParaLoja.close();

			// Only the error text reaches the message, because the success text is appended only
			// after the loop finishes.
			mensagem.append(e.getMessage());
		} finally {
			// Runs on both paths, so the user always gets either the success list or the error
			// text.
			contexto.setMensagemRetorno(mensagem.toString());
			queryNota.close();
			queryItensSaida.close();
			queryTipoNegociacao.close();
			queryNotaItemAvo.close();
			queryNotaSaidaFabricaParaLoja.close();
		}
	}

}
