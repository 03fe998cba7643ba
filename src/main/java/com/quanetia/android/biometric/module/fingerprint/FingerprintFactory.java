/*
 * Builds or looks up fingerprint sensors through the inherited BiometricFactory helpers. It passes
 * FingerprintSensor's canonical class name as the device type and casts each result back to
 * FingerprintSensor.
 */
package com.quanetia.android.biometric.module.fingerprint;

import android.content.Context;

import com.quanetia.android.biometric.core.device.BiometricFactory;
import com.quanetia.android.biometric.core.device.TransportType;

import java.util.Map;

public final class FingerprintFactory extends BiometricFactory {

    /**
     * Differs from createFingerprintSensor2 only in which base helper it calls; the cast throws
     * ClassCastException if the returned object is not a FingerprintSensor.
     */
    public static FingerprintSensor createFingerprintSensor(Context context, TransportType transportType, Map<String, Object> parameters) {
        return (FingerprintSensor) createBiometricDevice(FingerprintSensor.class.getCanonicalName(), context, transportType, parameters);
    }
    public static FingerprintSensor createFingerprintSensor2(Context context, TransportType transportType, Map<String, Object> parameters) {
        return (FingerprintSensor) createBiometricDevice2(FingerprintSensor.class.getCanonicalName(), context, transportType, parameters);
    }

    /**
     * A null result from the lookup passes through the cast unchanged.
     */
    public static  FingerprintSensor getExistingFingerprintSensor(String name){
        return (FingerprintSensor)getExistingBiometricDevice(name);
    }
}
