/*
 * Creates or looks up sensors through the base factory, passing this sensor class's canonical name
 * and casting the returned device. A tag that resolves to a device of another class fails the cast
 * with a ClassCastException.
 */
package com.quanetia.android.biometric.module.fingervein;

import android.content.Context;

import com.quanetia.android.biometric.core.device.BiometricFactory;
import com.quanetia.android.biometric.core.device.TransportType;

import java.util.Map;

public class FingerVeinFactory extends BiometricFactory {
    public static FingerVeinSensor createFingerprintSensor(Context context, TransportType transportType, Map<String, Object> parameters) {
        return (FingerVeinSensor) createBiometricDevice(FingerVeinSensor.class.getCanonicalName(), context, transportType, parameters);
    }

    public static FingerVeinSensor getExistingFingerprintSensor(String deviceTag) {
        return (FingerVeinSensor) getExistingBiometricDevice(deviceTag);
    }
}
