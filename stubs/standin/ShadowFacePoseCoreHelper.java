/*
 * Stand-in for the native half of com.gardanex.faceRec.FacePoseCoreHelper (libHWFacePoseLibSDK),
 * the licensed pose engine: init refuses any key and the calls behind it find the engine not
 * initialised; the request code for the licence server is derived from the device.
 */
package standin;

import android.content.Context;

import com.gardanex.faceRec.FacePoseCoreHelper;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(FacePoseCoreHelper.class)
public class ShadowFacePoseCoreHelper {
    @Implementation protected static int HwInitFace(byte[] key, Context context) { return ShadowFaceCoreHelper.LICENCE_REFUSED; }
    @Implementation protected static int HwReleaseFace() { return ShadowFaceCoreHelper.NOT_INITIALISED; }
    @Implementation protected static int HwDetectMultiFaceAndEyeEx(byte[] img, int w, int h, int[] face, int[] eye) { return ShadowFaceCoreHelper.NOT_INITIALISED; }
    @Implementation protected static int HwGetEyes(int[] face, int[] eye) { return ShadowFaceCoreHelper.NOT_INITIALISED; }
    @Implementation protected static int HwVerifyFaceInstruction(byte[] img, int w, int h, int[] face, int instruction, int[] data) { return ShadowFaceCoreHelper.NOT_INITIALISED; }

    @Implementation
    protected static int HwGetKeyCode(byte[] keyCode, int[] keySize, Context context) {
        return DeviceKeyCode.write(keyCode, keySize, context);
    }
}
