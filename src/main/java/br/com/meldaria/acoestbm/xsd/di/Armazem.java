package br.com.meldaria.acoestbm.xsd.di;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlType;

/**
 * <p>Classe Java de armazem complex type.
 * <p>
 * <p>O seguinte fragmento do esquema especifica o coeteúdo esperado contido dentro desta classe.
 * <p>
 * <pre>
 * &lt;complexType name="armazem">
 *   &lt;complexContent>
 *     &lt;restriction base="{http://www.w3.org/2001/XMLSchema}anyType">
 *       &lt;sequence>
 *         &lt;element name="nomeArmazem" type="{http://www.w3.org/2001/XMLSchema}string" minOccurs="0"/>
 *       &lt;/sequence>
 *     &lt;/restriction>
 *   &lt;/complexContent>
 * &lt;/complexType>
 * </pre>
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "armazem", propOrder = {
        "nomeArmazem"
})
public class Armazem {

    // Bound by field access, so the name must match its propOrder entry. It stays null when the
    // element is absent.
    protected String nomeArmazem;

    /**
     * Obtém o valor da propriedade nomeArmazem.
     *
     * @return possible object is
     * {@link String }
     */
    public String getNomeArmazem() {
        return nomeArmazem;
    }

    /**
     * Define o valor da propriedade nomeArmazem.
     *
     * @param value allowed object is
     *              {@link String }
     */
    public void setNomeArmazem(String value) {
        // Accepts null, which leaves the element out of the marshalled output.
        this.nomeArmazem = value;
    }

}
