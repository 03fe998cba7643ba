/*
 * Lets callers add, remove or clear the string-keyed parameters a device or transport is
 * configured with, one at a time or as a map.
 */
package com.quanetia.android.biometric.core.device;

import java.util.Map;

/**
 * The parameter map that devices and transports are configured with.
 */
public interface ConfigurationInterface
{
	public void addParameters(Map<String, Object> parameters);

	public void addParameter(String key, Object parameter);

	public void removeParameter(String key);

	public void clearParameters();
}
