/*
 * Stand-in for the native half of com.quanetia.zkfinger.IDFprService (libzksensorcore, libIDFpr),
 * the licensed ID-fingerprint library of the optical reader: the first call challenges the
 * registered CheckSensor callback once and refuses the licence whatever it answers, so every call
 * finds the library not initialised.
 */
package standin;

import com.quanetia.zkfinger.IDFprService;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(IDFprService.class)
public class ShadowZkfingerIDFprService {
    private static IDFprService.CBInterface callback;
    private static boolean challenged;

    @Implementation
    protected static void SetCallBack(IDFprService.CBInterface cb) {
        callback = cb;
        challenged = false;
    }

    @Implementation
    protected static void ResetCallBack(IDFprService.CBInterface cb) {
        if (callback == cb) {
            callback = null;
        }
    }

    private static synchronized int refused() {
        if (callback != null && !challenged) {
            challenged = true;
            callback.CheckSensor(ShadowFingerprintService.challenge());
        }
        return ShadowFingerprintService.NOT_INITIALISED;
    }

    @Implementation protected static int FP_ImageMatch(byte[] cutImage, byte[] wsq, float[] quality) { return refused(); }
    @Implementation protected static int FP_GetQualityScore(byte[] dataImage, byte[] regbuffer) { return refused(); }
    @Implementation protected static int FP_GetVersion(byte[] version) { return refused(); }
}
