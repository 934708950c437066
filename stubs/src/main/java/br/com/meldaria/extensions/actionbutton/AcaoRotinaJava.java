package br.com.meldaria.extensions.actionbutton;

/**
 * Stand-in for the ERP's action-button contract: the host calls doAction with the selected rows.
 */
public interface AcaoRotinaJava {

	void doAction(ContextoAcao contexto) throws Exception;
}
