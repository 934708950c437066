package standin;

/**
 * Stand-in host: the settings of the stand-in ERP (database URL and the like). A setting is read
 * from the Java system property of the same name, else its default is used.
 */
public final class Settings {

	private Settings() {
	}

	public static String get(String nome, String padrao) {
		String valor = System.getProperty(nome);
		return valor == null || valor.isEmpty() ? padrao : valor;
	}
}
