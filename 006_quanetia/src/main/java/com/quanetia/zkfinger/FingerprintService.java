/*
 * Static native bindings for image quality, version and matching from the IDFpr library, loaded
 * when the class is first initialised. CBInterface is the callback type registered and reset
 * through SetCallBack and ResetCallBack.
 */
package com.quanetia.zkfinger;

public class FingerprintService {
	public static abstract interface CBInterface {
		public abstract int CheckSensor(int code);
	}

	public static native int FP_GetQualityScore(byte[] image,
			byte[] score);

	public static native int FP_GetVersion(byte[] version);

	public static native int FP_ImageMatch(byte[] image, byte[] template,
			float[] score);

	public static native void ResetCallBack(CBInterface callBack);

	public static native void SetCallBack(CBInterface callBack);

	static {
		System.loadLibrary("IDFpr");
	}
}
