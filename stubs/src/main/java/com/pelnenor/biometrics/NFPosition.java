/*
 * Stand-in for the pelnenor SDK's NFPosition: the finger that a capture asks for.
 */
package com.pelnenor.biometrics;

public enum NFPosition {
	UNKNOWN
}
