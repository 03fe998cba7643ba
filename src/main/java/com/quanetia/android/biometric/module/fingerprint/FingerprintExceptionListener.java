/*
 * Callback interface whose single no-argument method signals an exception without details.
 */
package com.quanetia.android.biometric.module.fingerprint;

public interface FingerprintExceptionListener {
    void OnException();
}
