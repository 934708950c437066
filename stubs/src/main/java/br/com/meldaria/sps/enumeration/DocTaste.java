package br.com.meldaria.sps.enumeration;

/**
 * Stand-in for the ERP's forms of a print job's document: the bytes of a filled report (JASPER), or
 * a document the ERP keeps under an id (FILE).
 */
public enum DocTaste {
	JASPER, FILE
}
