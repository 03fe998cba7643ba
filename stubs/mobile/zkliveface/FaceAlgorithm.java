/*
 * Stand-in for the live-face vendor SDK's algorithm class (mobile.zkliveface), which no registry
 * serves: the members LiveFaceEngine calls. The SDK checks its licence in init, and this stand-in
 * refuses it always; every call behind it then works on an algorithm that is not initialised and
 * finds no face.
 */
package mobile.zkliveface;

import android.content.Context;
import android.graphics.Bitmap;

import java.util.List;

public class FaceAlgorithm {
    /** init's answer: the licence is not in force. */
    public static final int LICENCE_REFUSED = -8;
    private int detectDistanceType = 1;
    private int threshold;

    public void setDetectDistanceType(int type) {
        detectDistanceType = type;
    }

    public int init(Context context, int mode, int flags, String appId, String appSecret) {
        return LICENCE_REFUSED;
    }

    public void setThreshold(int threshold) {
        this.threshold = threshold;
    }

    public List<YMFace> detectFromNV21(byte[] nv21, int width, int height) {
        return null;
    }

    public List<YMFace> detectFromBitmap(Bitmap bitmap) {
        return null;
    }

    public int getMask(int index) {
        return 0;
    }

    public int getQuality(int index) {
        return 0;
    }

    public int getExpression(int index) {
        return 0;
    }

    public int getLiveness(int index) {
        return 0;
    }

    public float[] getFeature(int index) {
        return null;
    }

    public int compareFeatures(float[] f1, float[] f2) {
        return 0;
    }

    public void release() {
    }
}
