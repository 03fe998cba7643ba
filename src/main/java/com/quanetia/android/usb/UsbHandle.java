/*
 * Holds the USB manager, matched device, open connection, claimed interface and bulk endpoints
 * that UsbHost fills in while opening and then uses for transfers.
 */
package com.quanetia.android.usb;

import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;

final class UsbHandle {

	public UsbManager mUsbManager = null;
	public UsbDevice device;
	public UsbDeviceConnection hConn = null;
	public UsbInterface usbInterface = null;
	public UsbEndpoint EP_bulk_in = null;
	public UsbEndpoint EP_bulk_out = null;
	public UsbEndpoint EP_interrupt = null;

}
