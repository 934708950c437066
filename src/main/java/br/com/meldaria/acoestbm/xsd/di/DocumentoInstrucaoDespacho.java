package br.com.meldaria.acoestbm.xsd.di;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlType;

/**
 * <p>Classe Java de documentoInstrucaoDespacho complex type.
 * <p>
 * <p>O seguinte fragmento do esquema especifica o coeteúdo esperado contido dentro desta classe.
 * <p>
 * <pre>
 * &lt;complexType name="documentoInstrucaoDespacho">
 *   &lt;complexContent>
 *     &lt;restriction base="{http://www.w3.org/2001/XMLSchema}anyType">
 *       &lt;sequence>
 *         &lt;element name="codigoTipoDocumentoDespacho" type="{http://www.w3.org/2001/XMLSchema}string" minOccurs="0"/>
 *         &lt;element name="nomeDocumentoDespacho" type="{http://www.w3.org/2001/XMLSchema}string" minOccurs="0"/>
 *         &lt;element name="numeroDocumentoDespacho" type="{http://www.w3.org/2001/XMLSchema}string" minOccurs="0"/>
 *       &lt;/sequence>
 *     &lt;/restriction>
 *   &lt;/complexContent>
 * &lt;/complexType>
 * </pre>
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "documentoInstrucaoDespacho", propOrder = {
        "codigoTipoDocumentoDespacho",
        "nomeDocumentoDespacho",
        "numeroDocumentoDespacho"
})
public class DocumentoInstrucaoDespacho {

    // The code, name and number arrive as three separate optional strings. Nothing here keeps the
    // code and the name consistent with each other.
    protected String codigoTipoDocumentoDespacho;
    protected String nomeDocumentoDespacho;
    protected String numeroDocumentoDespacho;

    /**
     * Obtém o valor da propriedade codigoTipoDocumentoDespacho.
     *
     * @return possible object is
     * {@link String }
     */
    public String getCodigoTipoDocumentoDespacho() {
        // Null when the element was absent from the input.
        return codigoTipoDocumentoDespacho;
    }

    /**
     * Define o valor da propriedade codigoTipoDocumentoDespacho.
     *
     * @param value allowed object is
     *              {@link String }
     */
    public void setCodigoTipoDocumentoDespacho(String value) {
        // Plain assignment with no validation. JAXB does not call this during unmarshalling
        // because it uses field access.
        this.codigoTipoDocumentoDespacho = value;
    }

    /**
     * Obtém o valor da propriedade nomeDocumentoDespacho.
     *
     * @return possible object is
     * {@link String }
     */
    public String getNomeDocumentoDespacho() {
        return nomeDocumentoDespacho;
    }

    /**
     * Define o valor da propriedade nomeDocumentoDespacho.
     *
     * @param value allowed object is
     *              {@link String }
     */
    public void setNomeDocumentoDespacho(String value) {
        this.nomeDocumentoDespacho = value;
    }

    /**
     * Obtém o valor da propriedade numeroDocumentoDespacho.
     *
     * @return possible object is
     * {@link String }
     */
    public String getNumeroDocumentoDespacho() {
        return numeroDocumentoDespacho;
    }

    /**
     * Define o valor da propriedade numeroDocumentoDespacho.
     *
     * @param value allowed object is
     *              {@link String }
     */
    public void setNumeroDocumentoDespacho(String value) {
        this.numeroDocumentoDespacho = value;
    }

}
