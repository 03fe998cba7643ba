/*
 * Finds USB devices whose vendor and product IDs match the values in parameters, opens one of them
 * with bulk endpoints, and passes control, read and write calls to a USBMCUHandler. Calls go in
 * order: init fills the filtered device list, open(index) builds and stores a handler, then
 * control, controlEx, read and write use it, and close, free and destroy release it. Every
 * operation uses the handler at mCurIndex, which stays 0, so the index argument appears only in
 * log text. The same connection data is also passed to a ZKUSBHOSTAPIService, which
 * getConnectionService hands out. A small file logger records the outcome of each read and write.
 */
package com.quanetia.android.biometric.core.device.usbmcu;

import android.content.Context;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.text.TextUtils;

import com.quanetia.android.biometric.core.device.TransportDevice;
import com.quanetia.android.biometric.core.device.TransportType;
import com.quanetia.android.biometric.core.device.usb.ZKUSBHOSTAPIService;
import com.quanetia.android.biometric.core.device.usbmcu.exception.USBMCUTransportException;
import com.quanetia.android.biometric.core.exception.BiometricTransportException;
import com.quanetia.android.biometric.core.utils.LogHelper;
import com.quanetia.android.biometric.core.utils.ToolUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;

public class USBMCUTransportDevice extends TransportDevice {
	/**
	 * Handlers created by startUSBHandler; each one is inserted at position mCurIndex, so a second
	 * open pushes the earlier handler back and the newest is the one used.
	 */
	private List<USBMCUHandler> usbHandlerList = new ArrayList<USBMCUHandler>();// usb 句柄
	/**
	 * Filled only by filterUSBDevice during init; open(index) indexes into this list.
	 */
	private List<UsbDevice> filterUSBDeviceList = new ArrayList<UsbDevice>();// 过滤后有效的 usb设备，用于 open成员函数
	private static final int INTERFACE_SUBCLASS = 0x06;// 接口子类值
	private static final int INTERFACE_PROTOCOL = 0x50;// 接口协议值
	private boolean mbConnectExcept = false;
	//control 调用失败是否重试，默认不重试
	private boolean mbCtlRetry = false;
	private Context mContext = null;


	/**
	 * Filled by startUSBHandler with IDs, file descriptor, bus and device numbers, endpoints and
	 * connection. It is set to null by destroy.
	 */
	private ZKUSBHOSTAPIService  mZKUSBHOSTAPIService = new ZKUSBHOSTAPIService();// 向 SDK外部提供的 usb连接服务

	/**
	 * Never reassigned in this class, so every operation works on list position 0.
	 */
	private int mCurIndex = 0;// index
	/**
	 * Interface 0 from the latest open of a device that is not an NID sensor; claimInterface and
	 * the handler both receive it.
	 */
	private UsbInterface mUsbInterface = null;
	/**
	 * Stays -1 until init reads the VID and PID from parameters; getUSBVendorID and
	 * getUSBProductID return these values.
	 */
	private int mFilterVendorID = -1;// 用于接口内部保存的有效 VID
	private int mFilterProductID = -1;// 用于接口内部保存的有效 PID
	/**
	 * Each read attempt receives one full 64-byte packet here before at most length bytes are
	 * copied to the caller.
	 */
	private byte[] bufRecv = new byte[64];
	private byte[] bufSend = new byte[64];

	/**
	 * Appends the message plus CRLF, creating the folder and file on first use. Any exception is
	 * printed and swallowed, so a logging failure never reaches read or write.
	 */
	public static void  writeLogToFile(String message) {
		try {
			File logDir = new File("/sdcard/quanetia/");
			if(!logDir.exists()){
				logDir.mkdirs();
			}
			File logFile = new File("/sdcard/quanetia/idrlog.txt");
			if(!logFile.exists()){
				File filePath=new File(logFile.getParent());
				filePath.mkdirs();
				logFile.createNewFile();
			}
			FileOutputStream fos=new FileOutputStream(logFile,true);//这里的第二个参数代表文件是否以追加的形式写入，true表示以追加形式写入

			message += "\r\n";
			byte[] bytes = message.getBytes();

			fos.write(bytes);
			fos.close();//关闭文件输出流
		} catch (Exception e) {
			e.printStackTrace();
		}}
	/**
	 * send a request onto the endpoint zero to get the string descriptor
	 *
	 * @param mUsbHandler the usb handler
	 * @param type  string descriptor index
	 * @param index language id
	 * @param data  buffer receiving the descriptor
	 * @param size  buffer length
	 * @return result of the control transfer
	 */
	int getString_descriptor(USBMCUHandler mUsbHandler , byte type, short index, byte[] data, int size) {
		// The request type is 0x80 (device-to-host, standard, device). wValue places string type 3
		// in the high byte and the index in the low byte; for example, type 2 gives 0x0302. The
		// timeout is 1000 ms.
		int LIBUSB_REQUEST_TYPE_STANDARD = (0x00 << 5);
		int LIBUSB_RECIPIENT_DEVICE = 0x00;
		int LIBUSB_ENDPOINT_IN = 0x80;
		int LIBUSB_REQUEST_GET_DESCRIPTOR = 0x06;
		int LIBUSB_DT_STRING = 0x03;
		return mUsbHandler.control( LIBUSB_ENDPOINT_IN | LIBUSB_REQUEST_TYPE_STANDARD
				| LIBUSB_RECIPIENT_DEVICE, LIBUSB_REQUEST_GET_DESCRIPTOR,
				(LIBUSB_DT_STRING << 8) | type, index, data, size, 1000);
	}

	private String getUsbdescriptor_ascii(USBMCUHandler mUsbHandler, byte dIdx) {
		int ret, i, offset;
		int LIBUSB_DT_STRING = 0x03;
		byte[] descriptor = new byte[256];
		// String index 0 returns the language list. A reply shorter than 4 bytes has no language
		// ID in bytes 2 and 3, so the request stops here.
		ret = getString_descriptor(mUsbHandler, (byte) 0x00, (short) 0x0000, descriptor, descriptor.length);
		if (ret < 4) {
			LogHelper.e("getUsbdescriptor_ascii failed, ret:" + ret);
			return "";
		}

		// 第二次请求复用同一缓冲区，语言 ID取自第一次请求的结果
		ret = getString_descriptor(mUsbHandler, dIdx, (short) (descriptor[2] | (descriptor[3]<<8)), descriptor, descriptor.length);
		if (ret < 0) {
			LogHelper.e("getUsbdescriptor_ascii2 failed, ret:" + ret);
			return "";
		}

		// Byte 1 of a descriptor is its type. Anything other than a string descriptor is rejected.
		if (descriptor[1] != LIBUSB_DT_STRING) {
			LogHelper.e("getUsbdescriptor_ascii2 failed, no string");
			return "";
		}

		// Byte 0 is the descriptor's declared length. If it exceeds the bytes received, the reply
		// was cut short.
		if (descriptor[0] > ret) {
			LogHelper.e("getUsbdescriptor_ascii2 failed, invalid length");
			return "";
		}

		byte[] text = new byte[128];

		// Characters are two-byte little-endian units starting at offset 2. For example, length 8
		// gives offsets 2, 4 and 6, which is three characters. The output is capped at 127
		// characters.
		for (offset = 2, i = 0; offset < descriptor[0] && i < 127; offset += 2) {
			// 非 ASCII 字符以 '?' 代替
			if (descriptor[offset+1] != (byte) 0x00) {
				text[i++] = (byte) '?';
			} else {
				text[i++] = descriptor[offset];
			}
		}
		LogHelper.i("getUsbdescriptor_ascii2 data length:" + i);
		return new String(text, 0, i);
	}

	// --------------------------------------------------
	// Public Methods
	// --------------------------------------------------
	public USBMCUTransportDevice(Context context) {
		super(context);
	}

	@Override
	public int init() throws USBMCUTransportException {
		if (null == context)// 再次确认 applicationcontext对象是否有值
		{
			context = ToolUtils.getApplicationContext();
			if (null == context) {
				throw USBMCUTransportException.initUSBDeviceFailed();
			}
		}
		int count = 0;
		// Both lists are cleared first, so a repeated init starts from a fresh scan.
		usbHandlerList.clear();
		filterUSBDeviceList.clear();
		filterUSBDevice();
		// The count comes only from the filter. Zero throws, so a successful init always returns
		// at least 1.
		count = countValidDevice();
		if (count > 0) {
			LogHelper.i("found " + count + " devices");
		} else {
			LogHelper.e("no device found!");
			throw USBMCUTransportException.initUSBDeviceFailed();
		}
		return count;
	}

	@Override
	public void open(Object params) throws BiometricTransportException {
		// Opening by parameter object always fails; open(int) is the only way to open a device.
		throw USBMCUTransportException.openUSBDeviceFailed();
	}

	private void filterUSBDevice() {
		// 按参数中指定的 VID 、PID 过滤 usb device
		Map listDevice = USBMCUHandler.getUSBDeviceList(context);
		int nVID, nPID;
		// Both keys must be present. A missing key casts to a null Integer, and unboxing it throws
		// NullPointerException.
		mFilterVendorID = (Integer) parameters.get("param.key.vid");
		mFilterProductID = (Integer) parameters.get("param.key.pid");
		// A device needs both IDs to match. Its position in the filtered list follows the map's
		// iteration order, which decides what index 0 refers to.
		for (UsbDevice usbDevice : (Collection<UsbDevice>) listDevice.values()) {
			// 判断不同 sensor 的 VID 、PID 等
			nVID = usbDevice.getVendorId();
			nPID = usbDevice.getProductId();

			if (nVID == mFilterVendorID && nPID == mFilterProductID) {
				filterUSBDeviceList.add(usbDevice);
				LogHelper.w("This usb device confirms with specific [VID="
						+ mFilterVendorID + ", PID=" + mFilterProductID + "]\n"
						+ "Device info: " + usbDevice.toString());
			} else {
				LogHelper.w("Those usb device don't confirm with specific [VID="
						+ mFilterVendorID
						+ ", PID="
						+ mFilterProductID
						+ "]\n"
						+ "Device info: " + usbDevice.toString());
			}
		}
	}

	public int countValidDevice() {
		return filterUSBDeviceList.size();// 这里直接返回过滤后的 usb 设备个数
	}

	@Override
	public void open(int index) throws USBMCUTransportException {
		// 判断 openIndex的合法性
		if (index >= countValidDevice()) {
			LogHelper.e("Invalid usb device " + index + " !");
			throw USBMCUTransportException.openInvaliedUSBDevice();
		}
		{

			boolean flag = startUSBHandler(index);
			if (!flag) {
				throw USBMCUTransportException.openUSBDeviceFailed();
			}
		}

	}

	/**
	 * open the filtered usb device and set up its handler
	 *
	 * @param index index of the filtered device
	 * @return init result
	 */
	private boolean startUSBHandler(int index) {
		//得到有效的设备
		UsbDevice usbDevice = filterUSBDeviceList.get(index);

		if (usbDevice == null) {
			LogHelper.e("invalid device!");
			return false;
		}
		// 得到connection	对象
		UsbDeviceConnection mUsbConnection = USBMCUHandler.getUsbManager(
				context).openDevice(usbDevice);
		if (mUsbConnection == null) {
			LogHelper.e("Open usb device "
					+ index
					+ " failed because of USBDeviceConnection is null!");
			return false;
		}
		//建立内部处理类
		USBMCUHandler mUsbHandler = new USBMCUHandler(context);

		// The connection is already open at this point. The interface check happens afterwards.
		if (0 >= usbDevice.getInterfaceCount()) {
			LogHelper.e("Opening device " + index
					+ " failed because of getInterfaceCount <= 0!");
			return false;
		}

		// nid 指纹传感器不在此枚举端点，其余设备只枚举第 0 个接口的 bulk 端点
		if (ToolUtils.isNIDFPSensor(mFilterVendorID, mFilterProductID)) {
			LogHelper.e("is nid fpsensor!");
		} else {
			int endpointcount;
			int outcount = 0, incount = 0;
			// Only interface 0 is searched for endpoints.
			UsbInterface usbInterface = usbDevice.getInterface(0);

			UsbEndpoint[] inEndpoint = null;
			UsbEndpoint[] outEndpoint = null;
			inEndpoint = new UsbEndpoint[2];
			outEndpoint = new UsbEndpoint[2];

			for (endpointcount = 0; endpointcount < usbInterface
					.getEndpointCount(); endpointcount++) {
				UsbEndpoint oEndpoint = usbInterface.getEndpoint(endpointcount);
				// Only bulk endpoints count. OUT must be endpoint number 1; IN qualifies when its
				// number ORed with 0x80 equals 0x81, which also means number 1. Only slot 0 of
				// each array is read later.
				if (oEndpoint.getType() == UsbConstants.USB_ENDPOINT_XFER_BULK) {
					// 找到 out端点
					if (oEndpoint.getDirection() == UsbConstants.USB_DIR_OUT
							&& 0x01 == (oEndpoint.getEndpointNumber())) {
						outEndpoint[outcount++] = oEndpoint;
						LogHelper.i("out enpoint type="
								+ oEndpoint.getType() + ",num="
								+ oEndpoint.getEndpointNumber());
					} else if (oEndpoint.getDirection() != UsbConstants.USB_DIR_OUT
							&& (0x81 == (oEndpoint.getEndpointNumber()| 0x80))) {
						// 找到 in端点
						inEndpoint[incount++] = oEndpoint;
						LogHelper.i("in enpoint type="
								+ oEndpoint.getType() + ",num="
								+ oEndpoint.getEndpointNumber());
					}
				}
			}

			mUsbInterface = usbInterface;

			mUsbHandler.setOutEndpoint(outEndpoint);
			mUsbHandler.setInEndpoint(inEndpoint);
		}
		// Both slot-0 endpoints must be present. A device lacking either bulk endpoint fails open
		// at the check below.
		LogHelper.i("inEndpoint=" + mUsbHandler.getInEndpoint(0));
		LogHelper.i("outEndpoint=" + mUsbHandler.getOutEndpoint(0));

		// 进行对 usbhandler 初始化
		if (null == mUsbHandler.getInEndpoint(0) ||  null == mUsbHandler.getOutEndpoint(0)) {
			LogHelper.e("Opening device " + index
					+ " failed because of start USBHandler failed!");
			return false;
		}

		// Passing true as the force flag lets Android detach a kernel driver that holds the
		// interface.
		mUsbConnection.claimInterface(mUsbInterface, true);

		mUsbHandler.setUsbDeviceConnection(mUsbConnection);
		mUsbHandler.setUsbInterface(mUsbInterface);

		// Stores index 0 in the handler's static field. The wrapper methods without an index read
		// it back.
		USBMCUHandler.setCurrentDeviceIndex(mCurIndex);

		// Endpoint addresses include the direction bit, so a matching pair gives 0x81 for IN and
		// 0x01 for OUT.
		mUsbHandler.setUsbConnectionConfig(usbDevice.getVendorId(), usbDevice.getProductId(), mUsbConnection.getFileDescriptor(),
				mUsbHandler.getInEndpoint(0) == null ? 0 : mUsbHandler.getInEndpoint(
						0).getAddress(),
				mUsbHandler.getOutEndpoint(0) == null ?0 : mUsbHandler.getOutEndpoint(
						0).getAddress());


		// 从设备名（如 /dev/bus/usb/001/002）中解析总线号与设备号
		String[] bus;
		// Bus and device numbers stay 0 when the device name is empty or has no separator.
		int busNum = 0;
		int devNum = 0;
		String usbfs = usbDevice.getDeviceName();
		if(!TextUtils.isEmpty(usbfs) ){
			bus = usbfs.split("/");
		}else{
			bus = null;
		}
		// Splitting the name on "/" gives ["", "dev", "bus", "usb", "001", "002"], and the last
		// two entries parse to bus 1 and device 2. A non-numeric tail throws
		// NumberFormatException.
		if(null != bus && bus.length >= 2){
			busNum = Integer.parseInt(bus[bus.length - 2]);
			devNum = Integer.parseInt(bus[bus.length - 1]);
		}
		//向 SDK外部返回 usb参数信息
		mZKUSBHOSTAPIService.setUSBInfo(usbDevice.getVendorId(), usbDevice.getProductId(), mUsbConnection.getFileDescriptor(), busNum, devNum);
		LogHelper.i("Open usb device " + index + " OK");

		// 设置连接服务使用的端点与连接
		mZKUSBHOSTAPIService.setInEndpoint(mUsbHandler.getInEndpoint(0));
		mZKUSBHOSTAPIService.setOutEndpoint(mUsbHandler.getOutEndpoint(0));
		mZKUSBHOSTAPIService.setUSBDevConn(mUsbConnection);

		// 将 usb 入到 usb 管理对象
		usbHandlerList.add(mCurIndex, mUsbHandler);
		// getSerialNumber returns this empty string unless the handler's value is changed later.
		mUsbHandler.setStrSerialNumber("");
		return true;
	}

	/**
	 * Reset does nothing for this transport.
	 */
	@Override
	public void reset(int index) throws USBMCUTransportException {

	}

	@Override
	public void reset2(int index) throws BiometricTransportException {

	}

	@Override
	public void control(int index, byte[] buffer, int length, int milliseconds)
			throws USBMCUTransportException {

		LogHelper.d("Start control USB device " + index);
		// The handler at mCurIndex is used, not the one named by index.
		if (0 >= usbHandlerList.size() || null == usbHandlerList.get(mCurIndex)) {
			throw USBMCUTransportException.operateInvalidUSBDevice();
		}
		// A null buffer passes this check, since only a non-null buffer shorter than length is
		// rejected.
		if (!isValidBufferLength(buffer, length)) {
			throw USBMCUTransportException.invalidBufferLength();
		}
		if(buffer != null && buffer.length > 0) {
			ToolUtils.outputHexString(buffer, 0, length);
		}
		int ret = 0;

		// The loop retries only while mbCtlRetry is set and less than milliseconds has passed,
		// sleeping 5 ms between tries. With milliseconds 0 no attempt is made and ret stays 0.
		long timeEscaped = 0 ;
		long startTime = System.currentTimeMillis();
		// 失败时在超时时间内重试
		while (true) {
			timeEscaped = Math.abs(System.currentTimeMillis() - startTime );
			if (timeEscaped < milliseconds) {
				ret = usbHandlerList.get(mCurIndex).control(buffer,
						length, milliseconds);
			} else {
				break;
			}
			if (ret >= 0) {
				break;
			}
			if (!mbCtlRetry) {
				break;
			}
			LogHelper.e("control fail, ret: " + ret);
			try {
				Thread.sleep(5);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
		// Only a negative result throws. A zero from a timed-out loop returns normally.
		if (ret < 0) {
			LogHelper.e("Control USB device " + index + " failed!\n"
					+ "Android UsbDeviceConnection return ret is" + ret);
			throw USBMCUTransportException.controlUSBDeviceFailed(ret);
		}
	}

	/**
	 * Uses the stored static index, which the methods called from here only put into log text.
	 */
	public void control(byte[] buffer, int length, int milliseconds)
			throws USBMCUTransportException {
		control(USBMCUHandler.getCurrentDeviceIndex(), buffer, length,
				milliseconds);
	}

	@Override
	public void controlEx(int index, int requestType, int request, int value,
			int idex, byte[] buffer, int length, int milliseconds)
			throws USBMCUTransportException {
		LogHelper.d("Start control USB device Extension" + index);
		if (0 >= usbHandlerList.size() || null == usbHandlerList.get(mCurIndex)) {
			throw USBMCUTransportException.operateInvalidUSBDevice();
		}
		if (!isValidBufferLength(buffer, length)) {
			throw USBMCUTransportException.invalidBufferLength();
		}
		if(buffer != null && buffer.length > 0) {
			ToolUtils.outputHexString(buffer);
		}

		int ret = 0;
		long timeEscaped = 0;
		long startTime = System.currentTimeMillis();
		while (true) {
			timeEscaped = Math.abs(System.currentTimeMillis() - startTime );
			if (timeEscaped < milliseconds) {
				ret = usbHandlerList.get(mCurIndex).control(requestType,
						request, value, idex, buffer, length, milliseconds);
			} else {
				break;
			}
			// Unlike control, only a positive result ends the loop, so with retry on a zero-byte
			// reply is retried until the timeout, sleeping 50 ms between tries.
			if (ret > 0) {
				break;
			}
			if (!mbCtlRetry) {
				break;
			}
			LogHelper.e("control fail, ret: " + ret);
			try {
				Thread.sleep(50);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
		// A final result of 0 is not treated as a failure.
		if (ret < 0) {
			LogHelper.e("Control USB device " + index + " failed!\n"
					+ "Android UsbDeviceConnection return ret is" + ret);
			throw USBMCUTransportException.controlUSBDeviceFailed(ret);
		}
	}

	public void controlEx(int requestType, int request, int value, int idex,
			byte[] buffer, int length, int milliseconds)
			throws USBMCUTransportException {
		controlEx(USBMCUHandler.getCurrentDeviceIndex(), requestType, request, value,
				idex, buffer, length, milliseconds);
	}

	/**
	 * Only the declared throws clause names an exception; the method reports a bad length through
	 * its return value.
	 */
	private boolean isValidBufferLength(byte[] buffer, int length)
			throws USBMCUTransportException {
		if (buffer != null && buffer.length < length) {
			LogHelper.e("Buffer length is less than specified length!");
			return false;
		}
		return true;
	}

	@Override
	public int read(int index, byte[] buffer, int length, int milliseconds)
			throws USBMCUTransportException {
		LogHelper.d("Start readMCU USB device " + index + ",length="+length);
		if (0 >= usbHandlerList.size() || null == usbHandlerList.get(mCurIndex)) {
			throw USBMCUTransportException.operateInvalidUSBDevice();
		}
		// Unlike control and write, read rejects a null buffer.
		if (buffer == null || !isValidBufferLength(buffer, length)) {
			throw USBMCUTransportException.invalidBufferLength();
		}
		int ret = 0;
		long timeEscaped = 0;
		long startTime = System.currentTimeMillis();
		//android API是以包为单位对数据进行获取的，所以需要以包单位进行轮询操作
		while (true) {
			// Each attempt reads a whole 64-byte packet into bufRecv whatever length asks for; at
			// most length bytes of it reach the caller's buffer.
			ret = usbHandlerList.get(mCurIndex).read(bufRecv,
					bufRecv.length, milliseconds);
			if (ret > 0) {
				break;
			}
			// The elapsed time is checked only after an attempt, so at least one packet read
			// happens even with a zero timeout. Polling sleeps 1 ms between attempts.
			timeEscaped = Math.abs(System.currentTimeMillis() - startTime );
			if (timeEscaped >= milliseconds) {
				break;
			}
			try {
				Thread.sleep(1);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
		// Both the timeout code -1 and any other non-positive result return 0. Read never throws
		// for a failed transfer.
		if (ret == -1) {
			LogHelper.w("Read USB device " + index + " timout!");
			writeLogToFile("Read USB device " + index + " timout!");
			return 0;
		}
		if (ret <= 0) {
			LogHelper.e("Read USB device " + index + " failed!"
					+ "Android UsbDeviceConnection return ret is " + ret);
			writeLogToFile("Read USB device " + index + " failed!"
					+ "Android UsbDeviceConnection return ret is " + ret);
			return 0;
		}
		// For example, a 64-byte packet read with length 10 copies 10 bytes, and the remaining 54
		// are dropped.
		ret = Math.min(ret, length);
		System.arraycopy(bufRecv, 0, buffer, 0, ret);
		ToolUtils.outputHexString(buffer, 0, ret);
		writeLogToFile("read USB device " + index + " success!ret= "+ret);
		return ret;
	}

	public int read(byte[] buffer, int length, int milliseconds)
			throws USBMCUTransportException {
		return read(USBMCUHandler.getCurrentDeviceIndex(), buffer, length, milliseconds);
	}

	@Override
	public void write(int index, byte[] buffer, int length, int timeout)
			throws USBMCUTransportException {
		LogHelper.d("Start write USBMCU device " + index);
		if (0 >= usbHandlerList.size() || null == usbHandlerList.get(mCurIndex)) {
			throw USBMCUTransportException.operateInvalidUSBDevice();
		}
		if (!isValidBufferLength(buffer, length)) {
			throw USBMCUTransportException.invalidBufferLength();
		}
		ToolUtils.outputHexString(buffer, 0, length);
		// There is a single attempt with no retry. Zero bytes written counts as a failure and
		// throws.
		int ret = usbHandlerList.get(mCurIndex).write(buffer, length, timeout);
		if (ret <= 0) {
			writeLogToFile("Write USB device " + index + " failed!\n"
					+ "Android UsbDeviceConnection return ret is " + ret);
			LogHelper.e("Write USB device " + index + " failed!\n"
					+ "Android UsbDeviceConnection return ret is " + ret);
			throw USBMCUTransportException.writeUSBDeviceFailed(ret);

		}
		writeLogToFile("Write USB device " + index + " success!" + "ret= " + ret);
	}

	public void write(byte[] buffer, int length, int milliseconds)
			throws USBMCUTransportException {
		write(USBMCUHandler.getCurrentDeviceIndex(), buffer, length, milliseconds);
	}

	@Override
	public void close(int index) throws USBMCUTransportException {
		if (usbHandlerList.size() > 0) {
			try {
				// The handler is closed but stays in the list; free removes it afterwards.
				usbHandlerList.get(mCurIndex).close();
			} catch (IndexOutOfBoundsException e) {
				LogHelper.e("Invalid index to close! Your invalid index is "
						+ index);
				throw USBMCUTransportException.closeUSBTransportException(-9);
			}

		} else {
			LogHelper.w("No any working USB device, don't need to close");
			return;
		}
	}

	@Override
	public void free(int index) throws USBMCUTransportException {
		if (usbHandlerList.size() > 0) {
			try {
				// Removes the handler without closing it, so close should come first.
				usbHandlerList.remove(mCurIndex);
			} catch (IndexOutOfBoundsException e) {
				LogHelper.e("Invalid index to free! Your invalid index is "
						+ index);
				throw USBMCUTransportException.freeUSBDeviceFailed(-10);
			}

		} else {
			LogHelper.w("No any working USB device, don't need to free");
			return;
		}
	}

	@Override
	public void destroy() {
		if (usbHandlerList.size() > 0) {
			// Closes every non-null handler, then clears the list and resets the handler class's
			// static state.
			for (USBMCUHandler mUsbHandler : usbHandlerList) {
				if (mUsbHandler == null) {
					continue;
				} else {
					mUsbHandler.close();
				}
			}
			usbHandlerList.clear();
		}
		USBMCUHandler.reset();
		filterUSBDeviceList.clear();
		// After this, getConnectionService returns null, and init cannot filter devices until
		// parameters is set again.
		parameters = null;
		context = null;
		mZKUSBHOSTAPIService = null;
	}

	@Override
	public TransportType getType() {
		return TransportType.USBMCU;
	}

	@Override
	public boolean isConnectExcepted() {
		// Starts false and is never changed within this class.
		return mbConnectExcept;
	}

	@Override
	public Object getConnectionService() {
		return mZKUSBHOSTAPIService;
	}

	@Override
	public void setCtlRetryFlag(boolean retryFlag) {
		// Only control and controlEx read this flag; read has its own polling loop and write never
		// retries.
		mbCtlRetry = retryFlag;
	}

	// index 参数未使用，始终返回当前设备的序列号
	@Override
	public String getSerialNumber(int index) {
		if (usbHandlerList.size() > 0) {
			return usbHandlerList.get(mCurIndex).getStrSerialNumber();
		} else {
			return "";
		}
	}

	@Override
	public int getUSBProductID(){
		// Returns the filter value read by init, which every device in the filtered list also has.
		return mFilterProductID;
	}

	@Override
	public int getUSBVendorID() {
		return mFilterVendorID;
	}
}
