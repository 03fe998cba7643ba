/*
 * Wraps one opened UsbDeviceConnection and its bulk endpoints. A UsbManager, the last device list
 * and a current device index are kept in static fields shared by every instance. The caller
 * installs the connection, interface and endpoints through setters before calling read, write or
 * control. Each of those returns -1 when a required piece is missing; otherwise it returns the
 * Android transfer result. Vendor, product, descriptor and endpoint numbers are only stored, and
 * can be copied out through one-element arrays. close releases the interface and closes the
 * connection; reset clears the shared static state.
 */
package com.quanetia.android.biometric.core.device.usb;

import android.content.Context;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;

import com.quanetia.android.biometric.core.utils.LogHelper;

import java.util.Map;

class USBHandler {

	/**
	 * Request-type values sit in bits 5-6 and recipient values in bits 0-4, so they combine by OR:
	 * vendor with device gives 0x40, with bit 7 clear for host-to-device.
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
	 * -1 means no device has been selected.
	 */
	private static final int DEFAULT_DEVICE_INDEX = -1;
	
	private static UsbManager usbManager = null;
	private static Map<String, UsbDevice> usbDeviceList = null;

	private static int currentDeviceIndex = DEFAULT_DEVICE_INDEX;

	private Context context = null;
	private UsbDeviceConnection usbDeviceConnection = null;
	private UsbEndpoint inEndpoint = null;
	private UsbEndpoint outEndpoint = null;
	private String strSerialNumber = "";

	private int nPid = 0;
	private int nVID = 0;
	private int nFd = 0;
	private int nInEndPoint = 0;
	private int nOutEndpoint = 0;
	
	private UsbInterface mUsbInterface = null;
	
	public USBHandler(Context context) {
		this.context = context;
	}
	
	/**
	 * Afterwards the next getUsbManager call asks the context for the service again.
	 */
	public static void reset(){
		currentDeviceIndex = DEFAULT_DEVICE_INDEX;
		usbDeviceList = null;
		usbManager = null;
	}

	public void setUsbConnectionConfig(int vid, int pid, int fd, int inEndPoint, int outEndpoint) {
		this.nPid = pid;
		this.nVID = vid;
		this.nFd = fd;
		this.nInEndPoint = inEndPoint;
		this.nOutEndpoint = outEndpoint;
	}

	/**
	 * Each array must have at least one element; element 0 receives the stored value. If any array
	 * is null, none is written.
	 */
	public void getUsbConnectionConfig(int[] vid_array, int[] pid_array, int[] fd_array, int[] inEndPoint_array,
			int[] outEndpoint_array) {
		if (vid_array == null || pid_array == null || fd_array == null
				|| inEndPoint_array == null || outEndpoint_array == null) {
			return;
		}

		vid_array[0] = this.nVID;
		pid_array[0] = this.nPid;
		fd_array[0] = this.nFd;
		inEndPoint_array[0] = this.nInEndPoint;
		outEndpoint_array[0] = this.nOutEndpoint;
	}
	
	public static int getCurrentDeviceIndex() {
		return currentDeviceIndex;
	}

	public static void setCurrentDeviceIndex(int currentDeviceIndex) {
		USBHandler.currentDeviceIndex = currentDeviceIndex;
	}

	public static UsbManager getUsbManager(Context context) {
		if (usbManager == null) {
			// Cached after the first successful lookup, so later calls ignore the context they are
			// given.
			usbManager = (UsbManager) context.getSystemService(Context.USB_SERVICE);
		}
		return usbManager;
	}
	
	public static Map<String, UsbDevice> getUSBDeviceList(Context context) {
		if (getUsbManager(context) != null) {
			// The map is fetched again on every call. If no manager is available, the map cached
			// by an earlier call (possibly null) is returned.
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
	
	public void setUsbInterface(UsbInterface usbInterface){
		this.mUsbInterface = usbInterface;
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
		// A null argument is ignored and the previous value, initially empty, is kept.
		if(strSerialNumber != null){
			this.strSerialNumber = strSerialNumber;
		}
	}
	
	public String getStrSerialNumber() {
		return strSerialNumber;
	}
	
	public int control(int requestType, int request, int value, int index, byte[] buffer, int length, int timeout) {		
		if(usbDeviceConnection == null){
			return -1;
		}
		
		// Returns the controlTransfer result: the number of bytes transferred, or a negative value
		// on failure.
		return usbDeviceConnection.controlTransfer(requestType, request, value, index, buffer, length, timeout);		
	}
	
	public int control(byte[] buffer, int length, int timeout){
		// Sends request 0xFA with value and index 0, using vendor type and device recipient
		// (0x40).
		return control(USB_TYPE_VENDOR | USB_RECIP_DEVICE, 0xFA, 0, 0, buffer, length, timeout);
	}

	public int read(byte[] buffer, int length, int timeout) {
		if (inEndpoint == null || usbDeviceConnection == null) {
			return -1;
		}

		// Returns bytes transferred, or a negative value on failure.
		return usbDeviceConnection.bulkTransfer(inEndpoint, buffer, length, timeout);
	}

	public int write(byte[] buffer, int length, int timeout) {
		if (outEndpoint == null || usbDeviceConnection == null) {
			return -1;
		}
		return usbDeviceConnection.bulkTransfer(outEndpoint, buffer, length, timeout);
	}

	public void close() {
		if (null != usbDeviceConnection) {
			// The interface is released before the connection closes. Clearing the connection
			// makes a second close do nothing and makes read and write return -1.
			if(mUsbInterface != null){
				usbDeviceConnection.releaseInterface(mUsbInterface);
			}
			mUsbInterface  = null;
			usbDeviceConnection.close();
			usbDeviceConnection = null;
		}
	}
}
