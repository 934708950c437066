package br.com.meldaria.acoestbm.xsd.di;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlType;

/**
 * <p>Classe Java de certificadoMercosul complex type.
 * <p>
 * <p>O seguinte fragmento do esquema especifica o coeteúdo esperado contido dentro desta classe.
 * <p>
 * <pre>
 * &lt;complexType name="certificadoMercosul">
 *   &lt;complexContent>
 *     &lt;restriction base="{http://www.w3.org/2001/XMLSchema}anyType">
 *       &lt;sequence>
 *         &lt;element name="numeroCertificado" type="{http://www.w3.org/2001/XMLSchema}string" minOccurs="0"/>
 *         &lt;element name="numeroDE" type="{http://www.w3.org/2001/XMLSchema}string" minOccurs="0"/>
 *         &lt;element name="numeroItem" type="{http://www.w3.org/2001/XMLSchema}string" minOccurs="0"/>
 *         &lt;element name="paisCodigo" type="{http://www.w3.org/2001/XMLSchema}string" minOccurs="0"/>
 *         &lt;element name="paisNome" type="{http://www.w3.org/2001/XMLSchema}string" minOccurs="0"/>
 *         &lt;element name="quantidade" type="{http://www.w3.org/2001/XMLSchema}string" minOccurs="0"/>
 *         &lt;element name="reFinal" type="{http://www.w3.org/2001/XMLSchema}string" minOccurs="0"/>
 *         &lt;element name="reInicial" type="{http://www.w3.org/2001/XMLSchema}string" minOccurs="0"/>
 *       &lt;/sequence>
 *     &lt;/restriction>
 *   &lt;/complexContent>
 * &lt;/complexType>
 * </pre>
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "certificadoMercosul", propOrder = {
        "numeroCertificado",
        "numeroDE",
        "numeroItem",
        "paisCodigo",
        "paisNome",
        "quantidade",
        "reFinal",
        "reInicial"
})
public class CertificadoMercosul {

    // Under FIELD access the field names are the binding keys. They must match propOrder exactly,
    // including the capitalization of numeroDE.
    protected String numeroCertificado;
    protected String numeroDE;
    protected String numeroItem;
    protected String paisCodigo;
    protected String paisNome;
    // quantidade is plain text with no numeric parsing or range check, so an empty or malformed
    // value reaches callers unchanged.
    protected String quantidade;
    // reFinal and reInicial are independent strings, and nothing checks that they form a valid
    // range. propOrder writes reFinal before reInicial.
    protected String reFinal;
    protected String reInicial;

    /**
     * Obtém o valor da propriedade numeroCertificado.
     *
     * @return possible object is
     * {@link String }
     */
    public String getNumeroCertificado() {
        // May return null, since every element in this type is optional.
        return numeroCertificado;
    }

    /**
     * Define o valor da propriedade numeroCertificado.
     *
     * @param value allowed object is
     *              {@link String }
     */
    public void setNumeroCertificado(String value) {
        // Setters only assign. JAXB bypasses them and writes the fields directly, so logic added
        // to a setter would not run during unmarshalling.
        this.numeroCertificado = value;
    }

    /**
     * Obtém o valor da propriedade numeroDE.
     *
     * @return possible object is
     * {@link String }
     */
    public String getNumeroDE() {
        return numeroDE;
    }

    /**
     * Define o valor da propriedade numeroDE.
     *
     * @param value allowed object is
     *              {@link String }
     */
    public void setNumeroDE(String value) {
        this.numeroDE = value;
    }

    /**
     * Obtém o valor da propriedade numeroItem.
     *
     * @return possible object is
     * {@link String }
     */
    public String getNumeroItem() {
        return numeroItem;
    }

    /**
     * Define o valor da propriedade numeroItem.
     *
     * @param value allowed object is
     *              {@link String }
     */
    public void setNumeroItem(String value) {
        this.numeroItem = value;
    }

    /**
     * Obtém o valor da propriedade paisCodigo.
     *
     * @return possible object is
     * {@link String }
     */
    public String getPaisCodigo() {
        return paisCodigo;
    }

    /**
     * Define o valor da propriedade paisCodigo.
     *
     * @param value allowed object is
     *              {@link String }
     */
    public void setPaisCodigo(String value) {
        this.paisCodigo = value;
    }

    /**
     * Obtém o valor da propriedade paisNome.
     *
     * @return possible object is
     * {@link String }
     */
    public String getPaisNome() {
        return paisNome;
    }

    /**
     * Define o valor da propriedade paisNome.
     *
     * @param value allowed object is
     *              {@link String }
     */
    public void setPaisNome(String value) {
        this.paisNome = value;
    }

    /**
     * Obtém o valor da propriedade quantidade.
     *
     * @return possible object is
     * {@link String }
     */
    public String getQuantidade() {
        return quantidade;
    }

    /**
     * Define o valor da propriedade quantidade.
     *
     * @param value allowed object is
     *              {@link String }
     */
    public void setQuantidade(String value) {
        this.quantidade = value;
    }

    /**
     * Obtém o valor da propriedade reFinal.
     *
     * @return possible object is
     * {@link String }
     */
    public String getReFinal() {
        return reFinal;
    }

    /**
     * Define o valor da propriedade reFinal.
     *
     * @param value allowed object is
     *              {@link String }
     */
    public void setReFinal(String value) {
        this.reFinal = value;
    }

    /**
     * Obtém o valor da propriedade reInicial.
     *
     * @return possible object is
     * {@link String }
     */
    public String getReInicial() {
        return reInicial;
    }

    /**
     * Define o valor da propriedade reInicial.
     *
     * @param value allowed object is
     *              {@link String }
     */
    public void setReInicial(String value) {
        this.reInicial = value;
    }

}
