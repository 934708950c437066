package br.com.meldaria.acoestbm.xsd.di;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlType;

/**
 * <p>Classe Java de deducao complex type.
 * <p>
 * <p>O seguinte fragmento do esquema especifica o coeteúdo esperado contido dentro desta classe.
 * <p>
 * <pre>
 * &lt;complexType name="deducao">
 *   &lt;complexContent>
 *     &lt;restriction base="{http://www.w3.org/2001/XMLSchema}anyType">
 *       &lt;sequence>
 *         &lt;element name="codigoDeducao" type="{http://www.w3.org/2001/XMLSchema}string" minOccurs="0"/>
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
@XmlType(name = "deducao", propOrder = {
        "codigoDeducao",
        "denominacao",
        "moedaNegociadaCodigo",
        "moedaNegociadaNome",
        "valorMoedaNegociada",
        "valorReais"
})
public class Deducao {

    // Has the same shape as Acrescimo except for codigoDeducao. The field names must keep matching
    // propOrder because JAXB binds by field.
    protected String codigoDeducao;
    protected String denominacao;
    protected String moedaNegociadaCodigo;
    protected String moedaNegociadaNome;
    protected String valorMoedaNegociada;
    // Both amounts stay as unparsed text, so sums or comparisons need explicit conversion. A
    // missing element gives null rather than zero.
    protected String valorReais;

    /**
     * Obtém o valor da propriedade codigoDeducao.
     *
     * @return possible object is
     * {@link String }
     */
    public String getCodigoDeducao() {
        // Null when the element was absent, since all elements here are optional.
        return codigoDeducao;
    }

    /**
     * Define o valor da propriedade codigoDeducao.
     *
     * @param value allowed object is
     *              {@link String }
     */
    public void setCodigoDeducao(String value) {
        // Stores the reference directly. A null value causes the element to be skipped when
        // marshalling.
        this.codigoDeducao = value;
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
