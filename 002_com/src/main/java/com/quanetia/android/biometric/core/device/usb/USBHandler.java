/*
 * Holds one USB connection with its bulk IN and OUT endpoints and runs control and bulk transfers
 * on it. Each transfer returns -1 without calling Android when the connection or endpoint it needs
 * is not set. The UsbManager, the last fetched device list and the current device index are
 * static, so every instance shares them until reset() clears them. The connection, endpoints,
 * serial number and numeric config belong to each instance. Callers set the connection and
 * endpoints, run transfers, then call close().
 */
package com.quanetia.android.biometric.core.device.usb;

import android.content.Context;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbManager;

import com.quanetia.android.biometric.core.utils.LogHelper;

import java.util.Map;

class USBHandler
{
	/**
	 * These values fill bits 5 and 6 of a USB control request type: standard 0x00, class 0x20,
	 * vendor 0x40, reserved 0x60. The recipient values below go in the low bits.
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
	 * -1 means no device has been selected yet.
	 */
	private static final int DEFAULT_DEVICE_INDEX = -1;
	
	private static UsbManager usbManager = null;
	private static Map<String, UsbDevice> usbDeviceList = null ;
	private static int currentDeviceIndex = DEFAULT_DEVICE_INDEX;

	private UsbDeviceConnection usbDeviceConnection = null;
	private UsbEndpoint inEndpoint = null;
	private UsbEndpoint outEndpoint = null;
	private Context context = null;
	private String strSerialNumber = "";
	private int nPid = 0;
	private int nVID = 0;
	private int nFd = 0;
	private int nInEndPoint = 0;
	private int nOutEndpoint = 0;
	
	public USBHandler(Context context){
		this.context = context;
	}
	
	public static void reset() {
		currentDeviceIndex = DEFAULT_DEVICE_INDEX;
		usbDeviceList = null;
		usbManager = null;
	}
	
	public void setUsbConnectionConfig(int vid, int pid, int fd, int inPoint,
			int outPoint) {
		nPid = pid;
		nVID = vid;
		nFd = fd;
		nInEndPoint = inPoint;
		nOutEndpoint = outPoint;
	}
	
	/**
	 * Each array is an out parameter and only element 0 is written; if any array is null, none of
	 * them is filled.
	 */
	public void getUsbConnectionConfig(int[] vid, int[] pid, int[] fd,
			int[] inPoint, int[] outPoint) {
		if (vid == null || pid == null || fd == null || inPoint == null
				|| outPoint == null) {
			return;
		}
		vid[0] = nVID;
		pid[0] = nPid;
		fd[0] = nFd;
		inPoint[0] = nInEndPoint;
		outPoint[0] = nOutEndpoint;
	}
	
	public static int getCurrentDeviceIndex() {
		return currentDeviceIndex;
	}

	public static void setCurrentDeviceIndex(int currentDeviceIndex) {
		USBHandler.currentDeviceIndex = currentDeviceIndex;
	}

	public static UsbManager getUsbManager(Context context) {
		// The manager is fetched once and cached in the static field until reset() clears it.
		if (USBHandler.usbManager == null) {
			USBHandler.usbManager = (UsbManager) context
					.getSystemService(Context.USB_SERVICE);
		}
		return USBHandler.usbManager;
	}
	
	public static Map<String, UsbDevice> getUSBDeviceList(Context context) {
		if (getUsbManager(context) != null) {
			// The list is fetched fresh on each call. If no manager is available, the previously
			// stored list is returned, and that list may be null.
			USBHandler.usbDeviceList = USBHandler.usbManager.getDeviceList();
		}else {
		    LogHelper.e("Get USBDeviceList failed because of USBManager is null!");
		}
		return USBHandler.usbDeviceList;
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

	public void setStrSerialNumber(String strSerialNumber) {
		// Null is ignored, so the getter never returns null and starts from the empty string.
		if (strSerialNumber == null) {
			return;
		}
		this.strSerialNumber = strSerialNumber;
	}

	public String getStrSerialNumber() {
		return this.strSerialNumber;
	}
	
	public int control(int request_type, int request, int value, int index, byte[] in, int expected, int timeout) {
		if (usbDeviceConnection == null) {
			return -1;
		}
		
		int ret = usbDeviceConnection.controlTransfer(request_type, request, value, index, in, expected, timeout);
		
		return ret;
	}
	
	public int control(byte[] in, int expected, int timeout) {			
		// Sends vendor request 250 with value 0 and index 0. In the USB setup-packet layout, 0x40
		// has the direction bit clear, so the buffer goes to the device.
		return control(USB_TYPE_VENDOR, 250, 0, 0, in, expected, timeout);		
	}
	
	public int read(byte[] in, int expected, int timeout) {
		if (inEndpoint == null || usbDeviceConnection == null) {
			return -1;
		}
		int ret = usbDeviceConnection.bulkTransfer(inEndpoint, in, expected, timeout);
		return ret;
	}
	
	public int write(byte[] out, int expected, int timeout) {
		if (outEndpoint == null || usbDeviceConnection == null) {
			return -1;
		}
		int ret = usbDeviceConnection.bulkTransfer(outEndpoint, out, expected, timeout);
		return ret;
	}
	
	public void close() {
		// Only the connection is released and nulled. The endpoints stay set, but read() and
		// write() still return -1 because they also check the connection.
		if (usbDeviceConnection != null) {
			usbDeviceConnection.close();
			usbDeviceConnection = null;
		}
	}
}
