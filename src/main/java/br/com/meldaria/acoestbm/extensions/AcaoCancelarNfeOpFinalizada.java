/*
 * Cancels one selected sale note together with the production process linked to it. The note is
 * read from TGFCAB and from TGFCAB_EXC, tagged NORMAL or CANC, and joined to its TPRIPROC row. For
 * tipmov V the process instance is cancelled or closed, and each remittance note listed in TGFVAR
 * is unlinked and cancelled before the note itself. The code then returns the stock collection,
 * deletes or voids the process's other notes and resyncs the tpravo sequences. idiproc and idproc
 * are written inside the loop and read after it, both for the final cancelarOrdens call and for
 * the message.
 */
package br.com.meldaria.acoestbm.extensions;

import br.com.meldaria.acoestbm.services.SkwServicoCompras;
import br.com.meldaria.acoestbm.services.SkwServicoProducao;
import br.com.meldaria.acoestbm.util.EnviromentUtils;
import br.com.meldaria.extensions.actionbutton.AcaoRotinaJava;
import br.com.meldaria.extensions.actionbutton.ContextoAcao;
import br.com.meldaria.extensions.actionbutton.QueryExecutor;
import br.com.meldaria.extensions.actionbutton.Registro;
import br.com.meldaria.modelcore.MGEModelException;

import java.math.BigDecimal;

public class AcaoCancelarNfeOpFinalizada implements AcaoRotinaJava {
	/**
	 * Both services are rebuilt from the current context at the start of each run.
	 */
	private SkwServicoCompras skwServicoCompras;
	private SkwServicoProducao skwServicoProducao;

	public void doAction(ContextoAcao contexto) throws Exception {
		skwServicoProducao = new SkwServicoProducao(contexto);
		skwServicoCompras = new SkwServicoCompras(contexto);
		contexto.getUsuarioLogado().toString();
		StringBuffer mensagem = new StringBuffer();
		BigDecimal nuNota = BigDecimal.ZERO;
		QueryExecutor queryNota = contexto.getQuery();
		QueryExecutor queryNotaRemessa = contexto.getQuery();
		QueryExecutor queryNotaParaExcluir = contexto.getQuery();
		QueryExecutor queryExcluirInut = contexto.getQuery();
		// Zero means no process row has been read yet; every later process step requires a value
		// above zero.
		int idiproc = 0;
		int idproc = 0;
		try {

			Registro[] linhas = contexto.getLinhas();
			// An empty selection is rejected before the loop starts.
			if (linhas.length == 0 )
				throw new MGEModelException("Selecione uma Nota");
			for (Registro registro : linhas) {
				if (linhas.length == 0 )
					throw new MGEModelException("Selecione uma Nota");
				// A selection of more than one row is rejected on the first pass, so the loop body
				// only ever runs for a single record.
				if (linhas.length > 1 )
					throw new MGEModelException("Selecione apenas uma Nota");

				nuNota = (BigDecimal) registro.getCampo("NUNOTA");
				queryNota.setParam("NUNOTA", nuNota);

				// The first branch reads the live note through IDIPROC; the second reads the
				// TGFCAB_EXC copy through AD_IDIPROC, so a note already moved there still finds
				// its process. TIPO_CANC records which table the row came from.
				String sqlNotaSaida = " SELECT to_char('NORMAL') as TIPO_CANC, cab.codemp, cab.tipmov, cab.nunota, cab.numnota, cab.serienota, cab.chavenfe, cab.statusnfe, cab.statusnota, iproc.IDIPROC, iproc.IDPROC, iproc.STATUSPROC ";
				sqlNotaSaida += "\t\t  FROM TGFCAB cab, ";
				sqlNotaSaida += "\t\t       TPRIPROC iproc ";
				sqlNotaSaida += "\t\t WHERE cab.nunota = {NUNOTA} ";
				sqlNotaSaida += "\t\t AND iproc.IDIPROC = cab.IDIPROC ";
				sqlNotaSaida += "      Union ";
				sqlNotaSaida += "       SELECT to_char('CANC') as TIPO_CANC, cab.codemp, cab.tipmov, cab.nunota, cab.numnota, cab.serienota, cab.chavenfe, cab.statusnfe, cab.statusnota, iproc.IDIPROC, iproc.IDPROC, iproc.STATUSPROC ";
				sqlNotaSaida += "\t\t  FROM TGFCAB_EXC cab, ";
				sqlNotaSaida += "\t\t       TPRIPROC iproc ";
				sqlNotaSaida += "\t\t WHERE cab.nunota = {NUNOTA} ";
				sqlNotaSaida += "\t\t AND iproc.IDIPROC = cab.AD_IDIPROC ";
				System.out.println(sqlNotaSaida);

				queryNota.nativeSelect(sqlNotaSaida);

				// Each row overwrites idiproc and idproc, so code after this loop sees the values
				// from the last row.
				while (queryNota.next()) {
					String numUnico = queryNota.getString("nunota");
					idiproc = queryNota.getInt("IDIPROC");
					idproc = queryNota.getInt("IDPROC");
					String statusProc = queryNota.getString("STATUSPROC");
					String tipoCanc = queryNota.getString("TIPO_CANC");
					String tipMov = queryNota.getString("tipmov");
					System.out.println(tipoCanc);
					if (tipMov.equals("V")) {
						queryNotaRemessa.setParam("NUNOTA", nuNota);

						String sqlNotaRemessa = " SELECT DISTINCT var.nunota  ";
						sqlNotaRemessa += "\t\t  FROM TGFVAR var ";
						// Remittances are the notes of the TGFVAR rows whose origin is the selected note, each once.
						sqlNotaRemessa += "\t\t WHERE var.NUNOTAORIG = {NUNOTA} ";

						queryNotaRemessa.nativeSelect(sqlNotaRemessa);

						while (queryNotaRemessa.next()) {
							String numUnicoRemessa = queryNotaRemessa.getString("nunota");
							// An open process ('A') with both ids set is cancelled through the
							// service; otherwise the instance is marked 'C' directly, but only if
							// it is 'A' or 'F'.
							if (idproc > 0 && idiproc > 0 && statusProc.equals("A")) {
								skwServicoProducao.cancelarOrdens(new Long(idproc), new Long(idiproc));
							} else {
								String sqlIproc = " UPDATE TPRIPROC iproc ";
								sqlIproc += " SET iproc.STATUSPROC = 'C' ";
								sqlIproc += " WHERE iproc.STATUSPROC in('A','F') ";
								sqlIproc += " AND iproc.IDIPROC = " + idiproc + " ";
								EnviromentUtils.updateQueryConnection(sqlIproc);
							}

							// With numUnico 100 and remittance 200 the clause becomes IN(100,200),
							// so NUREM is cleared on both notes and their TGFVAR rows are deleted
							// before the remittance is cancelled.
							String sqlUpdRem = " UPDATE TGFCAB SET NUREM = null WHERE NUNOTA IN(" + numUnico + "," + numUnicoRemessa + ") ";
							EnviromentUtils.updateQueryConnection(sqlUpdRem);

							String sqlDelVar = " DELETE TGFVAR WHERE NUNOTA IN(" + numUnico + "," + numUnicoRemessa + ") ";
							EnviromentUtils.updateQueryConnection(sqlDelVar);

							skwServicoProducao.cancelarNota(new Long(numUnicoRemessa), "Cancelamento automatico processo beneficiamento");
						}

						// A CANC row comes from TGFCAB_EXC, so the note itself is cancelled only
						// for NORMAL rows, and only after its remittances.
						if(tipoCanc.equals("NORMAL"))
							skwServicoProducao.cancelarNota(new Long(numUnico), "Cancelamento automatico processo beneficiamento");

						if (idproc > 0 && idiproc > 0) {
							skwServicoProducao.retornarColetaEstoqueRondonopolis(null, new Long(idiproc),new Long(idproc));
						}

						// The first branch tags as Excluir the process notes that were never
						// numbered (NUMNOTA 0, no STATUSNFE) in status A or L. The second tags as
						// Inutilizar the released (L) numbered notes whose STATUSNFE is null or
						// 'R'. Both branches are limited to the listed CODTIPOPER values.
						String sqlExcluirInut = " Select cab.NUNOTA, ";
						sqlExcluirInut += "\t\t cab.CODEMP, ";
						sqlExcluirInut += "\t\t cab.IDIPROC, ";
						sqlExcluirInut += "\t\t cab.CODTIPOPER, ";
						sqlExcluirInut += "\t\t cab.STATUSNOTA, ";
						sqlExcluirInut += "\t\t cab.STATUSNFE, ";
						sqlExcluirInut += "\t\t cab.NUMNOTA, ";
						sqlExcluirInut += "\t\t cab.SERIENOTA, ";
						sqlExcluirInut += "\t\t TO_CHAR('Excluir') as TIPO_EXC ";
						sqlExcluirInut += "  From TGFCAB cab ";
						sqlExcluirInut += "  Where cab.IDIPROC = " + idiproc + " ";
						sqlExcluirInut += "  AND   CAB.STATUSNOTA IN('A','L') ";
						sqlExcluirInut += "  AND   CAB.NUMNOTA = 0 ";
						sqlExcluirInut += "  AND   CAB.STATUSNFE IS NULL ";
						sqlExcluirInut += "  AND   cab.CODTIPOPER IN(411,707,715,729) ";
						sqlExcluirInut += "     Union ";
						sqlExcluirInut += " Select cab.NUNOTA, ";
						sqlExcluirInut += "\t\t cab.CODEMP, ";
						sqlExcluirInut += "\t\t cab.IDIPROC, ";
						sqlExcluirInut += "\t\t cab.CODTIPOPER, ";
						sqlExcluirInut += "\t\t cab.STATUSNOTA, ";
						sqlExcluirInut += "\t\t cab.STATUSNFE, ";
						sqlExcluirInut += "\t\t cab.NUMNOTA, ";
						sqlExcluirInut += "\t\t cab.SERIENOTA, ";
						sqlExcluirInut += "\t\t TO_CHAR('Inutilizar') as TIPO_EXC ";
						sqlExcluirInut += "  From TGFCAB cab ";
						sqlExcluirInut += "  Where cab.IDIPROC = " + idiproc + " ";
						sqlExcluirInut += "  AND   CAB.STATUSNOTA IN('L') ";
						sqlExcluirInut += "  AND   CAB.NUMNOTA > 0 ";
						sqlExcluirInut += "  AND   (CAB.STATUSNFE IS NULL ";
						sqlExcluirInut += "  OR    CAB.STATUSNFE = 'R') ";
						sqlExcluirInut += "  AND   cab.CODTIPOPER IN(411,707,715,729) ";

						queryExcluirInut.nativeSelect(sqlExcluirInut);

						while (queryExcluirInut.next()) {
							// NUNOTA is read as int and widened to Long for the service call.
							Long nuNotaAssociada = new Long(queryExcluirInut.getInt("NUNOTA"));
							String tipoExclusao = queryExcluirInut.getString("TIPO_EXC");
							if (tipoExclusao.equals("Excluir")) {
								skwServicoProducao.excluirNotas(nuNotaAssociada);
								// The continue skips the Inutilizar test for rows that have just
								// been deleted.
								continue;
							}
							if (tipoExclusao.equals("Inutilizar")) {
								// The model passed to the voiding call is always "55", whatever
								// the note's own data.
								String modeloNota = "55";
								Long codemp = new Long(queryExcluirInut.getInt("CODEMP"));
								String serieNota = queryExcluirInut.getString("SERIENOTA");
								Long numNota = new Long(queryExcluirInut.getInt("NUMNOTA"));
								skwServicoProducao.gerarInutilizacaoDeNumeracaoNFE(codemp, modeloNota, serieNota, numNota, "Cancelamento automatico processo beneficiamento");
							}
						}
						queryExcluirInut.close();

						// The update covers every tpravo row, not only this process: any id whose
						// ad_sequenciaatual differs from the highest sequencia in ad_tpravomov
						// gets that maximum. For example, current 3 with movements up to 5 becomes
						// 5. Ids with no movements have a null maximum, fail the <> test and are
						// left alone.
						String sqlUpdEmb = " UPDATE tpravo av2 ";
						sqlUpdEmb += " SET ad_sequenciaatual =  ";
						sqlUpdEmb += "     (SELECT sequenciaatualnew ";
						sqlUpdEmb += "         FROM (SELECT id, ";
						sqlUpdEmb += "                      ad_label, ";
						sqlUpdEmb += "                      ad_sequenciaatual, ";
						sqlUpdEmb += "                      (select max(sequencia) ";
						sqlUpdEmb += "                           FROM ad_tpravomov m ";
						sqlUpdEmb += "                         where m.id = a.id) sequenciaatualnew ";
						sqlUpdEmb += "                FROM tpravo a) t ";
						sqlUpdEmb += "          WHERE ad_sequenciaatual <> sequenciaatualnew ";
						sqlUpdEmb += "             AND t.id = av2.id) ";
						sqlUpdEmb += "      WHERE av2.id in (SELECT id ";
						sqlUpdEmb += "                       FROM (SELECT id, ";
						sqlUpdEmb += "                                    ad_label, ";
						sqlUpdEmb += "                                    ad_sequenciaatual, ";
						sqlUpdEmb += "                                    (select max(sequencia) ";
						sqlUpdEmb += "                                       FROM ad_tpravomov m ";
						sqlUpdEmb += "                                     where m.id = a.id) sequenciaatualnew ";
						sqlUpdEmb += "                              FROM tpravo a) ";
						sqlUpdEmb += "                      WHERE ad_sequenciaatual <> sequenciaatualnew) ";
						System.out.println(sqlUpdEmb);

						EnviromentUtils.updateQueryConnection(sqlUpdEmb);
						// The continue keeps sale rows from reaching the error below.
						continue;
					}
					// Only rows whose tipmov is not "V" reach this point.
					contexto.mostraErro("A Nota n\u00e3o e Venda - " + nuNota);
				}

				// This runs after the loop for any note type and uses the ids from the last row
				// read.
				if (idproc > 0 && idiproc > 0) {
					skwServicoProducao.cancelarOrdens(new Long(idproc), new Long(idiproc));
				}

			}
			// The message reports the last idiproc read, or 0 when no row came back; it is reached
			// only if nothing threw.
			mensagem.append("Processo Finalizado com Sucesso - " + idiproc);
		} finally {
			queryNota.close();
			queryNotaRemessa.close();
			queryNotaParaExcluir.close();
			queryExcluirInut.close();

			contexto.setMensagemRetorno(mensagem.toString());
		}
	}
}
