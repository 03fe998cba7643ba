/*
 * Declares two JNI methods backed by the zkhelper native library, with changeable default image
 * dimensions.
 */
package com.quanetia.util;

public class ZTHelperService {
    public static int IMG_WIDTH = 300;
    public static int IMG_HEGHT = 400;

    static {
        // If the library cannot be loaded, class initialization fails with UnsatisfiedLinkError.
        System.loadLibrary("zkhelper");
    }

    public static native int checkSensor(long handle, int param);

    public static native int imageConvert(byte[] src, byte[] dst, int srcWidth, int srcHeight, int dstWidth, int dstHeight);
}
