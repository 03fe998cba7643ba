/*
 * Robolectric tests for the helpers in com.common: permissions, serial number and IMEI, dates and
 * validity ranges, NV21 mirroring and scaling, drawing on a SurfaceHolder, and the asset, storage,
 * MAC and number helpers. BitmapHolder lets whatever the helpers draw on a holder be read back as
 * bitmap pixels.
 */
package com.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Rect;
import android.telephony.TelephonyManager;
import android.view.Surface;
import android.view.SurfaceHolder;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowSystemProperties;

import java.io.File;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Native graphics mode makes Bitmap and Canvas really store pixels, which the surface test reads
 * back.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class CommonHelpersTest {
    @Test
    public void permissionsAreRequestedUntilGranted() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        getPermissions permissions = new getPermissions(activity, 7);
        // Nothing is granted yet, so the constructor has asked for the permissions with request
        // code 7 and getresult reports false.
        assertFalse(permissions.getresult());
        assertEquals(7, shadowOf(activity).getLastRequestedPermission().requestCode);
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.READ_PHONE_STATE, Manifest.permission.CAMERA,
                Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE);
        assertTrue(permissions.getresult());
        // The USB device with vendor 0x1b55 and product 0x0121 is attached only for the USB
        // permission check and is detached again so later tests do not see it.
        android.hardware.usb.UsbDevice usb = standin.UsbDevices.attach(90, 0x1b55, 0x0121, new com.quanetia.android.biometric.core.device.TransportTest.EchoUsb(), true);
        assertTrue(permissions.getusbpermision());
        standin.UsbDevices.detach(usb);
    }

    @Test
    public void serialNumberAndPhoneId() {
        ShadowSystemProperties.override("ro.serialno", "SN20261214");
        assertEquals("SN20261214", yws_serialno.getAndroidOsSystemProperties());
        Context context = RuntimeEnvironment.getApplication();
        // Without READ_PHONE_STATE the IMEI comes back as an empty string.
        assertEquals("", yws_serialno.getIMEI(context));
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_PHONE_STATE);
        shadowOf((TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE)).setDeviceId("864000000000001");
        assertEquals("864000000000001", yws_serialno.getIMEI(context));
    }

    @Test
    public void datesAndValidityRanges() throws Exception {
        // A leap day checks that parsing and formatting round-trip. The millisecond value is
        // compared with SimpleDateFormat in the default time zone.
        Date date = ywstime.getDate("2024-02-29 13:14:15");
        assertEquals(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").parse("2024-02-29 13:14:15").getTime(), ywstime.DateToLong(date));
        assertEquals("2024-02-29 13:14:15", ywstime.DateToString(date));
        SimpleDateFormat day = new SimpleDateFormat("yyyy.MM.dd");
        long dayMs = 24L * 3600 * 1000;
        // A range from 30 days ago to today is valid. A range in the past, a single date and an
        // unparseable end date are all rejected.
        assertTrue(ywstime.getvalidtime(day.format(new Date(System.currentTimeMillis() - 30 * dayMs)) + "-"
                + day.format(new Date())));
        assertFalse(ywstime.getvalidtime("2001.01.01-2002.01.01"));
        assertFalse(ywstime.getvalidtime("2001.01.01"));
        assertFalse(ywstime.getvalidtime("2001.01.01-never"));
        assertEquals(-1, ywstime.getTimeCompareSize(ywstime.getDatefromchinaword("2001年01月01日"), new Date()));
    }

    @Test
    public void nv21FramesAndSurfaces() {
        byte[] frame = {1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12};
        // For a 4×2 NV21 frame the 8 luma bytes are reversed row by row, 1..4 to 4..1 and 5..8 to
        // 8..5. The one chroma row moves as byte pairs, 9,10,11,12 to 11,12,9,10, so each pair
        // keeps its order.
        commonUtil.Mirror(frame, 4, 2);
        assertEquals("[4, 3, 2, 1, 8, 7, 6, 5, 11, 12, 9, 10]", java.util.Arrays.toString(frame));


        Bitmap screen = Bitmap.createBitmap(128, 96, Bitmap.Config.ARGB_8888);
        screen.eraseColor(Color.RED);
        SurfaceHolder holder = new BitmapHolder(screen);
        // The red fill does not survive: a pixel the drawing reaches is cyan and one it does not
        // reach is transparent, so the call clears the surface before drawing.
        commonUtil.surfaceDarwLine(holder, 64, 48, 10, 10, 40, 40);
        assertEquals(Color.CYAN, screen.getPixel(22, 20));
        assertEquals(0, screen.getPixel(60, 60));
        screen.eraseColor(Color.RED);
        // Refilling with red first shows that cleansurface itself clears to transparent.
        commonUtil.cleansurface(holder);
        assertEquals(0, screen.getPixel(22, 20));
    }

    /**
     * Only this test runs in the legacy graphics mode instead of the class-wide native one.
     */
    @Test
    @GraphicsMode(GraphicsMode.Mode.LEGACY)
    public void nv21FrameToScaledBitmap() {
        // A 64×48 NV21 frame of luma 200 and neutral chroma 128, a flat grey, is scaled to half
        // size, 32×24.
        byte[] nv21 = new byte[64 * 48 * 3 / 2];
        java.util.Arrays.fill(nv21, 0, 64 * 48, (byte) 200);
        java.util.Arrays.fill(nv21, 64 * 48, nv21.length, (byte) 128);
        Bitmap scaled = commonUtil.byte2Bitmap(nv21, 64, 48, 32, 24);
        assertEquals(32, scaled.getWidth());
        assertEquals(24, scaled.getHeight());
    }

    @Test
    public void assetFileStoragePathsAndMac() throws Exception {
        File out = File.createTempFile("facebin", ".bin");
        // Only the path is kept; deleting the file shows that inputbinfile creates it.
        out.delete();
        assertEquals(3000, commonUtil.inputbinfile(RuntimeEnvironment.getApplication(), out.getPath()));
        assertEquals((byte) 10, Files.readAllBytes(out.toPath())[1]);
        assertNotNull(commonUtil.getUSBPaths(RuntimeEnvironment.getApplication()));
        String mac = commonUtil.getWifiMac();
        // The MAC may be unavailable, so an empty string passes as well as lowercase hex with
        // colons.
        assertTrue(mac.isEmpty() || mac.matches("[0-9a-f:]+"));
        assertTrue(commonUtil.isNumeric("0123"));
        assertFalse(commonUtil.isNumeric("12a"));
    }

    /** A surface that draws into a bitmap. */
    static class BitmapHolder implements SurfaceHolder {
        private final Bitmap bitmap;

        BitmapHolder(Bitmap bitmap) {
            this.bitmap = bitmap;
        }

        /**
         * Every lock returns a new Canvas on the same bitmap and unlocking posts nothing, so all
         * drawing lands directly in the bitmap.
         */
        @Override public Canvas lockCanvas(Rect dirty) { return new Canvas(bitmap); }
        @Override public Canvas lockCanvas() { return new Canvas(bitmap); }
        @Override public void unlockCanvasAndPost(Canvas canvas) { }
        @Override public Rect getSurfaceFrame() { return new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight()); }
        @Override public void addCallback(Callback callback) { }
        @Override public void removeCallback(Callback callback) { }
        @Override public boolean isCreating() { return false; }
        @Override public void setType(int type) { }
        @Override public void setFixedSize(int width, int height) { }
        @Override public void setSizeFromLayout() { }
        @Override public void setFormat(int format) { }
        @Override public void setKeepScreenOn(boolean screenOn) { }
        @Override public Surface getSurface() { return null; }
    }
}
