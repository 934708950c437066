package br.com.meldaria.acoestbm.xsd.di;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * <p>Classe Java de listaDeclaracoes complex type.
 * <p>
 * <p>O seguinte fragmento do esquema especifica o coeteúdo esperado contido dentro desta classe.
 * <p>
 * <pre>
 * &lt;complexType name="listaDeclaracoes">
 *   &lt;complexContent>
 *     &lt;restriction base="{http://www.w3.org/2001/XMLSchema}anyType">
 *       &lt;sequence>
 *         &lt;element name="declaracaoImportacao" type="{http://www.pucomex.serpro.gov.br/xsd/}declaracaoImportacaoConsulta" maxOccurs="unbounded" minOccurs="0" nillable="true"/>
 *       &lt;/sequence>
 *     &lt;/restriction>
 *   &lt;/complexContent>
 * &lt;/complexType>
 * </pre>
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "listaDeclaracoes", propOrder = {
        "declaracaoImportacao"
})
public class ListaDeclaracoes {

    // nillable lets a null entry in the list be written as an xsi:nil element instead of being
    // dropped. That keeps list positions intact across marshalling and unmarshalling.
    @XmlElement(nillable = true)
    protected List<DeclaracaoImportacaoConsulta> declaracaoImportacao;

    /**
     * Gets the value of the declaracaoImportacao property.
     * <p>
     * <p>
     * Isto acontece porque não há um setter correspondente. Este método retorna uma referência à lista viva.
     * Não é feita nenhuma cópia. Qualquer modificação que você fizer será propagada naturalmente no objeto JAXB.
     * <p>
     * Por exemplo, para adicionar um novo item, faça da seguinte forma:
     * <pre>
     *    getDeclaracaoImportacao().add(newItem);
     * </pre>
     * <p>
     * <p>
     * Objetos do seguinte tipo são permitidos na lista
     * {@link DeclaracaoImportacaoConsulta }
     */
    public List<DeclaracaoImportacaoConsulta> getDeclaracaoImportacao() {
        // The list is created lazily, so this never returns null, and an absent element reads as
        // an empty list.
        if (declaracaoImportacao == null) {
            declaracaoImportacao = new ArrayList<DeclaracaoImportacaoConsulta>();
        }
        // Returns the live list with no copy, so changes made through it alter this object
        // directly.
        return this.declaracaoImportacao;
    }

}
