/*
 * Runs a polling capture loop for one sensor index on its own thread. Each pass sleeps 100 ms,
 * captures a fingerprint and vein image, and hands them to the listener registered for that index.
 * It then extracts templates and reports either the templates or the error code. The loop runs
 * until cancel sets the flag, and the latch lets cancel wait up to two seconds for the current
 * pass to finish.
 */
package com.quanetia.android.biometric.module.fingervein;

import com.quanetia.android.biometric.module.fingervein.exception.FingerVeinException;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * Please don't create this class yourself
 */
public class FingerVeinCaptureThread implements Runnable
{
	private FingerVeinSensor fingerVeinSensor= null;
	private FingerVeinCaptureListener fingerVeinCaptureListener = null;
	private int index;
	private volatile boolean isCancel = false;
	private CountDownLatch countdownLatch = new CountDownLatch(1);
	
	public FingerVeinCaptureThread(FingerVeinSensor fingerVeinSensor, int nIndex) {
		this.fingerVeinSensor = fingerVeinSensor;
		this.index = nIndex;
		// The listener is looked up once here, so a listener set for this index after construction
		// is not seen by this thread.
		fingerVeinCaptureListener = fingerVeinSensor.getFingerprintCaptureListenerList().get(FingerVeinSensor.KEY_CAPTURE_LISTENER_PREFIX + nIndex);
	}

	@Override
	public void run() {
		while(!isCancel) {
			try {
				Thread.sleep(100);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
			try {
				// Buffers are sized width times height from the dimensions read when the sensor
				// was opened.
				byte[] fpImage = new byte[fingerVeinSensor.getFpImgWidth() * fingerVeinSensor.getFpImgHeight()];
				byte[] veinImage = new byte[fingerVeinSensor.getVeinImgWidth() * fingerVeinSensor.getVeinImgHeight()];
				boolean bFPCaptured = false;

				fingerVeinSensor.capture(index, fpImage, veinImage); 
				bFPCaptured =(fingerVeinSensor.getFPSize() > 0);
 
				fingerVeinCaptureListener.captureOK(((fingerVeinSensor.getFPSize()>0)?fpImage:null), veinImage);

				byte[] fptemplate = new byte[2048];
				String[] fvtemplate = new String[1];
				int[] fpScore = new int[1];
				int[] fvScore = new int[1];
				// The fingerprint image and template are passed only when the capture reported a
				// nonzero fingerprint size.
				int ret = FingerVeinService.extractFvTemplate((bFPCaptured?fpImage:null),  veinImage, fptemplate, fpScore, fvtemplate , fvScore);
				if(0 != ret) {
					fingerVeinCaptureListener.extractError(ret);
					// Skips extractOK and goes on to the next pass.
					continue;
				}
				fingerVeinCaptureListener.extractOK((bFPCaptured?fptemplate:null), fvtemplate[0]);
			}catch(FingerVeinException e) {
				fingerVeinCaptureListener.captureError(e);
			}
		}
		// Counted down only after the loop exits, which releases a waiting cancel.
		countdownLatch.countDown();
	}

	public void cancel()
	{
		isCancel = true;
		try {
			countdownLatch.await(2, TimeUnit.SECONDS);
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
	}

	public boolean isCancel()
	{
		return isCancel;
	}
}
