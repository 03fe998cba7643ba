/*
 * Builds transport errors for the USB SCSI device path, each pairing a fixed message with a code
 * for BiometricTransportException. Setup and validation failures use codes -1 to -5. Control, read
 * and write failures use -6 to -8 and also carry the socket error from the failed transfer. Close
 * and free failures take their code from the caller. The constructors are package-private, so code
 * outside this package gets instances only through the static factories.
 */
package com.quanetia.android.biometric.core.device.usbscsi.exception;

import com.quanetia.android.biometric.core.exception.BiometricTransportException;

public class USBSCSITransportException extends BiometricTransportException {

    private static final String INIT_USB_DEVICE_FAILED = "Initialize USB device failed";
    private static final String OPEN_INVALID_USB_DEVICE = "Try to open a invalid USB device";
    private static final String OPEN_DEVICE_FAILED = "Open USB device failed";
    private static final String INVALID_BUFFER_LENGTH = "Invalid buffer length, buffer length is less than specified length";
    private static final String CONTROL_INVALID_USB_DEVICE = "Control invalid USB device";
    private static final String CONTROL_USB_DEVICE_FAILED = "Control USB device failed";
    private static final String READ_USB_DEVICE_FAILED = "Read USB device failed";
    private static final String WRITE_USB_DEVICE_FAILED = "Write USB device failed";
    private static final String CLOSE_USB_DEVICE_FAILED = "Close USB device failed";
    private static final String FREE_USB_DEVICE_FAILED = "Free USB device failed";


    /**
     * Used where there is no lower-level error value to carry.
     */
    USBSCSITransportException(String message, int code) {
        super(message, code);
    }
    
    /**
     * sockError travels alongside the fixed code, so both the kind of failure and its low-level
     * cause reach the handler.
     */
    USBSCSITransportException(String message, int code, int sockError) {
        super(message, code, sockError);
    }

    public static USBSCSITransportException initUSBDeviceFailed() {
        return new USBSCSITransportException(INIT_USB_DEVICE_FAILED, -1);
    }

    public static USBSCSITransportException openInvaliedUSBDevice() {
        return new USBSCSITransportException(OPEN_INVALID_USB_DEVICE, -2);
    }

    public static USBSCSITransportException openUSBDeviceFailed() {
        return new USBSCSITransportException(OPEN_DEVICE_FAILED, -3);
    }

    /**
     * Codes follow the order of the message constants rather than method order, so this one is -5
     * while invalidBufferLength below is -4.
     */
    public static USBSCSITransportException operateInvalidUSBDevice() {
        return new USBSCSITransportException(CONTROL_INVALID_USB_DEVICE,
                -5);
    }

    public static USBSCSITransportException invalidBufferLength() {
        return new USBSCSITransportException(INVALID_BUFFER_LENGTH, -4);
    }

    public static USBSCSITransportException controlUSBDeviceFailed(int sockError) {
        return new USBSCSITransportException(CONTROL_USB_DEVICE_FAILED, -6,
                sockError);
    }

    public static USBSCSITransportException readUSBDeviceFailed(int sockError) {
        return new USBSCSITransportException(READ_USB_DEVICE_FAILED, -7,
                sockError);
    }

    public static USBSCSITransportException writeUSBDeviceFailed(int sockError) {
        return new USBSCSITransportException(WRITE_USB_DEVICE_FAILED, -8,
                sockError);
    }

    /**
     * detail is stored as the code itself, and no socket error is attached.
     */
    public static USBSCSITransportException closeUSBTransportException(int detail) {
        return new USBSCSITransportException(CLOSE_USB_DEVICE_FAILED, detail);
    }

    /**
     * As with close, the caller's detail becomes the code.
     */
    public static USBSCSITransportException freeUSBDeviceFailed(int detail) {
        return new USBSCSITransportException(FREE_USB_DEVICE_FAILED, detail);
    }

}
