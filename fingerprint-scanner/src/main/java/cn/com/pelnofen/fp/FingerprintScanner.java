package cn.com.pelnofen.fp;

import android.content.Context;

import cn.com.pelnofen.util.Result;

/**
 * The class of Fingerprint scanner
 * 
 * */
public class FingerprintScanner {

    static {
        /* load jni libs */
        System.loadLibrary("xml2");
        // The libraries load one at a time in this order, so each can rely on those loaded above
        // it. Keep a library above any library that needs it. If any load fails, the class fails
        // to initialize, and later uses of FingerprintScanner fail too.
        System.loadLibrary("usb-1.0");

        System.loadLibrary("ftrScanAPI");
        System.loadLibrary("AraBMApiFpAlgorithm");

        System.loadLibrary("AraBione");
        System.loadLibrary("AraBMApiDev");

        System.loadLibrary("WSQ_library_android");
        System.loadLibrary("AraBMApiFp");
    }

    /**
     * Status codes used by the native methods. 0 is the only success value. General device,
     * permission and parameter errors fall between -1000 and -1013. The finger-specific outcomes
     * below use the -2000 range.
     */
    public static final int RESULT_OK = 0;
    public static final int RESULT_FAIL = -1000;
    public static final int WRONG_CONNECTION = -1001;
    public static final int DEVICE_BUSY = -1002;
    public static final int DEVICE_NOT_OPEN = -1003;
    public static final int TIMEOUT = -1004;
    public static final int NO_PERMISSION = -1005;
    public static final int WRONG_PARAMETER = -1006;
    public static final int DECODE_ERROR = -1007;
    public static final int INIT_FAIL = -1008;
    public static final int UNKNOWN_ERROR = -1009;
    public static final int NOT_SUPPORT = -1010;
    public static final int NOT_ENOUGH_MEMORY = -1011;
    public static final int DEVICE_NOT_FOUND = -1012;
    public static final int DEVICE_REOPEN = -1013;
    /**
     * -2005 is the "No finger" code that the on-chip methods document.
     */
    public static final int NO_FINGER = -2005;
    public static final int FAKE_FINGER = -2009;

    /**
     * Levels for setLfdLevel and for the lfd argument of captureAndGetFeature, from 0 (off) up to
     * 5. The public capture wrappers pass 0, which is LFD_LEVEL_OFF.
     */
    public static final int LFD_LEVEL_OFF = 0;
    public static final int LFD_LEVEL_EXTRA_LOW = 1;
    public static final int LFD_LEVEL_LOW = 2;
    public static final int LFD_LEVEL_MEDIUM = 3;
    public static final int LFD_LEVEL_HIGH = 4;
    public static final int LFD_LEVEL_ULTRA_HIGH = 5;

    /**
     * The Pelnofen feature data format
     * */
    private static final int FEATURE_FORMAT_NEMT = 0;

    /**
     * The Bioniosoft feature data format
     * */
    private static final int FEATURE_FORMAT_BIONE = 1;

    /**
     * The ISO feature data format
     * */
    private static final int FEATURE_FORMAT_ISO = 2;

    /**
     * The ID card feature data format
     * */
    private static final int FEATURE_FORMAT_IDCARD = 3;

    /**
     * The ANSI feature data format
     * */
    private static final int FEATURE_FORMAT_ANSI = 4;

    /**
     * The Pelnofen NEMT fail feature data format
     * */
    private static final int FEATURE_FORMAT_NEMT_FAIL = 5;

    private static final int FEATURE_FORMAT_EM03 = 6;

    private static final int FEATURE_FORMAT_FMC = 7;

    private static final int FEATURE_FORMAT_AUF = 8;

    /**
     * Shared instance created by getInstance. It is protected, so subclasses and classes in this
     * package can replace it.
     */
    protected static FingerprintScanner scanner = null;

    /**
     * Native settings load once per constructed instance. A reused instance never reloads them,
     * even when a different Context is given.
     */
    protected FingerprintScanner(Context context) {
        loadSettings(context);
    }

    /**
     * Returns an instance of FingerprintScanner class
     * 
     * @param context
     *            <b>Android Context</b>
     * @return FingerprintScanner instance
     * */
    public static FingerprintScanner getInstance(Context context) {
        // Once an instance exists, the context argument is ignored.
        if (scanner != null) {
            return scanner;
        }
        return scanner = new FingerprintScanner(context);
    }

    /**
     * Returns an instance of FingerprintScanner class
     * 
     * @return FingerprintScanner instance
     * */
    public static FingerprintScanner getInstance() {
        // Passes a null context. If no instance exists yet, loadSettings receives that null.
        return getInstance(null);
    }

    private native void loadSettings(Context context);

    /**
     * Enable the scanner device.
     * 
     * Turn on an USB power switch.
     * 
     * @return 0: success, other: fail. See the ErrorCode class description for
     *         the details.
     * 
     * @see ErrorCode
     * 
     * */
    public native int powerOn();

    /**
     * Disable the scanner device.
     * 
     * Turn off an USB power switch.
     * 
     * @return 0: success, other: fail. See the ErrorCode class description for
     *         the details.
     * 
     * @see ErrorCode
     * 
     * */
    public native int powerOff();

    /**
     * Open the scanner device.
     * 
     * @return 0: success, other: fail. See the ErrorCode class description for
     *         the details.
     * 
     * @see ErrorCode
     * */
    public native int open();

    /**
     * Close the scanner device.
     * 
     * @return 0: success, other: fail. See the ErrorCode class description for
     *         the details.
     * 
     * @see ErrorCode
     * 
     * */
    public native int close();

    /**
     * Get the driver version.
     * @return Result object, See the ErrorCode class description for the result
     *         error code; success case, refer to the below: The version of
     *         driver is stored in Result.extra, in string format.
     * */
    public native Result getDriverVersion();

    /**
     * Get the firmware version of connected fingerprint scanner.
     * @return Result object, See the ErrorCode class description for the result
     *         error code; success case, refer to the below: The version of
     *         firmware is stored in Result.extra, in string format.
     * */
    public native Result getFirmwareVersion();

    /**
     * Get the serial number of connected fingerprint scanner.
     * @return Result object, See the ErrorCode class description for the result
     *         error code, success case, refer to the below: The serial number
     *         of scanner is stored in Result.extra, in string format.
     * */
    public native Result getSN();

    /**
     * Get the sensor name of connected fingerprint scanner.
     * @return Result object, See the ErrorCode class description for the result
     *         error code; success case, refer to the below: The sensor name of
     *         scanner is stored in Result.extra, in string format.
     * */
    public native Result getSensorName();

    /**
     * Capture one fingerprint image.
     * 
     * @return Result object, See the ErrorCode class description for the result
     *         error code;
     *         success case, refer to the below:
     *         Result.extra[0]: image width
     *         Result.extra[1]: image height
     *         Result.extra[2]: image dpi
     *         Result.data: image bytes data in BMP format
     * */
    public native Result capture();

    /**
     * Extracts the Bione format with the lfd argument at LFD_LEVEL_OFF, so this capture runs with
     * LFD off whatever level is chosen by setLfdLevel.
     */
    public Result captureAndGetFeature() {
        return captureAndGetFeature(FEATURE_FORMAT_BIONE, LFD_LEVEL_OFF);
    }

    /**
     * Same as captureAndGetFeature, but asks for the ISO format, also with the lfd argument at
     * LFD_LEVEL_OFF.
     */
    public Result captureAndGetISOFeature() {
        return captureAndGetFeature(FEATURE_FORMAT_ISO, LFD_LEVEL_OFF);
    }

    /**
     * format takes one of the FEATURE_FORMAT_* values and lfd one of the LFD_LEVEL_* values.
     * Callers outside this class reach it only through the two wrappers above.
     */
    private native Result captureAndGetFeature(int format, int lfd);

    
    /**
     * Enroll a fingerprint and store it into the fingerprint chip.
     * 
     * @param userID
     *            , user id
     * @param fingerIndex
     *            , finger index, 1 ~ 10
     * @param fid
     *            , management data accessories
     * @return 0: success, -2005: No finger, other: fail. See the ErrorCode
     *         class description for the details.
     * 
     * @see ErrorCode
     * */
    public native int enrollOnChip(int userID, int fingerIndex, int fid);
    
    /**
     * Verify a fingerprint against the stored template.
     * 
     * @param userID
     *            , user id
     * @param fingerIndex
     *            , finger index, 1 ~ 10
     * @return <b>Result class instance</b>: Error code: 0: success, -2005: No
     *         finger, other: fail. See the ErrorCode class description for the
     *         details; In case of success, refer to the below:
     *         Result.extra[0]: score, 0: not match, other: matched
     *         Result.extra[1]: FID
     * @see ErrorCode
     * */
    public native Result verifyOnChip(int userID, int fingerIndex);
    
    /**
     * Scan a fingerprint then compare it against the stored template.
     * 
     * 
     * @param fingerIndex
     *            , finger index, 1 ~ 10
     * @return <p>
     *         <b>Result class instance</b>
     *         </p>
     *         Error code: 0: success, -2005: No finger, other: fail. See the
     *         ErrorCode class description for the details;
     *         In case of success, refer to the below:
     *         Result.extra[0]: user id
     *         Result.extra[1]: FID
     * 
     * @see ErrorCode
     * */
    public native Result identifyOnChip(int fingerIndex);
    
    /**
     * Clear all enrolled fingerprint templates from the fingerprint chip.
     * 
     * @return 0: success, other: fail. See the ErrorCode class description for
     *         the details.
     * 
     * @see ErrorCode
     * */
    public native int clearDatabaseOfChip();
    
    /**
     * Delete an enrolled fingerprint template from the fingerprint chip.
     * 
     * @param fid
     *            , 0 ~ 499
     * @return 0: success, other: fail. See the ErrorCode class description for
     *         the details.
     * 
     * @see ErrorCode
     * */
    public native int deleteTemplateFromChip(int fid);
    
    /**
     * Get the capacity of the fingerprint chip.
     * 
     * @return the capacity of the fingerprint chip
     * */
    public native int getCapacityOfChip();    

    /**
     * Get the count of enrolled fingerprint templates from the fingerprint chip.
     * 
     * @return the registration count of the fingerprint chip
     * */
    public native int getEnrolledCountOnChip();

    /**
     * Get the list of enrolled fingerprint templates from the fingerprint chip.
     * 
     * @return Result object, See the ErrorCode class description for the result
     *         error code, In case of success, refer to the below:
     *         Result.extra: the registration list of the fingerprint chip
     * */
    public native Result getEnrolledListFromChip();
    /**
     * @fid, fid, 0 ~ 499
     * @fIndex 0 ~ 9
     * */

    private native Result getFeatureFromChip(int format, int fid, int fIndex);

    /**
     * Get the enrolled fingerprint template from the fingerprint chip.
     * 
     */
    public Result getFeatureFromChip(int fid, int fIndex) {
        // Always reads the template in the Bione format. fid is documented as 0 to 499 and fIndex
        // as 0 to 9.
        return getFeatureFromChip(FEATURE_FORMAT_BIONE, fid, fIndex);
    }

    /**
     * Download the enrolled fingerprint templates from server and store them
     * into the fingerprint device.
     * 
     * @param feature1
     *            , Pelnofen-specific feature input array
     * @param feature2
     *            , ANSI/ISO feature input array
     * @param feature3
     *            , reserved, EM03 feature input array
     * @return 0: success, other: fail. See the ErrorCode class description for
     *         the details.
     * 
     * @see ErrorCode
     * */
    private native int downloadTemplateAndStoreOnChip(int format, int fid, byte[] feature1,
            byte[] feature2, byte[] feature3);

    public int downloadTemplateAndStoreOnChip(int fid, byte[] feature1, byte[] feature2, byte[] feature3) {
        // Always stores the template in the Bione format. The three arrays are passed on
        // unchanged, in the same order.
        return downloadTemplateAndStoreOnChip(FEATURE_FORMAT_BIONE, fid, feature1, feature2, feature3);
    }

    /**
     * Extract a fingerprint template from raw image data in BMP format.
     * 
     * @param raw
     *            , fingerprint image data in BMP format, at least 130*130
     * @return Result object, See the ErrorCode class description for the result
     *         error code; success case, refer to the below: The feature of
     *         scanner is stored in Result.data, in bytes format.
     * 
     * @see FingerprintImage class
     * */
    private native Result extractFeatureOnChip(int format, byte[] raw, int width, int height, int dpi);

    private Result extractFeatureOnChip(int format, FingerprintImage fingerImage) {
        // The image fields are read in Java, so a null fingerImage throws NullPointerException
        // before the native call.
        return extractFeatureOnChip(format, fingerImage.raw, fingerImage.width, fingerImage.height, fingerImage.dpi);
    }

    public Result extractFeatureOnChip(FingerprintImage fingerImage) {
        // Passes width, height and dpi straight from the image. The raw data is documented as BMP
        // of at least 130 by 130. A null fingerImage throws NullPointerException here.
        return extractFeatureOnChip(FEATURE_FORMAT_BIONE, fingerImage.raw,
                fingerImage.width, fingerImage.height, fingerImage.dpi);
    }

    /**
     * Same as extractFeatureOnChip, but asks for the ISO format.
     */
    public Result extractISOFeatureOnChip(FingerprintImage fingerImage) {
        return extractFeatureOnChip(FEATURE_FORMAT_ISO, fingerImage.raw,
                fingerImage.width, fingerImage.height, fingerImage.dpi);
    }

    /**
     * Prepares the scanner to acquire a finger
     * */
    public native int prepare();

    /**
     * Releases a captured finger
     * */
    public native int finish();

    /**
     * Checks whether there is a finger on the scanner
     * */
    public native Result hasFinger();

    /**
     * Sets the LFD level
     * */
    public native int setLfdLevel(int level);

}
