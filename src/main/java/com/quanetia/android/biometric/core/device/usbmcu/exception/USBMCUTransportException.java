package com.quanetia.android.biometric.core.device.usbmcu.exception;

import com.quanetia.android.biometric.core.exception.BiometricTransportException;

/**
 * Transport errors for the USB MCU device. Each factory fixes the message, and all but the close
 * and free factories also fix the error code, so callers can tell the scenario from the code
 * alone.
 */
public class USBMCUTransportException extends BiometricTransportException {
    private static final String INIT_USB_DEVICE_FAILED =
            "Initialize USB device failed";
    private static final String OPEN_INVALID_USB_DEVICE =
            "Try to open a invalid USB device";
    private static final String OPEN_DEVICE_FAILED =
            "Open USB device failed";
    private static final String INVALID_BUFFER_LENGTH =
            "Invalid buffer length, buffer length is less than specified length";
    private static final String CONTROL_INVALID_USB_DEVICE =
            "Control invalid USB device";
    private static final String CONTROL_USB_DEVICE_FAILED =
            "Control USB device failed";
    private static final String READ_USB_DEVICE_FAILED =
            "Read USB device failed";
    private static final String WRITE_USB_DEVICE_FAILED =
            "Write USB device failed";
    private static final String CLOSE_USB_DEVICE_FAILED =
            "Close USB device failed";
    private static final String FREE_USB_DEVICE_FAILED =
            "Free USB device failed";

    /**
     * Package-private, so code outside this package builds instances only through the factories
     * below.
     */
    USBMCUTransportException(String message, int errorCode) {
        super(message, errorCode);
    }

    USBMCUTransportException(String message, int errorCode, int detailCode) {
        super(message, errorCode, detailCode);
    }

    /**
     * Exception factory method for failed to initialize USB device.
     * @return A USBMCUTransportException instance for this scenario.
     */
    public static USBMCUTransportException initUSBDeviceFailed() {
        return new USBMCUTransportException(INIT_USB_DEVICE_FAILED, -1);
    }

    /**
     * Exception factory method for failed to open a invalid USB device.
     * @return A USBMCUTransportException instance for this scenario.
     */
    public static USBMCUTransportException openInvaliedUSBDevice() {
        return new USBMCUTransportException(OPEN_INVALID_USB_DEVICE, -2);
    }

    /**
     * Exception factory method for failed to open USB device.
     * @return A USBMCUTransportException instance for this scenario.
     */
    public static USBMCUTransportException openUSBDeviceFailed() {
        return new USBMCUTransportException(OPEN_DEVICE_FAILED, -3);
    }

    /**
     * Exception factory method for failed to operate an invalid USB device.
     * @return A USBMCUTransportException instance for this scenario.
     */
    public static USBMCUTransportException operateInvalidUSBDevice() {
        // The fixed codes run from -1 to -8, one per scenario. This one is -5 and
        // invalidBufferLength is -4, so a new case needs a code not already taken.
        return new USBMCUTransportException(CONTROL_INVALID_USB_DEVICE, -5);
    }

    /**
     * Exception factory method for failed because of invalid buffer length.
     * @return A USBMCUTransportException instance for this scenario.
     */
    public static USBMCUTransportException invalidBufferLength() {
        return new USBMCUTransportException(INVALID_BUFFER_LENGTH, -4);
    }

    /**
     * Exception factory method for failed to control USB device.
     * @param detailCode The specific reason code.
     * @return A USBMCUTransportException instance for this scenario.
     */
    public static USBMCUTransportException controlUSBDeviceFailed(int detailCode) {
        // Only control, read and write failures carry a detail code. The fixed code still names
        // the scenario, and the detail code holds the caller's specific reason.
        return new USBMCUTransportException(CONTROL_USB_DEVICE_FAILED, -6, detailCode);
    }

    /**
     * Exception factory method for failed to read USB device.
     * @param detailCode The specific reason code.
     * @return A USBMCUTransportException instance for this scenario.
     */
    public static USBMCUTransportException readUSBDeviceFailed(int detailCode) {
        return new USBMCUTransportException(READ_USB_DEVICE_FAILED, -7, detailCode);
    }

    /**
     * Exception factory method for failed to write USB device.
     * @param detailCode The specific reason code.
     * @return A USBMCUTransportException instance for this scenario.
     */
    public static USBMCUTransportException writeUSBDeviceFailed(int detailCode) {
        return new USBMCUTransportException(WRITE_USB_DEVICE_FAILED, -8, detailCode);
    }

    /**
     * Exception factory method for failed to close USB device.
     * @param errorCode The error code.
     * @return A USBMCUTransportException instance for this scenario.
     */
    public static USBMCUTransportException closeUSBTransportException(int errorCode) {
        // The code here is whatever the caller passes rather than a fixed value, so it is not tied
        // to this message the way -1 to -8 are.
        return new USBMCUTransportException(CLOSE_USB_DEVICE_FAILED, errorCode);
    }

    /**
     * Exception factory method for failed to free USB device.
     * @param errorCode The error code.
     * @return A USBMCUTransportException instance for this scenario.
     */
    public static USBMCUTransportException freeUSBDeviceFailed(int errorCode) {
        return new USBMCUTransportException(FREE_USB_DEVICE_FAILED, errorCode);
    }
}
