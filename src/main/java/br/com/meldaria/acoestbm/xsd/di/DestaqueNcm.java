package br.com.meldaria.acoestbm.xsd.di;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlType;

/**
 * <p>Classe Java de destaqueNcm complex type.
 * <p>
 * <p>O seguinte fragmento do esquema especifica o coeteúdo esperado contido dentro desta classe.
 * <p>
 * <pre>
 * &lt;complexType name="destaqueNcm">
 *   &lt;complexContent>
 *     &lt;restriction base="{http://www.w3.org/2001/XMLSchema}anyType">
 *       &lt;sequence>
 *         &lt;element name="numeroDestaque" type="{http://www.w3.org/2001/XMLSchema}string" minOccurs="0"/>
 *       &lt;/sequence>
 *     &lt;/restriction>
 *   &lt;/complexContent>
 * &lt;/complexType>
 * </pre>
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "destaqueNcm", propOrder = {
        "numeroDestaque"
})
public class DestaqueNcm {

    // The only member of this type. It is bound by field access and is null when the element is
    // missing.
    protected String numeroDestaque;

    /**
     * Obtém o valor da propriedade numeroDestaque.
     *
     * @return possible object is
     * {@link String }
     */
    public String getNumeroDestaque() {
        return numeroDestaque;
    }

    /**
     * Define o valor da propriedade numeroDestaque.
     *
     * @param value allowed object is
     *              {@link String }
     */
    public void setNumeroDestaque(String value) {
        // Accepts null, which drops the element from the marshalled output.
        this.numeroDestaque = value;
    }

}
