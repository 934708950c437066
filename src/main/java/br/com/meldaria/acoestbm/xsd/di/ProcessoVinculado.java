package br.com.meldaria.acoestbm.xsd.di;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlType;

/**
 * Wrapper para processo
 * vinculado.
 *
 *
 * <p>Classe Java de processoVinculado complex type.
 *
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "processoVinculado", propOrder = {
    "codigoTipoProcesso",
    "identificacaoProcesso",
    "nomeTipoProcesso"
})
public class ProcessoVinculado {

    // These field names are the XML element names and must match the propOrder entries one for
    // one, or the JAXB context cannot be built. An element missing from the input leaves its field
    // null.
    protected String codigoTipoProcesso;
    protected String identificacaoProcesso;
    protected String nomeTipoProcesso;

    /**
     * Obtiene el valor de la propiedad codigoTipoProcesso.
     *
     * @return
     *     possible object is
     *     {@link String }
     *
     */
    public String getCodigoTipoProcesso() {
        return codigoTipoProcesso;
    }

    /**
     * Define el valor de la propiedad codigoTipoProcesso.
     *
     * @param value
     *     allowed object is
     *     {@link String }
     *
     */
    public void setCodigoTipoProcesso(String value) {
        // Stores the value as given, null included. Unmarshalling sets the field directly and does
        // not pass through this setter.
        this.codigoTipoProcesso = value;
    }

    /**
     * Obtiene el valor de la propiedad identificacaoProcesso.
     *
     * @return
     *     possible object is
     *     {@link String }
     *
     */
    public String getIdentificacaoProcesso() {
        return identificacaoProcesso;
    }

    /**
     * Define el valor de la propiedad identificacaoProcesso.
     *
     * @param value
     *     allowed object is
     *     {@link String }
     *
     */
    public void setIdentificacaoProcesso(String value) {
        this.identificacaoProcesso = value;
    }

    /**
     * Obtiene el valor de la propiedad nomeTipoProcesso.
     *
     * @return
     *     possible object is
     *     {@link String }
     *
     */
    public String getNomeTipoProcesso() {
        return nomeTipoProcesso;
    }

    /**
     * Define el valor de la propiedad nomeTipoProcesso.
     *
     * @param value
     *     allowed object is
     *     {@link String }
     *
     */
    public void setNomeTipoProcesso(String value) {
        this.nomeTipoProcesso = value;
    }

}
