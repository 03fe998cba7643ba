/*
 * Wraps one Android USB device connection and its bulk IN and OUT endpoints, so a transport can
 * issue control transfers and bulk reads and writes through it. Static fields hold the cached
 * UsbManager, the last fetched device list and the current device index, and all instances share
 * them. The connection must be set before control, read, write or close are called. The endpoints
 * must also be set before read or write, because a missing endpoint makes those calls return -1
 * without any transfer.
 */
package com.quanetia.android.biometric.core.device.usbscsi;

import android.content.Context;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbManager;

import com.quanetia.android.biometric.core.utils.LogHelper;

import java.util.Map;

public class USBSCSIHandler {

	/**
	 * Request-type fields for control transfers: the type occupies bits 5–6 (values 0, 32, 64, 96)
	 * and the recipient the low bits. They are ORed together and with a direction bit, so vendor |
	 * device gives 0x40.
	 */
	protected static final int USB_TYPE_STANDARD = (0x00 << 5);
	protected static final int USB_TYPE_CLASS = (0x01 << 5);
	protected static final int USB_TYPE_VENDOR = (0x02 << 5);
	protected static final int USB_TYPE_RESERVED = (0x03 << 5);
	protected static final int USB_RECIP_DEVICE = 0x00;
	protected static final int USB_RECIP_INTERFACE = 0x01;
	protected static final int USB_RECIP_ENDPOINT = 0x02;
	protected static final int USB_RECIP_OTHER = 0x03;

	/**
	 * -1 means no device has been opened; reset restores it.
	 */
	private static final int DEFAULT_DEVICE_INDEX = -1;
	private static UsbManager usbManager = null;
	private static Map<String, UsbDevice> usbDeviceList = null;
	/**
	 * Shared by all handlers, so the no-index overloads in the transport act on whichever device
	 * was opened last.
	 */
	private static int currentDeviceIndex = DEFAULT_DEVICE_INDEX;
	private Context context = null;
	private UsbDeviceConnection usbDeviceConnection = null;
	private UsbEndpoint inEndpoint = null;
	private UsbEndpoint outEndpoint = null;
	private String strSerialNumber = "";

	// / <summary>
	// / Reset all static varibles, such as current index, deivce list and manager
	// / </summary>
	public static void reset() {
		currentDeviceIndex = DEFAULT_DEVICE_INDEX;
		usbDeviceList = null;
		usbManager = null;
	}

	public static int getCurrentDeviceIndex() {
		return currentDeviceIndex;
	}

	public static void setCurrentDeviceIndex(int currentDeviceIndex) {
		USBSCSIHandler.currentDeviceIndex = currentDeviceIndex;
	}

	public USBSCSIHandler(Context context) {
		this.context = context;
	}

	/**
	 * Fetched once and cached for the process, so later calls ignore their context argument until
	 * reset clears the cache.
	 */
	public static UsbManager getUsbManager(Context context) {
		if (usbManager == null) {
			usbManager = (UsbManager) (context.getSystemService(Context.USB_SERVICE));
		}
		return usbManager;
	}

	/**
	 * Asks the manager for a fresh device list on every call; if no manager is available it logs
	 * and returns the previously stored list, which is null after reset.
	 */
	public static Map<String, UsbDevice> getUSBDeviceList(Context context) {
		if (getUsbManager(context) != null) {
			usbDeviceList = usbManager.getDeviceList();
		} else {
			LogHelper.e("Get USBDeviceList failed because of USBManager is null!");
		}
		return usbDeviceList;
	}

	public UsbDeviceConnection getUsbDeviceConnection() {
		return usbDeviceConnection;
	}

	public void setUsbDeviceConnection(UsbDeviceConnection usbDeviceConnection) {
		this.usbDeviceConnection = usbDeviceConnection;
	}

	public UsbEndpoint getInEndpoint() {
		return inEndpoint;
	}

	public void setInEndpoint(UsbEndpoint inEndpoint) {
		this.inEndpoint = inEndpoint;
	}

	public UsbEndpoint getOutEndpoint() {
		return outEndpoint;
	}

	public void setOutEndpoint(UsbEndpoint outEndpoint) {
		this.outEndpoint = outEndpoint;
	}

	/**
	 * Null is ignored, so the field starts as "" and the getter never returns null.
	 */
	public void setStrSerialNumber(String strSerialNumber) {
		if (strSerialNumber != null) {
			this.strSerialNumber = strSerialNumber;
		}
	}
	
	public String getStrSerialNumber() {
		return strSerialNumber;
	}

	/**
	 * USB device control method
	 */
	public int control(int requesttype, int request, int value, int index, byte[] buffer, int length, int timeout) {
		// Returns the byte count from controlTransfer, or a negative value on failure.
		return usbDeviceConnection.controlTransfer(requesttype, request, value, index, buffer, length, timeout);
	}

	/**
	 * USB device control method
	 */
	public int control(byte[] buffer, int length, int timeout) {
		// Returns -1 without touching the connection, which callers read as a failed transfer.
		return -1;
	}

	/**
	 * USB device read method
	 */
	public int read(byte[] buffer, int length, int timeout) {
		if (inEndpoint == null)
			return -1;
		// Returns the number of bytes read, or a negative value on failure or timeout.
		return usbDeviceConnection.bulkTransfer(inEndpoint, buffer, length, timeout);
	}

	/**
	 * USB device write method
	 */
	public int write(byte[] buffer, int length, int timeout) {
		if (outEndpoint == null)
			return -1;
		return usbDeviceConnection.bulkTransfer(outEndpoint, buffer, length, timeout);
	}

	/**
	 * USB device close method
	 */
	public void close() {
		usbDeviceConnection.close();
	}

}
