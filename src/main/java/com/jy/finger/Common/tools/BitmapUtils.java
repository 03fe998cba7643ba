/*
 * Converts fingerprint images between Android bitmaps and raw grey buffers, and recolours them for
 * display. Raw buffers are row-major with one unsigned byte a pixel. The getRawBy* variants decode
 * or scale any source to FpOperate.WIDTH x HEIGHT through getRawByBitmap, and bytesToBitmap goes
 * the other way. The colour helpers read every pixel, rewrite it in an int array and build a new
 * ARGB_8888 bitmap, leaving the input unchanged.
 */
package com.jy.finger.Common.tools;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Matrix;
import android.util.Base64;

import com.jy.finger.Common.FpOperate;
import com.quanetia.biometric.utils.FingerprintSeal;

/**
 * Bitmap helpers of the fingerprint readers. A raw image is one grey byte a pixel, FpOperate.WIDTH
 * x FpOperate.HEIGHT (256 x 360) unless a size is given.
 */
public class BitmapUtils {
    /** Grey level from which a pixel counts as background. */
    private static final int BACKGROUND = 200;

    /**
     * Integer luma with weights 299, 587 and 114 out of 1000, so white gives 255 and pure red
     * gives 76.
     */
    private static int grey(int color) {
        return (Color.red(color) * 299 + Color.green(color) * 587 + Color.blue(color) * 114) / 1000;
    }

    /**
     * The image with its light background made transparent and the ridges kept, darker ridges more
     * opaque.
     */
    public static Bitmap getTransparentBitmap_ex(Bitmap bitmap) {
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        int[] pixels = new int[width * height];
        bitmap.getPixels(pixels, 0, width, 0, 0, width, height);
        for (int i = 0; i < pixels.length; i++) {
            int g = grey(pixels[i]);
            // Grey 200 or lighter becomes fully transparent. A ridge pixel of grey 50 becomes
            // alpha 205 with RGB 50, so darker pixels are more opaque.
            pixels[i] = g >= BACKGROUND ? Color.TRANSPARENT : Color.argb(255 - g, g, g, g);
        }
        return Bitmap.createBitmap(pixels, width, height, Bitmap.Config.ARGB_8888);
    }

    /** Every visible pixel red, keeping its opacity. */
    public static Bitmap bitmapToRed(Bitmap bitmap) {
        // Only pixels equal to 0x00000000 are left alone; every other pixel turns red, including a
        // transparent pixel that is not black.
        return replaceBitmapColor1(bitmap, Color.TRANSPARENT, Color.RED);
    }

    /**
     * Every pixel other than oldColor painted newColor, keeping its opacity; oldColor pixels stay.
     */
    public static Bitmap replaceBitmapColor1(Bitmap bitmap, int oldColor, int newColor) {
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        int[] pixels = new int[width * height];
        bitmap.getPixels(pixels, 0, width, 0, 0, width, height);
        for (int i = 0; i < pixels.length; i++) {
            if (pixels[i] != oldColor) {
                // Alpha comes from the old pixel and RGB from newColor; newColor's own alpha is
                // dropped.
                pixels[i] = (pixels[i] & 0xFF000000) | (newColor & 0x00FFFFFF);
            }
        }
        return Bitmap.createBitmap(pixels, width, height, Bitmap.Config.ARGB_8888);
    }

    public static Bitmap rotateBitmap(Bitmap bitmap, int degrees) {
        Matrix matrix = new Matrix();
        matrix.postRotate(degrees);
        // filter true smooths the rotated pixels. For angles that are not multiples of 90, the
        // result grows to fit the rotated bounds.
        return Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
    }

    /** A grey bitmap of a raw image; null when the bytes are too few. */
    public static Bitmap bytesToBitmap(byte[] raw, int width, int height) {
        // Bytes past width x height are ignored; a 256 x 360 image needs 92160 bytes.
        if (raw == null || raw.length < width * height) {
            return null;
        }
        int[] pixels = new int[width * height];
        for (int i = 0; i < pixels.length; i++) {
            // Masking reads the byte as 0-255, so 0xC8 becomes 200 rather than -56.
            int g = raw[i] & 0xFF;
            pixels[i] = Color.rgb(g, g, g);
        }
        return Bitmap.createBitmap(pixels, width, height, Bitmap.Config.ARGB_8888);
    }

    /** The raw image of a bitmap, scaled to 256 x 360. */
    public static byte[] getRawByBitmap(Bitmap bitmap) {
        // BitmapFactory returns null for input it cannot decode, so this check also turns failures
        // in getRawByByte and getRawByFilePath into null.
        if (bitmap == null) {
            return null;
        }
        // Scales without keeping the aspect ratio, so a 512 x 512 source is squeezed to 256 x 360.
        Bitmap scaled = Bitmap.createScaledBitmap(bitmap, FpOperate.WIDTH, FpOperate.HEIGHT, true);
        int[] pixels = new int[FpOperate.WIDTH * FpOperate.HEIGHT];
        scaled.getPixels(pixels, 0, FpOperate.WIDTH, 0, 0, FpOperate.WIDTH, FpOperate.HEIGHT);
        byte[] raw = new byte[pixels.length];
        for (int i = 0; i < pixels.length; i++) {
            raw[i] = (byte) grey(pixels[i]);
        }
        return raw;
    }

    /** The raw image of an encoded image (PNG, JPEG, BMP); null when it doesn't decode. */
    public static byte[] getRawByByte(byte[] imageBytes) {
        return imageBytes == null ? null : getRawByBitmap(BitmapFactory.decodeByteArray(imageBytes, 0, imageBytes.length));
    }

    public static byte[] getRawByFilePath(String path) {
        return getRawByBitmap(BitmapFactory.decodeFile(path));
    }

    public static byte[] getRawByBase64(String base64Image) {
        try {
            // Base64.decode throws IllegalArgumentException on malformed input, which becomes null
            // like the other failures.
            return getRawByByte(Base64.decode(base64Image, Base64.DEFAULT));
        } catch (IllegalArgumentException e) {
            return null;
        }
    }

    /** The raw image as a PNG with the ridges in the given colour over transparency. */
    public static Bitmap raw2TransparentPng(byte[] raw, int width, int height, int red, int green, int blue) {
        // The PNG is written into a fixed 512 KB buffer. size goes in as the capacity and is read
        // back as the encoded length, and any nonzero return gives null.
        byte[] png = new byte[512 * 1024];
        int[] size = {png.length};
        if (FingerprintSeal.bmp2pngData2(raw, png, size, width, height, red, green, blue) != 0) {
            return null;
        }
        return BitmapFactory.decodeByteArray(png, 0, size[0]);
    }
}
