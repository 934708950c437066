/*
 * Collects weighed packages for each selected note. For every lot-controlled item it checks the
 * movement type, rejects items already collected or lacking own stock, and then takes available
 * packages of the same lot and location, oldest weighing first, until a volume count or the
 * requested net weight is met. Each taken package gets a link row to the item and a new movement
 * row, whose status comes from the note's type, company, partner and nature. The item's quantity
 * and value are then replaced by the collected net weight, the note header gets volume and weight
 * totals, and its financial entries are rebuilt. Five query executors are reused across all rows
 * and items, re-parameterised before every select and closed together at the end.
 */
package br.com.meldaria.acoestbm.extensions;

import br.com.meldaria.acoestbm.services.SkwServicoProducao;
import br.com.meldaria.acoestbm.util.EnviromentUtils;
import br.com.meldaria.extensions.actionbutton.AcaoRotinaJava;
import br.com.meldaria.extensions.actionbutton.ContextoAcao;
import br.com.meldaria.extensions.actionbutton.QueryExecutor;
import br.com.meldaria.extensions.actionbutton.Registro;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.List;

/**
 * Runs as an action button over the selected note rows. Reads go through the context's query
 * executors, and the direct writes here go through EnviromentUtils.updateQueryConnection with SQL
 * built by concatenation.
 */
public class AcaoColetarPedido implements AcaoRotinaJava {

	/**
	 * Created anew on each doAction call from the context, and used for timing logs and for
	 * rebuilding the note's financial entries.
	 */
	private SkwServicoProducao skwServicoProducao;

	public void doAction(ContextoAcao contexto) throws Exception {
		System.out.println("/*************** Inicio - AcaoColetarPedido *****************/ ");

		// tempoAnterior is reassigned from each printLogDebug call, which makes it the base for
		// the next step's log; tempoInicio stays fixed for the total at the end.
		long tempoAnterior = System.currentTimeMillis();
		long tempoInicio = System.currentTimeMillis();

		skwServicoProducao = new SkwServicoProducao(contexto);
		String usuLogado = contexto.getUsuarioLogado().toString();
		StringBuffer mensagem = new StringBuffer();
		// Each step has its own executor, so the open queryNota result set, which is read item by
		// item, is not replaced by the inner selects run inside that loop.
		QueryExecutor queryNota = contexto.getQuery();
		QueryExecutor queryEmbalagemDisponivel = contexto.getQuery();
		QueryExecutor queryNotaItemAvo = contexto.getQuery();
		QueryExecutor queryEstoqueNotaItemAvo = contexto.getQuery();
		QueryExecutor queryItemEstoqueProprio = contexto.getQuery();

		// Reset to "3" for each item before the status rules below.
		String idStaParaAtualizar = "3";
		String mensagemColeta = "";
		try {
			for (Registro registro : contexto.getLinhas()) {
				try {
					BigDecimal nuNota = (BigDecimal) registro.getCampo("NUNOTA");
					// Only items with a lot number (controle) are read, so items without one are
					// neither checked nor collected, though the header totals below still run for
					// the note.
					String sqlNota = " \tSELECT c.nunota, c.codemp, c.codparc,  i.sequencia, c.codnat, i.codprod, nvl(i.controle,'0') as controle, i.qtdneg, c.tipmov, c.codtipoper, NVL(i.AD_QTDVOLPARACOLETAR,0) QTDVOLPARACOLETAR, i.codlocalorig, c.ad_ignorarconferencia ";
					sqlNota += "\t\t  FROM TGFCAB c, TGFITE i ";
					sqlNota += "\t\t WHERE c.nunota = i.nunota ";
					sqlNota += "\t\t   AND i.controle IS NOT NULL ";
					sqlNota += "\t\t   AND c.nunota = {NUNOTA} ";
					queryNota.setParam("NUNOTA", nuNota);
					queryNota.nativeSelect(sqlNota);
					tempoAnterior = skwServicoProducao.printLogDebug(tempoAnterior,
							"Consulta para capturar as informações para a nota");

					while (queryNota.next()) {
						int codEmp = queryNota.getInt("codemp");
						int codParc = queryNota.getInt("codparc");
						int sequencia = queryNota.getInt("sequencia");
						int codProd = queryNota.getInt("codprod");
						int tipoOperacao = queryNota.getInt("codtipoper");
						// Comes from NVL(...,0), so an empty volume count reads as 0 and selects
						// collection by net weight instead of by volume count.
						int qtdVolumesParaColetar = (queryNota.getInt("QTDVOLPARACOLETAR"));
						String ignorarConferencia = queryNota.getString("ad_ignorarconferencia");
						String codnat = queryNota.getString("codnat");
						String codLocalOrig = queryNota.getString("codlocalorig");
						String nroLote = queryNota.getString("controle");
						String tipmov = queryNota.getString("tipmov");
						BigDecimal qtdNeg = (queryNota.getBigDecimal("qtdneg"));

						// Keeps the note's own company for the status rules, because the stock
						// lookups below may query company 6 instead.
						int codEmpresaNota = codEmp;
						if (codLocalOrig == null) {
							contexto.mostraErro("Selecionar o Local de Origem.");
						}

						// An item passes only when the movement type is V or C or the operation is
						// 608 or 614; for example, tipmov C with operation 326 passes.
						if (!tipmov.equals("V") && !tipmov.equals("C") && tipoOperacao != 608 && tipoOperacao != 614) {
							contexto.mostraErro(
									"Só é possivel realizar a coleta para TOP do tipo de movimento de Venda / Transferência / TOP 608 e 614");
						} else {
							String sqlNotaItemAvo = "\tSELECT \tNUNOTA ";
							sqlNotaItemAvo += "\t\t\tFROM \tAD_TGFCABITEAVO ";
							sqlNotaItemAvo += "\t\t\tWHERE \tNUNOTA = {NUNOTA} ";
							sqlNotaItemAvo += "\t\t\t\tAND ITESEQ = {ITESEQ} ";
							queryNotaItemAvo.setParam("NUNOTA", nuNota);
							queryNotaItemAvo.setParam("ITESEQ", sequencia);
							queryNotaItemAvo.nativeSelect(sqlNotaItemAvo);
							boolean possuiNotaItemAvo = false;
							// Any existing link row for this note and sequence counts as an
							// earlier collection, so one row is enough to raise the error.
							while (queryNotaItemAvo.next()) {
								possuiNotaItemAvo = true;
							}

							if (possuiNotaItemAvo) {
								contexto.mostraErro(
										"Já foi realizado coleta para a nota: " + nuNota + " e sequencia: " + sequencia);
							}

							// Busca Estoque Próprio
							String sqlItemEstoqueProprio = "\tSELECT \t'X' ";
							sqlItemEstoqueProprio += "\t  \t\tFROM \tTGFEST ";
							sqlItemEstoqueProprio += "\t \t\tWHERE \tATIVO = 'S' ";
							sqlItemEstoqueProprio += "\t\t\t\tAND CODPARC = 0 ";
							sqlItemEstoqueProprio += "\t    \t\tAND TIPO = 'P' ";
							sqlItemEstoqueProprio += "\t    \t\tAND CODEMP = {CODEMP} ";
							sqlItemEstoqueProprio += "\t    \t\tAND CODPROD = {CODPROD}  ";
							sqlItemEstoqueProprio += "\t    \t\tAND CONTROLE = {CONTROLE}  ";
							// The check needs a single own-stock row for the lot that covers
							// qtdNeg by itself; stock split over several rows is not added up
							// here.
							sqlItemEstoqueProprio += "\t   \t\t\tAND ESTOQUE >= {QTDNEG} ";

							queryItemEstoqueProprio.setParam("CODPROD", codProd);
							// For operations 608 and 614 from companies 7 or 8, stock is looked up
							// under company 6. The package query below repeats the same
							// substitution, so both checks look at the same company.
							if ((tipoOperacao == 608 || tipoOperacao == 614) && (codEmp == 8 || codEmp == 7)) {
								queryItemEstoqueProprio.setParam("CODEMP", 6);
							} else {
								queryItemEstoqueProprio.setParam("CODEMP", codEmp);
							}
							queryItemEstoqueProprio.setParam("CONTROLE", nroLote);
							queryItemEstoqueProprio.setParam("QTDNEG", qtdNeg);
							queryItemEstoqueProprio.nativeSelect(sqlItemEstoqueProprio);
							boolean possuiEstoqueProprio = false;
							while (queryItemEstoqueProprio.next()) {
								possuiEstoqueProprio = true;
							}

							if (!possuiEstoqueProprio) {
								contexto.mostraErro("O Item " + codProd + " do Lote " + nroLote + " da Empresa " + codEmp
										+ " não possui estoque Próprio. Verificar com PCP. ");
							}

							String sqlEstoque = " \tSELECT \tavo.id, avo.pesobruto, avo.pesoliq, avo.AD_DATAPESAGEM, avomov.codlocal, avomov.codlocend, avomov.sequencia ";
							sqlEstoque += "\t  \t\tFROM \tTPRAVO avo, AD_TPRAVOMOV avomov ";
							sqlEstoque += "\t \t\tWHERE \tavo.id = avomov.id  ";
							// Only a package's current movement, the one matching
							// ad_sequenciaatual, is considered. It must have status 1, a net
							// weight and the item's origin location.
							sqlEstoque += "\t   \t\t\tAND avo.ad_sequenciaatual = avomov.sequencia ";
							sqlEstoque += "\t   \t\t\tAND avo.nrolote = {NROLOTE} ";
							sqlEstoque += "\t   \t\t\tAND avo.codprod = {CODPROD}  ";
							sqlEstoque += "\t   \t\t\tAND avomov.codemp = {CODEMP} ";
							sqlEstoque += "\t   \t\t\tAND avomov.codlocal = {CODLOCAL} ";
							sqlEstoque += "\t   \t\t\tAND avo.pesoliq IS NOT NULL ";
							sqlEstoque += "\t   \t\t\tAND avomov.idsta = 1 ";
							// Ascending weighing date makes the loop below take the oldest weighed
							// packages first.
							sqlEstoque += "\t\t\tORDER BY AD_DATAPESAGEM ASC   ";
							queryEmbalagemDisponivel.setParam("NROLOTE", nroLote);
							queryEmbalagemDisponivel.setParam("CODPROD", codProd);

							if ((tipoOperacao == 608 || tipoOperacao == 614) && (codEmp == 8 || codEmp == 7)) {
								queryEmbalagemDisponivel.setParam("CODEMP", 6);
							} else {
								queryEmbalagemDisponivel.setParam("CODEMP", codEmp);
							}

							queryEmbalagemDisponivel.setParam("CODLOCAL", codLocalOrig);
							queryEmbalagemDisponivel.nativeSelect(sqlEstoque);

							// qtdRestante may end below zero in either mode; afterwards only its
							// sign is tested.
							BigDecimal qtdRestante = qtdNeg;
							BigDecimal qtdPesoLiquidoAssociado = BigDecimal.ZERO;
							BigDecimal qtdPesoBrutoAssociado = BigDecimal.ZERO;
							int qtdColetada = 0;

							int qtdVolumesRestanteParaColetar = qtdVolumesParaColetar;
							// cada embalagem é utilizada 1 vez; sem quantidade de volumes definida,
							// coleta até atender a quantidade solicitada

							List<Object[]> listApontamentoVolumesAssociados = new ArrayList<Object[]>();

							while (queryEmbalagemDisponivel.next()) {
								int idAvo = queryEmbalagemDisponivel.getInt("id");
								int sequenciaAtualEmbalagem = queryEmbalagemDisponivel.getInt("sequencia");
								BigDecimal pesoBruto = queryEmbalagemDisponivel.getBigDecimal("pesobruto");
								BigDecimal pesoLiquido = queryEmbalagemDisponivel.getBigDecimal("pesoliq");
								String codLocal = queryEmbalagemDisponivel.getString("codlocal");
								String codLocend = queryEmbalagemDisponivel.getString("codlocend");

								// por volume fixo
								if (qtdVolumesParaColetar > 0) {
									if (qtdVolumesRestanteParaColetar > 0) {
										Object[] objApontamento = new Object[4];
										objApontamento[0] = idAvo;
										objApontamento[1] = codLocal;
										objApontamento[2] = codLocend;
										objApontamento[3] = sequenciaAtualEmbalagem;
										listApontamentoVolumesAssociados.add(objApontamento);
										qtdRestante = qtdRestante.subtract(pesoLiquido);
										qtdPesoLiquidoAssociado = qtdPesoLiquidoAssociado.add(pesoLiquido);
										qtdPesoBrutoAssociado = qtdPesoBrutoAssociado.add(pesoBruto);
										qtdVolumesRestanteParaColetar--;
										qtdColetada++;
									} else {
										break;
									}

									// por peso liquido fixo
								} else {
									// Any remainder above 0 takes another package, so the last
									// package can overshoot: a request of 100 with packages of 30
									// takes four and collects 120.
									if (qtdRestante.signum() > 0) {
										Object[] objApontamento = new Object[4];
										objApontamento[0] = idAvo;
										objApontamento[1] = codLocal;
										objApontamento[2] = codLocend;
										objApontamento[3] = sequenciaAtualEmbalagem;
										listApontamentoVolumesAssociados.add(objApontamento);
										qtdRestante = qtdRestante.subtract(pesoLiquido);
										qtdPesoLiquidoAssociado = qtdPesoLiquidoAssociado.add(pesoLiquido);
										qtdPesoBrutoAssociado = qtdPesoBrutoAssociado.add(pesoBruto);
										qtdColetada++;
									} else {
										break;
									}
								}

							}

							// Truncates to two decimals, so 119.987 becomes 119.98. qtdRestante
							// keeps the unrounded sum, so the shortfall test is unaffected, while
							// these truncated values are what get written to TGFVAR and TGFITE and
							// shown in the message.
							qtdPesoLiquidoAssociado = qtdPesoLiquidoAssociado.setScale(2, RoundingMode.DOWN);
							qtdPesoBrutoAssociado = qtdPesoBrutoAssociado.setScale(2, RoundingMode.DOWN);

							// A shortfall, by weight or by volumes, skips the writes for this item.
							if ((qtdRestante.signum() > 0 && qtdVolumesParaColetar <= 0)
									|| (qtdVolumesParaColetar > 0 && qtdVolumesRestanteParaColetar > 0)) {
								contexto.mostraErro("O volume localizado no estoque para o item: " + codProd
										+ " foi de: " + qtdPesoLiquidoAssociado + " e o requerido era de: " + qtdNeg);
								continue;
							}

							// Later rules override earlier ones, so the nature code check at the
							// end wins. For example, tipmov V, operation 702, company 9 and
							// partner 7 give "7", but with nature 10101005 the status becomes "2".
							// For tipmov C, operation 326 at company 6, the status is "2" unless
							// ignorarConferencia is "S", which gives "3".
							idStaParaAtualizar = "3";
							if ((tipmov.equals("V") && codEmpresaNota == 6) || codEmpresaNota == 7
									|| codEmpresaNota == 8 || tipoOperacao == 608 || tipoOperacao == 614) {
								idStaParaAtualizar = "2";
							}

							if (tipmov.equals("C") && tipoOperacao == 326 && codEmpresaNota == 6) {
								idStaParaAtualizar = "2";

								if ("S".equals(ignorarConferencia)) {
									idStaParaAtualizar = "3";
								}
							}

							if (tipmov.equals("V") && tipoOperacao == 702 && codEmpresaNota == 9
									&& codParc == 7) {
								idStaParaAtualizar = "7";

							}

							if (tipmov.equals("V") && tipoOperacao == 741 && codParc == 4
									&& (codEmpresaNota == 7 || codEmpresaNota == 8)) {
								idStaParaAtualizar = "7";
							}

							if ("10101005".equals(codnat)) {
								idStaParaAtualizar = "2";
							}

							// These writes happen only after all packages were chosen and the
							// shortfall check passed.
							for (Object[] objApontamento : listApontamentoVolumesAssociados) {
								int idAvo = (Integer) objApontamento[0];
								String codLocal = (String) objApontamento[1];
								String codLocend = (String) objApontamento[2];
								int sequenciaAtualEmbalagem = (Integer) objApontamento[3];

								String sqlInsertTgfCabIteAvo = " INSERT INTO AD_TGFCABITEAVO(NUNOTA, ITESEQ, IDAVO) values ("
										+ nuNota + ", " + sequencia + ", " + idAvo + ")  ";

								EnviromentUtils.updateQueryConnection(sqlInsertTgfCabIteAvo);

								// The new movement row takes the sequence after the package's
								// current one.
								sequenciaAtualEmbalagem++;

								// Written with the note's company codEmp, not the substituted
								// company 6, and stamped with the logged user and the database
								// time.
								String sqlInsertTprAvoMov = " INSERT INTO AD_TPRAVOMOV(ID, SEQUENCIA, IDSTA, DATAMOV, CODEMP, NUNOTA, CODLOCAL, "
										+ "CODLOCEND, USUARIOULTALTERACAO, DATAULTALTERACAO) values (" + idAvo + ", "
										+ sequenciaAtualEmbalagem + ", " + idStaParaAtualizar + ", sysdate " + ", "
										+ codEmp + ", " + nuNota + ", " + codLocal + ", " + codLocend + ", " + usuLogado
										+ ", sysdate )";

								EnviromentUtils.updateQueryConnection(sqlInsertTprAvoMov);
							}

							tempoAnterior = skwServicoProducao.printLogDebug(tempoAnterior,
									"Inserindo AD_TPRAVOMOV e AD_TGFCABITEAVO");

							// Both the item variation row and the item itself get the collected
							// net weight. VLRTOT is then recomputed from the unit price, so 120.00
							// at 2.50 gives 300.00.
							String sqlUpdTgfVar = " UPDATE TGFVAR v " + "SET v.qtdatendida = "
									+ qtdPesoLiquidoAssociado + " " + "WHERE v.nunota = " + nuNota + " "
									+ "and v.sequencia = " + sequencia;
							EnviromentUtils.updateQueryConnection(sqlUpdTgfVar);

							String sqlUpdMov = " UPDATE TGFITE SET QTDNEG = " + qtdPesoLiquidoAssociado + ", "
									+ "VLRTOT = ROUND((VLRUNIT * " + qtdPesoLiquidoAssociado + "),2) "
									+ "WHERE sequencia = " + sequencia + " AND nunota = " + nuNota;

							EnviromentUtils.updateQueryConnection(sqlUpdMov);

							// Grows item by item across all notes, and is shown only if every
							// selected row finishes.
							mensagemColeta += "Sequência=" + sequencia + "[QtdVolumes: " + qtdColetada + ", Peso Bruto: "
									+ qtdPesoBrutoAssociado + ", Peso Líquido: " + qtdPesoLiquidoAssociado + "]; ";

							tempoAnterior = skwServicoProducao.printLogDebug(tempoAnterior,
									"Atualizando TGFITE e TGFVAR");

						}
					}

					// Totaliza volumes e pesos coletados da nota para atualizar a TGFCAB
					String sqlEstoqueNota = " \tSELECT \tCOUNT(cia.IDAVO) TOTAL_VOLUMES, ";
					sqlEstoqueNota += "\t\t\t\t\tSUM(avo.pesobruto) PESO_BRUTO, ";
					sqlEstoqueNota += "\t  \t\t\t\tSUM(avo.pesoliq) PESO_LIQ ";
					sqlEstoqueNota += "\t \t\tFROM \tAD_TGFCABITEAVO cia, TPRAVO avo ";
					sqlEstoqueNota += "\t \t\tWHERE \tcia.nunota = {NUNOTA} ";
					sqlEstoqueNota += "\t  \t\t\tAND cia.idavo = avo.id ";

					// Sums over every link row of the note, both from this run and from any
					// earlier collection. The aggregate returns a single row, so the loop assigns
					// once.
					queryEstoqueNotaItemAvo.setParam("NUNOTA", nuNota);
					queryEstoqueNotaItemAvo.nativeSelect(sqlEstoqueNota);

					int qtdVolumes = 0;
					BigDecimal pesoBrutoTotal = BigDecimal.ZERO;
					BigDecimal pesoLiquidoTotal = BigDecimal.ZERO;
					while (queryEstoqueNotaItemAvo.next()) {
						qtdVolumes = queryEstoqueNotaItemAvo.getInt("TOTAL_VOLUMES");
						pesoBrutoTotal = queryEstoqueNotaItemAvo.getBigDecimal("PESO_BRUTO");
						pesoLiquidoTotal = queryEstoqueNotaItemAvo.getBigDecimal("PESO_LIQ");
					}

					// Overwrites the note's volume and weight fields and marks the weights as
					// manual. VLRNOTA is recomputed from all items after their quantities were
					// updated above.
					String sqlUpdCab = " UPDATE TGFCAB c SET pesobrutomanual='S', pesoliquimanual='S', qtdvol = "
							+ qtdVolumes + " ,volume = 'CAIXA' " + ",pesobruto = " + pesoBrutoTotal + " ,peso= "
							+ pesoLiquidoTotal + " "
							+ ",VLRNOTA = ROUND((SELECT NVL(SUM((QTDNEG*VLRUNIT) + NVL(VLRSUBST,0)),0) FROM TGFITE i WHERE i.NUNOTA = c.NUNOTA),2) "
							+ "Where nunota = " + nuNota;

					EnviromentUtils.updateQueryConnection(sqlUpdCab);

					tempoAnterior = skwServicoProducao.printLogDebug(tempoAnterior, "Atualizando TGFCAB");

					// Called once per selected note, after its items and header were rewritten.
					skwServicoProducao.refazerFinanceiro(nuNota.longValue());

					tempoAnterior = skwServicoProducao.printLogDebug(tempoAnterior, "Refazer Financeiro");


				} catch (Exception e) {
					e.printStackTrace();
					// Only the message is kept. It ends the action with that error, which stops
					// processing of the remaining selected rows.
					throw new Exception(e.getMessage());
				}
			}


			mensagem.append("Coleta realizada com sucesso: " + mensagemColeta + ".");

			System.out.println("/*************** Fim - AcaoColetarPedido *****************/");
			// Measures from tempoInicio, so this log gives the time taken for all rows together.
			skwServicoProducao.printLogDebug(tempoInicio, "Tempo Total: ");
		} finally {
			// FINALIZANDO E MOSTRANDO SUCESSO DA OPERACAO
			contexto.setMensagemRetorno(mensagem.toString());
			// Each executor is closed once, after all rows, since each was reused for every note.
			queryNota.close();
			queryEmbalagemDisponivel.close();
			queryNotaItemAvo.close();
			queryEstoqueNotaItemAvo.close();
			queryItemEstoqueProprio.close();
		}
	}

}
