/*
 * Static helpers that build a sensor by passing NIDFPSensor's canonical class name to the shared
 * factory, or look one up by tag, and cast the result to NIDFPSensor.
 */
package com.quanetia.android.biometric.nidfpsensor;

import android.content.Context;

import com.quanetia.android.biometric.core.device.BiometricFactory;
import com.quanetia.android.biometric.core.device.TransportType;

import java.util.Map;

public class NIDFPFactory extends BiometricFactory {
    public static NIDFPSensor createNIDFPSensor(Context context, TransportType type, Map<String, Object> properties) {
        return (NIDFPSensor) createBiometricDevice(NIDFPSensor.class.getCanonicalName(), context, type, properties);
    }

    public static NIDFPSensor getExistingNIDFPSensor(String tag) {
        // If the device stored under this tag is not an NIDFPSensor, the cast throws
        // ClassCastException.
        return (NIDFPSensor) getExistingBiometricDevice(tag);
    }
}
