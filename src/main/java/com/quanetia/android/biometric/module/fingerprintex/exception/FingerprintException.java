/*
 * Builds the exceptions the fingerprint module throws. Each static factory pairs a fixed English
 * message with one FingerprintStatusCode constant and passes both up to BiometricHandleException.
 * Most factories also forward an internalCode supplied by the caller, which sits beside the
 * module-level status code. The constructors are package-private, so code outside this package
 * goes through the factories and cannot pair a message with the wrong status code.
 */
package com.quanetia.android.biometric.module.fingerprintex.exception;

import com.quanetia.android.biometric.core.exception.BiometricHandleException;
import com.quanetia.android.biometric.module.fingerprintex.FingerprintStatusCode;

public class FingerprintException extends BiometricHandleException {

    private static final String OPEN_FINGERPRINT_SENSOR_FAILED = "Open fingprint sensor failed";
    private static final String CLOSE_FINGERPRINT_SENSOR_FAILED = "Close fingprint sensor failed";
    private static final String GET_GPIO_FAILED = "Get GPIO failed";
    private static final String SET_GPIO_FAILED = "Set GPIO failed";
    private static final String READ_EEPROM_FAILED = "Read Eeprom failed";
    private static final String GET_IMAGE_FAILED = "Get Image failed";
    private static final String DET_IMAGE_FAILED = "Get Image failed";
    private static final String SET_CORRECT_PARAMS_FAILED = "Set correct parameter failed";
    private static final String CAPTURE_FAILED = "Capture failed";
    private static final String DECRYPT_FAILED = "Decrypt failed";
    private static final String INIT_FPSERVICE_FAILED = "Initialize fingprint service failed";
    private static final String START_CAPTURE_FP_THREAD_FAILED = "Start fingprint capture thread failed";
    private static final String STOP_CAPTURE_FP_THREAD_FAILED = "Stop fingprint capture thread failed";

    /**
     * Used by the two thread factories, which carry no internal code.
     */
    FingerprintException(String msg, int code) {
        super(msg, code);
    }
    /**
     * Used by every other factory; internalCode is passed through unchanged.
     */
    FingerprintException(String msg, int code, int internalCode) {
        super(msg, code, internalCode);
    }
    /**
     * The status code is always ERROR_OPEN_FP_FAILED, so callers can match on that code whatever
     * internalCode holds.
     */
    public static FingerprintException openFingerprintSensorFailed(int internalCode) {
        return new FingerprintException(OPEN_FINGERPRINT_SENSOR_FAILED,
                FingerprintStatusCode.ERROR_OPEN_FP_FAILED,
                internalCode);
    }


    public static FingerprintException closeFingerprintSensorFailed(int internalCode) {
        return new FingerprintException(CLOSE_FINGERPRINT_SENSOR_FAILED,
                FingerprintStatusCode.ERROR_CLOSE_FP_FAILED,
                internalCode);
    }

    /**
     * Unlike most factories here, this one and the next few are named in upper camel case; callers
     * must use the names exactly as written.
     */
    public static FingerprintException GetGPIOFail(int internalCode) {
        return new FingerprintException(GET_GPIO_FAILED,
                FingerprintStatusCode.ERROR_GET_GPIO_FAILED,
                internalCode);
    }

    public static FingerprintException SetGPIOFail(int internalCode) {
        return new FingerprintException(SET_GPIO_FAILED,
                FingerprintStatusCode.ERROR_SET_GPIO_FAILED,
                internalCode);
    }

    public static FingerprintException ReadEepromFail(int internalCode) {
        return new FingerprintException(READ_EEPROM_FAILED,
                FingerprintStatusCode.ERROR_READ_EEPROM_FAILED,
                internalCode);
    }

    public static FingerprintException GetIMAGEFail(int internalCode) {
        return new FingerprintException(GET_IMAGE_FAILED,
                FingerprintStatusCode.ERROR_GET_MAGE_FAILED,
                internalCode);
    }

    /**
     * Pairs ERROR_DET_MAGE_FAILED (-20007) with its own message constant; the status code is what
     * separates it from GetIMAGEFail (-20006).
     */
    public static FingerprintException DetIMAGEFail(int internalCode) {
        return new FingerprintException(DET_IMAGE_FAILED,
                FingerprintStatusCode.ERROR_DET_MAGE_FAILED,
                internalCode);
    }

    public static FingerprintException SetCorrectParamsFail(int internalCode) {
        return new FingerprintException(SET_CORRECT_PARAMS_FAILED,
                FingerprintStatusCode.SET_CORRECT_PARAMS_FAIL,
                internalCode);
    }

    public static FingerprintException CaptureFail(int internalCode) {
        return new FingerprintException(CAPTURE_FAILED,
                FingerprintStatusCode.CAPTURE_FAIL,
                internalCode);
    }

    public static FingerprintException DecryptFail(int internalCode) {
        return new FingerprintException(DECRYPT_FAILED,
                FingerprintStatusCode.DECRYPT_FAIL,
                internalCode);
    }


    /**
     * No internal code is taken, so the two-argument constructor is used. The same holds for
     * stopCaptureThreadFailed.
     */
    public static FingerprintException startCaptureThreadFailed() {
        return new FingerprintException(START_CAPTURE_FP_THREAD_FAILED,
                FingerprintStatusCode.ERROR_START_FP_CAPTURE_THREAD_FAILED);
    }

    public static FingerprintException stopCaptureThreadFailed() {
        return new FingerprintException(STOP_CAPTURE_FP_THREAD_FAILED,
                FingerprintStatusCode.ERROR_STOP_FP_CAPTURE_THREAD_FAILED);
    }

    /**
     * Carries ERROR_INIT_FP_SERVICE_FAILED (-20014) together with the caller's internalCode.
     */
    public static FingerprintException initFpServiceFailed(int internalCode) {
        return new FingerprintException(INIT_FPSERVICE_FAILED,
                FingerprintStatusCode.ERROR_INIT_FP_SERVICE_FAILED,
                internalCode);
    }
}
