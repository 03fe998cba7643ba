package com.quanetia.android.biometric.nidfpsensor.exception;

import com.quanetia.android.biometric.core.exception.BiometricHandleException;

/**
 * Each failure kind has a fixed public error code from -20001 to -20010, and keeps the driver's
 * own code alongside it as the internal error code.
 */
public class NIDFPException extends BiometricHandleException {

	private static final String OPEN_NIDFP_SENSOR_FAILED = "Open NIDFP sensor failed";
	private static final String CLOSE_NIDFP_SENSOR_FAILED = "Close NIDFP sensor failed";
	private static final String GET_IMAGE_FAILED = "Get Image failed";
	private static final String DET_IMAGE_FAILED = "Get Image failed";
	private static final String CAPTURE_FAILED = "Capture failed";

	/**
	 * Constructors are package-private, so code outside this package gets instances only through
	 * the static factory methods below.
	 */
	NIDFPException(String message, int errorCode) {
		super(message, errorCode);
	}

	NIDFPException(String message, int errorCode, int internalErrorCode) {
		super(message, errorCode, internalErrorCode);
	}

	public static NIDFPException openNIDFPSensorFailed(int internalErrorCode) {
		return new NIDFPException(OPEN_NIDFP_SENSOR_FAILED, -20001, internalErrorCode);
	}

	public static NIDFPException closeNIDFPSensorFailed(int internalErrorCode) {
		return new NIDFPException(CLOSE_NIDFP_SENSOR_FAILED, -20002, internalErrorCode);
	}

	public static NIDFPException GetIMAGEFail(int internalErrorCode) {
		return new NIDFPException(GET_IMAGE_FAILED, -20006, internalErrorCode);
	}

	public static NIDFPException DetIMAGEFail(int internalErrorCode) {
		return new NIDFPException(DET_IMAGE_FAILED, -20007, internalErrorCode);
	}

	public static NIDFPException CaptureFail(int internalErrorCode) {
		return new NIDFPException(CAPTURE_FAILED, -20010, internalErrorCode);
	}
}
