/*
 * Creates biometric devices by class name through reflection and keeps each one in a static map
 * keyed by its device tag, where getExistingBiometricDevice finds it later. destroy removes a
 * device from the map before destroying it, while clear only drops the map's references.
 */
package com.quanetia.android.biometric.core.device;

import android.content.Context;

import com.quanetia.android.biometric.core.utils.LogHelper;

import java.lang.reflect.Constructor;
import java.util.HashMap;
import java.util.Map;

public class BiometricFactory
{
	private static Map<String, BiometricDevice> biometricDeviceMap = new HashMap<String, BiometricDevice>();
	/**
	 * A named class must declare a public constructor with exactly these parameter types, because
	 * getConstructor finds only public ones.
	 */
	private static final Class<?>[] ARGS_CLASS = new Class<?>[] { Context.class, TransportType.class, Map.class };

	public static BiometricDevice createBiometricDevice(String className, Context context, TransportType transportType, Map<String, Object> parameters)
	{
		// A null or empty class name yields null without any reflection.
		if( className == null || className.equals("") )
		{
			return null;
		}
		BiometricDevice biometricDevice = (BiometricDevice)instanceClass(className, buildArgs(context, transportType, parameters));
		if( biometricDevice != null )
		{
			// put replaces any device already stored under the same tag.
			biometricDeviceMap.put(biometricDevice.getDeviceTag(), biometricDevice);
		}	
		return biometricDevice;
	}

	/**
	 * The same as createBiometricDevice.
	 */
	public static BiometricDevice createBiometricDevice2(String className, Context context, TransportType transportType, Map<String, Object> parameters)
	{
		return createBiometricDevice(className, context, transportType, parameters);
	}

	private static Object[] buildArgs(Context context, TransportType transportType, Map<String, Object> parameters)
	{
		return new Object[] { context, transportType, parameters };
	}

	private static Object instanceClass(String className, Object[] args)
	{
		Object obj = null;
		try
		{
			Class<?> clazz = Class.forName(className);
			Constructor<?> constructor = clazz.getConstructor(ARGS_CLASS);
			// Any failure, such as an unknown class, no matching constructor or a throwing
			// constructor, is logged and gives null.
			obj = constructor.newInstance(args);
		}
		catch (Exception e)
		{
			LogHelper.printStackTrace(e);
		}
		return obj;
	}

	public static void clear()
	{
		biometricDeviceMap.clear();
	}

	public static void destroy(BiometricDevice biometricDevice)
	{
		if( biometricDevice != null )
		{
			biometricDeviceMap.remove(biometricDevice.getDeviceTag());
			biometricDevice.destroy();
		}
	}

	public static BiometricDevice getExistingBiometricDevice(String deviceTag)
	{
		return biometricDeviceMap.get(deviceTag);
	}
}
