package br.com.meldaria.jape.wrapper;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import br.com.meldaria.jape.vo.DynamicVO;
import standin.Database;

/**
 * Stand-in for the ERP's entity DAO: reads rows of the entity's table.
 */
public class JapeWrapper {

	private final String tabela;
	private final String[] chave;

	JapeWrapper(String tabela, String[] chave) {
		this.tabela = tabela;
		this.chave = chave;
	}

	/** The row whose primary key is the given value(s), or null. */
	public DynamicVO findByPK(Object... valores) throws SQLException {
		StringBuilder where = new StringBuilder();
		for (int i = 0; i < valores.length; i++) {
			where.append(i == 0 ? "" : " AND ").append(chave[i]).append(" = ?");
		}
		List<DynamicVO> linhas = find(where.toString(), valores);
		return linhas.isEmpty() ? null : linhas.get(0);
	}

	/** The rows matching a WHERE expression with '?' parameters. */
	public List<DynamicVO> find(String where, Object[] valores) throws SQLException {
		List<DynamicVO> linhas = new ArrayList<>();
		try (Connection conexao = Database.connect();
				PreparedStatement ps = conexao.prepareStatement("SELECT * FROM " + tabela + " WHERE " + where)) {
			for (int i = 0; i < valores.length; i++) {
				ps.setObject(i + 1, valores[i]);
			}
			try (ResultSet rs = ps.executeQuery()) {
				ResultSetMetaData meta = rs.getMetaData();
				while (rs.next()) {
					DynamicVO vo = new DynamicVO();
					for (int c = 1; c <= meta.getColumnCount(); c++) {
						vo.setProperty(meta.getColumnLabel(c), rs.getObject(c));
					}
					linhas.add(vo);
				}
			}
		}
		return linhas;
	}
}
