package cn.com.pelnofen.fp;

/**
 * Interface of providing USB device permission result to the caller
 */
public interface OnUsbPermissionGrantedListener {
    /**
     * @param permissionGranted whether the USB device permission was granted
     */
    void onUsbPermissionGranted(boolean permissionGranted);
}
