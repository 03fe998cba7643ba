/*
 * Declares the native face engine entry points, loaded from the HWFaceLibSDK library when the
 * class first initializes. Every call after HwInitFace takes the same handle array, which the
 * engine fills. Results come back through caller-supplied arrays such as faceRects, faceNum,
 * featureSize and score, not through return values.
 */
package com.gardanex.faceRec;

import android.content.Context;

/**
 * The face recognition engine. The handle is the engine instance HwInitFace fills; HwInitFace
 * checks the key and returns 0 when it is valid.
 */
public class FaceCoreHelper {
	static {
		System.loadLibrary("HWFaceLibSDK");
	}

	public static native int HwLoadBin(String binFile);

	public static native int HwInitFace(byte[] handle, byte[] bpKeyCode, final Context context);

	public static native int HwReleaseFace(byte[] handle);

	public static native int HwSetThreadNum(byte[] handle, int threadNum);

	public static native int HwDetectMultiFaceAndEyeEx(byte[] handle, byte[] grayData, int width, int height, int[] faceRects, int[] faceNum);

	public static native int HwGetFeatureSize(byte[] handle, int[] featureSize);

	public static native int HwGetFaceFeatureEx(byte[] handle, byte[] imageData, int width, int height, int[] faceRects, byte[] feature);

	public static native int HwCompareFeature(byte[] handle, byte[] feature1, byte[] feature2, float[] score);
}
