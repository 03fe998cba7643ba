package com.quanetia.android.biometric.nidfpsensor;

import android.content.Context;

import com.quanetia.android.biometric.core.device.BiometricFactory;
import com.quanetia.android.biometric.core.device.TransportType;

import java.util.Map;

/**
 * The class of factory for NIDFP instance.
 * @see NIDFPSensor
 * 
 */
public class NIDFPFactory extends BiometricFactory{
	/**
	 * Create a NIDFPSensor instance.
	 * @param context The context of caller application.
	 * @param transportType The transport type the device used.
	 * @param optionParams	Some required parameters array, like the vid, pid of a USB device.
	 * @return An instance of NIDFPSensor.
	 * @see TransportType
	 */
	public static NIDFPSensor createNIDFPSensor(Context context, TransportType transportType, Map<String, Object> optionParams)
	{
		// The canonical class name tells the base factory which device to build. Renaming or
		// moving NIDFPSensor changes this string.
		return (NIDFPSensor)createBiometricDevice(NIDFPSensor.class.getCanonicalName(), context, transportType, optionParams);
	}
	
	/**
	 * Create a NIDFPSensor instance through createBiometricDevice2().
	 * @param context The context of caller application.
	 * @param transportType The transport type the device used.
	 * @param optionParams  Some required parameters array, like the vid, pid of a USB device.
	 * @return An instance of NIDFPSensor.
	 * @see TransportType
	 */
	public static NIDFPSensor createNIDFPSensor2(Context context, TransportType transportType, Map<String, Object> optionParams)
	{

		// Same as createNIDFPSensor, but built through createBiometricDevice2. The result is cast
		// the same way.
		return (NIDFPSensor)createBiometricDevice2(NIDFPSensor.class.getCanonicalName(), context, transportType, optionParams);
	}
	
	/**
	 * Get an existed NIDFPSensor instance.
	 * @param biometricTag The tag of the instance specified.
	 * @return An instance of NIDFPSensor.
	 */
	public static NIDFPSensor getExistingNIDFPSensor(String biometricTag)
	{
		// A null result passes through the cast. A device of another class under this tag makes
		// the cast throw ClassCastException.
		return (NIDFPSensor)getExistingBiometricDevice(biometricTag);

	}
}
