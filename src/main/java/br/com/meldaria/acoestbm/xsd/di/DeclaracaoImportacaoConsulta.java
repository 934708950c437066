package br.com.meldaria.acoestbm.xsd.di;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * <p>Classe Java de declaracaoImportacaoConsulta complex type.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "declaracaoImportacaoConsulta", propOrder = {"adicao", "armazem", "armazenamentoRecintoAduaneiroCodigo", "armazenamentoRecintoAduaneiroNome", "armazenamentoSetor", "canalSelecaoParametrizada", "caracterizacaoOperacaoCodigoTipo", "caracterizacaoOperacaoDescricaoTipo", "caracterizacaoOperacaoNome", "caracterizacaoOperacaoNumero", "cargaDataChegada", "cargaNumeroAgente", "cargaPaisProcedenciaCodigo", "cargaPaisProcedenciaNome", "cargaPesoBruto", "cargaPesoLiquido", "cargaUrfEntradaCodigo", "cargaUrfEntradaNome", "conhecimentoCargaEmbarqueData", "conhecimentoCargaEmbarqueLocal", "conhecimentoCargaId", "conhecimentoCargaIdMaster", "conhecimentoCargaTipoCodigo", "conhecimentoCargaTipoNome", "conhecimentoCargaUtilizacao", "conhecimentoCargaUtilizacaoNome", "dataDesembaraco", "dataRegistro", "declaracaoEe", "documentoChegadaCargaCodigoTipo", "documentoChegadaCargaNome", "documentoChegadaCargaNumero", "documentoInstrucaoDespacho", "dossie", "embalagem", "freteCollect", "freteEmTerritorioNacional", "freteMoedaNegociadaCodigo", "freteMoedaNegociadaNome", "fretePrepaid", "freteTotalDolares", "freteTotalMoeda", "freteTotalReais", "icms", "importadorCodigoTipo", "importadorCpfRepresentanteLegal", "importadorEnderecoBairro", "importadorEnderecoCep", "importadorEnderecoComplemento", "importadorEnderecoLogradouro", "importadorEnderecoMunicipio", "importadorEnderecoNumero", "importadorEnderecoUf", "importadorNome", "importadorNomeRepresentanteLegal", "importadorNumero", "importadorNumeroTelefone", "informacaoComplementar", "localDescargaTotalDolares", "localDescargaTotalReais", "localEmbarqueTotalDolares", "localEmbarqueTotalReais", "modalidadeDespachoCodigo", "modalidadeDespachoNome", "numeroDI", "operacaoFundap", "pagamento", "processoVinculado", "seguroMoedaNegociadaCodigo", "seguroMoedaNegociadaNome", "seguroTotalDolares", "seguroTotalMoedaNegociada", "seguroTotalReais", "sequencialRetificacao", "situacaoEntregaCarga", "tipoDeclaracaoCodigo", "tipoDeclaracaoNome", "totalAdicoes", "urfDespachoCodigo", "urfDespachoNome", "viaTransporteCodigo", "viaTransporteMultimodal", "viaTransporteNome", "viaTransporteNomeTransportador", "viaTransporteNomeVeiculo", "viaTransporteNumeroVeiculo", "viaTransportePaisTransportadorCodigo", "viaTransportePaisTransportadorNome"})
public class DeclaracaoImportacaoConsulta {

    // Marked nillable, so a null entry in this list is written as an empty adicao element carrying
    // xsi:nil="true" instead of being skipped. Such an element read back from XML becomes a null
    // entry. Code that walks getAdicao() must allow for null items: a list of [a, null, b]
    // marshals as three adicao elements, not two.
    @XmlElement(nillable = true)
    protected List<Adicao> adicao;
    // Same nillable rule as adicao: a null Armazem in the list marshals as a nil element and comes
    // back as a null entry. Iteration over getArmazem() has to tolerate nulls.
    @XmlElement(nillable = true)
    protected List<Armazem> armazem;
    // Plain String fields carry no @XmlElement, so the element name is the field name itself and
    // the element is not nillable. A null value leaves the element out of the output entirely,
    // while an empty string writes an empty element. Readers that tell absence apart from blank
    // see these two cases differently.
    protected String armazenamentoRecintoAduaneiroCodigo;
    protected String armazenamentoRecintoAduaneiroNome;
    protected String armazenamentoSetor;
    // canalSelecaoParametrizada is free text. No set of allowed values is enforced here, so
    // unexpected values pass through unchanged.
    protected String canalSelecaoParametrizada;
    protected String caracterizacaoOperacaoCodigoTipo;
    protected String caracterizacaoOperacaoDescricaoTipo;
    protected String caracterizacaoOperacaoNome;
    protected String caracterizacaoOperacaoNumero;
    // Dates are kept as text in whatever format the XML carried, and nothing here parses or checks
    // them. String order matches date order only for fixed-width, year-first formats, so parse
    // before comparing.
    protected String cargaDataChegada;
    protected String cargaNumeroAgente;
    protected String cargaPaisProcedenciaCodigo;
    protected String cargaPaisProcedenciaNome;
    // Gross and net weight are stored as independent strings. The class neither compares them nor
    // converts them, and a decimal separator in the text is passed through exactly as received.
    protected String cargaPesoBruto;
    protected String cargaPesoLiquido;
    protected String cargaUrfEntradaCodigo;
    protected String cargaUrfEntradaNome;
    protected String conhecimentoCargaEmbarqueData;
    protected String conhecimentoCargaEmbarqueLocal;
    // conhecimentoCargaId and conhecimentoCargaIdMaster are separate fields. Setting one never
    // fills in or changes the other.
    protected String conhecimentoCargaId;
    protected String conhecimentoCargaIdMaster;
    protected String conhecimentoCargaTipoCodigo;
    protected String conhecimentoCargaTipoNome;
    protected String conhecimentoCargaUtilizacao;
    protected String conhecimentoCargaUtilizacaoNome;
    // Same text-only handling as cargaDataChegada. dataDesembaraco and dataRegistro are not
    // checked against each other.
    protected String dataDesembaraco;
    protected String dataRegistro;
    // Nillable list. Null entries marshal as xsi:nil elements and unmarshal back to null, so the
    // list size counts them.
    @XmlElement(nillable = true)
    protected List<DeclaracaoExportacaoEstrangeiro> declaracaoEe;
    protected String documentoChegadaCargaCodigoTipo;
    protected String documentoChegadaCargaNome;
    protected String documentoChegadaCargaNumero;
    // Nillable list. A null DocumentoInstrucaoDespacho is written as a nil element rather than
    // dropped.
    @XmlElement(nillable = true)
    protected List<DocumentoInstrucaoDespacho> documentoInstrucaoDespacho;
    // Nillable list. Null DossieDi entries survive the round trip as nil elements.
    @XmlElement(nillable = true)
    protected List<DossieDi> dossie;
    // Nillable list. Null Embalagem entries are written as nil elements and read back as null.
    @XmlElement(nillable = true)
    protected List<Embalagem> embalagem;
    // freteCollect and fretePrepaid are separate text fields. Nothing here relates them to each
    // other or to the freteTotal fields, and any arithmetic on them needs parsing first.
    protected String freteCollect;
    protected String freteEmTerritorioNacional;
    protected String freteMoedaNegociadaCodigo;
    protected String freteMoedaNegociadaNome;
    protected String fretePrepaid;
    // The dollar, negotiated-currency and reais totals for frete are three independent strings,
    // and no conversion runs between them. Setting freteTotalDolares to "100.00" leaves
    // freteTotalMoeda and freteTotalReais holding their previous values.
    protected String freteTotalDolares;
    protected String freteTotalMoeda;
    protected String freteTotalReais;
    // Nillable list. Null Icms entries marshal as nil elements, and callers summing over the list
    // must skip them.
    @XmlElement(nillable = true)
    protected List<Icms> icms;
    protected String importadorCodigoTipo;
    // Held as plain text, with no check on digit count or format, so validation rests with the
    // caller.
    protected String importadorCpfRepresentanteLegal;
    protected String importadorEnderecoBairro;
    // Held as a String like the other codes, so leading zeros and any separators survive the round
    // trip unchanged.
    protected String importadorEnderecoCep;
    protected String importadorEnderecoComplemento;
    protected String importadorEnderecoLogradouro;
    protected String importadorEnderecoMunicipio;
    protected String importadorEnderecoNumero;
    protected String importadorEnderecoUf;
    protected String importadorNome;
    protected String importadorNomeRepresentanteLegal;
    protected String importadorNumero;
    // Telephone number kept as text, so leading zeros and any separators pass through unchanged.
    protected String importadorNumeroTelefone;
    protected String informacaoComplementar;
    // The local descarga and local embarque totals, each in dollars and in reais, are four
    // independent strings. None of them is computed from another.
    protected String localDescargaTotalDolares;
    protected String localDescargaTotalReais;
    protected String localEmbarqueTotalDolares;
    protected String localEmbarqueTotalReais;
    // Each Codigo/Nome pair in this class is stored as two separate strings. Setting the code does
    // not look up or change the name, and the reverse holds too. Keep both in step when building
    // an object by hand.
    protected String modalidadeDespachoCodigo;
    protected String modalidadeDespachoNome;
    // Held as a String, so every digit passes through unchanged on a round trip. A value of "0012"
    // is written back as "0012", where an int field would have been written as 12.
    protected String numeroDI;
    protected String operacaoFundap;
    // Nillable list. A null Pagamento entry becomes a nil pagamento element and reads back as
    // null.
    @XmlElement(nillable = true)
    protected List<Pagamento> pagamento;
    // Nillable list. Null ProcessoVinculado entries marshal as nil elements and unmarshal back to
    // null.
    @XmlElement(nillable = true)
    protected List<ProcessoVinculado> processoVinculado;
    protected String seguroMoedaNegociadaCodigo;
    protected String seguroMoedaNegociadaNome;
    // The seguro totals in dollars, negotiated currency and reais follow the same rule as the
    // frete totals: updating one leaves the other two untouched.
    protected String seguroTotalDolares;
    protected String seguroTotalMoedaNegociada;
    protected String seguroTotalReais;
    // Kept as text with no numeric handling. Comparing two values as strings gives text order, not
    // number order: "10".compareTo("9") is negative, so "10" sorts before "9". Parse to a number
    // before ordering or incrementing.
    protected String sequencialRetificacao;
    // Held as free text with no allowed-value check. Comparisons against expected values must
    // match the exact text received.
    protected String situacaoEntregaCarga;
    protected String tipoDeclaracaoCodigo;
    protected String tipoDeclaracaoNome;
    // totalAdicoes is free text and is not derived from the adicao list. Nothing here keeps the
    // two in step: with three entries in getAdicao() and totalAdicoes set to "2", both values are
    // marshalled exactly as they are.
    protected String totalAdicoes;
    protected String urfDespachoCodigo;
    protected String urfDespachoNome;
    protected String viaTransporteCodigo;
    // viaTransporteMultimodal is a String like the rest, not a boolean. Whatever text arrived is
    // kept, and callers must interpret it themselves.
    protected String viaTransporteMultimodal;
    protected String viaTransporteNome;
    protected String viaTransporteNomeTransportador;
    protected String viaTransporteNomeVeiculo;
    protected String viaTransporteNumeroVeiculo;
    protected String viaTransportePaisTransportadorCodigo;
    // Every field in this class must also appear in the propOrder list on the class, and every
    // name there must match a field. Adding, removing or renaming a field without editing that
    // list makes JAXB reject the class when the context is built. The list also fixes the element
    // order on output, whatever order the fields are declared in.
    protected String viaTransportePaisTransportadorNome;

    /**
     * Gets the value of the adicao property.
     *
     * <p>
     * This accessor method returns a reference to the live list,
     * not a snapshot. Therefore any modification you make to the
     * returned list will be present inside the JAXB object.
     * This is why there is not a <CODE>set</CODE> method for the adicao property.
     *
     * <p>
     * For example, to add a new item, do as follows:
     * <pre>
     *    getAdicao().add(newItem);
     * </pre>
     *
     *
     * <p>
     * Objects of the following type(s) are allowed in the list
     * {@link Adicao }
     *
     *
     */
    public List<Adicao> getAdicao() {
        // Access is FIELD, so JAXB fills this field directly when reading XML and never goes
        // through this branch. The branch only runs for objects built in code, or read from XML
        // with no adicao element. After the first call the field holds an empty list instead of
        // null. Marshalled output is the same either way, but a subclass reading the protected
        // field directly sees the difference.
        if (adicao == null) {
            adicao = new ArrayList<Adicao>();
        }
        // Every call returns the same list instance. Because there is no setter, replacing the
        // contents means getAdicao().clear() followed by getAdicao().addAll(other). Keeping a
        // reference to the returned list and changing it later still changes this object.
        return this.adicao;
    }

    /**
     * Gets the value of the armazem property.
     *
     * <p>
     * This accessor method returns a reference to the live list,
     * not a snapshot. Therefore any modification you make to the
     * returned list will be present inside the JAXB object.
     * This is why there is not a <CODE>set</CODE> method for the armazem property.
     *
     * <p>
     * For example, to add a new item, do as follows:
     * <pre>
     *    getArmazem().add(newItem);
     * </pre>
     *
     *
     * <p>
     * Objects of the following type(s) are allowed in the list
     * {@link Armazem }
     *
     *
     */
    public List<Armazem> getArmazem() {
        // Creates and stores an empty list on first use. After this the field is never null again
        // through this getter, and output stays the same as for a null field.
        if (armazem == null) {
            armazem = new ArrayList<Armazem>();
        }
        return this.armazem;
    }

    /**
     * Obtém o valor da propriedade armazenamentoRecintoAduaneiroCodigo.
     *
     * @return possible object is
     * {@link String }
     */
    public String getArmazenamentoRecintoAduaneiroCodigo() {
        // Returns null when the element was absent from the unmarshalled XML or was never set. The
        // list getters above never return null, but the String getters in this class can.
        return armazenamentoRecintoAduaneiroCodigo;
    }

    /**
     * Define o valor da propriedade armazenamentoRecintoAduaneiroCodigo.
     *
     * @param value allowed object is
     *              {@link String }
     */
    public void setArmazenamentoRecintoAduaneiroCodigo(String value) {
        // Stores the argument as given, with no trimming and no format check. Passing null clears
        // the property, so the element is left out on the next marshal.
        this.armazenamentoRecintoAduaneiroCodigo = value;
    }

    /**
     * Obtém o valor da propriedade armazenamentoRecintoAduaneiroNome.
     *
     * @return possible object is
     * {@link String }
     */
    public String getArmazenamentoRecintoAduaneiroNome() {
        return armazenamentoRecintoAduaneiroNome;
    }

    /**
     * Define o valor da propriedade armazenamentoRecintoAduaneiroNome.
     *
     * @param value allowed object is
     *              {@link String }
     */
    public void setArmazenamentoRecintoAduaneiroNome(String value) {
        this.armazenamentoRecintoAduaneiroNome = value;
    }

    /**
     * Obtém o valor da propriedade armazenamentoSetor.
     *
     * @return possible object is
     * {@link String }
     */
    public String getArmazenamentoSetor() {
        return armazenamentoSetor;
    }

    /**
     * Define o valor da propriedade armazenamentoSetor.
     *
     * @param value allowed object is
     *              {@link String }
     */
    public void setArmazenamentoSetor(String value) {
        this.armazenamentoSetor = value;
    }

    /**
     * Obtém o valor da propriedade canalSelecaoParametrizada.
     *
     * @return possible object is
     * {@link String }
     */
    public String getCanalSelecaoParametrizada() {
        return canalSelecaoParametrizada;
    }

    /**
     * Define o valor da propriedade canalSelecaoParametrizada.
     *
     * @param value allowed object is
     *              {@link String }
     */
    public void setCanalSelecaoParametrizada(String value) {
        this.canalSelecaoParametrizada = value;
    }

    /**
     * Obtém o valor da propriedade caracterizacaoOperacaoCodigoTipo.
     *
     * @return possible object is
     * {@link String }
     */
    public String getCaracterizacaoOperacaoCodigoTipo() {
        return caracterizacaoOperacaoCodigoTipo;
    }

    /**
     * Define o valor da propriedade caracterizacaoOperacaoCodigoTipo.
     *
     * @param value allowed object is
     *              {@link String }
     */
    public void setCaracterizacaoOperacaoCodigoTipo(String value) {
        this.caracterizacaoOperacaoCodigoTipo = value;
    }

    /**
     * Obtém o valor da propriedade caracterizacaoOperacaoDescricaoTipo.
     *
     * @return possible object is
     * {@link String }
     */
    public String getCaracterizacaoOperacaoDescricaoTipo() {
        return caracterizacaoOperacaoDescricaoTipo;
    }

    /**
     * Define o valor da propriedade caracterizacaoOperacaoDescricaoTipo.
     *
     * @param value allowed object is
     *              {@link String }
     */
    public void setCaracterizacaoOperacaoDescricaoTipo(String value) {
        this.caracterizacaoOperacaoDescricaoTipo = value;
    }

    /**
     * Obtém o valor da propriedade caracterizacaoOperacaoNome.
     *
     * @return possible object is
     * {@link String }
     */
    public String getCaracterizacaoOperacaoNome() {
        return caracterizacaoOperacaoNome;
    }

    /**
     * Define o valor da propriedade caracterizacaoOperacaoNome.
     *
     * @param value allowed object is
     *              {@link String }
     */
    public void setCaracterizacaoOperacaoNome(String value) {
        this.caracterizacaoOperacaoNome = value;
    }

    /**
     * Obtém o valor da propriedade caracterizacaoOperacaoNumero.
     *
     * @return possible object is
     * {@link String }
     */
    public String getCaracterizacaoOperacaoNumero() {
        return caracterizacaoOperacaoNumero;
    }

    /**
     * Define o valor da propriedade caracterizacaoOperacaoNumero.
     *
     * @param value allowed object is
     *              {@link String }
     */
    public void setCaracterizacaoOperacaoNumero(String value) {
        this.caracterizacaoOperacaoNumero = value;
    }

    /**
     * Obtém o valor da propriedade cargaDataChegada.
     *
     * @return possible object is
     * {@link String }
     */
    public String getCargaDataChegada() {
        return cargaDataChegada;
    }

    /**
     * Define o valor da propriedade cargaDataChegada.
     *
     * @param value allowed object is
     *              {@link String }
     */
    public void setCargaDataChegada(String value) {
        this.cargaDataChegada = value;
    }

    /**
     * Obtém o valor da propriedade cargaNumeroAgente.
     *
     * @return possible object is
     * {@link String }
     */
    public String getCargaNumeroAgente() {
        return cargaNumeroAgente;
    }

    /**
     * Define o valor da propriedade cargaNumeroAgente.
     *
     * @param value allowed object is
     *              {@link String }
     */
    public void setCargaNumeroAgente(String value) {
        this.cargaNumeroAgente = value;
    }

    /**
     * Obtém o valor da propriedade cargaPaisProcedenciaCodigo.
     *
     * @return possible object is
     * {@link String }
     */
    public String getCargaPaisProcedenciaCodigo() {
        return cargaPaisProcedenciaCodigo;
    }

    /**
     * Define o valor da propriedade cargaPaisProcedenciaCodigo.
     *
     * @param value allowed object is
     *              {@link String }
     */
    public void setCargaPaisProcedenciaCodigo(String value) {
        this.cargaPaisProcedenciaCodigo = value;
    }

    /**
     * Obtém o valor da propriedade cargaPaisProcedenciaNome.
     *
     * @return possible object is
     * {@link String }
     */
    public String getCargaPaisProcedenciaNome() {
        return cargaPaisProcedenciaNome;
    }

    /**
     * Define o valor da propriedade cargaPaisProcedenciaNome.
     *
     * @param value allowed object is
     *              {@link String }
     */
    public void setCargaPaisProcedenciaNome(String value) {
        this.cargaPaisProcedenciaNome = value;
    }

    /**
     * Obtém o valor da propriedade cargaPesoBruto.
     *
     * @return possible object is
     * {@link String }
     */
    public String getCargaPesoBruto() {
        return cargaPesoBruto;
    }

    /**
     * Define o valor da propriedade cargaPesoBruto.
     *
     * @param value allowed object is
     *              {@link String }
     */
    public void setCargaPesoBruto(String value) {
        this.cargaPesoBruto = value;
    }

    /**
     * Obtém o valor da propriedade cargaPesoLiquido.
     *
     * @return possible object is
     * {@link String }
     */
    public String getCargaPesoLiquido() {
        return cargaPesoLiquido;
    }

    /**
     * Define o valor da propriedade cargaPesoLiquido.
     *
     * @param value allowed object is
     *              {@link String }
     */
    public void setCargaPesoLiquido(String value) {
        this.cargaPesoLiquido = value;
    }

    /**
     * Obtém o valor da propriedade cargaUrfEntradaCodigo.
     *
     * @return possible object is
     * {@link String }
     */
    public String getCargaUrfEntradaCodigo() {
        return cargaUrfEntradaCodigo;
    }

    /**
     * Define o valor da propriedade cargaUrfEntradaCodigo.
     *
     * @param value allowed object is
     *              {@link String }
     */
    public void setCargaUrfEntradaCodigo(String value) {
        this.cargaUrfEntradaCodigo = value;
    }

    /**
     * Obtém o valor da propriedade cargaUrfEntradaNome.
     *
     * @return possible object is
     * {@link String }
     */
    public String getCargaUrfEntradaNome() {
        return cargaUrfEntradaNome;
    }

    /**
     * Define o valor da propriedade cargaUrfEntradaNome.
     *
     * @param value allowed object is
     *              {@link String }
     */
    public void setCargaUrfEntradaNome(String value) {
        this.cargaUrfEntradaNome = value;
    }

    /**
     * Obtém o valor da propriedade conhecimentoCargaEmbarqueData.
     *
     * @return possible object is
     * {@link String }
     */
    public String getConhecimentoCargaEmbarqueData() {
        return conhecimentoCargaEmbarqueData;
    }

    /**
     * Define o valor da propriedade conhecimentoCargaEmbarqueData.
     *
     * @param value allowed object is
     *              {@link String }
     */
    public void setConhecimentoCargaEmbarqueData(String value) {
        this.conhecimentoCargaEmbarqueData = value;
    }

    /**
     * Obtém o valor da propriedade conhecimentoCargaEmbarqueLocal.
     *
     * @return possible object is
     * {@link String }
     */
    public String getConhecimentoCargaEmbarqueLocal() {
        return conhecimentoCargaEmbarqueLocal;
    }

    /**
     * Define o valor da propriedade conhecimentoCargaEmbarqueLocal.
     *
     * @param value allowed object is
     *              {@link String }
     */
    public void setConhecimentoCargaEmbarqueLocal(String value) {
        this.conhecimentoCargaEmbarqueLocal = value;
    }

    /**
     * Obtém o valor da propriedade conhecimentoCargaId.
     *
     * @return possible object is
     * {@link String }
     */
    public String getConhecimentoCargaId() {
        return conhecimentoCargaId;
    }

    /**
     * Define o valor da propriedade conhecimentoCargaId.
     *
     * @param value allowed object is
     *              {@link String }
     */
    public void setConhecimentoCargaId(String value) {
        this.conhecimentoCargaId = value;
    }

    /**
     * Obtém o valor da propriedade conhecimentoCargaIdMaster.
     *
     * @return possible object is
     * {@link String }
     */
    public String getConhecimentoCargaIdMaster() {
        return conhecimentoCargaIdMaster;
    }

    /**
     * Define o valor da propriedade conhecimentoCargaIdMaster.
     *
     * @param value allowed object is
     *              {@link String }
     */
    public void setConhecimentoCargaIdMaster(String value) {
        this.conhecimentoCargaIdMaster = value;
    }

    /**
     * Obtém o valor da propriedade conhecimentoCargaTipoCodigo.
     *
     * @return possible object is
     * {@link String }
     */
    public String getConhecimentoCargaTipoCodigo() {
        return conhecimentoCargaTipoCodigo;
    }

    /**
     * Define o valor da propriedade conhecimentoCargaTipoCodigo.
     *
     * @param value allowed object is
     *              {@link String }
     */
    public void setConhecimentoCargaTipoCodigo(String value) {
        this.conhecimentoCargaTipoCodigo = value;
    }

    /**
     * Obtém o valor da propriedade conhecimentoCargaTipoNome.
     *
     * @return possible object is
     * {@link String }
     */
    public String getConhecimentoCargaTipoNome() {
        return conhecimentoCargaTipoNome;
    }

    /**
     * Define o valor da propriedade conhecimentoCargaTipoNome.
     *
     * @param value allowed object is
     *              {@link String }
     */
    public void setConhecimentoCargaTipoNome(String value) {
        this.conhecimentoCargaTipoNome = value;
    }

    /**
     * Obtém o valor da propriedade conhecimentoCargaUtilizacao.
     *
     * @return possible object is
     * {@link String }
     */
    public String getConhecimentoCargaUtilizacao() {
        return conhecimentoCargaUtilizacao;
    }

    /**
     * Define o valor da propriedade conhecimentoCargaUtilizacao.
     *
     * @param value allowed object is
     *              {@link String }
     */
    public void setConhecimentoCargaUtilizacao(String value) {
        this.conhecimentoCargaUtilizacao = value;
    }

    /**
     * Obtém o valor da propriedade conhecimentoCargaUtilizacaoNome.
     *
     * @return possible object is
     * {@link String }
     */
    public String getConhecimentoCargaUtilizacaoNome() {
        return conhecimentoCargaUtilizacaoNome;
    }

    /**
     * Define o valor da propriedade conhecimentoCargaUtilizacaoNome.
     *
     * @param value allowed object is
     *              {@link String }
     */
    public void setConhecimentoCargaUtilizacaoNome(String value) {
        this.conhecimentoCargaUtilizacaoNome = value;
    }

    /**
     * Obtém o valor da propriedade dataDesembaraco.
     *
     * @return possible object is
     * {@link String }
     */
    public String getDataDesembaraco() {
        return dataDesembaraco;
    }

    /**
     * Define o valor da propriedade dataDesembaraco.
     *
     * @param value allowed object is
     *              {@link String }
     */
    public void setDataDesembaraco(String value) {
        this.dataDesembaraco = value;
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
     * Gets the value of the declaracaoEe property.
     *
     * <p>
     * This accessor method returns a reference to the live list,
     * not a snapshot. Therefore any modification you make to the
     * returned list will be present inside the JAXB object.
     * This is why there is not a <CODE>set</CODE> method for the declaracaoEe property.
     *
     * <p>
     * For example, to add a new item, do as follows:
     * <pre>
     *    getDeclaracaoEe().add(newItem);
     * </pre>
     *
     *
     * <p>
     * Objects of the following type(s) are allowed in the list
     * {@link DeclaracaoExportacaoEstrangeiro }
     *
     *
     */
    public List<DeclaracaoExportacaoEstrangeiro> getDeclaracaoEe() {
        // Lazy creation as in getAdicao. The returned list is the live field, so clear() and
        // addAll() are the only way to replace its contents.
        if (declaracaoEe == null) {
            declaracaoEe = new ArrayList<DeclaracaoExportacaoEstrangeiro>();
        }
        return this.declaracaoEe;
    }

    /**
     * Obtém o valor da propriedade documentoChegadaCargaCodigoTipo.
     *
     * @return possible object is
     * {@link String }
     */
    public String getDocumentoChegadaCargaCodigoTipo() {
        return documentoChegadaCargaCodigoTipo;
    }

    /**
     * Define o valor da propriedade documentoChegadaCargaCodigoTipo.
     *
     * @param value allowed object is
     *              {@link String }
     */
    public void setDocumentoChegadaCargaCodigoTipo(String value) {
        this.documentoChegadaCargaCodigoTipo = value;
    }

    /**
     * Obtém o valor da propriedade documentoChegadaCargaNome.
     *
     * @return possible object is
     * {@link String }
     */
    public String getDocumentoChegadaCargaNome() {
        return documentoChegadaCargaNome;
    }

    /**
     * Define o valor da propriedade documentoChegadaCargaNome.
     *
     * @param value allowed object is
     *              {@link String }
     */
    public void setDocumentoChegadaCargaNome(String value) {
        this.documentoChegadaCargaNome = value;
    }

    /**
     * Obtém o valor da propriedade documentoChegadaCargaNumero.
     *
     * @return possible object is
     * {@link String }
     */
    public String getDocumentoChegadaCargaNumero() {
        return documentoChegadaCargaNumero;
    }

    /**
     * Define o valor da propriedade documentoChegadaCargaNumero.
     *
     * @param value allowed object is
     *              {@link String }
     */
    public void setDocumentoChegadaCargaNumero(String value) {
        this.documentoChegadaCargaNumero = value;
    }

    /**
     * Gets the value of the documentoInstrucaoDespacho property.
     *
     * <p>
     * This accessor method returns a reference to the live list,
     * not a snapshot. Therefore any modification you make to the
     * returned list will be present inside the JAXB object.
     * This is why there is not a <CODE>set</CODE> method for the documentoInstrucaoDespacho property.
     *
     * <p>
     * For example, to add a new item, do as follows:
     * <pre>
     *    getDocumentoInstrucaoDespacho().add(newItem);
     * </pre>
     *
     *
     * <p>
     * Objects of the following type(s) are allowed in the list
     * {@link DocumentoInstrucaoDespacho }
     *
     *
     */
    public List<DocumentoInstrucaoDespacho> getDocumentoInstrucaoDespacho() {
        // Lazy creation on first call. Later calls return this same instance, never a copy.
        if (documentoInstrucaoDespacho == null) {
            documentoInstrucaoDespacho = new ArrayList<DocumentoInstrucaoDespacho>();
        }
        return this.documentoInstrucaoDespacho;
    }

    /**
     * Gets the value of the dossie property.
     *
     * <p>
     * This accessor method returns a reference to the live list,
     * not a snapshot. Therefore any modification you make to the
     * returned list will be present inside the JAXB object.
     * This is why there is not a <CODE>set</CODE> method for the dossie property.
     *
     * <p>
     * For example, to add a new item, do as follows:
     * <pre>
     *    getDossie().add(newItem);
     * </pre>
     *
     *
     * <p>
     * Objects of the following type(s) are allowed in the list
     * {@link DossieDi }
     *
     *
     */
    public List<DossieDi> getDossie() {
        // Creates the list only when the field is still null. A list already filled by
        // unmarshalling is returned as is.
        if (dossie == null) {
            dossie = new ArrayList<DossieDi>();
        }
        return this.dossie;
    }

    /**
     * Gets the value of the embalagem property.
     *
     * <p>
     * This accessor method returns a reference to the live list,
     * not a snapshot. Therefore any modification you make to the
     * returned list will be present inside the JAXB object.
     * This is why there is not a <CODE>set</CODE> method for the embalagem property.
     *
     * <p>
     * For example, to add a new item, do as follows:
     * <pre>
     *    getEmbalagem().add(newItem);
     * </pre>
     *
     *
     * <p>
     * Objects of the following type(s) are allowed in the list
     * {@link Embalagem }
     *
     *
     */
    public List<Embalagem> getEmbalagem() {
        // Lazy creation. An empty list here marshals to no embalagem elements, exactly like a null
        // field.
        if (embalagem == null) {
            embalagem = new ArrayList<Embalagem>();
        }
        return this.embalagem;
    }

    /**
     * Obtém o valor da propriedade freteCollect.
     *
     * @return possible object is
     * {@link String }
     */
    public String getFreteCollect() {
        return freteCollect;
    }

    /**
     * Define o valor da propriedade freteCollect.
     *
     * @param value allowed object is
     *              {@link String }
     */
    public void setFreteCollect(String value) {
        this.freteCollect = value;
    }

    /**
     * Obtém o valor da propriedade freteEmTerritorioNacional.
     *
     * @return possible object is
     * {@link String }
     */
    public String getFreteEmTerritorioNacional() {
        return freteEmTerritorioNacional;
    }

    /**
     * Define o valor da propriedade freteEmTerritorioNacional.
     *
     * @param value allowed object is
     *              {@link String }
     */
    public void setFreteEmTerritorioNacional(String value) {
        this.freteEmTerritorioNacional = value;
    }

    /**
     * Obtém o valor da propriedade freteMoedaNegociadaCodigo.
     *
     * @return possible object is
     * {@link String }
     */
    public String getFreteMoedaNegociadaCodigo() {
        return freteMoedaNegociadaCodigo;
    }

    /**
     * Define o valor da propriedade freteMoedaNegociadaCodigo.
     *
     * @param value allowed object is
     *              {@link String }
     */
    public void setFreteMoedaNegociadaCodigo(String value) {
        this.freteMoedaNegociadaCodigo = value;
    }

    /**
     * Obtém o valor da propriedade freteMoedaNegociadaNome.
     *
     * @return possible object is
     * {@link String }
     */
    public String getFreteMoedaNegociadaNome() {
        return freteMoedaNegociadaNome;
    }

    /**
     * Define o valor da propriedade freteMoedaNegociadaNome.
     *
     * @param value allowed object is
     *              {@link String }
     */
    public void setFreteMoedaNegociadaNome(String value) {
        this.freteMoedaNegociadaNome = value;
    }

    /**
     * Obtém o valor da propriedade fretePrepaid.
     *
     * @return possible object is
     * {@link String }
     */
    public String getFretePrepaid() {
        return fretePrepaid;
    }

    /**
     * Define o valor da propriedade fretePrepaid.
     *
     * @param value allowed object is
     *              {@link String }
     */
    public void setFretePrepaid(String value) {
        this.fretePrepaid = value;
    }

    /**
     * Obtém o valor da propriedade freteTotalDolares.
     *
     * @return possible object is
     * {@link String }
     */
    public String getFreteTotalDolares() {
        return freteTotalDolares;
    }

    /**
     * Define o valor da propriedade freteTotalDolares.
     *
     * @param value allowed object is
     *              {@link String }
     */
    public void setFreteTotalDolares(String value) {
        this.freteTotalDolares = value;
    }

    /**
     * Obtém o valor da propriedade freteTotalMoeda.
     *
     * @return possible object is
     * {@link String }
     */
    public String getFreteTotalMoeda() {
        return freteTotalMoeda;
    }

    /**
     * Define o valor da propriedade freteTotalMoeda.
     *
     * @param value allowed object is
     *              {@link String }
     */
    public void setFreteTotalMoeda(String value) {
        this.freteTotalMoeda = value;
    }

    /**
     * Obtém o valor da propriedade freteTotalReais.
     *
     * @return possible object is
     * {@link String }
     */
    public String getFreteTotalReais() {
        return freteTotalReais;
    }

    /**
     * Define o valor da propriedade freteTotalReais.
     *
     * @param value allowed object is
     *              {@link String }
     */
    public void setFreteTotalReais(String value) {
        this.freteTotalReais = value;
    }

    /**
     * Gets the value of the icms property.
     *
     * <p>
     * This accessor method returns a reference to the live list,
     * not a snapshot. Therefore any modification you make to the
     * returned list will be present inside the JAXB object.
     * This is why there is not a <CODE>set</CODE> method for the icms property.
     *
     * <p>
     * For example, to add a new item, do as follows:
     * <pre>
     *    getIcms().add(newItem);
     * </pre>
     *
     *
     * <p>
     * Objects of the following type(s) are allowed in the list
     * {@link Icms }
     *
     *
     */
    public List<Icms> getIcms() {
        // Creates and stores the list on first use. Entries may include nulls read from nil
        // elements.
        if (icms == null) {
            icms = new ArrayList<Icms>();
        }
        return this.icms;
    }

    /**
     * Obtém o valor da propriedade importadorCodigoTipo.
     *
     * @return possible object is
     * {@link String }
     */
    public String getImportadorCodigoTipo() {
        return importadorCodigoTipo;
    }

    /**
     * Define o valor da propriedade importadorCodigoTipo.
     *
     * @param value allowed object is
     *              {@link String }
     */
    public void setImportadorCodigoTipo(String value) {
        this.importadorCodigoTipo = value;
    }

    /**
     * Obtém o valor da propriedade importadorCpfRepresentanteLegal.
     *
     * @return possible object is
     * {@link String }
     */
    public String getImportadorCpfRepresentanteLegal() {
        return importadorCpfRepresentanteLegal;
    }

    /**
     * Define o valor da propriedade importadorCpfRepresentanteLegal.
     *
     * @param value allowed object is
     *              {@link String }
     */
    public void setImportadorCpfRepresentanteLegal(String value) {
        this.importadorCpfRepresentanteLegal = value;
    }

    /**
     * Obtém o valor da propriedade importadorEnderecoBairro.
     *
     * @return possible object is
     * {@link String }
     */
    public String getImportadorEnderecoBairro() {
        return importadorEnderecoBairro;
    }

    /**
     * Define o valor da propriedade importadorEnderecoBairro.
     *
     * @param value allowed object is
     *              {@link String }
     */
    public void setImportadorEnderecoBairro(String value) {
        this.importadorEnderecoBairro = value;
    }

    /**
     * Obtém o valor da propriedade importadorEnderecoCep.
     *
     * @return possible object is
     * {@link String }
     */
    public String getImportadorEnderecoCep() {
        return importadorEnderecoCep;
    }

    /**
     * Define o valor da propriedade importadorEnderecoCep.
     *
     * @param value allowed object is
     *              {@link String }
     */
    public void setImportadorEnderecoCep(String value) {
        this.importadorEnderecoCep = value;
    }

    /**
     * Obtém o valor da propriedade importadorEnderecoComplemento.
     *
     * @return possible object is
     * {@link String }
     */
    public String getImportadorEnderecoComplemento() {
        return importadorEnderecoComplemento;
    }

    /**
     * Define o valor da propriedade importadorEnderecoComplemento.
     *
     * @param value allowed object is
     *              {@link String }
     */
    public void setImportadorEnderecoComplemento(String value) {
        this.importadorEnderecoComplemento = value;
    }

    /**
     * Obtém o valor da propriedade importadorEnderecoLogradouro.
     *
     * @return possible object is
     * {@link String }
     */
    public String getImportadorEnderecoLogradouro() {
        return importadorEnderecoLogradouro;
    }

    /**
     * Define o valor da propriedade importadorEnderecoLogradouro.
     *
     * @param value allowed object is
     *              {@link String }
     */
    public void setImportadorEnderecoLogradouro(String value) {
        this.importadorEnderecoLogradouro = value;
    }

    /**
     * Obtém o valor da propriedade importadorEnderecoMunicipio.
     *
     * @return possible object is
     * {@link String }
     */
    public String getImportadorEnderecoMunicipio() {
        return importadorEnderecoMunicipio;
    }

    /**
     * Define o valor da propriedade importadorEnderecoMunicipio.
     *
     * @param value allowed object is
     *              {@link String }
     */
    public void setImportadorEnderecoMunicipio(String value) {
        this.importadorEnderecoMunicipio = value;
    }

    /**
     * Obtém o valor da propriedade importadorEnderecoNumero.
     *
     * @return possible object is
     * {@link String }
     */
    public String getImportadorEnderecoNumero() {
        return importadorEnderecoNumero;
    }

    /**
     * Define o valor da propriedade importadorEnderecoNumero.
     *
     * @param value allowed object is
     *              {@link String }
     */
    public void setImportadorEnderecoNumero(String value) {
        this.importadorEnderecoNumero = value;
    }

    /**
     * Obtém o valor da propriedade importadorEnderecoUf.
     *
     * @return possible object is
     * {@link String }
     */
    public String getImportadorEnderecoUf() {
        return importadorEnderecoUf;
    }

    /**
     * Define o valor da propriedade importadorEnderecoUf.
     *
     * @param value allowed object is
     *              {@link String }
     */
    public void setImportadorEnderecoUf(String value) {
        this.importadorEnderecoUf = value;
    }

    /**
     * Obtém o valor da propriedade importadorNome.
     *
     * @return possible object is
     * {@link String }
     */
    public String getImportadorNome() {
        return importadorNome;
    }

    /**
     * Define o valor da propriedade importadorNome.
     *
     * @param value allowed object is
     *              {@link String }
     */
    public void setImportadorNome(String value) {
        this.importadorNome = value;
    }

    /**
     * Obtém o valor da propriedade importadorNomeRepresentanteLegal.
     *
     * @return possible object is
     * {@link String }
     */
    public String getImportadorNomeRepresentanteLegal() {
        return importadorNomeRepresentanteLegal;
    }

    /**
     * Define o valor da propriedade importadorNomeRepresentanteLegal.
     *
     * @param value allowed object is
     *              {@link String }
     */
    public void setImportadorNomeRepresentanteLegal(String value) {
        this.importadorNomeRepresentanteLegal = value;
    }

    /**
     * Obtém o valor da propriedade importadorNumero.
     *
     * @return possible object is
     * {@link String }
     */
    public String getImportadorNumero() {
        return importadorNumero;
    }

    /**
     * Define o valor da propriedade importadorNumero.
     *
     * @param value allowed object is
     *              {@link String }
     */
    public void setImportadorNumero(String value) {
        this.importadorNumero = value;
    }

    /**
     * Obtém o valor da propriedade importadorNumeroTelefone.
     *
     * @return possible object is
     * {@link String }
     */
    public String getImportadorNumeroTelefone() {
        return importadorNumeroTelefone;
    }

    /**
     * Define o valor da propriedade importadorNumeroTelefone.
     *
     * @param value allowed object is
     *              {@link String }
     */
    public void setImportadorNumeroTelefone(String value) {
        this.importadorNumeroTelefone = value;
    }

    /**
     * Obtém o valor da propriedade informacaoComplementar.
     *
     * @return possible object is
     * {@link String }
     */
    public String getInformacaoComplementar() {
        return informacaoComplementar;
    }

    /**
     * Define o valor da propriedade informacaoComplementar.
     *
     * @param value allowed object is
     *              {@link String }
     */
    public void setInformacaoComplementar(String value) {
        this.informacaoComplementar = value;
    }

    /**
     * Obtém o valor da propriedade localDescargaTotalDolares.
     *
     * @return possible object is
     * {@link String }
     */
    public String getLocalDescargaTotalDolares() {
        return localDescargaTotalDolares;
    }

    /**
     * Define o valor da propriedade localDescargaTotalDolares.
     *
     * @param value allowed object is
     *              {@link String }
     */
    public void setLocalDescargaTotalDolares(String value) {
        this.localDescargaTotalDolares = value;
    }

    /**
     * Obtém o valor da propriedade localDescargaTotalReais.
     *
     * @return possible object is
     * {@link String }
     */
    public String getLocalDescargaTotalReais() {
        return localDescargaTotalReais;
    }

    /**
     * Define o valor da propriedade localDescargaTotalReais.
     *
     * @param value allowed object is
     *              {@link String }
     */
    public void setLocalDescargaTotalReais(String value) {
        this.localDescargaTotalReais = value;
    }

    /**
     * Obtém o valor da propriedade localEmbarqueTotalDolares.
     *
     * @return possible object is
     * {@link String }
     */
    public String getLocalEmbarqueTotalDolares() {
        return localEmbarqueTotalDolares;
    }

    /**
     * Define o valor da propriedade localEmbarqueTotalDolares.
     *
     * @param value allowed object is
     *              {@link String }
     */
    public void setLocalEmbarqueTotalDolares(String value) {
        this.localEmbarqueTotalDolares = value;
    }

    /**
     * Obtém o valor da propriedade localEmbarqueTotalReais.
     *
     * @return possible object is
     * {@link String }
     */
    public String getLocalEmbarqueTotalReais() {
        return localEmbarqueTotalReais;
    }

    /**
     * Define o valor da propriedade localEmbarqueTotalReais.
     *
     * @param value allowed object is
     *              {@link String }
     */
    public void setLocalEmbarqueTotalReais(String value) {
        this.localEmbarqueTotalReais = value;
    }

    /**
     * Obtém o valor da propriedade modalidadeDespachoCodigo.
     *
     * @return possible object is
     * {@link String }
     */
    public String getModalidadeDespachoCodigo() {
        return modalidadeDespachoCodigo;
    }

    /**
     * Define o valor da propriedade modalidadeDespachoCodigo.
     *
     * @param value allowed object is
     *              {@link String }
     */
    public void setModalidadeDespachoCodigo(String value) {
        this.modalidadeDespachoCodigo = value;
    }

    /**
     * Obtém o valor da propriedade modalidadeDespachoNome.
     *
     * @return possible object is
     * {@link String }
     */
    public String getModalidadeDespachoNome() {
        return modalidadeDespachoNome;
    }

    /**
     * Define o valor da propriedade modalidadeDespachoNome.
     *
     * @param value allowed object is
     *              {@link String }
     */
    public void setModalidadeDespachoNome(String value) {
        this.modalidadeDespachoNome = value;
    }

    /**
     * Obtém o valor da propriedade numeroDI.
     *
     * @return possible object is
     * {@link String }
     */
    public String getNumeroDI() {
        return numeroDI;
    }

    /**
     * Define o valor da propriedade numeroDI.
     *
     * @param value allowed object is
     *              {@link String }
     */
    public void setNumeroDI(String value) {
        // Stored as given, with no check on length or digits. Null removes the numeroDI element
        // from the output.
        this.numeroDI = value;
    }

    /**
     * Obtém o valor da propriedade operacaoFundap.
     *
     * @return possible object is
     * {@link String }
     */
    public String getOperacaoFundap() {
        return operacaoFundap;
    }

    /**
     * Define o valor da propriedade operacaoFundap.
     *
     * @param value allowed object is
     *              {@link String }
     */
    public void setOperacaoFundap(String value) {
        this.operacaoFundap = value;
    }

    /**
     * Gets the value of the pagamento property.
     *
     * <p>
     * This accessor method returns a reference to the live list,
     * not a snapshot. Therefore any modification you make to the
     * returned list will be present inside the JAXB object.
     * This is why there is not a <CODE>set</CODE> method for the pagamento property.
     *
     * <p>
     * For example, to add a new item, do as follows:
     * <pre>
     *    getPagamento().add(newItem);
     * </pre>
     *
     *
     * <p>
     * Objects of the following type(s) are allowed in the list
     * {@link Pagamento }
     *
     *
     */
    public List<Pagamento> getPagamento() {
        // Lazy creation as with the other lists. The returned list is live, so changes show up in
        // the next marshal.
        if (pagamento == null) {
            pagamento = new ArrayList<Pagamento>();
        }
        return this.pagamento;
    }

    /**
     * Gets the value of the processoVinculado property.
     *
     * <p>
     * This accessor method returns a reference to the live list,
     * not a snapshot. Therefore any modification you make to the
     * returned list will be present inside the JAXB object.
     * This is why there is not a <CODE>set</CODE> method for the processoVinculado property.
     *
     * <p>
     * For example, to add a new item, do as follows:
     * <pre>
     *    getProcessoVinculado().add(newItem);
     * </pre>
     *
     *
     * <p>
     * Objects of the following type(s) are allowed in the list
     * {@link ProcessoVinculado }
     *
     *
     */
    public List<ProcessoVinculado> getProcessoVinculado() {
        // Creates the list on first call and returns the same instance afterwards.
        if (processoVinculado == null) {
            processoVinculado = new ArrayList<ProcessoVinculado>();
        }
        return this.processoVinculado;
    }

    /**
     * Obtém o valor da propriedade seguroMoedaNegociadaCodigo.
     *
     * @return possible object is
     * {@link String }
     */
    public String getSeguroMoedaNegociadaCodigo() {
        return seguroMoedaNegociadaCodigo;
    }

    /**
     * Define o valor da propriedade seguroMoedaNegociadaCodigo.
     *
     * @param value allowed object is
     *              {@link String }
     */
    public void setSeguroMoedaNegociadaCodigo(String value) {
        this.seguroMoedaNegociadaCodigo = value;
    }

    /**
     * Obtém o valor da propriedade seguroMoedaNegociadaNome.
     *
     * @return possible object is
     * {@link String }
     */
    public String getSeguroMoedaNegociadaNome() {
        return seguroMoedaNegociadaNome;
    }

    /**
     * Define o valor da propriedade seguroMoedaNegociadaNome.
     *
     * @param value allowed object is
     *              {@link String }
     */
    public void setSeguroMoedaNegociadaNome(String value) {
        this.seguroMoedaNegociadaNome = value;
    }

    /**
     * Obtém o valor da propriedade seguroTotalDolares.
     *
     * @return possible object is
     * {@link String }
     */
    public String getSeguroTotalDolares() {
        return seguroTotalDolares;
    }

    /**
     * Define o valor da propriedade seguroTotalDolares.
     *
     * @param value allowed object is
     *              {@link String }
     */
    public void setSeguroTotalDolares(String value) {
        this.seguroTotalDolares = value;
    }

    /**
     * Obtém o valor da propriedade seguroTotalMoedaNegociada.
     *
     * @return possible object is
     * {@link String }
     */
    public String getSeguroTotalMoedaNegociada() {
        return seguroTotalMoedaNegociada;
    }

    /**
     * Define o valor da propriedade seguroTotalMoedaNegociada.
     *
     * @param value allowed object is
     *              {@link String }
     */
    public void setSeguroTotalMoedaNegociada(String value) {
        this.seguroTotalMoedaNegociada = value;
    }

    /**
     * Obtém o valor da propriedade seguroTotalReais.
     *
     * @return possible object is
     * {@link String }
     */
    public String getSeguroTotalReais() {
        return seguroTotalReais;
    }

    /**
     * Define o valor da propriedade seguroTotalReais.
     *
     * @param value allowed object is
     *              {@link String }
     */
    public void setSeguroTotalReais(String value) {
        this.seguroTotalReais = value;
    }

    /**
     * Obtém o valor da propriedade sequencialRetificacao.
     *
     * @return possible object is
     * {@link String }
     */
    public String getSequencialRetificacao() {
        return sequencialRetificacao;
    }

    /**
     * Define o valor da propriedade sequencialRetificacao.
     *
     * @param value allowed object is
     *              {@link String }
     */
    public void setSequencialRetificacao(String value) {
        // Accepts any text. No check is made that the new value is higher than the previous one.
        this.sequencialRetificacao = value;
    }

    /**
     * Obtém o valor da propriedade situacaoEntregaCarga.
     *
     * @return possible object is
     * {@link String }
     */
    public String getSituacaoEntregaCarga() {
        return situacaoEntregaCarga;
    }

    /**
     * Define o valor da propriedade situacaoEntregaCarga.
     *
     * @param value allowed object is
     *              {@link String }
     */
    public void setSituacaoEntregaCarga(String value) {
        this.situacaoEntregaCarga = value;
    }

    /**
     * Obtém o valor da propriedade tipoDeclaracaoCodigo.
     *
     * @return possible object is
     * {@link String }
     */
    public String getTipoDeclaracaoCodigo() {
        return tipoDeclaracaoCodigo;
    }

    /**
     * Define o valor da propriedade tipoDeclaracaoCodigo.
     *
     * @param value allowed object is
     *              {@link String }
     */
    public void setTipoDeclaracaoCodigo(String value) {
        this.tipoDeclaracaoCodigo = value;
    }

    /**
     * Obtém o valor da propriedade tipoDeclaracaoNome.
     *
     * @return possible object is
     * {@link String }
     */
    public String getTipoDeclaracaoNome() {
        return tipoDeclaracaoNome;
    }

    /**
     * Define o valor da propriedade tipoDeclaracaoNome.
     *
     * @param value allowed object is
     *              {@link String }
     */
    public void setTipoDeclaracaoNome(String value) {
        this.tipoDeclaracaoNome = value;
    }

    /**
     * Obtém o valor da propriedade totalAdicoes.
     *
     * @return possible object is
     * {@link String }
     */
    public String getTotalAdicoes() {
        return totalAdicoes;
    }

    /**
     * Define o valor da propriedade totalAdicoes.
     *
     * @param value allowed object is
     *              {@link String }
     */
    public void setTotalAdicoes(String value) {
        // Setting this count does not add or remove anything in the adicao list, and changing that
        // list does not update this value.
        this.totalAdicoes = value;
    }

    /**
     * Obtém o valor da propriedade urfDespachoCodigo.
     *
     * @return possible object is
     * {@link String }
     */
    public String getUrfDespachoCodigo() {
        return urfDespachoCodigo;
    }

    /**
     * Define o valor da propriedade urfDespachoCodigo.
     *
     * @param value allowed object is
     *              {@link String }
     */
    public void setUrfDespachoCodigo(String value) {
        this.urfDespachoCodigo = value;
    }

    /**
     * Obtém o valor da propriedade urfDespachoNome.
     *
     * @return possible object is
     * {@link String }
     */
    public String getUrfDespachoNome() {
        return urfDespachoNome;
    }

    /**
     * Define o valor da propriedade urfDespachoNome.
     *
     * @param value allowed object is
     *              {@link String }
     */
    public void setUrfDespachoNome(String value) {
        this.urfDespachoNome = value;
    }

    /**
     * Obtém o valor da propriedade viaTransporteCodigo.
     *
     * @return possible object is
     * {@link String }
     */
    public String getViaTransporteCodigo() {
        return viaTransporteCodigo;
    }

    /**
     * Define o valor da propriedade viaTransporteCodigo.
     *
     * @param value allowed object is
     *              {@link String }
     */
    public void setViaTransporteCodigo(String value) {
        this.viaTransporteCodigo = value;
    }

    /**
     * Obtém o valor da propriedade viaTransporteMultimodal.
     *
     * @return possible object is
     * {@link String }
     */
    public String getViaTransporteMultimodal() {
        return viaTransporteMultimodal;
    }

    /**
     * Define o valor da propriedade viaTransporteMultimodal.
     *
     * @param value allowed object is
     *              {@link String }
     */
    public void setViaTransporteMultimodal(String value) {
        this.viaTransporteMultimodal = value;
    }

    /**
     * Obtém o valor da propriedade viaTransporteNome.
     *
     * @return possible object is
     * {@link String }
     */
    public String getViaTransporteNome() {
        return viaTransporteNome;
    }

    /**
     * Define o valor da propriedade viaTransporteNome.
     *
     * @param value allowed object is
     *              {@link String }
     */
    public void setViaTransporteNome(String value) {
        this.viaTransporteNome = value;
    }

    /**
     * Obtém o valor da propriedade viaTransporteNomeTransportador.
     *
     * @return possible object is
     * {@link String }
     */
    public String getViaTransporteNomeTransportador() {
        return viaTransporteNomeTransportador;
    }

    /**
     * Define o valor da propriedade viaTransporteNomeTransportador.
     *
     * @param value allowed object is
     *              {@link String }
     */
    public void setViaTransporteNomeTransportador(String value) {
        this.viaTransporteNomeTransportador = value;
    }

    /**
     * Obtém o valor da propriedade viaTransporteNomeVeiculo.
     *
     * @return possible object is
     * {@link String }
     */
    public String getViaTransporteNomeVeiculo() {
        return viaTransporteNomeVeiculo;
    }

    /**
     * Define o valor da propriedade viaTransporteNomeVeiculo.
     *
     * @param value allowed object is
     *              {@link String }
     */
    public void setViaTransporteNomeVeiculo(String value) {
        this.viaTransporteNomeVeiculo = value;
    }

    /**
     * Obtém o valor da propriedade viaTransporteNumeroVeiculo.
     *
     * @return possible object is
     * {@link String }
     */
    public String getViaTransporteNumeroVeiculo() {
        return viaTransporteNumeroVeiculo;
    }

    /**
     * Define o valor da propriedade viaTransporteNumeroVeiculo.
     *
     * @param value allowed object is
     *              {@link String }
     */
    public void setViaTransporteNumeroVeiculo(String value) {
        this.viaTransporteNumeroVeiculo = value;
    }

    /**
     * Obtém o valor da propriedade viaTransportePaisTransportadorCodigo.
     *
     * @return possible object is
     * {@link String }
     */
    public String getViaTransportePaisTransportadorCodigo() {
        return viaTransportePaisTransportadorCodigo;
    }

    /**
     * Define o valor da propriedade viaTransportePaisTransportadorCodigo.
     *
     * @param value allowed object is
     *              {@link String }
     */
    public void setViaTransportePaisTransportadorCodigo(String value) {
        this.viaTransportePaisTransportadorCodigo = value;
    }

    /**
     * Obtém o valor da propriedade viaTransportePaisTransportadorNome.
     *
     * @return possible object is
     * {@link String }
     */
    public String getViaTransportePaisTransportadorNome() {
        return viaTransportePaisTransportadorNome;
    }

    /**
     * Define o valor da propriedade viaTransportePaisTransportadorNome.
     *
     * @param value allowed object is
     *              {@link String }
     */
    public void setViaTransportePaisTransportadorNome(String value) {
        this.viaTransportePaisTransportadorNome = value;
    }

}
