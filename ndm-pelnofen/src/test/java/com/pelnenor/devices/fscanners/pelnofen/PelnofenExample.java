/*
 * Does what a host does: sets the Android context, loads the module and lists its devices, then
 * runs one automatic capture on the first device with a callback that prints each preview status
 * and keeps its own deadline, and finally unplugs.
 */
package com.pelnenor.devices.fscanners.pelnofen;

import com.pelnenor.biometrics.NBiometricStatus;
import com.pelnenor.biometrics.NFAttributes;
import com.pelnenor.biometrics.NFImpressionType;
import com.pelnenor.biometrics.NFPosition;
import com.pelnenor.devices.impl.NDMDevice;
import com.pelnenor.devices.impl.NDMInterfaceV1;
import com.pelnenor.images.NImage;
import com.pelnenor.lang.NCore;
import com.pelnenor.lang.NModule;
import com.pelnenor.lang.NObject;
import com.sun.jna.Pointer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The host's part: loads the module, lists its scanner and captures a finger from the frames of
 * -Dpelnofen.sensor=FOLDER (see README.md).
 */
@RunWith(RobolectricTestRunner.class)
public class PelnofenExample {

	/**
	 * Serves as the capture's timeout and as the callback's own deadline.
	 */
	private static final int TIMEOUT_MILLISECONDS = 5000;
	/** The preview shows each frame this long. */
	private static final int PREVIEW_MILLISECONDS = 100;

	@Test
	public void run() {
		// plug throws NullPointerException without this context.
		NCore.setContext(RuntimeEnvironment.getApplication());
		NModule module = NDMPelnofen.moduleOf();
		System.out.println("Module: " + module.getName() + " " + module.getVersion());
		NDMInterfaceV1 ndm = module.getInterface();
		ndm.plug(null);
		for (NDMDevice device : ndm.getDevices()) {
			Pointer handle = device.getHandle();
			System.out.printf("Device: %s, make %s, types %s%n", ndm.getDeviceId(handle), ndm.getDeviceMake(handle),
					ndm.getDeviceType(handle));
		}

		long end = System.currentTimeMillis() + TIMEOUT_MILLISECONDS;
		NImage[] images = new NImage[1];
		// get(0) throws IndexOutOfBoundsException when no scanner was found.
		NBiometricStatus status = ndm.captureFScanner(ndm.getDevices().get(0).getHandle(), new NObject(),
				NFImpressionType.LIVE_SCAN_PLAIN, NFPosition.UNKNOWN, new NFPosition[0], true, TIMEOUT_MILLISECONDS,
				new NFAttributes[1], images, 1, (device, captureInfo, image, previewStatus, pParam) -> {
					System.out.println("Preview: " + previewStatus);
					try {
						// Slows each preview so the frames can be watched; an interrupt cancels
						// the capture.
						Thread.sleep(PREVIEW_MILLISECONDS);
					} catch (InterruptedException e) {
						return NBiometricStatus.CANCELED;
					}
					// Only a status that is not final turns into TIMEOUT once the deadline passes,
					// after about 50 previews if only the 100 ms pause counts; final statuses pass
					// through.
					boolean late = !previewStatus.isFinal() && System.currentTimeMillis() > end;
					return late ? NBiometricStatus.TIMEOUT : previewStatus;
				}, new Pointer(1));
		System.out.println("Capture: " + status);
		// The slot stays null unless the capture ended with an image.
		if (images[0] != null) {
			System.out.printf("Image: %d x %d%n", images[0].getWidth(), images[0].getHeight());
		}
		ndm.unplug();
	}
}
