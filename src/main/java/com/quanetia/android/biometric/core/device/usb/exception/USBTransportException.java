/*
 * Builds the exceptions raised when a USB transport step fails. Each static factory pairs a fixed
 * message with an error code. Codes -1 through -8 are fixed per failure kind. Control, read and
 * write failures also carry a system code supplied by the caller. Close and free failures use the
 * caller's result value as the error code itself.
 */
package com.quanetia.android.biometric.core.device.usb.exception;

import com.quanetia.android.biometric.core.exception.BiometricTransportException;

/**
 * USB transport exception
 */
public class USBTransportException extends BiometricTransportException {
    private static final String INIT_USB_DEVICE_FAILED
            = "Initialize USB device failed";
    private static final String OPEN_INVALID_USB_DEVICE
            = "Try to open a invalid USB device";
    private static final String OPEN_DEVICE_FAILED
            = "Open USB device failed";
    private static final String INVALID_BUFFER_LENGTH
            = "Invalid buffer length, buffer length is less than specified length";
    private static final String CONTROL_INVALID_USB_DEVICE
            = "Control invalid USB device";
    private static final String CONTROL_USB_DEVICE_FAILED
            = "Control USB device failed";
    private static final String READ_USB_DEVICE_FAILED
            = "Read USB device failed";
    private static final String WRITE_USB_DEVICE_FAILED
            = "Write USB device failed";
    private static final String CLOSE_USB_DEVICE_FAILED
            = "Close USB device failed";
    private static final String FREE_USB_DEVICE_FAILED
            = "Free USB device failed";

    /**
     * Package-private, so code outside this package can get instances only through the static
     * factories.
     */
    USBTransportException(String message, int errorCode) {
        super(message, errorCode);
    }

    /**
     * Keeps the caller's system result next to the fixed error code, passing both to the parent
     * unchanged.
     */
    USBTransportException(String message, int errorCode, int systemCode) {
        super(message, errorCode, systemCode);
    }

    public static USBTransportException initUSBDeviceFailed() {
        return new USBTransportException(INIT_USB_DEVICE_FAILED,
                -1);
    }

    public static USBTransportException openInvaliedUSBDevice() {
        return new USBTransportException(OPEN_INVALID_USB_DEVICE,
                -2);
    }

    public static USBTransportException openUSBDeviceFailed() {
        return new USBTransportException(OPEN_DEVICE_FAILED,
                -3);
    }

    /**
     * Returns code -5 with the control-invalid message, while the invalid-buffer factory below
     * returns -4, so the codes do not follow source order.
     */
    public static USBTransportException operateInvalidUSBDevice() {
        return new USBTransportException(CONTROL_INVALID_USB_DEVICE,
                -5);
    }

    public static USBTransportException invalidBufferLength() {
        return new USBTransportException(INVALID_BUFFER_LENGTH,
                -4);
    }

    /**
     * The systemCode is stored apart from the fixed code -6, so a handler can tell which kind of
     * step failed and also see the raw result.
     */
    public static USBTransportException controlUSBDeviceFailed(int systemCode) {
        return new USBTransportException(CONTROL_USB_DEVICE_FAILED,
                -6, systemCode);
    }

    public static USBTransportException readUSBDeviceFailed(int systemCode) {
        return new USBTransportException(READ_USB_DEVICE_FAILED,
                -7, systemCode);
    }

    public static USBTransportException writeUSBDeviceFailed(int systemCode) {
        return new USBTransportException(WRITE_USB_DEVICE_FAILED,
                -8, systemCode);
    }

    /**
     * Unlike the fixed-code factories, nResult becomes the error code directly. The code therefore
     * depends on what the caller passes; for example, passing 3 yields error code 3.
     */
    public static USBTransportException closeUSBTransportException(int nResult) {
        return new USBTransportException(CLOSE_USB_DEVICE_FAILED, nResult);
    }

    public static USBTransportException freeUSBDeviceFailed(int nResult) {
        return new USBTransportException(FREE_USB_DEVICE_FAILED, nResult);
    }
}
