/*
 * Stand-in for the native half of com.quanetia.biometric.IDFprService (libIDFpr), the licensed
 * ID-fingerprint algorithm: begin refuses the licence, and every call behind it finds the library
 * not initialised.
 */
package standin;

import android.content.Context;

import com.quanetia.biometric.IDFprService;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(IDFprService.class)
public class ShadowIDFprService {
    public static final int LICENCE_REFUSED = -8;
    public static final int NOT_INITIALISED = -3;

    @Implementation protected static int begin(Context context) { return LICENCE_REFUSED; }
    @Implementation protected static int end() { return NOT_INITIALISED; }
    @Implementation protected static int imageMatch(byte[] image, byte[] feature, float[] score) { return NOT_INITIALISED; }
    @Implementation protected static int getQualityScore(byte[] image, byte[] score) { return NOT_INITIALISED; }
    @Implementation protected static int getVersion(byte[] version) { return NOT_INITIALISED; }
    @Implementation protected static int featureExtract(byte userId, byte fingerId, byte[] image, byte[] template) { return NOT_INITIALISED; }
    @Implementation protected static int featureMatch(byte[] a, byte[] b, float[] score) { return NOT_INITIALISED; }
}
