/*
 * Handles each selected liberation row in turn. It calls liberarNegarLimites on the sales service,
 * moves the note's negotiation, entry and billing dates up to today, and confirms the note through
 * the production service. When a CODUSU parameter was given, it also writes that user onto the
 * note's still-open TSILIB record. The first failing row stops the loop, and its message replaces
 * the success text.
 */
package br.com.meldaria.acoestbm.extensions;

import br.com.meldaria.acoestbm.services.SkwServicoProducao;
import br.com.meldaria.acoestbm.services.SkwServicoVendas;
import br.com.meldaria.acoestbm.util.EnviromentUtils;
import br.com.meldaria.extensions.actionbutton.AcaoRotinaJava;
import br.com.meldaria.extensions.actionbutton.ContextoAcao;
import br.com.meldaria.extensions.actionbutton.QueryExecutor;
import br.com.meldaria.extensions.actionbutton.Registro;

import java.math.BigDecimal;

public class AcaoLiberarPedido implements AcaoRotinaJava {
	private SkwServicoVendas skwServicoVendas;
	private SkwServicoProducao skwServicoProducao;

	public void doAction(ContextoAcao contexto) throws Exception {
		QueryExecutor query = contexto.getQuery();
		this.skwServicoVendas = new SkwServicoVendas(contexto);
		this.skwServicoProducao = new SkwServicoProducao(contexto);
		String usuLogado = contexto.getUsuarioLogado().toString();
		String usuarioLiberacao = "";
		if (contexto.getParam("CODUSU") != null) {
			usuarioLiberacao = contexto.getParam("CODUSU").toString();
		}
		StringBuffer mensagem = new StringBuffer();
		try {
			Registro[] linhas = contexto.getLinhas();
			for (Registro registro : linhas) {
				try {
					BigDecimal nuNota = (BigDecimal) registro.getCampo("NUCHAVE");
					BigDecimal evento = (BigDecimal) registro.getCampo("EVENTO");
					String eventoStr = "";
					if (evento != null) {
						eventoStr = evento.toString();
					} else {
						// Without an EVENTO field, event code 1001 is sent instead.
						eventoStr = "1001";
					}
					BigDecimal vlrLib = (BigDecimal) registro.getCampo("VLRATUAL");
					
					// The arguments are, in order: the logged user, the row's VLRATUAL value, an
					// empty string, the flag "S", the note number and the event code.
					this.skwServicoVendas.liberarNegarLimites(usuLogado, vlrLib.toString(), "", "S", nuNota.toString(), eventoStr);
					String sqlUpdCab = " UPDATE TGFCAB c  ";
					
					sqlUpdCab += " \t\t SET \tDTNEG = TRUNC(SYSDATE), DTENTSAI = TRUNC(SYSDATE) ";
					
					// Dates only move forward. A note negotiated yesterday gets today's date,
					// while one already dated today is left unchanged by the TRUNC(dtneg) <
					// TRUNC(SYSDATE) filter.
					sqlUpdCab += "       WHERE  nunota = " + nuNota + " \t\t\tAND TRUNC(dtneg) < TRUNC(SYSDATE)";
					
					EnviromentUtils.updateQueryConnection(sqlUpdCab);
					
					String sqlUpd2 = " UPDATE TGFCAB c  ";
					
					sqlUpd2 += " \t\t SET dtfatur = TRUNC(SYSDATE) ";
					
					// The billing date follows the same rule in a separate statement, so DTFATUR
					// is updated even when DTNEG was not.
					sqlUpd2 += "       WHERE  nunota = " + nuNota + " \t\t\tAND TRUNC(dtfatur) < TRUNC(SYSDATE)";
					
					EnviromentUtils.updateQueryConnection(sqlUpd2);
					
					if (nuNota != null) {
						// Runs after both date updates, so the confirmation sees the note with
						// today's dates.
						this.skwServicoProducao.confirmarNota(nuNota.longValue());
					}
					String sqlNota = " \tSELECT \tevento ";
					
					sqlNota += "\t  \tFROM \ttsilib l ";
					
					sqlNota += "\t \tWHERE \tl.tabela = 'TGFCAB' ";
					
					sqlNota += "\t   \t\tAND l.nuchave = {NUNOTA} ";
					
					sqlNota += "\t   \t\tAND DHLIB IS NULL ";
					
					query.setParam("NUNOTA", nuNota);
					query.nativeSelect(sqlNota);
					String eventoAtual = null;

					// When several open records exist for the note, the last row returned wins.
					while (query.next()) {
						eventoAtual = query.getString("evento");
					}

					// usuarioLiberacao starts as an empty string, so this update runs only when
					// CODUSU was passed with a non-empty value and an open record remains.
					if ((eventoAtual != null) && (usuarioLiberacao != null)
							&& (!("".equals(usuarioLiberacao)))) {
						QueryExecutor queryUpdTsiLib = contexto.getQuery();
						queryUpdTsiLib.setParam("CODUSULIB", usuarioLiberacao);
						queryUpdTsiLib.setParam("NUCHAVE", nuNota);
						queryUpdTsiLib.setParam("EVENTO", eventoAtual);
						queryUpdTsiLib.update(new StringBuilder(" UPDATE TSILIB SET CODUSULIB = {CODUSULIB}").append(" WHERE nuchave = {NUCHAVE}").append(" AND EVENTO = {EVENTO}").append(" AND DHLIB IS NULL ").toString());
						queryUpdTsiLib.close();

					}

					query.close();
				} catch (Exception e) {
					e.printStackTrace();
					query.close();
					// Rethrowing stops the remaining selected rows. Only the message text reaches
					// the outer catch, which puts it in the return text instead of the success
					// message.
					throw new Exception(e.getMessage());
				}
			}
			mensagem.append("Pedidos liberados com sucesso");
		} catch (Exception e) {
			mensagem.append(e.getMessage());
		} finally {
			contexto.setMensagemRetorno(mensagem.toString());
		}
	}
}
