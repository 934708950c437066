package org.cuckoo.core;

/**
 * Stand-in for the context the ERP scheduler hands to a job; the project's jobs use none of it.
 */
public class ScheduledActionContext {
}
