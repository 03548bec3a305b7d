/*
 * Tests the module that NDMPelnofen.moduleOf gives, driving it only through NDMInterfaceV1 as a
 * host would. Robolectric supplies the Android application that setUp hands to NCore; the scanner
 * reads frames from a temporary folder and reports serial 2024. tearDown unplugs, so each test
 * plugs a fresh device list, and the tests check that plugging and every capture leave
 * FingerprintScanner closed.
 */
package com.pelnenor.devices.fscanners.pelnofen;

import static org.junit.Assert.*;

import cn.com.pelnofen.fp.FingerprintScanner;
import cn.com.pelnofen.fp.Frames;

import com.pelnenor.biometrics.NBiometricStatus;
import com.pelnenor.biometrics.NBiometricType;
import com.pelnenor.biometrics.NFAttributes;
import com.pelnenor.biometrics.NFImpressionType;
import com.pelnenor.biometrics.NFPosition;
import com.pelnenor.devices.NDeviceType;
import com.pelnenor.devices.impl.NDMDevice;
import com.pelnenor.devices.impl.NDMInterfaceV1;
import com.pelnenor.images.NImage;
import com.pelnenor.lang.ExternalException;
import com.pelnenor.lang.NCore;
import com.pelnenor.lang.NError;
import com.pelnenor.lang.NModule;
import com.pelnenor.lang.NObject;
import com.sun.jna.Pointer;

import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.EnumSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CountDownLatch;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class NDMPelnofenTest {

	@Rule
	public TemporaryFolder sensor = new TemporaryFolder();

	private final NDMInterfaceV1 ndm = NDMPelnofen.moduleOf().getInterface();
	private final Pointer pParam = new Pointer(42);
	/**
	 * Each status that record is shown, in order.
	 */
	private final List<NBiometricStatus> previews = new ArrayList<NBiometricStatus>();
	/**
	 * One output slot, new for each test: a capture ending with OK leaves its image here, and the
	 * tests expect null after any other ending.
	 */
	private final NImage[] images = new NImage[1];

	@Before
	public void setUp() {
		System.setProperty("pelnofen.sensor", sensor.getRoot().getPath());
		System.setProperty("pelnofen.serial", "2024");
		NCore.setContext(RuntimeEnvironment.getApplication());
	}

	@After
	public void tearDown() {
		ndm.unplug();
	}

	private Pointer plug() {
		// A null folder is accepted, and exactly one scanner is expected.
		ndm.plug(null);
		assertEquals(1, ndm.getDevices().size());
		return ndm.getDevices().get(0).getHandle();
	}

	private NBiometricStatus capture(Pointer device, boolean automatic, NDMInterfaceV1.FScannerPreview preview) {
		return ndm.captureFScanner(device, new NObject(), NFImpressionType.LIVE_SCAN_PLAIN, NFPosition.UNKNOWN,
				new NFPosition[0], automatic, 5000, new NFAttributes[1], images, 1, preview, pParam);
	}

	private NBiometricStatus record(NDMDevice device, NObject info, NImage image, NBiometricStatus status, Pointer p) {
		// Has the FScannerPreview signature so this::record can serve as the callback; returning
		// the status unchanged lets the capture go on as the module decides.
		previews.add(status);
		return status;
	}

	/** The scanner is closed: it opens. */
	private void assertScannerClosed() {
		FingerprintScanner scanner = FingerprintScanner.getInstance();
		// While the scanner were still held open this would give DEVICE_REOPEN; closing again
		// leaves it as found.
		assertEquals(FingerprintScanner.RESULT_OK, scanner.open());
		scanner.close();
	}

	@Test
	public void givesTheModule() {
		NModule module = NDMPelnofen.moduleOf();
		// The version joins major, minor, build and revision with dots; moduleOf returns the same
		// module each time.
		assertEquals("NDMPelnofen", module.getName());
		assertEquals("12.3.1.0", module.getVersion());
		assertEquals("2017-2022", module.getCopyrightYears());
		assertEquals("Pelnofen", module.getPluginName());
		assertEquals("Fingerprint Scanner", module.getComponentCategory());
		assertEquals(EnumSet.of(NDeviceType.FINGER_SCANNER), ndm.getSupportedDeviceTypes());
		assertSame(module, NDMPelnofen.moduleOf());
	}

	@Test
	public void plugsOneScannerAndTellsWhoItIs() {
		// Without an application context plug throws NullPointerException; setUp then restores it.
		NCore.setContext(null);
		assertThrows(NullPointerException.class, () -> ndm.plug(null));
		setUp();

		Pointer device = plug();
		assertScannerClosed();
		// The id joins the make with the serial from pelnofen.serial.
		assertEquals("Pelnofen 2024", ndm.getDeviceId(device));
		assertEquals("Pelnofen", ndm.getDeviceDisplayName(device));
		assertEquals("Pelnofen", ndm.getDeviceMake(device));
		assertEquals(EnumSet.of(NDeviceType.FINGER_SCANNER), ndm.getDeviceType(device));
		assertEquals(EnumSet.of(NBiometricType.FINGER), ndm.getBiometricDeviceBiometricType(device));
		assertArrayEquals(new NFImpressionType[] { NFImpressionType.LIVE_SCAN_PLAIN },
				ndm.getFScannerSupportedImpressionTypes(device));
	}

	@Test
	public void capturesUntilAFrameIsGoodEnough() throws IOException {
		Frames.write(sensor.getRoot(), "1.pgm", Frames.BLANK);
		Frames.write(sensor.getRoot(), "2.pgm", Frames.FAINT);
		byte[] ridges = Frames.write(sensor.getRoot(), "3.pgm", Frames.RIDGES);
		Pointer device = plug();

		// BLANK and FAINT are shown as OBJECT_NOT_FOUND, which is not final, so the capture goes
		// on to RIDGES and ends with OK and a 500 dpi image of its exact pixels.
		assertEquals(NBiometricStatus.OK, capture(device, true, this::record));
		assertEquals(List.of(NBiometricStatus.OBJECT_NOT_FOUND, NBiometricStatus.OBJECT_NOT_FOUND,
				NBiometricStatus.OK), previews);
		NImage image = images[0];
		assertEquals(Frames.WIDTH, image.getWidth());
		assertEquals(Frames.HEIGHT, image.getHeight());
		assertEquals(500, image.getHorzResolution(), 0);
		assertEquals(500, image.getVertResolution(), 0);
		assertEquals(ByteBuffer.wrap(ridges), image.getPixels());
		assertScannerClosed();
	}

	@Test
	public void endsACaptureOnErrorsAndTheHostsTimeout() throws IOException {
		File bad = new File(sensor.getRoot(), "1.pgm");
		Files.write(bad.toPath(), "no image".getBytes());
		Pointer device = plug();

		// A capture that is not automatic is refused outright.
		assertThrows(UnsupportedOperationException.class, () -> capture(device, false, this::record));
		// An undecodable frame ends the capture with the scanner's message and DECODE_ERROR, and
		// the same exception becomes the host's last error.
		ExternalException e = assertThrows(ExternalException.class, () -> capture(device, true, this::record));
		assertEquals("Decoding error", e.getMessage());
		assertEquals(FingerprintScanner.DECODE_ERROR, e.getCode());
		assertSame(e, NError.getLast());
		assertNull(images[0]);
		assertScannerClosed();

		assertTrue(bad.delete());
		// With no frames left, the callback's TIMEOUT ends the capture and becomes its result.
		assertEquals(NBiometricStatus.TIMEOUT, capture(device, true, (d, info, image, status, p) -> NBiometricStatus.TIMEOUT));
		assertNull(images[0]);
		assertScannerClosed();
	}

	@Test
	public void cancelsACaptureFromAnotherThread() throws InterruptedException {
		Pointer device = plug();
		// The canceller waits for the first preview so the cancel comes while the capture runs.
		CountDownLatch running = new CountDownLatch(1);
		Thread canceller = new Thread(() -> {
			try {
				running.await();
			} catch (InterruptedException e) {
				return;
			}
			ndm.cancelBiometricDevice(device, pParam);
		});
		canceller.start();

		assertEquals(NBiometricStatus.CANCELED, capture(device, true, (d, info, image, status, p) -> {
			running.countDown();
			return status;
		}));
		canceller.join();
		assertNull(images[0]);
	}

	@Test
	public void refusesASecondCaptureAndKeepsTheDeviceWhileOneRuns() {
		Pointer device = plug();
		NDMDevice running = ndm.getDevices().get(0);
		List<String> refusals = new ArrayList<String>();

		NDMInterfaceV1.FScannerPreview timeout = (d, info, image, status, p) -> NBiometricStatus.TIMEOUT;
		assertEquals(NBiometricStatus.TIMEOUT, capture(device, true, (d, info, image, status, p) -> {
			// Inside a running capture a second one on the same device is refused, and plugging
			// again keeps the same NDMDevice instead of replacing it.
			refusals.add(assertThrows(IllegalStateException.class, () -> capture(device, true, timeout)).getMessage());
			ndm.plug(null);
			return NBiometricStatus.TIMEOUT;
		}));
		assertEquals(List.of("Scanner is already capturing"), refusals);
		assertEquals(List.of(running), ndm.getDevices());
	}

	@Test
	public void unplugsAndPlugsAgain() {
		// After unplug the list is empty and the scanner closed; plugging again makes a new
		// NDMDevice that equals the first and is the only one listed.
		System.setProperty("pelnofen.serial", "PF2A0001");
		plug();
		NDMDevice first = ndm.getDevices().get(0);
		ndm.unplug();
		assertTrue(ndm.getDevices().isEmpty());
		assertScannerClosed();

		plug();
		assertNotSame(first, ndm.getDevices().get(0));
		assertEquals(first, ndm.getDevices().get(0));
		assertEquals(Set.of(first), Set.copyOf(ndm.getDevices()));
	}
}
