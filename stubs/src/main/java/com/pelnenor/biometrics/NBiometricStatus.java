/*
 * Stand-in for the pelnenor SDK's NBiometricStatus: how a capture stands.
 */
package com.pelnenor.biometrics;

public enum NBiometricStatus {
	OK,
	CANCELED,
	TIMEOUT,
	OBJECT_NOT_FOUND;

	/**
	 * False only while the capture goes on.
	 */
	public boolean isFinal() {
		return this != OBJECT_NOT_FOUND;
	}
}
