package cn.com.pelnofen.fp;

import android.content.Context;

import cn.com.pelnofen.util.Result;

/**
 * Entry point to the native scanner driver. Most calls return RESULT_OK or one of the negative
 * codes below; the Result-returning calls carry that code in Result.error.
 */
public class FingerprintScanner {
    public static final int RESULT_OK = 0;                   // Operation success. 操作成功。
    public static final int RESULT_FAIL = -1000;             // Operation failure. 操作失败。
    public static final int WRONG_CONNECTION = -1001;        // Device connect error. 设备连接错误。
    public static final int DEVICE_BUSY = -1002;             // Device busy. 设备忙。
    public static final int DEVICE_NOT_OPEN = -1003;         // Device not open. 未打开设备。
    public static final int TIMEOUT = -1004;                 // Timeout. 超时。
    public static final int NO_PERMISSION = -1005;           // Unauthorised or null. 未授权或权限为空。
    public static final int WRONG_PARAMETER = -1006;         // Parameter error. 参数错误。
    public static final int DECODE_ERROR = -1007;            // Decoding error. 解码错误。
    public static final int INIT_FAIL = -1008;               // Initialization error. 初始化错误。
    public static final int UNKNOWN_ERROR = -1009;           // Unknown error. 未知错误。
    public static final int NOT_SUPPORT = -1010;             // Unsupport. 暂不支持。
    public static final int NOT_ENOUGH_MEMORY = -1011;       // Memory is not enough. 内存不足。
    public static final int DEVICE_NOT_FOUND = -1012;        // Device not found. 未查找到设备。
    public static final int DEVICE_REOPEN = -1013;           // Device reopen. 设备已打开。
    /**
     * Lies in the -2000 algorithm range, unlike the device codes from -1000 to -1013.
     */
    public static final int NO_FINGER = -2005;               // No finger when inputting image. 输入指纹图像时无指纹放入。

    /**
     * Passed as the 'format' argument of the private native methods. The public wrappers fix it
     * to BIONE or ISO, so other formats are reachable only from inside this class.
     */
    private static final int FEATURE_FORMAT_NEMT = 0;        // NEMT格式的指纹特征。
    private static final int FEATURE_FORMAT_BIONE = 1;       // 安极图像特征格式。
    private static final int FEATURE_FORMAT_ISO = 2;         // ISO标准格式指纹特征。
    private static final int FEATURE_FORMAT_IDCARD = 3;      // 二代证格式指纹特征。
    private static final int FEATURE_FORMAT_ANSI = 4;        // ANSI格式指纹特征。
    private static final int FEATURE_FORMAT_NEMT_FAIL = 5;
    private static final int FEATURE_FORMAT_EM03 = 6;
    private static final int FEATURE_FORMAT_FMC = 7;         // FMC格式。
    private static final int FEATURE_FORMAT_AUF = 8;         // AUF格式。
    protected static FingerprintScanner scanner = null;

    static {         // 载入依赖库。
        System.loadLibrary("xml2");
        System.loadLibrary("usb-1.0");
        System.loadLibrary("ftrScanAPI");
        System.loadLibrary("AraBMApiFpAlgorithm");
        System.loadLibrary("AraBione");
        System.loadLibrary("AraBMApiDev");
        System.loadLibrary("WSQ_library_android");
        System.loadLibrary("AraBMApiFp");    // 载入核心库。
    }

    protected FingerprintScanner(Context context) {
        loadSettings(context);
    }

    /**
     * Lazy singleton without locking. The context is used only when the first instance is built;
     * later calls return that instance and ignore the argument.
     */
    public static FingerprintScanner getInstance(Context context) {
        if (scanner != null) {
            return scanner;
        } else {
            scanner = new FingerprintScanner(context);
            return scanner;
        }
    }

    /**
     * Builds with a null context if this is the first call.
     */
    public static FingerprintScanner getInstance() {
        return getInstance(null);
    }

    private native void loadSettings(Context context);

    // To Power On the device. Call this method each time before using the SDK.
    // 打开指纹仪电源，在使用SDK前首先调用此函数。
    // Return value: return RESULT_OK if success, else return corresponding error code.
    public native int powerOn();

    // To Power Off the device. Call this method each time after using the SDK.
    // 关闭指纹仪电源，用完SDK后调用此函数。
    // Return value: return RESULT_OK if success, else return corresponding error code.
    public native int powerOff();

    // To Open a device. Call this method before using a device.
    // 打开设备，使用前调用此函数。
    // Return value: return RESULT_OK if open success, else return corresponding error code.
    public native int open();

    // To Close a device. Call this method each time after using a device.
    // 关闭设备，使用后调用此函数。
    // Return value: return RESULT_OK if close success, else return corresponding error code.
    public native int close();

    // To Get the driver version information.
    // 获取驱动软件版本信息。
    public native Result getDriverVersion();

    // To Get the firmware version information.
    // 获取设备固件版本信息。
    public native Result getFirmwareVersion();

    // To Get the serial number of the device.
    // 获取设备序列号。
    public native Result getSN();

    // To Get the sensor name of the device.
    // 获取传感器名称。
    public native Result getSensorName();

    // To Capture a fingerprint image.
    // 采集指纹图像，指纹仪采集一张指纹图像。
    // Return value: return an object of "Result", if execute success, the error is RESULT_OK and the 'data' is the image object, otherwise the error is the corresponding error code.
    public native Result capture();

    // To Capture a fingerprint image and then extract the Bione feature from it.
    // 从设备采集指纹图像并生成Bione格式特征模板。
    public Result captureAndGetFeature() {
        // The wrappers always pass 0 as 'lfd'.
        return captureAndGetFeature(FEATURE_FORMAT_BIONE, 0);
	}

    // To Capture a fingerprint image and then extract the ISO feature from it.
    // 从设备采集指纹图像并生成ISO格式特征模板。
    public Result captureAndGetISOFeature() {
        return captureAndGetFeature(FEATURE_FORMAT_ISO, 0);
	}

    // To Capture a fingerprint and extract a feature of the given format from it.
    // Param 'format': Specify the format of the returned feature, one of the FEATURE_FORMAT_* values.
    private native Result captureAndGetFeature(int format, int lfd);

    // To Insert a fingerprint template into a specified position of the chip.
    // 将指纹模板存进芯片的指定位置。
    // Return value: Returns RESULT_OK if success, otherwise corresponding error code. 操作成功返回 RESULT_OK, 否则返回相关错误码.
    public native int enrollOnChip(int userID, int fingerIndex, int fid);

    // To Verify whether the captured fingerprint matches the template with the specified ID.
    // 用读取到的指纹和指定ID的指纹特征模板做比对。
    public native Result verifyOnChip(int userID, int fingerIndex);

    // To Identify the captured fingerprint among the templates on the chip.
    // 拿读取到的指纹在芯片中做1：N比对。
    public native Result identifyOnChip(int fingerIndex);

    // To Clear all the fingerprint templates from the chip
    // 清除芯片中全部指纹模板。
    // Return value: if failure, return corresponding error code, otherwise return RESULT_OK.
    public native int clearDatabaseOfChip();

    // To Remove a specified fingerprint template from the chip.
    // 移除芯片中指定ID的模板。
    // Return value: if failure, return corresponding error code, otherwise return RESULT_OK.
    public native int deleteTemplateFromChip(int id);

    // To Get the capacity of the chip.
    // 获取芯片容量。
    // Return value: if get failure, return corresponding error code, otherwise return the capacity of the chip.
    public native int getCapacityOfChip();

    // To Get the number of enrolled fingerprints on chip.
    // 获取芯片中已存指纹数。
    // Return value: if get failure, return corresponding error code, otherwise return the number of enrolled fingerprints.
    public native int getEnrolledCountOnChip();

    // To Get all the fingerprint templates IDs from the chip.
    // 获取芯片中已存指纹的ID列表。
    public native Result getEnrolledListFromChip();

    // To Get a specified fingerprint template from the chip.
    // 获取芯片中指定的指纹模板。
    private native Result getFeatureFromChip(int format, int id, int index);

    /**
     * Format is fixed to Bione.
     */
    public Result getFeatureFromChip(int id, int index) {
        return getFeatureFromChip(FEATURE_FORMAT_BIONE, id, index);
    }

    // To Download fingerprint templates and store them on chip.
    // 将离线的指纹模板存到芯片。
    // Return value: return RESULT_OK if downloads successful, otherwise corresponding error code. 成功返回 RESULT_OK, 否则返回对应错误码。
    private native int downloadTemplateAndStoreOnChip(int format, int id, byte[] feature1,  byte[]  feature2,  byte[] feature3);

    /**
     * Stores the given features in Bione format under 'id'.
     */
    public int downloadTemplateAndStoreOnChip(int id, byte[] feature1,  byte[]  feature2,  byte[] feature3) {
        return downloadTemplateAndStoreOnChip(FEATURE_FORMAT_BIONE, id, feature1, feature2, feature3);
    }

    // To Extract a feature from an image without storing it to the chip.
    // 生成离线模板，不存储到芯片。
    private native Result extractFeatureOnChip(int format, byte[] rawImage, int imgWidth, int imgHeight, int dpi);

    /**
     * 'image' must be non-null, since its fields are read here.
     */
    private Result extractFeatureOnChip(int format, FingerprintImage image) {
        return extractFeatureOnChip(format, image.raw, image.width, image.height, image.dpi);
    }

    // To Extract a Bione feature from an image without storing it to the chip.
    public Result extractFeatureOnChip(FingerprintImage image) {
        // Calls the native directly with the same arguments the private overload would pass.
        return extractFeatureOnChip(FEATURE_FORMAT_BIONE, image.raw, image.width, image.height, image.dpi);
    }

    // To Extract an ISO feature from an image without storing it to the chip.
    public Result extractISOFeatureOnChip(FingerprintImage image) {
        return extractFeatureOnChip(FEATURE_FORMAT_ISO, image.raw, image.width, image.height, image.dpi);
    }

    // Call this method before capturing in the immediate mode.
    public native int prepare();

    // Call this method each time after using the immediate mode, to release the resources.
    // 在immediate模式使用完毕后，释放相关资源。
    // Return value: return RESULT_OK if success, else return corresponding error code.
    public native int finish();

    // Check if a finger is on the sensor.
    // 判断手指是否在采集设备上。
    public native Result hasFinger();

}
