/*
 * Native bindings to the silkid library, which loads once when the class is first initialised.
 * correctInit returns a correction handle. The correct* calls and sizeTarget configure it,
 * correctImage applies it to a raw image, and correctFree releases it. silkidComputeMainFIQEx also
 * takes such a handle. The anti-fake calls take no handle, so whatever links silkidAntiFakeInit,
 * SetImage, GetStatus and Free is held inside the library.
 */
package com.quanetia.android.biometric.util;

/**
 * Image work for the optical fingerprint reader: the correction of its raw images (a handle holds
 * the origin size, the grid, the perspective and the target size), image quality and the
 * anti-fake check.
 */
public class SilkidService {
	static {
		// If the library cannot be loaded, this throws UnsatisfiedLinkError during class
		// initialisation, and every later use of the class fails with NoClassDefFoundError.
		System.loadLibrary("silkid");
	}

	public static native long correctInit();

	public static native int correctFree(long handle);

	public static native int correctQuality(long handle, int quality);

	public static native int correctPerspective(long handle, int left, int top, int right, int bottom);

	public static native int correctOption(long handle, int option1, int denoise, int option3, int option4, int option5, int option6);

	public static native int correctSizeorigin(long handle, int width, int height);

	public static native int correctGrid(long handle, int leftTopX, int leftTopY, int rightTopX, int rightTopY,
			int leftBottomX, int leftBottomY, int rightBottomX, int rightBottomY);

	public static native int sizeTarget(long handle, int width, int height);

	public static native int correctUniform(long handle, byte[] black, byte[] white);

	public static native int correctImage(long handle, byte[] image, byte[] outImage);

	public static native int silkidComputeMainFIQ(byte[] image, int width, int height);

	public static native int silkidComputeMainFIQEx(long handle, byte[] image, int orgWidth, int orgHeight,
			int dstWidth, int dstHeight, int[] std);

	public static native int silkidBayerSmoothWithGreenOnly(byte[] image, int width, int height);

	public static native int silkidAntiFakeInit(int stripeX, int stripeY);

	public static native int silkidAntiFakeSetImage(byte[] image, int width, int height, int fakeLight);

	public static native int silkidAntiFakeGetStatus(int[] status, int level);

	public static native int silkidAntiFakeFree();
}
