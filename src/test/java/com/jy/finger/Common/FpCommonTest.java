/*
 * Runs FpCommon against a 256×360 SensorDevice attached as a USB device, whose vendor and product
 * IDs choose which reader module FpCommon drives. The images placed on the reader are built here:
 * vertical stripes that must match themselves, and a smooth gradient that must not match them.
 * FpCommon keeps its state in static fields, so tearDown closes the module, destroys FpCommon and
 * detaches the device.
 */
package com.jy.finger.Common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;

import com.bean.fingerBean;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.util.ReflectionHelpers;

import java.io.ByteArrayOutputStream;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

import standin.SensorDevice;
import standin.UsbDevices;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class FpCommonTest {
    static final int W = 256;
    static final int H = 360;
    private final SensorDevice reader = new SensorDevice("FP", W, H, 0);
    private UsbDevice usb;

    static byte[] stripes() {
        byte[] raw = new byte[W * H];
        for (int i = 0; i < raw.length; i++) {
            // The column x = i % W decides the value, so the stripes are 4 pixels wide: x 0–3 give
            // 30, x 4–7 give 220, and so on in every row.
            raw[i] = (byte) ((i % W / 4) % 2 == 0 ? 30 : 220);
        }
        return raw;
    }

    static byte[] gradient() {
        byte[] raw = new byte[W * H];
        for (int i = 0; i < raw.length; i++) {
            // Only the row counts: row 0 gives 0, row 180 gives 180×255/359 = 127 after integer
            // division, and row 359 gives 255.
            raw[i] = (byte) (i / W * 255 / (H - 1));
        }
        return raw;
    }

    private Context pick(int vid, int pid) {
        // The device exposes one bulk-pipe interface of vendor class 0xFF, and init must report a
        // finger reader with the same product ID.
        usb = UsbDevices.attach(70, vid, pid, reader, true,
                UsbDevices.pipeInterface(0, 0xFF, 0, 0, UsbConstants.USB_ENDPOINT_XFER_BULK));
        Context context = RuntimeEnvironment.getApplication();
        FpCommon.init(context);
        assertTrue(FpCommon.hasFinger);
        assertEquals(pid, FpCommon.getPid());
        return context;
    }

    @After
    public void tearDown() {
        FpCommon.closeFpModule();
        FpCommon.onDestroy();
        if (usb != null) {
            UsbDevices.detach(usb);
        }
    }

    private void imageFeaturesAndCompare() {
        assertEquals(0, FpCommon.openFpModule());
        reader.place(stripes(), null);
        Bitmap image = FpCommon.getFpImage();
        assertEquals(W, image.getWidth());
        assertEquals(H, image.getHeight());
        byte[] first = FpCommon.getFpFeature();
        byte[] second = FpCommon.getFpFeature();
        // Two captures of the same striped image must match, while the gradient scores below 60
        // and does not match.
        assertTrue(FpCommon.compareFpFeature(first, second));
        reader.place(gradient(), null);
        byte[] other = FpCommon.getFpFeature();
        assertFalse(FpCommon.compareFpFeature(first, other));
        assertTrue(FpCommon.getCompareValue(first, other) < 60);
    }

    @Test
    public void zaReader() {
        pick(0x2109, 0x7638);
        // Before openFpModule, a feature request gives null.
        assertNull(FpCommon.getFpFeature());
        imageFeaturesAndCompare();
        reader.place(stripes(), null);
        fingerBean info = FpCommon.getFingerInfo();
        assertNotNull(info.getFpBitmap());
        // The raw bytes are the sensor's own, so the first one is the stripe value 30.
        assertEquals(30, info.getRaw()[0]);
    }

    @Test
    public void standardIdReaderAndFeaturesFromImages() {
        pick(0x0483, 0x5710);
        assertNull(FpCommon.getFpImage());
        imageFeaturesAndCompare();
        Bitmap bitmap = Bitmap.createBitmap(W, H, Bitmap.Config.ARGB_8888);
        for (int y = 0; y < H; y++) {
            for (int x = 0; x < W; x++) {
                // The bitmap repeats the stripe pattern as grey pixels, so features from it, from
                // its PNG bytes and from their Base64 text must all match the scanned stripes.
                int g = (x / 4) % 2 == 0 ? 30 : 220;
                bitmap.setPixel(x, y, Color.rgb(g, g, g));
            }
        }
        byte[] fromBitmap = FpCommon.getFeatureByBitmamp(bitmap);
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, png);
        byte[] fromBytes = FpCommon.getFeatureByBytes(png.toByteArray());
        byte[] fromBase64 = FpCommon.getFeatureByBase64(android.util.Base64.encodeToString(png.toByteArray(), 0));
        reader.place(stripes(), null);
        byte[] scanned = FpCommon.getFpFeature();
        assertTrue(FpCommon.compareFpFeature(scanned, fromBitmap));
        assertTrue(FpCommon.compareFpFeature(scanned, fromBytes));
        assertTrue(FpCommon.compareFpFeature(scanned, fromBase64));
        assertNull(FpCommon.getFeatureByBase64("*not base64*"));
    }

    @Test
    public void cid4kReaderColoursTheFinger() {
        pick(0x28ED, 0x2043);
        assertTrue(FpCommon.isCID4K());
        FpCommon.setFingerColor(Finger.RED);
        imageFeaturesAndCompare();
        reader.place(stripes(), null);
        Bitmap red = FpCommon.getFpImage();
        // With the finger colour set to red, the pixel at (0,0) is red once alpha is masked away.
        assertEquals(Color.RED & 0xFFFFFF, red.getPixel(0, 0) & 0xFFFFFF);
        fingerBean obj = FpCommon.getFingerObj(0);
        assertNotNull(obj.getFpFeature());
        // A quality threshold of 101 makes getFingerObj return null for the same stripes.
        FpCommon.setQualityThreshold(101);
        assertNull(FpCommon.getFingerObj(0));
    }

    @Test
    public void cid4kDoesNotOpenWithoutItsScanner() {
        pick(0x28ED, 0x2043);
        // Removing the scanner after init makes open fail with -1, and after onDestroy the reader
        // is no longer reported as CID4K.
        UsbDevices.detach(usb);
        usb = null;
        assertEquals(-1, FpCommon.openFpModule());
        FpCommon.onDestroy();
        assertFalse(FpCommon.isCID4K());
    }

    @Test
    public void stoppedCaptureReturnsNoImage() throws Exception {
        pick(0x28ED, 0x2043);
        assertEquals(0, FpCommon.openFpModule());
        FpOperate operate = ReflectionHelpers.getStaticField(FpCommon.class, "mFpOperate");
        // No image is placed, so the capture waits on its own thread. isRun, read from the private
        // mFpOperate field, shows when the capture has started, and stopping it makes getFpImage
        // return null.
        FutureTask<Bitmap> capture = new FutureTask<>(FpCommon::getFpImage);
        new Thread(capture).start();
        while (!operate.isRun) {
            Thread.sleep(10);
        }
        assertTrue(FpCommon.stopGetImge());
        assertNull(capture.get(5, TimeUnit.SECONDS));
    }

    @Test
    public void zkModuleStopsAtTheRefusedLicence() {
        pick(0x1B55, 0x0121);
        // This module refuses its licence, so open gives -1 and every later call returns null, -1
        // or false even with an image placed.
        assertEquals(-1, FpCommon.openFpModule());
        reader.place(stripes(), null);
        assertNull(FpCommon.getFpImage());
        assertNull(FpCommon.getFpFeature());
        assertEquals(-1, FpCommon.getCompareValue(new byte[512], new byte[512]));
        assertFalse(FpCommon.compareFpFeature(new byte[512], new byte[512]));
    }
}
