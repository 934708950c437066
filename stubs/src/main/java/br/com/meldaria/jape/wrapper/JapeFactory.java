package br.com.meldaria.jape.wrapper;

import java.util.Map;

/**
 * Stand-in for the ERP's entity DAO factory, over a small map of the entity names the project uses
 * to their tables and primary keys.
 */
public final class JapeFactory {

	private static final Map<String, String[]> ENTIDADES = Map.of(
			"ParametrosExtensoes", new String[] { "AD_PARAMETROSEXTENSOES", "PARAMETRO" },
			"Usuario", new String[] { "TSIUSU", "CODUSU" },
			"Contrato", new String[] { "TCSCON", "NUMCONTRATO" },
			"TipoOperacao", new String[] { "TGFTOP", "CODTIPOPER", "DHALTER" },
			"TipoNegociacao", new String[] { "TGFTPV", "CODTIPVENDA", "DHALTER" });

	private JapeFactory() {
	}

	public static JapeWrapper dao(String entidade) {
		String[] mapa = ENTIDADES.get(entidade);
		if (mapa == null) {
			throw new IllegalArgumentException("Entidade desconhecida: " + entidade);
		}
		String[] chave = new String[mapa.length - 1];
		System.arraycopy(mapa, 1, chave, 0, chave.length);
		return new JapeWrapper(mapa[0], chave);
	}
}
