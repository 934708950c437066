package br.com.meldaria.acoestbm.entity;

/**
 * The recipient's manifest of an NF-e (an event sent to SEFAZ about a received note): the note's
 * access key, the company and note it was entered as, and the event type (210200: operation
 * confirmed).
 */
public class Manifesto {

	private String chaveNFe;
	private String codEmp;
	private String nuNota;
	private String tipoEvento;

	public String getChaveNFe() {
		return chaveNFe;
	}

	public void setChaveNFe(String chaveNFe) {
		this.chaveNFe = chaveNFe;
	}

	public String getCodEmp() {
		return codEmp;
	}

	public void setCodEmp(String codEmp) {
		this.codEmp = codEmp;
	}

	public String getNuNota() {
		return nuNota;
	}

	public void setNuNota(String nuNota) {
		this.nuNota = nuNota;
	}

	public String getTipoEvento() {
		return tipoEvento;
	}

	public void setTipoEvento(String tipoEvento) {
		this.tipoEvento = tipoEvento;
	}
}
