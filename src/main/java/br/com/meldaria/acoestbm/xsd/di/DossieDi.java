package br.com.meldaria.acoestbm.xsd.di;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlType;

/**
 * <p>Classe Java de dossieDi complex type.
 * <p>
 * <p>O seguinte fragmento do esquema especifica o coeteúdo esperado contido dentro desta classe.
 * <p>
 * <pre>
 * &lt;complexType name="dossieDi">
 *   &lt;complexContent>
 *     &lt;restriction base="{http://www.w3.org/2001/XMLSchema}anyType">
 *       &lt;sequence>
 *         &lt;element name="dossieDataVinculacao" type="{http://www.w3.org/2001/XMLSchema}string" minOccurs="0"/>
 *         &lt;element name="dossieHoraVinculacao" type="{http://www.w3.org/2001/XMLSchema}string" minOccurs="0"/>
 *         &lt;element name="dossieNumero" type="{http://www.w3.org/2001/XMLSchema}string" minOccurs="0"/>
 *       &lt;/sequence>
 *     &lt;/restriction>
 *   &lt;/complexContent>
 * &lt;/complexType>
 * </pre>
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "dossieDi", propOrder = {
        "dossieDataVinculacao",
        "dossieHoraVinculacao",
        "dossieNumero"
})
public class DossieDi {

    // Date and time are kept as two separate unparsed strings, so their format is whatever the XML
    // supplied. Combining them is left to callers.
    protected String dossieDataVinculacao;
    protected String dossieHoraVinculacao;
    // Bound by field name and written in propOrder order when marshalling.
    protected String dossieNumero;

    /**
     * Obtém o valor da propriedade dossieDataVinculacao.
     *
     * @return possible object is
     * {@link String }
     */
    public String getDossieDataVinculacao() {
        // Null when the element was absent.
        return dossieDataVinculacao;
    }

    /**
     * Define o valor da propriedade dossieDataVinculacao.
     *
     * @param value allowed object is
     *              {@link String }
     */
    public void setDossieDataVinculacao(String value) {
        this.dossieDataVinculacao = value;
    }

    /**
     * Obtém o valor da propriedade dossieHoraVinculacao.
     *
     * @return possible object is
     * {@link String }
     */
    public String getDossieHoraVinculacao() {
        return dossieHoraVinculacao;
    }

    /**
     * Define o valor da propriedade dossieHoraVinculacao.
     *
     * @param value allowed object is
     *              {@link String }
     */
    public void setDossieHoraVinculacao(String value) {
        this.dossieHoraVinculacao = value;
    }

    /**
     * Obtém o valor da propriedade dossieNumero.
     *
     * @return possible object is
     * {@link String }
     */
    public String getDossieNumero() {
        return dossieNumero;
    }

    /**
     * Define o valor da propriedade dossieNumero.
     *
     * @param value allowed object is
     *              {@link String }
     */
    public void setDossieNumero(String value) {
        this.dossieNumero = value;
    }

}
