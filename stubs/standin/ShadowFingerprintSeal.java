/*
 * Stand-in for the native half of com.quanetia.biometric.utils.FingerprintSeal
 * (libfingerprintseal): encodes a grey raw image (one byte a pixel) as PNG with javax.imageio.
 * The plain variants write grey (inverted when reverse is not 0; the dpi is not recorded); the "2" variants write the ridges in the colour the caller passes (its last three
 * arguments, red, green, blue) over transparency, darker pixels more opaque. Data variants take
 * the buffer's capacity in pngBufSize[0] and write the PNG's length back. 0 on success, -1 when
 * the input is short or the PNG does not fit.
 */
package standin;

import com.quanetia.biometric.utils.FingerprintSeal;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

import javax.imageio.ImageIO;

@Implements(FingerprintSeal.class)
public class ShadowFingerprintSeal {
    static byte[] png(byte[] raw, int width, int height, int a, int b, int c, boolean coloured) {
        if (raw == null || width <= 0 || height <= 0 || raw.length < width * height) {
            return null;
        }
        BufferedImage image = new BufferedImage(width, height,
                coloured ? BufferedImage.TYPE_INT_ARGB : BufferedImage.TYPE_BYTE_GRAY);
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                int grey = raw[y * width + x] & 0xFF;
                if (coloured) {
                    image.setRGB(x, y, ((255 - grey) << 24) | ((a & 0xFF) << 16) | ((b & 0xFF) << 8) | (c & 0xFF));
                } else {
                    int v = c != 0 ? 255 - grey : grey;
                    image.getRaster().setSample(x, y, 0, v);
                }
            }
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try {
            ImageIO.write(image, "png", out);
        } catch (IOException e) {
            return null;
        }
        return out.toByteArray();
    }

    private static int toFile(byte[] png, String path) {
        try {
            Files.write(new File(path).toPath(), png);
            return 0;
        } catch (IOException | RuntimeException e) {
            return -1;
        }
    }

    private static int toBuffer(byte[] png, byte[] pngBuf, int[] pngBufSize) {
        if (pngBuf == null || pngBufSize == null || png.length > Math.min(pngBuf.length, pngBufSize[0])) {
            return -1;
        }
        System.arraycopy(png, 0, pngBuf, 0, png.length);
        pngBufSize[0] = png.length;
        return 0;
    }

    @Implementation
    protected static int bmp2pngFile(byte[] bmpBuf, String outputfile, int width, int height, int dpix, int dpiy, int reverse) {
        byte[] png = png(bmpBuf, width, height, dpix, dpiy, reverse, false);
        return png == null ? -1 : toFile(png, outputfile);
    }

    @Implementation
    protected static int bmp2pngData(byte[] bmpBuf, byte[] pngBuf, int[] pngBufSize, int width, int height, int dpix, int dpiy, int reverse) {
        byte[] png = png(bmpBuf, width, height, dpix, dpiy, reverse, false);
        return png == null ? -1 : toBuffer(png, pngBuf, pngBufSize);
    }

    @Implementation
    protected static int bmp2pngFile2(byte[] bmpBuf, String outputfile, int width, int height, int red, int green, int blue) {
        byte[] png = png(bmpBuf, width, height, red, green, blue, true);
        return png == null ? -1 : toFile(png, outputfile);
    }

    @Implementation
    protected static int bmp2pngData2(byte[] bmpBuf, byte[] pngBuf, int[] pngBufSize, int width, int height, int red, int green, int blue) {
        byte[] png = png(bmpBuf, width, height, red, green, blue, true);
        return png == null ? -1 : toBuffer(png, pngBuf, pngBufSize);
    }
}
