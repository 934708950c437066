package br.com.meldaria.modelcore.util;

import br.com.meldaria.jape.EntityFacade;

/**
 * Stand-in for the ERP's factory of the entity facade.
 */
public final class EntityFacadeFactory {

	private static final EntityFacade FACADE = new EntityFacade();

	private EntityFacadeFactory() {
	}

	public static EntityFacade getDWFFacade() {
		return FACADE;
	}
}
