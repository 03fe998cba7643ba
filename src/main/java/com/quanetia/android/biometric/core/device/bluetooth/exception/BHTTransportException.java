/*
 * Bluetooth transport failures. The constructors are package-private, so code outside this package
 * can build these only through the static factories, and each factory fixes its negative code.
 * openBHTDeviceFailed also keeps the code of the step that failed as the internal code.
 */
package com.quanetia.android.biometric.core.device.bluetooth.exception;

import com.quanetia.android.biometric.core.exception.BiometricTransportException;

/**
 * Bluetooth transport errors. Codes: -2 params, -4 open (with the step's own code), -6 not
 * opened, -8 write.
 */
public class BHTTransportException extends BiometricTransportException
{
	private static final String INVALID_BHT_DEVICE_PARAMS = "Invalid bluetooth device params";
	private static final String DEVICE_NOT_OPENED = "Device was not opened";

	BHTTransportException(String message, int errorCode)
	{
		super(message, errorCode);
	}

	BHTTransportException(String message, int errorCode, int internalErrorCode)
	{
		super(message, errorCode, internalErrorCode);
	}

	public static BHTTransportException invalidBHTDeviceParams()
	{
		return new BHTTransportException(INVALID_BHT_DEVICE_PARAMS, -2);
	}

	public static BHTTransportException openBHTDeviceFailed(String message, int internalErrorCode)
	{
		// Unlike the fixed-message factories, this one takes its message from the caller.
		return new BHTTransportException(message, -4, internalErrorCode);
	}

	public static BHTTransportException deviceNotOpened()
	{
		return new BHTTransportException(DEVICE_NOT_OPENED, -6);
	}

	public static BHTTransportException writeFailed(String message)
	{
		return new BHTTransportException(message, -8);
	}
}
