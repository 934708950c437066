/*
 * Settles each selected financial title and records a matching bank movement of the same value.
 * The movement goes from the cash account to the bank account, both given as action parameters.
 * Constants shared with the financial service are copied into fields when the instance is created.
 * One buffer collects a trace of each row's values and is handed to both service calls. It is
 * shown only if something fails.
 */
package br.com.meldaria.acoestbm.extensions;

import br.com.meldaria.acoestbm.services.SkwServicoFinanceiro;
import br.com.meldaria.extensions.actionbutton.AcaoRotinaJava;
import br.com.meldaria.extensions.actionbutton.ContextoAcao;
import br.com.meldaria.extensions.actionbutton.Registro;

/**
 * @name : [Venda] Automatizar baixa de pedidos antecipados
 * 
 * @description : Botao para dar baixa em pedidos adiantados
 * 
 */
public class AcaoAutomatizarBaixaDePedidosAntecipados implements AcaoRotinaJava {

	private SkwServicoFinanceiro skwServicoFinanceiro;

	/**
	 * These four values are read from the service's static fields when the action object is
	 * created, not on each call.
	 */
	String codLanDestino = SkwServicoFinanceiro.codLanDestino;
	String origemMovimento = SkwServicoFinanceiro.origemMovimento;
	String codTipOperSangriaSuprimento = SkwServicoFinanceiro.codTipOperSangriaSuprimento;
	String historico = SkwServicoFinanceiro.historicoSangria;

	public void doAction(ContextoAcao contexto) throws Exception {

		skwServicoFinanceiro = new SkwServicoFinanceiro(contexto);
		StringBuffer mensagem = new StringBuffer();


		String vlrDesdob = "";
		int codLancamentoOrigem = 22; 

		String topBaixa = "1100";
        Boolean statusDaBaixa = null;
        
        // Both accounts are checked before the try block. A missing one throws a plain message
        // without the trace wrapper.
        String contaCaixa = (String) contexto.getParam("CONTACAIXA");
        if(contaCaixa == null || contaCaixa.equals("") ) {
        	throw new Exception("Conta Caixa não inserida");
        }
        
        String contaBanco = (String) contexto.getParam("CONTABANCO");
        if(contaBanco == null || contaBanco.equals("") ) {
        	throw new Exception("Conta Banco não inserida");
        }

		String usuLogado = contexto.getUsuarioLogado().toString();
		
		try {

			Registro[] linhas = contexto.getLinhas();
			
			// An empty selection is rejected inside the try block, so its message is wrapped with
			// the still-empty trace.
			if(linhas == null || linhas.length == 0) {
				throw new Exception(" Nenhuma Nota Selecionada");
			}
			
			for (Registro registro : linhas) {

						vlrDesdob = registro.getCampo("VLRDESDOB").toString();
						String nuFin = registro.getCampo("NUFIN").toString();
	      	 	        String codEmp = registro.getCampo("CODEMP").toString();
	      	 	        String numNota = registro.getCampo("NUMNOTA").toString();
						
						// The entries are appended with no separators and build up across rows.
						// With two rows, the second row's values follow straight after the first
						// row's.
						mensagem.append("usuLogado : " + usuLogado );
						mensagem.append( "codEmp : " + codEmp );
						mensagem.append( "vlrDesdob : " + vlrDesdob );
						mensagem.append( "contaCaixa : " + contaCaixa );
						mensagem.append( "numNota : " + numNota );
						mensagem.append( "topBaixa : " + topBaixa );
						mensagem.append( "codLancamento : " + codLancamentoOrigem );
						mensagem.append( "codLanDestino : " + codLanDestino );
						
                  
                        skwServicoFinanceiro.baixarTitulo(usuLogado, nuFin, codEmp, vlrDesdob, contaCaixa,
                        		codLancamentoOrigem, numNota, topBaixa, mensagem);
                        
                        // This runs only after baixarTitulo returns, using the same vlrDesdob, so
                        // each movement matches the title just settled.
                        skwServicoFinanceiro.saveMovimentoBancario(usuLogado, contaCaixa, contaBanco, codLancamentoOrigem, codLanDestino, vlrDesdob,
                        		origemMovimento, historico, codTipOperSangriaSuprimento, mensagem);
			}

			// On success the collected trace is dropped, and only this fixed text is shown.
			contexto.setMensagemRetorno("Titulo baixado com Sucesso");

		} catch (Exception e) {
			e.printStackTrace();
			// The error includes every row's trace gathered so far, including rows already
			// processed before the failure.
			throw new Exception("Erro: (mensagem: " + mensagem.toString() + ") - " +e.getMessage());
		}

	}
}
