package cn.com.pelnofen.fp;

/**
 * The Bione fingerprint algorithm: natives of the AraBione library, which FingerprintScanner loads.
 */
public class Bione {

    /**
     * The quality of a fingerprint image, from 0 to 100.
     */
    public static native int getFingerprintQuality(FingerprintImage image);

    /**
     * Releases the algorithm.
     * 
     * @return 0: success, other: fail.
     */
    public static native int exit();
}
