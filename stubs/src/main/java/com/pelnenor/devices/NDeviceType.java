/*
 * Stand-in for the pelnenor SDK's NDeviceType.
 */
package com.pelnenor.devices;

public enum NDeviceType {
	FINGER_SCANNER
}
