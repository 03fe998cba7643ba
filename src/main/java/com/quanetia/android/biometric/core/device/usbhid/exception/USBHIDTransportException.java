/*
 * Builds the errors for the USB HID transport through static factories. Each factory pairs a fixed
 * message with a negative internal code from -1 to -8, and the control, read and write factories
 * also carry the code the failing system call returned. Close and free failures take their
 * internal code from the caller. The constructors are package-private, so code outside this
 * package can get instances only through the factories.
 */
package com.quanetia.android.biometric.core.device.usbhid.exception;

import com.quanetia.android.biometric.core.exception.BiometricTransportException;

/**
 * Provided a series exception for USB HID transport module.
 *
 */
public class USBHIDTransportException extends BiometricTransportException {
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
	 * Single-code form, for failures where there is no separate system-level code to report.
	 */
	USBHIDTransportException(String message, int code) {
		super(message, code);
	}

	/**
	 * Keeps the fixed internal code apart from the system code, so callers can tell which layer
	 * failed.
	 */
	USBHIDTransportException(String message, int internalErrorCode, int systemErrorCode) {
		super(message, internalErrorCode, systemErrorCode);
	}

	public static USBHIDTransportException initUSBDeviceFailed() {
		return new USBHIDTransportException(INIT_USB_DEVICE_FAILED, -1);
	}

	public static USBHIDTransportException openInvaliedUSBDevice() {
		return new USBHIDTransportException(OPEN_INVALID_USB_DEVICE, -2);
	}

	public static USBHIDTransportException openUSBDeviceFailed() {
		return new USBHIDTransportException(OPEN_DEVICE_FAILED, -3);
	}

	/**
	 * Returns -5 even though it is declared before the -4 factory; each code follows its
	 * constant's pairing, not the method order.
	 */
	public static USBHIDTransportException operateInvalidUSBDevice() {
		return new USBHIDTransportException(CONTROL_INVALID_USB_DEVICE, -5);
	}

	public static USBHIDTransportException invalidBufferLength() {
		return new USBHIDTransportException(INVALID_BUFFER_LENGTH, -4);
	}

	/**
	 * The systemErrorCode is whatever the failing control call reported, stored next to the fixed
	 * internal code -6.
	 */
	public static USBHIDTransportException controlUSBDeviceFailed(int systemErrorCode) {
		return new USBHIDTransportException(CONTROL_USB_DEVICE_FAILED, -6, systemErrorCode);
	}

	public static USBHIDTransportException readUSBDeviceFailed(int systemErrorCode) {
		return new USBHIDTransportException(READ_USB_DEVICE_FAILED, -7, systemErrorCode);
	}

	public static USBHIDTransportException writeUSBDeviceFailed(int systemErrorCode) {
		return new USBHIDTransportException(WRITE_USB_DEVICE_FAILED, -8, systemErrorCode);
	}

	/**
	 * The message is fixed, but the internal code comes from the caller, so close failures may
	 * carry any value.
	 */
	public static USBHIDTransportException closeUSBTransportException(int internalErrorCode) {
		return new USBHIDTransportException(CLOSE_USB_DEVICE_FAILED, internalErrorCode);
	}

	public static USBHIDTransportException freeUSBDeviceFailed(int internalErrorCode) {
		return new USBHIDTransportException(FREE_USB_DEVICE_FAILED, internalErrorCode);
	}
}
