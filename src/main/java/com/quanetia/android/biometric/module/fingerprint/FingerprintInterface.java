/*
 * Declares the fingerprint contract layered on BiometricInterface, with every operation addressed
 * by sensor index: open and close, template acquisition, last-image retrieval, listener and
 * capture-mode setup, starting and stopping capture, and sleep and wake.
 */
package com.quanetia.android.biometric.module.fingerprint;

import com.quanetia.android.biometric.core.device.BiometricInterface;
import com.quanetia.android.biometric.module.fingerprint.exception.FingerprintSensorException;

interface FingerprintInterface extends BiometricInterface {

    @Override
    void open(int index) throws FingerprintSensorException;

    @Override
    void close(int index) throws FingerprintSensorException;

    /**
     * The capture thread passes a 480 × 640 byte buffer and a two-element pIsFinger array, and
     * treats a positive return as success.
     */
    int retrieveLastImage(int index, byte[] image, int[] pIsFinger) throws FingerprintSensorException;

    /**
     * Fills the given buffer; the capture thread treats a positive return as the template length.
     */
    int acquireTemplate(int index, byte[] template) throws FingerprintSensorException;

    void setFingerprintCaptureListener(int index, FingerprintCaptureListener listener);

    void setFingerprintCaptureMode(int index, int nCaptureMode);

    //开启捕获图像线程
    void startCapture(int index) throws FingerprintSensorException;
    //关闭捕获图像线程
    void stopCapture(int index) throws FingerprintSensorException;

    @Override
    void destroy();

    void setNIDFPModuleListener(NIDFPModuleListener nidFpModuleListener);
    /**
     * Length of the most recently acquired template.
     */
    int getLastTempLen();
    void sleep(int index);
    void wakeUp(int index);

}
