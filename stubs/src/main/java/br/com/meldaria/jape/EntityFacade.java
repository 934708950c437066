package br.com.meldaria.jape;

import br.com.meldaria.jape.dao.JdbcWrapper;

/**
 * Stand-in for the ERP's entity facade: the way to the database.
 */
public class EntityFacade {

	public JdbcWrapper getJdbcWrapper() {
		return new JdbcWrapper();
	}
}
