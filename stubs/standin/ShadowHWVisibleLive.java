/*
 * Stand-in for the native half of com.gardanex.faceRec.HWVisibleLive (libHWVisibleLightLive), the
 * licensed liveness engine: init refuses any key and liveness finds the engine not initialised;
 * NV21ToRGB converts a frame to RGB24 (BT.601) and cutGrayPicData crops, for real; the request
 * code is derived from the device.
 */
package standin;

import android.content.Context;

import com.gardanex.faceRec.HWVisibleLive;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(HWVisibleLive.class)
public class ShadowHWVisibleLive {
    @Implementation protected static int HWInitial(byte[] key, Context context) { return ShadowFaceCoreHelper.LICENCE_REFUSED; }
    @Implementation protected static int HWRelease() { return ShadowFaceCoreHelper.NOT_INITIALISED; }

    @Implementation
    protected static int HWJudgeLiveness(byte[] img, int w, int h, int type, int[] face, int[] live, float[] info) {
        return ShadowFaceCoreHelper.NOT_INITIALISED;
    }

    @Implementation
    protected static int HwGetKeyCode(byte[] keyCode, int[] keySize, String path, Context context) {
        return DeviceKeyCode.write(keyCode, keySize, context);
    }

    @Implementation
    protected static int cutGrayPicData(byte[] image, int width, int height, byte[] out, int x, int y, int cutWidth, int cutHeight) {
        if (x < 0 || y < 0 || x + cutWidth > width || y + cutHeight > height || out.length < cutWidth * cutHeight) {
            return -1;
        }
        for (int row = 0; row < cutHeight; row++) {
            System.arraycopy(image, (y + row) * width + x, out, row * cutWidth, cutWidth);
        }
        return 0;
    }

    @Implementation
    protected static int NV21ToRGB(int width, int height, byte[] nv21, byte[] rgb) {
        if (nv21 == null || rgb == null || nv21.length < width * height * 3 / 2 || rgb.length < width * height * 3) {
            return -1;
        }
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                int lum = (nv21[y * width + x] & 0xFF) - 16;
                int uv = width * height + (y / 2) * width + (x & ~1);
                int v = (nv21[uv] & 0xFF) - 128;
                int u = (nv21[uv + 1] & 0xFF) - 128;
                int i = (y * width + x) * 3;
                rgb[i] = clamp(1.164 * lum + 1.596 * v);
                rgb[i + 1] = clamp(1.164 * lum - 0.813 * v - 0.391 * u);
                rgb[i + 2] = clamp(1.164 * lum + 2.018 * u);
            }
        }
        return 0;
    }

    private static byte clamp(double value) {
        return (byte) Math.max(0, Math.min(255, (int) Math.round(value)));
    }
}
