package standin.servicos;

/**
 * Stand-in for one service of the ERP's service layer: its effect on the stand-in database,
 * computed from the request.
 */
@FunctionalInterface
public interface Servico {

	void executar(Pedido pedido) throws Exception;
}
