/*
 * Native USB reset, loaded from the zkusbdevctl library when the class is first used;
 * USBTransportDevice.reset feeds it the values saved during open.
 */
package com.quanetia.android.biometric;

public class ZKUSBDeviceCtl {
	static {
		System.loadLibrary("zkusbdevctl");
	}

	/**
	 * Resets the USB device that the transports recorded at open: ids, descriptor, bus, address
	 * and endpoint addresses. Returns 0 on success.
	 */
	public static native int resetDevice(int vid, int pid, int fd, int busNum, int devAddr, int inEndpoint, int outEndpoint);
}
