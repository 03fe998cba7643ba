/*
 * Lists the per-index lifecycle a sensor offers: open and close the device, register a capture
 * listener, start and stop background capture, and destroy it to release everything.
 */
package com.quanetia.android.biometric.module.fingervein;

import com.quanetia.android.biometric.core.device.BiometricInterface;
import com.quanetia.android.biometric.module.fingervein.exception.FingerVeinException;

/*package*/
interface FingerVeinInterface extends BiometricInterface {
    void open(int deviceIndex) throws FingerVeinException ;

    void close(int deviceIndex) throws FingerVeinException ;

    void setFingerVeinCaptureListener(int deviceIndex, FingerVeinCaptureListener fingerprintCaptureListener);

    void startCapture(int deviceIndex)throws FingerVeinException ;

    void stopCapture(int deviceIndex)throws FingerVeinException ;

    void destroy();
}
