/*
 * Stand-in for the native half of com.quanetia.util.ZTHelperService (libzkhelper): imageConvert
 * scales a grey image (one byte a pixel) to the size asked, by averaging the source pixels each
 * target pixel covers; checkSensor is a licence probe and always refuses.
 */
package standin;

import com.quanetia.util.ZTHelperService;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(ZTHelperService.class)
public class ShadowZTHelperService {
    public static final int LICENCE_REFUSED = -8;

    @Implementation
    protected static int checkSensor(long handle, int param) {
        return LICENCE_REFUSED;
    }

    @Implementation
    protected static int imageConvert(byte[] src, byte[] dst, int srcWidth, int srcHeight, int dstWidth, int dstHeight) {
        if (src == null || dst == null || srcWidth <= 0 || srcHeight <= 0 || dstWidth <= 0 || dstHeight <= 0
                || src.length < srcWidth * srcHeight || dst.length < dstWidth * dstHeight) {
            return -1;
        }
        for (int y = 0; y < dstHeight; y++) {
            int y0 = y * srcHeight / dstHeight;
            int y1 = Math.max(y0 + 1, (y + 1) * srcHeight / dstHeight);
            for (int x = 0; x < dstWidth; x++) {
                int x0 = x * srcWidth / dstWidth;
                int x1 = Math.max(x0 + 1, (x + 1) * srcWidth / dstWidth);
                int sum = 0;
                for (int sy = y0; sy < y1; sy++) {
                    for (int sx = x0; sx < x1; sx++) {
                        sum += src[sy * srcWidth + sx] & 0xFF;
                    }
                }
                dst[y * dstWidth + x] = (byte) (sum / ((y1 - y0) * (x1 - x0)));
            }
        }
        return 0;
    }
}
