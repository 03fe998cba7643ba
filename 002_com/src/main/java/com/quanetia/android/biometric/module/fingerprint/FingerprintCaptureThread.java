/*
 * Runnable that polls a FingerprintSensor until cancelled. Each pass acquires a template into a
 * fixed 2048-byte buffer; in capture mode 1 it also pulls the last image into a lazily allocated
 * 480 by 640 buffer. Results go to the listener stored under "key.capture.listener." + index. If
 * the sensor reports a connection fault, the loop closes, waits and reopens it before reporting
 * the error. cancel() sets a volatile flag and waits up to two seconds on a latch that run()
 * releases when its loop ends.
 */
package com.quanetia.android.biometric.module.fingerprint;

import com.quanetia.android.biometric.core.utils.LogHelper;
import com.quanetia.android.biometric.module.fingerprint.exception.FingerprintSensorException;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * description: worker thread to capture fingerprint image & fingerprint template
 */

class FingerprintCaptureThread implements java.lang.Runnable {
  /** template buffer **/
  private byte[] mTemplateBuffer;

  private static final int IMAGE_WIDTH = 480;

  private static final int IMAGE_HEIGHT = 640;

  private static final int TEMPLATE_SIZE = 2048;

  private static final int CAPTURE_INTERVAL = 100;

  private static final int RETRIEVE_INTERVAL = 50;

  private FingerprintSensor fingerprintSensor = null;

  private int index = 0;

  private FingerprintCaptureListener fingerprintCaptureListener = null;

  /**
   * Volatile so that a flag set by cancel() on another thread is seen by the loop in run().
   */
  private volatile boolean isCancel = false;

  /**
   * Mode 1 also retrieves the image; any other value reports the template only, with null image
   * buffer and dimensions.
   */
  private int captureMode = 1;

  private CountDownLatch countdownLatch = null;

  public FingerprintCaptureThread(FingerprintSensor fingerprintSensor, int index) {
    this.countdownLatch = new CountDownLatch(1);
    this.mTemplateBuffer = new byte[TEMPLATE_SIZE];
    this.fingerprintSensor = fingerprintSensor;
    this.index = index;
    // The listener is fetched once here, so the thread keeps whatever the sensor's map held under
    // this key at construction.
    this.fingerprintCaptureListener = (FingerprintCaptureListener) fingerprintSensor
        .getFingerprintCaptureListenerList().get(
            "key.capture.listener." + index);
  }

  byte[] mImageBuffer = null;

  public void run() {
    while (!isCancel) {
      // capture and get fingerprint template/image in buffer
      try {
        int res;
        int[] imageWidthHeight = null;
        // A positive result means success; in mode 1 res is replaced by the image call's result,
        // so a report then needs both calls to succeed, and a non-positive template result skips
        // the report.
        if ((res = fingerprintSensor.acquireTemplate(index, mTemplateBuffer)) > 0) {
          if (captureMode == 1) {
            if (mImageBuffer == null) {
              mImageBuffer = new byte[IMAGE_WIDTH * IMAGE_HEIGHT];
            }
            imageWidthHeight = new int[2];
            res = fingerprintSensor.retrieveLastImage(index, mImageBuffer, imageWidthHeight);
            try {
              Thread.sleep(RETRIEVE_INTERVAL);
            } catch (InterruptedException e) {
              LogHelper.e("Sleep interrupted exception in capture fingerprint thread");
            }
          }
        }

        if (res > 0) {
          // The same buffers are reused on every pass, so their contents are overwritten by the
          // next capture.
          fingerprintCaptureListener.captureOK(captureMode, mImageBuffer, imageWidthHeight,
              mTemplateBuffer);
        }

      } catch (FingerprintSensorException e) {
        // Reconnect sequence: wait 0.5 s, close if not already closed, wait 3 s, then open;
        // failures in each step are printed and ignored, and the error is reported to the listener
        // either way.
        if (fingerprintSensor.isConnectExcepted()) {
          LogHelper.e("excepted!!!!");
          // reconnect: close the sensor if still open, wait, then open it again
          try {
            Thread.sleep(500);
          } catch (InterruptedException e1) {
            e1.printStackTrace();
          }
          if (!fingerprintSensor.isClosed()) {
            try {
              fingerprintSensor.close(index);
            } catch (FingerprintSensorException e1) {
              e1.printStackTrace();
            }
          }
          try {
            Thread.sleep(3000);
          } catch (InterruptedException e1) {
            e1.printStackTrace();
          }
          
          try {
            fingerprintSensor.open(index);
          } catch (FingerprintSensorException e1) {
            e1.printStackTrace();
          }
        }
        fingerprintCaptureListener.captureError(e);
      }
      try {
        // 100 ms pause between passes; an interrupt is only logged and the loop goes on while the
        // flag is unset.
        Thread.sleep(CAPTURE_INTERVAL);
      } catch (InterruptedException e) {
        LogHelper.e("Sleep interrupted exception in capture fingerprint thread");
      }
    }
    countdownLatch.countDown();
  }

  public void cancel() {
    isCancel = true;
    try {
      // Returns after at most two seconds whether or not run() has reached its countDown.
      countdownLatch.await(2, TimeUnit.SECONDS);
      if (mImageBuffer != null) {
        mImageBuffer = null;
      }
      mTemplateBuffer = null;
    } catch (InterruptedException e) {
      e.printStackTrace();
    }
  }

  public void setCaptureMode(int captureMode) {
    this.captureMode = captureMode;
  }

  public boolean isCancel() {
    return this.isCancel;
  }
}
