/*
 * Exercises ZKLiveFaceService through handle 0 without a working engine. It covers licence
 * handling during init, the calls that need no engine, and the failures of detection, templates
 * and the face database. Errors are read back as text through lastError.
 */
package com.quanetia.android.biometric;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.util.Base64;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import javax.imageio.ImageIO;

@RunWith(RobolectricTestRunner.class)
public class ZKLiveFaceServiceTest {
    @After
    public void clearParameters() {
        // These property names pair handle 0 with the codes the tests set, 1011, 1012 and 1005;
        // clearing them stops a value leaking into the next test.
        System.clearProperty("ZKLiveFace.0.1011");
        System.clearProperty("ZKLiveFace.0.1012");
        System.clearProperty("ZKLiveFace.0.1005");
    }

    private static String lastError() {
        byte[] text = new byte[256];
        int[] len = new int[1];
        // len receives the number of bytes written, so only that prefix of the 256-byte buffer is
        // decoded as UTF-8.
        assertEquals(ZKLiveFaceService.ERR_OK, ZKLiveFaceService.getLastError(0, text, len));
        return new String(text, 0, len[0], StandardCharsets.UTF_8);
    }

    @Test
    public void initWritesTheLicenceThenTheVendorRefusesIt() throws Exception {
        byte[] licence = "licence for this machine".getBytes(StandardCharsets.US_ASCII);
        assertEquals(ZKLiveFaceService.ERR_OK, ZKLiveFaceService.setParameter(0, 1012, licence, licence.length));
        long[] handle = new long[1];
        assertEquals(ZKLiveFaceService.ERR_OTHER, ZKLiveFaceService.init(handle));
        assertEquals("Failed to initialize the algorithm(-8)", lastError());
        // Init fails, but the licence from code 1012 has already been written unchanged to the
        // licence file, and no valid handle was produced.
        assertArrayEquals(licence, Files.readAllBytes(new File(ZKLiveFaceConfig.LICENSE_FILE_PATH).toPath()));
        assertEquals(ZKLiveFaceService.ERR_INVALID_HANDLE, ZKLiveFaceService.terminate(handle[0]));

        File file = File.createTempFile("face", ".lic");
        Files.write(file.toPath(), Base64.encode("from a file".getBytes(), Base64.DEFAULT));
        byte[] name = file.getPath().getBytes();
        // Code 1011 names a file of Base64 text. Init decodes it and writes the decoded text,
        // which takes precedence over the 1012 value that is still set.
        ZKLiveFaceService.setParameter(0, 1011, name, name.length);
        assertEquals(ZKLiveFaceService.ERR_OTHER, ZKLiveFaceService.init(handle));
        assertEquals("from a file", new String(Files.readAllBytes(new File(ZKLiveFaceConfig.LICENSE_FILE_PATH).toPath())));
        Files.write(file.toPath(), "*** not base64 ***".getBytes());
        assertEquals(ZKLiveFaceService.ERR_OTHER, ZKLiveFaceService.init(handle));
        // File text that is not Base64 gives a different error, Invalid license key.
        assertEquals("Invalid license key", lastError());
    }

    @Test
    public void callsThatNeedNoEngine() throws Exception {
        byte[] text = new byte[64];
        int[] len = new int[1];
        assertEquals(ZKLiveFaceService.ERR_OK, ZKLiveFaceService.version(text, len));
        assertEquals("ZKLiveFace v5.0_40", new String(text, 0, len[0]));
        // A 4-byte buffer is too small for the version text and gives ERR_OVER_MEMORY.
        assertEquals(ZKLiveFaceService.ERR_OVER_MEMORY, ZKLiveFaceService.version(new byte[4], len));
        int ret = ZKLiveFaceService.getHardwareId(text, len);
        // The hardware ID may be unavailable, so either ERR_OTHER or a colon-separated lowercase
        // MAC passes.
        assertTrue(ret == ZKLiveFaceService.ERR_OTHER || new String(text, 0, len[0]).matches("([0-9a-f]{2}:){5}[0-9a-f]{2}"));

        byte[] value = "40".getBytes();
        assertEquals(ZKLiveFaceService.ERR_OK, ZKLiveFaceService.setParameter(0, 1005, value, 2));
        assertEquals(ZKLiveFaceService.ERR_OK, ZKLiveFaceService.getParameter(0, 1005, text, len));
        assertEquals("40", new String(text, 0, len[0]));
        // Unknown code 4242 is rejected as a bad code, 1008 cannot be read, and setting 1009 needs
        // a live handle.
        assertEquals(ZKLiveFaceService.ERR_INVALID_PARAMCODE, ZKLiveFaceService.setParameter(0, 4242, value, 2));
        assertEquals(ZKLiveFaceService.ERR_PARAM_GENERIC, ZKLiveFaceService.getParameter(0, 1008, text, len));
        assertEquals(ZKLiveFaceService.ERR_INVALID_HANDLE, ZKLiveFaceService.setParameter(0, 1009, "70".getBytes(), 2));
        // Handle 7 is never used here, so getLastError fails with -1.
        assertEquals(-1, ZKLiveFaceService.getLastError(7, text, len));
        assertEquals(ZKLiveFaceService.ERR_UNSUPPORT, ZKLiveFaceService.bayerToBGR24(new byte[4], 2, 2, new byte[12]));

        File png = File.createTempFile("face", ".png");
        ImageIO.write(new BufferedImage(4, 3, BufferedImage.TYPE_INT_RGB), "png", png);
        int[] size = new int[1];
        int[] w = new int[1];
        int[] h = new int[1];
        // A null buffer asks only for the size: 48 bytes for the 4×3 image, 4 bytes per pixel. The
        // second call, with a buffer of that size, fills in the width and height.
        assertEquals(ZKLiveFaceService.ERR_OK, ZKLiveFaceService.loadImage(png.getPath(), null, w, h, size));
        assertEquals(48, size[0]);
        assertEquals(ZKLiveFaceService.ERR_OK, ZKLiveFaceService.loadImage(png.getPath(), new byte[48], w, h, size));
        assertEquals(4, w[0]);
        assertEquals(3, h[0]);
        assertEquals(ZKLiveFaceService.ERR_OTHER, ZKLiveFaceService.loadImage(png.getPath() + ".none", null, w, h, size));
        assertEquals("No image file found", lastError());
    }

    @Test
    public void detectionTemplatesAndDatabaseStopAtTheRefusedEngine() {
        long[] handle = new long[1];
        // Init's result is ignored. Handle 0 is invalid for detection, face context and verify,
        // and the database calls fail with the error text not face db.
        ZKLiveFaceService.init(handle);
        int[] faces = new int[1];
        assertEquals(ZKLiveFaceService.ERR_INVALID_HANDLE, ZKLiveFaceService.detectFaces(0, new byte[12], 2, 2, faces));
        assertEquals(ZKLiveFaceService.ERR_INVALID_HANDLE, ZKLiveFaceService.getFaceContext(0, 0, new long[1]));
        assertEquals(ZKLiveFaceService.ERR_INVALID_HANDLE, ZKLiveFaceService.verify(0, new byte[8], new byte[8], new int[1]));
        assertEquals(ZKLiveFaceService.ERR_OTHER, ZKLiveFaceService.dbAdd(0, "u1", new byte[8]));
        assertEquals("not face db", lastError());
        assertEquals(ZKLiveFaceService.ERR_OTHER, ZKLiveFaceService.dbCount(0, faces));
    }
}
