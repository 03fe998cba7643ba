/*
 * Exposes four static native routines that take a BMP buffer with width, height, x and y DPI and a
 * reverse flag. Two write PNG output to a file path, and two write into a caller buffer with a
 * one-element size array.
 */
package com.quanetia.biometric.utils;

public class FingerprintSeal {

	static {
		System.loadLibrary("fingerprintseal");
	}

	public FingerprintSeal() {
	}

	public static native int bmp2pngFile(byte[] bmpBuf, String outputfile, int width, int height, int dpix,
			int dpiy, int reverse);

	public static native int bmp2pngData(byte[] bmpBuf, byte[] pngBuf, int[] pngBufSize, int width, int height, int dpix,
			int dpiy, int reverse);

	public static native int bmp2pngFile2(byte[] bmpBuf, String outputfile, int width, int height, int dpix,
			int dpiy, int reverse);

	public static native int bmp2pngData2(byte[] bmpBuf, byte[] pngBuf, int[] pngBufSize, int width, int height, int dpix,
			int dpiy, int reverse);
}
