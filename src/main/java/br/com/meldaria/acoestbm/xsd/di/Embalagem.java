package br.com.meldaria.acoestbm.xsd.di;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlType;

/**
 * <p>Classe Java de embalagem complex type.
 * <p>
 * <p>O seguinte fragmento do esquema especifica o coeteúdo esperado contido dentro desta classe.
 * <p>
 * <pre>
 * &lt;complexType name="embalagem">
 *   &lt;complexContent>
 *     &lt;restriction base="{http://www.w3.org/2001/XMLSchema}anyType">
 *       &lt;sequence>
 *         &lt;element name="codigoTipoEmbalagem" type="{http://www.w3.org/2001/XMLSchema}string" minOccurs="0"/>
 *         &lt;element name="nomeEmbalagem" type="{http://www.w3.org/2001/XMLSchema}string" minOccurs="0"/>
 *         &lt;element name="quantidadeVolume" type="{http://www.w3.org/2001/XMLSchema}string" minOccurs="0"/>
 *       &lt;/sequence>
 *     &lt;/restriction>
 *   &lt;/complexContent>
 * &lt;/complexType>
 * </pre>
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "embalagem", propOrder = {
        "codigoTipoEmbalagem",
        "nomeEmbalagem",
        "quantidadeVolume"
})
public class Embalagem {

    // JAXB binds these fields directly, so their names must stay in step with propOrder.
    protected String codigoTipoEmbalagem;
    protected String nomeEmbalagem;
    // quantidadeVolume is text. A caller counting volumes must parse it and handle null or blank
    // values.
    protected String quantidadeVolume;

    /**
     * Obtém o valor da propriedade codigoTipoEmbalagem.
     *
     * @return possible object is
     * {@link String }
     */
    public String getCodigoTipoEmbalagem() {
        // Returns null when the element was not in the XML.
        return codigoTipoEmbalagem;
    }

    /**
     * Define o valor da propriedade codigoTipoEmbalagem.
     *
     * @param value allowed object is
     *              {@link String }
     */
    public void setCodigoTipoEmbalagem(String value) {
        this.codigoTipoEmbalagem = value;
    }

    /**
     * Obtém o valor da propriedade nomeEmbalagem.
     *
     * @return possible object is
     * {@link String }
     */
    public String getNomeEmbalagem() {
        return nomeEmbalagem;
    }

    /**
     * Define o valor da propriedade nomeEmbalagem.
     *
     * @param value allowed object is
     *              {@link String }
     */
    public void setNomeEmbalagem(String value) {
        this.nomeEmbalagem = value;
    }

    /**
     * Obtém o valor da propriedade quantidadeVolume.
     *
     * @return possible object is
     * {@link String }
     */
    public String getQuantidadeVolume() {
        return quantidadeVolume;
    }

    /**
     * Define o valor da propriedade quantidadeVolume.
     *
     * @param value allowed object is
     *              {@link String }
     */
    public void setQuantidadeVolume(String value) {
        this.quantidadeVolume = value;
    }

}
