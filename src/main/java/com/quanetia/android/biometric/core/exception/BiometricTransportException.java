/*
 * Checked exception for transport failures, built like BiometricHandleException: two integer codes
 * beside the message, with the two-argument constructor passing 0 as the internal code.
 */
package com.quanetia.android.biometric.core.exception;

/**
 * Carries the SDK's error code and, where there is one, the code that the device or the system
 * returned (0 when none was given).
 */
public class BiometricTransportException extends Exception
{
	private final int errorCode;
	private final int internalErrorCode;

	public BiometricTransportException(String message, int errorCode)
	{
		this(message, errorCode, 0);
	}

	public BiometricTransportException(String message, int errorCode, int internalErrorCode)
	{
		super(message);
		this.errorCode = errorCode;
		this.internalErrorCode = internalErrorCode;
	}

	public int getErrorCode()
	{
		return errorCode;
	}

	public int getInternalErrorCode()
	{
		return internalErrorCode;
	}
}
