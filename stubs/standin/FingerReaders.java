/*
 * Stand-in for what the three vendor fingerprint SDKs (ZA, LAPI, CID4K) share here: the reader is
 * a SensorDevice attached with the vendor's USB ids, holding the 256 x 360 image a run places on
 * it; templates are derived from the image (FingerprintModuleDevice.template) and scored 0-100 by
 * how close their blocks are.
 */
package standin;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;

import javax.imageio.ImageIO;

public final class FingerReaders {
    public static final int WIDTH = 256;
    public static final int HEIGHT = 360;

    private FingerReaders() {
    }

    /** The attached reader with these ids, or null. */
    public static SensorDevice reader(int vid, int pid) {
        UsbDevices.Device device = UsbDevices.find(vid, pid);
        return device instanceof SensorDevice ? (SensorDevice) device : null;
    }

    /** The image on the reader; null when none is attached or no finger is on it. */
    public static byte[] image(int vid, int pid) {
        SensorDevice reader = reader(vid, pid);
        byte[] image = reader == null ? null : reader.image;
        return image == null || image.length < WIDTH * HEIGHT ? null : image;
    }

    /** A raw image as an 8-bit grey BMP; null when it can't be written. */
    public static byte[] toBmp(byte[] raw) {
        BufferedImage bmp = new BufferedImage(WIDTH, HEIGHT, BufferedImage.TYPE_BYTE_GRAY);
        bmp.getRaster().setDataElements(0, 0, WIDTH, HEIGHT, raw);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try {
            return ImageIO.write(bmp, "bmp", out) ? out.toByteArray() : null;
        } catch (IOException e) {
            return null;
        }
    }

    public static byte[] template(byte[] raw) {
        return FingerprintModuleDevice.template(raw, WIDTH, HEIGHT);
    }

    /** 100 less the mean difference of the templates' blocks; 0 for unlike lengths. */
    public static int score(byte[] a, byte[] b) {
        if (a == null || b == null || a.length < FingerprintModuleDevice.TEMPLATE_LENGTH || b.length < FingerprintModuleDevice.TEMPLATE_LENGTH) {
            return 0;
        }
        long diff = 0;
        for (int i = 0; i < FingerprintModuleDevice.TEMPLATE_LENGTH; i++) {
            diff += Math.abs((a[i] & 0xFF) - (b[i] & 0xFF));
        }
        return (int) Math.max(0, 100 - diff / FingerprintModuleDevice.TEMPLATE_LENGTH);
    }

    /** Quality 0-100 from the spread of the pixels (a blank image has none). */
    public static int quality(byte[] raw) {
        if (raw == null || raw.length == 0) {
            return 0;
        }
        double sum = 0;
        double squares = 0;
        for (byte b : raw) {
            sum += b & 0xFF;
            squares += (b & 0xFF) * (b & 0xFF);
        }
        double mean = sum / raw.length;
        return (int) Math.min(100, Math.sqrt(Math.max(0, squares / raw.length - mean * mean)) / 1.28);
    }
}
