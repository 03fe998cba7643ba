/*
 * Builds the exceptions for sensor failures. Each factory pairs a fixed message with a status code
 * from NIDFPStatusCode and passes the caller-supplied internal error code through to
 * BiometricHandleException. Callers outside this package must use the static factories, because
 * the constructors are package-private.
 */
package com.quanetia.android.biometric.nidfpsensor.exception;

import com.quanetia.android.biometric.core.exception.BiometricHandleException;
import com.quanetia.android.biometric.nidfpsensor.NIDFPStatusCode;

public class NIDFPException extends BiometricHandleException {

	private static final String OPEN_NIDFP_SENSOR_FAILED = "Open NIDFP sensor failed";
	private static final String CLOSE_NIDFP_SENSOR_FAILED = "Close NIDFP sensor failed";
	private static final String GET_IMAGE_FAILED = "Get Image failed";
	private static final String DET_IMAGE_FAILED = "Get Image failed";
	private static final String CAPTURE_FAILED = "Capture failed";

	/**
	 * This form carries no internal error code. Every factory below uses the three-argument
	 * constructor instead.
	 */
	NIDFPException(String message, int errorCode) {
		super(message, errorCode);
	}

	NIDFPException(String message, int errorCode, int internalErrorCode) {
		super(message, errorCode, internalErrorCode);
	}

	/**
	 * The internalErrorCode is kept next to the generic status code. A handler can then report the
	 * lower-level cause as well as which operation failed.
	 */
	public static NIDFPException openNIDFPSensorFailed(int internalErrorCode) {
		return new NIDFPException(OPEN_NIDFP_SENSOR_FAILED, NIDFPStatusCode.ERROR_OPEN_NIDFP_FAILED, internalErrorCode);
	}

	public static NIDFPException closeNIDFPSensorFailed(int internalErrorCode) {
		return new NIDFPException(CLOSE_NIDFP_SENSOR_FAILED, NIDFPStatusCode.ERROR_CLOSE_NIDFP_FAILED, internalErrorCode);
	}

	public static NIDFPException GetIMAGEFail(int internalErrorCode) {
		return new NIDFPException(GET_IMAGE_FAILED, NIDFPStatusCode.ERROR_GET_MAGE_FAILED, internalErrorCode);
	}

	public static NIDFPException DetIMAGEFail(int internalErrorCode) {
		return new NIDFPException(DET_IMAGE_FAILED, NIDFPStatusCode.ERROR_DET_MAGE_FAILED, internalErrorCode);
	}

	public static NIDFPException CaptureFail(int internalErrorCode) {
		return new NIDFPException(CAPTURE_FAILED, NIDFPStatusCode.CAPTURE_FAIL, internalErrorCode);
	}
}
