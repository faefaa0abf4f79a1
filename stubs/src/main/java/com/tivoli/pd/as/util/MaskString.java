/*
 * Stand-in for the access-manager runtime: a secret held with an expiry. It does not mask.
 */
package com.tivoli.pd.as.util;

public class MaskString {
	private final long expiryMillis;
	private String value;
	private long setAt;

	/** expiryMillis of 0 or less: the value never expires. */
	public MaskString(char[] value, long expiryMillis) {
		this.expiryMillis = expiryMillis;
		setMaskedString(new String(value));
	}

	public synchronized void setMaskedString(String value) {
		this.value = value;
		setAt = System.currentTimeMillis();
	}

	public synchronized String getClearString() {
		return value;
	}

	public synchronized boolean validPassword() {
		return expiryMillis <= 0 || System.currentTimeMillis() - setAt < expiryMillis;
	}
}
