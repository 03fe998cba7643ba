/*
 * Stand-in for the CID4K reader SDK's fingerprint image (cn.com.pelnofen.fp), which no registry
 * serves: a 256 x 360 grey raw image, made from a capture or decoded from an image file or bytes.
 */
package cn.com.pelnofen.fp;

import android.graphics.Bitmap;
import android.graphics.Color;

import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;

import javax.imageio.ImageIO;

import standin.FingerReaders;

public class FingerprintImage {
    public final byte[] raw;

    FingerprintImage(byte[] raw) {
        this.raw = raw;
    }

    private static FingerprintImage of(BufferedImage image) {
        if (image == null) {
            return null;
        }
        BufferedImage grey = new BufferedImage(FingerReaders.WIDTH, FingerReaders.HEIGHT, BufferedImage.TYPE_BYTE_GRAY);
        Graphics2D g = grey.createGraphics();
        g.drawImage(image, 0, 0, FingerReaders.WIDTH, FingerReaders.HEIGHT, null);
        g.dispose();
        byte[] raw = new byte[FingerReaders.WIDTH * FingerReaders.HEIGHT];
        grey.getRaster().getDataElements(0, 0, FingerReaders.WIDTH, FingerReaders.HEIGHT, raw);
        return new FingerprintImage(raw);
    }

    public static FingerprintImage fromFile(File file) {
        try {
            return of(ImageIO.read(file));
        } catch (IOException e) {
            return null;
        }
    }

    /** data: an encoded image (PNG, JPEG, BMP); null when it doesn't decode. */
    public static FingerprintImage fromData(byte[] data, int format) {
        try {
            return data == null ? null : of(ImageIO.read(new ByteArrayInputStream(data)));
        } catch (IOException e) {
            return null;
        }
    }

    /** The image as an 8-bit grey BMP. */
    public byte[] convert2Bmp() {
        return FingerReaders.toBmp(raw);
    }

    /** The ridges in the colour given over transparency, darker ridges more opaque. */
    public Bitmap getColoredFingerprint(int color) {
        int[] pixels = new int[raw.length];
        for (int i = 0; i < raw.length; i++) {
            pixels[i] = ((255 - (raw[i] & 0xFF)) << 24) | (color & 0x00FFFFFF);
        }
        return Bitmap.createBitmap(pixels, FingerReaders.WIDTH, FingerReaders.HEIGHT, Bitmap.Config.ARGB_8888);
    }
}
