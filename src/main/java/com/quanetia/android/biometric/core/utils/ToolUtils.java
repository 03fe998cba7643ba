/*
 * Static helpers for the biometric device code. They format bytes as upper-case hex, with logging
 * variants capped at MAX_HEX_LEN bytes and gated by LogHelper's level. They also convert between
 * one-byte-per-pixel grey buffers and Android bitmaps, and pack or unpack little-endian integers.
 * The remaining helpers check USB vendor and product IDs, sleep, and find the application context
 * by reflection. MAX_HEX_LEN is the only mutable state, and setMaxHexLogLen changes it for every
 * later call.
 */
package com.quanetia.android.biometric.core.utils;

import android.app.Application;
import android.content.Context;
import android.graphics.Bitmap;
import android.util.Log;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.nio.ByteBuffer;

public class ToolUtils {

    //HEX字符
    private static final char[] HexCode = {'0','1','2','3','4','5','6','7','8','9','a','b','c','d','e','f'};

    /**
     * The byte cap applies to both outputHexString overloads.
     */
    private static int MAX_HEX_LEN = 64;

    public static void setMaxHexLogLen(int hexLen){
        MAX_HEX_LEN = hexLen;
    }

    public static String bytesToHexString(byte[] buffer){
        if(buffer == null){
            return "";
        }
        StringBuilder stringBuilder = new StringBuilder();
        for (int i = 0; i < buffer.length; i++) {
            // The unsigned shift plus mask picks the high nibble. For byte 0xAB, (0xFFFFFFAB >>>
            // 4) & 0x0F is 0xA.
            stringBuilder.append(HexCode[(buffer[i] >>> 4) & 0x0F]);
            stringBuilder.append(HexCode[buffer[i] & 0x0F]);
        }

        // HexCode is lower-case, so this upper-casing is what makes the output upper-case.
        return stringBuilder.toString().toUpperCase();
    }

    public static String bytesToHexString(byte[] buffer, int startPos, int len){
        // A null buffer, a zero length or a window past the end gives an empty string instead of
        // an exception.
        if(buffer == null || startPos < 0 || len <= 0 || startPos + len > buffer.length){
            return "";
        }
        StringBuilder stringBuilder = new StringBuilder();
        for (int i = 0; i < len; i++) {
            stringBuilder.append(HexCode[(buffer[startPos + i] >>> 4) & 0x0F]);
            stringBuilder.append(HexCode[buffer[startPos + i] & 0x0F]);
        }

        return stringBuilder.toString().toUpperCase();
    }

    /*输出 HEX 日志*/
    public static void outputHexString(byte[] buffer){
        // This uses the same gate as LogHelper.d, so the hex string is built only when it would
        // actually be printed.
        if (LogHelper.getLevel() < Log.INFO) {
            // The dump is truncated to the first MAX_HEX_LEN bytes. A null buffer gives len 0,
            // which bytesToHexString turns into an empty string.
            int len = buffer == null ? 0 : Math.min(buffer.length, MAX_HEX_LEN);
            LogHelper.d("outputHexString : " + ToolUtils.bytesToHexString(buffer, 0, len));
        }
    }
    /*输出 HEX 日志*/
    public static void outputHexString(byte[] buffer, int startPos, int len){
        if (LogHelper.getLevel() < Log.INFO) {
            // Only len is capped here. A bad startPos still reaches bytesToHexString, which
            // returns an empty string.
            if(len > MAX_HEX_LEN){
                len = MAX_HEX_LEN;
            }
            LogHelper.d("outputHexString : " + ToolUtils.bytesToHexString(buffer, startPos, len));
        }
    }

    public static Bitmap renderCroppedGreyScaleBitmap(byte[] imgData, int width, int height) {
        if (imgData == null || imgData.length == 0){
            return null;
        }
        // imgData must hold at least width*height grey bytes in row order. Only a null or empty
        // array is rejected up front.
        int[] colors = new int[width * height];
        int row = 0;
        for (int i = 0; i < height; i++) {
            for (int j = 0; j < width; j++) {
                int gray = imgData[row + j] & 0xff;
                // Multiplying by 0x010101 copies the grey value into red, green and blue, so gray
                // 0x80 becomes 0xFF808080.
                colors[i * width + j] = 0xFF000000 | gray * 0x00010101;
            }
            row += width;
        }

        // RGB_565 keeps 5, 6 and 5 bits per channel, so setPixels quantises the 256 grey levels.
        Bitmap bitmap = Bitmap.createBitmap(width,height, Bitmap.Config.RGB_565);
        bitmap.setPixels(colors, 0, width, 0, 0, width, height);

        return bitmap;
    }

    public static Bitmap renderCroppedGreyScaleRGBABitmap(byte[] imgData, int width, int height){
        // Each grey byte becomes four bytes in R, G, B, A order with alpha 0xFF. This is the
        // layout copyPixelsFromBuffer expects for ARGB_8888, which throws if the buffer holds
        // fewer than width*height*4 bytes.
        byte[] colors = new byte[imgData.length * 4];
        for(int i = 0; i < imgData.length; i++){
            colors[i * 4 + 2] = imgData[i];
            colors[i * 4 + 1] = imgData[i];
            colors[i * 4 + 0] = imgData[i];
            colors[i * 4 + 3] = (byte)(0xff);
        }

        Bitmap bitmap = Bitmap.createBitmap(width,height, Bitmap.Config.ARGB_8888);
        bitmap.copyPixelsFromBuffer(ByteBuffer.wrap(colors));

        return bitmap;
    }

    public static Context getApplicationContext(){
        Application application = null;
        // A failure to find or call the method, or no current application, returns null instead of
        // throwing.
        try {
            Class<?> activityThreadClass = Class.forName("android.app.Activity"+"Thread");
            // look up the current application through the hidden ActivityThread API
            Method method = activityThreadClass.getMethod("currentApplication");

            // currentApplication is static, so no receiver is passed.
            application = (Application) method.invoke(null, (Object[]) null);
            if(application == null){
                return null;
            }
        } catch (ClassNotFoundException | NoSuchMethodException | IllegalArgumentException | IllegalAccessException | InvocationTargetException e) {
            return null;
        }

        return  application.getApplicationContext();
    }

    public static byte[] intToByteArray(int value){
        byte[] byte_src = new byte[4];
        // Bytes are stored little-endian, so 0x12345678 becomes {0x78, 0x56, 0x34, 0x12}.
        byte_src[0] = (byte) ((value) & 0xFF);
        byte_src[1] = (byte) ((value & 0xFF00) >> 8);
        byte_src[2] = (byte) ((value & 0xFF0000) >> 16);
        // The mask and shift sign-extend here, but the byte cast keeps only the low 8 bits, so the
        // top byte is still correct.
        byte_src[3] = (byte) ((value & 0xFF000000) >> 24);

        return byte_src;
    }

    /**
     * Inverse of intToByteArray. It reads only bytes[0..3].
     */
    public static int byteArrayToInt(byte[] bytes) {
        // bytes needs at least four elements. The result is signed, so four 0xFF bytes give -1.
        return (bytes[0] & 0xFF)
                | ((bytes[1] & 0xFF) << 8)
                | ((bytes[2] & 0xFF) << 16)
                | ((bytes[3] & 0xFF) << 24);
    }

    public static long byteArrayToUint(byte[] bytes, int offset, int length) {
        long outcome = 0;

        // Any other length returns 0.
        if(length != 2 && length != 4 && length != 8){
            return outcome;
        }

        // at most the low four bytes are read, little-endian
        outcome = (bytes[offset] & 0xFF) | ((bytes[offset + 1] & 0xFF) << 8);
        if (length >= 4) {
            // Casting to long before the 24-bit shift keeps a top byte of 0x80 or more from going
            // negative. The bytes {0, 0, 0, 0x80} give 2147483648.
            outcome |= ((bytes[offset + 2] & 0xFF) << 16) | ((long) (bytes[offset + 3] & 0xFF) << 24);
        }

        return outcome;
    }

    public static boolean isNIDFPSensor(int vid, int pid) {
        // Both ends of the product range are inclusive.
        if (0x1B55 == vid && pid >= 0x0300 && pid <= 0x03FF) {
            return true;
        }
        return false;
    }

    public static boolean isZKFPModule(int vid, int pid) {
        if (0x1B55 == vid && 0x0121 == pid) {
            return true;
        }
        return false;
    }

    public static void sleep( int nMs ) {
        try {
            // An interrupt ends the sleep early and is only printed. Catching it leaves the
            // thread's interrupted flag cleared.
            Thread.sleep( nMs );
        } catch( InterruptedException e ) {
            e.printStackTrace();
        }
    }


    public static byte[] bitmap2ARGB8888(Bitmap bitmap, int[] w_out, int []h_out){
        // A mutable ARGB_8888 copy is made so the caller's bitmap keeps its pixels when the copy
        // is recycled. Bitmap.copy returns null when the copy cannot be made.
        Bitmap bmap = bitmap.copy(Bitmap.Config.ARGB_8888, true);
        if (bmap == null){
            return null;
        }

        // w_out and h_out are out-parameters and need at least one element each.
        w_out[0] = bmap.getWidth();
        h_out[0] = bmap.getHeight();

        ByteBuffer buffer = ByteBuffer.allocate(bmap.getByteCount());
        bmap.copyPixelsToBuffer(buffer);
        bmap.recycle();

        // The result holds four bytes per pixel in R, G, B, A order.
        return buffer.array();
    }

    public static byte[] bitmap2Gray256(Bitmap bitmap, int[] w_out, int []h_out){
        Bitmap bmap = bitmap.copy(Bitmap.Config.ARGB_8888, true);
        if (bmap == null){
            return null;
        }

        w_out[0] = bmap.getWidth();
        h_out[0] = bmap.getHeight();

        byte[] imgData = new byte[w_out[0] * h_out[0]];
        ByteBuffer buffer = ByteBuffer.allocate(bmap.getByteCount());
        bmap.copyPixelsToBuffer(buffer);

        byte[] tmp = buffer.array();
        // Byte 2 of each four-byte pixel, the blue channel, is taken as the grey value. This fits
        // grey images, whose three colour channels are equal.
        for (int i = 0; i < tmp.length/4;i++){
            imgData[i] = tmp[i * 4 + 2];
        }

        bmap.recycle();

        return imgData;
    }
}
