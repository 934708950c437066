package br.com.meldaria.acoestbm.xsd.di;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlType;

/**
 * <p>Classe Java de documentoVinculado complex type.
 * <p>
 * <p>O seguinte fragmento do esquema especifica o coeteúdo esperado contido dentro desta classe.
 * <p>
 * <pre>
 * &lt;complexType name="documentoVinculado">
 *   &lt;complexContent>
 *     &lt;restriction base="{http://www.w3.org/2001/XMLSchema}anyType">
 *       &lt;sequence>
 *         &lt;element name="codigoTipo" type="{http://www.w3.org/2001/XMLSchema}string" minOccurs="0"/>
 *         &lt;element name="nomeTipo" type="{http://www.w3.org/2001/XMLSchema}string" minOccurs="0"/>
 *         &lt;element name="numero" type="{http://www.w3.org/2001/XMLSchema}string" minOccurs="0"/>
 *       &lt;/sequence>
 *     &lt;/restriction>
 *   &lt;/complexContent>
 * &lt;/complexType>
 * </pre>
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "documentoVinculado", propOrder = {
        "codigoTipo",
        "nomeTipo",
        "numero"
})
public class DocumentoVinculado {

    // Under FIELD access the field names are the XML element names. Renaming one breaks binding
    // without a compile error.
    protected String codigoTipo;
    protected String nomeTipo;
    // numero is text, so any leading zeros are preserved.
    protected String numero;

    /**
     * Obtém o valor da propriedade codigoTipo.
     *
     * @return possible object is
     * {@link String }
     */
    public String getCodigoTipo() {
        // May be null, as every element in this type is optional.
        return codigoTipo;
    }

    /**
     * Define o valor da propriedade codigoTipo.
     *
     * @param value allowed object is
     *              {@link String }
     */
    public void setCodigoTipo(String value) {
        this.codigoTipo = value;
    }

    /**
     * Obtém o valor da propriedade nomeTipo.
     *
     * @return possible object is
     * {@link String }
     */
    public String getNomeTipo() {
        return nomeTipo;
    }

    /**
     * Define o valor da propriedade nomeTipo.
     *
     * @param value allowed object is
     *              {@link String }
     */
    public void setNomeTipo(String value) {
        this.nomeTipo = value;
    }

    /**
     * Obtém o valor da propriedade numero.
     *
     * @return possible object is
     * {@link String }
     */
    public String getNumero() {
        return numero;
    }

    /**
     * Define o valor da propriedade numero.
     *
     * @param value allowed object is
     *              {@link String }
     */
    public void setNumero(String value) {
        this.numero = value;
    }

}
