/*
 * Drives an identity-card and contactless IC-card reader through the transport held by
 * BiometricDevice, or through a handle returned by SDTAPIService, which mbUSBHostAPI and mbLibusb
 * choose. Each public command takes deviceLock, clears the shared send and reply objects, sets a
 * command byte and parameters, and runs one exchange. The exchange goes through controlDevice
 * (ID-card frames) or ic_controlDevice (IC-card frames), which pick a USB, HID or serial routine.
 * The reply status is then checked and its data copied into caller arrays or parsed into
 * IDCardInfo or IDPRPCardInfo. open must succeed before any command, and nothing may be called
 * after destroy.
 */
package com.quanetia.android.biometric.module.idcard;

import android.content.Context;

import com.quanetia.android.biometric.SDTAPIService;
import com.quanetia.android.biometric.core.device.BiometricDevice;
import com.quanetia.android.biometric.core.device.TransportType;
import com.quanetia.android.biometric.core.exception.BiometricTransportException;
import com.quanetia.android.biometric.core.utils.LogHelper;
import com.quanetia.android.biometric.core.utils.ToolUtils;
import com.quanetia.android.biometric.module.idcard.exception.IDCardReaderException;
import com.quanetia.android.biometric.module.idcard.meta.ICCardReaderRetData;
import com.quanetia.android.biometric.module.idcard.meta.ICCardReaderSendData;
import com.quanetia.android.biometric.module.idcard.meta.IDCardInfo;
import com.quanetia.android.biometric.module.idcard.meta.IDCardReaderRetData;
import com.quanetia.android.biometric.module.idcard.meta.IDCardReaderSendData;
import com.quanetia.android.biometric.module.idcard.meta.IDPRPCardInfo;

import java.util.Arrays;
import java.util.Formatter;
import java.util.Map;

/**
 * Every device command shares the three 4096-byte buffers and the four send and reply objects
 * below, so each public method holds deviceLock for its whole exchange. Two threads sharing one
 * instance therefore run one after the other and never interleave frames.
 */
public class IDCardReader extends BiometricDevice implements IDCardReaderInterface {
	/**
	 * VID and PID are used only when setUsedHostAPI turns the host API off; open then passes them
	 * straight to SDTAPIService.OpenDevice instead of reading them from the transport.
	 */
	private int VID = 0x400;
	private int PID = 0xc35a;
	/**
	 * Held by every public device method, so one instance runs one command at a time and the
	 * shared buffers and send and reply objects are never filled by two callers at once.
	 */
	protected Object deviceLock = new Object();
	private String version = "NIDReader 2.0.21\t20180820";
	/**
	 * Both cached results are cleared at the start of every readCard_Imp, so after a failed read
	 * the matching getter returns null rather than an earlier card.
	 */
	private IDCardInfo mIDCardInfo = null;
	private IDPRPCardInfo mPRPIDCardInfo = null;
	private int BaudRate = -1;//串口通信 比特率 若为-1 则表示不设置

	/**
	 * When true, open, reset, getStatus, getSAMID, findCard, selectCard, readCardManageNum and
	 * readCard_Imp use the SDTAPIService handle in mHandle instead of framing commands over the
	 * transport.
	 */
	private boolean mbLibusb = false;
	//here need to set this flag  if user want to use UsbHostAPI ,default is true just like device module,
	//you need to set this flag is false and use libusb here
	private boolean mbUSBHostAPI = true;
	/**
	 * Zero means no handle is open; the handle-path methods check it and throw error -20001
	 * instead of calling SDTAPIService with it.
	 */
	private long mHandle = 0;
	/**
	 * 64 * 64 = 4096 bytes; readCard_Imp passes 4096 as the reply capacity on the handle path, so
	 * that number must track this size.
	 */
	private byte[] mOutBuffer = new byte[64 * 64];
	private byte[] mInBuffer = new byte[64 * 64];//命令数据
	private byte[] mTempBuffer = new byte[64 * 64];
	/**
	 * Reused for every ID-card exchange; each command calls freeIDCardData before setting its
	 * command byte, so fields from an earlier command are not sent again.
	 */
	IDCardReaderSendData idCardReaderSendData = new IDCardReaderSendData();
	IDCardReaderRetData idCardReaderRetData = new IDCardReaderRetData();


	/**
	 * Same reuse rule for IC-card exchanges, reset by freeICCardData at the start of each IC
	 * command.
	 */
	ICCardReaderSendData icCardReaderSendData = new ICCardReaderSendData();
	ICCardReaderRetData icCardReaderRetData = new ICCardReaderRetData();


	/**
	 * Resets both ID-card frame objects; must run before setCmd and setPara, or the next frame
	 * carries fields left from the previous command.
	 */
	private void freeIDCardData() {
		idCardReaderSendData.free();
		idCardReaderRetData.free();
	}

	private void freeICCardData() {
		icCardReaderSendData.free();
		icCardReaderRetData.free();
	}

	/**
	 * Returns the object filled by the most recent read of type 1 or 3; this may be the caller's
	 * own instance passed to readCard, and it is null after a read that failed or found type 2.
	 */
	public IDCardInfo getLastIDCardInfo() {

		return mIDCardInfo;
	}

	/**
	 * Filled only when the most recent read returned card type 2; null otherwise.
	 */
	public IDPRPCardInfo getLastPRPIDCardInfo() {
		return mPRPIDCardInfo;
	}

	/**
	 * The transport and its type come from BiometricDevice through transportType and params; the
	 * buffers and frame objects are ready once the field initialisers run.
	 */
	public IDCardReader(Context context, TransportType transportType, Map<String, Object> params) {
		super(context, transportType, params);
	}

	/**
	 * Only changes which path later commands take; it does not open or close anything, so call it
	 * before open.
	 */
	public void setLibusbFlag(boolean blibUsb) {
		mbLibusb = blibUsb;
	}

	/**
	 * Turning the host API off also forces mbLibusb to true, because open then never opens the
	 * transport, and the commands must use the handle that open gets from vid and pid. Passing
	 * true leaves VID, PID and mbLibusb unchanged.
	 */
	public void setUsedHostAPI(boolean bUSBHostAPI, int vid, int pid) {
		mbUSBHostAPI = bUSBHostAPI;
		if (!mbUSBHostAPI) {
			VID = vid;
			PID = pid;
			mbLibusb = true;
		}
	}

	/***
	 * open specified idcard reader
	 *
	 * @param index the index of specified idcard reader
	 * @throws IDCardReaderException if any exception was occurred during open, this exception will be thrown
	 *                               Note:you can get internal error code via the getInternalErrorCode()
	 *                               of IDCardReaderException
	 */
	@Override
	public void open(int index) throws IDCardReaderException {
		// Opening under the lock keeps a command on another thread from using the transport or
		// mHandle while they are being set up.
		synchronized (deviceLock) {
			try {
				// With the host API on, the transport is always initialised and opened first; the
				// handle path then opens on top of that same USB connection.
				if (mbUSBHostAPI) {

					transportDevice.init();
					transportDevice.open(index);
					// A handle is opened only for a plain USB transport; with HID or serial
					// transports the flag has no effect here, although the command methods still
					// test mbLibusb.
					if ((true == mbLibusb) && (transportDevice.getType() == TransportType.USB)) {
						int vid[] = new int[1];
						int pid[] = new int[1];
						int fd[] = new int[1];
						int in[] = new int[1];
						int out[] = new int[1];
						// Single-element arrays act as out parameters: after the call vid[0],
						// pid[0], fd[0], in[0] and out[0] hold the values of the already-open
						// connection, which OpenDevice then reuses.
						transportDevice.getUsbConnectionConfig(index, vid, pid, fd, in, out);
						mHandle = SDTAPIService.OpenDevice(vid[0], pid[0], fd[0], in[0], out[0]);
						// OpenDevice reports failure with a zero handle, not an exception, so it
						// is turned into open error -30001 here; the transport stays open and
						// close must still be called.
						if (0 == mHandle) {
							LogHelper.e("Open idcardreader failed, because libusb open failed");
							throw IDCardReaderException.openIDCardReaderFailed(-30001);
						}
					} else {  //判断是否重置波特率
						// Runs only after SetBaudRate set a positive rate; with the default -1 the
						// port keeps its current configuration.
						if (BaudRate != -1) {
							transportDevice.SetConfigUsb(0, BaudRate);

							//串口重置后，读取之前缓存的数据
							byte[] cache = new byte[8192];
							// Drains up to 4096 bytes, or whatever arrives within 1000 ms, so that
							// a later reply is not prefixed by bytes the device sent before this
							// open.
							transportDevice.read(index, cache, 4096, 1000);
						}
					}
				} else {
					// With the host API off, fd -1 and zero endpoints are passed, so OpenDevice
					// gets only the stored VID and PID (by default 0x400 and 0xc35a).
					mHandle = SDTAPIService.OpenDevice(VID, PID, -1, 0, 0);
					if (0 == mHandle) {
						LogHelper.e("Open idcardreader failed, because libusb open failed");
						throw IDCardReaderException.openIDCardReaderFailed(-30001);
					}
				}
			} catch (BiometricTransportException e) {
				LogHelper.e("Open idcardreader " + index + " failed!" + "Reason: " + e.getMessage()
						+ "Internal error code: " + e.getErrorCode());
				// Transport failures keep their internal error code inside the open error, so
				// callers can still read it through getInternalErrorCode.
				throw IDCardReaderException.openIDCardReaderFailed(e.getErrorCode());
			}
		}

	}

	/***
	 * close specified idcard reader
	 *
	 * @param index the index of specified idcard reader NOTE: must consistent with open()
	 * @throws IDCardReaderException if any exception was occurred during close, this exception will be thrown
	 *                               Note:you can get internal error code via the getInternalErrorCode()
	 *                               of IDCardReaderException
	 */
	@Override
	public void close(int index) throws IDCardReaderException {
		synchronized (deviceLock) {
			try {
				// The handle is closed only when the handle path is on and a handle exists;
				// closing twice is harmless because mHandle is cleared below.
				if ((true == mbLibusb) && (0 != mHandle)) {
					SDTAPIService.CloseDevice(mHandle);
				}
				// Cleared on every close, so handle-path commands after close throw -20001 instead
				// of using a stale handle.
				mHandle = 0;

				// Mirrors open: with the host API off the transport was never opened, so it is not
				// closed or freed here.
				if (mbUSBHostAPI) {
					transportDevice.close(index);
					transportDevice.free(index);
				}
			} catch (BiometricTransportException e) {
				LogHelper.e("Close idcardreader " + index + " failed!" + "Reason: " + e.getMessage()
						+ "Internal error code: " + e.getErrorCode());
				throw IDCardReaderException.closeIDCardReaderFailed(e.getErrorCode());
			}
		}

	}

	/**
	 * 控制IDCardReader设备及获取数据
	 * @param index 模块/设备的索引号，该索引号由open方法指定与对应<br/>
	 * @param idCardReaderSendData 要发送的数据<br/>
	 * @param idCardReaderRetData 接收到的数据<br/>
	 * @param timeout<br/>
	 */
	private void controlDevice(int index, IDCardReaderSendData idCardReaderSendData,
	                           IDCardReaderRetData idCardReaderRetData, int timeout) throws IDCardReaderException {


		// A serial or HID exchange that fails or times out is thrown as a timeout (-20012).
		boolean res = true;
		// The USB routine throws its own detailed error codes and leaves res true; only the HID
		// and serial routines report failure through res.
		if (transportDevice.getType() == TransportType.USB) {
			controlDevice_usb(index, idCardReaderSendData, idCardReaderRetData, timeout);
		} else if (transportDevice.getType() == TransportType.USBHID) {
			res = controlDevice_HID(index, idCardReaderSendData, idCardReaderRetData, timeout);
		} else {
			res = controlDevice_serial(index, idCardReaderSendData, idCardReaderRetData, timeout);
		}
		// For HID and serial every failure, whether packing, sending, timing out or unpacking,
		// ends up as the same code -20012.
		if (!res) {
			throw IDCardReaderException.controlIDCardDeviceFailed(-20012);
		}
	}


	private void ic_controlDevice(int index, ICCardReaderSendData idCardReaderSendData,
	                              ICCardReaderRetData idCardReaderRetData, int timeout) throws IDCardReaderException {


		// Any transport that is not plain USB, HID included, uses the serial-style length-prefixed
		// read loop for IC-card frames.
		if (transportDevice.getType() == TransportType.USB) {
			ic_controlDevice_usb(index, idCardReaderSendData, idCardReaderRetData, timeout);
		} else if (!ic_controlDevice_serial(index, idCardReaderSendData, idCardReaderRetData, timeout)) {
			throw IDCardReaderException.controlIDCardDeviceFailed(-20012);
		}
	}

	/**
	 * 控制IDCardReader USB设备及获取数据
	 * @param index 模块/设备的索引号，该索引号由open方法指定与对应<br/>
	 * @param idCardReaderSendData 要发送的数据<br/>
	 * @param idCardReaderRetData 接收到的数据<br/>
	 * @param timeout<br/>
	 */
	private void controlDevice_usb(int index, IDCardReaderSendData idCardReaderSendData,
	                               IDCardReaderRetData idCardReaderRetData, int timeout) throws IDCardReaderException {

		// Both buffers are zeroed so that bytes from a longer earlier reply cannot sit past the
		// end of this one when unPacket parses mOutBuffer.
		Arrays.fill(mTempBuffer, (byte) 0);
		Arrays.fill(mOutBuffer, (byte) 0);

		try {
			// A 5 ms read empties anything still pending on the port; its failures are ignored
			// because an empty port is the normal case.
			transportDevice.read(index, mTempBuffer, mTempBuffer.length, 5);
		} catch (BiometricTransportException e) {
			e.printStackTrace();
		}

		try {
			// The length is read before packing; packet must write exactly getPacketLen bytes into
			// mInBuffer, since only that many are sent.
			int length = idCardReaderSendData.getPacketLen();
			if (!idCardReaderSendData.packet(mInBuffer)) {
				LogHelper.e("controlDevice faile! Reason: invalid data");
				throw IDCardReaderException.controlIDCardDeviceFailed(-20004);
			}

			transportDevice.write(index, mInBuffer, length, timeout);
			int len = transportDevice.read(index, mOutBuffer, mOutBuffer.length, timeout);
			// A read of zero bytes within the timeout is reported as -20012; a transport exception
			// instead goes to the catch below and keeps its own code.
			if (len == 0) {
				LogHelper.e("controlDevice faile! Reason: read timeout");
				throw IDCardReaderException.controlIDCardDeviceFailed(-20012);
			}

			ToolUtils.outputHexString(mOutBuffer);
			if (!idCardReaderRetData.unPacket(mOutBuffer)) {
				LogHelper.e("controlDevice faile! Reason: unpacket fail");
				throw IDCardReaderException.controlIDCardDeviceFailed(-20004);
			}

			// The reply is rejected with -20005 when the checksum computed over the unpacked data
			// differs from the one carried in the frame, even if unpacking worked.
			if (idCardReaderRetData.calcCheckSum() != idCardReaderRetData.getChecksum()) {
				LogHelper.e("controlDevice faile! Reason: wrong checksum");
				throw IDCardReaderException.controlIDCardDeviceFailed(-20005);
			}
		} catch (BiometricTransportException e) {
			LogHelper.e("controlDevice " + index + " failed!" + "Reason: " + e.getMessage()
					+ "Internal error code: " + e.getErrorCode());
			throw IDCardReaderException.controlIDCardDeviceFailed(e.getErrorCode());
		}

	}

	private void ic_controlDevice_usb(int index, ICCardReaderSendData idCardReaderSendData,
	                                  ICCardReaderRetData idCardReaderRetData, int timeout) throws IDCardReaderException {

		// Same drain-send-read-unpack-checksum order as controlDevice_usb, but with the IC-card
		// frame methods Packet, UnPacket and its checksum.
		Arrays.fill(mTempBuffer, (byte) 0);
		Arrays.fill(mOutBuffer, (byte) 0);

		try {
			transportDevice.read(index, mTempBuffer, mTempBuffer.length, 5);
		} catch (BiometricTransportException e) {
			e.printStackTrace();
		}

		try {
			int length = idCardReaderSendData.getPacketLen();
			if (!idCardReaderSendData.Packet(mInBuffer)) {
				LogHelper.e("controlDevice faile! Reason: invalid data");
				throw IDCardReaderException.controlIDCardDeviceFailed(-20004);
			}

			transportDevice.write(index, mInBuffer, length, timeout);
			int len = transportDevice.read(index, mOutBuffer, mOutBuffer.length, timeout);
			if (len == 0) {
				LogHelper.e("controlDevice faile! Reason: read timeout");
				throw IDCardReaderException.controlIDCardDeviceFailed(-20012);
			}

			ToolUtils.outputHexString(mOutBuffer);

			if (!idCardReaderRetData.UnPacket(mOutBuffer)) {
				LogHelper.e("controlDevice faile! Reason: unpacket fail");
				throw IDCardReaderException.controlIDCardDeviceFailed(-20004);
			}

			if (idCardReaderRetData.calcCheckSum() != idCardReaderRetData.getChecksum()) {
				LogHelper.e("controlDevice faile! Reason: wrong checksum");
				throw IDCardReaderException.controlIDCardDeviceFailed(-20005);
			}
		} catch (BiometricTransportException e) {
			LogHelper.e("controlDevice " + index + " failed!" + "Reason: " + e.getMessage()
					+ "Internal error code: " + e.getErrorCode());
			throw IDCardReaderException.controlIDCardDeviceFailed(e.getErrorCode());
		}

	}

	/**
	 * Drains pending input for up to 10 ms before a serial or HID send; read errors are ignored
	 * because there may be nothing to read.
	 */
	private void resetPort(int index) {
		try {
			transportDevice.read(index, mTempBuffer, mTempBuffer.length, 10);
		} catch (BiometricTransportException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Any transport error on write becomes false; the serial and HID routines then give up without
	 * reading.
	 */
	private boolean sendBuffer(int index, byte[] buffer, int length, int timeout) {
		try {
			transportDevice.write(index, buffer, length, timeout);
		} catch (BiometricTransportException e) {
			e.printStackTrace();
			return false;
		}
		return true;
	}

	/**
	 * Read errors are turned into a size of 0, so the read loops treat a failing port like a
	 * silent one and keep polling until their timeout.
	 */
	private int readBuffer(int index, byte[] buffer, int length, int timeout) {
		int size = 0;
		try {
			size = transportDevice.read(index, buffer, length, timeout);
		} catch (BiometricTransportException e) {
			e.printStackTrace();
		}
		return size;
	}

	private boolean controlDevice_serial(int index, IDCardReaderSendData idCardReaderSendData,
	                                     IDCardReaderRetData idCardReaderRetData, int timeout) {
		// The length must be taken from the send object before packing, and packing failure means
		// invalid fields, so nothing is sent.
		int length = idCardReaderSendData.getPacketLen();
		if (!idCardReaderSendData.packet(mInBuffer))
			return false;

		resetPort(index);

		// The write always uses 500 ms; the caller's timeout bounds only the reply wait below.
		if (!sendBuffer(index, mInBuffer, length, 500))
			return false;

		long tickStart = System.currentTimeMillis();
		int totalsize = 11; //最大取11， 等收到数据后重新计算整个数据的长度

		int readSize = 0;
		int realLen = 0;
		// The first read asks for up to a whole buffer; once the frame length is known, rlen
		// shrinks to just the bytes still missing.
		int rlen = mTempBuffer.length;
		// Each pass reads for at most 200 ms, so with timeout 2000 the loop makes about ten
		// attempts before giving up on a silent device.
		while (System.currentTimeMillis() - tickStart < timeout) {
			int len = readBuffer(index, mTempBuffer, rlen, 200);
			if (len > 0) {
				// Refuses any chunk that would run past the 4096-byte mOutBuffer; for example,
				// with readSize 4000 a 100-byte read fails the exchange instead of overflowing.
				if (len > mTempBuffer.length || len > mOutBuffer.length - readSize) {
					return false;
				}
				System.arraycopy(mTempBuffer, 0, mOutBuffer, readSize, len);
				readSize += len;
			}

			// The header is parsed once, as soon as 11 bytes are in; for example, a first read of
			// 64 bytes and a parsed length of 1300 set totalsize to 1300.
			if ((realLen == 0) && (readSize >= totalsize)) {
				realLen = idCardReaderRetData.preGetDataLen(mOutBuffer);
				// A parsed length larger than either buffer can never be received, so the exchange
				// fails at once rather than waiting out the timeout.
				if (realLen > mOutBuffer.length || realLen > mTempBuffer.length) {
					return false;
				}
				totalsize = realLen;
			}

			// Continuing the example, rlen becomes 1300 - 64 = 1236, so later reads do not consume
			// bytes past this frame.
			if ((len > 0) && (realLen > 0)) {
				rlen = totalsize - readSize;
			}

			// Stops as soon as the frame is complete; if time runs out first, readSize stays below
			// totalsize and the method returns false.
			if (readSize >= totalsize) {
				break;
			}
		}

		// unPacket runs only on a frame that is complete, so a partial reply is never parsed.
		if (readSize >= totalsize && idCardReaderRetData.unPacket(mOutBuffer)) {
			return true;
		}

		return false;
	}

	private boolean controlDevice_HID(int index, IDCardReaderSendData idCardReaderSendData,
	                                  IDCardReaderRetData idCardReaderRetData, int timeout) {
		// HID frames use their own length, packing, header parsing and unpacking methods;
		// otherwise the flow matches controlDevice_serial.
		int length = idCardReaderSendData.getHIDPacketLen();
		if (!idCardReaderSendData.packetHID(mInBuffer))
			return false;

		resetPort(index);

		if (!sendBuffer(index, mInBuffer, length, 500))
			return false;

		long tickStart = System.currentTimeMillis();
		// The HID header is parsed after 6 bytes instead of 11; after that, the growth of
		// totalsize and the narrowing of rlen work as in the serial loop.
		int totalsize = 6; //最大取6， 等收到数据后重新计算整个数据的长度

		int readSize = 0;
		int realLen = 0;
		int rlen = mTempBuffer.length;
		while (System.currentTimeMillis() - tickStart < timeout) {
			int len = readBuffer(index, mTempBuffer, rlen, 200);
			if (len > 0) {
				if (len > mTempBuffer.length || len > mOutBuffer.length - readSize) {
					return false;
				}
				System.arraycopy(mTempBuffer, 0, mOutBuffer, readSize, len);
				readSize += len;
			}

			if ((realLen == 0) && (readSize >= totalsize)) {
				// Called once at most, when realLen is still 0; a parsed length of 0 leaves
				// realLen 0, so the parse is retried on the next pass.
				realLen = idCardReaderRetData.preGetHIDDataLen(mOutBuffer);
				if (realLen > mOutBuffer.length || realLen > mTempBuffer.length) {
					return false;
				}
				totalsize = realLen;
			}

			if ((len > 0) && (realLen > 0)) {
				rlen = totalsize - readSize;
			}

			if (readSize >= totalsize) {
				break;
			}
		}

		if (readSize >= totalsize && idCardReaderRetData.unPacketHID(mOutBuffer)) {
			return true;
		}

		return false;
	}

	private boolean ic_controlDevice_serial(int index, ICCardReaderSendData idCardReaderSendData,
	                                        ICCardReaderRetData idCardReaderRetData, int timeout) {
		// IC-card frames over serial or HID: the header is parsed after 6 bytes with PreGetLen,
		// and the frame is decoded with UnPacket once totalsize bytes have arrived.
		int length = idCardReaderSendData.getPacketLen();
		if (!idCardReaderSendData.Packet(mInBuffer))
			return false;

		resetPort(index);

		if (!sendBuffer(index, mInBuffer, length, 500))
			return false;

		long tickstart = System.currentTimeMillis();
		int totalsize = 6; //最大取6， 等收到数据后重新计算整个数据的长度

		int ReadSize = 0;
		int RealLen = 0;
		int rlen = mTempBuffer.length;
		while (System.currentTimeMillis() - tickstart < timeout) {

			int len = readBuffer(index, mTempBuffer, rlen, 200);
			if (len > 0) {
				if (len > mTempBuffer.length || len > mOutBuffer.length - ReadSize) {
					return false;
				}
				System.arraycopy(mTempBuffer, 0, mOutBuffer, ReadSize, len);
				ReadSize += len;
			}

			if ((RealLen == 0) && (ReadSize >= totalsize)) {
				// As in the other loops, a length beyond 4096 bytes fails the exchange
				// immediately.
				RealLen = idCardReaderRetData.PreGetLen(mOutBuffer);
				if (RealLen > mOutBuffer.length || RealLen > mTempBuffer.length) {
					return false;
				}
				totalsize = RealLen;
			}

			if ((len > 0) && (RealLen > 0)) {
				rlen = totalsize - ReadSize;
			}

			if (ReadSize >= totalsize)
				break;
		}

		if (ReadSize >= totalsize && idCardReaderRetData.UnPacket(mOutBuffer))
			return true;

		return false;
	}

	/**
	 * reset idcard reader controller
	 *
	 * @param index the index of specified idcard reader NOTE: must consistent with open()
	 * @return true if reset successful, otherwise return false
	 * @throws IDCardReaderException if any exception was occurred during reset, this exception will be thrown
	 *                               Note:you can get internal error code via the getInternalErrorCode()
	 *                               of IDCardReaderException
	 */
	@Override
	public boolean reset(int index) throws IDCardReaderException {
		synchronized (deviceLock) {
			boolean ret = false;
			// On the handle path the reset comes from SDTAPIService and no frame is built; on the
			// transport path command 0x10 with parameter 0xff is sent.
			if (mbLibusb) {
				if (0 != mHandle) {
					int nRet = SDTAPIService.Reset(mHandle);
					// Only the low byte of the result is compared with 0x90, the status this code
					// treats as success; any other value is an error.
					if ((byte) nRet != (byte) 0x90) {
						// The low byte is sign-extended before the subtraction; for example, a
						// status of 0x41 gives -21065 and a status of 0x80, which is -128 as a
						// byte, gives -20872.
						throw IDCardReaderException.resetIDCardDeviceFailed(-21000 - (byte) nRet);
					} else {
						ret = true;
					}

				} else {
					throw IDCardReaderException.resetIDCardDeviceFailed(-20001);
				}
			} else {
				ret = false;
				try {
					freeIDCardData();
					idCardReaderSendData.setCmd((byte) 0x10);
					idCardReaderSendData.setPara((byte) 0xff);
					// Every ID-card command here allows 2000 ms for the reply; on HID and serial
					// that bounds the read loop, on USB it bounds the write and the read.
					this.controlDevice(index, idCardReaderSendData, idCardReaderRetData, 2000);
					byte nSw3 = idCardReaderRetData.getSw3();
					if (nSw3 != (byte) 0x90) {
						throw IDCardReaderException.resetIDCardDeviceFailed(-21000 - nSw3);
					} else {
						ret = true;
					}
				} catch (IDCardReaderException e) {
					LogHelper.e("sdtapiReset " + index + " failed!" + "Reason: " + e.getMessage()
							+ "Error code: " + e.getErrorCode() + "Internal error code: " + e.getInternalErrorCode());
					// The reset failure thrown just above is also caught here and rewrapped, so
					// callers always get a reset error carrying the code of the innermost failure.
					throw IDCardReaderException.resetIDCardDeviceFailed(e.getErrorCode());
				}
			}
			return ret;
		}
	}

	/**
	 * @return true if get status successful, otherwise return false
	 * @throws IDCardReaderException if any exception was occurred during get status, this exception will be thrown
	 *                               Note:you can get internal error code via the getInternalErrorCode()
	 *                               of IDCardReaderException
	 */
	@Override
	public boolean getStatus(int index) throws IDCardReaderException {
		synchronized (deviceLock) {
			boolean ret = false;
			// Same structure as reset with command 0x11; success again requires status 0x90.
			if (mbLibusb) {
				if (0 != mHandle) {
					int nRet = SDTAPIService.Status(mHandle);
					if ((byte) nRet != (byte) 0x90) {
						throw IDCardReaderException.getstatusIDCardDeviceFailed(-21000 - (byte) nRet);
					} else {
						ret = true;
					}

				} else {
					throw IDCardReaderException.getstatusIDCardDeviceFailed(-20001);
				}
			} else {
				ret = false;
				try {
					freeIDCardData();
					idCardReaderSendData.setCmd((byte) 0x11);
					idCardReaderSendData.setPara((byte) 0xff);
					this.controlDevice(index, idCardReaderSendData, idCardReaderRetData, 2000);
					byte nSw3 = idCardReaderRetData.getSw3();
					if (nSw3 != (byte) 0x90) {
						throw IDCardReaderException.getstatusIDCardDeviceFailed(-21000 - nSw3);
					} else {
						ret = true;
					}
				} catch (IDCardReaderException e) {
					LogHelper.e("sdtapiStatus " + index + " failed!" + "Reason: " + e.getMessage()
							+ "Error code: " + e.getErrorCode() + "Internal error code: " + e.getInternalErrorCode());
					throw IDCardReaderException.getstatusIDCardDeviceFailed(e.getErrorCode());
				}
			}
			return ret;
		}
	}

	/**
	 * Returns the raw data of the 0x12 reply without formatting it; errors from controlDevice are
	 * not caught here, so they reach the caller as control errors.
	 */
	public byte[] getSAMIDBuffer(int index) throws IDCardReaderException {
		byte[] bufRet = null;
		synchronized (deviceLock) {
			// The handle path has no raw form of this reply, so it returns null rather than
			// throwing.
			if (mbLibusb) {
				return null;
			} else {
				freeIDCardData();
				idCardReaderSendData.setCmd((byte) 0x12);
				idCardReaderSendData.setPara((byte) 0xff);
				this.controlDevice(index, idCardReaderSendData, idCardReaderRetData, 2000);
				byte nSw3 = idCardReaderRetData.getSw3();

				if (nSw3 != (byte) 0x90) {
					throw IDCardReaderException.getstatusIDCardDeviceFailed(-21000 - nSw3);
				}
				// A reply with no data leaves bufRet null, so callers must handle null both on the
				// handle path and for an empty reply.
				int len = idCardReaderRetData.getDataLen();
				if (len > 0) {
					bufRet = new byte[len];
					idCardReaderRetData.getData(bufRet);
				}
			}
		}
		return bufRet;
	}

	/**
	 * 获取SAM id
	 *
	 * @param index 模块/设备的索引号，该索引号由open方法指定与对应<br/>
	 * @return SAM id 字符串
	 */
	@Override
	public String getSAMID(int index) throws IDCardReaderException {
		synchronized (deviceLock) {
			if (mbLibusb) {
				if (0 != mHandle) {
					// On the handle path SDTAPIService fills the 256-byte buffer, and retSize,
					// which goes in as the capacity 256, comes back as the number of bytes
					// written.
					byte[] bufSAMID = new byte[256];
					int[] retSize = new int[1];
					retSize[0] = 256;
					// Unlike the other handle-path checks, the full int result is subtracted from
					// -21000 here, not its low byte.
					int ret = SDTAPIService.GetSAMIDStr(mHandle, bufSAMID, retSize);
					if ((byte) ret != (byte) 0x90) {
						throw IDCardReaderException.getstatusIDCardDeviceFailed(-21000 - ret);
					} else {
						// The bytes are decoded with the platform default charset.
						return new String(bufSAMID, 0, retSize[0]);
					}

				} else {
					throw IDCardReaderException.getstatusIDCardDeviceFailed(-20001);
				}
			} else {
				String samID = "";
				try {
					freeIDCardData();
					idCardReaderSendData.setCmd((byte) 0x12);
					idCardReaderSendData.setPara((byte) 0xff);
					this.controlDevice(index, idCardReaderSendData, idCardReaderRetData, 2000);
					byte nSw3 = idCardReaderRetData.getSw3();

					if (nSw3 != (byte) 0x90) {
						throw IDCardReaderException.getstatusIDCardDeviceFailed(-21000 - nSw3);
					} else {
						// Indexes 0 to 15 below assume at least 16 data bytes; a shorter reply
						// throws ArrayIndexOutOfBoundsException, which the catch here does not
						// handle.
						int length = idCardReaderRetData.getDataLen();
						byte[] bufSamid = new byte[length];
						idCardReaderRetData.getData(bufSamid);
						Formatter fmt = new Formatter();
						int date = 0;
						// little-endian 32-bit values at offsets 4, 8 and 12
						date = (bufSamid[4] & 0xff);
						date += (bufSamid[5] << 8 & 0xff00);
						date += (bufSamid[6] << 16 & 0xff0000);
						date += (bufSamid[7] << 24 & 0xff000000);
						int unknow1 = bufSamid[8] & 0xff;
						unknow1 += (bufSamid[9] << 8 & 0xff00);
						unknow1 += (bufSamid[10] << 16 & 0xff0000);
						unknow1 += (bufSamid[11] << 24 & 0xff000000);
						int unknow2 = bufSamid[12] & 0xff;
						unknow2 += (bufSamid[13] << 8 & 0xff00);
						unknow2 += (bufSamid[14] << 16 & 0xff0000);
						unknow2 += (bufSamid[15] << 24 & 0xff000000);
						// The first four bytes are printed in the order 1, 0, 3, 2, each as a
						// signed decimal, followed by the three 32-bit values with a literal 000
						// between the second and third fields. For example, bytes 4 to 7 of 01 02
						// 00 00 give 513.
						fmt.format("%d%d%d%d%d000%d%d", bufSamid[1], bufSamid[0], bufSamid[3], bufSamid[2], date, unknow1, unknow2);
						samID = fmt.toString();

					}
				} catch (IDCardReaderException e) {
					LogHelper.e("sdtapiSAMID " + index + " failed!" + "Reason: " + e.getMessage()
							+ "Error code: " + e.getErrorCode() + "Internal error code: " + e.getInternalErrorCode());
					throw IDCardReaderException.getstatusIDCardDeviceFailed(e.getErrorCode());
				}
				return samID;
			}
		}
	}

	/**
	 * find idcard
	 *
	 * @return true if find successful, otherwise return false
	 * @throws IDCardReaderException if any exception was occurred during find card, this exception will be thrown
	 *                               Note:you can get internal error code via the getInternalErrorCode()
	 *                               of IDCardReaderException
	 */
	@Override
	public boolean findCard(int index) throws IDCardReaderException {
		synchronized (deviceLock) {
			boolean ret = false;
			if (mbLibusb) {
				if (0 != mHandle) {
					byte[] buf = new byte[32];
					int nRet = SDTAPIService.FindIDCard(mHandle, buf);
					// Finding a card succeeds on status 0x9f, not 0x90; any other low byte is
					// thrown as a find error.
					if ((byte) nRet != (byte) 0x9f) {
						throw IDCardReaderException.findCardIDCardDeviceFailed(-21000 - nRet);
					} else {
						ret = true;
					}

				} else {
					throw IDCardReaderException.findCardIDCardDeviceFailed(-20001);
				}
			} else {
				ret = false;
				try {
					freeIDCardData();
					idCardReaderSendData.setCmd((byte) 0x20);
					idCardReaderSendData.setPara((byte) 0x01);
					this.controlDevice(index, idCardReaderSendData, idCardReaderRetData, 2000);
					byte nSw3 = idCardReaderRetData.getSw3();
					// The transport path uses the same 0x9f success rule, with command 0x20 and
					// parameter 0x01; selectCard uses parameter 0x02 and expects 0x90.
					if (nSw3 != (byte) 0x9f) {
						throw IDCardReaderException.findCardIDCardDeviceFailed(-21000 - nSw3);
					} else {
						ret = true;
					}
				} catch (IDCardReaderException e) {
					LogHelper.e("sdtapiFind " + index + " failed!" + "Reason: " + e.getMessage()
							+ "Error code: " + e.getErrorCode() + "Internal error code: " + e.getInternalErrorCode());
					throw IDCardReaderException.findCardIDCardDeviceFailed(e.getErrorCode());
				}
			}
			return ret;
		}
	}

	/***
	 * select idcard, if select successful, you can read idcard
	 *
	 * @return true if select successful, otherwise return false
	 * @throws IDCardReaderException if any exception was occurred during select card, this exception will be thrown
	 *                               Note:you can get internal error code via the getInternalErrorCode()
	 *                               of IDCardReaderException
	 */
	@Override
	public boolean selectCard(int index) throws IDCardReaderException {
		synchronized (deviceLock) {
			boolean ret = false;
			if (mbLibusb) {
				if (0 != mHandle) {
					byte[] buf = new byte[32];
					int nRet = SDTAPIService.SelectIDCard(mHandle, buf);
					if ((byte) nRet != (byte) 0x90) {
						throw IDCardReaderException.selectCardIDCardDeviceFailed(-21000 - nRet);
					} else {
						ret = true;
					}

				} else {
					throw IDCardReaderException.selectCardIDCardDeviceFailed(-20001);
				}
			} else {
				ret = false;
				try {
					freeIDCardData();
					idCardReaderSendData.setCmd((byte) 0x20);
					idCardReaderSendData.setPara((byte) 0x02);
					this.controlDevice(index, idCardReaderSendData, idCardReaderRetData, 2000);
					byte nSw3 = idCardReaderRetData.getSw3();
					if (nSw3 != (byte) 0x90) {
						throw IDCardReaderException.selectCardIDCardDeviceFailed(-21000 - nSw3);
					} else {
						ret = true;
					}
				} catch (IDCardReaderException e) {
					LogHelper.e("sdtapiSelect " + index + " failed!" + "Reason: " + e.getMessage()
							+ "Error code: " + e.getErrorCode() + "Internal error code: " + e.getInternalErrorCode());
					throw IDCardReaderException.selectCardIDCardDeviceFailed(e.getErrorCode());
				}
			}
			return ret;
		}
	}
	/***
	 * Read Card IC SerialNumber and card SerialNumber
	 *
	 * @return true if read successful, otherwise return false
	 * @throws IDCardReaderException if reading the serial numbers failed
	 * @param ICSerialNumber   8 bytes IC SerialNumber
	 * @param cardSerialNum    16 bytes card SerialNumber
	 */
	public boolean readCardManageNum(int index,byte[] ICSerialNumber,byte[] cardSerialNum) throws  IDCardReaderException{
		synchronized (deviceLock) {
			// Bad arguments return false without touching the device: both arrays are required and
			// must hold at least 8 and 16 bytes.
			if(	(null == ICSerialNumber)|| (null == cardSerialNum)||(ICSerialNumber.length < 8) ||(cardSerialNum.length < 16))
			{
				return false;
			}
			boolean ret = false;
			if (mbLibusb) {
				if (0 != mHandle) {
					// 24 bytes hold both numbers: bytes 0 to 7 are the IC serial number and bytes
					// 8 to 23 are the card serial number.
					byte[] buf = new byte[24];
					int nRet = SDTAPIService.ReadCardManage(mHandle, buf);
					if ((byte) nRet != (byte) 0x90) {
						throw IDCardReaderException.selectCardIDCardDeviceFailed(-21000 - nRet);
					} else {
						ret = true;
						System.arraycopy(buf, 0, ICSerialNumber, 0, 8);
						// Only the first 8 and 16 bytes of the caller arrays are written; longer
						// arrays keep their remaining contents.
						System.arraycopy(buf, 8, cardSerialNum, 0, 16);

					}

				} else {
					throw IDCardReaderException.ReadCardManageFaile(-20001);
				}
			} else {
				ret = false;
				try {
					freeIDCardData();
					idCardReaderSendData.setCmd((byte) 0x30);
					idCardReaderSendData.setPara((byte) 0x05);
					this.controlDevice(index, idCardReaderSendData, idCardReaderRetData, 2000);
					byte nSw3 = idCardReaderRetData.getSw3();
					if (nSw3 != (byte) 0x90) {
						throw IDCardReaderException.selectCardIDCardDeviceFailed(-21000 - nSw3);
					} else {
						// The reply data is read into a fixed 24-byte buffer and split at byte 8,
						// just as on the handle path.
						byte[] buf = new byte[24];
						idCardReaderRetData.getData(buf);
						System.arraycopy(buf, 0, ICSerialNumber, 0, 8);
						System.arraycopy(buf, 8, cardSerialNum, 0, 16);
						ret = true;
					}
				} catch (IDCardReaderException e) {
					LogHelper.e("sdtapiSelect " + index + " failed!" + "Reason: " + e.getMessage()
							+ "Error code: " + e.getErrorCode() + "Internal error code: " + e.getInternalErrorCode());
					throw IDCardReaderException.ReadCardManageFaile(e.getErrorCode());
				}
			}
			return ret;
		}
	}

	private int readCard_Imp(int index, int action, IDCardInfo idCardInfo) {
		// Clears both cached results first, so that after any failure both getters return null and
		// no earlier card is reported.
		mIDCardInfo = null;
		mPRPIDCardInfo = null;
		int ret = 0;
		try {
			if (mbLibusb) {
				if (0 != mHandle) {
					int[] size = new int[1];
					// The capacity passed in is the 4096-byte size of mOutBuffer; on return
					// size[0] holds the length of the card data written.
					size[0] = 4096;
					// Action 0 reads the basic data and action 1 reads it together with
					// fingerprint data; any other value throws -20011, which the catch at the end
					// turns into a result of 0.
					if (action == 0) {
						ret = SDTAPIService.ReadBaseMsgBuffer(mHandle, mOutBuffer, size);
					} else if (action == 1) {
						ret = SDTAPIService.ReadBaseFPMsgBuffer(mHandle, mOutBuffer, size);
					} else {
						throw IDCardReaderException.readCardIDCardDeviceFailed(-20011);
					}

					if ((byte) ret != (byte) 0x90) {
						throw IDCardReaderException.readCardIDCardDeviceFailed(-21000 - ret);
					} else {
						if (action == 0) {
							// CheckType picks the parser: 2 fills a new IDPRPCardInfo, 1 or 3
							// fills an IDCardInfo, and anything else gives 0 with no cache set.
							int licType = IDPRPCardInfo.CheckType(mOutBuffer, size[0]);
							if (licType == 2) {
								mPRPIDCardInfo = new IDPRPCardInfo();
								mPRPIDCardInfo.unPacket(mOutBuffer, size[0]);
								ret = licType;
							} else if (licType == 1 || licType == 3) {
								// The caller's IDCardInfo is filled in place when one is given, so
								// after a successful read getLastIDCardInfo returns that same
								// object.
								if (null != idCardInfo) {
									mIDCardInfo = idCardInfo;
								} else {
									mIDCardInfo = new IDCardInfo();
								}
								mIDCardInfo.setCardType(licType);
								mIDCardInfo.unPacket(mOutBuffer, size[0]);
								ret = licType;
							} else {
								ret = 0;
							}
						} else if (action == 1) {
							// Action 1 uses the extended checks and parsers, CheckTypeEx and
							// unPacketExt, because this reply also carries fingerprint data.
							int licType = IDPRPCardInfo.CheckTypeEx(mOutBuffer, size[0]);
							if (licType == 2) {
								mPRPIDCardInfo = new IDPRPCardInfo();
								mPRPIDCardInfo.unPacketExt(mOutBuffer, size[0]);
								ret = licType;
							} else if (licType == 1 || licType == 3) {
								if (null != idCardInfo) {
									mIDCardInfo = idCardInfo;
								} else {
									mIDCardInfo = new IDCardInfo();
								}
								mIDCardInfo.setCardType(licType);
								mIDCardInfo.unPacketExt(mOutBuffer, size[0]);
								ret = licType;
							} else {
								ret = 0;
							}
						}
					}

				} else {
					throw IDCardReaderException.readCardIDCardDeviceFailed(-20001);
				}
			} else {
				// The transport path frames command 0x30, with parameter 0x01 for action 0 and
				// 0x10 for action 1; the parsing below matches the handle path.
				freeIDCardData();
				idCardReaderSendData.setCmd((byte) 0x30);
				if (action == 0) {
					idCardReaderSendData.setPara((byte) 0x01);
				} else if (action == 1) {
					idCardReaderSendData.setPara((byte) 0x10);
				} else {
					throw IDCardReaderException.readCardIDCardDeviceFailed(-20011);
				}
				this.controlDevice(index, idCardReaderSendData, idCardReaderRetData, 2000);
				byte nSw3 = idCardReaderRetData.getSw3();
				if (nSw3 != (byte) 0x90) {
					throw IDCardReaderException.readCardIDCardDeviceFailed(-21000 - nSw3);
				} else {
					// The data is copied out of the shared reply object so the card parsers work
					// on their own array of exactly the reported length.
					int length = idCardReaderRetData.getDataLen();
					byte[] cardInfo = new byte[length];
					idCardReaderRetData.getData(cardInfo);
					if (action == 0) {
						int licType = IDPRPCardInfo.CheckType(cardInfo, length);
						if (licType == 2) {
							mPRPIDCardInfo = new IDPRPCardInfo();
							mPRPIDCardInfo.unPacket(cardInfo, length);
							ret = licType;
						} else if (licType == 1 || licType == 3) {
							if (null != idCardInfo) {
								mIDCardInfo = idCardInfo;
							} else {
								mIDCardInfo = new IDCardInfo();
							}
							mIDCardInfo.setCardType(licType);
							mIDCardInfo.unPacket(cardInfo, length);
							ret = licType;
						} else {
							ret = 0;
						}
					} else if (action == 1) {
						int licType = IDPRPCardInfo.CheckTypeEx(cardInfo, length);
						if (licType == 2) {
							mPRPIDCardInfo = new IDPRPCardInfo();
							mPRPIDCardInfo.unPacketExt(cardInfo, length);
							ret = licType;
						} else if (licType == 1 || licType == 3) {
							if (null != idCardInfo) {
								mIDCardInfo = idCardInfo;
							} else {
								mIDCardInfo = new IDCardInfo();
							}
							mIDCardInfo.setCardType(licType);
							mIDCardInfo.unPacketExt(cardInfo, length);
							ret = licType;
						} else {
							ret = 0;
						}
					}
				}
			}
		} catch (IDCardReaderException e) {
			LogHelper.e("sdtapiSelect " + index + " failed!" + "Reason: " + e.getMessage()
					+ "Error code: " + e.getErrorCode() + "Internal error code: " + e.getInternalErrorCode());
			// Every failure, including a bad action, a missing handle, timeouts and error
			// statuses, is logged and reduced to 0, which tells the retry loops in readCard and
			// readCardEx to try again.
			ret = 0;
		}
		return ret;
	}

	/***
	 * read idcard, if read success, you can get card info via getLastIDCardInfo()
	 *
	 * @param action 0-读取基本信息
	 *               1-读取基本信息及指纹数据
	 * @return true if read successful, otherwise return false
	 * @throws IDCardReaderException if any exception was occurred during read card, this exception will be thrown
	 *                               Note:you can get internal error code via the getInternalErrorCode()
	 *                               of IDCardReaderException
	 */
	@Override
	public boolean readCard(int index, int action, IDCardInfo idCardInfo) throws IDCardReaderException {
		synchronized (deviceLock) {
			// At least one attempt always runs, because the clock check passes at the start; each
			// attempt may itself wait up to 2000 ms, so the whole call can last well past 500 ms.
			long nTickSet = System.currentTimeMillis();
			int nRet = 0;
			while (System.currentTimeMillis() - nTickSet < 500) {
				nRet = readCard_Imp(index, action, idCardInfo);
				if (nRet > 0) {
					break;
				}
			}
			// Types 1 and 3 (the residence permit) both fill the IDCardInfo; type 2 fills the
			// permanent residence card info that readCardEx reports.
			if (1 == nRet || 3 == nRet) {
				// A type 2 card also ends the loop, because 2 is positive, but it is reported here
				// as false; readCardEx returns that type.
				idCardInfo = getLastIDCardInfo();
				return true;
			} else {
				return false;
			}
		}
	}

	/***
	 * read idcard, if read success, return type, you can get card info via
	 * getLastIDCardInfo() or getLastPRPIDCardInfo()
	 *
	 * @param index  specied IDCardReader object index
	 * @param action 0-读取基本信息
	 *               1-读取基本信息及指纹数据
	 * @return 卡类型（1、2、3），0 读卡失败
	 * @throws IDCardReaderException if any exception was occurred during read card, this exception will be thrown
	 *                               Note:you can get internal error code via the getInternalErrorCode()
	 *                               of IDCardReaderException
	 */
	public int readCardEx(int index, int action) throws IDCardReaderException {
		synchronized (deviceLock) {
			int nRet = 0;
			long nTickSet = System.currentTimeMillis();
			while (System.currentTimeMillis() - nTickSet < 500) {
				// Passing null makes readCard_Imp create a fresh IDCardInfo for types 1 and 3,
				// never reusing a caller object.
				nRet = readCard_Imp(index, action, null);
				if (nRet > 0) {
					break;
				}
			}
			return nRet;
		}
	}

	/**
	 * destroy this instance, release resources, once it was called, you must re-new instance to use the APIs of this class again.
	 */
	@Override
	public void destroy() {
		synchronized (deviceLock) {
			// After this every buffer and frame object is null, so any further command on this
			// instance fails with a NullPointerException.
			transportDevice.destroy();
			mOutBuffer = null;
			mInBuffer = null;
			mTempBuffer = null;
			idCardReaderSendData = null;
			idCardReaderRetData = null;
			icCardReaderSendData = null;
			icCardReaderRetData = null;
			mIDCardInfo = null;
			mPRPIDCardInfo = null;
		}
	}

	/**
	 * MI Read IC CARD
	 *
	 * @param mode         the mode of Read Card（KEY-A/KEY-B）
	 * @param blockCount   data of block
	 * @param startAddress data of Start address
	 * @param key            key, 6 bytes
	 * @param cardNum        card number ,4 bytes
	 * @param dataCard       read data store
	 * @return true if read successful
	 */
	@Override
	public boolean MF_Read(int index, byte mode, byte blockCount, byte startAddress,
	                       byte[] key, byte[] cardNum, byte[] dataCard) throws IDCardReaderException {
		synchronized (deviceLock) {
			boolean ret = false;
			try {
				TransportType type = transportDevice.getType();
				if (type == TransportType.USB &&  (-1 != BaudRate) )//串口通信可以 修改比特率，所以需要改变串口控制的行为
				{
					String ss = "not support!";
					LogHelper.e("Check transportDevice type " + index + " failed!" + "Reason: " + ss);
					throw IDCardReaderException.TransportDeviceNotSupport(-20011);
				}
				// The transport check above is inside the try, so its -20011 is rewrapped as an
				// MF_Read error, while MF_Write and the later IC commands let it escape unchanged.
				freeICCardData();
				icCardReaderSendData.setCmd((byte) 0x20);
				// The request is 9 bytes: mode, block count, start address, then the 6-byte key at
				// offsets 3 to 8.
				byte[] data = new byte[9];
				data[0] = mode;
				data[1] = blockCount;
				data[2] = startAddress;
				// Any key that is not exactly 6 bytes is rejected with -20018 before anything is
				// sent.
				if (key.length == 6) {
					System.arraycopy(key, 0, data, 3, 6);
				} else {
					LogHelper.e("MF_Read " + index + " failed!" + "Reason: " + "ERROR KEY");
					throw IDCardReaderException.MFReadICCardDeviceFailed(-20018);
				}

				icCardReaderSendData.setData(data);
				ic_controlDevice(index, icCardReaderSendData, icCardReaderRetData, 2000);
				// IC-card replies signal success with status 0, unlike the 0x90 status of ID-card
				// replies.
				if (icCardReaderRetData.getStatus() != 0) {
					throw IDCardReaderException.selectCardIDCardDeviceFailed(-21000 - icCardReaderRetData.getStatus());
				} else {
					// Only Len - 1 reply bytes are used, and the reply must carry at least 5 of
					// them (4 for the card number) or the copies below throw runtime exceptions.
					int Len = icCardReaderRetData.getDataLen();
					byte[] dataOut = new byte[Len - 1];
					System.arraycopy(icCardReaderRetData.getData(), 0, dataOut, 0, Len - 1);
					// cardNum must hold at least 4 bytes; it is not checked before this copy.
					System.arraycopy(dataOut, 0, cardNum, 0, 4); //获取卡号
					// For example, Len 21 gives 20 usable bytes: 4 go to cardNum and 16 to
					// dataCard, which must hold at least 16 or -20017 is thrown.
					if (dataCard.length >= (Len - 1 - 4)) {
						System.arraycopy(dataOut, 4, dataCard, 0, Len - 1 - 4); //读取数据
					} else {
						LogHelper.e("MF_Read " + index + " failed!" + "Reason: " + "dataCard space is empty or enough!");
						throw IDCardReaderException.MFReadICCardDeviceFailed(-20017);
					}

					ret = true;
				}


			} catch (IDCardReaderException e) {
				LogHelper.e("MF_Read " + index + " failed!" + "Reason: " + e.getMessage()
						+ "Error code: " + e.getErrorCode() + "Internal error code: " + e.getInternalErrorCode());
				throw IDCardReaderException.MFReadICCardDeviceFailed(e.getErrorCode());
			}
			return ret;
		}
	}

	/**
	 * MI WRITE IC CARD<br/>
	 *
	 * @param mode         卡类型 AB种
	 * @param blockCount   数据量
	 * @param startAddress 数据块的起始地址
	 * @param key            密匙
	 * @param dataIn         写入的数据块内容
	 * @param cardNum        写入成功后返回的卡号
	 * @return 写卡成功则返回true<br/>
	 * @throws IDCardReaderException 写卡失败时抛出
	 */
	@Override
	public boolean MF_Write(int index, byte mode, byte blockCount, byte startAddress,
	                        byte[] key, byte[] dataIn, byte[] cardNum) throws IDCardReaderException {
		synchronized (deviceLock) {
			boolean ret = false;
			TransportType type = transportDevice.getType();
			// This check is outside the try, so the -20011 not-supported error reaches the caller
			// as it is and is not rewrapped as a write error.
			if (type == TransportType.USB &&  (-1 != BaudRate) ) {
				String ss = "not support!";
				LogHelper.e("Check transportDevice type " + index + " failed!" + "Reason: " + ss);
				throw IDCardReaderException.TransportDeviceNotSupport(-20011);
			}
			try {
				freeICCardData();
				icCardReaderSendData.setCmd((byte) 0x21);
				// The request is the 9-byte header laid out as in MF_Read, followed by all of
				// dataIn from offset 9; dataIn must not be null.
				byte[] data = new byte[9 + dataIn.length];
				data[0] = mode;
				data[1] = blockCount;
				data[2] = startAddress;
				if (key.length == 6) {
					System.arraycopy(key, 0, data, 3, 6);
				} else {
					LogHelper.e("MF_Read " + index + " failed!" + "Reason: " + "ERROR KEY");
					throw IDCardReaderException.MFWriteICCardDeviceFailed(-20018);
				}
				// The key length was checked just above, so by the time the block data is appended
				// offsets 3 to 8 already hold the key.
				System.arraycopy(dataIn, 0, data, 9, dataIn.length);
				icCardReaderSendData.setData(data);
				ic_controlDevice(index, icCardReaderSendData, icCardReaderRetData, 2000);
				if (icCardReaderRetData.getStatus() != 0) {
					throw IDCardReaderException.MFWriteICCardDeviceFailed(-21000 - icCardReaderRetData.getStatus());
				} else {
					int Len = icCardReaderRetData.getDataLen();
					// The first Len - 1 reply bytes go to cardNum without a size check, so cardNum
					// must be large enough for the whole reply.
					System.arraycopy(icCardReaderRetData.getData(), 0, cardNum, 0, Len - 1); //获取卡号
					ret = true;
				}

			} catch (IDCardReaderException e) {
				LogHelper.e("MF_Write " + index + " failed!" + "Reason: " + e.getMessage()
						+ "Error code: " + e.getErrorCode() + "Internal error code: " + e.getInternalErrorCode());
				throw IDCardReaderException.MFWriteICCardDeviceFailed(e.getErrorCode());
			}
			return ret;
		}
	}

	/***
	 * MI get Snr card
	 *
	 * @param mode      request card type
	 * @param halt      halt flag
	 * @param cardNum   card number returned
	 * @return success return true  failed return false
	 */
	@Override
	public boolean MF_GET_SNR(int index, byte mode, byte halt, byte[] cardNum) throws IDCardReaderException {
		synchronized (deviceLock) {
			//USB传输且设置了波特率时，不能操作。
			if (transportDevice.getType() == TransportType.USB &&  (-1 != BaudRate) ) {
				String ss = "not support!";
				LogHelper.e("Check transportDevice type " + index + " failed!" + "Reason: " + ss);
				throw IDCardReaderException.TransportDeviceNotSupport(-20011);
			}
			boolean ret = false;
			try {
				freeICCardData();
				icCardReaderSendData.setCmd((byte) 0x25);
				// The request is just the mode and halt bytes.
				byte[] data = new byte[2];
				data[0] = mode;
				data[1] = halt;
				icCardReaderSendData.setData(data);
				ic_controlDevice(index, icCardReaderSendData, icCardReaderRetData, 2000);
				if (icCardReaderRetData.getStatus() != 0) {
					throw IDCardReaderException.MF_GET_SNRICCardDeviceFailed(-21000 - icCardReaderRetData.getStatus());
				} else {
					int Len = icCardReaderRetData.getDataLen();
					// The card number is taken from offset 1 for Len - 2 bytes; for example, Len 6
					// copies reply bytes 1 to 4 into cardNum.
					if (cardNum.length >= (Len - 1 - 1)) {
						System.arraycopy(icCardReaderRetData.getData(), 1, cardNum, 0, Len - 1 - 1); //获取卡号
					} else {
						LogHelper.e("MF_GET_SNR " + index + " failed!" + "Reason: " + "cardNum space is empty or not enough!");
						throw IDCardReaderException.MF_GET_SNRICCardDeviceFailed(-20017);
					}
					ret = true;
				}
			} catch (IDCardReaderException e) {
				LogHelper.e("MF_GET_SNR " + index + " failed!" + "Reason: " + e.getMessage()
						+ "Error code: " + e.getErrorCode() + "Internal error code: " + e.getInternalErrorCode());
				throw IDCardReaderException.MF_GET_SNRICCardDeviceFailed(e.getErrorCode());
			}
			return ret;
		}
	}

	//***** MI RRead And Writer IC CARD END*******

	/**
	 * get physicalCardNum
	 *
	 * @param index   device index
	 * @param mode    request card type
	 * @param halt    halt flag
	 * @return true or false
	 * @throws IDCardReaderException
	 */
	public boolean MF_GET_NIDCardNum(int index, byte mode, byte halt, byte[] physicalCardNum) throws IDCardReaderException {
		synchronized (deviceLock) {
			//USB传输且设置了波特率时，不能操作。
			if (transportDevice.getType() == TransportType.USB &&  (-1 != BaudRate) ) {
				String ss = "not support!";
				LogHelper.e("Check transportDevice type " + index + " failed!" + "Reason: " + ss);
				throw IDCardReaderException.TransportDeviceNotSupport(-20011);
			}
			boolean ret = false;
			try {
				freeICCardData();
				icCardReaderSendData.setCmd((byte) 0x26);
				byte[] data = new byte[2];
				data[0] = mode;
				data[1] = halt;
				icCardReaderSendData.setData(data);
				ic_controlDevice(index, icCardReaderSendData, icCardReaderRetData, 2000);
				if (icCardReaderRetData.getStatus() != 0) {
					throw IDCardReaderException.MF_GET_PhysicalCardNumICCardDeviceFailed(-21000 - icCardReaderRetData.getStatus());
				} else {
					int Len = icCardReaderRetData.getDataLen();
					// Unlike MF_GET_SNR, this copies from offset 0 and uses Len - 1 bytes, and it
					// fails with -20017 if physicalCardNum is shorter than that.
					if (physicalCardNum.length >= (Len - 1)) {
						System.arraycopy(icCardReaderRetData.getData(), 0, physicalCardNum, 0, Len - 1); //获取卡号
					} else {
						LogHelper.e("MF_GET_PhysicalCardNum " + index + " failed!" + "Reason: " + "physicalCardNum space is empty or not enough!");
						throw IDCardReaderException.MF_GET_PhysicalCardNumICCardDeviceFailed(-20017);
					}
					ret = true;
				}
			} catch (IDCardReaderException e) {
				LogHelper.e("MF_GET_PhysicalCardNum " + index + " failed!" + "Reason: " + e.getMessage()
						+ "Error code: " + e.getErrorCode() + "Internal error code: " + e.getInternalErrorCode());
				throw IDCardReaderException.MF_GET_PhysicalCardNumICCardDeviceFailed(e.getErrorCode());
			}
			return ret;
		}
	}

	@Override
	public boolean Get_VersionNum(int index, byte[] dataVersion) throws IDCardReaderException {
		synchronized (deviceLock) {
			//串口通信可以 修改比特率，所以需要改变串口控制的行为
			if (transportDevice.getType() == TransportType.USB &&  (-1 != BaudRate) ) {
				String ss = "not support!";
				LogHelper.e("Check transportDevice type " + index + " failed!" + "Reason: " + ss);
				throw IDCardReaderException.TransportDeviceNotSupport(-20011);
			}
			boolean ret = false;
			try {
				freeICCardData();
				// Command 0x86 carries no data; the reply data minus one byte is the version.
				icCardReaderSendData.setCmd((byte) 0x86);
				ic_controlDevice(index, icCardReaderSendData, icCardReaderRetData, 2000);
				if (icCardReaderRetData.getStatus() != 0) {
					throw IDCardReaderException.Get_VersionNumICCardDeviceFailed(-21000 - icCardReaderRetData.getStatus());
				} else {
					int Len = icCardReaderRetData.getDataLen();
					// dataVersion must hold Len - 1 bytes, or -20017 is thrown without copying
					// anything.
					if (dataVersion.length >= (Len - 1)) {
						System.arraycopy(icCardReaderRetData.getData(), 0, dataVersion, 0, Len - 1); //获取版本数据
					} else {
						LogHelper.e("Get_VersionNum " + index + " failed!" + "Reason: " + "dataVersion space is empty or not enough!");
						throw IDCardReaderException.Get_VersionNumICCardDeviceFailed(-20017);
					}
					ret = true;
				}
			} catch (IDCardReaderException e) {
				LogHelper.e("Get_VersionNum " + index + " failed!" + "Reason: " + e.getMessage()
						+ "Error code: " + e.getErrorCode() + "Internal error code: " + e.getInternalErrorCode());
				throw IDCardReaderException.Get_VersionNumICCardDeviceFailed(e.getErrorCode());
			}
			return ret;
		}
	}

	//设置波特率 若使用USB（libusb）不需设置
	public void SetBaudRate(int BaudRate) {
		// Zero and negative rates are ignored, so once a rate is set BaudRate cannot go back to -1
		// on this instance. The rate is applied only in open, so set it before opening.
		if (BaudRate > 0) {
			this.BaudRate = BaudRate;
		}
	}

	public boolean ISO14443A_SetHalt(int index, byte dataType) throws IDCardReaderException {
		synchronized (deviceLock) {
			//无法重设端口波特率
			if (transportDevice.getType() == TransportType.USB &&  (-1 != BaudRate) ) {
				String ss = "not support!";
				LogHelper.e("Check transportDevice type " + index + " failed!" + "Reason: " + ss);
				throw IDCardReaderException.TransportDeviceNotSupport(-20011);
			}
			boolean ret = false;
			try {
				freeICCardData();
				icCardReaderSendData.setCmd((byte) 0x06);
				// Only the characters N and A are accepted; any other value returns false without
				// sending, although the shared frame objects have already been reset.
				if (dataType != 'N' && dataType != 'A') {
					LogHelper.e("Error  dateType ! Only select N or A");
					return ret;
				}
				byte[] data = new byte[1];
				data[0] = dataType;
				icCardReaderSendData.setData(data);
				ic_controlDevice(index, icCardReaderSendData, icCardReaderRetData, 2000);
				if (icCardReaderRetData.getStatus() != 0) {
					// On a failed status the first reply data byte is logged as the device's
					// reason before the status is thrown; the reply must carry at least one data
					// byte.
					byte[] errorReason = new byte[1];
					icCardReaderRetData.getDataLen();
					System.arraycopy(icCardReaderRetData.getData(), 0, errorReason, 0, 1);
					LogHelper.e("SerHalt Erroor return code: " + errorReason[0]);
					throw IDCardReaderException.MF_SET_HaltFailed(-21000 - icCardReaderRetData.getStatus());

				} else {
					ret = true;
				}
			} catch (IDCardReaderException e) {
				LogHelper.e("SetHalt failed " + index + " failed!" + "Reason: " + e.getMessage()
						+ "Error code: " + e.getErrorCode() + "Internal error code: " + e.getInternalErrorCode());
				throw IDCardReaderException.MF_SET_HaltFailed(e.getErrorCode());
			}
			return ret;
		}
	}

    /***
     * 15693寻卡
     * @param index  设备索引号
     * @param flag 标记
     * @param afi 功能列表
     * @param maskLen
     * @param maskValue
     * @param cardNum 寻到的要求8字节的卡号
     * @return ret    寻卡的成功与否
     * @throws IDCardReaderException
     */
	public boolean ISO15693_Inventory(int index, byte flag, byte afi, byte maskLen, byte[] maskValue, byte[] cardNum) throws IDCardReaderException {
		synchronized (deviceLock) {
			boolean ret = false;
			//无法重设端口波特率
			if (transportDevice.getType() == TransportType.USB &&  (-1 != BaudRate) ) {
				String ss = "not support!";
				LogHelper.e("Check transportDevice type " + index + " failed!" + "Reason: " + ss);
				throw IDCardReaderException.TransportDeviceNotSupport(-20011);
			}
			// Argument errors throw -9999 before anything is sent: cardNum needs at least 8 bytes,
			// and with a positive maskLen maskValue must be exactly maskLen bytes long.
			if ((null == cardNum) || (cardNum.length < 8) || ((maskLen > 0) && ((maskValue == null) || (maskValue.length != maskLen)))) {
				throw IDCardReaderException.ISO15693_INVENTORY_Failed(-9999);
			} else {
				freeICCardData();
				icCardReaderSendData.setCmd((byte) 0x10);
				// The request is flag, AFI and mask length followed by the mask bytes; for
				// example, maskLen 2 gives a 5-byte request.
				byte data[] = new byte[3 + maskLen];
				data[0] = flag;
				data[1] = afi;
				data[2] = maskLen;
				if (maskLen > 0) {
					System.arraycopy(maskValue, 0, data, 3, maskLen);
				}
				icCardReaderSendData.setData(data);
				ic_controlDevice(index, icCardReaderSendData, icCardReaderRetData, 2000);
				if (icCardReaderRetData.getStatus() != 0) {
					byte[] errorReason = new byte[1];
					icCardReaderRetData.getDataLen();
					System.arraycopy(icCardReaderRetData.getData(), 0, errorReason, 0, 1);
					LogHelper.e("ISO15693_Inventory Erroor return code: " + errorReason[0]);
					throw IDCardReaderException.ISO15693_INVENTORY_Failed(-21000 - icCardReaderRetData.getStatus());
				} else {
					// Only the first 8 reply data bytes are copied; a shorter reply leaves cardNum
					// untouched and returns false instead of throwing.
					data = icCardReaderRetData.getData();
					if (data.length >= 8) {
						System.arraycopy(data, 0, cardNum, 0, 8);
						ret = true;
					}
				}
			}
			return ret;
		}
	}

	public boolean GetDNCode(int index, byte[] dnCode) throws IDCardReaderException {
		// The null check runs before the lock is taken, so a null dnCode returns false without
		// waiting for another thread's command.
		if (null == dnCode) {
			return false;
		}

		synchronized (deviceLock) {
			//无法重设端口波特率
			if (transportDevice.getType() == TransportType.USB &&  (-1 != BaudRate) ) {
				String ss = "not support!";
				LogHelper.e("Check transportDevice type " + index + " failed!" + "Reason: " + ss);
				throw IDCardReaderException.TransportDeviceNotSupport(-20011);
			}
			boolean ret = false;
			try {
				freeICCardData();
				icCardReaderSendData.setCmd((byte) 0x29);
				byte[] data = new byte[2];
				// The request data is fixed at the two bytes 0x26 and 0x00; the caller supplies
				// only the output array.
				data[0] = 0x26;
				data[1] = 0x00;
				icCardReaderSendData.setData(data);
				ic_controlDevice(index, icCardReaderSendData, icCardReaderRetData, 2000);
				if (icCardReaderRetData.getStatus() != 0) {
					throw IDCardReaderException.MF_GET_PhysicalCardNumICCardDeviceFailed(-21000 - icCardReaderRetData.getStatus());
				} else {
					int Len = icCardReaderRetData.getDataLen();
					// dnCode must hold Len - 1 bytes, or -20017 is thrown.
					if (dnCode.length >= (Len - 1)) {
						System.arraycopy(icCardReaderRetData.getData(), 0, dnCode, 0, Len - 1);
					} else {
						LogHelper.e("GetDNCode " + index + " failed!" + "Reason: " + "dncode space is empty or not enough!");
						throw IDCardReaderException.GetDNCodeFail(-20017);
					}
					ret = true;
				}
			} catch (IDCardReaderException e) {
				LogHelper.e("GetDNCode " + index + " failed!" + "Reason: " + e.getMessage()
						+ "Error code: " + e.getErrorCode() + "Internal error code: " + e.getInternalErrorCode());
				throw IDCardReaderException.GetDNCodeFail(e.getErrorCode());
			}
			return ret;
		}
	}

	//GetBankCardNum
	public String GetBankCardNum(int index) throws IDCardReaderException {
		synchronized (deviceLock) {
			String strRet = "";
			//无法重设端口波特率
			if (transportDevice.getType() == TransportType.USB &&  (-1 != BaudRate) ) {
				String ss = "not support!";
				LogHelper.e("Check transportDevice type " + index + " failed!" + "Reason: " + ss);
				throw IDCardReaderException.TransportDeviceNotSupport(-20011);
			}
			freeICCardData();
			// Sends command 0x27 with the fixed data bytes 0x24 and 0x00; this method has no try,
			// so exchange failures reach the caller as control errors.
			icCardReaderSendData.setCmd((byte) 0x27);
			byte[] data = new byte[2];
			data[0] = 0x24;
			data[1] = 0x00;
			icCardReaderSendData.setData(data);
			ic_controlDevice(index, icCardReaderSendData, icCardReaderRetData, 2000);
			if (icCardReaderRetData.getStatus() != 0) {
				byte[] errorReason = new byte[1];
				System.arraycopy(icCardReaderRetData.getData(), 0, errorReason, 0, 1);
				LogHelper.e("GetBankCardNum Error return code: " + errorReason[0]);
				throw IDCardReaderException.GetBankCardNumFail(-21000 - icCardReaderRetData.getStatus());
			} else {
				data = icCardReaderRetData.getData();
				icCardReaderRetData.getDataLen();
				// The first data byte gives how many hex digits of the rest form the card number.
				byte cardNumLen = data[0];

				// The count must be positive and fit in the hex string of the remaining bytes; as
				// a signed byte, any count above 127 is negative and fails. On failure the method
				// returns an empty string rather than throwing.
				if ((cardNumLen > 0) && (cardNumLen <= (data.length - 1) * 2)) {
					strRet = ToolUtils.bytesToHexString(data, 1, data.length - 1);
					LogHelper.i("Org cardNum length = " + strRet.length());
					// For example, a count of 19 with 10 more bytes gives 20 hex digits, cut to
					// the first 19.
					strRet = strRet.substring(0, cardNumLen);
					LogHelper.i("carLen = :" + cardNumLen);
				} else {
					LogHelper.e("cardNumLen = " + cardNumLen + ",but dataLen = " + (data.length - 1));
				}
			}
			return strRet;
		}
	}
}
