/*
 * Finds the device listed in DeviceTable, asks for USB permission when needed, opens the device,
 * claims its mass-storage interface and moves bytes over its bulk endpoints. The open path runs
 * enumerateDevice, findInterface, openDeviceEx and assignEndpoint in that order, and each step
 * writes into the single static UsbHandle that the next step reads. Because that handle is static,
 * every instance shares one connection. A non-null connection makes later open calls return true
 * at once, and UsbCloseDevice clears it. sentData and receiveData lock UsbHost.class and report a
 * transfer count of -1 as false.
 */
package com.quanetia.android.usb;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;

import com.quanetia.android.constant.SdkException;
import com.quanetia.android.jni.UsbReset;

import java.util.HashMap;
import java.util.Iterator;

public class UsbHost {
	/**
	 * Throws ERR_DEVICE_NOT_GRANTED, after requesting permission, when the first matching device
	 * lacks it, and throws ERR_DEVICE_NOT_FOUND when no device matches. Returns false when
	 * enumeration, interface lookup or opening fails.
	 */
	public boolean UsbOpenDevice(Context applicationContext) throws SdkException {
		if (usbHandle.hConn != null) {
			return true;
		} else {
			appContextTmp = applicationContext;
			usbHandle.mUsbManager = (UsbManager) appContextTmp
					.getSystemService(Context.USB_SERVICE);

			boolean isFind = false;
			HashMap<String, UsbDevice> deviceList = usbHandle.mUsbManager
					.getDeviceList();
			Iterator<UsbDevice> deviceIterator = deviceList.values().iterator();
			// The permission answer arrives asynchronously as a broadcast with
			// ACTION_USB_PERMISSION, so callers have to open again once permission is granted.
			PendingIntent mPermissionIntent = PendingIntent.getBroadcast(
					applicationContext, 0, new Intent(ACTION_USB_PERMISSION),
					0);

			while (deviceIterator.hasNext()) {
				// The device field is overwritten for every device examined; enumerateDevice later
				// sets it again to the matched device.
				usbHandle.device = deviceIterator.next();

				for (int i = 0; i < DeviceTable.VendorID.length; i++) {
					if (usbHandle.device.getVendorId() == DeviceTable.VendorID[i]
							&& usbHandle.device.getProductId() == DeviceTable.ProductID[i]) {
						isFind = true;
						if (usbHandle.mUsbManager.hasPermission(usbHandle.device)) {
							// This break leaves only the table loop; the isFind check below then
							// leaves the device loop.
							break;
						} else {
							usbHandle.mUsbManager.requestPermission(usbHandle.device,
									mPermissionIntent);
							throw new SdkException(SdkException.ERR_DEVICE_NOT_GRANTED);
						}
					}
				}

				if (isFind) {
					break;
				}
			}

			if (isFind) {
				// enumerateDevice rescans the device list rather than reusing the device found
				// above, and compares it with table entry 0 only.
				if(enumerateDevice()) {
					if(findInterface()) {
						if(openDeviceEx(applicationContext)) {
							// Endpoints are taken from the interface that findInterface stored,
							// and only after openDeviceEx has claimed it.
							assignEndpoint();
						} else {
							return false;
						}
					}else {
						return false;
					}
				}else {
					return false;
				}
			} else {
				throw new SdkException(SdkException.ERR_DEVICE_NOT_FOUND);
			}
			return true;
		}
	}
	
	/**
	 * Identical to UsbOpenDevice apart from the native reset at the end; if a connection is
	 * already open it returns true without resetting.
	 */
	public boolean UsbOpenDeviceReset(Context applicationContext) throws SdkException {
		if (usbHandle.hConn != null) {
			return true;
		} else {
			appContextTmp = applicationContext;
			usbHandle.mUsbManager = (UsbManager) appContextTmp
					.getSystemService(Context.USB_SERVICE);

			boolean isFind = false;
			HashMap<String, UsbDevice> deviceList = usbHandle.mUsbManager
					.getDeviceList();
			Iterator<UsbDevice> deviceIterator = deviceList.values().iterator();
			PendingIntent mPermissionIntent = PendingIntent.getBroadcast(
					applicationContext, 0, new Intent(ACTION_USB_PERMISSION),
					0);

			while (deviceIterator.hasNext()) {
				usbHandle.device = deviceIterator.next();

				for (int i = 0; i < DeviceTable.VendorID.length; i++) {
					if (usbHandle.device.getVendorId() == DeviceTable.VendorID[i]
							&& usbHandle.device.getProductId() == DeviceTable.ProductID[i]) {
						isFind = true;
						if (usbHandle.mUsbManager.hasPermission(usbHandle.device)) {
							break;
						} else {
							usbHandle.mUsbManager.requestPermission(usbHandle.device,
									mPermissionIntent);
							throw new SdkException(SdkException.ERR_DEVICE_NOT_GRANTED);
						}
					}
				}

				if (isFind) {
					break;
				}
			}

			if (isFind) {
				if(enumerateDevice()) {
					if(findInterface()) {
						if(openDeviceEx(applicationContext)) {
							assignEndpoint();
						} else {
							return false;
						}
					}else {
						return false;
					}
				}else {
					return false;
				}
			} else {
				throw new SdkException(SdkException.ERR_DEVICE_NOT_FOUND);
			}
			
			try {
			// The native result is only logged and never returned. The catch turns a missing
			// native method, such as an UnsatisfiedLinkError after the library failed to load in
			// UsbReset's static block, into false, and the connection stays open in that case.
			boolean result=UsbReset.reset(usbHandle.hConn.getFileDescriptor());
			SdkException.LOGE(TAG,"device reset="+result);
			} catch (Throwable e) {
				SdkException.LOGE(TAG,"libusbReset.so does not exist.");	
				return false;
			}
			
			return true;
		}
	}
	/**
	 * Releases the claimed interface before closing. Clearing hConn makes the next open run
	 * discovery again, while the device and endpoint fields keep their old values.
	 */
	public void UsbCloseDevice() {
		if (usbHandle.hConn != null) {
			usbHandle.hConn.releaseInterface(usbHandle.usbInterface);
			usbHandle.hConn.close();
			usbHandle.hConn = null;
		}
	}

	/**
	 * Throws ERR_DEVICE_NOT_OPEN before any open succeeds. The whole buffer goes out in one bulk
	 * transfer, and only -1 counts as failure, so sending 31 bytes with 20 transferred still
	 * returns true.
	 */
	public boolean sentData(byte[] buffer, int timeOut) throws SdkException {
		synchronized (UsbHost.class) {
			int count = -1;

			if (usbHandle == null || usbHandle.hConn == null)
				throw new SdkException(SdkException.ERR_DEVICE_NOT_OPEN);
			count = usbHandle.hConn.bulkTransfer(usbHandle.EP_bulk_out, buffer,
					buffer.length, timeOut);
			if (count == -1) {
				SdkException.LOGE(TAG, "sentData return count="+count);
				return false;
			} else {
				return true;
			}
		}
	}

	/**
	 * Asks for buffer.length bytes in one bulk transfer; any count other than -1, including fewer
	 * bytes than requested, returns true.
	 */
	public boolean receiveData(byte[] buffer, int timeOut) throws SdkException {
		synchronized (UsbHost.class) {
			int count = 0;

			if (usbHandle == null || usbHandle.hConn == null)
				throw new SdkException(SdkException.ERR_DEVICE_NOT_OPEN);
			count = usbHandle.hConn.bulkTransfer(usbHandle.EP_bulk_in, buffer,
					buffer.length, timeOut);

			SdkException.LOGD(TAG, "reciveData count=" + count);
			if (count == -1){
				return false;
			} else{
				return true;
			}
		}

	}

	/**
	 * Bulk OUT endpoints go to EP_bulk_out, and every other bulk endpoint goes to EP_bulk_in.
	 * Non-bulk endpoints are skipped, and if there are several of one kind, the last one wins.
	 */
	private static void assignEndpoint() {
		UsbEndpoint ep;
		if (usbHandle.usbInterface != null) {
			SdkException.LOGD(TAG,"usbHandle.usbInterface.getEndpointCount()="+usbHandle.usbInterface.getEndpointCount());

			for (int i = 0; i < usbHandle.usbInterface.getEndpointCount(); i++) {
				ep = usbHandle.usbInterface.getEndpoint(i);

				SdkException.LOGD(TAG,"ep.getEndpointNumber()="+ep.getEndpointNumber()+
						"  ep.getType()="+ep.getType()+
						"   ep.getDirection()="+ep.getDirection()+
						"   ep.getMaxPacketSize()="+ep.getMaxPacketSize());
				if (ep.getType() == UsbConstants.USB_ENDPOINT_XFER_BULK) {
					if (ep.getDirection() == UsbConstants.USB_DIR_OUT) {
						usbHandle.EP_bulk_out = ep;
					} else {
						usbHandle.EP_bulk_in = ep;
					}
				} 
			}
		}
	}

	/**
	 * Opens only when permission is already held; otherwise it requests permission and returns
	 * false. Passing true to claimInterface disconnects a kernel driver if needed. If the claim
	 * fails, the connection is closed, so hConn is set only on success.
	 */
	private static boolean openDeviceEx(Context applContextTmp) {
		SdkException.LOGD(TAG, "openDeviceEx 1");
		if (usbHandle.mUsbManager != null) {
			UsbDeviceConnection connection = null;
			SdkException.LOGD(TAG, "openDeviceEx 2");
			if (usbHandle.mUsbManager.hasPermission(usbHandle.device)) {
				connection = usbHandle.mUsbManager
						.openDevice(usbHandle.device);
			} else {
				PendingIntent mPermissionIntent = PendingIntent.getBroadcast(
						applContextTmp, 0, new Intent(ACTION_USB_PERMISSION),
						0);
				usbHandle.mUsbManager.requestPermission(usbHandle.device,
						mPermissionIntent);
			}

			SdkException.LOGD(TAG, "openDeviceEx 3");

			if (connection != null) {

				if (connection.claimInterface(
						usbHandle.usbInterface, true)) {
					usbHandle.hConn = connection;
					SdkException.LOGD(TAG, "openDeviceEx success");
					return true;
				} else {
					SdkException.LOGE(TAG, "openDeviceEx false");
					connection.close();
				}
			}
		}

		return false;
	}

	/**
	 * Stores the first interface with the mass-storage class, subclass 6 and protocol 80. It
	 * returns false when the device is null or no interface matches.
	 */
	private static boolean findInterface() {

		if (usbHandle.device != null) {
			UsbInterface usbInterface;
			SdkException.LOGD(TAG, "interfaceCounts : "+usbHandle.device.getInterfaceCount());
			for (int i = 0; i < usbHandle.device.getInterfaceCount(); i++) {
				usbInterface = usbHandle.device.getInterface(i);
				SdkException.LOGD(TAG, "mInterface.getInterfaceClass(): "+usbInterface.getInterfaceClass() + 
									"  mInterface.getInterfaceSubclass():"+usbInterface.getInterfaceSubclass() + 
									"   mInterface.getInterfaceProtocol():"+usbInterface.getInterfaceProtocol());
				// mass storage, SCSI transparent command set, bulk-only transport
				if (usbInterface.getInterfaceClass() == UsbConstants.USB_CLASS_MASS_STORAGE	&& usbInterface.getInterfaceSubclass() == 6	&& usbInterface.getInterfaceProtocol() == 80) {
					 usbHandle.usbInterface = usbInterface;
					return true;
				}
			}
		} else {
			return false;
		}

		return false;
	}

	/**
	 * Picks the first device, in the map's iteration order, that matches table entry 0. An empty
	 * list or a null manager returns false.
	 */
	private static boolean enumerateDevice() {
		if (usbHandle.mUsbManager == null) {
			return false;
		} else {
			HashMap<String, UsbDevice> deviceList = usbHandle.mUsbManager
					.getDeviceList();

			if (!deviceList.isEmpty()) {
				for (UsbDevice device : deviceList.values()) {
					SdkException.LOGD(TAG, "DeviceInfo: " + device.getVendorId()
									+ " , " + device.getProductId());

					if (device.getVendorId() == DeviceTable.VendorID[0]
							&& device.getProductId() == DeviceTable.ProductID[0]) {
						usbHandle.device = device;
						SdkException.LOGD(TAG, "Enumerate device success.");
						return true;
					}

				}

				return false;
			} else {
				return false;
			}
		}
	}

	private static final String TAG = "USB_HOST";
	private static final int USB_BULK_TIMEOUT = 100;
	private static final int USB_RECEIVE_TIMEOUT = 10000;
	private static Context appContextTmp = null;

	/**
	 * Action string of the permission broadcast; a receiver waiting for the answer has to register
	 * for this same string.
	 */
	private static final String ACTION_USB_PERMISSION = "com.zk.android.usb.USB_PERMISSION";

	/**
	 * The one handle shared by all UsbHost instances and by every static helper; a non-null hConn
	 * in it marks the device as open.
	 */
	private static final UsbHandle usbHandle = new UsbHandle();
}
