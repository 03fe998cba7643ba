/*
 * Loads the two native libraries when the class is first used and exposes static JNI entry points
 * that open a USB-backed device as a long handle, then read or write parameters and capture images
 * into caller-supplied buffers.
 */
package com.quanetia.android.biometric;

import com.quanetia.android.biometric.core.device.usb.ZKUSBHOSTAPIService;

public class ZKFVCap {
    static {
        System.loadLibrary("zksensorcore");
        System.loadLibrary("zkfvcap");
    }

    public static native long openDevice(ZKUSBHOSTAPIService zkHostApiService);
    public static native int closeDevice(long hDevice);
    public static native int setParameter(long hDevice, int nParamCode, byte[] paramValue, int cbParamValue);
    public static native int getParameter(long hDevice, int nParamCode, byte[] paramValue, int[] cbParamValue);
    public static native int capture(long hDevice, byte[] fvImage, int imgSize);
    /**
     * Callers put each buffer's length in the one-element size arrays and read the filled sizes
     * back from them afterwards.
     */
    public static native int captureEx(long hDevice, byte[] fpImage, int[] fpSize, byte[] fvImage, int[] imgSize);
}
