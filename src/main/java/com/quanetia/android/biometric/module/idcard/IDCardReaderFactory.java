/*
 * Creates an ID-card reader by passing IDCardReader's canonical class name, the context, transport
 * type and parameters to the shared BiometricFactory method, then casting its result.
 */
package com.quanetia.android.biometric.module.idcard;

import android.content.Context;

import com.quanetia.android.biometric.core.device.BiometricFactory;
import com.quanetia.android.biometric.core.device.TransportType;

import java.util.Map;

/**
 * Typed wrappers over BiometricFactory for the ID-card reader.
 */
public final class IDCardReaderFactory extends BiometricFactory {

	public static IDCardReader createIDCardReader(Context context, TransportType transportType, Map<String, Object> parameters) {
		return (IDCardReader) createBiometricDevice(IDCardReader.class.getCanonicalName(), context, transportType, parameters);
	}
}
