/*
 * Builds palm-sensor failures as BiometricHandleException instances through static factories, so
 * callers never choose a message or SDK code by hand. Open, close and capture failures keep the
 * code the caller passes as the internal code. The thread start and stop failures take no code, so
 * their internal code is 0.
 */
package com.quanetia.android.biometric.device.palmsensor.exception;

import com.quanetia.android.biometric.core.exception.BiometricHandleException;
import com.quanetia.android.biometric.device.palmsensor.PalmStatusCode;

/**
 * Palm sensor errors: each factory pairs one message with one PalmStatusCode value and keeps the
 * internal code the caller gives it.
 */
public class PalmException extends BiometricHandleException {
	private static final String OPEN_PALM_SENSOR_FAILED = "Open palm sensor failed";
	private static final String CLOSE_PALM_SENSOR_FAILED = "Close palm sensor failed";
	private static final String CAPTURE_FAILED = "Capture failed";
	private static final String START_CAPTURE_PALM_THREAD_FAILED = "Start palm capture thread failed";
	private static final String STOP_CAPTURE_PALM_THREAD_FAILED = "Stop palm capture thread failed";

	/**
	 * Package-private, so code outside this package gets instances only through the factories
	 * below, which keeps each message tied to its status code.
	 */
	PalmException(String message, int code) {
		super(message, code);
	}

	PalmException(String message, int code, int internalErrorCode) {
		super(message, code, internalErrorCode);
	}

	public static PalmException openPalmSensorFailed(int internalErrorCode) {
		return new PalmException(OPEN_PALM_SENSOR_FAILED, PalmStatusCode.ERROR_OPEN_PALM_FAILED, internalErrorCode);
	}

	public static PalmException closePalmSensorFailed(int internalErrorCode) {
		return new PalmException(CLOSE_PALM_SENSOR_FAILED, PalmStatusCode.ERROR_CLOSE_PALM_FAILED, internalErrorCode);
	}

	public static PalmException CaptureFail(int internalErrorCode) {
		return new PalmException(CAPTURE_FAILED, PalmStatusCode.CAPTURE_FAIL, internalErrorCode);
	}

	/**
	 * Uses the two-argument constructor, so getInternalErrorCode() returns 0.
	 */
	public static PalmException startCaptureThreadFailed() {
		return new PalmException(START_CAPTURE_PALM_THREAD_FAILED, PalmStatusCode.ERROR_START_PALM_CAPTURE_THREAD_FAILED);
	}

	public static PalmException stopCaptureThreadFailed() {
		return new PalmException(STOP_CAPTURE_PALM_THREAD_FAILED, PalmStatusCode.ERROR_STOP_PALM_CAPTURE_THREAD_FAILED);
	}
}
