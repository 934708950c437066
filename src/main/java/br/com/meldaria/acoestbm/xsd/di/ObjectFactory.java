package br.com.meldaria.acoestbm.xsd.di;

import javax.xml.bind.annotation.XmlRegistry;

/**
 * Esta classe de objeto contém fábricas de métodos para cada
 * interface Java e bean em schema deste pacote.
 * A Java content interface is a programatic representation of an XML schema
 * type and may contain methods for accessing properties and child-elements
 * of the schema type. A Java content interface may be bound to a schema type
 * in one of several ways by a JavaBinding declaration of a compatible binding
 * language (e.g. JAXB). 
 * A Java content class is the default implementation class of a
 * a Java content interface. A Java content class is a JavaBean and is
 * bound to an XML schema type by a JavaBinding declaration of a compatible binding
 * language (e.g. JAXB).
 * 
 */
@XmlRegistry
public class ObjectFactory {


    /**
     * Cria uma nova instancia de {@link Adicao }
     */
    public Adicao createAdicao() {
        // JAXB reads this @XmlRegistry class when a context is built from the package and learns
        // the bound types from these factory methods. Removing a method can leave its type unknown
        // to that context.
        return new Adicao();
    }
    
    /**
     * Cria uma nova instância de {@link Acrescimo }
     */
    public Acrescimo createAcrescimo() {
        // Each factory method returns a fresh, empty instance with every field null. Nothing is
        // cached or shared between calls.
        return new Acrescimo();
    }

    /**
     * Cria uma nova instância de {@link Armazem }
     */
    public Armazem createArmazem() {
        return new Armazem();
    }

    /**
     * Cria uma nova instância de {@link CertificadoMercosul }
     */
    public CertificadoMercosul createCertificadoMercosul() {
        return new CertificadoMercosul();
    }

    /**
     * Cria uma nova instância de {@link Deducao }
     */
    public Deducao createDeducao() {
        return new Deducao();
    }

    /**
     * Cria uma nova instância de {@link DeclaracaoExportacaoEstrangeiro }
     */
    public DeclaracaoExportacaoEstrangeiro createDeclaracaoExportacaoEstrangeiro() {
        return new DeclaracaoExportacaoEstrangeiro();
    }

    /**
     * Cria uma nova instância de {@link Embalagem }
     */
    public Embalagem createEmbalagem() {
        return new Embalagem();
    }

    /**
     * Cria uma nova instância de {@link DeclaracaoImportacaoConsulta }
     */
    public DeclaracaoImportacaoConsulta createDeclaracaoImportacaoConsulta() {
        // Returns a new instance on each call. The elements of ListaDeclaracoes are of this type.
        return new DeclaracaoImportacaoConsulta();
    }

    /**
     * Cria uma nova instância de {@link DocumentoVinculado }
     */
    public DocumentoVinculado createDocumentoVinculado() {
        return new DocumentoVinculado();
    }

    /**
     * Cria uma nova instância de {@link DossieDi }
     */
    public DossieDi createDossieDi() {
        return new DossieDi();
    }

    /**
     * Cria uma nova instância de {@link NomenclaturaValorAduaneiro }
     */
    public NomenclaturaValorAduaneiro createNomenclaturaValorAduaneiro() {
        return new NomenclaturaValorAduaneiro();
    }

    /**
     * Cria uma nova instância de {@link Pagamento }
     */
    public Pagamento createPagamento() {
        return new Pagamento();
    }

    /**
     * Cria uma nova instância de {@link ListaDeclaracoes }
     */
    public ListaDeclaracoes createListaDeclaracoes() {
        // The returned object starts with no list, and its getter creates one on first access.
        return new ListaDeclaracoes();
    }

    /**
     * Cria uma nova instância de {@link DestaqueNcm }
     */
    public DestaqueNcm createDestaqueNcm() {
        return new DestaqueNcm();
    }
    
    /**
     * Cria uma nova instância de {@link DetalheMercadoria }
     */
    public DetalheMercadoria createDetalheMercadoria() {
        return new DetalheMercadoria();
    }

    /**
     * Cria uma nova instância de {@link DocumentoInstrucaoDespacho }
     */
    public DocumentoInstrucaoDespacho createDocumentoInstrucaoDespacho() {
        return new DocumentoInstrucaoDespacho();
    }

    /**
     * Cria uma nova instância de {@link ProcessoVinculado }
     */
    public ProcessoVinculado createProcessoVinculado() {
        return new ProcessoVinculado();
    }

    /**
     * Cria uma nova instância de {@link Icms }
     */
    public Icms createIcms() {
        return new Icms();
    }

}
