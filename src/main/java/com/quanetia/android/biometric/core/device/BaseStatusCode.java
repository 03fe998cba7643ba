/*
 * Holds the shared success value that module status codes build on.
 */
package com.quanetia.android.biometric.core.device;

/**
 * Base of the modules' status codes: 0 is success, errors are negative.
 */
public class BaseStatusCode
{
	public static final int SUCCESS = 0;
}
