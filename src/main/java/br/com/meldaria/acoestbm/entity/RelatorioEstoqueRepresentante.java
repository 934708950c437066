package br.com.meldaria.acoestbm.entity;

import java.math.BigDecimal;

/**
 * One product line of the representative stock report (report 126): the layout's fields are these
 * properties.
 */
public class RelatorioEstoqueRepresentante {

	private BigDecimal codProd;
	private String descProd;
	private BigDecimal qtdeEstoque;
	private BigDecimal qtdeDisponivel;
	private Integer corPadrao;

	public BigDecimal getCodProd() {
		return codProd;
	}

	public void setCodProd(BigDecimal codProd) {
		this.codProd = codProd;
	}

	public String getDescProd() {
		return descProd;
	}

	public void setDescProd(String descProd) {
		this.descProd = descProd;
	}

	public BigDecimal getQtdeEstoque() {
		return qtdeEstoque;
	}

	public void setQtdeEstoque(BigDecimal qtdeEstoque) {
		this.qtdeEstoque = qtdeEstoque;
	}

	public BigDecimal getQtdeDisponivel() {
		return qtdeDisponivel;
	}

	public void setQtdeDisponivel(BigDecimal qtdeDisponivel) {
		this.qtdeDisponivel = qtdeDisponivel;
	}

	/** 0 normal, 1 nothing in stock nor in process, 2 nothing in stock but some in process. */
	public Integer getCorPadrao() {
		return corPadrao;
	}

	public void setCorPadrao(Integer corPadrao) {
		this.corPadrao = corPadrao;
	}
}
