/*
 * Gives typed entry points over the BiometricFactory base. Each passes PalmSensor's canonical
 * class name, context, transport and parameters to the base builder, or a device tag to the base
 * lookup, and casts the result to PalmSensor. The two create methods differ only in which base
 * builder they call.
 */
package com.quanetia.android.biometric.device.palmsensor;

import android.content.Context;

import com.quanetia.android.biometric.core.device.BiometricFactory;
import com.quanetia.android.biometric.core.device.TransportType;

import java.util.Map;

/**
 * 
 * ZKPalm工厂类
 */
public class PalmFactory extends BiometricFactory
{
	public static PalmSensor createPalmSensor(Context context, TransportType transportType, Map<String, Object> parameters)
	{
		return (PalmSensor) createBiometricDevice(PalmSensor.class.getCanonicalName(), context, transportType, parameters);
	}

	public static PalmSensor createPalmSensor2(Context context, TransportType transportType, Map<String, Object> parameters)
	{
		return (PalmSensor) createBiometricDevice2(PalmSensor.class.getCanonicalName(), context, transportType, parameters);
	}
	
	public static PalmSensor getExistingPalmSensor(String deviceTag)
	{
		return (PalmSensor) getExistingBiometricDevice(deviceTag);
	}
}
