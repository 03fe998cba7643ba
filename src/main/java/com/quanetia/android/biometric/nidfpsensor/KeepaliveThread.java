/*
 * Runs a background loop that feeds the sensor's hardware watchdog: it sleeps WAIT_INTERVAL (100
 * ms) at a time and calls wdtReset on every twentieth wake-up. It stops once cancel() sets the
 * flag the loop polls.
 */
package com.quanetia.android.biometric.nidfpsensor;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

public class KeepaliveThread implements Runnable {
    private NIDFPSensor mNidfpSensor = null;
    private CountDownLatch countDownLatch = null;
    private int WAIT_INTERVAL = 100;
    private boolean isCancel = false;
    private int nTimesWait = 0;

    public KeepaliveThread(NIDFPSensor nidfpSensor) {
        mNidfpSensor = nidfpSensor;
    }

    public void begin() {
        cancel();
        isCancel = false;
        countDownLatch = new CountDownLatch(1);
    }

    /**
     * Sets the stop flag first. Then, if begin() created a latch, it waits on that latch for at
     * most one second before returning.
     */
    public void cancel() {
        isCancel = true;
        if (null != countDownLatch) {
            try {
                countDownLatch.await(1000, TimeUnit.MILLISECONDS);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public void run() {
        Thread.currentThread().setName("NIDFP-KeepAlive");
        while (!isCancel) {
            try {
                Thread.sleep(WAIT_INTERVAL);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            nTimesWait++;
            if (nTimesWait >= 20)     // 2S
            {
                nTimesWait = 0;
                mNidfpSensor.wdtReset();
            }
        }
    }
}
