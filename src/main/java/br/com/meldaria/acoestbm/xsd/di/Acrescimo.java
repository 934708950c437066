package br.com.meldaria.acoestbm.xsd.di;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlType;

/**
 * <p>Classe Java de acrescimo complex type.
 * <p>
 * <p>O seguinte fragmento do esquema especifica o coeteúdo esperado contido dentro desta classe.
 * <p>
 * <pre>
 * &lt;complexType name="acrescimo">
 *   &lt;complexContent>
 *     &lt;restriction base="{http://www.w3.org/2001/XMLSchema}anyType">
 *       &lt;sequence>
 *         &lt;element name="codigoAcrescimo" type="{http://www.w3.org/2001/XMLSchema}string" minOccurs="0"/>
 *         &lt;element name="denominacao" type="{http://www.w3.org/2001/XMLSchema}string" minOccurs="0"/>
 *         &lt;element name="moedaNegociadaCodigo" type="{http://www.w3.org/2001/XMLSchema}string" minOccurs="0"/>
 *         &lt;element name="moedaNegociadaNome" type="{http://www.w3.org/2001/XMLSchema}string" minOccurs="0"/>
 *         &lt;element name="valorMoedaNegociada" type="{http://www.w3.org/2001/XMLSchema}string" minOccurs="0"/>
 *         &lt;element name="valorReais" type="{http://www.w3.org/2001/XMLSchema}string" minOccurs="0"/>
 *       &lt;/sequence>
 *     &lt;/restriction>
 *   &lt;/complexContent>
 * &lt;/complexType>
 * </pre>
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "acrescimo", propOrder = {
        "codigoAcrescimo",
        "denominacao",
        "moedaNegociadaCodigo",
        "moedaNegociadaNome",
        "valorMoedaNegociada",
        "valorReais"
})
public class Acrescimo {

    // With FIELD access JAXB reads and writes these fields directly. Each field name must stay
    // identical to its propOrder entry and to the schema element name, or the field stops binding.
    protected String codigoAcrescimo;
    protected String denominacao;
    protected String moedaNegociadaCodigo;
    protected String moedaNegociadaNome;
    protected String valorMoedaNegociada;
    // Amounts are kept as raw text exactly as received. Nothing here parses or checks them, so
    // callers converting valorReais or valorMoedaNegociada must handle null, blank values and the
    // number format themselves.
    protected String valorReais;

    /**
     * Obtém o valor da propriedade codigoAcrescimo.
     *
     * @return possible object is
     * {@link String }
     */
    public String getCodigoAcrescimo() {
        // Null when the element was absent from the XML, since every element in this type is
        // optional.
        return codigoAcrescimo;
    }

    /**
     * Define o valor da propriedade codigoAcrescimo.
     *
     * @param value allowed object is
     *              {@link String }
     */
    public void setCodigoAcrescimo(String value) {
        // Stores the value as given, without validation. A null value makes the element be left
        // out when marshalling.
        this.codigoAcrescimo = value;
    }

    /**
     * Obtém o valor da propriedade denominacao.
     *
     * @return possible object is
     * {@link String }
     */
    public String getDenominacao() {
        return denominacao;
    }

    /**
     * Define o valor da propriedade denominacao.
     *
     * @param value allowed object is
     *              {@link String }
     */
    public void setDenominacao(String value) {
        this.denominacao = value;
    }

    /**
     * Obtém o valor da propriedade moedaNegociadaCodigo.
     *
     * @return possible object is
     * {@link String }
     */
    public String getMoedaNegociadaCodigo() {
        return moedaNegociadaCodigo;
    }

    /**
     * Define o valor da propriedade moedaNegociadaCodigo.
     *
     * @param value allowed object is
     *              {@link String }
     */
    public void setMoedaNegociadaCodigo(String value) {
        this.moedaNegociadaCodigo = value;
    }

    /**
     * Obtém o valor da propriedade moedaNegociadaNome.
     *
     * @return possible object is
     * {@link String }
     */
    public String getMoedaNegociadaNome() {
        return moedaNegociadaNome;
    }

    /**
     * Define o valor da propriedade moedaNegociadaNome.
     *
     * @param value allowed object is
     *              {@link String }
     */
    public void setMoedaNegociadaNome(String value) {
        this.moedaNegociadaNome = value;
    }

    /**
     * Obtém o valor da propriedade valorMoedaNegociada.
     *
     * @return possible object is
     * {@link String }
     */
    public String getValorMoedaNegociada() {
        return valorMoedaNegociada;
    }

    /**
     * Define o valor da propriedade valorMoedaNegociada.
     *
     * @param value allowed object is
     *              {@link String }
     */
    public void setValorMoedaNegociada(String value) {
        this.valorMoedaNegociada = value;
    }

    /**
     * Obtém o valor da propriedade valorReais.
     *
     * @return possible object is
     * {@link String }
     */
    public String getValorReais() {
        return valorReais;
    }

    /**
     * Define o valor da propriedade valorReais.
     *
     * @param value allowed object is
     *              {@link String }
     */
    public void setValorReais(String value) {
        this.valorReais = value;
    }

}
