/*
 * Declares a one-method callback that hands an implementer an integer result from a capture.
 */
package com.quanetia.android.biometric.module.fingerprint;

public interface NIDFPModuleListener {
    public void OnCapture(int ret);
}
