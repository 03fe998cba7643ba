/*
 * Builds fingerprint sensor errors through static factories, each pairing a fixed message with a
 * fixed negative exception code between -20001 and -20018 and passing both to
 * BiometricHandleException. Factories that take an innerCode also forward that value through the
 * three-argument constructor, so the code from the layer below stays with the error. Both
 * constructors are package-private, so code outside this package gets instances only through these
 * factories.
 */
package com.quanetia.android.biometric.module.fingerprint.exception;

import com.quanetia.android.biometric.core.exception.BiometricHandleException;

public class FingerprintSensorException extends BiometricHandleException {
	
	/**
	 * Each message constant is used by exactly one factory, except VERIFYFP_BY_FP, which both
	 * verifyFeatureFailed overloads share; the text becomes the exception message.
	 */
	private static final String OPEN_FINGERPRINT_SENSOR_FAILED = "Open fingerprint sensor failed";
	private static final String CLOSE_FINGERPRINT_SENSOR_FAILED = "Close fingerprint sensor failed";

	private static final String CAPTURE_FINGERPRINT_IMAGE_FAILED = "Capture fingerprint image failed";
	
	private static final String RETRIEVE_FINGERPRINT_TEMPLATE_FAILED = "Retrieve fingerprint template failed";
	
	private static final String INVALID_FINGERPRINT_DATA = "Invalid fingerprint data";
	private static final String BUFFER_NOT_ENOUGH = "Buffer is not enough when read data";
	private static final String READ_FINGERPRINT_DATA_FAILED = "Read fingerprint data failed";
	
	private static final String RESPONSE_DATA_FAILED = "Response data failed";
	
	private static final String OPERATION_TIMEOUT = "Doing fingerprint operation but timeout";
	
	private static final String CONTROL_FP_DEVICE_FAILED = "Control fingerprint device failed";

	private static final String CANCEL_OPERATION_FAILED = "Cancel operation failed";

	private static final String SET_SYSTEM_OPTION_FAILED = "Set system option failed";

	private static final String INVALID_FINGERPRINT_IMAGE = "Invalid fingerprint image";

	private static final String START_CAPTURE_FP_THREAD_FAILED = "Start fingerprint capture thread failed";
	private static final String STOP_CAPTURE_FP_THREAD_FAILED = "Stop fingerprint capture thread failed";

	private static final String CLEAR_LAST_FP_BUFFER_FAILED = "Clear last fingerprint buffer failed";
	
	private static final String VERIFYFP_BY_FP = "Verify finger by feature failed";
	
	/**
	 * Used by the factories that take no innerCode, so only the message and the exception code
	 * reach the superclass.
	 */
	FingerprintSensorException(String msg, int code) {
		super(msg, code);
	}
	
	/**
	 * innerCode is the lower layer's code, kept as the internal error code.
	 */
	FingerprintSensorException(String innerMsg, int exceptionCode, int innerCode) {
		super(innerMsg, exceptionCode, innerCode);
	}

	/**
	 * Factories that take an innerCode use the three-argument constructor. The others use the
	 * two-argument one.
	 */
	public static FingerprintSensorException openFingerprintSensorFailed(int innerCode) {
		// The exception code tells which factory produced the error, and innerCode is passed on
		// unchanged, so a sensor-open failure with innerCode 5 carries both -20001 and 5.
		return new FingerprintSensorException(OPEN_FINGERPRINT_SENSOR_FAILED, -20001, innerCode);
	}
	
	public static FingerprintSensorException closeFingerprintSensorFailed(int innerCode) {
		return new FingerprintSensorException(CLOSE_FINGERPRINT_SENSOR_FAILED, -20002, innerCode);
	}
	
	public static FingerprintSensorException captureFingerprintImageFailed(int innerCode) {
		return new FingerprintSensorException(CAPTURE_FINGERPRINT_IMAGE_FAILED, -20003, innerCode);
	}
	
	public static FingerprintSensorException retrieveFingerprintTemplateFailed(int innerCode) {
		return new FingerprintSensorException(RETRIEVE_FINGERPRINT_TEMPLATE_FAILED, -20004, innerCode);
	}
	
	/**
	 * Factories with no innerCode set no inner code; their exception codes are -20005, -20006,
	 * -20008, -20009, -20011, -20012, -20017 and the -20018 overload below.
	 */
	public static FingerprintSensorException invalidFingerprintData() {
		return new FingerprintSensorException(INVALID_FINGERPRINT_DATA, -20008);
	}
	
	public static FingerprintSensorException bufferNotEnoughWhenReadData() {
		return new FingerprintSensorException(BUFFER_NOT_ENOUGH, -20009);
	}
	
	public static FingerprintSensorException readFingerprintDataFailed(int innerCode) {
		return new FingerprintSensorException(READ_FINGERPRINT_DATA_FAILED, -20010, innerCode);
	}
	
	public static FingerprintSensorException responseDataFailed(int innerCode) {
		return new FingerprintSensorException(RESPONSE_DATA_FAILED, -20013, innerCode);
	}
	
	/**
	 * Exception codes do not follow source order: operationTimeout uses -20011 while
	 * responseDataFailed above uses -20013, so look codes up by factory, not by position.
	 */
	public static FingerprintSensorException operationTimeout() {
		return new FingerprintSensorException(OPERATION_TIMEOUT, -20011);
	}

	public static FingerprintSensorException controlFingerprintDeviceFailed(int innerCode) {
		return new FingerprintSensorException(CONTROL_FP_DEVICE_FAILED, -20014, innerCode);
	}
	
	public static FingerprintSensorException cancelOperationFailed(int innerCode) {
		return new FingerprintSensorException(CANCEL_OPERATION_FAILED, -20015, innerCode);
	}

	public static FingerprintSensorException setSystemOptionFailed(int innerCode) {
		return new FingerprintSensorException(SET_SYSTEM_OPTION_FAILED, -20016, innerCode);
	}
	
	public static FingerprintSensorException invalidFingerprintImage() {
		return new FingerprintSensorException(INVALID_FINGERPRINT_IMAGE, -20012);
	}

	public static FingerprintSensorException startCaptureThreadFailed() {
		return new FingerprintSensorException(START_CAPTURE_FP_THREAD_FAILED, -20005);
	}
	
	public static FingerprintSensorException stopCaptureThreadFailed() {
		return new FingerprintSensorException(STOP_CAPTURE_FP_THREAD_FAILED, -20006);
	}

	public static FingerprintSensorException clearLastFPBuffer() {
		return new FingerprintSensorException(CLEAR_LAST_FP_BUFFER_FAILED, -20017);
	}
	
	/**
	 * Both verifyFeatureFailed overloads share the message and code -20018; this one goes through
	 * the two-argument superclass constructor, while the other also records innerCode.
	 */
	public static FingerprintSensorException verifyFeatureFailed() {
		return new FingerprintSensorException(VERIFYFP_BY_FP, -20018);
	}

	/**
	 * Passing a lower-layer status here keeps it next to -20018; otherwise the error is the same
	 * as the overload above.
	 */
	public static FingerprintSensorException verifyFeatureFailed(int innerCode) {
		return new FingerprintSensorException(VERIFYFP_BY_FP, -20018, innerCode);
	}

}
