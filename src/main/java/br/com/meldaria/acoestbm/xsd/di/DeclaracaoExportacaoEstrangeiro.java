package br.com.meldaria.acoestbm.xsd.di;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlType;

/**
 * <p>Classe Java de declaracaoExportacaoEstrangeiro complex type.
 * <p>
 * <p>O seguinte fragmento do esquema especifica o coeteúdo esperado contido dentro desta classe.
 * <p>
 * <pre>
 * &lt;complexType name="declaracaoExportacaoEstrangeiro">
 *   &lt;complexContent>
 *     &lt;restriction base="{http://www.w3.org/2001/XMLSchema}anyType">
 *       &lt;sequence>
 *         &lt;element name="faixaFinal" type="{http://www.w3.org/2001/XMLSchema}string" minOccurs="0"/>
 *         &lt;element name="faixaInicial" type="{http://www.w3.org/2001/XMLSchema}string" minOccurs="0"/>
 *         &lt;element name="numeroDeclaracaoEstrangeira" type="{http://www.w3.org/2001/XMLSchema}string" minOccurs="0"/>
 *       &lt;/sequence>
 *     &lt;/restriction>
 *   &lt;/complexContent>
 * &lt;/complexType>
 * </pre>
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "declaracaoExportacaoEstrangeiro", propOrder = {
        "faixaFinal",
        "faixaInicial",
        "numeroDeclaracaoEstrangeira"
})
public class DeclaracaoExportacaoEstrangeiro {

    // faixaFinal and faixaInicial are kept as separate strings, with no check that they form an
    // ordered range. propOrder marshals faixaFinal first, following the schema sequence.
    protected String faixaFinal;
    protected String faixaInicial;
    protected String numeroDeclaracaoEstrangeira;

    /**
     * Obtém o valor da propriedade faixaFinal.
     *
     * @return possible object is
     * {@link String }
     */
    public String getFaixaFinal() {
        // Returns null when the element was not present in the XML.
        return faixaFinal;
    }

    /**
     * Define o valor da propriedade faixaFinal.
     *
     * @param value allowed object is
     *              {@link String }
     */
    public void setFaixaFinal(String value) {
        // Plain assignment. JAXB fills the field directly, so this is not called while
        // unmarshalling.
        this.faixaFinal = value;
    }

    /**
     * Obtém o valor da propriedade faixaInicial.
     *
     * @return possible object is
     * {@link String }
     */
    public String getFaixaInicial() {
        return faixaInicial;
    }

    /**
     * Define o valor da propriedade faixaInicial.
     *
     * @param value allowed object is
     *              {@link String }
     */
    public void setFaixaInicial(String value) {
        this.faixaInicial = value;
    }

    /**
     * Obtém o valor da propriedade numeroDeclaracaoEstrangeira.
     *
     * @return possible object is
     * {@link String }
     */
    public String getNumeroDeclaracaoEstrangeira() {
        return numeroDeclaracaoEstrangeira;
    }

    /**
     * Define o valor da propriedade numeroDeclaracaoEstrangeira.
     *
     * @param value allowed object is
     *              {@link String }
     */
    public void setNumeroDeclaracaoEstrangeira(String value) {
        this.numeroDeclaracaoEstrangeira = value;
    }

}
