/*
 * Converts packed ARGB ints to one grey byte each using integer luma weights, ignoring alpha; gray
 * must hold width x height bytes.
 */
package com.common.utils;

/**
 * Pixel helpers of the face code.
 */
public class StringUtil {
	/**
	 * One grey byte per ARGB pixel: (299 R + 587 G + 114 B) / 1000.
	 */
	public static void getGrayDataFromRgb32(int[] pixels, int width, int height, byte[] gray) {
		for (int i = 0; i < width * height; i++) {
			int c = pixels[i];
			gray[i] = (byte) ((299 * ((c >> 16) & 0xFF) + 587 * ((c >> 8) & 0xFF) + 114 * (c & 0xFF)) / 1000);
		}
	}
}
