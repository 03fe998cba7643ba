package com.quanetia.android.biometric;

import com.quanetia.android.biometric.core.device.usb.ZKUSBHOSTAPIService;

/**
 * Static native bindings for sensor capture: open a device and get a long handle, then set or get
 * parameters, capture, check and close with it. Output values come back through caller-supplied
 * arrays.
 */
public class IDFPRCap {
    static {
        // Loaded in this order in a static block, so both libraries are in place before any native
        // method here runs.
        System.loadLibrary("zksensorcore");
        System.loadLibrary("idfprcap");
    }

    public static native long openDevice(ZKUSBHOSTAPIService zkusbhostAPIService);

    public static native int closeDevice(long handle);

    public static native int setParameter(long handle, int code, byte[] value, int size);

    public static native int getParameter(long handle, int code, byte[] value, int[] size);

    public static native int capture(long handle, byte[] image, int size);

    public static native int checkSensor(long handle, int code);
}
