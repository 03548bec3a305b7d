/*
 * Stand-in for the pelnenor SDK's NError: the last error that a module recorded for the host.
 */
package com.pelnenor.lang;

public final class NError {

	private static volatile Throwable last;

	private NError() {
	}

	public static Throwable getLast() {
		return last;
	}

	public static void setLast(Throwable error) {
		last = error;
	}
}
