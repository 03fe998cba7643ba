/*
 * Runs the fingerprint algorithm wrappers, ZKFingerService and ZKIDFprService, with no licence
 * they accept, and checks the codes each call returns after init fails and in capture-only mode. A
 * third test converts a small grey image through FingerprintSeal to PNG data and files, and scales
 * it with ZTHelperService.
 */
package com.quanetia.zkfinger;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.quanetia.android.biometric.module.fingerprintreader.ZKFingerService;
import com.quanetia.biometric.utils.FingerprintSeal;
import com.quanetia.util.ZTHelperService;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.File;

import javax.imageio.ImageIO;

@RunWith(RobolectricTestRunner.class)
public class FingerprintAlgorithmTest {
    @After
    public void captureOff() {
        // setOnlyCapture is static configuration, so it is reset after every test to keep
        // capture-only mode from carrying into the next one.
        ZKFingerConfig.setOnlyCapture(false);
    }

    @Test
    public void fingerprintLibraryRefusesItsLicenceAfterOneChallenge() {
        int[] challenges = new int[1];
        // The callback counts licence challenges; init must fail with -8 after exactly one.
        FingerprintService.SetCallBack(index -> ++challenges[0]);
        assertEquals(-8, ZKFingerService.init());
        assertEquals(1, challenges[0]);
        // Once init has failed, each later call returns -3, getFPLimitCount -1, and free 0.
        assertEquals(-1, ZKFingerService.getFPLimitCount());
        byte[] t = new byte[2048];
        assertEquals(-3, ZKFingerService.verify(t, t));
        assertEquals(-3, ZKFingerService.identify(t, new byte[256], 55, 1));
        assertEquals(-3, ZKFingerService.save(t, "1"));
        assertEquals(-3, ZKFingerService.get(t, "1"));
        assertEquals(-3, ZKFingerService.del("1"));
        assertEquals(-3, ZKFingerService.count());
        assertEquals(-3, ZKFingerService.getLicenseType());
        assertEquals("", ZKFingerService.getMachineCode());
        assertEquals(0, ZKFingerService.free());

        ZKFingerConfig.setOnlyCapture(true);
        // In capture-only mode init and count return -1 without raising another challenge.
        assertEquals(-1, ZKFingerService.init());
        assertEquals(-1, ZKFingerService.count());
        assertEquals(1, challenges[0]);
    }

    @Test
    public void idFingerprintLibraryRefusesItsLicence() {
        assertEquals(-8, ZKIDFprService.init());
        float[] score = {5f};
        // imageMatch2 returns 0 and overwrites the score with 0.
        assertEquals(0, ZKIDFprService.imageMatch2(new byte[256 * 360], new byte[256 * 360], score));
        assertEquals(0f, score[0], 0f);
        assertEquals(-3, ZKIDFprService.featureMatch(new byte[1024], new byte[1024], score));
        ZKFingerConfig.setOnlyCapture(true);
        assertEquals(-1, ZKIDFprService.init());
    }

    @Test
    public void rawImagesBecomePngsAndScale() throws Exception {
        byte[] raw = new byte[6 * 4];
        for (int i = 0; i < raw.length; i++) {
            raw[i] = (byte) (i * 10);
        }
        byte[] png = new byte[4096];
        int[] size = {png.length};
        assertEquals(0, FingerprintSeal.bmp2pngData(raw, png, size, 6, 4, 500, 500, 0));
        BufferedImage grey = ImageIO.read(new ByteArrayInputStream(png, 0, size[0]));
        assertEquals(6, grey.getWidth());
        assertEquals(4, grey.getHeight());
        // The raw image is row-major, 6 pixels wide, so pixel (1, 1) is byte 1 * 6 + 1 = 7, value
        // 70.
        assertEquals(70, grey.getRaster().getSample(1, 1, 0));
        assertEquals(0, FingerprintSeal.bmp2pngData2(raw, png, size = new int[] {png.length}, 6, 4, 255, 0, 0));
        BufferedImage red = ImageIO.read(new ByteArrayInputStream(png, 0, size[0]));
        // The red variant keeps the colour fixed and sets alpha to 255 minus the grey value: pixel
        // (0, 0) with grey 0 gives 0xFFFF0000, and pixel (1, 1) gives alpha 185.
        assertEquals(0xFFFF0000, red.getRGB(0, 0));
        assertEquals(255 - 70, red.getRGB(1, 1) >>> 24);
        File file = File.createTempFile("seal", ".png");
        assertEquals(0, FingerprintSeal.bmp2pngFile(raw, file.getPath(), 6, 4, 500, 500, 1));
        // With the last argument 1, sample (0, 0) is 255 where the raw byte is 0.
        assertEquals(255, ImageIO.read(file).getRaster().getSample(0, 0, 0));
        // An 8-byte output buffer is too small for the PNG, so the call returns -1.
        assertEquals(-1, FingerprintSeal.bmp2pngData(raw, new byte[8], new int[] {8}, 6, 4, 500, 500, 0));

        byte[] half = new byte[3 * 2];
        assertEquals(0, ZTHelperService.imageConvert(raw, half, 6, 4, 3, 2));
        // Halving 6 x 4 to 3 x 2 averages each 2 x 2 block: half[0] = (0 + 10 + 60 + 70) / 4 = 35,
        // from raw bytes 0, 1, 6 and 7.
        assertEquals((0 + 10 + 60 + 70) / 4, half[0] & 0xFF);
        // With no sensor attached, checkSensor returns a negative value.
        assertTrue(ZTHelperService.checkSensor(1, 0) < 0);
    }
}
