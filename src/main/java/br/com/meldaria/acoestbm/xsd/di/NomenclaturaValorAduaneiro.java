package br.com.meldaria.acoestbm.xsd.di;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlType;

/**
 * <p>Classe Java de nomenclaturaValorAduaneiro complex type.
 * <p>
 * <p>O seguinte fragmento do esquema especifica o coeteúdo esperado contido dentro desta classe.
 * <p>
 * <pre>
 * &lt;complexType name="nomenclaturaValorAduaneiro">
 *   &lt;complexContent>
 *     &lt;restriction base="{http://www.w3.org/2001/XMLSchema}anyType">
 *       &lt;sequence>
 *         &lt;element name="atributo" type="{http://www.w3.org/2001/XMLSchema}string" minOccurs="0"/>
 *         &lt;element name="especificacao" type="{http://www.w3.org/2001/XMLSchema}string" minOccurs="0"/>
 *         &lt;element name="nivelNome" type="{http://www.w3.org/2001/XMLSchema}string" minOccurs="0"/>
 *       &lt;/sequence>
 *     &lt;/restriction>
 *   &lt;/complexContent>
 * &lt;/complexType>
 * </pre>
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "nomenclaturaValorAduaneiro", propOrder = {
        "atributo",
        "especificacao",
        "nivelNome"
})
public class NomenclaturaValorAduaneiro {

    protected String atributo;
    protected String especificacao;
    protected String nivelNome;

    /**
     * Obtém o valor da propriedade atributo.
     *
     * @return possible object is
     * {@link String }
     */
    public String getAtributo() {
        return atributo;
    }

    /**
     * Define o valor da propriedade atributo.
     *
     * @param value allowed object is
     *              {@link String }
     */
    public void setAtributo(String value) {
        this.atributo = value;
    }

    /**
     * Obtém o valor da propriedade especificacao.
     *
     * @return possible object is
     * {@link String }
     */
    public String getEspecificacao() {
        return especificacao;
    }

    /**
     * Define o valor da propriedade especificacao.
     *
     * @param value allowed object is
     *              {@link String }
     */
    public void setEspecificacao(String value) {
        this.especificacao = value;
    }

    /**
     * Obtém o valor da propriedade nivelNome.
     *
     * @return possible object is
     * {@link String }
     */
    public String getNivelNome() {
        return nivelNome;
    }

    /**
     * Define o valor da propriedade nivelNome.
     *
     * @param value allowed object is
     *              {@link String }
     */
    public void setNivelNome(String value) {
        this.nivelNome = value;
    }

}
