/*
 * Stand-in for the native half of com.gardanex.faceRec.FaceCoreHelper (libHWFaceLibSDK), the
 * licensed face engine: the model file loads when it is there, init refuses any key (no key can be
 * verified here), and every call behind it finds the engine not initialised.
 */
package standin;

import android.content.Context;

import com.gardanex.faceRec.FaceCoreHelper;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.io.File;

@Implements(FaceCoreHelper.class)
public class ShadowFaceCoreHelper {
    public static final int LICENCE_REFUSED = -8;
    public static final int NOT_INITIALISED = -3;

    @Implementation
    protected static int HwLoadBin(String binFile) {
        File file = new File(binFile);
        return file.isFile() && file.length() > 0 ? 0 : -1;
    }

    @Implementation protected static int HwInitFace(byte[] handle, byte[] key, Context context) { return LICENCE_REFUSED; }
    @Implementation protected static int HwReleaseFace(byte[] handle) { return NOT_INITIALISED; }
    @Implementation protected static int HwSetThreadNum(byte[] handle, int n) { return NOT_INITIALISED; }
    @Implementation protected static int HwDetectMultiFaceAndEyeEx(byte[] h, byte[] gray, int w, int ht, int[] rects, int[] num) { return NOT_INITIALISED; }
    @Implementation protected static int HwGetFeatureSize(byte[] handle, int[] size) { return NOT_INITIALISED; }
    @Implementation protected static int HwGetFaceFeatureEx(byte[] h, byte[] img, int w, int ht, int[] rects, byte[] f) { return NOT_INITIALISED; }
    @Implementation protected static int HwCompareFeature(byte[] h, byte[] f1, byte[] f2, float[] score) { return NOT_INITIALISED; }
}
