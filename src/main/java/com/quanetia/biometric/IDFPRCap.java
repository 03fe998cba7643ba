/*
 * Static native bindings for opening, configuring, capturing from and maintaining a capture
 * device. Loading the class loads both native libraries once. The open methods return a long
 * handle, which the other per-device calls take as devHandle.
 */
package com.quanetia.biometric;

public class IDFPRCap {

	static {
		// zksensorcore is loaded before idfprcap, so both are in place before any native method
		// runs.
		System.loadLibrary("zksensorcore");
		System.loadLibrary("idfprcap");
	}

	public static native long openDeviceByFD(int fd, int reserve0, int reserve1, int reserve2, int reserve3, int devType, int samplingRate);

	public static native long openDeviceByAndroidHost(Object androidHost);

	public static native int closeDevice(long devHandle);

	public static native int setParameter(long devHandle, int paramCode, byte[] param, int size);

	/**
	 * size is an array so the native side can write a value back through its element, which a
	 * plain int parameter cannot do.
	 */
	public static native int getParameter(long devHandle, int paramCode, byte[] param, int[] size);

	public static native int capture(long devHandle, byte[] image, int captureMode);

	public static native int checkSensor(long devHandle, int reserved);

	public static native int status(long devHandle);

	public static native int reboot(long devHandle);

	public static native int rebootEx(Object androidHost);

	public static native void setLogLevel(int level);

	public static native int upgrade(long devHandle, byte[] imgData, int imgSize);
	
	public static native int wdtEnable(long devHandle, int second);
	
	public static native int wdtReset(long devHandle);

}
