/*
 * Builds exceptions for finger vein sensor and service failures. Each one pairs a fixed message
 * with a status code from FingerVeinStatusCode, and most factories also take the native result
 * code the caller got back. The constructors are package-private, so code outside this package can
 * get instances only through the static factories. A factory returns a new exception without
 * throwing it, so the caller must throw it.
 */
package com.quanetia.android.biometric.module.fingervein.exception;

import com.quanetia.android.biometric.core.exception.BiometricHandleException;
import com.quanetia.android.biometric.module.fingervein.FingerVeinStatusCode;

public class FingerVeinException extends BiometricHandleException {

    /**
     * These message constants are private, so callers see them only as the message passed up to
     * BiometricHandleException.
     */
    private static final String OPEN_FINGERVEIN_SENSOR_FAILED = "Open fingervein sensor failed";
    private static final String CLOSE_FINGERVEIN_SENSOR_FAILED = "Close fingervein sensor failed";
    private static final String GET_GPIO_FAILED = "Get GPIO failed";
    private static final String SET_GPIO_FAILED = "Set GPIO failed";
    private static final String READ_EEPROM_FAILED = "Read Eeprom failed";
    private static final String GET_IMAGE_FAILED = "Get Image failed";
    private static final String DET_IMAGE_FAILED = "Get Image failed";
    private static final String SET_CORRECT_PARAMS_FAILED = "Set correct parameter failed";
    private static final String CAPTURE_FAILED = "Capture failed";
    private static final String DECRYPT_FAILED = "Decrypt failed";
    private static final String INIT_FVSERVICE_FAILED = "Initialize fingervein service failed";
    private static final String START_CAPTURE_FV_THREAD_FAILED = "Start fingerVein capture thread failed";
    private static final String STOP_CAPTURE_FV_THREAD_FAILED = "Stop fingerVein capture thread failed";

    /**
     * Used only by the capture-thread factories, which have no native result code to report.
     */
    FingerVeinException(String message, int code) {
        super(message, code);
    }

    /**
     * internalErrorCode keeps the raw result of the failing sensor or service call next to the
     * mapped status code, so the cause stays visible after mapping.
     */
    FingerVeinException(String message, int code, int internalErrorCode) {
        super(message, code, internalErrorCode);
    }

    /**
     * Example: if opening the sensor returns -3, openFingerVeinSensorFailed(-3) gives an exception
     * with message "Open fingervein sensor failed", code ERROR_OPEN_FV_FAILED and internal code
     * -3.
     */
    public static FingerVeinException openFingerVeinSensorFailed(int internalErrorCode) {
        return new FingerVeinException(OPEN_FINGERVEIN_SENSOR_FAILED,
                FingerVeinStatusCode.ERROR_OPEN_FV_FAILED, internalErrorCode);
    }

    public static FingerVeinException closeFingerVeinSensorFailed(int internalErrorCode) {
        return new FingerVeinException(CLOSE_FINGERVEIN_SENSOR_FAILED,
                FingerVeinStatusCode.ERROR_CLOSE_FV_FAILED, internalErrorCode);
    }

    public static FingerVeinException GetGPIOFail(int internalErrorCode) {
        return new FingerVeinException(GET_GPIO_FAILED,
                FingerVeinStatusCode.ERROR_GET_GPIO_FAILED, internalErrorCode);
    }

    public static FingerVeinException SetGPIOFail(int internalErrorCode) {
        return new FingerVeinException(SET_GPIO_FAILED,
                FingerVeinStatusCode.ERROR_SET_GPIO_FAILED, internalErrorCode);
    }

    public static FingerVeinException ReadEepromFail(int internalErrorCode) {
        return new FingerVeinException(READ_EEPROM_FAILED,
                FingerVeinStatusCode.ERROR_READ_EEPROM_FAILED, internalErrorCode);
    }

    public static FingerVeinException GetIMAGEFail(int internalErrorCode) {
        return new FingerVeinException(GET_IMAGE_FAILED,
                FingerVeinStatusCode.ERROR_GET_MAGE_FAILED, internalErrorCode);
    }

    public static FingerVeinException DetIMAGEFail(int internalErrorCode) {
        return new FingerVeinException(DET_IMAGE_FAILED,
                FingerVeinStatusCode.ERROR_DET_MAGE_FAILED, internalErrorCode);
    }

    public static FingerVeinException SetCorrectParamsFail(int internalErrorCode) {
        return new FingerVeinException(SET_CORRECT_PARAMS_FAILED,
                FingerVeinStatusCode.SET_CORRECT_PARAMS_FAIL, internalErrorCode);
    }

    public static FingerVeinException CaptureFail(int internalErrorCode) {
        return new FingerVeinException(CAPTURE_FAILED,
                FingerVeinStatusCode.CAPTURE_FAIL, internalErrorCode);
    }

    public static FingerVeinException DecryptFail(int internalErrorCode) {
        return new FingerVeinException(DECRYPT_FAILED,
                FingerVeinStatusCode.DECRYPT_FAIL, internalErrorCode);
    }

    /**
     * Takes no argument, so the resulting exception carries only the message and status code.
     */
    public static FingerVeinException startCaptureThreadFailed() {
        return new FingerVeinException(START_CAPTURE_FV_THREAD_FAILED,
                FingerVeinStatusCode.ERROR_START_FP_CAPTURE_THREAD_FAILED);
    }

    public static FingerVeinException stopCaptureThreadFailed() {
        return new FingerVeinException(STOP_CAPTURE_FV_THREAD_FAILED,
                FingerVeinStatusCode.ERROR_STOP_FP_CAPTURE_THREAD_FAILED);
    }

    /**
     * Pass the value returned by the failed service initialization so it stays available as the
     * internal error code.
     */
    public static FingerVeinException initFvServiceFailed(int internalErrorCode) {
        return new FingerVeinException(INIT_FVSERVICE_FAILED,
                FingerVeinStatusCode.ERROR_INIT_FINGERVEIN_SERVICE_FAILED, internalErrorCode);
    }
}
