package com.quanetia.android.biometric.module.fingerprintreader;

import android.util.Base64;

import com.quanetia.android.biometric.module.fingerprintex.FingerprintCaptureListener;
import com.quanetia.android.biometric.module.fingerprintex.exception.FingerprintException;
import com.quanetia.zkfinger.FingerprintService;

/**
 * Captures on one index until cancelled: each pass hands the image to the listener, then the
 * template the algorithm extracts from it, or the error of either step. Once cancelled it calls
 * the listener no more.
 */
class FingerprintCaptureThread implements Runnable {
	private static final int TEMPLATE_SIZE = 2048;
	private final FingerprintSensor fingerprintSensor;
	private final FingerprintCaptureListener fingerprintCaptureListener;
	private final int index;
	private volatile boolean isCancel = false;

	FingerprintCaptureThread(FingerprintSensor fingerprintSensor, int index) {
		this.fingerprintSensor = fingerprintSensor;
		this.index = index;
		this.fingerprintCaptureListener = fingerprintSensor.getFingerprintCaptureListenerList()
				.get(FingerprintSensor.KEY_CAPTURE_LISTENER_PREFIX + index);
	}

	@Override
	public void run() {
		while (!isCancel) {
			try {
				Thread.sleep(100);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
			int width = fingerprintSensor.getImageWidth();
			int height = fingerprintSensor.getImageHeight();
			byte[] image = new byte[width * height];
			try {
				fingerprintSensor.capture(index, image);
			} catch (FingerprintException e) {
				if (!isCancel) {
					fingerprintCaptureListener.captureError(e);
				}
				continue;
			}
			if (isCancel) {
				break;
			}
			fingerprintCaptureListener.captureOK(image);
			byte[] template = new byte[TEMPLATE_SIZE];
			int[] size = {TEMPLATE_SIZE};
			int ret = FingerprintService.extract(image, width, height, template, size);
			if (isCancel) {
				break;
			}
			if (ret <= 0) {
				fingerprintCaptureListener.extractError(ret);
				continue;
			}
			byte[] extracted = new byte[size[0]];
			System.arraycopy(template, 0, extracted, 0, size[0]);
			fingerprintSensor.setLastTempLen(size[0]);
			fingerprintSensor.setLastTempBase64(Base64.encodeToString(extracted, Base64.NO_WRAP));
			fingerprintCaptureListener.extractOK(extracted);
		}
	}

	/**
	 * Marks the thread stopped and returns at once: the thread may be waiting for the device lock
	 * that the caller holds.
	 */
	public void cancel() {
		isCancel = true;
	}
}
