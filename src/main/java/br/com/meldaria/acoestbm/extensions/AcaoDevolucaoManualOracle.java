/*
 * Registers the rows picked on an action button as volumes on a manual return note. Each row gives
 * a label, a lot and a return id (IDDEVMAN). The code reads the note tied to that return. If the
 * note's status is 'A' and no item carries the lot yet, it adds an item through SkwServicoCompras
 * and confirms the note through SkwServicoProducao. It then numbers a volume from TGFNUM, inserts
 * it into TPRAVO, updates its AD_TPRAVOMOV row, links it to the note item and deletes the staging
 * row. Afterwards it recomputes item and header counts and weights, marks the return inactive and
 * reports the count.
 */
package br.com.meldaria.acoestbm.extensions;

import br.com.meldaria.acoestbm.services.SkwServicoCompras;
import br.com.meldaria.acoestbm.services.SkwServicoProducao;
import br.com.meldaria.extensions.actionbutton.AcaoRotinaJava;
import br.com.meldaria.extensions.actionbutton.ContextoAcao;
import br.com.meldaria.extensions.actionbutton.QueryExecutor;
import br.com.meldaria.extensions.actionbutton.Registro;
import br.com.meldaria.modelcore.MGEModelException;

import java.math.BigDecimal;

/**
 * Runs as a Java action routine. Apart from the two services, all state lives in locals of
 * doAction, so each call handles one selection.
 */
public class AcaoDevolucaoManualOracle implements AcaoRotinaJava{
	
	/**
	 * Both services are rebuilt from the context at the start of every doAction call, so they act
	 * within the current action's context.
	 */
	private SkwServicoCompras skwServicoCompras;
	private SkwServicoProducao skwServicoProducao;
	
	@Override
	public void doAction(ContextoAcao contexto) throws Exception {
		skwServicoProducao = new SkwServicoProducao(contexto);
		skwServicoCompras = new SkwServicoCompras(contexto);
		
		// The user id is put unquoted into the INSERT and UPDATE text below.
		String usuLogado = contexto.getUsuarioLogado().toString();
		StringBuffer mensagem = new StringBuffer();
		QueryExecutor queryNota = contexto.getQuery();
		QueryExecutor queryStatus = contexto.getQuery();
		QueryExecutor queryItens = contexto.getQuery();
		// These sit outside the loop so that the summary updates and the final message can use the
		// last row's note number and count. statusNota and nuNota keep the previous row's values
		// when a row's status query returns nothing.
		String statusNota = null;
		String nuNota = null;
		String lote = null;
		String qtdeVolCapa = null;
		int codLocal = 0;
		
		BigDecimal idDevOracle = BigDecimal.ZERO;
		
		try {
			Registro[] linhas = contexto.getLinhas();
			// An empty selection ends the action before any query runs. The finally block then
			// sets an empty message.
			if (linhas.length == 0) {
				throw new MGEModelException("Selecione pelo menos um idColeta");
			}
			for (Registro linha : linhas) {
				try {
					if (linhas.length == 0) {
						throw new MGEModelException("Selecione pelo menos um idColeta");
					}
					
					// LABEL is matched against the staging volume table, and LOTE against the note
					// item's controle column.
					String idColeta = (String) linha.getCampo("LABEL");
					lote = (String) linha.getCampo("LOTE");
					// Overwritten by every row; the summary queries after the loop use the last
					// row's IDDEVMAN and note, so all selected rows are expected to share one
					// return record.
					idDevOracle = (BigDecimal) linha.getCampo("IDDEVMAN");
					
					// These are reset for each row. seqItem stays 0 when the note has no item with
					// this lot, and that value selects the item-creating branch below.
					int seqItem = 0;
					int codEmp = 0;
					int codProduto = 0;
					codLocal = 0;
					BigDecimal vltUnitLiq = BigDecimal.ZERO;
					BigDecimal vltTotLiq = BigDecimal.ZERO;
					BigDecimal pesoBruto = BigDecimal.ZERO;
					BigDecimal pesoLiquido = BigDecimal.ZERO;
					BigDecimal qtdNeg = BigDecimal.ZERO;
					int qtdPeca = 0;
					// Written to AD_TPRAVOMOV as IDSTA for each volume created here.
					int statusFardo = 1;
					
					// Reads the status and item data of the note linked to the return. If several
					// item rows match, the loop keeps the values of the last one returned.
					String sqlStatus = " Select distinct ";
					sqlStatus = sqlStatus + "        cab.statusnota, ";
					sqlStatus = sqlStatus + "        dmo.nunotadev, ";
					sqlStatus = sqlStatus + "        ite.codprod, ";
					sqlStatus = sqlStatus + "        ite.vlrunit, ";
					sqlStatus = sqlStatus + "        ite.codlocalorig ";
					sqlStatus = sqlStatus + " From tgfcab cab, ";
					sqlStatus = sqlStatus + "      tgfite ite, ";
					sqlStatus = sqlStatus + "      ad_devolucaomanualoracle dmo ";
					sqlStatus = sqlStatus + " Where cab.nunota = dmo.nunotadev ";
					sqlStatus = sqlStatus + " and   ite.nunota = cab.nunota ";
					sqlStatus = sqlStatus + " and   dmo.iddevman = " + idDevOracle + "  ";
					
					queryStatus.nativeSelect(sqlStatus);
					
					while (queryStatus.next()) {
						statusNota = queryStatus.getString("statusnota");
						nuNota = queryStatus.getString("nunotadev");
						codProduto = queryStatus.getInt("codprod");
						vltUnitLiq = queryStatus.getBigDecimal("vlrunit");
						codLocal = queryStatus.getInt("codlocalorig");
					}
					queryStatus.close();
					
					// Looks for the sequence of the note item that already carries this lot. The
					// lot is bound as a named parameter, while nuNota is concatenated.
					String sqlItem = " Select distinct ";
					sqlItem = sqlItem + "        sequencia ";
					sqlItem = sqlItem + " From tgfite ite ";
					sqlItem = sqlItem + " Where ite.nunota = " + nuNota + " ";
					sqlItem = sqlItem + " and   ite.controle = {LOTE} ";
					
					queryItens.setParam("LOTE", lote);
					queryItens.nativeSelect(sqlItem);
					
					while (queryItens.next()) {
						seqItem = queryItens.getInt("sequencia");
					}
					queryItens.close();
					
					// Example: lot L1 is not yet on note 1234, whose status is 'A'. seqItem is
					// then 0, so a new item is created. In any other case the existing item is
					// reused and only weights are read.
					if (statusNota.equals("A") && seqItem == 0) {
						
						// Matches the staging rows by label only. Every matching row inserts one
						// item.
						String sqlNota = " Select dmo.codprod, ";
						sqlNota = sqlNota + "        avo.lote, ";
						sqlNota = sqlNota + "        avo.pesobruto, ";
						sqlNota = sqlNota + "        avo.pesoliquido, ";
						sqlNota = sqlNota + "        avo.codlocal, ";
						sqlNota = sqlNota + "        avo.codemp, ";
						sqlNota = sqlNota + "        dmo.nunotadev, ";
						sqlNota = sqlNota + "        ite.sequencia, ";
						sqlNota = sqlNota + "        cab.tipmov, ";
						sqlNota = sqlNota + "        ite.codemp, ";
						sqlNota = sqlNota + "        avo.lote, ";
						sqlNota = sqlNota + "        ite.sequencia, ";
						sqlNota = sqlNota + "        avo.iddevman, ";
						sqlNota = sqlNota + "        avo.label ";
						sqlNota = sqlNota + " From ad_devolucaomanualoracleavo avo, ";
						sqlNota = sqlNota + "      ad_devolucaomanualoracle dmo, ";
						sqlNota = sqlNota + "      tgfite ite, ";
						sqlNota = sqlNota + "      tgfcab cab ";
						sqlNota = sqlNota + " Where avo.label = {LABEL} ";
						sqlNota = sqlNota + " and   dmo.iddevman = avo.iddevman ";
						sqlNota = sqlNota + " and   ite.nunota = dmo.nunotadev ";
						sqlNota = sqlNota + " and   ite.codprod = dmo.codprod ";
						sqlNota = sqlNota + " and   cab.nunota = ite.nunota ";
						
						queryNota.setParam("LABEL", idColeta);
						queryNota.nativeSelect(sqlNota);
						System.out.println(sqlNota);
						
						while (queryNota.next()) {
							codEmp = queryNota.getInt("codemp");
							pesoBruto = queryNota.getBigDecimal("pesobruto");
							pesoLiquido = queryNota.getBigDecimal("pesoliquido");
							// The net weight doubles as the negotiated quantity. Total value and
							// piece count go in as zero; the total is recomputed after the loop as
							// qtdneg * vlrunit.
							qtdNeg = queryNota.getBigDecimal("pesoliquido");
							
							String sequenciaLote = this.skwServicoCompras.saveItensNota(codEmp, Integer.parseInt(nuNota),
									codProduto, qtdNeg, vltUnitLiq, vltTotLiq, qtdPeca, codLocal, lote);
							System.out.println(sequenciaLote);
							// The returned sequence replaces the 0, so the link inserted below
							// points at the item just created.
							seqItem = Integer.parseInt(sequenciaLote);
							
							// The note is confirmed right after each inserted item, inside the
							// same loop.
							this.skwServicoProducao.confirmarNota(Long.parseLong(nuNota));
						}
						queryNota.close();
					}else {
						// Same query narrowed by lot. It only reads the company and weights, and
						// seqItem keeps the sequence of the existing item.
						String sqlNota = " Select dmo.codprod, ";
						sqlNota = sqlNota + "        avo.lote, ";
						sqlNota = sqlNota + "        avo.pesobruto, ";
						sqlNota = sqlNota + "        avo.pesoliquido, ";
						sqlNota = sqlNota + "        avo.codlocal, ";
						sqlNota = sqlNota + "        avo.codemp, ";
						sqlNota = sqlNota + "        dmo.nunotadev, ";
						sqlNota = sqlNota + "        ite.sequencia, ";
						sqlNota = sqlNota + "        cab.tipmov, ";
						sqlNota = sqlNota + "        ite.codemp, ";
						sqlNota = sqlNota + "        avo.lote, ";
						sqlNota = sqlNota + "        ite.sequencia, ";
						sqlNota = sqlNota + "        avo.iddevman, ";
						sqlNota = sqlNota + "        avo.label ";
						sqlNota = sqlNota + " From ad_devolucaomanualoracleavo avo, ";
						sqlNota = sqlNota + "      ad_devolucaomanualoracle dmo, ";
						sqlNota = sqlNota + "      tgfite ite, ";
						sqlNota = sqlNota + "      tgfcab cab ";
						sqlNota = sqlNota + " Where avo.label = {LABEL} ";
						sqlNota = sqlNota + " and   avo.lote = {LOTE} ";
						sqlNota = sqlNota + " and   dmo.iddevman = avo.iddevman ";
						sqlNota = sqlNota + " and   ite.nunota = dmo.nunotadev ";
						sqlNota = sqlNota + " and   ite.codprod = dmo.codprod ";
						sqlNota = sqlNota + " and   cab.nunota = ite.nunota ";
						
						queryNota.setParam("LABEL", idColeta);
						queryNota.setParam("LOTE", lote);
						queryNota.nativeSelect(sqlNota);
						System.out.println(sqlNota);
						
						while (queryNota.next()) {
							codEmp = queryNota.getInt("codemp");
							pesoBruto = queryNota.getBigDecimal("pesobruto");
							pesoLiquido = queryNota.getBigDecimal("pesoliquido");
						}
						queryNota.close();
					}
					
					// The weights are written with a comma decimal mark, for example 12.50 becomes
					// "12,50", and go quoted into the TPRAVO insert.
					String pesoBrutoStr = pesoBruto.toString().replace(".",",");
					String pesoLiquidoStr = pesoLiquido.toString().replace(".",",");
					
					// The counter is raised before it is read so the volume gets a fresh id. For
					// example, ULTCOD 41 becomes 42 and the volume id is 42.
					String sql = "UPDATE TGFNUM SET ULTCOD = ULTCOD + 1  WHERE ARQUIVO = 'TPRAVO'";
					QueryExecutor queryUpdSeq = contexto.getQuery();
					
					queryUpdSeq.update(sql);
					queryUpdSeq.close();
					
					String codApontamento = null;
					Integer idApontamento = null;
					QueryExecutor queryNum = contexto.getQuery();
					
					// Reads the counter back. MAX over the 'TPRAVO' row gives the value just
					// incremented.
					queryNum.nativeSelect(" SELECT LPAD(MAX(ULTCOD),13,'0') AS COD, MAX(ULTCOD) AS ID FROM TGFNUM WHERE ARQUIVO = 'TPRAVO' ");
					while (queryNum.next()) {
						idApontamento = queryNum.getInt("ID");
					}
					
					queryNum.close();
					
					QueryExecutor queryInsert = contexto.getQuery();
					
					// controle and nrolote both receive the row's lot. ad_qtdvolume is the number
					// of selected rows, so every volume from one run gets the same value.
					String sqlAvo = " insert into tpravo(id, ad_label, codprod, controle, nrolote, pesobruto, pesoliq, ad_usualt, ad_qtdvolume) values (" + idApontamento + ", {LABEL}"
							+ ", " + codProduto + ", {LOTE}"
							+ ", {LOTE}"
							+ ", '" + pesoBrutoStr + "', '" + pesoLiquidoStr + "', " + usuLogado + 
							", " + linhas.length + " ) ";
					System.out.println(sqlAvo);
					queryInsert.setParam("LABEL", idColeta);
					queryInsert.setParam("LOTE", lote);
					queryInsert.update(sqlAvo);
					queryInsert.close();
					
					QueryExecutor queryUpdMov = contexto.getQuery();
					
					// Updates the movement row keyed by the new volume id. If no row has that id,
					// nothing changes.
					String sqlMov = " UPDATE AD_TPRAVOMOV SET CODEMP = " + codEmp + ", NUNOTA = " + nuNota + ", IDSTA = " + statusFardo + ", CODLOCAL = " + codLocal +
						",  USUARIOULTALTERACAO = " + usuLogado + "  Where ID = " + idApontamento + " ";
					System.out.println(sqlMov);
					queryUpdMov.update(sqlMov);
					queryUpdMov.close();
					
					QueryExecutor queryInsertCab = contexto.getQuery();
					
					// Links the volume to the note item, the one created in this run included.
					String sqlCabAvo = " insert into ad_tgfcabiteavo(nunota, iteseq, idavo) values (" + nuNota + ", " + seqItem + ", "
							+ idApontamento + ") ";
					queryInsertCab.update(sqlCabAvo);
					System.out.println(sqlCabAvo);
					queryInsertCab.close();
					
					//Deletando AVO
					QueryExecutor queryDeleteEmb = contexto.getQuery();
					queryDeleteEmb.setParam("LABEL", idColeta);
					// Removing the staging row means a later query by this label finds nothing to
					// process again.
					queryDeleteEmb.update(" delete ad_devolucaomanualoracleavo avo Where avo.label = {LABEL}  ");
					queryDeleteEmb.close();
				}catch (Exception e) {
					e.printStackTrace();
					// Only the message is kept; it ends the action with that error.
					throw new Exception(e.getMessage());
				}
			}
			
			//Atualizar nota com valores
			String sqlNotaQtde = " Select count(avo.id) as qtde_vol, ";
			// Totals per note, location, lot and item sequence, counting only volumes whose
			// movement row matches their current sequence and items linked through
			// ad_tgfcabiteavo. The idDevOracle bound here comes from the last selected row. The
			// query only sees returns still in status 'A', which is why the inactivation comes
			// after it.
			sqlNotaQtde = sqlNotaQtde + "\t\t      sum(avo.pesobruto) as pesobruto, ";
			sqlNotaQtde = sqlNotaQtde + "\t\t      sum(avo.pesoliq) as pesoliq, ";
			sqlNotaQtde = sqlNotaQtde + "\t\t      dm.nunotadev, ";
			sqlNotaQtde = sqlNotaQtde + "\t\t      mov.codlocal, ";
			sqlNotaQtde = sqlNotaQtde + "\t\t      avo.controle, ";
			sqlNotaQtde = sqlNotaQtde + "\t\t      tgf.iteseq, ";
			sqlNotaQtde = sqlNotaQtde + "\t\t      tgf.iteseq ";
			sqlNotaQtde = sqlNotaQtde + " From ad_devolucaomanualoracle dm, ";
			sqlNotaQtde = sqlNotaQtde + "      ad_tpravomov mov, ";
			sqlNotaQtde = sqlNotaQtde + "      tpravo avo, ";
			sqlNotaQtde = sqlNotaQtde + "      ad_tgfcabiteavo tgf ";
			sqlNotaQtde = sqlNotaQtde + " Where dm.iddevman = {IDDEVMAN}  ";
			sqlNotaQtde = sqlNotaQtde + " and   dm.status = 'A' ";
			sqlNotaQtde = sqlNotaQtde + " and   mov.nunota = dm.nunotadev ";
			sqlNotaQtde = sqlNotaQtde + " and   mov.sequencia = avo.ad_sequenciaatual ";
			sqlNotaQtde = sqlNotaQtde + " and   mov.id = avo.id ";
			sqlNotaQtde = sqlNotaQtde + " and   tgf.idavo = avo.id ";
			sqlNotaQtde = sqlNotaQtde + " Group by dm.nunotadev, ";
			sqlNotaQtde = sqlNotaQtde + "\t\t  mov.codlocal, ";
			sqlNotaQtde = sqlNotaQtde + "\t\t  avo.controle, ";
			sqlNotaQtde = sqlNotaQtde + "\t\t  tgf.iteseq ";
			System.out.println(sqlNotaQtde);
			QueryExecutor queryNotaQtde = contexto.getQuery();
			
			queryNotaQtde.setParam("IDDEVMAN", idDevOracle);
			queryNotaQtde.nativeSelect(sqlNotaQtde);
			
			while (queryNotaQtde.next()) {
				int qtdeVol = queryNotaQtde.getInt("qtde_vol");
				String nuNotaConf = queryNotaQtde.getString("nunotadev");
				BigDecimal pesoBruto = queryNotaQtde.getBigDecimal("pesobruto");
				BigDecimal pesoLiquido = queryNotaQtde.getBigDecimal("pesoliq");
				int codLocalMov = queryNotaQtde.getInt("codlocal");
				int iteSeq = queryNotaQtde.getInt("iteseq");
				String loteMov = queryNotaQtde.getString("controle");
				
				//Itens
				String sqlIte = " Update tgfite ite";
				// Overwrites the item's volume count, quantity, location and lot with the group
				// totals. The item is chosen by nuNota from the last selected row plus the grouped
				// sequence.
				sqlIte = sqlIte + " Set qtdvol = " + qtdeVol + ",  ";
				sqlIte = sqlIte + "ite.qtdneg = " + pesoLiquido + ", ";
				sqlIte = sqlIte + "ite.codlocalorig = " + codLocalMov + ", ";
				sqlIte = sqlIte + "ite.controle = {LOTE}";
				sqlIte = sqlIte + " Where ite.nunota = " + nuNota;
				sqlIte = sqlIte + " and ite.sequencia = " + iteSeq + " ";
				QueryExecutor queryUpdateIte = contexto.getQuery();
				System.out.println(sqlIte);
				queryUpdateIte.setParam("LOTE", loteMov);
				queryUpdateIte.update(sqlIte);
				queryUpdateIte.close();
				
				//Itens - Valor total
				String sqlIteTotal = " Update tgfite ite ";
				// The total value is recomputed from the new quantity, for example 250 * 3.20 =
				// 800.00.
				sqlIteTotal = sqlIteTotal + "Set vlrtot = qtdneg * vlrunit ";
				sqlIteTotal = sqlIteTotal + "Where ite.nunota = " + nuNota + " ";
				sqlIteTotal = sqlIteTotal + "and ite.sequencia = " + iteSeq + " ";
				QueryExecutor queryUpdateIteTotal = contexto.getQuery();
				System.out.println(sqlIteTotal);
				queryUpdateIteTotal.update(sqlIteTotal);
				queryUpdateIteTotal.close();
				
				//Capa
				String sqlNotaQtdeCapa = " Select count(avo.id) as qtde_vol, ";
				// Totals over the whole note rather than one item. It is re-run for each item
				// group, so the header receives the same totals each time.
				sqlNotaQtdeCapa = sqlNotaQtdeCapa + "\t\t      sum(avo.pesobruto) as pesobruto, ";
				sqlNotaQtdeCapa = sqlNotaQtdeCapa + "\t\t      sum(avo.pesoliq) as pesoliq, ";
				sqlNotaQtdeCapa = sqlNotaQtdeCapa + "\t\t      dm.nunotadev ";
				sqlNotaQtdeCapa = sqlNotaQtdeCapa + " From ad_devolucaomanualoracle dm, ";
				sqlNotaQtdeCapa = sqlNotaQtdeCapa + "      ad_tpravomov mov, ";
				sqlNotaQtdeCapa = sqlNotaQtdeCapa + "      tpravo avo, ";
				sqlNotaQtdeCapa = sqlNotaQtdeCapa + "      ad_tgfcabiteavo tgf ";
				sqlNotaQtdeCapa = sqlNotaQtdeCapa + " Where dm.iddevman = {IDDEVMAN}  ";
				sqlNotaQtdeCapa = sqlNotaQtdeCapa + " and   dm.status = 'A' ";
				sqlNotaQtdeCapa = sqlNotaQtdeCapa + " and   mov.nunota = dm.nunotadev ";
				sqlNotaQtdeCapa = sqlNotaQtdeCapa + " and   mov.sequencia = avo.ad_sequenciaatual ";
				sqlNotaQtdeCapa = sqlNotaQtdeCapa + " and   mov.id = avo.id ";
				sqlNotaQtdeCapa = sqlNotaQtdeCapa + " and   tgf.idavo = avo.id ";
				sqlNotaQtdeCapa = sqlNotaQtdeCapa + " Group by dm.nunotadev ";
				QueryExecutor queryNotaQtdeCapa = contexto.getQuery();
				
				queryNotaQtdeCapa.setParam("IDDEVMAN", idDevOracle);
				queryNotaQtdeCapa.nativeSelect(sqlNotaQtdeCapa);
				
				while (queryNotaQtdeCapa.next()) {
					qtdeVol = queryNotaQtdeCapa.getInt("qtde_vol");
					nuNotaConf = queryNotaQtdeCapa.getString("nunotadev");
					pesoBruto = queryNotaQtdeCapa.getBigDecimal("pesobruto");
					pesoLiquido = queryNotaQtdeCapa.getBigDecimal("pesoliq");
					// Kept as text for the success message.
					qtdeVolCapa = queryNotaQtdeCapa.getString("qtde_vol");
					
					String sqlCab = " Update tgfcab cab";
					sqlCab = sqlCab + " Set cab.qtdvol = " + qtdeVol + ", ";
					sqlCab = sqlCab + "pesobruto = " + pesoBruto + ", ";
					sqlCab = sqlCab + "peso = " + pesoLiquido;
					sqlCab = sqlCab + " Where nunota = " + nuNota + " ";
					QueryExecutor queryUpdateCab = contexto.getQuery();
					
					System.out.println(sqlCab);
					queryUpdateCab.update(sqlCab);
					queryUpdateCab.close();
				}
				queryNotaQtdeCapa.close();
			}
			queryNotaQtde.close();
			
			//Inativando id
			QueryExecutor queryStatusDev = contexto.getQuery();
			// Runs after the summaries because they filter on status 'A'. Once the status is 'I',
			// this return is no longer picked up by them.
			queryStatusDev.update(" update ad_devolucaomanualoracle cm set status = 'I' Where cm.iddevman = " + idDevOracle + "  ");
			queryStatusDev.close();
			
			// The count is appended only when every step succeeded. It stays null, and prints as
			// "null", if the header query returned no row.
			mensagem.append("Coleta realizada com sucesso - Qtde: " + qtdeVolCapa);
		} finally {
			// Runs on success and on failure alike, so a failed run returns an empty message.
			contexto.setMensagemRetorno(mensagem.toString());
			queryNota.close();
		}
		
	}
}
