/*
 * Static helpers that turn byte arrays into upper-case hex strings and log those dumps only at
 * verbose levels. They also turn a raw 8-bit buffer into an opaque grey ARGB bitmap, and fetch the
 * application Context through reflection on ActivityThread. The methods keep no state; only the
 * two logging methods call other members, the hex converters.
 */
package com.quanetia.android.biometric.core.utils;

import android.app.Application;
import android.content.Context;
import android.graphics.Bitmap;
import android.util.Log;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public class ToolUtils {

    /**
     * Lower-case digit table indexed by a nibble value 0 to 15; both converters upper-case the
     * joined string at the end.
     */
    private static final char[] HexCode = "0123456789abcdef".toCharArray();

    /**
     * Convert bytes to hex string
     */
    public static String bytesToHexString(byte[] bytes) {
        if (bytes == null) {
            return "";
        }
        StringBuilder sb = new StringBuilder();
        for (int i = 0, len = bytes.length; i < len; i++) {
            // A byte shifted with >>> is first widened to a sign-extended int, so the 0x0F mask is
            // what keeps just the high nibble; e.g. (byte)0xA5 gives index 0xA then 0x5, producing
            // "A5".
            sb.append(HexCode[(bytes[i] >>> 4) & 0x0F]);
            sb.append(HexCode[bytes[i] & 0x0F]);
        }
        return sb.toString().toUpperCase();
    }

    /**
     * Convert bytes to hex string
     * 
     * @param iOffset
     *            offset of bytes
     * @param iLength
     *            effective length
     */
    public static String bytesToHexString(byte[] bytes, int iOffset,
            int iLength) {
        // A null array, a negative offset, a zero or negative length or a range past the end all
        // give "" instead of an exception; e.g. offset 2 and length 3 on a 4-byte array returns
        // "".
        if (bytes == null || iOffset < 0 || iLength <= 0
                || (iOffset + iLength) > bytes.length) {
            return "";
        }
        StringBuilder sb = new StringBuilder();
        for (int i = 0, len = iLength; i < len; i++) {
            sb.append(HexCode[(bytes[iOffset + i] >>> 4) & 0x0F]);
            sb.append(HexCode[bytes[iOffset + i] & 0x0F]);
        }
        return sb.toString().toUpperCase();
    }

    /**
     * Convert bytes to hex string and output to logcat
     */
    public static void outputHexString(byte[] buffer) {
        // The hex string is built only when the level is below Log.INFO, that is VERBOSE or DEBUG,
        // so no formatting work is done otherwise.
        if (LogHelper.getLevel() < Log.INFO) {
            LogHelper.d("outputHexString : "
                    + ToolUtils.bytesToHexString(buffer));
        }
    }

    /**
     * Convert bytes to hex string and output to logcat
     */
    public static void outputHexString(byte[] buffer, int iOffset, int iLen) {
        if (LogHelper.getLevel() < Log.INFO) {
            LogHelper.d("outputHexString : "
                    + ToolUtils.bytesToHexString(buffer, iOffset, iLen));
        }
    }
    
    /**
     * render greyscale bitmap object by given buffer and width/height
     */
    public static Bitmap renderCroppedGreyScaleBitmap(byte[] buffer,
            int iWidth, int iHeight) {
        if (buffer == null || buffer.length == 0) {
            return null;
        }

        // The buffer is read as packed rows of iWidth bytes, so it must hold at least iWidth *
        // iHeight bytes or indexing throws ArrayIndexOutOfBoundsException.
        int[] pixels = new int[iWidth * iHeight];
        int pos = 0;
        for (int i = 0; i < iHeight; i++) {
            int bindex = i * iWidth;
            for (int j = 0; j < iWidth; j++) {
                // Masking with 0xFF stops negative bytes sign-extending, and multiplying by
                // 0x00010101 copies the grey value into R, G and B; e.g. 0x80 becomes 0x808080,
                // and OR with 0xff000000 makes it opaque, 0xFF808080.
                int c = (buffer[pos + j] & 0xFF) * 0x00010101;
                pixels[bindex + j] = c | 0xff000000;
            }
            pos += iWidth;
        }
        Bitmap bitmap = Bitmap.createBitmap(iWidth, iHeight,
                Bitmap.Config.ARGB_8888);
        // The stride equals iWidth because pixels holds rows back to back with no padding.
        bitmap.setPixels(pixels, 0/* offset */, iWidth /* stride */, 0, 0,
                iWidth, iHeight);
        return bitmap;
    }
    
    /**
     * Get context object of the application
     * 
     * @return the context object, null may be returned when failed to retrieve the Context object
     */
    public static Context getApplicationContext(){
        Application application = null;
        try {
            // currentApplication is looked up by name and invoked as a static method with a null
            // receiver; any reflection failure below is turned into a null return.
            Class<?> activityThread = Class.forName("android.app.ActivityThread");
            Method currentApplication = activityThread.getMethod("currentApplication");
            application = (Application) currentApplication.invoke(null,
                    (Object[]) null);

            if (application == null) {
                return null;
            }
        } catch (ClassNotFoundException e) {
            return null;
        } catch (NoSuchMethodException e) {
            return null;
        } catch (IllegalArgumentException e) {
            return null;
        } catch (IllegalAccessException e) {
            return null;
        } catch (InvocationTargetException e) {
            return null;
        }
        
        return application.getApplicationContext();
    }

}
