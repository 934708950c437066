package br.com.meldaria.extensions.actionbutton;

import java.math.BigDecimal;
import java.util.Map;

import br.com.meldaria.modelcore.MGEModelException;

/**
 * Stand-in for what the ERP hands an action button: the selected rows (and their parent row), the
 * button's parameters, the logged user, queries on the database, and the message shown at the end.
 * mostraErro shows an error and ends the action by throwing; confirmar answers yes.
 */
public class ContextoAcao {

	private final Registro[] linhas;
	private final Registro linhaPai;
	private final Map<String, Object> parametros;
	private final BigDecimal usuarioLogado;
	private String mensagemRetorno;

	public ContextoAcao(Registro[] linhas, Registro linhaPai, Map<String, Object> parametros, BigDecimal usuarioLogado) {
		this.linhas = linhas;
		this.linhaPai = linhaPai;
		this.parametros = parametros;
		this.usuarioLogado = usuarioLogado;
	}

	public Registro[] getLinhas() {
		return linhas;
	}

	public Registro getLinhaPai() {
		return linhaPai;
	}

	public Object getParam(String nome) {
		return parametros.get(nome);
	}

	public BigDecimal getUsuarioLogado() {
		return usuarioLogado;
	}

	public QueryExecutor getQuery() {
		return new QueryExecutor();
	}

	public void mostraErro(String mensagem) throws MGEModelException {
		throw new MGEModelException(mensagem);
	}

	public boolean confirmar(String titulo, String mensagem, int sequencia) {
		System.out.println("Confirmação [" + sequencia + "] " + titulo + ": " + mensagem + " -> Sim");
		return true;
	}

	public void setMensagemRetorno(String mensagem) {
		mensagemRetorno = mensagem;
	}

	public String getMensagemRetorno() {
		return mensagemRetorno;
	}
}
