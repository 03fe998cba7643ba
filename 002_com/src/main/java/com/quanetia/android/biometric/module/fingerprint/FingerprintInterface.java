/*
 * Contract for a fingerprint sensor addressed by an index no: open and close, fill caller buffers
 * with a template or the last image, and start or stop listener-driven capture. The capture thread
 * calls acquireTemplate and then retrieveLastImage, treating positive return values as success.
 */
package com.quanetia.android.biometric.module.fingerprint;

import com.quanetia.android.biometric.core.device.BiometricInterface;
import com.quanetia.android.biometric.module.fingerprint.exception.FingerprintSensorException;

/**
 * description: fingerprint sensor interface
 */
interface FingerprintInterface extends BiometricInterface {
  public void open(int no) throws FingerprintSensorException;

  public void close(int no) throws FingerprintSensorException;

  /**
   * retrieve last image
   */
  public int retrieveLastImage(int no,byte[] imageBuffer, int[] imageWidthHeight)
      throws FingerprintSensorException;

  /**
   * acquire template
   */
  public int acquireTemplate(int no,byte[] templateBuffer) throws FingerprintSensorException;

  public void setFingerprintCaptureListener(int no, FingerprintCaptureListener listener);

    public void setFingerprintCaptureMode(int no,int captureMode);

    public void startCapture(int no) throws FingerprintSensorException;

  public void stopCapture(int no) throws FingerprintSensorException;

  void destroy();
}
