/*
 * Stand-in for the native half of com.quanetia.android.biometric.util.SilkidService (libsilkid):
 * plain image work on its input. Correction samples the grid's quadrilateral of the origin
 * region of the raw image onto the target size; quality is four times the standard deviation of
 * the pixels; the smoothing averages each pixel with its right neighbour; the anti-fake check
 * compares the brightness of the image under the fake-detect light with the one under the main
 * light (a real finger lets that light through), more strictly at higher levels.
 */
package standin;

import com.quanetia.android.biometric.util.SilkidService;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

@Implements(SilkidService.class)
public class ShadowSilkidService {
    static final class Correction {
        int orgWidth;
        int orgHeight;
        int dstWidth;
        int dstHeight;
        int[] grid = new int[8];
    }

    private static final Map<Long, Correction> HANDLES = new ConcurrentHashMap<>();
    private static final AtomicLong NEXT = new AtomicLong();
    private static double fakeLightMean = -1;
    private static double mainLightMean = -1;

    @Implementation protected static long correctInit() {
        long handle = NEXT.incrementAndGet();
        HANDLES.put(handle, new Correction());
        return handle;
    }

    @Implementation protected static int correctFree(long handle) { return HANDLES.remove(handle) == null ? -1 : 0; }
    @Implementation protected static int correctQuality(long handle, int quality) { return HANDLES.containsKey(handle) ? 0 : -1; }
    @Implementation protected static int correctPerspective(long handle, int l, int t, int r, int b) { return HANDLES.containsKey(handle) ? 0 : -1; }
    @Implementation protected static int correctOption(long handle, int a, int b, int c, int d, int e, int f) { return HANDLES.containsKey(handle) ? 0 : -1; }
    @Implementation protected static int correctUniform(long handle, byte[] black, byte[] white) { return HANDLES.containsKey(handle) ? 0 : -1; }

    @Implementation
    protected static int correctSizeorigin(long handle, int width, int height) {
        Correction c = HANDLES.get(handle);
        if (c == null || width <= 0 || height <= 0) {
            return -1;
        }
        c.orgWidth = width;
        c.orgHeight = height;
        return 0;
    }

    @Implementation
    protected static int correctGrid(long handle, int ltx, int lty, int rtx, int rty, int lbx, int lby, int rbx, int rby) {
        Correction c = HANDLES.get(handle);
        if (c == null) {
            return -1;
        }
        c.grid = new int[] {ltx, lty, rtx, rty, lbx, lby, rbx, rby};
        return 0;
    }

    @Implementation
    protected static int sizeTarget(long handle, int width, int height) {
        Correction c = HANDLES.get(handle);
        if (c == null || width <= 0 || height <= 0) {
            return -1;
        }
        c.dstWidth = width;
        c.dstHeight = height;
        return 0;
    }

    @Implementation
    protected static int correctImage(long handle, byte[] image, byte[] out) {
        Correction c = HANDLES.get(handle);
        if (c == null || c.dstWidth == 0 || c.orgWidth == 0 || image == null || out == null
                || out.length < c.dstWidth * c.dstHeight || image.length < c.orgWidth * c.orgHeight) {
            return -1;
        }
        int[] g = c.grid;
        for (int y = 0; y < c.dstHeight; y++) {
            double v = (y + 0.5) / c.dstHeight;
            for (int x = 0; x < c.dstWidth; x++) {
                double u = (x + 0.5) / c.dstWidth;
                double sx = (1 - v) * ((1 - u) * g[0] + u * g[2]) + v * ((1 - u) * g[4] + u * g[6]);
                double sy = (1 - v) * ((1 - u) * g[1] + u * g[3]) + v * ((1 - u) * g[5] + u * g[7]);
                int px = Math.max(0, Math.min(c.orgWidth - 1, (int) sx));
                int py = Math.max(0, Math.min(c.orgHeight - 1, (int) sy));
                out[y * c.dstWidth + x] = image[py * c.orgWidth + px];
            }
        }
        return 0;
    }

    private static double[] meanAndDeviation(byte[] image, int x0, int y0, int x1, int y1, int width) {
        double sum = 0;
        double squares = 0;
        int n = 0;
        for (int y = y0; y < y1; y++) {
            for (int x = x0; x < x1; x++) {
                int p = image[y * width + x] & 0xFF;
                sum += p;
                squares += p * p;
                n++;
            }
        }
        double mean = n == 0 ? 0 : sum / n;
        return new double[] {mean, n == 0 ? 0 : Math.sqrt(Math.max(0, squares / n - mean * mean))};
    }

    @Implementation
    protected static int silkidComputeMainFIQ(byte[] image, int width, int height) {
        if (image == null || image.length < width * height) {
            return 0;
        }
        return (int) (4 * meanAndDeviation(image, 0, 0, width, height, width)[1]);
    }

    @Implementation
    protected static int silkidComputeMainFIQEx(long handle, byte[] image, int orgWidth, int orgHeight, int dstWidth, int dstHeight, int[] std) {
        if (image == null || std == null || std.length < 4 || image.length < orgWidth * orgHeight) {
            return -1;
        }
        int hw = orgWidth / 2;
        int hh = orgHeight / 2;
        std[0] = (int) meanAndDeviation(image, 0, 0, hw, hh, orgWidth)[1];
        std[1] = (int) meanAndDeviation(image, hw, 0, orgWidth, hh, orgWidth)[1];
        std[2] = (int) meanAndDeviation(image, 0, hh, hw, orgHeight, orgWidth)[1];
        std[3] = (int) meanAndDeviation(image, hw, hh, orgWidth, orgHeight, orgWidth)[1];
        return 0;
    }

    @Implementation
    protected static int silkidBayerSmoothWithGreenOnly(byte[] image, int width, int height) {
        if (image == null || image.length < width * height) {
            return -1;
        }
        for (int y = 0; y < height; y++) {
            for (int x = 0; x + 1 < width; x++) {
                int i = y * width + x;
                image[i] = (byte) (((image[i] & 0xFF) + (image[i + 1] & 0xFF)) / 2);
            }
        }
        return 0;
    }

    @Implementation
    protected static int silkidAntiFakeInit(int stripeX, int stripeY) {
        fakeLightMean = -1;
        mainLightMean = -1;
        return 0;
    }

    @Implementation
    protected static int silkidAntiFakeSetImage(byte[] image, int width, int height, int fakeLight) {
        if (image == null || image.length < width * height) {
            return -1;
        }
        double mean = meanAndDeviation(image, 0, 0, width, height, width)[0];
        if (fakeLight != 0) {
            fakeLightMean = mean;
        } else {
            mainLightMean = mean;
        }
        return fakeLightMean >= 0 && mainLightMean >= 0 ? 1 : 0;
    }

    @Implementation
    protected static int silkidAntiFakeGetStatus(int[] status, int level) {
        if (fakeLightMean < 0 || mainLightMean < 0) {
            return -1;
        }
        status[0] = fakeLightMean >= mainLightMean * (0.3 + 0.2 * level) ? 1 : 0;
        return 0;
    }

    @Implementation
    protected static int silkidAntiFakeFree() {
        fakeLightMean = -1;
        mainLightMean = -1;
        return 0;
    }
}
