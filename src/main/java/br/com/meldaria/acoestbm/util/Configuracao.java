package br.com.meldaria.acoestbm.util;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.util.Properties;

/**
 * The extensions' settings: acoestbm.properties, where a Java system property of the same name
 * overrides each entry.
 */
public final class Configuracao {

	private static final Properties ARQUIVO = new Properties();

	static {
		try (InputStream in = Configuracao.class.getResourceAsStream("/acoestbm.properties")) {
			if (in != null) {
				ARQUIVO.load(in);
			}
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
	}

	private Configuracao() {
	}

	public static String get(String nome) {
		return System.getProperty(nome, ARQUIVO.getProperty(nome));
	}
}
