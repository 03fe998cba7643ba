/*
 * Keeps at most one FingerprintCaptureThread per sensor and index in a static, process-wide map.
 * start() launches and records one, and cancel() and destroy() remove and cancel them. All public
 * methods are synchronized on the class, so registering and removing entries never interleave.
 */
package com.quanetia.android.biometric.module.fingerprintreader;

import com.quanetia.android.biometric.core.utils.LogHelper;

import java.util.HashMap;
import java.util.Map;

/**
 * Thread pool for the threads that capture fingerprints, one per sensor and index.
 */
class FingerprintCaptureThreadPool {
	private static Map<String, FingerprintCaptureThread> fingerprintCaptureThreadMap = new HashMap<String, FingerprintCaptureThread>();

	/**
	 * Transport type, class name, index and device tag together form the key, so a different index
	 * or tag gives a separate thread.
	 */
	private static String buildKey(FingerprintSensor fingerprintSensor, int index) {
		return fingerprintSensor.getTransportType() + "." + FingerprintSensor.class.getCanonicalName() + "." + index + "_" + fingerprintSensor.getDeviceTag();
	}

	public static synchronized void start(FingerprintSensor fingerprintSensor, int index) {
		String threadKey = buildKey(fingerprintSensor, index);
		if (fingerprintCaptureThreadMap.get(threadKey) == null) {
			FingerprintCaptureThread fingerprintCaptureThread = new FingerprintCaptureThread(fingerprintSensor, index);
			new Thread(fingerprintCaptureThread).start();
			fingerprintCaptureThreadMap.put(threadKey, fingerprintCaptureThread);
		} else {
			LogHelper.w(threadKey + " is already running, you don't need to start it once more");
		}
	}

	/**
	 * Removing before cancelling means a later start() for the same key creates a fresh thread at
	 * once.
	 */
	public static synchronized void cancel(FingerprintSensor fingerprintSensor, int index) {
		FingerprintCaptureThread fingerprintCaptureThread = fingerprintCaptureThreadMap.remove(buildKey(fingerprintSensor, index));
		if (fingerprintCaptureThread != null) {
			fingerprintCaptureThread.cancel();
		} else {
			LogHelper.w(buildKey(fingerprintSensor, index) + " is already cancelled or never running");
		}
	}

	/**
	 * Cancels every registered thread, then empties the map so later start() calls launch new
	 * ones.
	 */
	public static synchronized void destroy() {
		for (FingerprintCaptureThread fingerprintCaptureThread : fingerprintCaptureThreadMap.values()) {
			fingerprintCaptureThread.cancel();
		}
		fingerprintCaptureThreadMap.clear();
	}
}
