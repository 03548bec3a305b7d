/*
 * Carries one captured frame to extraction and Bione.getFingerprintQuality; the constructor keeps
 * the given array as is, without checking its length against width * height.
 */
package cn.com.pelnofen.fp;

/**
 * A fingerprint image made by FingerprintScanner.capture: raw holds width * height 8-bit gray
 * pixels, row by row.
 */
public class FingerprintImage {

    public final byte[] raw;
    public final int width;
    public final int height;
    public final int dpi;

    public FingerprintImage(byte[] raw, int width, int height, int dpi) {
        this.raw = raw;
        this.width = width;
        this.height = height;
        this.dpi = dpi;
    }
}
