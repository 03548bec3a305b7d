/*
 * Stand-in for the pelnenor SDK's ExternalException: an error of an outside library, with its code.
 */
package com.pelnenor.lang;

public class ExternalException extends RuntimeException {

	private final int code;

	public ExternalException(int code, String message) {
		super(message);
		this.code = code;
	}

	public int getCode() {
		return code;
	}
}
