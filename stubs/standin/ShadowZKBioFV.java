/*
 * Stand-in for the native half of com.quanetia.biometric.ZKBioFV (libzkfv), the licensed
 * finger-vein algorithm: init challenges the registered CheckSensor callback once (a fresh code
 * each time) and refuses the licence (handle 0) whatever it answers; every call behind it finds the
 * library not initialised.
 */
package standin;

import com.quanetia.biometric.ZKBioFV;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(ZKBioFV.class)
public class ShadowZKBioFV {
    private static ZKBioFV.CBInterface callback;

    @Implementation protected static void SetCallBack(ZKBioFV.CBInterface cb) { callback = cb; }

    @Implementation
    protected static void ResetCallBack(ZKBioFV.CBInterface cb) {
        if (callback == cb) {
            callback = null;
        }
    }

    @Implementation
    protected long init(int width, int height, String dbFile) {
        if (callback != null) {
            callback.CheckSensor(ShadowFingerprintService.challenge());
        }
        return 0;
    }

    @Implementation protected void finish() { }
    @Implementation protected int getTemplateSize(String templ) { return ShadowFingerprintService.NOT_INITIALISED; }
    @Implementation protected String extract(byte[] content) { return null; }
    @Implementation protected int verify(String a, String b) { return ShadowFingerprintService.NOT_INITIALISED; }
    @Implementation protected int dbSet(String user, String[] templates) { return ShadowFingerprintService.NOT_INITIALISED; }
    @Implementation protected String[] dbGet(String user) { return null; }
    @Implementation protected int dbCount() { return ShadowFingerprintService.NOT_INITIALISED; }
    @Implementation protected int dbTemplateCountById(String user) { return ShadowFingerprintService.NOT_INITIALISED; }
    @Implementation protected int dbDel(String user) { return ShadowFingerprintService.NOT_INITIALISED; }
    @Implementation protected int dbReset() { return ShadowFingerprintService.NOT_INITIALISED; }
    @Implementation protected String dbIdentify(String templ, int limit, int timeout) { return null; }
    @Implementation protected int getParem(int code) { return ShadowFingerprintService.NOT_INITIALISED; }
    @Implementation protected int setParam(int code, int value) { return ShadowFingerprintService.NOT_INITIALISED; }
    @Implementation protected static int TestFunc() { return 0; }
}
