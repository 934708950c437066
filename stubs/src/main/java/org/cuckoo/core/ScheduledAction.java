package org.cuckoo.core;

/**
 * Stand-in for the ERP scheduler's job contract: the scheduler calls onTime at each run.
 */
public interface ScheduledAction {

	void onTime(ScheduledActionContext contexto);
}
