/*
 * Native bindings to the IDFpr library. The score, version and template arrays are buffers the
 * native side can fill with its result, while the int return carries the status.
 */
package com.quanetia.biometric;

import android.content.Context;

/**
 * The ID-fingerprint algorithm (templates of the resident ID card's fingerprint format). begin
 * checks the library's licence and returns 1 when it is in force; extract and match return 1 on
 * success.
 */
public class IDFprService {
	static {
		// A missing library makes class initialisation fail, so no method here can be reached.
		System.loadLibrary("IDFpr");
	}

	public static native int begin(Context context);

	public static native int end();

	public static native int imageMatch(byte[] captureImage, byte[] feature, float[] score);

	public static native int getQualityScore(byte[] captureImage, byte[] score);

	public static native int getVersion(byte[] version);

	public static native int featureExtract(byte userId, byte fingerId, byte[] captureImage, byte[] template);

	public static native int featureMatch(byte[] template1, byte[] template2, float[] score);
}
