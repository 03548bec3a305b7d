/*
 * Stand-in for the pelnenor SDK's NBiometricType.
 */
package com.pelnenor.biometrics;

public enum NBiometricType {
	FINGER
}
