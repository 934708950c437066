package br.com.meldaria.acoestbm.xsd.di;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlType;

/**
 * <p>Classe Java de icms complex type.
 * <p>
 * <p>O seguinte fragmento do esquema especifica o coeteúdo esperado contido dentro desta classe.
 * <p>
 * <pre>
 * &lt;complexType name="icms">
 *   &lt;complexContent>
 *     &lt;restriction base="{http://www.w3.org/2001/XMLSchema}anyType">
 *       &lt;sequence>
 *         &lt;element name="agenciaIcms" type="{http://www.w3.org/2001/XMLSchema}string" minOccurs="0"/>
 *         &lt;element name="bancoIcms" type="{http://www.w3.org/2001/XMLSchema}string" minOccurs="0"/>
 *         &lt;element name="codigoTipoDeclaracaoIcms" type="{http://www.w3.org/2001/XMLSchema}string" minOccurs="0"/>
 *         &lt;element name="codigoTipoRecolhimentoIcms" type="{http://www.w3.org/2001/XMLSchema}string" minOccurs="0"/>
 *         &lt;element name="contaIcms" type="{http://www.w3.org/2001/XMLSchema}string" minOccurs="0"/>
 *         &lt;element name="cpfResponsavelRegistro" type="{http://www.w3.org/2001/XMLSchema}string" minOccurs="0"/>
 *         &lt;element name="dataPagamentoIcms" type="{http://www.w3.org/2001/XMLSchema}string" minOccurs="0"/>
 *         &lt;element name="dataRegistro" type="{http://www.w3.org/2001/XMLSchema}string" minOccurs="0"/>
 *         &lt;element name="horaRegistro" type="{http://www.w3.org/2001/XMLSchema}string" minOccurs="0"/>
 *         &lt;element name="mandadoJudicialIcms" type="{http://www.w3.org/2001/XMLSchema}string" minOccurs="0"/>
 *         &lt;element name="nomeTipoDeclaracaoIcms" type="{http://www.w3.org/2001/XMLSchema}string" minOccurs="0"/>
 *         &lt;element name="nomeTipoRecolhimentoIcms" type="{http://www.w3.org/2001/XMLSchema}string" minOccurs="0"/>
 *         &lt;element name="numeroSequencialIcms" type="{http://www.w3.org/2001/XMLSchema}string" minOccurs="0"/>
 *         &lt;element name="ufIcms" type="{http://www.w3.org/2001/XMLSchema}string" minOccurs="0"/>
 *         &lt;element name="valorTotalIcms" type="{http://www.w3.org/2001/XMLSchema}string" minOccurs="0"/>
 *       &lt;/sequence>
 *     &lt;/restriction>
 *   &lt;/complexContent>
 * &lt;/complexType>
 * </pre>
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "icms", propOrder = {
        "agenciaIcms",
        "bancoIcms",
        "codigoTipoDeclaracaoIcms",
        "codigoTipoRecolhimentoIcms",
        "contaIcms",
        "cpfResponsavelRegistro",
        "dataPagamentoIcms",
        "dataRegistro",
        "horaRegistro",
        "mandadoJudicialIcms",
        "nomeTipoDeclaracaoIcms",
        "nomeTipoRecolhimentoIcms",
        "numeroSequencialIcms",
        "ufIcms",
        "valorTotalIcms"
})
public class Icms {

    // All fifteen fields are bound by field access, so each name must equal its propOrder entry.
    // Adding a field without listing it in propOrder makes building the JAXB context fail.
    protected String agenciaIcms;
    protected String bancoIcms;
    // Each codigo field travels with a matching nome field. The two are stored independently, and
    // nothing checks that they agree.
    protected String codigoTipoDeclaracaoIcms;
    protected String codigoTipoRecolhimentoIcms;
    protected String contaIcms;
    // cpfResponsavelRegistro is kept as received, so any formatting characters or leading zeros
    // are preserved.
    protected String cpfResponsavelRegistro;
    // The payment date, registration date and registration time are unparsed strings. No format or
    // timezone is applied here.
    protected String dataPagamentoIcms;
    protected String dataRegistro;
    protected String horaRegistro;
    protected String mandadoJudicialIcms;
    protected String nomeTipoDeclaracaoIcms;
    protected String nomeTipoRecolhimentoIcms;
    // numeroSequencialIcms is text, so comparisons are lexical unless it is converted first.
    protected String numeroSequencialIcms;
    protected String ufIcms;
    // valorTotalIcms stays as text. A missing element gives null rather than zero, and the number
    // format is left to callers.
    protected String valorTotalIcms;

    /**
     * Obtém o valor da propriedade agenciaIcms.
     *
     * @return possible object is
     * {@link String }
     */
    public String getAgenciaIcms() {
        // Null when the element was absent, since every element in this type is optional.
        return agenciaIcms;
    }

    /**
     * Define o valor da propriedade agenciaIcms.
     *
     * @param value allowed object is
     *              {@link String }
     */
    public void setAgenciaIcms(String value) {
        // Setters only assign and are not used by JAXB itself, so validation placed here would not
        // run during unmarshalling.
        this.agenciaIcms = value;
    }

    /**
     * Obtém o valor da propriedade bancoIcms.
     *
     * @return possible object is
     * {@link String }
     */
    public String getBancoIcms() {
        return bancoIcms;
    }

    /**
     * Define o valor da propriedade bancoIcms.
     *
     * @param value allowed object is
     *              {@link String }
     */
    public void setBancoIcms(String value) {
        this.bancoIcms = value;
    }

    /**
     * Obtém o valor da propriedade codigoTipoDeclaracaoIcms.
     *
     * @return possible object is
     * {@link String }
     */
    public String getCodigoTipoDeclaracaoIcms() {
        return codigoTipoDeclaracaoIcms;
    }

    /**
     * Define o valor da propriedade codigoTipoDeclaracaoIcms.
     *
     * @param value allowed object is
     *              {@link String }
     */
    public void setCodigoTipoDeclaracaoIcms(String value) {
        this.codigoTipoDeclaracaoIcms = value;
    }

    /**
     * Obtém o valor da propriedade codigoTipoRecolhimentoIcms.
     *
     * @return possible object is
     * {@link String }
     */
    public String getCodigoTipoRecolhimentoIcms() {
        return codigoTipoRecolhimentoIcms;
    }

    /**
     * Define o valor da propriedade codigoTipoRecolhimentoIcms.
     *
     * @param value allowed object is
     *              {@link String }
     */
    public void setCodigoTipoRecolhimentoIcms(String value) {
        this.codigoTipoRecolhimentoIcms = value;
    }

    /**
     * Obtém o valor da propriedade contaIcms.
     *
     * @return possible object is
     * {@link String }
     */
    public String getContaIcms() {
        return contaIcms;
    }

    /**
     * Define o valor da propriedade contaIcms.
     *
     * @param value allowed object is
     *              {@link String }
     */
    public void setContaIcms(String value) {
        this.contaIcms = value;
    }

    /**
     * Obtém o valor da propriedade cpfResponsavelRegistro.
     *
     * @return possible object is
     * {@link String }
     */
    public String getCpfResponsavelRegistro() {
        return cpfResponsavelRegistro;
    }

    /**
     * Define o valor da propriedade cpfResponsavelRegistro.
     *
     * @param value allowed object is
     *              {@link String }
     */
    public void setCpfResponsavelRegistro(String value) {
        this.cpfResponsavelRegistro = value;
    }

    /**
     * Obtém o valor da propriedade dataPagamentoIcms.
     *
     * @return possible object is
     * {@link String }
     */
    public String getDataPagamentoIcms() {
        return dataPagamentoIcms;
    }

    /**
     * Define o valor da propriedade dataPagamentoIcms.
     *
     * @param value allowed object is
     *              {@link String }
     */
    public void setDataPagamentoIcms(String value) {
        this.dataPagamentoIcms = value;
    }

    /**
     * Obtém o valor da propriedade dataRegistro.
     *
     * @return possible object is
     * {@link String }
     */
    public String getDataRegistro() {
        return dataRegistro;
    }

    /**
     * Define o valor da propriedade dataRegistro.
     *
     * @param value allowed object is
     *              {@link String }
     */
    public void setDataRegistro(String value) {
        this.dataRegistro = value;
    }

    /**
     * Obtém o valor da propriedade horaRegistro.
     *
     * @return possible object is
     * {@link String }
     */
    public String getHoraRegistro() {
        return horaRegistro;
    }

    /**
     * Define o valor da propriedade horaRegistro.
     *
     * @param value allowed object is
     *              {@link String }
     */
    public void setHoraRegistro(String value) {
        this.horaRegistro = value;
    }

    /**
     * Obtém o valor da propriedade mandadoJudicialIcms.
     *
     * @return possible object is
     * {@link String }
     */
    public String getMandadoJudicialIcms() {
        return mandadoJudicialIcms;
    }

    /**
     * Define o valor da propriedade mandadoJudicialIcms.
     *
     * @param value allowed object is
     *              {@link String }
     */
    public void setMandadoJudicialIcms(String value) {
        this.mandadoJudicialIcms = value;
    }

    /**
     * Obtém o valor da propriedade nomeTipoDeclaracaoIcms.
     *
     * @return possible object is
     * {@link String }
     */
    public String getNomeTipoDeclaracaoIcms() {
        return nomeTipoDeclaracaoIcms;
    }

    /**
     * Define o valor da propriedade nomeTipoDeclaracaoIcms.
     *
     * @param value allowed object is
     *              {@link String }
     */
    public void setNomeTipoDeclaracaoIcms(String value) {
        this.nomeTipoDeclaracaoIcms = value;
    }

    /**
     * Obtém o valor da propriedade nomeTipoRecolhimentoIcms.
     *
     * @return possible object is
     * {@link String }
     */
    public String getNomeTipoRecolhimentoIcms() {
        return nomeTipoRecolhimentoIcms;
    }

    /**
     * Define o valor da propriedade nomeTipoRecolhimentoIcms.
     *
     * @param value allowed object is
     *              {@link String }
     */
    public void setNomeTipoRecolhimentoIcms(String value) {
        this.nomeTipoRecolhimentoIcms = value;
    }

    /**
     * Obtém o valor da propriedade numeroSequencialIcms.
     *
     * @return possible object is
     * {@link String }
     */
    public String getNumeroSequencialIcms() {
        return numeroSequencialIcms;
    }

    /**
     * Define o valor da propriedade numeroSequencialIcms.
     *
     * @param value allowed object is
     *              {@link String }
     */
    public void setNumeroSequencialIcms(String value) {
        this.numeroSequencialIcms = value;
    }

    /**
     * Obtém o valor da propriedade ufIcms.
     *
     * @return possible object is
     * {@link String }
     */
    public String getUfIcms() {
        return ufIcms;
    }

    /**
     * Define o valor da propriedade ufIcms.
     *
     * @param value allowed object is
     *              {@link String }
     */
    public void setUfIcms(String value) {
        this.ufIcms = value;
    }

    /**
     * Obtém o valor da propriedade valorTotalIcms.
     *
     * @return possible object is
     * {@link String }
     */
    public String getValorTotalIcms() {
        return valorTotalIcms;
    }

    /**
     * Define o valor da propriedade valorTotalIcms.
     *
     * @param value allowed object is
     *              {@link String }
     */
    public void setValorTotalIcms(String value) {
        this.valorTotalIcms = value;
    }

}
