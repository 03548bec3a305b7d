/*
 * Stand-in for the pelnenor SDK's NDMInterfaceV1: the calls that the host makes on a device
 * module, and the preview callback that it hands to a capture.
 */
package com.pelnenor.devices.impl;

import com.pelnenor.biometrics.NBiometricStatus;
import com.pelnenor.biometrics.NBiometricType;
import com.pelnenor.biometrics.NFAttributes;
import com.pelnenor.biometrics.NFImpressionType;
import com.pelnenor.biometrics.NFPosition;
import com.pelnenor.devices.NDeviceType;
import com.pelnenor.images.NImage;
import com.pelnenor.lang.NObject;
import com.sun.jna.Pointer;

import java.util.EnumSet;
import java.util.List;

public interface NDMInterfaceV1 {

	interface FScannerPreview {
		/**
		 * Shows a frame of a capture: returns the status that the capture goes on with.
		 */
		NBiometricStatus preview(NDMDevice device, NObject captureInfo, NImage image, NBiometricStatus status,
				Pointer pParam);
	}

	void plug(String directory);

	void unplug();

	List<NDMDevice> getDevices();

	EnumSet<NDeviceType> getSupportedDeviceTypes();

	EnumSet<NDeviceType> getDeviceType(Pointer pDevice);

	String getDeviceId(Pointer pDevice);

	String getDeviceDisplayName(Pointer pDevice);

	String getDeviceMake(Pointer pDevice);

	void cancelBiometricDevice(Pointer pDevice, Pointer pParam);

	EnumSet<NBiometricType> getBiometricDeviceBiometricType(Pointer pDevice);

	NFImpressionType[] getFScannerSupportedImpressionTypes(Pointer pDevice);

	NBiometricStatus captureFScanner(Pointer pDevice, NObject captureInfo, NFImpressionType impressionType,
			NFPosition position, NFPosition[] arMissingPositions, boolean automatic, int timeoutMilliseconds,
			NFAttributes[] arCapturedData, NImage[] arImages, int imagesLength, FScannerPreview scannerPreview,
			Pointer pParam);
}
