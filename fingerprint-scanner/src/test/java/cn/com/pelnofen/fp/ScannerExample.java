/*
 * Runs the scanner's calls once and prints what they return, stopping with an
 * IllegalStateException at the first result that is not RESULT_OK, so later steps are skipped. It
 * needs at least five frames, and since identifyOnChip gives an error when nothing matches, the
 * frames taken by enrollOnChip and identifyOnChip must show the same finger.
 */
package cn.com.pelnofen.fp;

import cn.com.pelnofen.util.Result;

import java.util.Arrays;

import org.junit.Test;

/**
 * The library's short example, on the frames of -Dpelnofen.sensor=FOLDER (see README.md). Each of
 * capture, captureAndGetFeature, enrollOnChip, verifyOnChip and identifyOnChip takes the next frame.
 */
public class ScannerExample {

    /**
     * Returns the result so a call can be checked and its data read in one expression.
     */
    private static Result check(Result result, String call) {
        check(result.error, call);
        return result;
    }

    private static void check(int error, String call) {
        if (error != FingerprintScanner.RESULT_OK) {
            throw new IllegalStateException(call + " failed: " + error);
        }
    }

    @Test
    public void run() {
        FingerprintScanner scanner = FingerprintScanner.getInstance();
        check(scanner.powerOn(), "powerOn");
        check(scanner.open(), "open");
        System.out.println("Serial number: " + check(scanner.getSN(), "getSN").data);
        System.out.println("Driver: " + check(scanner.getDriverVersion(), "getDriverVersion").data);
        System.out.println("Firmware: " + check(scanner.getFirmwareVersion(), "getFirmwareVersion").data);
        System.out.println("Sensor: " + check(scanner.getSensorName(), "getSensorName").data);

        FingerprintImage image = (FingerprintImage) check(scanner.capture(), "capture").data;
        System.out.printf("Image: %d x %d at %d dpi, quality %d%n", image.width, image.height, image.dpi,
                Bione.getFingerprintQuality(image));
        byte[] feature = (byte[]) check(scanner.captureAndGetFeature(), "captureAndGetFeature").data;
        System.out.println("Feature: " + feature.length + " bytes " + Arrays.toString(feature));

        // Stores the next frame's template for user 1, finger 1 at fid 0.
        check(scanner.enrollOnChip(1, 1, 0), "enrollOnChip");
        System.out.println("Enrolled user 1, finger 1 as fid 0");
        Result verified = check(scanner.verifyOnChip(1, 1), "verifyOnChip");
        // arg2 holds the fid as a floating value, so it is cast to int: %d would throw on a float
        // or double.
        System.out.printf("Verify user 1, finger 1: score %d, fid %d%n", verified.arg1, (int) verified.arg2);
        Result identified = check(scanner.identifyOnChip(1), "identifyOnChip");
        System.out.printf("Identify finger 1: user %d, fid %d%n", identified.arg1, (int) identified.arg2);

        check(scanner.close(), "close");
        check(scanner.powerOff(), "powerOff");
    }
}
