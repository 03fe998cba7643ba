/*
 * Turns BGR24 frames from the live-face service into opaque Android bitmaps.
 */
package com.quanetia.android.biometric;

import android.graphics.Bitmap;

/**
 * Image conversions of the live-face service.
 */
final class ImageConverter {
    private ImageConverter() {
    }

    /**
     * A bitmap of a BGR24 image (three bytes a pixel, blue first); null for a short buffer.
     */
    static Bitmap convertToBitmap(byte[] bgr24, int width, int height) {
        // Rejects non-positive sizes before multiplying, and any buffer shorter than width x
        // height x 3; extra bytes are ignored.
        if (bgr24 == null || width <= 0 || height <= 0 || bgr24.length < width * height * 3) {
            return null;
        }
        int[] pixels = new int[width * height];
        for (int i = 0; i < pixels.length; i++) {
            // Byte 0 of each triple is blue and byte 2 is red, so (10, 20, 30) becomes 0xFF1E140A,
            // with alpha forced to opaque.
            pixels[i] = 0xFF000000 | ((bgr24[i * 3 + 2] & 0xFF) << 16) | ((bgr24[i * 3 + 1] & 0xFF) << 8) | (bgr24[i * 3] & 0xFF);
        }
        return Bitmap.createBitmap(pixels, width, height, Bitmap.Config.ARGB_8888);
    }
}
