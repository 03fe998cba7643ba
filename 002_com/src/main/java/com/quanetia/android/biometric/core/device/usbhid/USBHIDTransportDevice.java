package com.quanetia.android.biometric.core.device.usbhid;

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
import com.quanetia.android.biometric.core.exception.BiometricTransportException;
import com.quanetia.android.biometric.core.utils.LogHelper;
import com.quanetia.android.biometric.core.utils.ToolUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * The class USBHIDTransportDevice realizes the interface of TransportDevice. It is
 * responsible for managing all the android usb devices which are supplied to
 * operate sensor device between application and driver layer. it's a bridge
 * between application and driver layer.
 * 
 *
 */
public class USBHIDTransportDevice extends TransportDevice {

	/** The usb device actual working list which supplied for apk. */
	private List<USBHIDHandler> usbHandlerList = new ArrayList<USBHIDHandler>();

	
	/** device list between our VID and PID */
	private List<UsbDevice> filterUSBDeviceList = new ArrayList<UsbDevice>();
	
	/**
	 * Becomes true after a run of consecutive control failures longer than MAX_CTL_EXCEPT_CNT. Any
	 * successful control clears it. Reported by isConnectExcepted.
	 */
	private boolean mbConnectExcept = false;
	
    /**
     * Shared by both control overloads and controlEx. The post-increment compares the old value,
     * so with a limit of 10 the flag is set on the 12th consecutive failure (old count 11 > 10).
     */
    private int mCtlExceptCnt = 0;
    static final int MAX_CTL_EXCEPT_CNT = 10;
    
    /**
     * The last HID interface with an interrupt IN/OUT pair found in startUSBHandler. It is claimed
     * after the interface loop ends.
     */
    private UsbInterface mUsbInterface = null;
	
	private static final int INTERFACE_SUBCLASS = 6;
	private static final int INTERFACE_PROTOCOL = 80;
	
	private ZKUSBHOSTAPIService mZKUSBHOSTAPIService = new ZKUSBHOSTAPIService();
	
	private Context mContext = null;
	
    private final String ACTION_USB_PERMISSION = "com.quanetia.android.biometric.core.device.usbscsi.USB_PERMISSION";
    
    /**
     * Every read goes through bufRecv. A single read therefore returns at most 64 bytes, whatever
     * length the caller asks for.
     */
    private byte[] bufSend = new byte[64];
    private byte[] bufRecv = new byte[64];

	/**
	 * Standard GET_DESCRIPTOR request (bRequest 6), device-to-host. The wValue high byte 3 selects
	 * a string descriptor and the low byte is its index, e.g. index 3 gives 0x0303. wIndex carries
	 * the language ID. Timeout is 1000 ms.
	 */
	int getString_descriptor(USBHIDHandler h, byte desc_index, short syslang_id, byte buf[], int size)
	{
		return h.control(UsbConstants.USB_TYPE_STANDARD | UsbConstants.USB_DIR_IN | USBHIDHandler.USB_RECIP_DEVICE,
				6, (3 << 8) | desc_index, syslang_id, buf, size, 1000);
	}
	
	private String getUsbdescriptor_ascii(USBHIDHandler h, byte desc_index)
	{
		final int BUFSIZE = 256;
		byte tmp[] = new byte[BUFSIZE];
		int err;
		// String index 0 with language 0 returns the language ID table. Fewer than 4 bytes means
		// there is no room for the 2-byte header plus one 2-byte ID.
		if ((err = getString_descriptor(h, (byte) 0, (short) 0, tmp, BUFSIZE)) < 4) {
			LogHelper.e("getUsbdescriptor_ascii failed, ret:" + err);
			return "";
		}
		// First language ID in the table, little-endian.
		int langId = tmp[2] | tmp[3] << 8;
		if ((err = getString_descriptor(h, desc_index, (short) langId, tmp, BUFSIZE)) < 0) {
			LogHelper.e("getUsbdescriptor_ascii2 failed, ret:" + err);
			return "";
		}
		// Byte 1 is bDescriptorType, and 3 means a string descriptor.
		if (tmp[1] != 3) {
			LogHelper.e("getUsbdescriptor_ascii2 failed, no string");
			return "";
		}
		byte ascii[] = new byte[BUFSIZE / 2];
		// Byte 0 is bLength, which must not exceed the number of bytes actually received.
		if (tmp[0] > err) {
			LogHelper.e("getUsbdescriptor_ascii2 failed, invalid length");
			return "";
		}
		/* UTF-16LE to ASCII, non-ASCII characters become '?' */
		int outlen = 0;
		// UTF-16LE code units start at offset 2. For example, bLength 10 yields 4 characters. The
		// ascii.length - 1 bound caps output at 127 characters.
		for (int i = 2; i < tmp[0] && outlen < ascii.length - 1; i += 2) {
			if (tmp[i + 1] != 0) {
				ascii[outlen++] = '?';
			} else {
				ascii[outlen++] = tmp[i];
			}
		}
		LogHelper.i("getUsbdescriptor_ascii2 data length:"+outlen);
		return new String(ascii, 0, outlen);
	}

	
	/**
	 * Instantiates a new USB transport device.
	 * 
	 * @param context
	 *            Android application context
	 */
	public USBHIDTransportDevice(Context context) {
		super(context);
	}

	/**
	 * Initialize the usb device. The apk must initialize this environment when
	 * they use usb device.
	 * 
	 * @throws BiometricTransportException
	 *             the biometric exception
	 */
	@Override
	public int init() throws USBHIDTransportException {

		// Falls back to the application context. init cannot continue without one.
		if (null == context) {
			context = ToolUtils.getApplicationContext();
			if (null == context) {
				throw USBHIDTransportException.initUSBDeviceFailed();
			}
		}
		
		/* Clear device list and reload and filter again */
		usbHandlerList.clear();
		// Indexes used by open, read and so on refer to these lists, so both are rebuilt together.
		// Clearing usbHandlerList does not close the connections it held.
		filterUSBDeviceList.clear();

		
		/* Filter device list for cheking VID&PID later on */
		filterUSBDevice();

		// Returns the number of matching devices. Finding none throws instead of returning 0.
		int nValidDeviceCount = countValidDevice();

		if(nValidDeviceCount > 0)
		{
			LogHelper.i("found " + nValidDeviceCount + " devices");
			return nValidDeviceCount;
		}
		else
		{
			throw USBHIDTransportException.initUSBDeviceFailed();
		}
	}
	

	
	/**
	 * Only logs the permission result. Nothing else here waits for or reacts to it.
	 */
	private BroadcastReceiver mUsbReceiver = new BroadcastReceiver() {
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (ACTION_USB_PERMISSION.equals(action)) {
                synchronized (this) {
                    boolean permission = intent.getBooleanExtra(
                            UsbManager.EXTRA_PERMISSION_GRANTED, false);
                    
                    if (permission) {
                        LogHelper.i("have permission!");
                    } else {
                        LogHelper.e("not permission!");
                    }
                }
            }
        }
    };
	
    private void requestPermission(UsbDevice usbDevice) {
        
    	mContext = context;
    	
    	UsbManager manager = (UsbManager)mContext.getSystemService(Context.USB_SERVICE);
        
        PendingIntent mPermissionIntent;
		
        IntentFilter filter = new IntentFilter();
        filter.addAction(ACTION_USB_PERMISSION);
        filter.addAction(UsbManager.ACTION_USB_DEVICE_ATTACHED);
	    
		mContext.registerReceiver(mUsbReceiver, filter);
        
        // The permission request is asynchronous, and its result arrives at mUsbReceiver.
        if (!manager.hasPermission(usbDevice)) {
            LogHelper.i("need request permission...");
            mPermissionIntent = PendingIntent.getBroadcast(mContext, 0, new Intent(ACTION_USB_PERMISSION), 0);
            manager.requestPermission(usbDevice, mPermissionIntent);
        } else {	
        	LogHelper.i("has permission...");
        }
    }
    
	
	/**
	 * parameters must hold Integer values under both keys. A missing key fails with
	 * NullPointerException when unboxed.
	 */
	private void filterUSBDevice() {
		Map<String, UsbDevice> USBDeviceList = USBHIDHandler.getUSBDeviceList(context);
		int nFilterVID = (Integer) parameters.get("param.key.vid");
		int nFilterPID = (Integer) parameters.get("param.key.pid");
		int nDeviceVID = 0;
		int nDevicePID = 0;

		for (UsbDevice usbDevice : USBDeviceList.values()) {
			nDeviceVID = usbDevice.getVendorId();
			nDevicePID = usbDevice.getProductId();

			// Both VID and PID must match. Matches are added in the device map's iteration order,
			// so an index may point at a different device after the next init.
			if ((nDeviceVID == nFilterVID) && (nDevicePID == nFilterPID)) {
				this.filterUSBDeviceList.add(usbDevice);
				LogHelper.w("This usb device confirms with specific [VID=" + nFilterVID  + ", PID=" + nFilterPID+"]" +
						"\nDevice info: " + usbDevice.toString());
			} else {
				LogHelper.w("Those usb device don't confirm with specific [VID=" + nFilterVID  + ", PID=" + nFilterPID+"]" +
						"\nDevice info: " + usbDevice.toString());
			}
		}
	}
	
	public int countValidDevice() {
		return filterUSBDeviceList.size();
	}

	/**
	 * Open specified usb device.
	 * 
	 * @param index
	 *            device index
	 * @throws BiometricTransportException
	 *             the biometric transport exception
	 */
	@Override
	public void open(int index) throws USBHIDTransportException {
		
		// Only the upper bound is checked here. A negative index reaches filterUSBDeviceList.get
		// and throws IndexOutOfBoundsException.
		if (index >=  countValidDevice()) {
			LogHelper.e("Invalid usb device " + index + " !");
			throw USBHIDTransportException.openInvaliedUSBDevice();
		}
		
		if (!this.startUSBHandler(index)) {
			throw USBHIDTransportException.openUSBDeviceFailed();
		}
	}

	/**
	 * Start usb handler. Try to claim interface, get control information.
	 * 
	 * @param index
	 *            the specified device index
	 * @return true, if successful
	 */
	private boolean startUSBHandler(int index) {
		UsbDevice usbDevice = filterUSBDeviceList.get(index);
		if (null == usbDevice) {
			LogHelper.e("invalid device!");
			return false;
		}
		
		// openDevice returns null when the device cannot be opened, for example without
		// permission.
		UsbDeviceConnection connect = (UsbDeviceConnection) USBHIDHandler
				.getUsbManager(context).openDevice(usbDevice);
		if (null == connect) {
			LogHelper.e("Open usb device " + index + " failed because of USBDeviceConnection is null!");
			return false;
		}

		UsbEndpoint inEndpoint = null;
		UsbEndpoint outEndpoint = null;
		UsbEndpoint endpoint = null;
		UsbInterface usbInterface = null;
		USBHIDHandler usbHandler = new USBHIDHandler(context);

		if (0 >= usbDevice.getInterfaceCount()) {
			LogHelper.e("Opening device " + index
					+ " failed because of getInterfaceCount <= 0!");
			return false;
		}

		int interfaceCount = usbDevice.getInterfaceCount();

		for (int i = 0; i < interfaceCount; i++) {
			usbInterface = usbDevice.getInterface(i);
			LogHelper.i("found usb interface: " + usbInterface);

			// Only HID interfaces are used
			if (UsbConstants.USB_CLASS_HID != usbInterface.getInterfaceClass()) {
				LogHelper.w("device interface not suitable!");
				continue;
			}

			// An endpoint count other than two is only logged. The loop below selects endpoints by
			// type and direction.
			int endpointCount = usbInterface.getEndpointCount();
			if(endpointCount != 2)
			{
				LogHelper.w("inteface endpoint count != 2");
			}

			// Reset for each interface, so an endpoint from an earlier interface is never paired
			// with one from this interface.
			inEndpoint = null;
			outEndpoint = null;
			for (int j = 0; j < endpointCount; j++) {
				endpoint = usbInterface.getEndpoint(j);
				
				// Only interrupt endpoints are used. If an interface has several in one direction,
				// the last one wins.
				if (endpoint.getType() != UsbConstants.USB_ENDPOINT_XFER_INT) {
					continue;
				}
				if (UsbConstants.USB_DIR_OUT == endpoint.getDirection()) {
					outEndpoint = endpoint;
				} else {
					inEndpoint = endpoint;
				}
					
			}
			
			LogHelper.w("inteface inEndpoint:" + inEndpoint + ",outEndpoint:" + outEndpoint);
			
			/* if found no two endpoint to communicate, continue to find again */
			if (outEndpoint == null || inEndpoint == null) {
				continue;
			} else {
				
				String[] sBusNode = null;
				int nBusNum = 0;
				int nDevAddr = 0;
				
				// The device name is a path such as /dev/bus/usb/001/002. Its last two parts parse
				// to bus 1 and address 2. Non-numeric parts throw NumberFormatException.
				String sDeviceName = usbDevice.getDeviceName();
	            if(!TextUtils.isEmpty(sDeviceName)){
	            	sBusNode = sDeviceName.split("/");
	            }
	           
	            if (sBusNode != null) {              
	                nBusNum = Integer.parseInt(sBusNode[sBusNode.length - 2]);
	                nDevAddr = Integer.parseInt(sBusNode[sBusNode.length - 1]);
	            }
				
				// These values are the ones reset(int) later passes to ZKUSBDeviceCtl.resetDevice.
				mZKUSBHOSTAPIService.setUSBInfo(usbDevice.getVendorId(), usbDevice.getProductId(), connect.getFileDescriptor(),
						nBusNum, nDevAddr);
				
				usbHandler.setInEndpoint(inEndpoint);
				usbHandler.setOutEndpoint(outEndpoint);
				
				mZKUSBHOSTAPIService.setInEndpoint(usbHandler.getInEndpoint());
				mZKUSBHOSTAPIService.setOutEndpoint(usbHandler.getOutEndpoint());
				
				mZKUSBHOSTAPIService.setUSBDevConn(connect);
				
				// The loop keeps going, so a later qualifying interface overwrites the endpoints,
				// the service settings and mUsbInterface. The last one found is the one used.
				mUsbInterface = usbInterface;
			}
		}

		// The handler's endpoints are only set when some interface supplied a full in/out pair.
		if (null == usbHandler.getInEndpoint() || null == usbHandler.getOutEndpoint()) {
			LogHelper.e("Opening device " + index
					+ " failed because of start USBHandler failed!");
			return false;
		}

		// force = true lets Android detach a kernel driver bound to the interface.
		connect.claimInterface(mUsbInterface, true);

		usbHandler.setUsbDeviceConnection(connect);
		USBHIDHandler.setCurrentDeviceIndex(index);
		// Slots below index stay empty (null) until they are opened. Re-opening an index replaces
		// its entry, so later handlers keep their indexes.
		while (usbHandlerList.size() <= index) {
			usbHandlerList.add(null);
		}
		usbHandlerList.set(index, usbHandler);

		/* Read the serial number string descriptor */
		String str = getUsbdescriptor_ascii(usbHandler, (byte)3);
		// On any descriptor failure this stores an empty string, never null.
		usbHandler.setStrSerialNumber(str);
		LogHelper.i("Open usb device " + index + " OK");
		return true;
	}

	/**
	 * Control specified usb device.
	 * 
	 * @param index
	 *            specified device index
	 * @param buffer
	 *            data buffer
	 * @param length
	 *            data length need to read or write
	 * @param timeout
	 *            the timeout to wait for data transfer to complete.
	 * @throws BiometricTransportException
	 *             the biometric transport exception
	 */
	@Override
	public void control(int index, byte[] buffer, int length, int timeout)
			throws USBHIDTransportException {
		LogHelper.d("Start control USB device " + index);

		// A non-empty list does not range-check index. An out-of-range index throws
		// IndexOutOfBoundsException from get instead of the invalid-device exception.
		if (0 < usbHandlerList.size() && null != usbHandlerList.get(index)) {
			if (!isValidBufferLength(buffer, length)) {
				throw USBHIDTransportException.invalidBufferLength();
			}
				
			// A null buffer is allowed and means a control transfer with no data stage.
			if(null != buffer && buffer.length > 0)
			{
				ToolUtils.outputHexString(buffer);
			}
			
			int ret = this.usbHandlerList.get(index).control(buffer, length, timeout);

			if (ret < 0) {
				if (mCtlExceptCnt++> MAX_CTL_EXCEPT_CNT) {
					mbConnectExcept = true;
				}
				
				LogHelper.e("Control USB device " + index + " failed!\n"
						   + "Android UsbDeviceConnection return ret is"	+ ret);
				
				throw USBHIDTransportException.controlUSBDeviceFailed(ret);
			} else {	
				mbConnectExcept = false;
				mCtlExceptCnt = 0;
			}
		} else {
			throw USBHIDTransportException.operateInvalidUSBDevice();
		}
	}

	
	/**
	 * Overloads without an index use the static current index. It is set by the last successful
	 * open in any instance, and is -1 before any open.
	 */
	public void control(byte[] buffer, int length, int timeout)
		throws USBHIDTransportException {
		
		int nDeviceIndex = USBHIDHandler.getCurrentDeviceIndex();
		this.control(nDeviceIndex, buffer, length, timeout);
	}

	/**
	 * Control specified usb device.
	 * @param index specified device index
	 * @param requestType bmRequestType
	 * @param request bRequest
	 * @param value wValue
	 * @param idx wIndex
	 * @param buffer data buffer
	 * @param length data length need to read or write
	 * @param timeout the timeout to wait for data transfer to complete.
	 * @throws BiometricTransportException the biometric transport exception
	 */
	@Override
	public void controlEx(int index, int requestType, int request,
			   int value, int idx, byte[] buffer, int length, int timeout)
			throws USBHIDTransportException {
		
		LogHelper.d("Start control USB device Extension" + index);

		if (0 < usbHandlerList.size() && null != usbHandlerList.get(index)) {
			if (!isValidBufferLength(buffer, length)) {
				throw USBHIDTransportException.invalidBufferLength();
			}
				
			if(null != buffer && buffer.length > 0)
			{
				ToolUtils.outputHexString(buffer);
			}
			
			int ret = this.usbHandlerList.get(index).control(requestType, request,
					value, idx, buffer, length, timeout);

			if (ret < 0) {
				if (mCtlExceptCnt++> MAX_CTL_EXCEPT_CNT) {
					mbConnectExcept = true;
				}
				
				LogHelper.e("Control USB device " + index + " failed!\n"
						   + "Android UsbDeviceConnection return ret is"	+ ret);
				
				throw USBHIDTransportException.controlUSBDeviceFailed(ret);
			} else {	
				mbConnectExcept = false;
				mCtlExceptCnt = 0;
			}
		} else {
			throw USBHIDTransportException.operateInvalidUSBDevice();
		}
	}

	public void controlEx(int requestType, int request,
						   int value, int idx, byte[] buffer, int length, int timeout)
			throws USBHIDTransportException {

		int nDeviceIndex = USBHIDHandler.getCurrentDeviceIndex();
		this.controlEx(nDeviceIndex, requestType, request,
				value, idx, buffer, length, timeout);
	}

	
	
	/**
	 * Judge if the length of buffer is larger than specified length.
	 * 
	 * @param buffer
	 *            data buffer
	 * @param length
	 *            the length need to be judged
	 * @return true, if the buffer size is ok
	 */
	private boolean isValidBufferLength(byte[] buffer, int length)
	throws USBHIDTransportException {

		// A null buffer passes whatever length is given.
		if (null != buffer && buffer.length < length) {
			LogHelper.e("Buffer length is less than specified length!");
			return false;
		}

		return true;
	}

	/**
	 * Read specified usb device.
	 * 
	 * @param index
	 *            specified device index
	 * @param buffer
	 *            data buffer
	 * @param length
	 *            data length need to read or write
	 * @param timeout
	 *            the timeout to wait for data transfer to complete.
	 * @return return the read data while read data successfully
	 * @throws BiometricTransportException
	 *             the biometric transport exception
	 */
	@Override
	public int read(int index, byte[] buffer, int length, int timeout)
			throws USBHIDTransportException {
		
		LogHelper.d("Start read USB device " + index + ",length="+length);

		if (0 < usbHandlerList.size() && null != usbHandlerList.get(index)) {
			if (!isValidBufferLength(buffer, length)) {
				throw USBHIDTransportException.invalidBufferLength();
			}

			/* Retry reading until data arrives or the timeout elapses */
			final long lStart = System.currentTimeMillis();
			long     lCost = 0;
			int ret = 0;
			do {
				// Each attempt asks for bufRecv.length (64), not length, and can block up to
				// timeout itself. With timeout 500, a failure at 490 ms plus one more blocking
				// attempt can take about 1000 ms in total.
				ret = this.usbHandlerList.get(index).read(bufRecv, bufRecv.length, timeout);
				if (ret <= 0) {
					// abs counts a backward jump of the wall clock as elapsed time, so the loop
					// still ends.
					lCost = Math.abs(System.currentTimeMillis() - lStart);
					if (lCost < timeout) {
						try {
							Thread.sleep(10);
						} catch (InterruptedException e) {
							e.printStackTrace();
						}
					} else {
						break;
					}			
				} else {
					break;
				}
			} while (true);

			// A timeout and any other non-positive result both return 0, so 0 just means no data.
			if (-1 == ret) {
				LogHelper.w("Read USB device " + index + " timout!");
				return 0;
			}else if(ret <= 0) {
				LogHelper.e("Read USB device " + index + " failed!"
						+ "Android UsbDeviceConnection return ret is " + ret);
				return 0;
			} else {
				// Only ret bytes (at most 64), and no more than length, are copied.
				ret = Math.min(ret, length);
				System.arraycopy(bufRecv, 0, buffer, 0, ret);
				ToolUtils.outputHexString(buffer, 0, ret);
				return ret;
			}
		} else {
			throw USBHIDTransportException.operateInvalidUSBDevice();
		}

	}
	
	
	public int read(byte[] buffer, int length, int timeout)
			throws USBHIDTransportException {
		
		int nDeviceIndex = USBHIDHandler.getCurrentDeviceIndex();
		return this.read(nDeviceIndex, buffer, length, timeout);
	}

	/**
	 * Write specified usb device.
	 * 
	 * @param index
	 *            specified device index
	 * @param buffer
	 *            data buffer
	 * @param length
	 *            data length need to read or write
	 * @param timeout
	 *            the timeout to wait for data transfer to complete.
	 * @throws BiometricTransportException
	 *             the biometric transport exception
	 */
	@Override
	public void write(int index, byte[] buffer, int length, int timeout)
			throws USBHIDTransportException {
		LogHelper.d("Start write USB device " + index);

		if (0 < usbHandlerList.size() && null != usbHandlerList.get(index)) {
			if (!isValidBufferLength(buffer, length)) {
				throw USBHIDTransportException.invalidBufferLength();
			} 
			
			ToolUtils.outputHexString(buffer, 0, length);
		
			int ret = this.usbHandlerList.get(index).write(buffer, length,
					timeout);

			// A return of 0 counts as failure, so a zero-length write always throws.
			if (ret <= 0) {
				LogHelper
						.e("Write USB device "
								+ index
								+ " failed!\n"
								+ "Android UsbDeviceConnection return ret is "
								+ ret);
				throw USBHIDTransportException.writeUSBDeviceFailed(ret);
			} 

		} else {
			throw USBHIDTransportException.operateInvalidUSBDevice();
		}
	}

	public void write(byte[] buffer, int length, int timeout)
			throws USBHIDTransportException {

		int nDeviceIndex = USBHIDHandler.getCurrentDeviceIndex();
		write(nDeviceIndex, buffer, length, timeout);
	}	

	/**
	 * Close specified usb device.
	 * 
	 * @param index
	 *            specified usb device index
	 * @throws USBHIDTransportException
	 *             the transport exception
	 */
	@Override
	public void close(int index) throws USBHIDTransportException {	
		// close releases the connection but keeps the handler in the list, so indexes stay the
		// same. free removes the entry.
		if (this.usbHandlerList.size() > 0) {
			try {
				this.usbHandlerList.get(index).close();
			} catch (IndexOutOfBoundsException ee) {
				LogHelper.e("Invalid index to close! Your invalid index is "
						+ index);
				throw USBHIDTransportException.closeUSBTransportException(-9);
			}
		} else {
			LogHelper.w("No any working USB device, don't need to close");
		}
	}

	/**
	 * Free specified usb device. it just remove the usb handler the list, but
	 * don't control it.
	 * 
	 * @param index
	 *            the specified usb device index
	 */
	@Override
	public void free(int index) throws USBHIDTransportException {
		if (this.usbHandlerList.size() > 0) {
			try {
				// Removal shifts every later handler down by one, which changes the indexes of
				// devices opened after this one.
				usbHandlerList.remove(index);
			} catch (IndexOutOfBoundsException ee) {
				LogHelper
						.e("Invalid index to free! Your invalid index is " + index);
				throw USBHIDTransportException.freeUSBDeviceFailed(-10);
			}
		} else {
			LogHelper.w("No any working USB device, don't need to free");
		}
	}
	
	/**
	 * Destroy the usb transport device. It closes all devices, frees the
	 * resources and resets some static variables.
	 */
	@Override
	public void destroy() {
		if (this.usbHandlerList.size() > 0) {
			for (USBHIDHandler usbHandler : usbHandlerList) {
				if (usbHandler != null) {
					usbHandler.close();
				}
			}
			usbHandlerList.clear();
		}

		// Clears the static manager, device list and current index shared by every handler. A
		// later init re-fetches context through ToolUtils.
		USBHIDHandler.reset();
		filterUSBDeviceList.clear();
		parameters = null;
		context = null;
	}

	@Override
	public TransportType getType() {
		return TransportType.USBHID;
	}

	@Override
	public Object getConnectionService() {
		return mZKUSBHOSTAPIService;
	}

	@Override
	public void setCtlRetryFlag(boolean bNeedRetry) {
		
	}

	@Override
	public String getSerialNumber(int index) {
		// Only emptiness is checked. An out-of-range index throws IndexOutOfBoundsException.
		if (usbHandlerList.size() > 0) {
			return usbHandlerList.get(index).getStrSerialNumber();
		} 
		
		return "";
	}
	
	@Override
	public boolean isConnectExcepted() {
		return mbConnectExcept;
	}

	@Override
	public void reset(int index) throws USBHIDTransportException {
		// index is not used. The values come from the last qualifying interface found in
		// startUSBHandler.
		ZKUSBDeviceCtl.resetDevice(mZKUSBHOSTAPIService.getVendorID(), 
								   mZKUSBHOSTAPIService.getProductID(), 
								   mZKUSBHOSTAPIService.getFD(), 
								   mZKUSBHOSTAPIService.getBusNum(), 
								   mZKUSBHOSTAPIService.getDevAddr(),
								   mZKUSBHOSTAPIService.getInEndPointAddr(),
								   mZKUSBHOSTAPIService.getOutEndPointAddr());
	}
	
	@Override
	public void reset2(int id) throws BiometricTransportException {
		
		if (0 < usbHandlerList.size() && null != usbHandlerList.get(id)) {

			// bmRequestType 0x40: vendor type, host-to-device, device recipient. With a null
			// buffer and length 0 there is no data stage, and the request goes through the same
			// failure counting as every controlEx call.
			controlEx(id, UsbConstants.USB_TYPE_VENDOR | UsbConstants.USB_DIR_OUT | 0x0, 0xF0, 0x0000, 0x0030, null, 0, 1000);
		} else {
			throw USBHIDTransportException.operateInvalidUSBDevice();
		}
	}
}
