package br.com.meldaria.extensions.actionbutton;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import standin.Database;

/**
 * Stand-in for one row selected on an ERP screen: its fields by name (any case). setCampo and save
 * write changed fields back to the row of its table.
 */
public class Registro {

	private final String tabela;
	private final Map<String, Object> chave;
	private final Map<String, Object> campos = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
	private final Map<String, Object> alterados = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);

	public Registro(String tabela, Map<String, Object> chave, Map<String, Object> campos) {
		this.tabela = tabela;
		this.chave = chave;
		this.campos.putAll(campos);
	}

	public Object getCampo(String nome) {
		return campos.get(nome);
	}

	public void setCampo(String nome, Object valor) {
		campos.put(nome, valor);
		alterados.put(nome, valor);
	}

	public void save() throws SQLException {
		if (alterados.isEmpty()) {
			return;
		}
		StringBuilder sql = new StringBuilder("UPDATE ").append(tabela).append(" SET ");
		List<Object> valores = new ArrayList<>();
		for (Map.Entry<String, Object> campo : alterados.entrySet()) {
			sql.append(valores.isEmpty() ? "" : ", ").append(campo.getKey()).append(" = ?");
			valores.add(campo.getValue());
		}
		String separador = " WHERE ";
		for (Map.Entry<String, Object> campo : chave.entrySet()) {
			sql.append(separador).append(campo.getKey()).append(" = ?");
			valores.add(campo.getValue());
			separador = " AND ";
		}
		try (Connection conexao = Database.connect(); PreparedStatement ps = conexao.prepareStatement(sql.toString())) {
			for (int i = 0; i < valores.size(); i++) {
				ps.setObject(i + 1, valores.get(i));
			}
			ps.executeUpdate();
		}
		alterados.clear();
	}
}
