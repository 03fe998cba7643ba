/*
 * Stand-in for the native half of com.quanetia.zkfinger.FingerprintService, the licensed
 * fingerprint algorithm: init challenges the registered CheckSensor callback once, with a code
 * that differs from call to call, and refuses the licence whatever it answers; every other call
 * then finds the library not initialised.
 */
package standin;

import com.quanetia.zkfinger.FingerprintService;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(FingerprintService.class)
public class ShadowFingerprintService {
    public static final int LICENCE_REFUSED = -8;
    public static final int NOT_INITIALISED = -3;
    private static FingerprintService.CBInterface callback;
    /** The answers the callback gave to the challenges, in order. */
    public static final java.util.List<Integer> CHALLENGES = new java.util.concurrent.CopyOnWriteArrayList<>();
    private static final java.util.Random RANDOM = new java.util.Random();

    /** A fresh non-zero challenge code for a licensed library's CheckSensor callback. */
    static int challenge() {
        int code;
        do {
            code = RANDOM.nextInt();
        } while (code == 0);
        return code;
    }

    @Implementation
    protected static void SetCallBack(FingerprintService.CBInterface cb) {
        callback = cb;
    }

    @Implementation
    protected static void ResetCallBack(FingerprintService.CBInterface cb) {
        if (callback == cb) {
            callback = null;
        }
    }

    @Implementation
    protected static int init(int[] limit) {
        if (callback != null) {
            CHALLENGES.add(callback.CheckSensor(challenge()));
        }
        return LICENCE_REFUSED;
    }

    @Implementation protected static int close() { return NOT_INITIALISED; }
    @Implementation protected static int verify(byte[] a, byte[] b) { return NOT_INITIALISED; }
    @Implementation protected static int verifyId(byte[] t, String key) { return NOT_INITIALISED; }
    @Implementation protected static int setParameter(int code, int value) { return NOT_INITIALISED; }
    @Implementation protected static int extract(byte[] img, int w, int h, byte[] t, int[] size) { return NOT_INITIALISED; }
    @Implementation protected static int identify(byte[] t, byte[] db, int threshold, int max) { return NOT_INITIALISED; }
    @Implementation protected static int merge(byte[] a, byte[] b, byte[] c, byte[] t) { return NOT_INITIALISED; }
    @Implementation protected static int save(byte[] t, String id) { return NOT_INITIALISED; }
    @Implementation protected static int get(byte[] t, String id) { return NOT_INITIALISED; }
    @Implementation protected static int del(String id) { return NOT_INITIALISED; }
    @Implementation protected static int clear() { return NOT_INITIALISED; }
    @Implementation protected static int count() { return NOT_INITIALISED; }
    @Implementation protected static int version(byte[] bytes) { return NOT_INITIALISED; }
    @Implementation protected static String getMachineCode() { return ""; }
    @Implementation protected static int getTemplateQuality(byte[] t) { return NOT_INITIALISED; }
    @Implementation protected static int getLicenseType() { return NOT_INITIALISED; }
    @Implementation protected static int convertTemplate(byte[] a, byte[] b) { return NOT_INITIALISED; }
    @Implementation protected static int getTemplateLength(byte[] t) { return NOT_INITIALISED; }
}
