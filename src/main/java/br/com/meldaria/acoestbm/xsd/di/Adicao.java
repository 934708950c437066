/*
 * Maps the XML type named adicao to a Java bean through JAXB: the unmarshaller fills the protected
 * fields straight from child elements, and the marshaller writes them back in the order fixed by
 * propOrder. Scalar data is held as unparsed String values behind plain getters and setters, so
 * every rate, amount, code and name passes through exactly as the element text appeared. Repeated
 * child elements live in seven lists that have getters but no setters; each getter creates its
 * list on first use, and callers change the content by editing that returned live list. No method
 * checks, converts or links values, so any consistency between related fields is up to the code
 * that fills or reads an instance.
 */
package br.com.meldaria.acoestbm.xsd.di;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "adicao", propOrder = {
    "acrescimo",
    "antidumpingAliquotaAdValorem",
    "antidumpingAliquotaBaseCalculo",
    "antidumpingAliquotaEspecificaQuantidadeUnidade",
    "antidumpingAliquotaEspecificaValor",
    "antidumpingAliquotaValorDevido",
    "antidumpingAliquotaValorRecolher",
    "antidumpingAtoLegalAno",
    "antidumpingAtoLegalCodigo",
    "antidumpingAtoLegalEX",
    "antidumpingAtoLegalNumero",
    "antidumpingAtoLegalOrgaoEmissor",
    "certificadoMercosul",
    "codigoRelacaoCompradorVendedor",
    "codigoVinculoCompradorVendedor",
    "cofinsAliquotaAdValorem",
    "cofinsAliquotaEspecificaQuantidadeUnidade",
    "cofinsAliquotaEspecificaUnidadeMedida",
    "cofinsAliquotaEspecificaValor",
    "cofinsAliquotaReduzida",
    "cofinsAliquotaValorDevido",
    "cofinsAliquotaValorRecolher",
    "condicaoVendaComplemento",
    "condicaoVendaIncoterm",
    "condicaoVendaLocal",
    "condicaoVendaMetodoValoracaoCodigo",
    "condicaoVendaMetodoValoracaoNome",
    "condicaoVendaMoedaCodigo",
    "condicaoVendaMoedaNome",
    "condicaoVendaValorMoeda",
    "condicaoVendaValorReais",
    "dadosCambiaisCoberturaCambialCodigo",
    "dadosCambiaisCoberturaCambialNome",
    "dadosCambiaisInstituicaoFinanciadoraCodigo",
    "dadosCambiaisInstituicaoFinanciadoraNome",
    "dadosCambiaisMotivoSemCoberturaCodigo",
    "dadosCambiaisMotivoSemCoberturaNome",
    "dadosCambiaisNumeroROF",
    "dadosCambiaisValorRealCambio",
    "dadosCargaPaisProcedenciaCodigo",
    "dadosCargaPaisProcedenciaNome",
    "dadosCargaUrfEntradaCodigo",
    "dadosCargaUrfEntradaNome",
    "dadosCargaViaTransporteCodigo",
    "dadosCargaViaTransporteNome",
    "dadosMercadoriaAplicacao",
    "dadosMercadoriaCodigoNaladiNCCA",
    "dadosMercadoriaCodigoNaladiSH",
    "dadosMercadoriaCodigoNcm",
    "dadosMercadoriaCondicao",
    "dadosMercadoriaDescricaoTipoCertificado",
    "dadosMercadoriaIndicadorTipoCertificado",
    "dadosMercadoriaMedidaEstatisticaQuantidade",
    "dadosMercadoriaMedidaEstatisticaUnidade",
    "dadosMercadoriaNomeNcm",
    "dadosMercadoriaPesoLiquido",
    "dcrCoeficienteReducao",
    "dcrIdentificacao",
    "dcrValorDevido",
    "dcrValorDolar",
    "dcrValorReal",
    "dcrValorRecolher",
    "deducao",
    "destaqueNcm",
    "documentoVinculado",
    "fabricanteCidade",
    "fabricanteComplemento",
    "fabricanteEstado",
    "fabricanteLogradouro",
    "fabricanteNome",
    "fabricanteNumero",
    "fornecedorCidade",
    "fornecedorComplemento",
    "fornecedorEstado",
    "fornecedorLogradouro",
    "fornecedorNome",
    "fornecedorNumero",
    "freteMoedaNegociadaCodigo",
    "freteMoedaNegociadaNome",
    "freteValorMoedaNegociada",
    "freteValorReais",
    "iiAcordoTarifarioAladiCodigo",
    "iiAcordoTarifarioAladiNome",
    "iiAcordoTarifarioAtoLegalAno",
    "iiAcordoTarifarioAtoLegalCodigo",
    "iiAcordoTarifarioAtoLegalEX",
    "iiAcordoTarifarioAtoLegalNumero",
    "iiAcordoTarifarioAtoLegalOrgaoEmissor",
    "iiAcordoTarifarioTipoCodigo",
    "iiAcordoTarifarioTipoNome",
    "iiAliquotaAcordo",
    "iiAliquotaAdValorem",
    "iiAliquotaPercentualReducao",
    "iiAliquotaReduzida",
    "iiAliquotaValorCalculado",
    "iiAliquotaValorDevido",
    "iiAliquotaValorRecolher",
    "iiAliquotaValorReduzido",
    "iiBaseCalculo",
    "iiExTarifarioAtoLegalAno",
    "iiExTarifarioAtoLegalCodigo",
    "iiExTarifarioAtoLegalEX",
    "iiExTarifarioAtoLegalNumero",
    "iiExTarifarioAtoLegalOrgaoEmissor",
    "iiFundamentoLegalCodigo",
    "iiFundamentoLegalNome",
    "iiMotivoAdmissaoTemporariaCodigo",
    "iiMotivoAdmissaoTemporariaNome",
    "iiRegimeTributacaoCodigo",
    "iiRegimeTributacaoNome",
    "ipiAliquotaAdValorem",
    "ipiAliquotaEspecificaCapacidadeRecipciente",
    "ipiAliquotaEspecificaQuantidadeUnidadeMedida",
    "ipiAliquotaEspecificaTipoRecipienteCodigo",
    "ipiAliquotaEspecificaTipoRecipienteNome",
    "ipiAliquotaEspecificaValorUnidadeMedida",
    "ipiAliquotaNotaComplementarTIPI",
    "ipiAliquotaReduzida",
    "ipiAliquotaValorDevido",
    "ipiAliquotaValorRecolher",
    "ipiBeneficioFiscalAtoLegalAno",
    "ipiBeneficioFiscalAtoLegalCodigo",
    "ipiBeneficioFiscalAtoLegalEX",
    "ipiBeneficioFiscalAtoLegalNumero",
    "ipiBeneficioFiscalAtoLegalOrgaoEmissor",
    "ipiExTarifarioAtoLegalAno",
    "ipiExTarifarioAtoLegalCodigo",
    "ipiExTarifarioAtoLegalEX",
    "ipiExTarifarioAtoLegalNumero",
    "ipiExTarifarioAtoLegalOrgaoEmissor",
    "ipiRegimeTributacaoCodigo",
    "ipiRegimeTributacaoNome",
    "mercadoria",
    "nomenclaturaValorAduaneiro",
    "numeroAdicao",
    "numeroDI",
    "numeroLI",
    "paisAquisicaoMercadoriaCodigo",
    "paisAquisicaoMercadoriaNome",
    "paisOrigemMercadoriaCodigo",
    "paisOrigemMercadoriaNome",
    "pisCofinsBaseCalculoAliquotaICMS",
    "pisCofinsBaseCalculoFundamentoLegalCodigo",
    "pisCofinsBaseCalculoFundamentoLegalNome",
    "pisCofinsBaseCalculoPercentualReducao",
    "pisCofinsBaseCalculoValor",
    "pisCofinsFundamentoLegalReducaoCodigo",
    "pisCofinsFundamentoLegalReducaoNome",
    "pisCofinsRegimeTributacaoCodigo",
    "pisCofinsRegimeTributacaoNome",
    "pisPasepAliquotaAdValorem",
    "pisPasepAliquotaEspecificaQuantidadeUnidade",
    "pisPasepAliquotaEspecificaUnidadeMedida",
    "pisPasepAliquotaEspecificaValor",
    "pisPasepAliquotaReduzida",
    "pisPasepAliquotaValorDevido",
    "pisPasepAliquotaValorRecolher",
    "relacaoCompradorVendedor",
    "seguroMoedaNegociadaCodigo",
    "seguroMoedaNegociadaNome",
    "seguroValorMoedaNegociada",
    "seguroValorReais",
    "sequencialRetificacao",
    "valorReaisFreteInternacional",
    "valorReaisSeguroInternacional",
    "valorTotalCondicaoVenda",
    "vinculoCompradorVendedor"
})
public class Adicao {

    // Repeated acrescimo elements collect here in document order, with no wrapper element around
    // them. Because nillable = true applies to each list item, a null entry is written as an empty
    // acrescimo element carrying xsi:nil="true" rather than being dropped. The field stays null
    // until the getter or the unmarshaller creates the list.
    @XmlElement(nillable = true)
    protected List<Acrescimo> acrescimo;
    // The eleven antidumping* fields keep the element text verbatim, so a value such as "0012.50"
    // keeps its leading zeros, and no scale or decimal separator is imposed; any arithmetic needs
    // the caller to parse first. A null field makes the marshaller leave that element out.
    protected String antidumpingAliquotaAdValorem;
    protected String antidumpingAliquotaBaseCalculo;
    protected String antidumpingAliquotaEspecificaQuantidadeUnidade;
    protected String antidumpingAliquotaEspecificaValor;
    protected String antidumpingAliquotaValorDevido;
    protected String antidumpingAliquotaValorRecolher;
    // This five-part act block (Ano, Codigo, EX, Numero, OrgaoEmissor) recurs with the same
    // suffixes under iiAcordoTarifario, iiExTarifario, ipiBeneficioFiscal and ipiExTarifario. Each
    // part is its own String, so nothing requires the five to be filled together or keeps them
    // consistent.
    protected String antidumpingAtoLegalAno;
    protected String antidumpingAtoLegalCodigo;
    protected String antidumpingAtoLegalEX;
    protected String antidumpingAtoLegalNumero;
    protected String antidumpingAtoLegalOrgaoEmissor;
    // Handled like acrescimo: items are kept in document order and null items are written as nil
    // elements. The element name comes from the field name, certificadoMercosul, not from the item
    // type.
    @XmlElement(nillable = true)
    protected List<CertificadoMercosul> certificadoMercosul;
    // These two code fields are separate from relacaoCompradorVendedor and
    // vinculoCompradorVendedor near the end of the class; no method derives one from another, so
    // setting a code leaves the matching text field untouched.
    protected String codigoRelacaoCompradorVendedor;
    protected String codigoVinculoCompradorVendedor;
    // The seven cofins* fields carry the same suffixes, in the same order, as the seven pisPasep*
    // fields further down (AdValorem through ValorRecolher), so code handling one block can mirror
    // the other by prefix. None of them is computed from another here.
    protected String cofinsAliquotaAdValorem;
    protected String cofinsAliquotaEspecificaQuantidadeUnidade;
    protected String cofinsAliquotaEspecificaUnidadeMedida;
    protected String cofinsAliquotaEspecificaValor;
    protected String cofinsAliquotaReduzida;
    protected String cofinsAliquotaValorDevido;
    protected String cofinsAliquotaValorRecolher;
    // Nine condicaoVenda* fields; MetodoValoracao and Moeda are each a Codigo/Nome pair stored as
    // two independent Strings. ValorMoeda and ValorReais are two distinct values and nothing in
    // the class converts between them.
    protected String condicaoVendaComplemento;
    protected String condicaoVendaIncoterm;
    protected String condicaoVendaLocal;
    protected String condicaoVendaMetodoValoracaoCodigo;
    protected String condicaoVendaMetodoValoracaoNome;
    protected String condicaoVendaMoedaCodigo;
    protected String condicaoVendaMoedaNome;
    protected String condicaoVendaValorMoeda;
    protected String condicaoVendaValorReais;
    // Eight dadosCambiais* fields, six of which form three Codigo/Nome pairs. Since each member of
    // a pair is its own element, a document may carry a code without its name or the reverse, and
    // this class accepts either.
    protected String dadosCambiaisCoberturaCambialCodigo;
    protected String dadosCambiaisCoberturaCambialNome;
    protected String dadosCambiaisInstituicaoFinanciadoraCodigo;
    protected String dadosCambiaisInstituicaoFinanciadoraNome;
    protected String dadosCambiaisMotivoSemCoberturaCodigo;
    protected String dadosCambiaisMotivoSemCoberturaNome;
    protected String dadosCambiaisNumeroROF;
    protected String dadosCambiaisValorRealCambio;
    // Six dadosCarga* fields forming three Codigo/Nome pairs, the same pattern used by the pais*
    // fields further down.
    protected String dadosCargaPaisProcedenciaCodigo;
    protected String dadosCargaPaisProcedenciaNome;
    protected String dadosCargaUrfEntradaCodigo;
    protected String dadosCargaUrfEntradaNome;
    protected String dadosCargaViaTransporteCodigo;
    protected String dadosCargaViaTransporteNome;
    // Eleven dadosMercadoria* fields. No @XmlElement gives an explicit name, so each field name is
    // its element name; renaming a field changes the element it reads and writes, and XML using
    // the old name would no longer fill it.
    protected String dadosMercadoriaAplicacao;
    protected String dadosMercadoriaCodigoNaladiNCCA;
    protected String dadosMercadoriaCodigoNaladiSH;
    protected String dadosMercadoriaCodigoNcm;
    protected String dadosMercadoriaCondicao;
    protected String dadosMercadoriaDescricaoTipoCertificado;
    protected String dadosMercadoriaIndicadorTipoCertificado;
    protected String dadosMercadoriaMedidaEstatisticaQuantidade;
    protected String dadosMercadoriaMedidaEstatisticaUnidade;
    protected String dadosMercadoriaNomeNcm;
    protected String dadosMercadoriaPesoLiquido;
    // Six dcr* fields stored as text like the rest; dcrValorDolar and dcrValorReal are two
    // separate values with no conversion between them.
    protected String dcrCoeficienteReducao;
    protected String dcrIdentificacao;
    protected String dcrValorDevido;
    protected String dcrValorDolar;
    protected String dcrValorReal;
    protected String dcrValorRecolher;
    // The deducao, destaqueNcm and documentoVinculado lists follow the acrescimo pattern: nillable
    // items, created lazily by their getters, written as repeated sibling elements without a
    // wrapper.
    @XmlElement(nillable = true)
    protected List<Deducao> deducao;
    @XmlElement(nillable = true)
    protected List<DestaqueNcm> destaqueNcm;
    // Per propOrder, documentoVinculado elements are written after the destaqueNcm ones and before
    // fabricanteCidade, whatever order the lists were filled in.
    @XmlElement(nillable = true)
    protected List<DocumentoVinculado> documentoVinculado;
    // The six fabricante* fields use the same suffixes as the six fornecedor* fields that follow
    // (Cidade, Complemento, Estado, Logradouro, Nome, Numero). Numero is a String, so non-numeric
    // text is stored and written without error.
    protected String fabricanteCidade;
    protected String fabricanteComplemento;
    protected String fabricanteEstado;
    protected String fabricanteLogradouro;
    protected String fabricanteNome;
    protected String fabricanteNumero;
    // Filled independently of the fabricante* block; equal values for both must be set twice,
    // since no method copies one block into the other.
    protected String fornecedorCidade;
    protected String fornecedorComplemento;
    protected String fornecedorEstado;
    protected String fornecedorLogradouro;
    protected String fornecedorNome;
    protected String fornecedorNumero;
    // Four frete* fields whose suffixes match the four seguro* fields near the end.
    // freteValorReais is distinct from valorReaisFreteInternacional; both can be set, and the
    // class keeps no relation between them.
    protected String freteMoedaNegociadaCodigo;
    protected String freteMoedaNegociadaNome;
    protected String freteValorMoedaNegociada;
    protected String freteValorReais;
    // The ii* block runs from here to iiRegimeTributacaoNome: nine iiAcordoTarifario* fields,
    // eight iiAliquota* values, iiBaseCalculo, the five-part iiExTarifario act, and three
    // Codigo/Nome pairs. All are Strings, so rates and amounts come back as unparsed text.
    protected String iiAcordoTarifarioAladiCodigo;
    protected String iiAcordoTarifarioAladiNome;
    protected String iiAcordoTarifarioAtoLegalAno;
    protected String iiAcordoTarifarioAtoLegalCodigo;
    protected String iiAcordoTarifarioAtoLegalEX;
    protected String iiAcordoTarifarioAtoLegalNumero;
    protected String iiAcordoTarifarioAtoLegalOrgaoEmissor;
    protected String iiAcordoTarifarioTipoCodigo;
    protected String iiAcordoTarifarioTipoNome;
    // The eight iiAliquota* values sit side by side with no computation: iiAliquotaValorCalculado,
    // iiAliquotaValorDevido and iiAliquotaValorRecolher may hold unrelated text, and changing
    // iiAliquotaAdValorem refreshes none of them.
    protected String iiAliquotaAcordo;
    protected String iiAliquotaAdValorem;
    protected String iiAliquotaPercentualReducao;
    protected String iiAliquotaReduzida;
    protected String iiAliquotaValorCalculado;
    protected String iiAliquotaValorDevido;
    protected String iiAliquotaValorRecolher;
    protected String iiAliquotaValorReduzido;
    // The only ii* field without a sub-prefix; in propOrder it lies between
    // iiAliquotaValorReduzido and iiExTarifarioAtoLegalAno, which is where its element is written.
    protected String iiBaseCalculo;
    protected String iiExTarifarioAtoLegalAno;
    protected String iiExTarifarioAtoLegalCodigo;
    protected String iiExTarifarioAtoLegalEX;
    protected String iiExTarifarioAtoLegalNumero;
    protected String iiExTarifarioAtoLegalOrgaoEmissor;
    protected String iiFundamentoLegalCodigo;
    protected String iiFundamentoLegalNome;
    protected String iiMotivoAdmissaoTemporariaCodigo;
    protected String iiMotivoAdmissaoTemporariaNome;
    protected String iiRegimeTributacaoCodigo;
    protected String iiRegimeTributacaoNome;
    // The ipi* block holds ten ipiAliquota* fields, two five-part act blocks (BeneficioFiscal and
    // ExTarifario) and one RegimeTributacao Codigo/Nome pair, all plain text.
    protected String ipiAliquotaAdValorem;
    // The field name is used as the element name spelled exactly as written here, so changing its
    // spelling changes which element fills it; propOrder carries the same spelling and must change
    // with it.
    protected String ipiAliquotaEspecificaCapacidadeRecipciente;
    protected String ipiAliquotaEspecificaQuantidadeUnidadeMedida;
    protected String ipiAliquotaEspecificaTipoRecipienteCodigo;
    protected String ipiAliquotaEspecificaTipoRecipienteNome;
    protected String ipiAliquotaEspecificaValorUnidadeMedida;
    protected String ipiAliquotaNotaComplementarTIPI;
    protected String ipiAliquotaReduzida;
    protected String ipiAliquotaValorDevido;
    protected String ipiAliquotaValorRecolher;
    // ipiBeneficioFiscalAtoLegal* and ipiExTarifarioAtoLegal* are two separate five-part blocks;
    // filling one does not fill the other, and both may be written in the same output.
    protected String ipiBeneficioFiscalAtoLegalAno;
    protected String ipiBeneficioFiscalAtoLegalCodigo;
    protected String ipiBeneficioFiscalAtoLegalEX;
    protected String ipiBeneficioFiscalAtoLegalNumero;
    protected String ipiBeneficioFiscalAtoLegalOrgaoEmissor;
    protected String ipiExTarifarioAtoLegalAno;
    protected String ipiExTarifarioAtoLegalCodigo;
    protected String ipiExTarifarioAtoLegalEX;
    protected String ipiExTarifarioAtoLegalNumero;
    protected String ipiExTarifarioAtoLegalOrgaoEmissor;
    protected String ipiRegimeTributacaoCodigo;
    protected String ipiRegimeTributacaoNome;
    // The field is named mercadoria while its items are DetalheMercadoria; the element name comes
    // from the field, so the XML uses mercadoria elements for these items.
    @XmlElement(nillable = true)
    protected List<DetalheMercadoria> mercadoria;
    // Last of the seven lists; like the others it has no setter, so replacing its whole content
    // means clearing the returned list and adding the new items.
    @XmlElement(nillable = true)
    protected List<NomenclaturaValorAduaneiro> nomenclaturaValorAduaneiro;
    // numeroAdicao, numeroDI and numeroLI are text, so identifiers with leading zeros or
    // separators keep their exact form; comparing them numerically needs parsing first.
    protected String numeroAdicao;
    protected String numeroDI;
    protected String numeroLI;
    // Two more Codigo/Nome pairs, independent of dadosCargaPaisProcedencia*; nothing here
    // reconciles the three pais-related pairs with each other.
    protected String paisAquisicaoMercadoriaCodigo;
    protected String paisAquisicaoMercadoriaNome;
    protected String paisOrigemMercadoriaCodigo;
    protected String paisOrigemMercadoriaNome;
    // Five pisCofinsBaseCalculo* fields (one of them a FundamentoLegal Codigo/Nome pair), then the
    // FundamentoLegalReducao and RegimeTributacao pairs. pisCofinsBaseCalculoValor is not derived
    // from the percentage or rate fields beside it.
    protected String pisCofinsBaseCalculoAliquotaICMS;
    protected String pisCofinsBaseCalculoFundamentoLegalCodigo;
    protected String pisCofinsBaseCalculoFundamentoLegalNome;
    protected String pisCofinsBaseCalculoPercentualReducao;
    protected String pisCofinsBaseCalculoValor;
    protected String pisCofinsFundamentoLegalReducaoCodigo;
    protected String pisCofinsFundamentoLegalReducaoNome;
    protected String pisCofinsRegimeTributacaoCodigo;
    protected String pisCofinsRegimeTributacaoNome;
    // The pisPasep* block is written right after pisCofinsRegimeTributacaoNome and before
    // relacaoCompradorVendedor; a new field added here has to be placed in propOrder as well, or
    // context creation fails.
    protected String pisPasepAliquotaAdValorem;
    protected String pisPasepAliquotaEspecificaQuantidadeUnidade;
    protected String pisPasepAliquotaEspecificaUnidadeMedida;
    protected String pisPasepAliquotaEspecificaValor;
    protected String pisPasepAliquotaReduzida;
    protected String pisPasepAliquotaValorDevido;
    protected String pisPasepAliquotaValorRecolher;
    protected String relacaoCompradorVendedor;
    // The four seguro* fields are written between relacaoCompradorVendedor and
    // sequencialRetificacao, after every list element of this type.
    protected String seguroMoedaNegociadaCodigo;
    protected String seguroMoedaNegociadaNome;
    protected String seguroValorMoedaNegociada;
    protected String seguroValorReais;
    // Kept as text; no numeric ordering, increment or range check is applied to it by this class.
    protected String sequencialRetificacao;
    // These two are written after sequencialRetificacao and stand apart from freteValorReais and
    // seguroValorReais; the class never copies a value between them.
    protected String valorReaisFreteInternacional;
    protected String valorReaisSeguroInternacional;
    // Not computed from condicaoVendaValorMoeda or condicaoVendaValorReais; all three are set and
    // read independently.
    protected String valorTotalCondicaoVenda;
    // Last entry in propOrder, so its element, when non-null, is the final child written for an
    // instance.
    protected String vinculoCompradorVendedor;

    // Creates and stores an empty ArrayList on the first call while the field is null, then
    // returns that same list on every later call, so additions through it are what the marshaller
    // writes. Example: new Adicao().getAcrescimo().add(a) leaves the field holding a one-item
    // list, and the output gets one acrescimo element. After unmarshalling, this returns the list
    // JAXB built, or creates an empty one if the field is still null.
    public List<Acrescimo> getAcrescimo() {
        if (acrescimo == null) {
            acrescimo = new ArrayList<>();
        }
        return acrescimo;
    }

    // Returns null when the element was absent from the parsed XML or was never set; no default
    // value is supplied.
    public String getAntidumpingAliquotaAdValorem() {
        return antidumpingAliquotaAdValorem;
    }

    // Stores the reference as given: null clears the value so the element is omitted on the next
    // marshal, and no trimming or format check happens. Unmarshalling does not pass through this
    // method, because JAXB writes the field directly.
    public void setAntidumpingAliquotaAdValorem(String value) {
        this.antidumpingAliquotaAdValorem = value;
    }

    public String getAntidumpingAliquotaBaseCalculo() {
        return antidumpingAliquotaBaseCalculo;
    }

    public void setAntidumpingAliquotaBaseCalculo(String value) {
        this.antidumpingAliquotaBaseCalculo = value;
    }

    public String getAntidumpingAliquotaEspecificaQuantidadeUnidade() {
        return antidumpingAliquotaEspecificaQuantidadeUnidade;
    }

    public void setAntidumpingAliquotaEspecificaQuantidadeUnidade(String value) {
        this.antidumpingAliquotaEspecificaQuantidadeUnidade = value;
    }

    public String getAntidumpingAliquotaEspecificaValor() {
        return antidumpingAliquotaEspecificaValor;
    }

    public void setAntidumpingAliquotaEspecificaValor(String value) {
        this.antidumpingAliquotaEspecificaValor = value;
    }

    public String getAntidumpingAliquotaValorDevido() {
        return antidumpingAliquotaValorDevido;
    }

    public void setAntidumpingAliquotaValorDevido(String value) {
        this.antidumpingAliquotaValorDevido = value;
    }

    public String getAntidumpingAliquotaValorRecolher() {
        return antidumpingAliquotaValorRecolher;
    }

    public void setAntidumpingAliquotaValorRecolher(String value) {
        this.antidumpingAliquotaValorRecolher = value;
    }

    public String getAntidumpingAtoLegalAno() {
        return antidumpingAtoLegalAno;
    }

    public void setAntidumpingAtoLegalAno(String value) {
        this.antidumpingAtoLegalAno = value;
    }

    public String getAntidumpingAtoLegalCodigo() {
        return antidumpingAtoLegalCodigo;
    }

    public void setAntidumpingAtoLegalCodigo(String value) {
        this.antidumpingAtoLegalCodigo = value;
    }

    public String getAntidumpingAtoLegalEX() {
        return antidumpingAtoLegalEX;
    }

    public void setAntidumpingAtoLegalEX(String value) {
        this.antidumpingAtoLegalEX = value;
    }

    public String getAntidumpingAtoLegalNumero() {
        return antidumpingAtoLegalNumero;
    }

    public void setAntidumpingAtoLegalNumero(String value) {
        this.antidumpingAtoLegalNumero = value;
    }

    public String getAntidumpingAtoLegalOrgaoEmissor() {
        return antidumpingAtoLegalOrgaoEmissor;
    }

    public void setAntidumpingAtoLegalOrgaoEmissor(String value) {
        this.antidumpingAtoLegalOrgaoEmissor = value;
    }

    // Same lazy creation as getAcrescimo. The list is returned without copying, so a caller that
    // clears it also clears what the next marshal will write.
    public List<CertificadoMercosul> getCertificadoMercosul() {
        if (certificadoMercosul == null) {
            certificadoMercosul = new ArrayList<>();
        }
        return certificadoMercosul;
    }

    public String getCodigoRelacaoCompradorVendedor() {
        return codigoRelacaoCompradorVendedor;
    }

    public void setCodigoRelacaoCompradorVendedor(String value) {
        this.codigoRelacaoCompradorVendedor = value;
    }

    public String getCodigoVinculoCompradorVendedor() {
        return codigoVinculoCompradorVendedor;
    }

    public void setCodigoVinculoCompradorVendedor(String value) {
        this.codigoVinculoCompradorVendedor = value;
    }

    public String getCofinsAliquotaAdValorem() {
        return cofinsAliquotaAdValorem;
    }

    public void setCofinsAliquotaAdValorem(String value) {
        this.cofinsAliquotaAdValorem = value;
    }

    public String getCofinsAliquotaEspecificaQuantidadeUnidade() {
        return cofinsAliquotaEspecificaQuantidadeUnidade;
    }

    public void setCofinsAliquotaEspecificaQuantidadeUnidade(String value) {
        this.cofinsAliquotaEspecificaQuantidadeUnidade = value;
    }

    public String getCofinsAliquotaEspecificaUnidadeMedida() {
        return cofinsAliquotaEspecificaUnidadeMedida;
    }

    public void setCofinsAliquotaEspecificaUnidadeMedida(String value) {
        this.cofinsAliquotaEspecificaUnidadeMedida = value;
    }

    public String getCofinsAliquotaEspecificaValor() {
        return cofinsAliquotaEspecificaValor;
    }

    public void setCofinsAliquotaEspecificaValor(String value) {
        this.cofinsAliquotaEspecificaValor = value;
    }

    public String getCofinsAliquotaReduzida() {
        return cofinsAliquotaReduzida;
    }

    public void setCofinsAliquotaReduzida(String value) {
        this.cofinsAliquotaReduzida = value;
    }

    public String getCofinsAliquotaValorDevido() {
        return cofinsAliquotaValorDevido;
    }

    public void setCofinsAliquotaValorDevido(String value) {
        this.cofinsAliquotaValorDevido = value;
    }

    public String getCofinsAliquotaValorRecolher() {
        return cofinsAliquotaValorRecolher;
    }

    public void setCofinsAliquotaValorRecolher(String value) {
        this.cofinsAliquotaValorRecolher = value;
    }

    public String getCondicaoVendaComplemento() {
        return condicaoVendaComplemento;
    }

    public void setCondicaoVendaComplemento(String value) {
        this.condicaoVendaComplemento = value;
    }

    public String getCondicaoVendaIncoterm() {
        return condicaoVendaIncoterm;
    }

    public void setCondicaoVendaIncoterm(String value) {
        this.condicaoVendaIncoterm = value;
    }

    public String getCondicaoVendaLocal() {
        return condicaoVendaLocal;
    }

    public void setCondicaoVendaLocal(String value) {
        this.condicaoVendaLocal = value;
    }

    public String getCondicaoVendaMetodoValoracaoCodigo() {
        return condicaoVendaMetodoValoracaoCodigo;
    }

    public void setCondicaoVendaMetodoValoracaoCodigo(String value) {
        this.condicaoVendaMetodoValoracaoCodigo = value;
    }

    public String getCondicaoVendaMetodoValoracaoNome() {
        return condicaoVendaMetodoValoracaoNome;
    }

    public void setCondicaoVendaMetodoValoracaoNome(String value) {
        this.condicaoVendaMetodoValoracaoNome = value;
    }

    public String getCondicaoVendaMoedaCodigo() {
        return condicaoVendaMoedaCodigo;
    }

    public void setCondicaoVendaMoedaCodigo(String value) {
        this.condicaoVendaMoedaCodigo = value;
    }

    public String getCondicaoVendaMoedaNome() {
        return condicaoVendaMoedaNome;
    }

    public void setCondicaoVendaMoedaNome(String value) {
        this.condicaoVendaMoedaNome = value;
    }

    public String getCondicaoVendaValorMoeda() {
        return condicaoVendaValorMoeda;
    }

    public void setCondicaoVendaValorMoeda(String value) {
        this.condicaoVendaValorMoeda = value;
    }

    public String getCondicaoVendaValorReais() {
        return condicaoVendaValorReais;
    }

    public void setCondicaoVendaValorReais(String value) {
        this.condicaoVendaValorReais = value;
    }

    public String getDadosCambiaisCoberturaCambialCodigo() {
        return dadosCambiaisCoberturaCambialCodigo;
    }

    // Sets only the code; getDadosCambiaisCoberturaCambialNome keeps returning its previous value
    // until its own setter is called.
    public void setDadosCambiaisCoberturaCambialCodigo(String value) {
        this.dadosCambiaisCoberturaCambialCodigo = value;
    }

    public String getDadosCambiaisCoberturaCambialNome() {
        return dadosCambiaisCoberturaCambialNome;
    }

    public void setDadosCambiaisCoberturaCambialNome(String value) {
        this.dadosCambiaisCoberturaCambialNome = value;
    }

    public String getDadosCambiaisInstituicaoFinanciadoraCodigo() {
        return dadosCambiaisInstituicaoFinanciadoraCodigo;
    }

    public void setDadosCambiaisInstituicaoFinanciadoraCodigo(String value) {
        this.dadosCambiaisInstituicaoFinanciadoraCodigo = value;
    }

    public String getDadosCambiaisInstituicaoFinanciadoraNome() {
        return dadosCambiaisInstituicaoFinanciadoraNome;
    }

    public void setDadosCambiaisInstituicaoFinanciadoraNome(String value) {
        this.dadosCambiaisInstituicaoFinanciadoraNome = value;
    }

    public String getDadosCambiaisMotivoSemCoberturaCodigo() {
        return dadosCambiaisMotivoSemCoberturaCodigo;
    }

    public void setDadosCambiaisMotivoSemCoberturaCodigo(String value) {
        this.dadosCambiaisMotivoSemCoberturaCodigo = value;
    }

    public String getDadosCambiaisMotivoSemCoberturaNome() {
        return dadosCambiaisMotivoSemCoberturaNome;
    }

    public void setDadosCambiaisMotivoSemCoberturaNome(String value) {
        this.dadosCambiaisMotivoSemCoberturaNome = value;
    }

    public String getDadosCambiaisNumeroROF() {
        return dadosCambiaisNumeroROF;
    }

    public void setDadosCambiaisNumeroROF(String value) {
        this.dadosCambiaisNumeroROF = value;
    }

    public String getDadosCambiaisValorRealCambio() {
        return dadosCambiaisValorRealCambio;
    }

    public void setDadosCambiaisValorRealCambio(String value) {
        this.dadosCambiaisValorRealCambio = value;
    }

    public String getDadosCargaPaisProcedenciaCodigo() {
        return dadosCargaPaisProcedenciaCodigo;
    }

    public void setDadosCargaPaisProcedenciaCodigo(String value) {
        this.dadosCargaPaisProcedenciaCodigo = value;
    }

    public String getDadosCargaPaisProcedenciaNome() {
        return dadosCargaPaisProcedenciaNome;
    }

    public void setDadosCargaPaisProcedenciaNome(String value) {
        this.dadosCargaPaisProcedenciaNome = value;
    }

    public String getDadosCargaUrfEntradaCodigo() {
        return dadosCargaUrfEntradaCodigo;
    }

    public void setDadosCargaUrfEntradaCodigo(String value) {
        this.dadosCargaUrfEntradaCodigo = value;
    }

    public String getDadosCargaUrfEntradaNome() {
        return dadosCargaUrfEntradaNome;
    }

    public void setDadosCargaUrfEntradaNome(String value) {
        this.dadosCargaUrfEntradaNome = value;
    }

    public String getDadosCargaViaTransporteCodigo() {
        return dadosCargaViaTransporteCodigo;
    }

    public void setDadosCargaViaTransporteCodigo(String value) {
        this.dadosCargaViaTransporteCodigo = value;
    }

    public String getDadosCargaViaTransporteNome() {
        return dadosCargaViaTransporteNome;
    }

    public void setDadosCargaViaTransporteNome(String value) {
        this.dadosCargaViaTransporteNome = value;
    }

    public String getDadosMercadoriaAplicacao() {
        return dadosMercadoriaAplicacao;
    }

    public void setDadosMercadoriaAplicacao(String value) {
        this.dadosMercadoriaAplicacao = value;
    }

    public String getDadosMercadoriaCodigoNaladiNCCA() {
        return dadosMercadoriaCodigoNaladiNCCA;
    }

    public void setDadosMercadoriaCodigoNaladiNCCA(String value) {
        this.dadosMercadoriaCodigoNaladiNCCA = value;
    }

    public String getDadosMercadoriaCodigoNaladiSH() {
        return dadosMercadoriaCodigoNaladiSH;
    }

    public void setDadosMercadoriaCodigoNaladiSH(String value) {
        this.dadosMercadoriaCodigoNaladiSH = value;
    }

    public String getDadosMercadoriaCodigoNcm() {
        return dadosMercadoriaCodigoNcm;
    }

    // Updates this field alone; dadosMercadoriaNomeNcm and any destaqueNcm items stay as they
    // were.
    public void setDadosMercadoriaCodigoNcm(String value) {
        this.dadosMercadoriaCodigoNcm = value;
    }

    public String getDadosMercadoriaCondicao() {
        return dadosMercadoriaCondicao;
    }

    public void setDadosMercadoriaCondicao(String value) {
        this.dadosMercadoriaCondicao = value;
    }

    public String getDadosMercadoriaDescricaoTipoCertificado() {
        return dadosMercadoriaDescricaoTipoCertificado;
    }

    public void setDadosMercadoriaDescricaoTipoCertificado(String value) {
        this.dadosMercadoriaDescricaoTipoCertificado = value;
    }

    public String getDadosMercadoriaIndicadorTipoCertificado() {
        return dadosMercadoriaIndicadorTipoCertificado;
    }

    public void setDadosMercadoriaIndicadorTipoCertificado(String value) {
        this.dadosMercadoriaIndicadorTipoCertificado = value;
    }

    public String getDadosMercadoriaMedidaEstatisticaQuantidade() {
        return dadosMercadoriaMedidaEstatisticaQuantidade;
    }

    public void setDadosMercadoriaMedidaEstatisticaQuantidade(String value) {
        this.dadosMercadoriaMedidaEstatisticaQuantidade = value;
    }

    public String getDadosMercadoriaMedidaEstatisticaUnidade() {
        return dadosMercadoriaMedidaEstatisticaUnidade;
    }

    public void setDadosMercadoriaMedidaEstatisticaUnidade(String value) {
        this.dadosMercadoriaMedidaEstatisticaUnidade = value;
    }

    public String getDadosMercadoriaNomeNcm() {
        return dadosMercadoriaNomeNcm;
    }

    public void setDadosMercadoriaNomeNcm(String value) {
        this.dadosMercadoriaNomeNcm = value;
    }

    public String getDadosMercadoriaPesoLiquido() {
        return dadosMercadoriaPesoLiquido;
    }

    public void setDadosMercadoriaPesoLiquido(String value) {
        this.dadosMercadoriaPesoLiquido = value;
    }

    public String getDcrCoeficienteReducao() {
        return dcrCoeficienteReducao;
    }

    public void setDcrCoeficienteReducao(String value) {
        this.dcrCoeficienteReducao = value;
    }

    public String getDcrIdentificacao() {
        return dcrIdentificacao;
    }

    public void setDcrIdentificacao(String value) {
        this.dcrIdentificacao = value;
    }

    public String getDcrValorDevido() {
        return dcrValorDevido;
    }

    public void setDcrValorDevido(String value) {
        this.dcrValorDevido = value;
    }

    public String getDcrValorDolar() {
        return dcrValorDolar;
    }

    public void setDcrValorDolar(String value) {
        this.dcrValorDolar = value;
    }

    public String getDcrValorReal() {
        return dcrValorReal;
    }

    public void setDcrValorReal(String value) {
        this.dcrValorReal = value;
    }

    public String getDcrValorRecolher() {
        return dcrValorRecolher;
    }

    public void setDcrValorRecolher(String value) {
        this.dcrValorRecolher = value;
    }

    // Calling this merely to inspect still attaches an empty list to the field; output is
    // unaffected, since an empty list produces no deducao elements.
    public List<Deducao> getDeducao() {
        if (deducao == null) {
            deducao = new ArrayList<>();
        }
        return deducao;
    }

    // With no setter, removing items through the returned list is the only way to drop them;
    // clear() on it empties the field's list in place.
    public List<DestaqueNcm> getDestaqueNcm() {
        if (destaqueNcm == null) {
            destaqueNcm = new ArrayList<>();
        }
        return destaqueNcm;
    }

    // A null item added here is kept in the list and, because the field is nillable, is written as
    // a nil documentoVinculado element.
    public List<DocumentoVinculado> getDocumentoVinculado() {
        if (documentoVinculado == null) {
            documentoVinculado = new ArrayList<>();
        }
        return documentoVinculado;
    }

    public String getFabricanteCidade() {
        return fabricanteCidade;
    }

    public void setFabricanteCidade(String value) {
        this.fabricanteCidade = value;
    }

    public String getFabricanteComplemento() {
        return fabricanteComplemento;
    }

    public void setFabricanteComplemento(String value) {
        this.fabricanteComplemento = value;
    }

    public String getFabricanteEstado() {
        return fabricanteEstado;
    }

    public void setFabricanteEstado(String value) {
        this.fabricanteEstado = value;
    }

    public String getFabricanteLogradouro() {
        return fabricanteLogradouro;
    }

    public void setFabricanteLogradouro(String value) {
        this.fabricanteLogradouro = value;
    }

    public String getFabricanteNome() {
        return fabricanteNome;
    }

    public void setFabricanteNome(String value) {
        this.fabricanteNome = value;
    }

    public String getFabricanteNumero() {
        return fabricanteNumero;
    }

    public void setFabricanteNumero(String value) {
        this.fabricanteNumero = value;
    }

    public String getFornecedorCidade() {
        return fornecedorCidade;
    }

    public void setFornecedorCidade(String value) {
        this.fornecedorCidade = value;
    }

    public String getFornecedorComplemento() {
        return fornecedorComplemento;
    }

    public void setFornecedorComplemento(String value) {
        this.fornecedorComplemento = value;
    }

    public String getFornecedorEstado() {
        return fornecedorEstado;
    }

    public void setFornecedorEstado(String value) {
        this.fornecedorEstado = value;
    }

    public String getFornecedorLogradouro() {
        return fornecedorLogradouro;
    }

    public void setFornecedorLogradouro(String value) {
        this.fornecedorLogradouro = value;
    }

    public String getFornecedorNome() {
        return fornecedorNome;
    }

    public void setFornecedorNome(String value) {
        this.fornecedorNome = value;
    }

    public String getFornecedorNumero() {
        return fornecedorNumero;
    }

    public void setFornecedorNumero(String value) {
        this.fornecedorNumero = value;
    }

    public String getFreteMoedaNegociadaCodigo() {
        return freteMoedaNegociadaCodigo;
    }

    public void setFreteMoedaNegociadaCodigo(String value) {
        this.freteMoedaNegociadaCodigo = value;
    }

    public String getFreteMoedaNegociadaNome() {
        return freteMoedaNegociadaNome;
    }

    public void setFreteMoedaNegociadaNome(String value) {
        this.freteMoedaNegociadaNome = value;
    }

    public String getFreteValorMoedaNegociada() {
        return freteValorMoedaNegociada;
    }

    public void setFreteValorMoedaNegociada(String value) {
        this.freteValorMoedaNegociada = value;
    }

    public String getFreteValorReais() {
        return freteValorReais;
    }

    public void setFreteValorReais(String value) {
        this.freteValorReais = value;
    }

    public String getIiAcordoTarifarioAladiCodigo() {
        return iiAcordoTarifarioAladiCodigo;
    }

    public void setIiAcordoTarifarioAladiCodigo(String value) {
        this.iiAcordoTarifarioAladiCodigo = value;
    }

    public String getIiAcordoTarifarioAladiNome() {
        return iiAcordoTarifarioAladiNome;
    }

    public void setIiAcordoTarifarioAladiNome(String value) {
        this.iiAcordoTarifarioAladiNome = value;
    }

    public String getIiAcordoTarifarioAtoLegalAno() {
        return iiAcordoTarifarioAtoLegalAno;
    }

    public void setIiAcordoTarifarioAtoLegalAno(String value) {
        this.iiAcordoTarifarioAtoLegalAno = value;
    }

    public String getIiAcordoTarifarioAtoLegalCodigo() {
        return iiAcordoTarifarioAtoLegalCodigo;
    }

    public void setIiAcordoTarifarioAtoLegalCodigo(String value) {
        this.iiAcordoTarifarioAtoLegalCodigo = value;
    }

    public String getIiAcordoTarifarioAtoLegalEX() {
        return iiAcordoTarifarioAtoLegalEX;
    }

    public void setIiAcordoTarifarioAtoLegalEX(String value) {
        this.iiAcordoTarifarioAtoLegalEX = value;
    }

    public String getIiAcordoTarifarioAtoLegalNumero() {
        return iiAcordoTarifarioAtoLegalNumero;
    }

    public void setIiAcordoTarifarioAtoLegalNumero(String value) {
        this.iiAcordoTarifarioAtoLegalNumero = value;
    }

    public String getIiAcordoTarifarioAtoLegalOrgaoEmissor() {
        return iiAcordoTarifarioAtoLegalOrgaoEmissor;
    }

    public void setIiAcordoTarifarioAtoLegalOrgaoEmissor(String value) {
        this.iiAcordoTarifarioAtoLegalOrgaoEmissor = value;
    }

    public String getIiAcordoTarifarioTipoCodigo() {
        return iiAcordoTarifarioTipoCodigo;
    }

    public void setIiAcordoTarifarioTipoCodigo(String value) {
        this.iiAcordoTarifarioTipoCodigo = value;
    }

    public String getIiAcordoTarifarioTipoNome() {
        return iiAcordoTarifarioTipoNome;
    }

    public void setIiAcordoTarifarioTipoNome(String value) {
        this.iiAcordoTarifarioTipoNome = value;
    }

    public String getIiAliquotaAcordo() {
        return iiAliquotaAcordo;
    }

    public void setIiAliquotaAcordo(String value) {
        this.iiAliquotaAcordo = value;
    }

    public String getIiAliquotaAdValorem() {
        return iiAliquotaAdValorem;
    }

    public void setIiAliquotaAdValorem(String value) {
        this.iiAliquotaAdValorem = value;
    }

    public String getIiAliquotaPercentualReducao() {
        return iiAliquotaPercentualReducao;
    }

    public void setIiAliquotaPercentualReducao(String value) {
        this.iiAliquotaPercentualReducao = value;
    }

    // Returns the stored text even when iiAliquotaPercentualReducao is null; the class does not
    // tie this reduced rate to any reduction percentage.
    public String getIiAliquotaReduzida() {
        return iiAliquotaReduzida;
    }

    public void setIiAliquotaReduzida(String value) {
        this.iiAliquotaReduzida = value;
    }

    public String getIiAliquotaValorCalculado() {
        return iiAliquotaValorCalculado;
    }

    public void setIiAliquotaValorCalculado(String value) {
        this.iiAliquotaValorCalculado = value;
    }

    public String getIiAliquotaValorDevido() {
        return iiAliquotaValorDevido;
    }

    public void setIiAliquotaValorDevido(String value) {
        this.iiAliquotaValorDevido = value;
    }

    public String getIiAliquotaValorRecolher() {
        return iiAliquotaValorRecolher;
    }

    public void setIiAliquotaValorRecolher(String value) {
        this.iiAliquotaValorRecolher = value;
    }

    public String getIiAliquotaValorReduzido() {
        return iiAliquotaValorReduzido;
    }

    public void setIiAliquotaValorReduzido(String value) {
        this.iiAliquotaValorReduzido = value;
    }

    public String getIiBaseCalculo() {
        return iiBaseCalculo;
    }

    // Changing the base does not touch any iiAliquotaValor* field; a caller that recomputes
    // amounts must set those itself.
    public void setIiBaseCalculo(String value) {
        this.iiBaseCalculo = value;
    }

    public String getIiExTarifarioAtoLegalAno() {
        return iiExTarifarioAtoLegalAno;
    }

    public void setIiExTarifarioAtoLegalAno(String value) {
        this.iiExTarifarioAtoLegalAno = value;
    }

    public String getIiExTarifarioAtoLegalCodigo() {
        return iiExTarifarioAtoLegalCodigo;
    }

    public void setIiExTarifarioAtoLegalCodigo(String value) {
        this.iiExTarifarioAtoLegalCodigo = value;
    }

    public String getIiExTarifarioAtoLegalEX() {
        return iiExTarifarioAtoLegalEX;
    }

    public void setIiExTarifarioAtoLegalEX(String value) {
        this.iiExTarifarioAtoLegalEX = value;
    }

    public String getIiExTarifarioAtoLegalNumero() {
        return iiExTarifarioAtoLegalNumero;
    }

    public void setIiExTarifarioAtoLegalNumero(String value) {
        this.iiExTarifarioAtoLegalNumero = value;
    }

    public String getIiExTarifarioAtoLegalOrgaoEmissor() {
        return iiExTarifarioAtoLegalOrgaoEmissor;
    }

    public void setIiExTarifarioAtoLegalOrgaoEmissor(String value) {
        this.iiExTarifarioAtoLegalOrgaoEmissor = value;
    }

    public String getIiFundamentoLegalCodigo() {
        return iiFundamentoLegalCodigo;
    }

    public void setIiFundamentoLegalCodigo(String value) {
        this.iiFundamentoLegalCodigo = value;
    }

    public String getIiFundamentoLegalNome() {
        return iiFundamentoLegalNome;
    }

    public void setIiFundamentoLegalNome(String value) {
        this.iiFundamentoLegalNome = value;
    }

    public String getIiMotivoAdmissaoTemporariaCodigo() {
        return iiMotivoAdmissaoTemporariaCodigo;
    }

    public void setIiMotivoAdmissaoTemporariaCodigo(String value) {
        this.iiMotivoAdmissaoTemporariaCodigo = value;
    }

    public String getIiMotivoAdmissaoTemporariaNome() {
        return iiMotivoAdmissaoTemporariaNome;
    }

    public void setIiMotivoAdmissaoTemporariaNome(String value) {
        this.iiMotivoAdmissaoTemporariaNome = value;
    }

    public String getIiRegimeTributacaoCodigo() {
        return iiRegimeTributacaoCodigo;
    }

    public void setIiRegimeTributacaoCodigo(String value) {
        this.iiRegimeTributacaoCodigo = value;
    }

    public String getIiRegimeTributacaoNome() {
        return iiRegimeTributacaoNome;
    }

    public void setIiRegimeTributacaoNome(String value) {
        this.iiRegimeTributacaoNome = value;
    }

    public String getIpiAliquotaAdValorem() {
        return ipiAliquotaAdValorem;
    }

    public void setIpiAliquotaAdValorem(String value) {
        this.ipiAliquotaAdValorem = value;
    }

    public String getIpiAliquotaEspecificaCapacidadeRecipciente() {
        return ipiAliquotaEspecificaCapacidadeRecipciente;
    }

    public void setIpiAliquotaEspecificaCapacidadeRecipciente(String value) {
        this.ipiAliquotaEspecificaCapacidadeRecipciente = value;
    }

    public String getIpiAliquotaEspecificaQuantidadeUnidadeMedida() {
        return ipiAliquotaEspecificaQuantidadeUnidadeMedida;
    }

    public void setIpiAliquotaEspecificaQuantidadeUnidadeMedida(String value) {
        this.ipiAliquotaEspecificaQuantidadeUnidadeMedida = value;
    }

    public String getIpiAliquotaEspecificaTipoRecipienteCodigo() {
        return ipiAliquotaEspecificaTipoRecipienteCodigo;
    }

    public void setIpiAliquotaEspecificaTipoRecipienteCodigo(String value) {
        this.ipiAliquotaEspecificaTipoRecipienteCodigo = value;
    }

    public String getIpiAliquotaEspecificaTipoRecipienteNome() {
        return ipiAliquotaEspecificaTipoRecipienteNome;
    }

    public void setIpiAliquotaEspecificaTipoRecipienteNome(String value) {
        this.ipiAliquotaEspecificaTipoRecipienteNome = value;
    }

    public String getIpiAliquotaEspecificaValorUnidadeMedida() {
        return ipiAliquotaEspecificaValorUnidadeMedida;
    }

    public void setIpiAliquotaEspecificaValorUnidadeMedida(String value) {
        this.ipiAliquotaEspecificaValorUnidadeMedida = value;
    }

    public String getIpiAliquotaNotaComplementarTIPI() {
        return ipiAliquotaNotaComplementarTIPI;
    }

    public void setIpiAliquotaNotaComplementarTIPI(String value) {
        this.ipiAliquotaNotaComplementarTIPI = value;
    }

    public String getIpiAliquotaReduzida() {
        return ipiAliquotaReduzida;
    }

    public void setIpiAliquotaReduzida(String value) {
        this.ipiAliquotaReduzida = value;
    }

    public String getIpiAliquotaValorDevido() {
        return ipiAliquotaValorDevido;
    }

    public void setIpiAliquotaValorDevido(String value) {
        this.ipiAliquotaValorDevido = value;
    }

    public String getIpiAliquotaValorRecolher() {
        return ipiAliquotaValorRecolher;
    }

    public void setIpiAliquotaValorRecolher(String value) {
        this.ipiAliquotaValorRecolher = value;
    }

    public String getIpiBeneficioFiscalAtoLegalAno() {
        return ipiBeneficioFiscalAtoLegalAno;
    }

    public void setIpiBeneficioFiscalAtoLegalAno(String value) {
        this.ipiBeneficioFiscalAtoLegalAno = value;
    }

    public String getIpiBeneficioFiscalAtoLegalCodigo() {
        return ipiBeneficioFiscalAtoLegalCodigo;
    }

    public void setIpiBeneficioFiscalAtoLegalCodigo(String value) {
        this.ipiBeneficioFiscalAtoLegalCodigo = value;
    }

    public String getIpiBeneficioFiscalAtoLegalEX() {
        return ipiBeneficioFiscalAtoLegalEX;
    }

    public void setIpiBeneficioFiscalAtoLegalEX(String value) {
        this.ipiBeneficioFiscalAtoLegalEX = value;
    }

    public String getIpiBeneficioFiscalAtoLegalNumero() {
        return ipiBeneficioFiscalAtoLegalNumero;
    }

    public void setIpiBeneficioFiscalAtoLegalNumero(String value) {
        this.ipiBeneficioFiscalAtoLegalNumero = value;
    }

    public String getIpiBeneficioFiscalAtoLegalOrgaoEmissor() {
        return ipiBeneficioFiscalAtoLegalOrgaoEmissor;
    }

    public void setIpiBeneficioFiscalAtoLegalOrgaoEmissor(String value) {
        this.ipiBeneficioFiscalAtoLegalOrgaoEmissor = value;
    }

    public String getIpiExTarifarioAtoLegalAno() {
        return ipiExTarifarioAtoLegalAno;
    }

    public void setIpiExTarifarioAtoLegalAno(String value) {
        this.ipiExTarifarioAtoLegalAno = value;
    }

    public String getIpiExTarifarioAtoLegalCodigo() {
        return ipiExTarifarioAtoLegalCodigo;
    }

    public void setIpiExTarifarioAtoLegalCodigo(String value) {
        this.ipiExTarifarioAtoLegalCodigo = value;
    }

    public String getIpiExTarifarioAtoLegalEX() {
        return ipiExTarifarioAtoLegalEX;
    }

    public void setIpiExTarifarioAtoLegalEX(String value) {
        this.ipiExTarifarioAtoLegalEX = value;
    }

    public String getIpiExTarifarioAtoLegalNumero() {
        return ipiExTarifarioAtoLegalNumero;
    }

    public void setIpiExTarifarioAtoLegalNumero(String value) {
        this.ipiExTarifarioAtoLegalNumero = value;
    }

    public String getIpiExTarifarioAtoLegalOrgaoEmissor() {
        return ipiExTarifarioAtoLegalOrgaoEmissor;
    }

    public void setIpiExTarifarioAtoLegalOrgaoEmissor(String value) {
        this.ipiExTarifarioAtoLegalOrgaoEmissor = value;
    }

    public String getIpiRegimeTributacaoCodigo() {
        return ipiRegimeTributacaoCodigo;
    }

    public void setIpiRegimeTributacaoCodigo(String value) {
        this.ipiRegimeTributacaoCodigo = value;
    }

    public String getIpiRegimeTributacaoNome() {
        return ipiRegimeTributacaoNome;
    }

    public void setIpiRegimeTributacaoNome(String value) {
        this.ipiRegimeTributacaoNome = value;
    }

    // Items come from mercadoria elements; for example, two such elements in the input yield a
    // two-item list in document order.
    public List<DetalheMercadoria> getMercadoria() {
        if (mercadoria == null) {
            mercadoria = new ArrayList<>();
        }
        return mercadoria;
    }

    // Lazy like the other list getters; the list it stores is the one later calls and the
    // marshaller both see.
    public List<NomenclaturaValorAduaneiro> getNomenclaturaValorAduaneiro() {
        if (nomenclaturaValorAduaneiro == null) {
            nomenclaturaValorAduaneiro = new ArrayList<>();
        }
        return nomenclaturaValorAduaneiro;
    }

    public String getNumeroAdicao() {
        return numeroAdicao;
    }

    // The value is stored as given; nothing checks it against numeroDI or against other instances,
    // so duplicate numbers are accepted.
    public void setNumeroAdicao(String value) {
        this.numeroAdicao = value;
    }

    public String getNumeroDI() {
        return numeroDI;
    }

    public void setNumeroDI(String value) {
        this.numeroDI = value;
    }

    // May return null while numeroDI and numeroAdicao are set; no accessor requires the three to
    // be present together.
    public String getNumeroLI() {
        return numeroLI;
    }

    public void setNumeroLI(String value) {
        this.numeroLI = value;
    }

    public String getPaisAquisicaoMercadoriaCodigo() {
        return paisAquisicaoMercadoriaCodigo;
    }

    public void setPaisAquisicaoMercadoriaCodigo(String value) {
        this.paisAquisicaoMercadoriaCodigo = value;
    }

    public String getPaisAquisicaoMercadoriaNome() {
        return paisAquisicaoMercadoriaNome;
    }

    public void setPaisAquisicaoMercadoriaNome(String value) {
        this.paisAquisicaoMercadoriaNome = value;
    }

    public String getPaisOrigemMercadoriaCodigo() {
        return paisOrigemMercadoriaCodigo;
    }

    public void setPaisOrigemMercadoriaCodigo(String value) {
        this.paisOrigemMercadoriaCodigo = value;
    }

    public String getPaisOrigemMercadoriaNome() {
        return paisOrigemMercadoriaNome;
    }

    public void setPaisOrigemMercadoriaNome(String value) {
        this.paisOrigemMercadoriaNome = value;
    }

    public String getPisCofinsBaseCalculoAliquotaICMS() {
        return pisCofinsBaseCalculoAliquotaICMS;
    }

    // Stored as text only; this class never applies it to pisCofinsBaseCalculoValor.
    public void setPisCofinsBaseCalculoAliquotaICMS(String value) {
        this.pisCofinsBaseCalculoAliquotaICMS = value;
    }

    public String getPisCofinsBaseCalculoFundamentoLegalCodigo() {
        return pisCofinsBaseCalculoFundamentoLegalCodigo;
    }

    public void setPisCofinsBaseCalculoFundamentoLegalCodigo(String value) {
        this.pisCofinsBaseCalculoFundamentoLegalCodigo = value;
    }

    public String getPisCofinsBaseCalculoFundamentoLegalNome() {
        return pisCofinsBaseCalculoFundamentoLegalNome;
    }

    public void setPisCofinsBaseCalculoFundamentoLegalNome(String value) {
        this.pisCofinsBaseCalculoFundamentoLegalNome = value;
    }

    public String getPisCofinsBaseCalculoPercentualReducao() {
        return pisCofinsBaseCalculoPercentualReducao;
    }

    public void setPisCofinsBaseCalculoPercentualReducao(String value) {
        this.pisCofinsBaseCalculoPercentualReducao = value;
    }

    public String getPisCofinsBaseCalculoValor() {
        return pisCofinsBaseCalculoValor;
    }

    public void setPisCofinsBaseCalculoValor(String value) {
        this.pisCofinsBaseCalculoValor = value;
    }

    public String getPisCofinsFundamentoLegalReducaoCodigo() {
        return pisCofinsFundamentoLegalReducaoCodigo;
    }

    public void setPisCofinsFundamentoLegalReducaoCodigo(String value) {
        this.pisCofinsFundamentoLegalReducaoCodigo = value;
    }

    public String getPisCofinsFundamentoLegalReducaoNome() {
        return pisCofinsFundamentoLegalReducaoNome;
    }

    public void setPisCofinsFundamentoLegalReducaoNome(String value) {
        this.pisCofinsFundamentoLegalReducaoNome = value;
    }

    public String getPisCofinsRegimeTributacaoCodigo() {
        return pisCofinsRegimeTributacaoCodigo;
    }

    public void setPisCofinsRegimeTributacaoCodigo(String value) {
        this.pisCofinsRegimeTributacaoCodigo = value;
    }

    public String getPisCofinsRegimeTributacaoNome() {
        return pisCofinsRegimeTributacaoNome;
    }

    public void setPisCofinsRegimeTributacaoNome(String value) {
        this.pisCofinsRegimeTributacaoNome = value;
    }

    public String getPisPasepAliquotaAdValorem() {
        return pisPasepAliquotaAdValorem;
    }

    public void setPisPasepAliquotaAdValorem(String value) {
        this.pisPasepAliquotaAdValorem = value;
    }

    public String getPisPasepAliquotaEspecificaQuantidadeUnidade() {
        return pisPasepAliquotaEspecificaQuantidadeUnidade;
    }

    public void setPisPasepAliquotaEspecificaQuantidadeUnidade(String value) {
        this.pisPasepAliquotaEspecificaQuantidadeUnidade = value;
    }

    public String getPisPasepAliquotaEspecificaUnidadeMedida() {
        return pisPasepAliquotaEspecificaUnidadeMedida;
    }

    public void setPisPasepAliquotaEspecificaUnidadeMedida(String value) {
        this.pisPasepAliquotaEspecificaUnidadeMedida = value;
    }

    public String getPisPasepAliquotaEspecificaValor() {
        return pisPasepAliquotaEspecificaValor;
    }

    public void setPisPasepAliquotaEspecificaValor(String value) {
        this.pisPasepAliquotaEspecificaValor = value;
    }

    public String getPisPasepAliquotaReduzida() {
        return pisPasepAliquotaReduzida;
    }

    public void setPisPasepAliquotaReduzida(String value) {
        this.pisPasepAliquotaReduzida = value;
    }

    public String getPisPasepAliquotaValorDevido() {
        return pisPasepAliquotaValorDevido;
    }

    public void setPisPasepAliquotaValorDevido(String value) {
        this.pisPasepAliquotaValorDevido = value;
    }

    public String getPisPasepAliquotaValorRecolher() {
        return pisPasepAliquotaValorRecolher;
    }

    public void setPisPasepAliquotaValorRecolher(String value) {
        this.pisPasepAliquotaValorRecolher = value;
    }

    public String getRelacaoCompradorVendedor() {
        return relacaoCompradorVendedor;
    }

    // Independent of setCodigoRelacaoCompradorVendedor; each call changes exactly one field.
    public void setRelacaoCompradorVendedor(String value) {
        this.relacaoCompradorVendedor = value;
    }

    public String getSeguroMoedaNegociadaCodigo() {
        return seguroMoedaNegociadaCodigo;
    }

    public void setSeguroMoedaNegociadaCodigo(String value) {
        this.seguroMoedaNegociadaCodigo = value;
    }

    public String getSeguroMoedaNegociadaNome() {
        return seguroMoedaNegociadaNome;
    }

    public void setSeguroMoedaNegociadaNome(String value) {
        this.seguroMoedaNegociadaNome = value;
    }

    public String getSeguroValorMoedaNegociada() {
        return seguroValorMoedaNegociada;
    }

    public void setSeguroValorMoedaNegociada(String value) {
        this.seguroValorMoedaNegociada = value;
    }

    public String getSeguroValorReais() {
        return seguroValorReais;
    }

    // Leaves valorReaisSeguroInternacional unchanged; the two values are kept apart.
    public void setSeguroValorReais(String value) {
        this.seguroValorReais = value;
    }

    public String getSequencialRetificacao() {
        return sequencialRetificacao;
    }

    // Any text, including null, is accepted; null drops the element from the next marshal.
    public void setSequencialRetificacao(String value) {
        this.sequencialRetificacao = value;
    }

    public String getValorReaisFreteInternacional() {
        return valorReaisFreteInternacional;
    }

    public void setValorReaisFreteInternacional(String value) {
        this.valorReaisFreteInternacional = value;
    }

    public String getValorReaisSeguroInternacional() {
        return valorReaisSeguroInternacional;
    }

    public void setValorReaisSeguroInternacional(String value) {
        this.valorReaisSeguroInternacional = value;
    }

    public String getValorTotalCondicaoVenda() {
        return valorTotalCondicaoVenda;
    }

    public void setValorTotalCondicaoVenda(String value) {
        this.valorTotalCondicaoVenda = value;
    }

    public String getVinculoCompradorVendedor() {
        return vinculoCompradorVendedor;
    }

    // Independent of setCodigoVinculoCompradorVendedor; setting one leaves the other untouched.
    public void setVinculoCompradorVendedor(String value) {
        this.vinculoCompradorVendedor = value;
    }

}
