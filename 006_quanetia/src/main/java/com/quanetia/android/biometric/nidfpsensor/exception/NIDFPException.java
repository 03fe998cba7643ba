/*
 * Builds the sensor's exceptions through static factories. Each factory pairs a fixed message with
 * an NIDFPStatusCode error code and the internal code the caller passes in. The constructors are
 * package-private, so code outside this package creates these exceptions only through the
 * factories.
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

    NIDFPException(String message, int errorCode) {
        super(message, errorCode);
    }

    /**
     * Internal code carries the lower-level cause, such as a transport error code or a native
     * capture result, next to this module's own code.
     */
    NIDFPException(String message, int errorCode, int internalErrorCode) {
        super(message, errorCode, internalErrorCode);
    }

    public static NIDFPException openNIDFPSensorFailed(int internalErrorCode) {
        return new NIDFPException("Open NIDFP sensor failed", NIDFPStatusCode.ERROR_OPEN_NIDFP_FAILED, internalErrorCode);
    }

    public static NIDFPException closeNIDFPSensorFailed(int internalErrorCode) {
        return new NIDFPException("Close NIDFP sensor failed", NIDFPStatusCode.ERROR_CLOSE_NIDFP_FAILED, internalErrorCode);
    }

    public static NIDFPException GetIMAGEFail(int internalErrorCode) {
        return new NIDFPException("Get Image failed", NIDFPStatusCode.ERROR_GET_MAGE_FAILED, internalErrorCode);
    }

    public static NIDFPException DetIMAGEFail(int internalErrorCode) {
        return new NIDFPException("Get Image failed", NIDFPStatusCode.ERROR_DET_MAGE_FAILED, internalErrorCode);
    }

    /**
     * Built by GetFPRawData when the native capture returns zero or less, with that return value
     * as the internal code.
     */
    public static NIDFPException CaptureFail(int internalErrorCode) {
        return new NIDFPException("Capture failed", NIDFPStatusCode.CAPTURE_FAIL, internalErrorCode);
    }
}
