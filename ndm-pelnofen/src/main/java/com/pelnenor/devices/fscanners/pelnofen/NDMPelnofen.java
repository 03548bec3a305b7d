/*
 * Adapts the Pelnofen FingerprintScanner SDK to the device-manager module framework as a single
 * module exposing one finger scanner. plugInternal checks the Android context and API level, then
 * triggers updateDeviceListInternal. That method builds one NDMPelnofenDevice, which powers the
 * scanner on just long enough to read its serial number. captureFScanner powers on, calls prepare,
 * and loops capture, quality check and preview until the preview callback returns a final status;
 * then it calls finish, closes and powers off. Every nonzero SDK code goes through setError, which
 * records and throws it. Module-wide flags (isCapturing, mIsCaptured, mPelnofenInitialized) are
 * shared between device building and capture.
 */
package com.pelnenor.devices.fscanners.pelnofen;

import android.os.Build;

import cn.com.pelnofen.fp.Bione;
import cn.com.pelnofen.fp.FingerprintImage;
import cn.com.pelnofen.fp.FingerprintScanner;
import cn.com.pelnofen.util.Result;

import com.pelnenor.biometrics.NBiometricStatus;
import com.pelnenor.biometrics.NBiometricType;
import com.pelnenor.biometrics.NFAttributes;
import com.pelnenor.biometrics.NFImpressionType;
import com.pelnenor.biometrics.NFPosition;
import com.pelnenor.devices.NDeviceType;
import com.pelnenor.devices.impl.NDMDevice;
import com.pelnenor.devices.impl.NDMInterfaceV1;
import com.pelnenor.devices.impl.NDMModuleV1Impl;
import com.pelnenor.images.NImage;
import com.pelnenor.images.NPixelFormat;
import com.pelnenor.lang.ExternalException;
import com.pelnenor.lang.NCore;
import com.pelnenor.lang.NError;
import com.pelnenor.lang.NModule;
import com.pelnenor.lang.NObject;
import com.sun.jna.Pointer;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.EnumSet;
import java.util.List;

/**
 * Single module instance, created by moduleOf, exposing at most one Pelnofen scanner.
 */
public final class NDMPelnofen extends NDMModuleV1Impl {

		private static final boolean DEBUG = false;
		/**
		 * Wraps one FingerprintScanner. It tracks power state so that power-on and open, and close
		 * and power-off, happen only as pairs, and it takes its identity from the scanner's serial
		 * number.
		 */
		private final class NDMPelnofenDevice extends NDMDevice {

			/*
			 * Constants
			 */
			private static final String TAG = "NDMPelnofenDevice";
			/**
			 * Fixed resolution stamped on every image this module produces, both the blank
			 * placeholder and captured frames; it is not read from the scanner.
			 */
			private static final int HORIZONTAL_RESOLUTION = 500;
			private static final int VERTICAL_RESOLUTION = 500;

			/**
			 * Set by cancel on another thread and read at the top of each capture-loop iteration,
			 * hence volatile.
			 */
			private volatile boolean cancelCapturing;
			private volatile boolean isCapturing;
			/**
			 * Lock held by captureFScanner for the whole capture. cancel also synchronizes on it,
			 * so cancel blocks until the capture ends before clearing its flag.
			 */
			private Object captureEvent;
			
			private final String mDeviceId;
			private FingerprintScanner mScanner;
			private final int mHorzResolution = HORIZONTAL_RESOLUTION;
			private final int mVertResolution = VERTICAL_RESOLUTION;
			/**
			 * Parameter of the capture in progress; cancel acts only when given this same pointer.
			 */
			private Pointer pCaptureParam;
			/**
			 * Starts true so the first powerOnAndOpen goes through, and each later call needs a
			 * closeAndPowerOff in between.
			 */
			private boolean powerOffWasCalled = true;

			/**
			 * Powers on only to read the serial number; the finally block powers off even if getSN
			 * throws. A null payload yields an empty id. If powering on throws, no device is
			 * built.
			 */
			private NDMPelnofenDevice(FingerprintScanner scanner) {
				mScanner = scanner;
				powerOnAndOpen();
				try {
					Result result = mScanner.getSN();
					mDeviceId = result.data != null ? result.data.toString() : "";
				} finally {
					closeAndPowerOff();
				}
				captureEvent = new Object();
				mPelnofenInitialized = true;
			}
			
			private void powerOnAndOpen() {
				synchronized(this) {
					// The flag is cleared before powerOn. If powerOn or open then throws, the flag
					// stays false, so a later closeAndPowerOff still runs close and powerOff.
					if(mScanner != null && powerOffWasCalled) {
						powerOffWasCalled = false;
						int result = mScanner.powerOn();
						setError(result);
						result = mScanner.open();
						setError(result);
					}
				}
			}
			
			private void closeAndPowerOff() {
				synchronized(this) {
					if(mScanner != null && !powerOffWasCalled) {
						int result = mScanner.close();
						setError(result);
						// A failing close throws before this line, leaving the flag false. A
						// failing powerOff throws after it, leaving the flag true.
						powerOffWasCalled = true;
						
						result = mScanner.powerOff();
						setError(result);
					}
				}
			}

			private void prepare() {
				if(mScanner != null) {
					int result = mScanner.prepare();
					setError(result);
				}
			}
			
			private void finish() {
				if(mScanner != null) {
					int result = mScanner.finish();
					setError(result);
				}
			}

			private Result capture() {
				if(mScanner != null) {
					return mScanner.capture();
				}
				return null;
			}

			@Override
			public int hashCode() {
				// An empty id gives 31*1 = 31; otherwise the result is 31 + mDeviceId.hashCode(),
				// consistent with equals comparing ids.
				final int prime = 31;
				int result = 1;
				if (!mDeviceId.isEmpty())
				    result = prime * result + mDeviceId.hashCode();
				else
					result = prime * result;
				return result;
			}

			@Override
			public boolean equals(Object obj) {
				if (this == obj)
					return true;
				if (obj == null)
					return false;
				if (getClass() != obj.getClass())
					return false;
				NDMPelnofenDevice other = (NDMPelnofenDevice) obj;
				// Devices compare by serial number alone, so two devices with empty ids are equal.
				if (!mDeviceId.equals(other.mDeviceId))
					return false;
				return true;
			}
			
			public void setScanner(FingerprintScanner scanner) {
				mScanner = scanner;
			}
			
			public String getDeviceId() {
				return mDeviceId;
			}

			public int getHorzResolution() {
				return mHorzResolution;
			}

			public int getVertResolution() {
				return mVertResolution;
			}
		}

		private static final String TAG = NDMPelnofen.class.getSimpleName();
		
		private static final String MODULE_NAME = "NDMPelnofen";
		private static final String MODULE_COPYRIGHT_YEARS = "2017-2022";
		private static final int COMPONENT_VERSION_MAJOR = 12;
		private static final int COMPONENT_VERSION_MINOR = 3;
		private static final int MODULE_VERSION_BUILD = 1;
		private static final int MODULE_VERSION_REVISION = 0;
		
		private static final String PLUGIN_NAME = "Pelnofen";
		private static final String PLUGIN_COMPONENT_CATEGORY = "Fingerprint Scanner";
		
		private static final String NDM_PELNOFEN_MAKE = "Pelnofen";
		
		/**
		 * A frame is accepted only when its quality is strictly above 60; a frame scoring exactly
		 * 60 keeps the loop going.
		 */
		private static final int QUALITY_LIMIT = 60;
		private static NDMPelnofen instance;
		private volatile NBiometricStatus status;
	    /**
	     * Module-wide capture flag. It rejects a second captureFScanner and makes
	     * updateDeviceListInternal return the existing devices rather than rebuild.
	     */
	    private volatile boolean isCapturing = false;
	    
	    /**
	     * Raw bytes and size of the last frame wrapped into the preview image.
	     */
	    private byte[] mRawImage;
	    private int mImageWidth;
	    private int mImageHeight;
	    
	    /**
	     * Lazily creates the single module instance under the class lock, so concurrent first
	     * calls share one NDMPelnofen.
	     */
	    public static synchronized NModule moduleOf() {
			if (instance == null) {
				instance = new NDMPelnofen();
			}
			return instance.getModule();
		}
	    
		/**
		 * Set when a frame passes the quality limit and cleared in the same loop iteration, where
		 * it turns the status into OK.
		 */
		private boolean mIsCaptured = false;
		private FingerprintImage mFingerprintImage;
		/**
		 * Cleared by plug and unplug, and set once a device is built; while true,
		 * updateDeviceListInternal reuses getDevices.
		 */
		private boolean mPelnofenInitialized = false;
	    	    
		private NDMPelnofen() {
		}
		
	/*
		 * Error messages
		 */
		private void setError(int errCode) throws ExternalException {
			
			// Any nonzero code is stored as the last error and thrown as ExternalException with
			// its text; RESULT_OK returns silently.
			if(errCode != FingerprintScanner.RESULT_OK) {
				ExternalException e = new ExternalException(errCode, getErrorMessage(errCode));
				NError.setLast(e);
				throw e;
			}
		}

		private String getErrorMessage(int errorCode) {
			
			// Maps SDK and algorithm error codes to text; the earliest matching branch wins.
			String msg = "";
						
			if(errorCode == FingerprintScanner.RESULT_OK) {
				msg = "Operation success";
			} else if(errorCode == FingerprintScanner.RESULT_FAIL) {
				msg = "Operation failure";
			} else if(errorCode == FingerprintScanner.WRONG_CONNECTION) {
				msg = "Device connect error";
			} else if(errorCode == FingerprintScanner.DEVICE_BUSY) {
				msg = "Device busy";
			} else if(errorCode == FingerprintScanner.DEVICE_NOT_OPEN) {
				msg = "Device not open";
			} else if(errorCode == FingerprintScanner.TIMEOUT) {
				msg = "Timeout";
			} else if(errorCode == FingerprintScanner.NO_PERMISSION) {
				msg = "Unauthorised or null";
			} else if(errorCode == FingerprintScanner.WRONG_PARAMETER) {
				msg = "Parameter error";
			} else if(errorCode == FingerprintScanner.DECODE_ERROR) {
				msg = "Decoding error";
			} else if(errorCode == FingerprintScanner.INIT_FAIL) {
				msg = "Initialization error";
			} else if(errorCode == FingerprintScanner.UNKNOWN_ERROR) {
				msg = "Unknown error";
			} else if(errorCode == FingerprintScanner.NOT_SUPPORT) {
				msg = "Unsupport";
			} else if(errorCode == FingerprintScanner.NOT_ENOUGH_MEMORY) {
				msg = "Memory is not enough";
			} else if(errorCode == FingerprintScanner.DEVICE_NOT_FOUND) {
				msg = "Device not found";
			} else if(errorCode == FingerprintScanner.DEVICE_REOPEN) {
				msg = "Device reopen";
			} else if(errorCode == FingerprintScanner.NO_FINGER) {
				msg = "No finger";
			// Algorithm (Bione) error codes
			} else if(errorCode == 0) {
				msg = "Algorithm operation success";
			} else if(errorCode == -2000) {
				msg = "Algorithm initialization failure";
			} else if(errorCode == -2001) {
				msg = "Wrong feature format";
			} else if(errorCode == -2002) {
				msg = "Bad image quality";
			} else if(errorCode == -2003) {
				msg = "Not the same fingerprint";
			} else if(errorCode == -2004) {
				msg = "1:1 verify score is low or three fingerprint are not matched when making tempate";
			} else if(errorCode == FingerprintScanner.NO_FINGER) {
				msg = "No finger when inputting image";
			} else if(errorCode == -2006) {
				msg = "No match result in 1:N identify";
			} else if(errorCode == -2007) {
				msg = "Specified ID crossing line (<0 or >= max capacity of database)";
			} else if(errorCode == -2010) {
				msg = "Can't find algorithm database";
			} else if(errorCode == -2011) {
				msg = "Algorithm database is not initialized";
			} else if(errorCode == -2012) {
				msg = "Algorithm database is initialized again";
			} else if(errorCode == -2013) {
				msg = "Specified ID is enrolled";
			} else if(errorCode == -2014) {
				msg = "Specified ID is not enrolled";
			} else {
				// Codes not listed get a generic text, e.g. -3000 gives "Unknown Pelnofen API error
				// occurred: Error code is -3000".
				msg = String.format("Unknown Pelnofen API error occurred: Error code is %d", errorCode);
			}
			
			return msg;
		}
		
		/**
		 * No effect unless a capture is running with this exact pParam. The flag makes the loop
		 * report CANCELED, and the synchronized block waits for the capture to release the lock
		 * before resetting the flag.
		 */
		private void cancel(NDMPelnofenDevice device, Pointer pParam) {
			if (device.isCapturing) {
				if (pParam.equals(device.pCaptureParam)) {
					device.cancelCapturing = true;
					
					synchronized(device.captureEvent) {
						device.cancelCapturing	= false;
					}
				}
			}
		}
		
		private void finishCapture(NDMPelnofenDevice device) {
			if (device == null)
				throw new NullPointerException("device");

			// Clears both the device and module capture flags before powering off, so a new
			// capture or device refresh is possible afterwards.
			device.isCapturing = isCapturing = false;
			device.closeAndPowerOff();
		}
		
		@Override
		protected void free(NDMDevice value) {
			if (value == null)
				throw new NullPointerException("value");

			// Cancels any running capture first, so power-off happens after it ends. Detaching the
			// scanner then makes later power calls do nothing, and the Bione.exit code is checked
			// like any SDK call.
			NDMPelnofenDevice device = (NDMPelnofenDevice) value;
			cancel(device, device.pCaptureParam);
			device.closeAndPowerOff();
			device.setScanner(null);
			int result = Bione.exit();
			setError(result);
		}

		/**
		 * Clearing mPelnofenInitialized lets updateDeviceList build the device again.
		 */
		@Override
		protected void plugInternal(String directory) {
			// The scanner instance is created from NCore's Android context, so plugging fails
			// without one.
			if (NCore.getContext() == null) // no Android Context to retrieve fingerprint device
				throw new NullPointerException("Android context is not set. Use NCore.setContext()");
			if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT)
				throw new UnsupportedOperationException("Android API Level is lower than minimum required API 19");

			
			// Forces updateDeviceList to build the device again on this plug.
			mPelnofenInitialized = false;
			updateDeviceList();
		}

		@Override
		protected void unplugInternal() {
			mPelnofenInitialized = false;
		}

		@Override
		protected String getModuleName() {
			return MODULE_NAME;
		}

		@Override
		protected String getModuleCopyrightYears() {
			return MODULE_COPYRIGHT_YEARS;
		}

		@Override
		protected int getComponentVersionMajor() {
			return COMPONENT_VERSION_MAJOR;
		}

		@Override
		protected int getComponentVersionMinor() {
			return COMPONENT_VERSION_MINOR;
		}

		@Override
		protected int getModuleVersionBuild() {
			return MODULE_VERSION_BUILD;
		}

		@Override
		protected int getModuleVersionRevision() {
			return MODULE_VERSION_REVISION;
		}

		@Override
		protected String getPluginComponentCategory() {
			return PLUGIN_COMPONENT_CATEGORY;
		}

		@Override
		protected String getPluginName() {
			return PLUGIN_NAME;
		}

		@Override
		public EnumSet<NDeviceType> getSupportedDeviceTypes() {
			return EnumSet.of(NDeviceType.FINGER_SCANNER);
		}

		@Override
		public List<NDMDevice> updateDeviceListInternal() {
			FingerprintScanner scanner = null;
			List<NDMDevice> deviceList = new ArrayList<NDMDevice>();
			
			// Builds a device only when idle and not yet initialized. A Throwable from the SDK
			// singleton is recorded rather than thrown, leaving the list empty.
			if(!isCapturing && !mPelnofenInitialized) {
				try {
					scanner = FingerprintScanner.getInstance(NCore.getContext());
				} catch (Throwable th) {
					mPelnofenInitialized = false;
					NError.setLast(th);
				}
				
				// The NDMPelnofenDevice constructor also sets mPelnofenInitialized.
				if (scanner != null && !mPelnofenInitialized) {
					deviceList.add(new NDMPelnofenDevice(scanner));
					mPelnofenInitialized = true;
				}
			} else {
				deviceList = getDevices();
			}

			return deviceList;
		}

		@Override
		public EnumSet<NDeviceType> getDeviceType(Pointer pDevice) {
			return EnumSet.of(NDeviceType.FINGER_SCANNER);
		}
		
		@Override
		public String getDeviceId(Pointer pDevice) {
			NDMPelnofenDevice device = NDMDevice.fromHandle(pDevice, NDMPelnofenDevice.class);

			// e.g. serial "12345" gives "Pelnofen 12345".
			return String.format("%s %s", PLUGIN_NAME, device.getDeviceId());
		}

		@Override
		public String getDeviceDisplayName(Pointer pDevice) {
			return PLUGIN_NAME;
		}

		@Override
		public String getDeviceMake(Pointer pDevice) {
			return NDM_PELNOFEN_MAKE;
		}

		@Override
		public void cancelBiometricDevice(Pointer pDevice, Pointer pParam) {
			NDMPelnofenDevice device = NDMDevice.fromHandle(pDevice, NDMPelnofenDevice.class);
			// Cancellation is matched by pParam inside cancel, so a stale parameter is ignored.
			cancel(device, pParam);
		}

		@Override
		public EnumSet<NBiometricType> getBiometricDeviceBiometricType(Pointer pDevice) {
			return EnumSet.of(NBiometricType.FINGER);
		}

		@Override
		public NFImpressionType[] getFScannerSupportedImpressionTypes(Pointer pDevice) {
			return new NFImpressionType[] { NFImpressionType.LIVE_SCAN_PLAIN };
		}

		@Override
	    public NBiometricStatus captureFScanner(Pointer pDevice, NObject captureInfo, NFImpressionType impressionType,
	    		NFPosition position, NFPosition[] arMissingPositions, boolean automatic, int timeoutMilliseconds,
	    		NFAttributes[] arCapturedData, NImage[] arImages, int imagesLength,
	    		NDMInterfaceV1.FScannerPreview scannerPreview, Pointer pParam) {
	    	
	    	NDMPelnofenDevice device = NDMDevice.fromHandle(pDevice, NDMPelnofenDevice.class);
	    	NImage requestedImage = null;
	    	
	    	if(!automatic) {
	    		throw new UnsupportedOperationException("Module does not support non-automatic capturing");
	    	}
	    	
	    	// Checked before taking the device lock, so a second caller fails at once instead of
	    	// waiting.
	    	if(isCapturing) {
	    		throw new IllegalStateException("Scanner is already capturing");
	    	}
	    	
	    	// Holding this lock for the whole capture is what makes cancel wait for it to end.
	    	synchronized(device.captureEvent) {
				try {
					// Reset so the finally block sees a non-OK status if an exception occurs
					// before the loop assigns one.
					status = null;
					device.powerOnAndOpen();
					device.isCapturing = isCapturing = true;
					device.pCaptureParam = pParam;

					captureInfo.setProperty("Fingers.PerformDetection", true);
					
					// Blank white placeholder image shown until a fingerprint is captured
					byte[] fakeRaw = new byte[320 * 480];
					Arrays.fill(fakeRaw, (byte) 0xFF);
					ByteBuffer fakeBuffer = ByteBuffer.wrap(fakeRaw);
					// Stride equals width (320) because GRAYSCALE_8U is one byte per pixel; 0xFF
					// fill makes it white.
					requestedImage = NImage.fromData(NPixelFormat.GRAYSCALE_8U, 320, 480, 0, 320, fakeBuffer);
					requestedImage.setHorzResolution(device.getHorzResolution());
					requestedImage.setVertResolution(device.getVertResolution());
					
					// prepare runs once before the loop; the matching finish is in the finally
					// block.
					device.prepare();
					
					do {
						if (device.cancelCapturing) {
							status = NBiometricStatus.CANCELED;
						} else {
							status = NBiometricStatus.OBJECT_NOT_FOUND;
							
							// A new frame is captured only when none is pending acceptance. A
							// NO_FINGER result is tolerated, and its payload, if null, just skips
							// the image update.
							if (!mIsCaptured) {
								mFingerprintImage = null;
								Result result = device.capture();
								if (result.error != FingerprintScanner.NO_FINGER) {
									// Throw on any error other than a missing finger
									setError(result.error);
								}
								
								mFingerprintImage = (FingerprintImage) result.data;
								
								if (mFingerprintImage != null) {
									
									// Frames below the limit are still shown in preview; only the
									// OK status waits for a good one.
									int qualityLevel = Bione.getFingerprintQuality(mFingerprintImage);  	
									
									if (qualityLevel > QUALITY_LIMIT) {
										mIsCaptured = true;
									}
									mRawImage = mFingerprintImage.raw;
									
									mImageWidth = mFingerprintImage.width;
									mImageHeight = mFingerprintImage.height;

									ByteBuffer buffer = ByteBuffer.wrap(mRawImage);
									requestedImage = NImage.fromData(NPixelFormat.GRAYSCALE_8U, mImageWidth, mImageHeight, 0, mImageWidth, buffer);
									requestedImage.setHorzResolution(device.getHorzResolution());
									requestedImage.setVertResolution(device.getVertResolution());
								}
							}
							
							if (mIsCaptured) {
								mIsCaptured = false;
								status = NBiometricStatus.OK;
							}
							
							// The preview callback may replace the computed status. The loop
							// continues while the returned status is not final.
							status = scannerPreview.preview(device, captureInfo, requestedImage, status, pParam);
						}
					}
					// Repeat until a final status is reached
					while (!status.isFinal());
				} finally {
					try {
						device.finish();
					} finally {
					
						// Only an OK capture hands out the image, with an extra reference on its
						// handle. On any other status, including an exception from capture,
						// arImages[0] becomes null.
						if (status != NBiometricStatus.OK) {
							requestedImage = null;
						} else {
							NObject.ref(requestedImage.getHandle());
						}
						arImages[0] = requestedImage;
					
						// finishCapture runs even if finish throws, so the scanner is always
						// closed and powered off.
						finishCapture(device);
						device.isCapturing = false;
					}
				}
			}
	    	return status;
	    }
		
}
