/*
 * Stand-in for the pelnenor SDK's NFImpressionType.
 */
package com.pelnenor.biometrics;

public enum NFImpressionType {
	LIVE_SCAN_PLAIN
}
