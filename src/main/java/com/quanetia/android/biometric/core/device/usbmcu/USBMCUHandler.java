/*
 * Wraps an Android USB connection to an MCU device. A static UsbManager, device map and
 * current-device index are cached and shared by all instances. Each instance holds its own
 * connection, interface and endpoint arrays, all supplied through setters. Until a connection and
 * endpoints are set, control, read and write return -1. close releases the interface and
 * connection, and reset clears only the static cache.
 */
package com.quanetia.android.biometric.core.device.usbmcu;

import android.content.Context;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;

import com.quanetia.android.biometric.core.utils.LogHelper;

import java.util.Map;

class USBMCUHandler {

	// Definition of four request types of USB.
	protected static final int USB_TYPE_STANDARD = (0x00 << 5);
	/**
	 * These values sit in bits 5 and 6 of the bmRequestType byte: class is 0x20, vendor 0x40 and
	 * reserved 0x60.
	 */
	protected static final int USB_TYPE_CLASS = (0x01 << 5);
	protected static final int USB_TYPE_VENDOR = (0x02 << 5);
	protected static final int USB_TYPE_RESERVED = (0x03 << 5);

	// Definition of four recipients.
	protected static final int USB_RECIP_DEVICE = 0x00;
	/**
	 * Recipients use the low bits, so vendor plus interface combines to 0x41.
	 */
	protected static final int USB_RECIP_INTERFACE = 0x01;
	protected static final int USB_RECIP_ENDPOINT = 0x02;
	protected static final int USB_RECIP_OTHER = 0x03;

	/**
	 * -1 means no device has been selected yet, and reset restores it.
	 */
	private static final int DEFAULT_DEVICE_INDEX = -1;
	private static UsbManager usbManager = null;
	/**
	 * Holds the last map fetched by getUSBDeviceList; it is left as it was when no manager is
	 * available.
	 */
	private static Map<String, UsbDevice> usbDeviceList = null;
	private static int currentDeviceIndex = DEFAULT_DEVICE_INDEX;

	private Context context = null;
	private UsbDeviceConnection usbDeviceConnection = null;
	private UsbEndpoint inEndpoint[] = null;
	private UsbEndpoint outEndpoint[] = null;
	private String strSerialNumber = "";

	private int nPid = 0;
	private int nVID = 0;
	private int nFd = 0;
	private int nInEndPoint = 0;
	private int nOutEndpoint = 0;

	private UsbInterface mUsbInterface = null;

	public USBMCUHandler(Context context) {
		this.context = context;
	}

	/**
	 * Clearing the manager makes the next getUsbManager call getSystemService again. Instance
	 * connections are not touched.
	 */
	public static void reset() {
		currentDeviceIndex = DEFAULT_DEVICE_INDEX;
		usbDeviceList = null;
		usbManager = null;
	}

	/**
	 * Only stores the values and opens nothing. Note that vid comes before pid here, the reverse
	 * of the field order.
	 */
	public void setUsbConnectionConfig(int nVID, int nPid, int nFd,
			int nInEndPoint, int nOutEndpoint) {
		this.nPid = nPid;
		this.nVID = nVID;
		this.nFd = nFd;
		this.nInEndPoint = nInEndPoint;
		this.nOutEndpoint = nOutEndpoint;
	}

	/**
	 * Writes each value into element 0 of its array. If any array is null, nothing is written at
	 * all.
	 */
	public void getUsbConnectionConfig(int vid[], int pid[], int fd[],
			int inEndPoint[], int outEndPoint[]) {
		if (vid == null || pid == null || fd == null || inEndPoint == null
				|| outEndPoint == null) {
			return;
		}

		vid[0] = nVID;
		pid[0] = nPid;
		fd[0] = nFd;
		inEndPoint[0] = nInEndPoint;
		outEndPoint[0] = nOutEndpoint;
	}

	public static int getCurrentDeviceIndex() {
		return currentDeviceIndex;
	}

	public static void setCurrentDeviceIndex(int currentIndex) {
		currentDeviceIndex = currentIndex;
	}

	/**
	 * Caches the first result, so later calls ignore their context argument.
	 */
	public static UsbManager getUsbManager(Context context) {
		if (usbManager == null) {
			usbManager = (UsbManager) context
					.getSystemService(Context.USB_SERVICE);
		}
		return usbManager;
	}

	/**
	 * Re-queries the manager on each call. If the manager is null, it returns the previous list,
	 * which may be null.
	 */
	public static Map<String, UsbDevice> getUSBDeviceList(Context context) {
		if (USBMCUHandler.getUsbManager(context) != null) {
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

	public void setUsbInterface(UsbInterface mUsbInterface) {
		this.mUsbInterface = mUsbInterface;
	}

	/**
	 * There is no null or bounds check, so this fails until setInEndpoint has supplied a large
	 * enough array.
	 */
	public UsbEndpoint getInEndpoint(int index) {
		return inEndpoint[index];
	}

	public void setInEndpoint(UsbEndpoint[] inEndpoint) {
		this.inEndpoint = inEndpoint;
	}

	public UsbEndpoint getOutEndpoint(int index) {
		return outEndpoint[index];
	}

	public void setOutEndpoint(UsbEndpoint[] outEndpoint) {
		this.outEndpoint = outEndpoint;
	}

	public void setStrSerialNumber(String strSerialNumber) {
		if (strSerialNumber == null) {
			return;
		}

		this.strSerialNumber = strSerialNumber;
	}

	public String getStrSerialNumber() {
		return strSerialNumber;
	}

	/**
	 * Returns controlTransfer's result, which is the byte count or a negative value on failure.
	 */
	public int control(int requestType, int request, int value, int index,
			byte[] buffer, int offset, int length) {
		if (usbDeviceConnection == null) {
			return -1;
		}
		return usbDeviceConnection.controlTransfer(requestType, request, value,
				index, buffer, offset, length);
	}

	/**
	 * The request type is just 0x40, meaning vendor type with the device as recipient and the
	 * direction bit clear for host-to-device.
	 */
	public int control(byte[] buffer, int offset, int length) {
		// Vendor request 0xFA with zero value and index
		return control(USB_TYPE_VENDOR, 0xFA, 0, 0, buffer, offset, length);
	}

	/**
	 * Uses only the first in endpoint, and returns -1 when there are no endpoints or no
	 * connection.
	 */
	public int read(byte[] buffer, int offset, int length) {
		if (inEndpoint != null && inEndpoint.length > 0
				&& usbDeviceConnection != null) {
			return usbDeviceConnection.bulkTransfer(inEndpoint[0], buffer,
					offset, length);
		} else {
			LogHelper.d("no inEndpoint");
			return -1;
		}
	}

	/**
	 * Sends the same bytes to the first out endpoint and, when it is present, to the second one
	 * too.
	 */
	public int write(byte[] buffer, int offset, int length) {
		if (outEndpoint != null && outEndpoint.length > 0
				&& usbDeviceConnection != null) {
			int nLen1 = usbDeviceConnection.bulkTransfer(outEndpoint[0],
					buffer, offset, length);
			int nLen2 = 0;
			if (null != outEndpoint[1]) {
				// write with out endpoint[1] too if it exists
				LogHelper.d("have 2 outEndpoint");
				nLen2 = usbDeviceConnection.bulkTransfer(outEndpoint[1],
						buffer, offset, length);
			}

			// Prefers the first endpoint's count. For example, if nLen1 is -1 and nLen2 is 64, it
			// returns 64; if there is no second endpoint and the first transfer fails, it returns
			// 0.
			return nLen1 > 0 ? nLen1 : nLen2;
		} else {
			LogHelper.d("no outEndpoint");
			return -1;
		}
	}

	/**
	 * Releases the interface before closing the connection. After that, control, read and write
	 * return -1, and a second close does nothing. The endpoint arrays stay set.
	 */
	public void close() {
		if (usbDeviceConnection != null) {
			if (null != mUsbInterface) {
				usbDeviceConnection.releaseInterface(mUsbInterface);
			}

			mUsbInterface = null;

			usbDeviceConnection.close();
			usbDeviceConnection = null;
		}
	}

}
