package br.com.meldaria.sps.enumeration;

/**
 * Stand-in for the ERP's kinds of printed document: a report or a note.
 */
public enum DocType {
	RELATORIO, NOTA
}
