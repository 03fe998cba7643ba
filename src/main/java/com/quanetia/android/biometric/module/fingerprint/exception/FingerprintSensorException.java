/*
 * Builds fingerprint sensor failure exceptions through static factory methods, each pairing one
 * private message constant with one FingerprintStatusCode constant and handing both to
 * BiometricHandleException. Factories that take an int errorCode use the three-argument
 * constructor, so the code reported by the device travels alongside the internal one. Factories
 * without that argument use the two-argument constructor instead. Every call builds a new instance
 * and returns it, so nothing is shared between calls.
 */
package com.quanetia.android.biometric.module.fingerprint.exception;

import com.quanetia.android.biometric.core.exception.BiometricHandleException;
import com.quanetia.android.biometric.module.fingerprint.FingerprintStatusCode;

/**
 * Each factory method pairs a fixed message with a fixed internal code between -20001 and -20018.
 * The codes do not follow method order, so search by number.
 */
public class FingerprintSensorException extends BiometricHandleException {
    /**
     * Each text becomes the message of every exception its factory builds, so editing one string
     * changes that message wherever the factory is used. The text is fixed, so per-call detail
     * reaches the exception only through the errorCode argument.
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
    private static final String CLEAR_LAST_FP_BUFFER_FAILED="Clear last fingerprint buffer failed";
    /**
     * This is the only message shared by two factories, the two verifyFeatureFailed overloads.
     * Every other constant here is used by exactly one factory.
     */
    private static final String VERIFYFP_BY_FP="Verify finger by feature failed";

    /**
     * Builds an exception without a device error code.
     */
    FingerprintSensorException(String message, int internalErrorCode) {
        // Both constructors are package-private, so code outside this package can get instances
        // only through the static factories below.
        super(message, internalErrorCode);
    }

    /**
     * Builds an exception that also carries the error code reported by the device.
     */
    FingerprintSensorException(String message, int internalErrorCode, int errorCode) {
        super(message, internalErrorCode, errorCode);
    }

    /**
     * Factories only construct the exception and return it, so callers must throw it themselves.
     * The errorCode is passed on unchanged, so any int is accepted, including zero or a negative
     * value.
     */
    public static FingerprintSensorException openFingerprintSensorFailed(int errorCode) {
        return new FingerprintSensorException(OPEN_FINGERPRINT_SENSOR_FAILED, FingerprintStatusCode.ERROR_OPEN_FP_FAILED, errorCode);
    }

    public static FingerprintSensorException closeFingerprintSensorFailed(int errorCode) {
        return new FingerprintSensorException(CLOSE_FINGERPRINT_SENSOR_FAILED, FingerprintStatusCode.ERROR_CLOSE_FP_FAILED, errorCode);
    }

    public static FingerprintSensorException captureFingerprintImageFailed(int errorCode) {
        return new FingerprintSensorException(CAPTURE_FINGERPRINT_IMAGE_FAILED, FingerprintStatusCode.ERROR_CAPTURE_FP_IMAGE_FAILED, errorCode);
    }

    public static FingerprintSensorException retrieveFingerprintTemplateFailed(int errorCode) {
        return new FingerprintSensorException(RETRIEVE_FINGERPRINT_TEMPLATE_FAILED, FingerprintStatusCode.ERROR_RETRIEVE_FP_TEMPLATE_FAILED, errorCode);
    }

    /**
     * Data, buffer, timeout and image-validity failures carry no device code.
     */
    public static FingerprintSensorException invalidFingerprintData() {
        return new FingerprintSensorException(INVALID_FINGERPRINT_DATA, FingerprintStatusCode.ERROR_INVALID_DATA);
    }

    public static FingerprintSensorException bufferNotEnoughWhenReadData() {
        return new FingerprintSensorException(BUFFER_NOT_ENOUGH, FingerprintStatusCode.ERROR_BUFFER_NOT_ENOUGH);
    }

    /**
     * Unlike the data and buffer factories just above, a failed read keeps the device's error
     * code.
     */
    public static FingerprintSensorException readFingerprintDataFailed(int errorCode) {
        return new FingerprintSensorException(READ_FINGERPRINT_DATA_FAILED, FingerprintStatusCode.ERROR_READ_FP_DATA_FAILED, errorCode);
    }

    /**
     * Uses -20013 even though it is declared before the timeout (-20011) and invalid-image
     * (-20012) factories.
     */
    public static FingerprintSensorException responseDataFailed(int errorCode) {
        return new FingerprintSensorException(RESPONSE_DATA_FAILED, FingerprintStatusCode.ERROR_RESPONSE_DATA_FAILED, errorCode);
    }

    public static FingerprintSensorException operationTimeout() {
        return new FingerprintSensorException(OPERATION_TIMEOUT, FingerprintStatusCode.ERROR_OPERATION_TIMEOUT);
    }

    public static FingerprintSensorException controlFingerprintDeviceFailed(int errorCode) {
        return new FingerprintSensorException(CONTROL_FP_DEVICE_FAILED, FingerprintStatusCode.ERROR_CONTROL_FP_DEVICE_FAILED, errorCode);
    }

    public static FingerprintSensorException cancelOperationFailed(int errorCode) {
        return new FingerprintSensorException(CANCEL_OPERATION_FAILED, FingerprintStatusCode.ERROR_CANCEL_OPERAIONT_FAILED, errorCode);
    }

    public static FingerprintSensorException setSystemOptionFailed(int errorCode) {
        return new FingerprintSensorException(SET_SYSTEM_OPTION_FAILED, FingerprintStatusCode.ERROR_SET_SYSTEM_OPTION_FAILED, errorCode);
    }

    public static FingerprintSensorException invalidFingerprintImage() {
        return new FingerprintSensorException(INVALID_FINGERPRINT_IMAGE, FingerprintStatusCode.ERROR_INVALID_IMAGE);
    }

    /**
     * Thread start and stop failures use -20005 and -20006 and take no device code.
     */
    public static FingerprintSensorException startCaptureThreadFailed() {
        return new FingerprintSensorException(START_CAPTURE_FP_THREAD_FAILED, FingerprintStatusCode.ERROR_START_FP_CAPTURE_THREAD_FAILED);
    }

    public static FingerprintSensorException stopCaptureThreadFailed() {
        return new FingerprintSensorException(STOP_CAPTURE_FP_THREAD_FAILED, FingerprintStatusCode.ERROR_STOP_FP_CAPTURE_THREAD_FAILED);
    }
    /**
     * Despite the name, this builds a failure exception, code -20017.
     */
    public static FingerprintSensorException clearLastFPBuffer() {
        return new FingerprintSensorException(CLEAR_LAST_FP_BUFFER_FAILED, FingerprintStatusCode.ERROR_LAST_FP_BUFFER_FAILED);
    }
    /**
     * Both overloads share message and code -20018; they differ only in whether a device code is
     * attached.
     */
    public static FingerprintSensorException verifyFeatureFailed() {
        return new FingerprintSensorException(VERIFYFP_BY_FP, FingerprintStatusCode.ERROR_VERIFY_FP_BY_FEATURE_FAILED);
    }
    public static FingerprintSensorException verifyFeatureFailed(int errorCode) {
        return new FingerprintSensorException(VERIFYFP_BY_FP, FingerprintStatusCode.ERROR_VERIFY_FP_BY_FEATURE_FAILED, errorCode);
    }
}
