/*
 * Tests FingerprintScanner on PGM frames that each test writes into a temporary folder, which
 * setUp names in the pelnofen.sensor property. A test writes its frames, opens the scanner through
 * open(), then makes calls that each take the next frame in file name order, so the order of
 * frames and calls decides every expected result. tearDown closes and powers off after each test,
 * and open() empties the chip's templates, so nothing carries over between tests.
 */
package cn.com.pelnofen.fp;

import static cn.com.pelnofen.fp.FingerprintScanner.*;
import static org.junit.Assert.*;

import cn.com.pelnofen.util.Result;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.function.IntBinaryOperator;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class FingerprintScannerTest {

    /**
     * A fresh folder per test, so frames left by one test are never read by the next.
     */
    @Rule
    public TemporaryFolder sensor = new TemporaryFolder();

    private final FingerprintScanner scanner = FingerprintScanner.getInstance();

    @Before
    public void setUp() {
        System.setProperty("pelnofen.sensor", sensor.getRoot().getPath());
    }

    @After
    public void tearDown() {
        // Results go unchecked because some tests already closed the scanner, and a second close
        // gives DEVICE_NOT_OPEN.
        scanner.close();
        scanner.powerOff();
    }

    private void open() {
        // Power must come before open; clearing the chip makes counts and fids start from nothing.
        assertEquals(RESULT_OK, scanner.powerOn());
        assertEquals(RESULT_OK, scanner.open());
        assertEquals(RESULT_OK, scanner.clearDatabaseOfChip());
    }

    private byte[] frame(String name, IntBinaryOperator pattern) throws IOException {
        return Frames.write(sensor.getRoot(), name, pattern);
    }

    @Test
    public void opensAndTellsTheDevice() {
        // A folder that does not exist makes both powerOn and open fail; setUp then points back at
        // the real folder, and calls before a successful open give DEVICE_NOT_OPEN.
        System.setProperty("pelnofen.sensor", new File(sensor.getRoot(), "missing").getPath());
        assertEquals(DEVICE_NOT_FOUND, scanner.powerOn());
        assertEquals(DEVICE_NOT_FOUND, scanner.open());
        setUp();
        assertEquals(DEVICE_NOT_OPEN, scanner.getSN().error);
        assertEquals(DEVICE_NOT_OPEN, scanner.capture().error);

        // getSN reads pelnofen.serial on each call, not only at open: once the property is cleared
        // the same open scanner reports 10000001.
        System.setProperty("pelnofen.serial", "4711");
        open();
        assertEquals(DEVICE_REOPEN, scanner.open());
        assertEquals("4711", scanner.getSN().data);
        System.clearProperty("pelnofen.serial");
        assertEquals("10000001", scanner.getSN().data);
        for (Result info : new Result[] { scanner.getDriverVersion(), scanner.getFirmwareVersion(), scanner.getSensorName() }) {
            assertEquals(RESULT_OK, info.error);
            assertFalse(((String) info.data).isEmpty());
        }
        // LFD_LEVEL_ULTRA_HIGH is the highest level accepted; one above it gives WRONG_PARAMETER.
        assertEquals(RESULT_OK, scanner.setLfdLevel(LFD_LEVEL_ULTRA_HIGH));
        assertEquals(WRONG_PARAMETER, scanner.setLfdLevel(LFD_LEVEL_ULTRA_HIGH + 1));

        assertEquals(RESULT_OK, scanner.close());
        assertEquals(DEVICE_NOT_OPEN, scanner.close());
    }

    @Test
    public void capturesTheFramesInNameOrder() throws IOException {
        byte[] ridges = frame("1.pgm", Frames.RIDGES);
        // A P6 file, not the 8-bit P5 form that Frames writes; the second capture reports it as
        // DECODE_ERROR, and with both files used hasFinger turns false.
        Files.write(new File(sensor.getRoot(), "2.pgm").toPath(), "P6\n1 1\n255\nabc".getBytes());
        open();
        assertEquals(RESULT_OK, scanner.prepare());
        assertEquals(Boolean.TRUE, scanner.hasFinger().data);

        Result result = scanner.capture();
        assertEquals(RESULT_OK, result.error);
        FingerprintImage image = (FingerprintImage) result.data;
        assertArrayEquals(ridges, image.raw);
        assertEquals(Frames.WIDTH, image.width);
        assertEquals(Frames.HEIGHT, image.height);
        assertEquals(500, image.dpi);

        assertEquals(DECODE_ERROR, scanner.capture().error);
        assertEquals(Boolean.FALSE, scanner.hasFinger().data);
        assertEquals(NO_FINGER, scanner.capture().error);
        assertEquals(RESULT_OK, scanner.finish());

        assertEquals(RESULT_OK, scanner.close());
        // Reopening starts again from the first frame, so 1.pgm is captured once more.
        assertEquals(RESULT_OK, scanner.open());
        assertArrayEquals(ridges, ((FingerprintImage) scanner.capture().data).raw);
    }

    @Test
    public void extractsFeaturesInBothFormats() throws IOException {
        frame("1.pgm", Frames.RIDGES);
        frame("2.pgm", Frames.RIDGES);
        frame("3.pgm", Frames.CROSS_RIDGES);
        open();
        FingerprintImage image = (FingerprintImage) scanner.capture().data;
        byte[] bione = (byte[]) scanner.extractFeatureOnChip(image).data;
        byte[] iso = (byte[]) scanner.extractISOFeatureOnChip(image).data;
        // The first byte marks the format, 1 for the plain template and 2 for ISO; the bytes after
        // it are the same for one image.
        assertEquals(1, bione[0]);
        assertEquals(2, iso[0]);
        assertArrayEquals(Arrays.copyOfRange(bione, 1, bione.length), Arrays.copyOfRange(iso, 1, iso.length));

        // captureAndGetFeature takes 2.pgm, the same pattern as 1.pgm, so its template equals the
        // first; captureAndGetISOFeature takes 3.pgm, another pattern, so its template differs.
        assertArrayEquals(bione, (byte[]) scanner.captureAndGetFeature().data);
        byte[] cross = (byte[]) scanner.captureAndGetISOFeature().data;
        assertEquals(2, cross[0]);
        assertFalse(Arrays.equals(iso, cross));

        // 100 bytes against the 192 * 160 = 30720 that width and height call for, so extraction
        // refuses the image.
        FingerprintImage cut = new FingerprintImage(Arrays.copyOf(image.raw, 100), image.width, image.height, image.dpi);
        assertEquals(WRONG_PARAMETER, scanner.extractFeatureOnChip(cut).error);
    }

    @Test
    public void enrolsVerifiesIdentifiesAndDeletesOnTheChip() throws IOException {
        frame("1.pgm", Frames.RIDGES);
        frame("2.pgm", Frames.RIDGES);
        frame("3.pgm", Frames.CROSS_RIDGES);
        frame("4.pgm", Frames.RIDGES);
        frame("5.pgm", Frames.CROSS_RIDGES);
        frame("6.pgm", Frames.RIDGES);
        open();
        assertEquals(500, scanner.getCapacityOfChip());
        // Calls refused by their checks take no frame: fid 500, equal to the capacity, gives -2007
        // and a second enrolment on fid 3 gives -2013, so the frames go to the one enrolment, then
        // two verifies and two identifies in turn.
        assertEquals(-2007, scanner.enrollOnChip(7, 1, 500));
        assertEquals(RESULT_OK, scanner.enrollOnChip(7, 1, 3));
        assertEquals(-2013, scanner.enrollOnChip(8, 1, 3));
        assertEquals(1, scanner.getEnrolledCountOnChip());
        assertArrayEquals(new int[] { 3 }, (int[]) scanner.getEnrolledListFromChip().data);

        // On 2.pgm (RIDGES) verify scores above 0 and gives fid 3 in arg2; the next verify takes
        // 3.pgm (CROSS_RIDGES) and scores 0.
        Result verified = scanner.verifyOnChip(7, 1);
        assertEquals(RESULT_OK, verified.error);
        assertTrue(verified.arg1 > 0);
        assertEquals(3, verified.arg2, 0);
        assertEquals(0, scanner.verifyOnChip(7, 1).arg1);

        // Identify gives the user in arg1 and the fid in arg2: user 7 on 4.pgm, -2006 on 5.pgm,
        // the other pattern; finger 2 was never enrolled, so verifying it gives -2014.
        Result identified = scanner.identifyOnChip(1);
        assertEquals(7, identified.arg1);
        assertEquals(3, identified.arg2, 0);
        assertEquals(-2006, scanner.identifyOnChip(1).error);
        assertEquals(-2014, scanner.verifyOnChip(7, 2).error);

        assertEquals(RESULT_OK, scanner.deleteTemplateFromChip(3));
        assertEquals(-2014, scanner.deleteTemplateFromChip(3));
        assertEquals(0, scanner.getEnrolledCountOnChip());
    }

    @Test
    public void storesADownloadedTemplateAndReadsItBack() throws IOException {
        frame("1.pgm", Frames.RIDGES);
        open();
        byte[] feature = (byte[]) scanner.captureAndGetFeature().data;
        assertEquals(RESULT_OK, scanner.downloadTemplateAndStoreOnChip(9, feature, null, null));
        assertArrayEquals(feature, (byte[]) scanner.getFeatureFromChip(9, 0).data);
        // A second download on fid 9 gives -2013 as a second enrolment does; the 3-byte template
        // is refused and stores nothing, so fid 10 stays empty.
        assertEquals(-2013, scanner.downloadTemplateAndStoreOnChip(9, feature, null, null));
        assertEquals(WRONG_PARAMETER, scanner.downloadTemplateAndStoreOnChip(10, new byte[3], null, null));
        assertEquals(-2014, scanner.getFeatureFromChip(10, 0).error);
    }

    @Test
    public void ratesTheQualityOfTheImage() throws IOException {
        frame("1.pgm", Frames.BLANK);
        frame("2.pgm", Frames.FAINT);
        frame("3.pgm", Frames.RIDGES);
        open();
        int blank = Bione.getFingerprintQuality((FingerprintImage) scanner.capture().data);
        int faint = Bione.getFingerprintQuality((FingerprintImage) scanner.capture().data);
        int ridges = Bione.getFingerprintQuality((FingerprintImage) scanner.capture().data);
        // The all-white frame scores 0, FAINT (pixels 185 to 215) stays at or below 60 and RIDGES
        // (pixels 1 to 255) rises above it.
        assertEquals(0, blank);
        assertTrue(faint > 0 && faint <= 60);
        assertTrue(ridges > 60);
        assertEquals(0, Bione.exit());
    }
}
