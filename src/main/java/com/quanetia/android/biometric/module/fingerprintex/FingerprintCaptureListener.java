/*
 * Callbacks through which a capture source hands back a captured image or extracted template, or
 * reports that either step failed.
 */
package com.quanetia.android.biometric.module.fingerprintex;

import com.quanetia.android.biometric.module.fingerprintex.exception.FingerprintException;

public interface FingerprintCaptureListener {
    public void captureOK(byte[] fpImage);
    public void captureError(FingerprintException e);
    public void extractOK(byte[] fpTemplate);
    public void extractError(int errorCode);
}
