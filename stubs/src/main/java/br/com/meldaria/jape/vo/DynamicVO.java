package br.com.meldaria.jape.vo;

import java.math.BigDecimal;
import java.sql.Timestamp;
import java.util.Map;
import java.util.TreeMap;

/**
 * Stand-in for the ERP's value object of one entity row; fields are read by name in any case.
 */
public class DynamicVO {

	private final Map<String, Object> campos = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);

	public void setProperty(String nome, Object valor) {
		campos.put(nome, valor);
	}

	public Object getProperty(String nome) {
		return campos.get(nome);
	}

	public String asString(String nome) {
		Object valor = campos.get(nome);
		return valor == null ? null : valor.toString();
	}

	public BigDecimal asBigDecimal(String nome) {
		Object valor = campos.get(nome);
		return valor == null ? null : new BigDecimal(valor.toString());
	}

	public Timestamp asTimestamp(String nome) {
		return (Timestamp) campos.get(nome);
	}
}
