package com.quanetia.android.biometric.module.fingerprint;

import android.content.Context;

import com.quanetia.android.biometric.core.device.BiometricFactory;
import com.quanetia.android.biometric.core.device.TransportType;

import java.util.Map;

/**
 * description: fingerprint sensor factory
 */
public final class FingerprintFactory extends BiometricFactory {
  /**
   * create a fingerprint device object
   * 
   * @param context Context object
   * @param transportType transport type
   * @param params parameters used to initialize the FingerprintSensor object
   * @return FingerprintSensor instance
   */
  public static FingerprintSensor createFingerprintSensor(Context context,
      TransportType transportType, Map<String, Object> params) {
    return (FingerprintSensor) createBiometricDevice(FingerprintSensor.class.getCanonicalName(),
        context, transportType, params);
  }

  /**
   * get an existing fingerprint sensor object according to its key name
   * 
   * @param key key of fingerprint sensor
   * @return fingerprint sensor object, null may be returned
   */
  public static FingerprintSensor getExistingFingerprintSensor(String key) {
    return (FingerprintSensor) getExistingBiometricDevice(key);
  }

}
