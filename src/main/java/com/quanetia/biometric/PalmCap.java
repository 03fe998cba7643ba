/*
 * Declares static native entry points into two JNI libraries that load when the class initializes.
 * The open methods return a long handle, and the other device calls take it as their first
 * argument.
 */
package com.quanetia.biometric;

public class PalmCap {

    static {
        // If either library is missing, loadLibrary throws UnsatisfiedLinkError and the class
        // fails to initialize.
        System.loadLibrary("zksensorcore");
        System.loadLibrary("zkpalmcap");
    }

    public static native long openDeviceByFD(int fd, int vid, int pid, int bus, int addr, int ep_num, int max_usb_bulk_packet_size);

    public static native long openDeviceByAndroidHost(Object device);

    public static native int closeDevice(long device_handle);

    public static native int setParameter(long device_handle, int parameter_id, byte[] value, int size);

    /**
     * Size is an int[] rather than an int so the native side can write a value back to the caller.
     */
    public static native int getParameter(long device_handle, int parameter_id, byte[] value, int[] size);

    public static native int capture(long device_handle, byte[] img, int timeout);

    public static native int status(long device_handle);

    public static native int reboot(long device_handle);

    public static native int rebootEx(Object driver_class_context);

    public static native void setLogLevel(int level);

    public static native int wdtEnable(long device_handle, int timeout);

    public static native int wdtReset(long device_handle);
}
