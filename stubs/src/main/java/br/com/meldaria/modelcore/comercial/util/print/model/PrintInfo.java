package br.com.meldaria.modelcore.comercial.util.print.model;

import java.math.BigDecimal;

import br.com.meldaria.sps.enumeration.DocTaste;
import br.com.meldaria.sps.enumeration.DocType;

/**
 * Stand-in for the ERP's print job: the document (bytes, or the id of a document the ERP keeps),
 * its kind, the printer, the number of copies and the user who sends it.
 */
public class PrintInfo {

	private int copies;
	private byte[] document;
	private String idDoc;
	private DocTaste docTaste;
	private DocType docType;
	private String localPrinterName;
	private String jobDescription;
	private BigDecimal userId;
	private String userName;

	public int getCopies() {
		return copies;
	}

	public void setCopies(int copies) {
		this.copies = copies;
	}

	public byte[] getDocument() {
		return document;
	}

	public void setDocument(byte[] document) {
		this.document = document;
	}

	public String getIdDoc() {
		return idDoc;
	}

	public void setIdDoc(String idDoc) {
		this.idDoc = idDoc;
	}

	public DocTaste getDocTaste() {
		return docTaste;
	}

	public void setDocTaste(DocTaste docTaste) {
		this.docTaste = docTaste;
	}

	public void setDocType(DocType docType) {
		this.docType = docType;
	}

	public String getLocalPrinterName() {
		return localPrinterName;
	}

	public void setLocalPrinterName(String localPrinterName) {
		this.localPrinterName = localPrinterName;
	}

	public String getJobDescription() {
		return jobDescription;
	}

	public void setJobDescription(String jobDescription) {
		this.jobDescription = jobDescription;
	}

	public void setUserId(BigDecimal userId) {
		this.userId = userId;
	}

	public void setUserName(String userName) {
		this.userName = userName;
	}

	@Override
	public String toString() {
		return "PrintInfo[" + docType + "/" + docTaste + ", " + (document == null ? "id " + idDoc : document.length + " bytes")
				+ ", impressora " + localPrinterName + ", " + copies + " cópia(s), trabalho " + jobDescription + ", usuário "
				+ userId + " " + userName + "]";
	}
}
