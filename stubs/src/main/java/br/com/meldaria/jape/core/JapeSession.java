package br.com.meldaria.jape.core;

/**
 * Stand-in for the ERP's JAPE session. The stand-in's entity access needs no session state, so a
 * handle only marks that one was opened.
 */
public final class JapeSession {

	private JapeSession() {
	}

	public static SessionHandle open() {
		return new SessionHandle();
	}

	public static void close(SessionHandle handle) {
		// nothing is held open between entity calls
	}

	public static final class SessionHandle {
	}
}
