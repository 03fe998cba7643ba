/*
 * Runs a polling loop on its own thread that acquires fingerprint templates from one sensor index
 * and reports each result to the listener stored in the sensor's listener map under
 * "key.capture.listener." plus the index. In mode 1 it also fetches the last image after a
 * template is acquired. The loop runs until cancel sets the volatile flag, and a latch counted
 * down on exit lets cancel wait for the loop to finish. Connection failures are counted, and past
 * the limit the device is rebooted and closed unless it is already closed.
 */
package com.quanetia.android.biometric.module.fingerprint;

import com.quanetia.android.biometric.core.utils.LogHelper;
import com.quanetia.android.biometric.module.fingerprint.exception.FingerprintSensorException;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

class FingerprintCaptureThread implements Runnable {
    private static final int IMAGE_WIDTH = 480;
    private static final int IMAGE_HEIGHT = 640;
    /**
     * Holds one template, reused for every pass and handed to the listener by reference.
     */
    private static final int TEMPLATE_SIZE = 2048;
    private static final int CAPTURE_INTERVAL = 100;
    /**
     * Pause, in milliseconds, after each image retrieval before the listener is called.
     */
    private static final int RETRIEVE_INTERVAL = 50;
    private FingerprintSensor fingerprintSensor = null;
    private int index = 0;
    private FingerprintCaptureListener fingerprintCaptureListener = null;
    private volatile boolean isCancel = false;

    private int captureMode = 1;

    public FingerprintCaptureThread(FingerprintSensor fingerprintSensor, int index) {
        this.fingerprintSensor = fingerprintSensor;
        this.index = index;
        this.fingerprintCaptureListener = (FingerprintCaptureListener) fingerprintSensor.getFingerprintCaptureListenerList()
                .get("key.capture.listener." + index);
    }

    private CountDownLatch countdownLatch = null;

    private byte[] mTemplateBuffer = new byte[TEMPLATE_SIZE];

    byte[] mImageBuffer = null;
    /**
     * Consecutive connection failures tolerated; the reboot path runs from the eleventh onward,
     * since the check is count > 10.
     */
    private static final int MAX_EXCEPTED_CNT = 10;

    @Override
    public void run() {
        // Created here rather than in the constructor, so cancel skips the wait when run has not
        // started and the latch is still null.
        countdownLatch = new CountDownLatch(1);
        int mTemplateLength = 0;
        int exceptionCount = 0 ;
        while (!isCancel) {
            try {
                int[] pIsFinger = null;
                // A positive return is the template length; zero or less means no template this
                // pass.
                mTemplateLength = fingerprintSensor.acquireTemplate(index, mTemplateBuffer);
                exceptionCount = 0 ;
                // In image mode the last image is fetched as well once a template was acquired
                if (mTemplateLength > 0 && captureMode == 1) {
                    // Allocated once, 480 × 640 = 307200 bytes, and reused on later passes.
                    if (mImageBuffer == null) {
                        mImageBuffer = new byte[IMAGE_WIDTH * IMAGE_HEIGHT];
                    }
                    // Stays null in template-only mode, so the listener receives null for both the
                    // image and this array.
                    pIsFinger = new int[2];
                    // Overwrites the template length with the image result, so a non-positive
                    // image result suppresses captureOK even though a template was read.
                    mTemplateLength = fingerprintSensor.retrieveLastImage(index, mImageBuffer, pIsFinger);
                    try {
                        Thread.sleep(RETRIEVE_INTERVAL);
                    } catch (InterruptedException e) {
                        LogHelper.e("Sleep interrupted exception in capture fingerprint thread");
                    }
                }
                if (mTemplateLength > 0) {
                    fingerprintCaptureListener.captureOK(captureMode, mImageBuffer, pIsFinger, mTemplateBuffer);
                }
                exceptionCount = 0 ;
            } catch (FingerprintSensorException e) {
                // Only connection failures are counted; any other sensor error resets the streak.
                if (fingerprintSensor.isConnectExcepted()) {
                    exceptionCount ++ ;
                    LogHelper.e("excepted!!!!");
                    if (exceptionCount > MAX_EXCEPTED_CNT) {
                        try {
                            Thread.sleep(500);
                        } catch (InterruptedException e1) {
                            e1.printStackTrace();
                        }
                        if (!fingerprintSensor.isClosed()) {
                            try {
                                fingerprintSensor.rebootDeviceEx(index);
                            } catch (FingerprintSensorException e2) {
                            }
                            try {
                                fingerprintSensor.close(index);
                            } catch (FingerprintSensorException e2) {
                            }
                        }
                    }
                } else {
                    exceptionCount = 0 ;
                }

                // Called for every sensor exception, including the one that triggered a reboot.
                fingerprintCaptureListener.captureError(e);
            }
            try {
                // Applied after both success and failure, so errors are also retried at the
                // sensor's interval.
                Thread.sleep(fingerprintSensor.getCaptureInterval());
            } catch (InterruptedException e) {
                LogHelper.e("Sleep interrupted exception in capture fingerprint thread");
            }
        }
        // Releases cancel, which may be waiting on this latch.
        countdownLatch.countDown();
    }

    /**
     * Returns once the loop has exited or after two seconds, whichever comes first.
     */
    public void cancel() {
        isCancel = true;
        try {
            if (countdownLatch != null) {
                countdownLatch.await(2, TimeUnit.SECONDS);
            }
            if (mImageBuffer != null) {
                mImageBuffer = null;
            }
            mTemplateBuffer = null;
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }

    /**
     * Read at each pass, so a change applies from the next iteration; 1 adds the image fetch.
     */
    public void setCaptureMode(int captureMode) {
        this.captureMode = captureMode;
    }

    public boolean isCancel() {
        return isCancel;
    }
}
