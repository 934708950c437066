/*
 * JAXB-bound holder for a payment record of the "pagamento" XML type, with no logic of its own.
 * Unmarshalling fills the eleven String fields, and the propOrder list fixes the order of the
 * child elements when the object is marshalled. Dates and amounts are kept as raw text, so any
 * parsing or validation is up to callers.
 */
package br.com.meldaria.acoestbm.xsd.di;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlType;

/**
 * With FIELD access, JAXB reads and writes the protected fields directly and skips these getters
 * and setters, so logic added to a setter would not run during unmarshalling.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "pagamento", propOrder = {
    "agenciaPagamento",
    "bancoPagamento",
    "codigoReceita",
    "codigoTipoPagamento",
    "contaPagamento",
    "dataPagamento",
    "nomeTipoPagamento",
    "numeroRetificacao",
    "valorJurosEncargos",
    "valorMulta",
    "valorReceita"
})
public class Pagamento {

    // Each field name must match an entry in propOrder above; renaming one without updating the
    // list makes JAXB context creation fail.
    protected String agenciaPagamento;
    protected String bancoPagamento;
    protected String codigoReceita;
    protected String codigoTipoPagamento;
    protected String contaPagamento;
    // The date is kept as the text received, with no format check or conversion.
    protected String dataPagamento;
    protected String nomeTipoPagamento;
    protected String numeroRetificacao;
    // Amounts stay as strings, so callers must parse them before doing arithmetic.
    protected String valorJurosEncargos;
    protected String valorMulta;
    protected String valorReceita;

    public String getAgenciaPagamento() {
        return agenciaPagamento;
    }
    public void setAgenciaPagamento(String value) {
        this.agenciaPagamento = value;
    }

    public String getBancoPagamento() {
        return bancoPagamento;
    }
    public void setBancoPagamento(String value) {
        this.bancoPagamento = value;
    }

    public String getCodigoReceita() {
        return codigoReceita;
    }
    public void setCodigoReceita(String value) {
        this.codigoReceita = value;
    }

    public String getCodigoTipoPagamento() {
        return codigoTipoPagamento;
    }
    public void setCodigoTipoPagamento(String value) {
        this.codigoTipoPagamento = value;
    }

    public String getContaPagamento() {
        return contaPagamento;
    }
    public void setContaPagamento(String value) {
        this.contaPagamento = value;
    }

    public String getDataPagamento() {
        return dataPagamento;
    }
    public void setDataPagamento(String value) {
        this.dataPagamento = value;
    }

    public String getNomeTipoPagamento() {
        return nomeTipoPagamento;
    }
    public void setNomeTipoPagamento(String value) {
        this.nomeTipoPagamento = value;
    }

    public String getNumeroRetificacao() {
        return numeroRetificacao;
    }
    public void setNumeroRetificacao(String value) {
        this.numeroRetificacao = value;
    }

    public String getValorJurosEncargos() {
        return valorJurosEncargos;
    }
    public void setValorJurosEncargos(String value) {
        this.valorJurosEncargos = value;
    }

    public String getValorMulta() {
        return valorMulta;
    }
    public void setValorMulta(String value) {
        this.valorMulta = value;
    }

    public String getValorReceita() {
        return valorReceita;
    }
    // Passing null leaves the field unset, and JAXB then omits the element when marshalling.
    public void setValorReceita(String value) {
        this.valorReceita = value;
    }
}
