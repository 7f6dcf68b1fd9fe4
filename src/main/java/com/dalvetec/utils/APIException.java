package com.dalvetec.utils;

/**
 * An SCC REST call that failed: a reply whose JSON "Status" is not 1, or a failure of the call
 * itself (code -1).
 */
public class APIException extends Exception {
	private static final long serialVersionUID = 1L;

	public APIException(int status) {
		super("SCC API call failed with status " + status);
	}

	/**
	 * cause must not be null, because its message goes into the exception text.
	 */
	public APIException(Throwable cause, int code) {
		super("SCC API call failed with code " + code + ": " + cause.getMessage(), cause);
	}
}
