/*
 * Finds attached USB devices whose vendor and product IDs match the configured parameters. It
 * opens one by index, claims a mass-storage interface that has bulk IN and OUT endpoints, and runs
 * control, bulk read and bulk write on it through a list of USBSCSIHandler objects kept per index.
 * init must run first to build the filtered device list; open(index) then creates the handler that
 * later calls look up by the same index, and the overloads without an index use the static current
 * index that open sets. Details of the last opened device are also handed to a
 * ZKUSBHOSTAPIService, which getConnectionService returns and reset relies on.
 */
package com.quanetia.android.biometric.core.device.usbscsi;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.text.TextUtils;

import com.quanetia.android.biometric.ZKUSBDeviceCtl;
import com.quanetia.android.biometric.core.device.TransportDevice;
import com.quanetia.android.biometric.core.device.TransportType;
import com.quanetia.android.biometric.core.device.usb.ZKUSBHOSTAPIService;
import com.quanetia.android.biometric.core.device.usbhid.exception.USBHIDTransportException;
import com.quanetia.android.biometric.core.device.usbscsi.exception.USBSCSITransportException;
import com.quanetia.android.biometric.core.exception.BiometricTransportException;
import com.quanetia.android.biometric.core.utils.LogHelper;
import com.quanetia.android.biometric.core.utils.ToolUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

// / <descritpion> USB transport source code</descritpion>
public class USBSCSITransportDevice extends TransportDevice {

	/**
	 * Handlers for opened devices, inserted by startUSBHandler at the position matching the
	 * device's index in filterUSBDeviceList; each operation that takes an index looks its handler
	 * up here.
	 */
	private List<USBSCSIHandler> usbHandlerList = new ArrayList<USBSCSIHandler>();
	/**
	 * Devices matching the configured VID and PID, rebuilt by each init; the index given to open
	 * refers to this list.
	 */
	private List<UsbDevice> filterUSBDeviceList = new ArrayList<UsbDevice>();

	/**
	 * Becomes true once consecutive control failures exceed MAX_CTL_EXCEPT_CNT, and is cleared by
	 * the next successful control transfer.
	 */
	private boolean mbConnectExcept = false;
	private int mCtlExceptCnt = 0;
	static final int MAX_CTL_EXCEPT_CNT = 10;
	
	/**
	 * Interface claimed at open; if several interfaces qualify, the last one found is used.
	 */
	private UsbInterface mUsbInterface = null;
	
	/**
	 * Combined with the mass storage class, these two values decide which interface
	 * startUSBHandler accepts.
	 */
	private static final int INTERFACE_SUBCLASS = 0x06;
	private static final int INTERFACE_PROTOCOL = 80;

	/**
	 * Holds the vendor and product IDs, file descriptor, bus number, address, endpoints and
	 * connection of the opened device; reset reads these values back.
	 */
	private ZKUSBHOSTAPIService mZKUSBHOSTAPIService = new ZKUSBHOSTAPIService();
	

	// standard GET_DESCRIPTOR (0x06) request for a string descriptor (type 0x03)
	int getString_descriptor(USBSCSIHandler h, byte desc_index, short lang_id, byte[] data, int length) {
		// wValue carries descriptor type 3 in the high byte and the index in the low byte, so
		// index 3 gives 0x0303. The request type is IN | standard | device = 0x80, wIndex carries
		// the language ID, and the transfer times out after 1000 ms.
		int value = 0x03 << 8;
		int req_type = UsbConstants.USB_DIR_IN | USBSCSIHandler.USB_TYPE_STANDARD | USBSCSIHandler.USB_RECIP_DEVICE;
		return h.control(req_type, 0x06, value | desc_index, lang_id, data, length, 1000);
	}

	/**
	 * Reads string descriptor index as ASCII. It first fetches descriptor zero to learn the first
	 * language ID, then requests the string in that language. It returns "" if either request
	 * fails, the reply is not a string descriptor, or the reply's stated length exceeds the bytes
	 * received.
	 */
	private String getUsbdescriptor_ascii(USBSCSIHandler h, byte index) {
		int ret = 0;
		int s_len = 0x100;
		byte[] s = new byte[s_len];

		ret = getString_descriptor(h, (byte) 0, (short) 0, s, s_len);
		// Descriptor zero needs at least 4 bytes: length, type and one two-byte language ID.
		if (ret < 0x4) {
			LogHelper.e("getUsbdescriptor_ascii failed, ret:" + ret);
			return "";
		}
		// The language ID is little-endian: byte 2 supplies the low part and byte 3 is shifted
		// into the high part.
		int lang_id = (s[2] | (s[3] << 8) & 0xffff);

		ret = getString_descriptor(h, index, (short) lang_id, s, s_len);
		if (ret < 0) {
			LogHelper.e("getUsbdescriptor_ascii2 failed, ret:" + ret);
			return "";
		}
		if (s[1] != 0x03) {
			LogHelper.e("getUsbdescriptor_ascii2 failed, no string");
			return "";
		}
		// s[0] is the descriptor's own length and must not claim more bytes than the transfer
		// returned.
		if (s[0] > ret) {
			LogHelper.e("getUsbdescriptor_ascii2 failed, invalid length");
			return "";
		}
		int j = 0;
		byte[] output = new byte[128];
		// Characters are two-byte little-endian units starting at offset 2, and any unit with a
		// non-zero high byte becomes '?'. For s[0] = 8 the loop visits offsets 2, 4 and 6 and
		// yields three characters; at most 127 are kept.
		for (int i = 2; i < s[0] && j < (output.length - 1); i += 2) {
			if (s[i + 1] != 0) {
				output[j++] = '?';
			} else {
				output[j++] = s[i];
			}
		}
		LogHelper.i("getUsbdescriptor_ascii2 data length:" + j);
		return new String(output,0,j);
	}

	// ///////////////////////////////////////////////////////////////////
	// / <summary> USBTransport Constructor </summary>
	// / <param name="context"> application content</param>
	// ///////////////////////////////////////////////////////////////////
	public USBSCSITransportDevice(Context context) {
		super(context);
	}

	// ///////////////////////////////////////////////////////////////////
	// / <summary> USB device initialization</summary>
	// / <returns> all available usb device I have found quality</returns>
	// / <exception cref="USBSCSITransportException"> USB exception </exception>
	// ///////////////////////////////////////////////////////////////////
	@Override
	public int init() throws USBSCSITransportException {
		// Falls back to the application context when none was given or destroy cleared it, since
		// no device list can be fetched without one.
		if (context == null) {
			context = ToolUtils.getApplicationContext();
			if(null == context) {
				throw USBSCSITransportException.initUSBDeviceFailed();
			}
		}
		// Both lists are cleared so that a repeated init keeps no handlers or devices from an
		// earlier scan.
		usbHandlerList.clear();
		filterUSBDeviceList.clear();
		filterUSBDevice();

		// Finding zero matching devices is treated as an error rather than returned as a count of
		// 0.
		int count = countValidDevice();
		if (count <= 0) {
			throw USBSCSITransportException.initUSBDeviceFailed();
		}
		LogHelper.i("found " + count +" devices");
		return count;
	}

	
	/**
	 * The same action string is used in the PendingIntent and in the receiver's filter, so the
	 * permission reply reaches mUsbReceiver.
	 */
	private static final String ACTION_USB_PERMISSION = "com.quanetia.android.biometric.core.device.usbscsi.USB_PERMISSION";
	
	/**
	 * Only logs whether permission was granted; it does not store the result or open anything.
	 */
	private BroadcastReceiver mUsbReceiver = new BroadcastReceiver() {
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (ACTION_USB_PERMISSION.equals(action)) {
				synchronized (this) {
					boolean permissionFlag = intent.getBooleanExtra(UsbManager.EXTRA_PERMISSION_GRANTED, false);

					if (permissionFlag) {
						LogHelper.i("have permission!");
					}
					else {
						LogHelper.e("not permission!");
					}
				}
			}
		}
	};
	
	private Context mContext = null;
	
	/**
	 * Registers mUsbReceiver for permission and attach broadcasts, then asks the UsbManager for
	 * access only if it is not already granted. The answer arrives later, asynchronously, in
	 * mUsbReceiver.
	 */
	private void requestPermission(UsbDevice device) {
		mContext = context;
		
		UsbManager usbManager = (UsbManager) mContext.getSystemService(Context.USB_SERVICE);
		
		IntentFilter filter = new IntentFilter();
		filter.addAction(ACTION_USB_PERMISSION);
		filter.addAction(UsbManager.ACTION_USB_DEVICE_ATTACHED);
		mContext.registerReceiver(mUsbReceiver, filter);
		
		if (!usbManager.hasPermission(device)) {
			LogHelper.i("need request permission...");
			Intent intent = new Intent(ACTION_USB_PERMISSION);
			usbManager.requestPermission(device,PendingIntent.getBroadcast(mContext, 0, intent, 0));
		}
		else {
			LogHelper.i("has permission...");
		}
	}
	
	/**
	 * Keeps every device whose vendor and product IDs both equal the param.key.vid and
	 * param.key.pid values in parameters. Those values are unboxed to int, so both keys must be
	 * present. Devices that do not match are only logged.
	 */
	private void filterUSBDevice() {
		Map<String, UsbDevice> deviceList = USBSCSIHandler.getUSBDeviceList(context);
		int vid = (Integer) parameters.get("param.key.vid");
		int pid = (Integer) parameters.get("param.key.pid");

		for (UsbDevice usbdevice : deviceList.values()) {
			int vendorId = usbdevice.getVendorId();
			int productId = usbdevice.getProductId();
			if (vendorId == vid && productId == pid) {
				filterUSBDeviceList.add(usbdevice);
				LogHelper.w("This usb device confirms with specific [VID=" + vid + ", PID=" + pid
						+ "]\nDevice info: " + usbdevice.toString());
			} else {
				LogHelper.w("Those usb device don't confirm with specific [VID=" + vid + ", PID=" + pid
						+ "]\nDevice info: " + usbdevice.toString());
			}
		}
	}

	public int countValidDevice() {
		return filterUSBDeviceList.size();
	}

	// ///////////////////////////////////////////////////////////////////
	// / <summary> USB open operation </summary>
	// / <param name="index"> specify the index to operate on </param>
	// / <returns> no return</returns>
	// / <exception cref="USBSCSITransportException"> USB exception </exception>
	// ///////////////////////////////////////////////////////////////////
	@Override
	public void open(int index) throws USBSCSITransportException {
		// check index
		int count = countValidDevice();
		// The index must be below the number of filtered devices found by init.
		if (index >= count) {
			LogHelper.e("Invalid usb device " + index + " !");
			throw USBSCSITransportException.openInvaliedUSBDevice();
		}
		// open the device and set up its endpoints
		if (!startUSBHandler(index)) {
			throw USBSCSITransportException.openUSBDeviceFailed();
		}
	}

	// ///////////////////////////////////////////////////////////////////
	// / <summary> Open usb device </summary>
	// / <param name="index"> specify the index to operate on </param>
	// / <returns> true if the device was opened</returns>
	// ///////////////////////////////////////////////////////////////////
	private boolean startUSBHandler(int index) {
		UsbDevice usbDevice = filterUSBDeviceList.get(index);

		if (usbDevice == null) {
			LogHelper.e("invalid device!");
			return false;
		}
		// USB connect
		UsbManager usbManager = USBSCSIHandler.getUsbManager(context);

		// openDevice yields null when the device cannot be opened, for example without permission.
		UsbDeviceConnection usbDC = usbManager.openDevice(usbDevice);

		if (usbDC == null) {
			LogHelper.e("Open usb device " + index + " failed because of USBDeviceConnection is null!");
			return false;
		}
		// USB parse and access premise preparation
		USBSCSIHandler usbHandler = new USBSCSIHandler(context);
		int interfaceCount = 0;

		if (0 < (interfaceCount = usbDevice.getInterfaceCount()))
		{
			for (int i = 0; i < usbDevice.getInterfaceCount(); i++) {
				UsbInterface recvIntf = usbDevice.getInterface(i);
				
				LogHelper.i("found usb interface: " + recvIntf);
				
				if (recvIntf.getInterfaceClass() == UsbConstants.USB_CLASS_MASS_STORAGE &&
						recvIntf.getInterfaceSubclass() == INTERFACE_SUBCLASS &&
						recvIntf.getInterfaceProtocol() == INTERFACE_PROTOCOL) {
					int endpointCount = recvIntf.getEndpointCount();
					if (endpointCount != 2) {
						LogHelper.w("inteface endpoint count != 2");
					}

					UsbEndpoint inEndpoint = null;
					UsbEndpoint outEndpoint = null;
					// Sorts bulk endpoints by direction: a later endpoint of the same direction
					// replaces an earlier one, and non-bulk endpoints are ignored.
					for (int j = 0; j < endpointCount; j++) {
						UsbEndpoint ep = recvIntf.getEndpoint(j);
						if (ep.getType() == UsbConstants.USB_ENDPOINT_XFER_BULK) {
							if (ep.getDirection() == UsbConstants.USB_DIR_OUT) {
								outEndpoint = ep;
							} else {
								inEndpoint = ep;
							}
						}
					}
					
					LogHelper.w("inteface inEndpoint:"+inEndpoint+",outEndpoint:"+outEndpoint);
					
					// An interface lacking either bulk direction is skipped, so a later interface
					// can still match.
					if (outEndpoint == null || inEndpoint == null){
						continue;
					} else {
						String deviceName = usbDevice.getDeviceName();
						
						int busNum = 0 ;
						int devAddr = 0 ;
						String[] strArray = null;
						// The device name is a slash-separated path whose last two parts are
						// parsed as bus number and device address; a name ending in 001/002 gives
						// bus 1 and address 2. An empty name leaves both at 0.
						if(!TextUtils.isEmpty(deviceName)) {
							strArray = deviceName.split("/");
						}
							
						if (strArray != null) {
							busNum = Integer.parseInt(strArray[strArray.length - 2]);
							devAddr = Integer.parseInt(strArray[strArray.length - 1]);
						}
						// Each qualifying interface overwrites these values, so the service ends
						// up describing the last match.
						mZKUSBHOSTAPIService.setUSBInfo(usbDevice.getVendorId(), usbDevice.getProductId(), usbDC.getFileDescriptor(), busNum, devAddr);
						usbHandler.setInEndpoint(inEndpoint);
						usbHandler.setOutEndpoint(outEndpoint);
						
						mZKUSBHOSTAPIService.setInEndpoint(usbHandler.getInEndpoint());
						mZKUSBHOSTAPIService.setOutEndpoint(usbHandler.getOutEndpoint());
						mZKUSBHOSTAPIService.setUSBDevConn(usbDC);
						
						mUsbInterface = recvIntf;
					}
				} else {
					LogHelper.w("device interface not suitable!");
				}
			}
		} else {
			LogHelper.e("Opening device " + index + " failed because of getInterfaceCount <= 0!");
			usbDC.close();
			return false;
		}
		// The handler's endpoints are set only when some interface qualified, so null here means
		// no usable interface.
		if ( usbHandler.getInEndpoint() == null || usbHandler.getOutEndpoint() == null) {
			LogHelper.e("Opening device " + index + " failed because of start USBHandler failed!");
			usbDC.close();
			return false;
		}
		// Passing true forces any kernel driver off the interface, so bulk transfers can reach it.
		usbDC.claimInterface(mUsbInterface, true);
		
		// The connection must be on the handler before the serial is read, because that descriptor
		// request goes through the handler.
		usbHandler.setUsbDeviceConnection(usbDC);
		USBSCSIHandler.setCurrentDeviceIndex(index);
		// The handler is inserted at position index, which shifts later handlers; List.add throws
		// if index exceeds the current list size.
		usbHandlerList.add(index, usbHandler);
		// String descriptor 3 is read and stored as the serial number, and any failure leaves it
		// as "".
		usbHandler.setStrSerialNumber(getUsbdescriptor_ascii(usbHandler, (byte) 3));
		LogHelper.i("Open usb device " + index + " OK");
		return true;
	}

	// ///////////////////////////////////////////////////////////////////
	// / <summary>USB device control method</summary>
	// / <param name="index"> specify the index to operate on </param>
	// / <param name="buffer"> buffer which store control content </param>
	// / <param name="length"> control content length</param>
	// / <param name="timeout"> the timeout value in milliseconds</param>
	// / <returns> no return</returns>
	// / <exception cref="USBSCSITransportException"> USB exception </exception>
	// ///////////////////////////////////////////////////////////////////
	@Override
	public void control(int index, byte[] buffer, int length, int timeout) throws USBSCSITransportException {
		LogHelper.d("Start control USB device " + index);

		// Requires at least one handler and a non-null entry at index; List.get throws for an
		// index outside the list.
		if (0 < usbHandlerList.size() && null != usbHandlerList.get(index)) {
			if (!isValidBufferLength(buffer, length)) {
				throw USBSCSITransportException.invalidBufferLength();
			}

			if(null != buffer && buffer.length > 0) {
				ToolUtils.outputHexString(buffer);
			}

			int ret;
			ret = ((USBSCSIHandler) usbHandlerList.get(index)).control(buffer, length, timeout);
			if (ret < 0) {
				// The count is compared before it is incremented, so failures 1 through 11 leave
				// the flag false and the 12th in a row sets it. Any success below resets both the
				// flag and the count.
				if (mCtlExceptCnt++ > MAX_CTL_EXCEPT_CNT) {
					mbConnectExcept = true;
				}
				LogHelper.e("Control USB device " + index + " failed!\nAndroid UsbDeviceConnection return ret is" + ret);
				throw USBSCSITransportException.controlUSBDeviceFailed(ret);
			}
			mbConnectExcept = false;
			mCtlExceptCnt = 0;
		} else {
			throw USBSCSITransportException.operateInvalidUSBDevice();
		}
	}

	public void control(byte[] buffer, int length, int timeout)
			throws USBSCSITransportException {
		// Uses the static index set by the last open, which is -1 before any open and after
		// destroy.
		control(USBSCSIHandler.getCurrentDeviceIndex(), buffer, length, timeout);
	}

	
	/**
	 * Runs the same checks, hex logging and failure counting as control, but passes the caller's
	 * request type, request, value and index to a full control transfer; a non-negative result
	 * counts as success.
	 */
	@Override
	public void controlEx(int index, int requestType, int request, int value, int indexValue, byte[] buffer, int length, int timeout) throws USBSCSITransportException {
		LogHelper.d("Start control USB device Extension" + index);

		if (0 < usbHandlerList.size() && null != usbHandlerList.get(index)) {
			if (!isValidBufferLength(buffer, length)) {
				throw USBSCSITransportException.invalidBufferLength();
			}

			if(null != buffer && buffer.length > 0) {
				ToolUtils.outputHexString(buffer);
			}

			int ret;
			ret = ((USBSCSIHandler) usbHandlerList.get(index)).control(requestType, request, value, indexValue, buffer, length, timeout);
			if (ret < 0) {
				if (mCtlExceptCnt++ > MAX_CTL_EXCEPT_CNT) {
					mbConnectExcept = true;
				}
				LogHelper.e("Control USB device " + index + " failed!\nAndroid UsbDeviceConnection return ret is" + ret);
				throw USBSCSITransportException.controlUSBDeviceFailed(ret);
			}
			mbConnectExcept = false;
			mCtlExceptCnt = 0;
		} else {
			throw USBSCSITransportException.operateInvalidUSBDevice();
		}
	}

	public void controlEx(int requestType, int request, int value, int indexValue, byte[] buffer, int length, int timeout) throws USBSCSITransportException {
		controlEx(USBSCSIHandler.getCurrentDeviceIndex(), requestType, request, value, indexValue, buffer, length, timeout);
	}
	
	private boolean isValidBufferLength(byte[] buffer, int length) throws USBSCSITransportException {
		// A null buffer passes, so data-less transfers with any length are allowed; only a buffer
		// shorter than length is rejected.
		if (buffer != null && buffer.length < length) {
			LogHelper.e("Buffer length is less than specified length!");
			return false;
		}
		return true;
	}
	
	// ///////////////////////////////////////////////////////////////////
	// / <summary> USB device read method, data read from usb port(data
	// stored in buffer)</summary>
	// / <param name="index"> specify the index to operate on </param>
	// / <param name="buffer"> buffer to store request content</param>
	// / <param name="length"> content read length</param>
	// / <param name="timeout"> the timeout value in milliseconds</param>
	// / <returns> the content read length </returns>
	// / <exception cref="USBSCSITransportException"> USB exception </exception>
	// ///////////////////////////////////////////////////////////////////
	@Override
	public int read(int index, byte[] buffer, int length, int timeout) throws USBSCSITransportException {
		LogHelper.d("Start read USB device " + index +",length="+length);
		int realLength = 0;

		if (0 < usbHandlerList.size() && null != usbHandlerList.get(index)) {
			if (!isValidBufferLength(buffer, length)) {
				throw USBSCSITransportException.invalidBufferLength();
			}
			long start = System.currentTimeMillis();
			// Retries the bulk read every 10 ms until it returns data or timeout ms have passed
			// since start. Each attempt can itself wait up to timeout, so the total time can
			// exceed it. abs keeps a backwards clock jump from reading as negative elapsed time.
			while (true) {
				realLength = ((USBSCSIHandler) usbHandlerList.get(index)).read(buffer, length, timeout);

				if (realLength > 0) {
					break;
				}

				if (Math.abs(System.currentTimeMillis() - start) < timeout) {
					try {
						Thread.sleep(10);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				} else {
					break;
				}
			}

			// A final -1, which the handler also returns when it has no IN endpoint, is logged as
			// a timeout. Other non-positive results are logged as errors. Both cases return 0 to
			// the caller.
			if (realLength == -1) {
				LogHelper.w("Read USB device " + index + " timout!");
				realLength = 0;
			} else if (realLength <= 0) {
				LogHelper.e("Read USB device " + index + " failed!Android UsbDeviceConnection return ret is " + realLength);
				realLength = 0;
			} else {
				ToolUtils.outputHexString(buffer, 0, realLength);
			}
		} else {
			throw USBSCSITransportException.operateInvalidUSBDevice();
		}
		return realLength;
	}

	public int read(byte[] buffer, int length, int timeout) throws USBSCSITransportException {
		return read(USBSCSIHandler.getCurrentDeviceIndex(), buffer, length, timeout);
	}

	// ///////////////////////////////////////////////////////////////////
	// / <summary> USB control method, data send out from buffer</summary>
	// / <param name="index"> specify the index to operate on </param>
	// / <param name="buffer"> buffer which store control content </param>
	// / <param name="length"> control content length</param>
	// / <param name="timeout"> the timeout value in milliseconds</param>
	// / <returns> no return</returns>
	// / <exception cref="USBSCSITransportException"> USB exception </exception>
	// ///////////////////////////////////////////////////////////////////
	@Override
	public void write(int index, byte[] buffer, int length, int timeout) throws USBSCSITransportException {
		LogHelper.d("Start write USB device " + index);
		int realLength = 0;

		if (0 < usbHandlerList.size() && null != usbHandlerList.get(index)) {
			if (!isValidBufferLength(buffer, length)) {
				throw USBSCSITransportException.invalidBufferLength();
			}
			
			ToolUtils.outputHexString(buffer, 0, length);

			// Any positive count is success, even when fewer than length bytes went out; 0 or a
			// negative value throws with that value.
			realLength = ((USBSCSIHandler) usbHandlerList.get(index)).write(buffer, length, timeout);
			if (realLength <= 0) {
				LogHelper.e("Write USB device " + index + " failed!\nAndroid UsbDeviceConnection return ret is " + realLength);
				throw USBSCSITransportException.writeUSBDeviceFailed(realLength);
			}
		} else {
			throw USBSCSITransportException.operateInvalidUSBDevice();
		}
	}

	public void write(byte[] buffer, int length, int timeout) throws USBSCSITransportException {
		write(USBSCSIHandler.getCurrentDeviceIndex(), buffer, length, timeout);
	}

	// ///////////////////////////////////////////////////////////////////
	// / <summary> close the working usb transfer, note don't destroy usb
	// device instance</summary>
	// / <param name="index"> specify the index to operate on </param>
	// / <returns> no return</returns>
	// / <exception cref="USBSCSITransportException"> USB exception </exception>
	// ///////////////////////////////////////////////////////////////////
	@Override
	public void close(int index) throws USBSCSITransportException {
		// Closes the connection but leaves the handler in the list, so the index stays occupied
		// until free is called.
		if (usbHandlerList.size() > 0) {
			try {
				((USBSCSIHandler) usbHandlerList.get(index)).close();
			} catch (IndexOutOfBoundsException e) {
				LogHelper.e("Invalid index to close! Your invalid index is " + index);
				throw USBSCSITransportException.closeUSBTransportException(-9);
			}
		} else {
			LogHelper.w("No any working USB device, don't need to close");
		}
	}

	// ///////////////////////////////////////////////////////////////////
	// / <summary> close the working usb transfer and destroy usb device
	// instance</summary>
	// / <param name="index"> specify the index to operate on </param>
	// / <returns> no return</returns>
	// / <exception cref="USBSCSITransportException"> USB exception </exception>
	// ///////////////////////////////////////////////////////////////////
	@Override
	public void free(int index) throws USBSCSITransportException {
		// Removes the handler without closing its connection, and later handlers shift down one
		// index.
		if (usbHandlerList.size() > 0) {
			try {
				usbHandlerList.remove(index);
			} catch (IndexOutOfBoundsException e) {
				LogHelper.e("Invalid index to free! Your invalid index is " + index);
				throw USBSCSITransportException.freeUSBDeviceFailed(-10);
			}
		} else {
			LogHelper.w("No any working USB device, don't need to free");
		}
	}

	// ///////////////////////////////////////////////////////////////////
	// / <summary> close all usb device include instance</summary>
	// / <returns> no return</returns>
	// ///////////////////////////////////////////////////////////////////
	@Override
	public void destroy() {
		// Closes every handler, then clears the static handler state, the device list, parameters
		// and context. init must run again before any device can be opened.
		if (usbHandlerList.size() > 0) {
			for (USBSCSIHandler usbHandler : usbHandlerList) {
				usbHandler.close();
			}
			usbHandlerList.clear();
		}

		USBSCSIHandler.reset();
		filterUSBDeviceList.clear();
		parameters = null;
		context = null;
	}

	@Override
	public TransportType getType() {
		return TransportType.USBSCSI;
	}
	

	@Override
	public Object getConnectionService() {
		// Exposes the service filled in by the last successful open, or an empty service if none
		// succeeded.
		return mZKUSBHOSTAPIService;
	}
	
	/**
	 * Accepts the flag and does nothing with it.
	 */
	@Override
	public void setCtlRetryFlag(boolean flag) {
	}

	@Override
	public String getSerialNumber(int index) {
		// Returns "" when no handler exists; otherwise index must lie within the handler list.
		if (usbHandlerList.size() > 0) {
			return usbHandlerList.get(index).getStrSerialNumber();
		} else {
			return "";
		}
	}

	@Override
	public boolean isConnectExcepted() {
		return mbConnectExcept;
	}

	@Override
	public void reset(int index) throws USBSCSITransportException {
		// Resets through ZKUSBDeviceCtl using the IDs, descriptor, bus, address and endpoint
		// addresses stored in the service at the last successful open. The index argument is not
		// used.
		ZKUSBDeviceCtl.resetDevice(mZKUSBHOSTAPIService.getVendorID(), mZKUSBHOSTAPIService.getProductID(), mZKUSBHOSTAPIService.getFD(), mZKUSBHOSTAPIService.getBusNum(), mZKUSBHOSTAPIService.getDevAddr(),
		mZKUSBHOSTAPIService.getInEndPointAddr(), mZKUSBHOSTAPIService.getOutEndPointAddr());
	}
	
	@Override
	public void reset2(int index) throws BiometricTransportException {
		if (0 < usbHandlerList.size() && null != usbHandlerList.get(index)) {
			// Sends a vendor request to the device (type 0x40, direction OUT) with request 0xF0,
			// value 0, index 0x30 and no data stage. It goes through controlEx, so its failures
			// count toward the connection-exception flag.
			controlEx(index, USBSCSIHandler.USB_TYPE_VENDOR | USBSCSIHandler.USB_RECIP_DEVICE, 0xF0, 0, 0x30, null, 0, 1000);
		} else {
			throw USBHIDTransportException.operateInvalidUSBDevice();
		}
	}
}
