/*
 * Denies the selected orders by sending, for each row, its NUCHAVE, EVENTO and VLRATUAL to
 * SkwServicoVendas.liberarNegarLimites with the flag "N", the logged-in user and the OBSERVACAO
 * parameter, then returns either a success text or the first error as the action's message.
 */
package br.com.meldaria.acoestbm.extensions;

import br.com.meldaria.acoestbm.services.SkwServicoVendas;
import br.com.meldaria.extensions.actionbutton.AcaoRotinaJava;
import br.com.meldaria.extensions.actionbutton.ContextoAcao;
import br.com.meldaria.extensions.actionbutton.Registro;

import java.math.BigDecimal;

public class AcaoNegarPedido implements AcaoRotinaJava {

	private SkwServicoVendas skwServicoVendas;

	public void doAction(ContextoAcao contexto) throws Exception {

		this.skwServicoVendas = new SkwServicoVendas(contexto);

		String usuLogado = contexto.getUsuarioLogado().toString();
		String observacao = contexto.getParam("OBSERVACAO").toString();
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
						// When the row has no EVENTO, the fixed code 1001 is sent in its place.
						eventoStr = "1001";
					}

					BigDecimal vlrLib = (BigDecimal) registro.getCampo("VLRATUAL");

					this.skwServicoVendas.liberarNegarLimites(usuLogado, vlrLib.toString(), observacao, "N",
							nuNota.toString(), eventoStr);

				} catch (Exception e) {

					e.printStackTrace();
					// Rethrowing stops the loop at the first failing row, after earlier rows have
					// already been sent; the outer catch turns the message into the returned text,
					// so the success text is added only when every row passed.
					throw new Exception(e.getMessage());

				}
			}
			mensagem.append("Pedidos negados com sucesso");

		} catch (Exception e) {
			mensagem.append(e.getMessage());
		} finally {
			contexto.setMensagemRetorno(mensagem.toString());
		}
	}
}
