package br.com.meldaria.modelcore;

/**
 * Stand-in for the ERP's business exception.
 */
public class MGEModelException extends Exception {

	private static final long serialVersionUID = 1L;

	public MGEModelException(String mensagem) {
		super(mensagem);
	}

	public MGEModelException(String mensagem, Throwable causa) {
		super(mensagem, causa);
	}

	public static void throwMe(Exception e) throws MGEModelException {
		if (e instanceof MGEModelException) {
			throw (MGEModelException) e;
		}
		throw new MGEModelException(e.getMessage(), e);
	}
}
