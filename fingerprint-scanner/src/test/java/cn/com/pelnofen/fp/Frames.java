/*
 * Builds frames from a pattern mapping x, y to a gray level and writes them as binary 8-bit PGM: a
 * P5 header with the size and 255, then one byte per pixel row by row, the layout
 * FingerprintImage.raw has.
 */
package cn.com.pelnofen.fp;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.function.IntBinaryOperator;

/**
 * Writes the frames that the scanner stand-in reads: 8-bit binary PGM files of a pattern.
 */
public final class Frames {

    public static final int WIDTH = 192;
    public static final int HEIGHT = 160;

    public static final IntBinaryOperator BLANK = (x, y) -> 255;
    /** Sharp ridges along the rows. */
    public static final IntBinaryOperator RIDGES = (x, y) -> ridge(y, 127);
    /** Sharp ridges across the rows: another finger. */
    public static final IntBinaryOperator CROSS_RIDGES = (x, y) -> ridge(x, 127);
    public static final IntBinaryOperator FAINT = (x, y) -> ridge(y, 15) + 72;

    private static int ridge(int t, int depth) {
        // A sine around 128 with a period of 8 pixels: for depth 127, t = 0..7 gives 128, 218,
        // 255, 218, 128, 38, 1, 38.
        return 128 + (int) Math.round(depth * Math.sin(t * Math.PI / 4));
    }

    /**
     * Writes the frame and returns its pixels.
     */
    public static byte[] write(File folder, String name, IntBinaryOperator pattern) throws IOException {
        byte[] pixels = new byte[WIDTH * HEIGHT];
        for (int i = 0; i < pixels.length; i++) {
            // Index i maps to x = i % WIDTH, y = i / WIDTH, so i = 193 is x 1, y 1; levels above
            // 127 become negative bytes but are written unchanged.
            pixels[i] = (byte) pattern.applyAsInt(i % WIDTH, i / WIDTH);
        }
        try (OutputStream out = new FileOutputStream(new File(folder, name))) {
            out.write(("P5\n" + WIDTH + " " + HEIGHT + "\n255\n").getBytes(StandardCharsets.US_ASCII));
            out.write(pixels);
        }
        return pixels;
    }
}
