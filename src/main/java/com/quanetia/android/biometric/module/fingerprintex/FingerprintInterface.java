/*
 * Operations on fingerprint sensors addressed by an integer index. Capture results come back
 * through the listener registered for that index, not as return values.
 */
package com.quanetia.android.biometric.module.fingerprintex;

import com.quanetia.android.biometric.module.fingerprintex.exception.FingerprintException;

public interface FingerprintInterface {
    void open(int index)throws FingerprintException;
    void close(int index)throws FingerprintException;
    void setFingerprintCaptureListener(int index, FingerprintCaptureListener listener);
    void startCapture(int index)throws FingerprintException;
    void stopCapture(int index)throws FingerprintException;
    void destroy();
}
