/*
 * Narrows the generic biometric device factory to fingerprint sensors by casting whatever it
 * creates or finds to FingerprintSensor.
 */
package com.quanetia.android.biometric.module.fingerprintreader;

import android.content.Context;

import com.quanetia.android.biometric.core.device.BiometricFactory;
import com.quanetia.android.biometric.core.device.TransportType;

import java.util.Map;

public class FingerprintFactory extends BiometricFactory {
	public static FingerprintSensor createFingerprintSensor(Context context, TransportType deviceType, Map<String, Object> optionalArgs) {
		// FingerprintSensor's canonical class name is the module key handed to the base factory.
		String deviceModuleName = FingerprintSensor.class.getCanonicalName();
		return (FingerprintSensor)createBiometricDevice(deviceModuleName, context, deviceType, optionalArgs);
	}
	
	public static FingerprintSensor getExistingFingerprintSensor(String deviceIdentifier) {
		// A null result casts without error, but any other non-sensor type throws
		// ClassCastException.
		return (FingerprintSensor)getExistingBiometricDevice(deviceIdentifier);
	}
}
