package com.syratec.sync;

/**
 * A failure of the contact sync that the caller has to handle (e.g. strategies that could not be
 * loaded).
 */
public class SyncException extends Exception {
	private static final long serialVersionUID = 1L;

	/**
	 * Checked, so callers must catch or declare it. The cause is kept.
	 */
	public SyncException(String message, Throwable cause) {
		super(message, cause);
	}
}
