/*
 * Stand-in for the access-manager runtime: the failure of one of its calls.
 */
package com.tivoli.pd.jutil;

public class PDException extends Exception {
	private static final long serialVersionUID = 1L;

	public PDException(String message) {
		super(message);
	}
}
