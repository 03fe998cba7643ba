/*
 * Contract every biometric device implements: open and close take a timeout and fail with
 * BiometricHandleException, then destroy ends the device.
 */
package com.quanetia.android.biometric.core.device;

import com.quanetia.android.biometric.core.exception.BiometricHandleException;

/**
 * Life cycle shared by every biometric device.
 */
public interface BiometricInterface
{
	public void open(int timeout) throws BiometricHandleException;

	public void close(int timeout) throws BiometricHandleException;

	public void destroy();
}
