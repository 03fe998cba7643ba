package com.quanetia.android.biometric.core.device.usbhid;

import android.content.Context;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbManager;

import com.quanetia.android.biometric.core.utils.LogHelper;

import java.util.Map;

/**
 * This class is responsible for working specific usb devices, such as getting
 * usb device descriptor, claim usb interface, control/read/write for endpoint.
 * 
 */
public class USBHIDHandler {
		
	/* Constant: USB request types */
	protected static final int USB_TYPE_STANDARD = (0x00 << 5);
	/**
	 * Type field of bmRequestType, bits 5-6. For example, vendor is 0x02 << 5 = 0x40.
	 */
	protected static final int USB_TYPE_CLASS = (0x01 << 5);
	protected static final int USB_TYPE_VENDOR = (0x02 << 5);
	protected static final int USB_TYPE_RESERVED = (0x03 << 5);
	
	/* constant: USB function for a device, interface, or the other endpoint */	
	protected static final int USB_RECIP_DEVICE = 0x00;
	/**
	 * Recipient field of bmRequestType, bits 0-4. It is ORed with a type and a direction bit.
	 */
	protected static final int USB_RECIP_INTERFACE = 0x01;
	protected static final int USB_RECIP_ENDPOINT = 0x02;
	protected static final int USB_RECIP_OTHER = 0x03;

	
	/**
	 * -1 means no device has been opened yet. reset() restores this value.
	 */
	private static final int DEFAULT_DEVICE_INDEX = -1;
	/** The android USB device manager. */
	private static UsbManager usbManager = null;
	/** The android usb device list. */
	private static Map<String, UsbDevice> usbDeviceList = null;
	/** Current working usb device index. */
	private static int currentDeviceIndex = DEFAULT_DEVICE_INDEX;
	/** Android context. */
	private Context context = null;
	/** Android USB device connection. */
	private UsbDeviceConnection usbDeviceConnection = null;
	/** In endpoint. Read usb device. */
	private UsbEndpoint inEndpoint = null;
	/** Out endpoint. Write usb device. */
	private UsbEndpoint outEndpoint = null;
	
	/**
	 * Starts empty and never becomes null, because setStrSerialNumber ignores null.
	 */
	private String strSerialNumber = ""; 

    /**
     * These are only stored and read back through the config accessors. The transfers in this
     * class do not use them.
     */
    private int nPid= 0;
    private int nVID= 0;
    private int nFd= 0;
    private int nInEndPoint = 0;
    private int nOutEndpoint = 0;
	

	/**
	 * Instantiates a new usb handler.
	 *
	 * @param context
	 *            the context
	 */
	public USBHIDHandler(Context context) {
		this.context = context;
	}


	/**
	 * Need to reset these variable instead of being released when TransportDevice
	 * closed the specified device, because these variable are static and not only 
	 * used by a specified device for us. It is very dangerous that we release it, 
	 * when user are working other device. 
	 */
	public static void reset() {
		// These fields are static and shared by all handlers. Clearing usbManager makes the next
		// getUsbManager call fetch the service again.
		currentDeviceIndex = DEFAULT_DEVICE_INDEX;
		usbDeviceList = null;
		usbManager = null;
	}
	
    /**
     * Values are stored as given, with no validation.
     */
    public void setUsbConnectionConfig(int nVID, int nPid, int nFd, int nInEndPoint, int nOutEndpoint) {
    	
        this.nPid = nPid;
        this.nVID = nVID;
        this.nFd = nFd;
        this.nInEndPoint = nInEndPoint;
    	this.nOutEndpoint = nOutEndpoint;
    }
    
	
    /**
     * Each array is an out-parameter, and only element 0 is written. If any array is null, nothing
     * is written at all.
     */
    public void getUsbConnectionConfig(int[] vid, int[] pid, int[] fd, int[] inEndPoint, int[] outEndPoint) {

    	if (null == vid || null == pid || null == fd || null == inEndPoint || null == outEndPoint) {
    		return;
    	}
    	
    	vid[0] = nVID;
    	pid[0] = nPid;
    	fd[0] = nFd;
    	inEndPoint[0] = nInEndPoint;
    	outEndPoint[0] = nOutEndpoint;
    	
    }
    
    
	

	/** Gets the current device index which is working.
	 *
	 * @return the current device index
	 */
	public static int getCurrentDeviceIndex() {
		return USBHIDHandler.currentDeviceIndex;
	}

	/**
	 * Sets the current device index which is working.
	 *
	 * @param currentDeviceIndex
	 *            the new current device index
	 */
	public static void setCurrentDeviceIndex(int currentDeviceIndex) {
		USBHIDHandler.currentDeviceIndex = currentDeviceIndex;
	}

	/**
	 * Gets the usb host manager to manage the usb devices.
	 *
	 * @param context
	 *            the context
	 * @return the android usb manager
	 */
	public static UsbManager getUsbManager(Context context) {
		// Cached after the first non-null lookup. Later calls ignore their context argument until
		// reset() runs.
		if (null == USBHIDHandler.usbManager) {
			USBHIDHandler.usbManager = (UsbManager) context.getSystemService(Context.USB_SERVICE);
		}
		return USBHIDHandler.usbManager;
	}

	/**
	 * Get the existing usb device list.
	 *
	 * @param context
	 *            the context
	 * @return the usb device list
	 */
	public static Map<String, UsbDevice> getUSBDeviceList(Context context) {
		// Re-reads the system list on every call and overwrites the static cache. If no manager is
		// available, the previously cached list is returned, which may be null.
		if (null != USBHIDHandler.getUsbManager(context)) {
			USBHIDHandler.usbDeviceList = usbManager.getDeviceList();
		} else {
			LogHelper.e("Get USBDeviceList failed because of USBManager is null!");
		}

		return USBHIDHandler.usbDeviceList;
	}

	/**
	 * Gets the android usb device connection which is used to working usb device.
	 *
	 * @return the android usb device connection
	 */
	public UsbDeviceConnection getUsbDeviceConnection() {
		return usbDeviceConnection;
	}

	/**
	 * Sets the android usb device connection which is connected by usb device.
	 *
	 * @param usbDeviceConnection
	 *            the new android usb device connection
	 */
	public void setUsbDeviceConnection(UsbDeviceConnection usbDeviceConnection) {
		this.usbDeviceConnection = usbDeviceConnection;
	}

	/**
	 * Gets the in endpoint is used for reading usb device.
	 *
	 * @return the in endpoint
	 */
	public UsbEndpoint getInEndpoint() {
		return inEndpoint;
	}

	/**
	 * Sets the in endpoint is used for reading usb device.
	 *
	 * @param inEndpoint
	 *            the new in endpoint
	 */
	public void setInEndpoint(UsbEndpoint inEndpoint) {
		this.inEndpoint = inEndpoint;
	}

	/**
	 * Gets the out endpoint is used for writing usb device.
	 *
	 * @return the out endpoint
	 */
	public UsbEndpoint getOutEndpoint() {
		return outEndpoint;
	}

	/**
	 * Sets the out endpoint is used for writing usb device.
	 *
	 * @param outEndpoint
	 *            the new out endpoint
	 */
	public void setOutEndpoint(UsbEndpoint outEndpoint) {
		this.outEndpoint = outEndpoint;
	}

	/**
	 * Sets the string for device serial number; null is ignored.
	 * @param  strSerialNumber the serial number
	 */	
	public void setStrSerialNumber(String strSerialNumber) {
		if (null != strSerialNumber) {
			this.strSerialNumber = strSerialNumber;
		}
	}
	
	/**
	 * Gets the string for device serial number.
	 * @return the serial number
	 */
	public String getStrSerialNumber() {
		return this.strSerialNumber;
	}

	/**
	 * Using usb device connection to control usb device.
	 * @param requestType bmRequestType
	 * @param request bRequest
	 * @param value wValue
	 * @param index wIndex
	 * @param buffer data buffer
	 * @param length data length need to read or write
	 * @param timeout the timeout to wait for data transfer to complete.
	 * @return if success, return operation successful data length; if failed, return -1.
	 */
	public int control(int requestType, int request,
				   int value, int index, byte[] buffer, int length, int timeout) {
		// With no connection (never set, or closed), this returns -1 without touching the device,
		// the same result as a failed transfer.
		if (null == this.usbDeviceConnection) {
			return -1;
		}
		return usbDeviceConnection.controlTransfer(requestType, request,
							value, index, buffer, length, timeout);
	}

	/**
	 * Using usb device connection to control usb device.
	 * @param buffer data buffer
	 * @param length data length need to read or write
	 * @param timeout the timeout to wait for data transfer to complete.
	 * @return if success, return operation successful data length; if failed, return -1.
	 */
	public int control(byte[] buffer, int length, int timeout) {
		// bmRequestType = 0x40 | 0x00 = 0x40: vendor type, device recipient, and bit 7 clear, so
		// host-to-device. wValue and wIndex are 0.
		return this.control(USB_TYPE_VENDOR | USB_RECIP_DEVICE, 0xFA, 0, 0, buffer, length, timeout);
	}

	/**
	 * Using usb device connection to read usb device.
	 * @param buffer data buffer
	 * @param length data length need to read or write
	 * @param timeout the timeout to wait for data transfer to complete.
	 * @return if success, return operation successful data length; if failed, return -1.
	 */
	public int read(byte[] buffer, int length, int timeout) {
		// Both the endpoint and the connection must be set; otherwise this returns -1.
		if (null == this.inEndpoint) {
			return -1;
		}
		if (null == this.usbDeviceConnection) {
			return -1;
		}
		return usbDeviceConnection.bulkTransfer(this.inEndpoint, buffer, length, timeout);
	}

	/**
	 * Using usb device connection to write usb device.
	 * @param buffer data buffer
	 * @param length data length need to read or write
	 * @param timeout the timeout to wait for data transfer to complete.
	 * @return if success, return operation successful data length; if failed, return -1.
	 */
	public int write(byte[] buffer, int length, int timeout) {
		if (null == this.outEndpoint) {
			return -1;
		}
		if (null == this.usbDeviceConnection) {
			return -1;
		}
		
		return usbDeviceConnection.bulkTransfer(this.outEndpoint, buffer, length, timeout);
	}

	/**
	 * Once the connection is nulled, read, write and control all return -1. A second close does
	 * nothing.
	 */
	public void close() {
		if (null != this.usbDeviceConnection) {
			this.usbDeviceConnection.close();
			this.usbDeviceConnection = null;
		}
	} 
}
