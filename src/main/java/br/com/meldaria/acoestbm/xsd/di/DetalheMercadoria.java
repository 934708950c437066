package br.com.meldaria.acoestbm.xsd.di;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlType;

/**
 * <p>Classe Java de detalheMercadoria complex type.
 * <p>
 * <p>O seguinte fragmento do esquema especifica o coeteúdo esperado contido dentro desta classe.
 * <p>
 * <pre>
 * &lt;complexType name="detalheMercadoria">
 *   &lt;complexContent>
 *     &lt;restriction base="{http://www.w3.org/2001/XMLSchema}anyType">
 *       &lt;sequence>
 *         &lt;element name="descricaoMercadoria" type="{http://www.w3.org/2001/XMLSchema}string" minOccurs="0"/>
 *         &lt;element name="numeroSequencialItem" type="{http://www.w3.org/2001/XMLSchema}string" minOccurs="0"/>
 *         &lt;element name="quantidade" type="{http://www.w3.org/2001/XMLSchema}string" minOccurs="0"/>
 *         &lt;element name="unidadeMedida" type="{http://www.w3.org/2001/XMLSchema}string" minOccurs="0"/>
 *         &lt;element name="valorUnitario" type="{http://www.w3.org/2001/XMLSchema}string" minOccurs="0"/>
 *       &lt;/sequence>
 *     &lt;/restriction>
 *   &lt;/complexContent>
 * &lt;/complexType>
 * </pre>
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "detalheMercadoria", propOrder = {
        "descricaoMercadoria",
        "numeroSequencialItem",
        "quantidade",
        "unidadeMedida",
        "valorUnitario"
})
public class DetalheMercadoria {

    // JAXB binds these fields by name, so each one must match its propOrder entry.
    protected String descricaoMercadoria;
    // numeroSequencialItem is text, so sorting items by it compares strings unless it is converted
    // first. For example, "10" sorts before "9".
    protected String numeroSequencialItem;
    // quantidade and valorUnitario are unparsed strings, and no total is derived here. A missing
    // element yields null.
    protected String quantidade;
    protected String unidadeMedida;
    protected String valorUnitario;

    /**
     * Obtém o valor da propriedade descricaoMercadoria.
     *
     * @return possible object is
     * {@link String }
     */
    public String getDescricaoMercadoria() {
        // Returns null when the description element was absent.
        return descricaoMercadoria;
    }

    /**
     * Define o valor da propriedade descricaoMercadoria.
     *
     * @param value allowed object is
     *              {@link String }
     */
    public void setDescricaoMercadoria(String value) {
        this.descricaoMercadoria = value;
    }

    /**
     * Obtém o valor da propriedade numeroSequencialItem.
     *
     * @return possible object is
     * {@link String }
     */
    public String getNumeroSequencialItem() {
        return numeroSequencialItem;
    }

    /**
     * Define o valor da propriedade numeroSequencialItem.
     *
     * @param value allowed object is
     *              {@link String }
     */
    public void setNumeroSequencialItem(String value) {
        this.numeroSequencialItem = value;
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
     * Obtém o valor da propriedade unidadeMedida.
     *
     * @return possible object is
     * {@link String }
     */
    public String getUnidadeMedida() {
        return unidadeMedida;
    }

    /**
     * Define o valor da propriedade unidadeMedida.
     *
     * @param value allowed object is
     *              {@link String }
     */
    public void setUnidadeMedida(String value) {
        this.unidadeMedida = value;
    }

    /**
     * Obtém o valor da propriedade valorUnitario.
     *
     * @return possible object is
     * {@link String }
     */
    public String getValorUnitario() {
        return valorUnitario;
    }

    /**
     * Define o valor da propriedade valorUnitario.
     *
     * @param value allowed object is
     *              {@link String }
     */
    public void setValorUnitario(String value) {
        this.valorUnitario = value;
    }

}
