/*
 * Drives a card reader that handles identity cards and contactless IC cards, over USB bulk, USB
 * HID or serial transports, or through a native SDTAPIService handle. open() chooses the path from
 * the flags set beforehand. Most identity-card commands then either call SDTAPIService with
 * mHandle or build a packet in the shared send and reply objects and send it through
 * controlDevice, which routes by transport type. The IC-card commands always use the packet path
 * through ic_controlDevice. Every device method locks deviceLock because all of them share the
 * three byte buffers and four packet objects. The call order is: setters, then open, then
 * commands, then close, and destroy last.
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
 * Holds all reader state in instance fields, so one instance drives one device; concurrent callers
 * are serialized through deviceLock rather than given separate buffers.
 */
public class IDCardReader extends BiometricDevice implements IDCardReaderInterface 
{

	/**
	 * VID and PID are used only when open() takes the non-host-API branch; setUsedHostAPI(false,
	 * vid, pid) replaces them before that call.
	 */
	private int VID = 0x0400;
	private int PID = 0xc35a;
	/**
	 * Every public device operation synchronizes on this object, because each one clears and
	 * refills the shared packet objects and buffers.
	 */
	protected Object deviceLock = new Object();    
	private String version="NIDReader 2.0.21\t20180820";

	/**
	 * Set by readCard_Imp when a reply parses as card type 1 or 3; it is reset to null at the
	 * start of every read attempt.
	 */
	private IDCardInfo mIDCardInfo = null;
	/**
	 * Set by readCard_Imp when a reply parses as card type 2, and cleared together with
	 * mIDCardInfo at the start of every read attempt.
	 */
	private IDPRPCardInfo mPRPIDCardInfo = null; 
	/**
	 * -1 means no baud rate was set. While it is -1 on a USB transport, open() skips port
	 * configuration and every IC-card command throws -20011.
	 */
	private int BaudRate=-1;

	/**
	 * When true, identity-card commands go through SDTAPIService with mHandle instead of packets
	 * sent over transportDevice.
	 */
	private boolean mbLibusb=false;
	/**
	 * When false, open() and close() never touch transportDevice, and the device is reached only
	 * through the native handle.
	 */
	private boolean mbUSBHostAPI=true;
	/**
	 * 0 means no native handle is open. The native-path commands check this value and throw -20001
	 * while it is 0.
	 */
	private long mHandle=0;

	/**
	 * Used as the reply buffer: each exchange reads the device's answer here, and native reads of
	 * card data also fill it.
	 */
	private byte[] mOutBuffer = new byte[4096];
	/**
	 * Used as the outgoing buffer: packet() and Packet() serialize the command into it before it
	 * is written to the transport.
	 */
	private byte[] mInBuffer = new byte[4096];
	/**
	 * Scratch space for draining stale input and for the chunked reads in the serial and HID
	 * loops. Those loops copy each chunk into mOutBuffer.
	 */
	private byte[] mTempBuffer = new byte[4096];   


	//获得最后一张读到的身份证信息
	public IDCardInfo getLastIDCardInfo() 
	{
		// Returns the object filled by the most recent read attempt. It is null if that attempt
		// failed or produced a card of type 2.
		return mIDCardInfo;
	}

	//获得最后一张读到的港澳台居住证信息
	public IDPRPCardInfo getLastPRPIDCardInfo() 
	{
		// Returns the object filled by the most recent read attempt. It is non-null only when that
		// attempt classified the card as type 2.
		return mPRPIDCardInfo;
	}

	/**
	 * Only passes its arguments to BiometricDevice; no transport is opened until open() is called.
	 */
	public IDCardReader(Context context, TransportType transportType, Map<String, Object> transportParams) 
	{
		super(context, transportType, transportParams);
	}

	public void setLibusbFlag(boolean b){
		// Must be called before open(). open() reads this flag to decide whether to create a
		// native handle on a USB transport.
		mbLibusb=b;
	}

	public void setUsedHostAPI(boolean b,int vid,int pid){
		// Passing false stores the given IDs and forces mbLibusb on. open() then calls
		// SDTAPIService.OpenDevice(VID, PID, -1, 0, 0) with no file descriptor, and every
		// identity-card command takes the native path.
		mbUSBHostAPI=b;
		if(!mbUSBHostAPI){
			VID=vid;
			PID=pid;
			mbLibusb=true;
		}
	}

	/**
	 * 打开设备
	 * @param transportTag
	 * @throws IDCardReaderException 
	 */
	@Override
	public void open(int transportTag) throws IDCardReaderException 
	{
		// Three outcomes: the host API with a native handle built on the USB connection, the host
		// API with optional baud configuration, or a native handle opened by vendor and product ID
		// alone.
		synchronized (deviceLock) 
		{
			try {
				if(mbUSBHostAPI){
					// init() is called before open() on the transport; the connection config read
					// below needs the transport already opened.
					transportDevice.init();
					transportDevice.open(transportTag);
					// In native mode over USB, the opened transport provides the file descriptor
					// and endpoints. SDTAPIService.OpenDevice then builds its handle on that
					// existing connection.
					if (mbLibusb&&transportDevice.getType()==TransportType.USB) 
					{
						// One-element arrays act as out-parameters; getUsbConnectionConfig writes
						// each value into element 0.
						int[] vid=new int[1];
						int[] pid=new int[1];
						int[] fd=new int[1];
						int[] inEndpoint=new int[1];
						int[] outEndpoint=new int[1];
						transportDevice.getUsbConnectionConfig(transportTag,vid,pid,fd,inEndpoint,outEndpoint);
						mHandle = SDTAPIService.OpenDevice(vid[0],pid[0],fd[0],inEndpoint[0],outEndpoint[0]);
						// A zero handle is the only failure signal from OpenDevice here; it
						// becomes error -30001.
						if (0 == mHandle)
						{   
							LogHelper.e("Open idcardreader failed, because libusb open failed");
							throw IDCardReaderException.openIDCardReaderFailed(-30001);   
						} 
					}else 
						if (BaudRate!=-1) {
							transportDevice.SetConfigUsb(0, BaudRate); 
							byte[] temp_buffer = new byte[8192];
							transportDevice.read(transportTag, temp_buffer, 4096, 1000);
						} 
				}else{
					// The -1 descriptor and zero endpoints are passed to OpenDevice on this
					// branch, where transportDevice is not opened at all.
					mHandle = SDTAPIService.OpenDevice(VID,PID,-1,0,0);
					if (0 == mHandle)
					{   
						LogHelper.e("Open idcardreader failed, because libusb open failed");
						throw IDCardReaderException.openIDCardReaderFailed(-30001);   
					} 
				}
			} catch (BiometricTransportException e) {
				LogHelper.e("Open idcardreader " + transportTag + " failed!" + "Reason: " + e.getMessage() + "Internal error code: " + e.getErrorCode());
				throw IDCardReaderException.openIDCardReaderFailed(e.getErrorCode());
			}  

		}
	}

	/**
	 * 关闭设备
	 * @param transportTag
	 * @throws IDCardReaderException 
	 */
	@Override
	public void close(int transportTag) throws IDCardReaderException 
	{
		// Runs in reverse order of open(): the native handle is released first, then the transport
		// is closed and freed.
		synchronized (deviceLock) 
		{
			try {
				// The native handle is closed only in native mode. mHandle is cleared afterwards
				// in every mode, so later native-path commands report -20001.
				if (mbLibusb&&0!=mHandle)
				{   
					SDTAPIService.CloseDevice(mHandle);   
				} 
				mHandle = 0;
				// The transport is closed and freed only when the host API path is in use,
				// matching the branch open() took.
				if(mbUSBHostAPI) {
					transportDevice.close(transportTag);
					transportDevice.free(transportTag);
				}
			} catch (BiometricTransportException e) {
				LogHelper.e("Close idcardreader " + transportTag + " failed!" + "Reason: " + e.getMessage() + "Internal error code: " + e.getErrorCode());
				throw IDCardReaderException.closeIDCardReaderFailed(e.getErrorCode());
			}    
		}
	}

	//IDCardReaderSendData发送
	IDCardReaderSendData idCardReaderSendData = new IDCardReaderSendData();

	//IDCardReaderRetData接收
	IDCardReaderRetData idCardReaderRetData = new IDCardReaderRetData();

	//ICCardReaderSendData发送
	ICCardReaderSendData icCardReaderSendData = new ICCardReaderSendData();

	//ICCardReaderRetData接收
	ICCardReaderRetData icCardReaderRetData = new ICCardReaderRetData();   

	//清除IDCardReaderSendData和IDCardReaderRetData数据
	private void freeIDCardData() 
	{
		// Clears the shared identity-card send and reply objects so values from the previous
		// command cannot leak into the next packet. Every packet-path identity-card command calls
		// this before setting its command byte.
		idCardReaderSendData.free();
		idCardReaderRetData.free();
	}

	//清除ICCardReaderSendData和ICCardReaderRetData数据
	private void freeICCardData() 
	{
		// The IC-card equivalent of freeIDCardData. It is called at the start of every IC-card
		// command.
		icCardReaderSendData.free();
		icCardReaderRetData.free();
	}


	/**
	 * 传送数据
	 * @param transportTag
	 * @param idCardReaderSendData
	 * @param idCardReaderRetData
	 * @throws IDCardReaderException 
	 */
	private void controlDevice(int transportTag, IDCardReaderSendData idCardReaderSendData, IDCardReaderRetData idCardReaderRetData, int timeout) throws IDCardReaderException 
	{
		// USB failures surface as exceptions. The HID and serial helpers report failure through
		// their boolean result, which is thrown here as a timeout (-20012).
		boolean res = true;
		// USB bulk, USB HID and serial use different framing: controlDevice_usb throws on its own,
		// while the HID and serial helpers return false, which is thrown here as a timeout.
		if (transportDevice.getType() == TransportType.USB) 
		{
			controlDevice_usb(transportTag, idCardReaderSendData, idCardReaderRetData, timeout);
		} else if (transportDevice.getType() == TransportType.USBHID) {
			res = controlDevice_HID(transportTag, idCardReaderSendData, idCardReaderRetData, timeout);
		} else {
			res = controlDevice_serial(transportTag, idCardReaderSendData, idCardReaderRetData, timeout);
		}
		if (!res) {
			throw IDCardReaderException.controlIDCardDeviceFailed(-20012);
		}

	}

	/**
	 * Only USB gets the bulk routine; every other transport type, including USBHID, goes through
	 * the serial-style framing in ic_controlDevice_serial.
	 */
	private void ic_controlDevice(int transportTag, ICCardReaderSendData icCardReaderSendData, ICCardReaderRetData icCardReaderRetData, int timeout) throws IDCardReaderException 
	{
		if (transportDevice.getType() == TransportType.USB) 
		{
			ic_controlDevice_usb(transportTag, icCardReaderSendData, icCardReaderRetData, timeout);
		} 
		else if (!ic_controlDevice_serial(transportTag, icCardReaderSendData, icCardReaderRetData, timeout))
		{
			throw IDCardReaderException.controlIDCardDeviceFailed(-20012);
		}

	}
	/**
	 * USB传送数据
	 * @param transportTag
	 * @param idCardReaderSendData
	 * @param idCardReaderRetData
	 * @throws IDCardReaderException 
	 */
	private void controlDevice_usb(int transportTag, IDCardReaderSendData idCardReaderSendData, IDCardReaderRetData idCardReaderRetData, int timeout) throws IDCardReaderException 
	{
		// Both buffers are zeroed so that bytes from an earlier, longer reply cannot be parsed as
		// part of this one.
		Arrays.fill(mTempBuffer, (byte) 0);
		Arrays.fill(mOutBuffer, (byte) 0);

		try
		{
			// Drains stale input with a 5 ms read before sending. A transport error here is
			// printed and ignored, because an empty pipe is the normal case.
			transportDevice.read(transportTag, mTempBuffer, mTempBuffer.length, 5);
		} catch (BiometricTransportException e1)
		{
			e1.printStackTrace();
		}
		//发包
		try 
		{
			// The length is taken before packet() fills mInBuffer, and exactly that many bytes are
			// written.
			int packetLen=idCardReaderSendData.getPacketLen();
			if (idCardReaderSendData.packet(mInBuffer)==false) {
				LogHelper.e("controlDevice faile! "+ "Reason: invalid data");
				throw IDCardReaderException.controlIDCardDeviceFailed(-20004);
			} 

			transportDevice.write(transportTag, mInBuffer, packetLen, timeout);
			// Expects the whole reply in one transfer of at most 4096 bytes; a zero-byte read is
			// reported as a timeout (-20012).
			int numberOfBytesReaded = transportDevice.read(transportTag, mOutBuffer, mOutBuffer.length, timeout);
			if (numberOfBytesReaded == 0)
			{
				LogHelper.e("controlDevice faile! "+ "Reason: read timeout");
				throw IDCardReaderException.controlIDCardDeviceFailed(-20012);    
			}
			// Dumps all 4096 bytes of the reply buffer, not just the bytes that were read.
			ToolUtils.outputHexString(mOutBuffer);
			// A framing failure gives -20004 and a checksum mismatch gives -20005. The checksum is
			// compared only after unPacket has succeeded.
			if (idCardReaderRetData.unPacket(mOutBuffer)==false) {
				LogHelper.e("controlDevice faile! "+ "Reason: unpacket fail");
				throw IDCardReaderException.controlIDCardDeviceFailed(-20004);
			}
			if (idCardReaderRetData.calcCheckSum() != idCardReaderRetData.getChecksum()) {
				LogHelper.e("controlDevice faile! "+ "Reason: wrong checksum");
				throw IDCardReaderException.controlIDCardDeviceFailed(-20005);
			} 		 	

		} catch (BiometricTransportException e) {
			LogHelper.e("controlDevice " + transportTag + " failed!" + "Reason: " + e.getMessage() + "Internal error code: " + e.getErrorCode());
			throw IDCardReaderException.controlIDCardDeviceFailed(e.getErrorCode());    
		}
	}

	/**
	 * USB传送数据
	 * @param transportTag
	 * @param icCardReaderSendData
	 * @param icCardReaderRetData
	 * @throws IDCardReaderException 
	 */
	private void ic_controlDevice_usb(int transportTag, ICCardReaderSendData icCardReaderSendData, ICCardReaderRetData icCardReaderRetData, int timeout) throws IDCardReaderException 
	{
		// Same exchange as controlDevice_usb, using the IC packet object's Packet and UnPacket
		// methods.
		Arrays.fill(mTempBuffer, (byte) 0);
		Arrays.fill(mOutBuffer, (byte) 0);

		try
		{
			transportDevice.read(transportTag, mTempBuffer, mTempBuffer.length, 5);
		} catch (BiometricTransportException e1)
		{
			e1.printStackTrace();
		}
		//发包
		try 
		{
			int packetLen=icCardReaderSendData.getPacketLen();
			if (icCardReaderSendData.Packet(mInBuffer)==false) {
				LogHelper.e("controlDevice faile! "+ "Reason: invalid data");
				throw IDCardReaderException.controlIDCardDeviceFailed(-20004);
			} 

			transportDevice.write(transportTag, mInBuffer, packetLen, timeout);
			int numberOfBytesReaded = transportDevice.read(transportTag, mOutBuffer, mOutBuffer.length, timeout);
			if (numberOfBytesReaded == 0)
			{
				LogHelper.e("controlDevice faile! "+ "Reason: read timeout");
				throw IDCardReaderException.controlIDCardDeviceFailed(-20012);    
			}
			ToolUtils.outputHexString(mOutBuffer);
			if (icCardReaderRetData.UnPacket(mOutBuffer)==false) {
				LogHelper.e("controlDevice faile! "+ "Reason: unpacket fail");
				throw IDCardReaderException.controlIDCardDeviceFailed(-20004);
			}
			if (icCardReaderRetData.calcCheckSum() != icCardReaderRetData.getChecksum()) {
				LogHelper.e("controlDevice faile! "+ "Reason: wrong checksum");
				throw IDCardReaderException.controlIDCardDeviceFailed(-20005);
			} 		 	

		} catch (BiometricTransportException e) {
			LogHelper.e("controlDevice " + transportTag + " failed!" + "Reason: " + e.getMessage() + "Internal error code: " + e.getErrorCode());
			throw IDCardReaderException.controlIDCardDeviceFailed(e.getErrorCode());    
		}
	}


	/**
	 * Reads and discards up to 4096 bytes with a 10 ms wait, so the next reply is not mixed with
	 * stale data; transport errors are ignored.
	 */
	private void resetPort(int transportTag) 
	{
		//Purge
		try {
			transportDevice.read(transportTag, mTempBuffer, mTempBuffer.length, 10);
		} catch (BiometricTransportException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Turns a transport exception into false, so the serial and HID loops can report failure
	 * without throwing.
	 */
	private boolean sendBuffer(int transportTag, byte[] buffer, int length, int timeout) 
	{
		boolean res = true;
		try {
			transportDevice.write(transportTag, buffer, length, timeout);
		} catch (BiometricTransportException e) {
			e.printStackTrace();
			res = false;
		}
		return res;

	}

	/**
	 * Returns 0 on a transport exception. The receive loops cannot tell an error from an empty
	 * read and simply retry until their timeout.
	 */
	private int readBuffer(int transportTag, byte[] buffer, int length, int timeout) 
	{   
		int count = 0;
		try 
		{

			count = transportDevice.read(transportTag, buffer, length, timeout);
		} catch (BiometricTransportException e) 
		{
			e.printStackTrace();
		}
		return count;
	}

	private boolean  controlDevice_serial(int transportTag, IDCardReaderSendData idCardReaderSendData, IDCardReaderRetData idCardReaderRetData, int timeout) 
	{
		boolean res = true;
		// fullLen stays 0 until the header has been parsed into the full packet length
		int cnt = 0, preLen = 0, retLen = 11, fullLen = 0, byteRead = 0;
		// Receives in two phases. It reads until at least retLen (11) header bytes have arrived,
		// then asks preGetDataLen for the full packet length and requests only the remaining
		// bytes. Example: a 1300-byte reply whose first read returns 20 bytes sets fullLen to 1300
		// and preLen to 1280, so the next read asks for min(1280, 4076) = 1280 bytes.
		long nowTime = 0;
		int packetLen=idCardReaderSendData.getPacketLen();
		if(idCardReaderSendData.packet(mInBuffer)==false)
		{
			res = false;
			return res;
		}
		// Stale input is flushed before sending, so the first bytes read belong to this command's
		// reply.
		resetPort(transportTag);
		if(sendBuffer(transportTag, mInBuffer, packetLen, 500))
		{
			nowTime = System.currentTimeMillis();
			preLen = mTempBuffer.length;

			// Elapsed time is taken as an absolute value, so a backwards step of the system clock
			// still counts toward the timeout.
			while (Math.abs(System.currentTimeMillis() - nowTime) < timeout) 
			{
				// Each read waits at most 200 ms. Its size is capped by the space left in
				// mOutBuffer, so cnt can never exceed 4096.
				byteRead = readBuffer(transportTag, mTempBuffer, Math.min(preLen, mOutBuffer.length - cnt), 200);
				if (byteRead > 0)
				{
					System.arraycopy(mTempBuffer, 0, mOutBuffer, cnt, byteRead);
					cnt += byteRead;
				}
				if (fullLen == 0 && cnt >= retLen)
				{
					retLen = fullLen = idCardReaderRetData.preGetDataLen(mOutBuffer);
					// A declared length larger than the 4096-byte reply buffer aborts at once
					// instead of waiting for data that cannot fit.
					if (fullLen > mOutBuffer.length)
					{
						res = false;
						return res;
					}
				}
				if (byteRead > 0 && fullLen > 0)
				{
					// After the header is parsed, each later read asks only for the bytes still
					// missing, so a following reply is not consumed into this one.
					preLen = retLen - cnt;
				}
				if (cnt >= retLen)
				{
					break;
				}
			}//检测回传数据长度
			// Fails if the loop timed out before retLen bytes arrived, or if the reply does not
			// unpack.
			if (cnt < retLen || !idCardReaderRetData.unPacket(mOutBuffer)){
				res=false;
			}
		}else{
			res=false;
		}
		return res;
	}

	private boolean controlDevice_HID(int transportTag, IDCardReaderSendData idCardReaderSendData, IDCardReaderRetData idCardReaderRetData, int timeout) 
	{
		// Same two-phase receive as controlDevice_serial, but with a 6-byte header and the HID
		// variants of the length, pack and unpack methods.
		boolean res = true;
		// fullLen stays 0 until the header has been parsed into the full packet length
		int cnt = 0, preLen = 0, retLen = 6, fullLen = 0, byteRead = 0;
		long nowTime = 0;
		// HID packets use their own length and layout, taken from getHIDPacketLen and packetHID
		// rather than the serial methods.
		int packetLen=idCardReaderSendData.getHIDPacketLen();
		if(idCardReaderSendData.packetHID(mInBuffer)==false)
		{
			res = false;
			return res;
		}
		resetPort(transportTag);
		if(sendBuffer(transportTag, mInBuffer, packetLen, 500))
		{
			nowTime = System.currentTimeMillis();
			preLen = mTempBuffer.length;

			while (Math.abs(System.currentTimeMillis() - nowTime) < timeout) 
			{
				byteRead = readBuffer(transportTag, mTempBuffer, Math.min(preLen, mOutBuffer.length - cnt), 200);
				if (byteRead > 0)
				{
					System.arraycopy(mTempBuffer, 0, mOutBuffer, cnt, byteRead);
					cnt += byteRead;
				}
				if (fullLen == 0 && cnt >= retLen)
				{
					// preGetHIDDataLen reads the full reply length from the first 6 bytes; the
					// loop then waits for that many.
					retLen = fullLen = idCardReaderRetData.preGetHIDDataLen(mOutBuffer);
					if (fullLen > mOutBuffer.length)
					{
						res = false;
						return res;
					}
				}
				if (byteRead > 0 && fullLen > 0)
				{
					preLen = retLen - cnt;
				}
				if (cnt >= retLen)
				{
					break;
				}
			}//检测回传数据长度
			if (cnt < retLen || !idCardReaderRetData.unPacketHID(mOutBuffer)){
				res=false;
			}
		}else{
			res=false;
		}
		return res;
	}

	private boolean ic_controlDevice_serial(int transportTag, ICCardReaderSendData icCardReaderSendData, ICCardReaderRetData icCardReaderRetData, int timeout) 
	{
		// Same receive loop for IC-card packets, with a 6-byte header whose length PreGetLen
		// reads.
		boolean res = true;
		// fullLen stays 0 until the header has been parsed into the full packet length
		int cnt = 0, preLen = 0, retLen = 6, fullLen = 0, byteRead = 0;
		long nowTime = 0;
		int packetLen=icCardReaderSendData.getPacketLen();
		if(icCardReaderSendData.Packet(mInBuffer)==false)
		{
			res = false;
			return res;
		}
		resetPort(transportTag);
		if(sendBuffer(transportTag, mInBuffer, packetLen, 500))
		{
			nowTime = System.currentTimeMillis();
			preLen = mTempBuffer.length;

			while (Math.abs(System.currentTimeMillis() - nowTime) < timeout) 
			{
				byteRead = readBuffer(transportTag, mTempBuffer, Math.min(preLen, mOutBuffer.length - cnt), 200);
				if (byteRead > 0)
				{
					System.arraycopy(mTempBuffer, 0, mOutBuffer, cnt, byteRead);
					cnt += byteRead;
				}
				if (fullLen == 0 && cnt >= retLen)
				{
					retLen = fullLen = icCardReaderRetData.PreGetLen(mOutBuffer);
					if (fullLen > mOutBuffer.length)
					{
						res = false;
						return res;
					}
				}
				if (byteRead > 0 && fullLen > 0)
				{
					preLen = retLen - cnt;
				}
				if (cnt >= retLen)
				{
					break;
				}
			}//检测回传数据长度
			if (cnt < retLen || !icCardReaderRetData.UnPacket(mOutBuffer)){
				res=false;
			}
		}else{
			res=false;
		}
		return res;
	}


	//复位模块
	@Override
	public boolean reset(int transportTag) throws IDCardReaderException 
	{
		// Both paths treat status 0x90 as success. Any other status becomes -21000 minus the
		// signed byte; for example, a status byte of 0x91 (signed -111) gives -20889.
		synchronized (deviceLock) 
		{
			if (mbLibusb) {
				if (0!=mHandle)
				{   
					// The native return value is truncated to a byte before the comparison,
					// matching the byte-sized status on the packet path.
					byte status = (byte) SDTAPIService.Reset(mHandle);
					if (status == (byte) 0x90) {
						return true;
					}else {
						throw IDCardReaderException.resetIDCardDeviceFailed(-21000 - status);
					}
				}else {
					throw IDCardReaderException.resetIDCardDeviceFailed(-20001);
				}
			} else {
				try 
				{
					freeIDCardData();
					idCardReaderSendData.setCmd((byte) 0x10);
					idCardReaderSendData.setPara((byte) 0xff);   
					controlDevice(transportTag, idCardReaderSendData, idCardReaderRetData, 2000);
					// sw3 of the unpacked reply holds the command status on every identity-card
					// packet command.
					byte status = idCardReaderRetData.getSw3();
					if (status == (byte) 0x90) {
						return true;
					} else {
						throw IDCardReaderException.resetIDCardDeviceFailed(-21000 - status);
					}
				} catch (IDCardReaderException e) {
					LogHelper.e("sdtapiReset " + transportTag + " failed!" + "Reason: " + e.getMessage() + "Error code: " + e.getErrorCode()
					+ "Internal error code: " + e.getInternalErrorCode());
					throw IDCardReaderException.resetIDCardDeviceFailed(e.getErrorCode());
				}  
			}
		}
	} 
	//模块状态
	@Override
	public boolean getStatus(int transportTag) throws IDCardReaderException 
	{
		// Same structure as reset(), with command 0x11. Both paths throw instead of returning
		// false, so a true result is the only normal return.
		synchronized (deviceLock) 
		{
			if (mbLibusb) {
				if (0!=mHandle)
				{   
					byte status = (byte) SDTAPIService.Status(mHandle);
					if (status == (byte) 0x90) {
						return true;
					}else {
						throw IDCardReaderException.getstatusIDCardDeviceFailed(-21000 - status);
					}
				}else {
					throw IDCardReaderException.getstatusIDCardDeviceFailed(-20001);
				}
			} 
			else {
				try 
				{
					freeIDCardData();
					idCardReaderSendData.setCmd((byte) 0x11);
					idCardReaderSendData.setPara((byte) 0xff);   
					controlDevice(transportTag, idCardReaderSendData, idCardReaderRetData, 2000);
					byte status = idCardReaderRetData.getSw3();
					if (status == (byte) 0x90) {
						return true;
					} else {
						throw IDCardReaderException.getstatusIDCardDeviceFailed(-21000 - status);
					}
				} catch (IDCardReaderException e) {
					LogHelper.e("sdtapiStatus " + transportTag + " failed!" + "Reason: " + e.getMessage() + "Error code: " + e.getErrorCode()
					+ "Internal error code: " + e.getInternalErrorCode());
					throw IDCardReaderException.getstatusIDCardDeviceFailed(e.getErrorCode());
				}
			}
		}

	}

	public byte[] getSAMIDBuffer(int transportTag) throws IDCardReaderException 
	{

		// Sends the same command as getSAMID but returns the raw reply data. It returns null in
		// native mode or when the reply carries no data. Exceptions are not caught or re-mapped
		// here.
		synchronized (deviceLock) 
		{
			byte status = 0;
			byte[] SAMBuff = null;
			//獲取SAMID
			if (mbLibusb) {
				return null;
			}else
			{
				freeIDCardData();
				idCardReaderSendData.setCmd((byte) 0x12);
				idCardReaderSendData.setPara((byte) 0xff);
				controlDevice(transportTag, idCardReaderSendData, idCardReaderRetData, 2000);
				status = idCardReaderRetData.getSw3();
				if (status != (byte) 0x90)
				{
					throw IDCardReaderException.getstatusIDCardDeviceFailed(-21000 - status);
				}
				int dataLength = idCardReaderRetData.getDataLen();
				if (dataLength > 0)
				{
					SAMBuff = new byte[dataLength];
					idCardReaderRetData.getData(SAMBuff);
				}
			}
			return SAMBuff;
		}

	}
	//獲取SAMID
	@Override
	public String getSAMID(int transportTag) throws IDCardReaderException 
	{
		// In native mode, SDTAPIService fills the buffer and reports the string length. On the
		// packet path, the string is built locally from the raw reply bytes.
		synchronized (deviceLock) 
		{
			//獲取SAMID
			if (mbLibusb) {
				if (0!=mHandle)
				{   
					byte[] buffer = new byte[256]; 
					int[] length = new int[1]; 
					// length starts as the buffer capacity and is overwritten with the number of
					// bytes actually returned.
					length[0]=256;
					int status = SDTAPIService.GetSAMIDStr(mHandle, buffer,length);
					if ((byte) status == (byte) 0x90)
					{
						return new String(buffer, 0, length[0]);
					}else {
						throw IDCardReaderException.getstatusIDCardDeviceFailed(-21000 - status);
					}
				}else {
					throw IDCardReaderException.getstatusIDCardDeviceFailed(-20001);
				}
			}else
			{
				try 
				{
					freeIDCardData();
					idCardReaderSendData.setCmd((byte) 0x12);
					idCardReaderSendData.setPara((byte) 0xff);
					controlDevice(transportTag, idCardReaderSendData, idCardReaderRetData, 2000);
					byte status = idCardReaderRetData.getSw3();
					if (status != (byte) 0x90)
					{
						throw IDCardReaderException.getstatusIDCardDeviceFailed(-21000 - status);
					}
					int dataLength = idCardReaderRetData.getDataLen();
					// The formatting below reads indices 0 to 15, so the reply must carry at least
					// 16 data bytes.
					byte[] SAMBuff = new byte[dataLength];
					idCardReaderRetData.getData(SAMBuff);

					// build the SAM ID string from the little-endian fields of the reply
					Formatter formatter = new Formatter();
					// Each mask keeps one shifted byte. Without them, sign extension from a
					// negative byte would spread into the higher bits. Example: bytes 4..7 =
					// 0x10,0x27,0x00,0x00 give byte1 = 0x2710 = 10000.
					int byte1 = (0x000000ff & SAMBuff[4])
							| (0x0000ff00 & (SAMBuff[5] << 8))
							| (0x00ff0000 & (SAMBuff[6] << 16))
							| (0xff000000 & (SAMBuff[7] << 24));
					int byte2 = (0x000000ff & SAMBuff[8])
							| (0x0000ff00 & (SAMBuff[9] << 8))
							| (0x00ff0000 & (SAMBuff[10] << 16))
							| (0xff000000 & (SAMBuff[11] << 24));
					int byte3 = (0x000000ff & SAMBuff[12])
							| (0x0000ff00 & (SAMBuff[13] << 8))
							| (0x00ff0000 & (SAMBuff[14] << 16))
							| (0xff000000 & (SAMBuff[15] << 24));      

					// Bytes 0 to 3 are printed as signed decimals in the order 1, 0, 3, 2,
					// followed by the literal "000" between byte1 and the last two integers. A
					// byte of 0x80 or above prints as a negative number.
					formatter.format("%d%d%d%d%d000%d%d",SAMBuff[1],SAMBuff[0],SAMBuff[3],SAMBuff[2],byte1,byte2,byte3);
					return formatter.toString();
				} catch (IDCardReaderException e) {
					LogHelper.e("sdtapiSAMID " + transportTag + " failed!" + "Reason: " + e.getMessage() + "Error code: " + e.getErrorCode()
					+ "Internal error code: " + e.getInternalErrorCode());
					throw IDCardReaderException.getstatusIDCardDeviceFailed(e.getErrorCode());
				}
			}
		}

	}
	//尋卡
	@Override
	public boolean findCard(int transportTag) throws IDCardReaderException 
	{
		// Unlike the other identity-card commands, success here is status 0x9f, not 0x90. Every
		// other status throws, so a false return does not occur.
		synchronized (deviceLock) {
			if (mbLibusb) {
				if (0!=mHandle)
				{   
					// Receives the card serial from the native call; its contents are not returned
					// to the caller.
					byte[] cardSN = new byte[32];
					int status = SDTAPIService.FindIDCard(mHandle, cardSN);
					if ((byte) status == (byte) 0x9f)
					{
						return true;
					}else {
						throw IDCardReaderException.findCardIDCardDeviceFailed(-21000 - status);
					}
				}else {
					throw IDCardReaderException.findCardIDCardDeviceFailed(-20001);
				}
			} else
			{
				try 
				{
					freeIDCardData();
					idCardReaderSendData.setCmd((byte) 0x20);
					idCardReaderSendData.setPara((byte) 0x01);
					controlDevice(transportTag, idCardReaderSendData, idCardReaderRetData, 2000);
					byte status = idCardReaderRetData.getSw3();
					if (status == (byte) 0x9f) {
						return true;
					} else {
						throw IDCardReaderException.findCardIDCardDeviceFailed(-21000 - status);
					}
				} catch (IDCardReaderException e) {
					LogHelper.e("sdtapiFind " + transportTag + " failed!" + "Reason: " + e.getMessage() + "Error code: " + e.getErrorCode()
					+ "Internal error code: " + e.getInternalErrorCode());
					throw IDCardReaderException.findCardIDCardDeviceFailed(e.getErrorCode());
				}
			}
		}
	}
	//選卡
	@Override
	public boolean selectCard(int transportTag) throws IDCardReaderException 
	{
		// Sends command 0x20 with parameter 0x02 to the same command group that findCard uses with
		// 0x01, and expects 0x90 on success.
		synchronized (deviceLock) 
		{
			if (mbLibusb) {
				if (0!=mHandle)
				{   
					byte[] cardSN = new byte[32];
					int status =SDTAPIService.SelectIDCard(mHandle, cardSN);
					if ((byte) status == (byte) 0x90)
					{
						return true;
					}else {
						throw IDCardReaderException.selectCardIDCardDeviceFailed(-21000 - status);
					}
				}else {
					throw IDCardReaderException.selectCardIDCardDeviceFailed(-20001);
				}
			}
			else {
				try 
				{
					freeIDCardData();
					idCardReaderSendData.setCmd((byte) 0x20);
					idCardReaderSendData.setPara((byte) 0x02);
					controlDevice(transportTag, idCardReaderSendData, idCardReaderRetData, 2000);
					byte status = idCardReaderRetData.getSw3();
					if (status == (byte) 0x90) {
						return true;
					} else {
						throw IDCardReaderException.selectCardIDCardDeviceFailed(-21000 - status);
					}
				} catch (IDCardReaderException e) {
					LogHelper.e("sdtapiSelect " + transportTag + " failed!" + "Reason: " + e.getMessage() + "Error code: " + e.getErrorCode()
					+ "Internal error code: " + e.getInternalErrorCode());
					throw IDCardReaderException.selectCardIDCardDeviceFailed(e.getErrorCode());
				}
			}
		}

	}    
	public boolean readCardManageNum(int transportTag, byte[] info,byte[] buffer) throws IDCardReaderException 
	{
		// Returns false without any device traffic if either buffer is missing or too small: info
		// needs 8 bytes and buffer needs 16. On success, a 24-byte reply is split with the first 8
		// bytes in info and the next 16 in buffer.
		synchronized (deviceLock) {
			if (null==info||null==buffer||info.length<8||buffer.length<16) {
				return false;
			}
			if (mbLibusb) {
				if (0!=mHandle)
				{   
					byte[] szCardMNG = new byte[24];
					int status = SDTAPIService.ReadCardManage(mHandle, szCardMNG);
					if ((byte) status == (byte) 0x90)
					{
						System.arraycopy(szCardMNG, 0, info, 0,8);
						System.arraycopy(szCardMNG, 8, buffer, 0,16);
						return true;
					}else {
						throw IDCardReaderException.selectCardIDCardDeviceFailed(-21000 - status);
					}
				}else {
					throw IDCardReaderException.ReadCardManageFaile(-20001);
				}
			}
			else {
				try 
				{
					freeIDCardData();
					idCardReaderSendData.setCmd((byte) 0x30);
					idCardReaderSendData.setPara((byte) 0x05);
					controlDevice(transportTag, idCardReaderSendData, idCardReaderRetData, 2000);
					byte status = idCardReaderRetData.getSw3();
					if (status != (byte) 0x90) {
						throw IDCardReaderException.selectCardIDCardDeviceFailed(-21000 - status);
					} else {
						// getData fills the 24-byte array from the reply before the split below.
						byte[] bydata = new byte[24];
						idCardReaderRetData.getData(bydata);
						System.arraycopy(bydata, 0, info, 0,8);
						System.arraycopy(bydata, 8, buffer, 0,16);
						return true;
					}
				} catch (IDCardReaderException e) {
					LogHelper.e("sdtapiSelect " + transportTag + " failed!" + "Reason: " + e.getMessage() + "Error code: " + e.getErrorCode()
					+ "Internal error code: " + e.getInternalErrorCode());
					throw IDCardReaderException.ReadCardManageFaile(e.getErrorCode());
				}
			}
		}
	} 

	private int readCard_Imp(int transportTag, int type, IDCardInfo info)
	{
		// Returns a card-type code: 1 or 3 fills an IDCardInfo, 2 fills an IDPRPCardInfo, and 0
		// means nothing was parsed. Every exception inside is logged and turned into 0, so callers
		// can retry in a loop.
		int ret=0;
		// Both results are cleared first, so after a failed attempt the getters return null rather
		// than an older card.
		mIDCardInfo=null;
		mPRPIDCardInfo=null;
		try{
			if (mbLibusb) {
				if (0!=mHandle)
				{   
					int[] len = new int[1];
					// len is an in/out value: the buffer capacity on the way in and the reply
					// length on the way out.
					len[0] = 4096;
					int status = 0;
					if (type == 0) {
						status = SDTAPIService.ReadBaseMsgBuffer(mHandle, mOutBuffer,len);
					} else if(type == 1) {
						status = SDTAPIService.ReadBaseFPMsgBuffer(mHandle, mOutBuffer,len);
					}else {
						// Only types 0 and 1 are accepted. Any other type throws -20011, which the
						// catch at the end turns into a return of 0.
						throw IDCardReaderException.readCardIDCardDeviceFailed(-20011);
					}
					if ((byte) status == (byte) 0x90) {
						if (type==0) {
							// Type 0 replies are classified with CheckType and parsed with
							// unPacket; type 1 replies use CheckTypeEx and unPacketExt.
							ret=IDPRPCardInfo.CheckType(mOutBuffer,len[0]);
							if (2==ret) {
								mPRPIDCardInfo=new IDPRPCardInfo();
								mPRPIDCardInfo.unPacket(mOutBuffer, len[0]);
							}else if(ret == 1 || ret == 3){
								// If the caller passed an object, it is filled in place and also
								// kept as the last card; otherwise a new one is allocated.
								if (info!=null) {
									mIDCardInfo=info;
								}else {
									mIDCardInfo=new IDCardInfo();
								}
								mIDCardInfo.setCardType(ret);//设置卡类型
								mIDCardInfo.unPacket(mOutBuffer,len[0]);
							}else {
								// An unrecognized classification is reported as 0, so it looks
								// like a failed read and the caller's loop retries.
								ret=0;
							}

						}else if(type == 1) {
							ret=IDPRPCardInfo.CheckTypeEx(mOutBuffer,len[0]);
							if (2==ret) {
								mPRPIDCardInfo=new IDPRPCardInfo();
								mPRPIDCardInfo.unPacketExt(mOutBuffer, len[0]);
							}else if (ret == 1 || ret == 3){
								if (info!=null) {
									mIDCardInfo=info;
								}else {
									mIDCardInfo=new IDCardInfo();
								}
								mIDCardInfo.setCardType(ret);//设置卡类型
								mIDCardInfo.unPacketExt(mOutBuffer,len[0]);
							}else {
								ret=0;
							}
						}
					}else {
						throw IDCardReaderException.readCardIDCardDeviceFailed(-21000 - status);
					}
				}else {
					throw IDCardReaderException.readCardIDCardDeviceFailed(-20001);
				}
			} else 
			{
				freeIDCardData(); 
				idCardReaderSendData.setCmd((byte) 0x30);
				if (type == 0) {
					idCardReaderSendData.setPara((byte) 0x01);
				} else if(type == 1) {
					idCardReaderSendData.setPara((byte) 0x10);
				}else {
					throw IDCardReaderException.readCardIDCardDeviceFailed(-20011);
				}
				controlDevice(transportTag, idCardReaderSendData, idCardReaderRetData, 2000);
				byte status = idCardReaderRetData.getSw3();
				if (status != (byte) 0x90) {
					throw IDCardReaderException.readCardIDCardDeviceFailed(-21000 - status);
				} else {
					// prepare data for parsing
					int dataLength = idCardReaderRetData.getDataLen(); 
					// The reply data is copied into an array of exactly its length, so the type
					// checks and parsers see no trailing bytes from mOutBuffer.
					byte[] temp_buffer = new byte[dataLength];
					idCardReaderRetData.getData(temp_buffer);

					if (type == 0) {
						ret=IDPRPCardInfo.CheckType(temp_buffer,dataLength);
						if (2==ret) {
							mPRPIDCardInfo=new IDPRPCardInfo();
							mPRPIDCardInfo.unPacket(temp_buffer, dataLength);
						}else if(ret == 1 || ret == 3){
							if (info!=null) {
								mIDCardInfo=info;
							}else {
								mIDCardInfo=new IDCardInfo();
							}
							mIDCardInfo.setCardType(ret);//设置卡类型
							mIDCardInfo.unPacket(temp_buffer,dataLength);
						}else {
							ret=0;
						}

					} else if(type == 1) {
						ret=IDPRPCardInfo.CheckTypeEx(temp_buffer,dataLength);
						if (2==ret) {
							mPRPIDCardInfo=new IDPRPCardInfo();
							mPRPIDCardInfo.unPacketExt(temp_buffer, dataLength);
						}else if (ret == 1 || ret == 3){
							if (info!=null) {
								mIDCardInfo=info;
							}else {
								mIDCardInfo=new IDCardInfo();
							}
							mIDCardInfo.setCardType(ret);//设置卡类型
							mIDCardInfo.unPacketExt(temp_buffer,dataLength);
						}else {
							ret=0;
						}
					}
				}

			}

		} catch (IDCardReaderException e) {
			LogHelper.e("readCard " + transportTag + " failed!" + "Reason: " + e.getMessage() + "Error code: " + e.getErrorCode()
			+ "Internal error code: " + e.getInternalErrorCode());
			ret=0;
		}
		return ret;
	}

	//读卡
	@Override
	public boolean readCard(int transportTag, int type,IDCardInfo info) throws IDCardReaderException {
		// Retries readCard_Imp for up to 500 ms until it reports a card type. It returns true only
		// for type 1; a type 2 or 3 card still fills the matching last-card field, but the method
		// returns false.
		synchronized (deviceLock) 
		{
			boolean ret = false;
			long nowTime = System.currentTimeMillis();
			int lastType = 0;
			while (Math.abs(System.currentTimeMillis() - nowTime) < 500) {

				lastType=readCard_Imp(transportTag,type,info);
				if (lastType>0) {
					break;
				}
			}
			if (1==lastType) {
				IDCardInfo tempCard=getLastIDCardInfo();
				ret=true;
			}
			return ret;
		}
	}
	/**
	 * Same 500 ms retry as readCard, but it returns the type code (0 to 3) so callers can pick the
	 * right getter, and it always lets readCard_Imp allocate a new info object.
	 */
	public int readCardEx(int transportTag, int type) throws IDCardReaderException {
		synchronized (deviceLock) 
		{
			long nowTime = System.currentTimeMillis();
			int lastType = 0;
			while (Math.abs(System.currentTimeMillis() - nowTime) < 500) {

				lastType=readCard_Imp(transportTag,type,null);
				if (lastType>0) {
					break;
				}
			}
			return lastType;
		}
	}

	/**
	 * Releases the transport and nulls every buffer and packet object. Any later command on this
	 * instance has nothing to work with, so close() must come before this call.
	 */
	@Override
	public void destroy() 
	{
		synchronized (deviceLock) 
		{
			transportDevice.destroy();
			mOutBuffer = null;
			mInBuffer =null;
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
	 * The IC-card commands are refused on USB unless SetBaudRate was called. The payload is key
	 * type, block, sector and a 6-byte key, 9 bytes in all.
	 */
	@Override
	public boolean MF_Read(int transportTag, byte key_type, byte block, byte sector, byte[] key, byte[] snr, byte[] dataCard) throws IDCardReaderException {
		synchronized (deviceLock) 
		{   
			try 
			{                
				if (transportDevice.getType()==TransportType.USB&&-1==BaudRate) {
					LogHelper.e("Check transportDevice type " + transportTag + " failed!" + "Reason: not support!");
					throw IDCardReaderException.TransportDeviceNotSupport(-20011);
				}
				freeICCardData();
				icCardReaderSendData.setCmd((byte) 0x20);

				byte[] senddata =new byte[3+6];
				senddata[0] = key_type;
				senddata[1] = block;
				senddata[2] = sector;
				if (key.length!=6) {
					LogHelper.e("MF_Read " + transportTag + " failed!" + "Reason: ERROR KEY");
					throw IDCardReaderException.MFReadICCardDeviceFailed(-20018);
				} 
				System.arraycopy(key, 0, senddata, 3, key.length);
				icCardReaderSendData.setData(senddata);
				ic_controlDevice(transportTag,icCardReaderSendData,icCardReaderRetData,2000);
				// IC replies report success as status 0, unlike the 0x90 and 0x9f status bytes of
				// the identity-card commands.
				int status = icCardReaderRetData.getStatus();      
				if (status != 0){
					throw IDCardReaderException.selectCardIDCardDeviceFailed(-21000 - status);
				}
				int dataLength = icCardReaderRetData.getDataLen();
				// The reply's last byte is dropped. The first 4 remaining bytes go to snr and the
				// rest to dataCard. Example: dataLength 21 leaves 20 bytes, 4 of them serial and
				// 16 of them data.
				byte[] bydata = new byte[dataLength-1];
				byte[] data = icCardReaderRetData.getData();
				System.arraycopy(data, 0, bydata, 0,dataLength-1);

				//分离出卡号与数据
				System.arraycopy(bydata, 0, snr, 0,4);
				// dataCard must hold dataLength minus 5 bytes, or the call fails with -20017; snr
				// needs at least 4 bytes.
				if (dataCard.length<dataLength-1-4) {
					LogHelper.e("MF_Read " + transportTag + " failed!" + "Reason: dataCard space is empty or enough!");
					throw IDCardReaderException.MFReadICCardDeviceFailed(-20017);
				} 
				System.arraycopy(bydata, 4, dataCard, 0,dataLength-1-4);
				return true;
			} catch (IDCardReaderException e) {
				LogHelper.e("MF_Read " + transportTag + " failed!" + "Reason: " + e.getMessage() + "Error code: " + e.getErrorCode()
				+ "Internal error code: " + e.getInternalErrorCode());
				throw IDCardReaderException.MFReadICCardDeviceFailed(e.getErrorCode());
			}
		}
	}

	/**
	 * The transport check sits outside the try, so its -20011 reaches the caller unwrapped; errors
	 * inside the try are rewrapped as write failures.
	 */
	@Override
	public boolean MF_Write(int transportTag, byte key_type, byte block, byte sector, byte[] key, byte[] dataCard, byte[] respBuff) throws IDCardReaderException {
		synchronized (deviceLock) 
		{
			if (transportDevice.getType()==TransportType.USB&&-1==BaudRate) {
				LogHelper.e("Check transportDevice type " + transportTag + " failed!" + "Reason: not support!");
				throw IDCardReaderException.TransportDeviceNotSupport(-20011);
			}
			try 
			{
				freeICCardData();
				icCardReaderSendData.setCmd((byte) 0x21);

				// The payload is 9 header and key bytes followed by all of dataCard, so the block
				// data length is whatever the caller passes.
				byte[] senddata =new byte[3+6+dataCard.length];

				senddata[0] = key_type;
				senddata[1] = block;
				senddata[2] = sector;
				if (key.length!=6) {
					LogHelper.e("MF_Read " + transportTag + " failed!" + "Reason: ERROR KEY");
					throw IDCardReaderException.MFWriteICCardDeviceFailed(-20018);
				} 
				System.arraycopy(key, 0, senddata, 3, 6);
				System.arraycopy(dataCard, 0,senddata, 3+6, dataCard.length);
				icCardReaderSendData.setData(senddata);
				ic_controlDevice(transportTag,icCardReaderSendData,icCardReaderRetData,2000);
				int status = icCardReaderRetData.getStatus();      
				if (status != 0){
					throw IDCardReaderException.MFWriteICCardDeviceFailed(-21000 - status);
				}
				int dataLength = icCardReaderRetData.getDataLen();
				// Everything except the reply's last byte is copied to respBuff, which must be at
				// least dataLength minus 1 bytes long.
				byte[] bydata = new byte[dataLength-1];
				byte[] data = icCardReaderRetData.getData();
				System.arraycopy(data, 0, bydata, 0,dataLength-1);
				System.arraycopy(bydata, 0,respBuff, 0,dataLength-1);       

				return true;
			} catch (IDCardReaderException e) {
				LogHelper.e("MF_Write " + transportTag + " failed!" + "Reason: " + e.getMessage() + "Error code: " + e.getErrorCode()
				+ "Internal error code: " + e.getInternalErrorCode());
				throw IDCardReaderException.MFWriteICCardDeviceFailed(e.getErrorCode());
			}
		}
	}

	/**
	 * Sends block and sector with command 0x25. From the reply, the last byte and the first byte
	 * are both skipped. Example: dataLength 6 yields 4 bytes in cardNum, taken from reply bytes 1
	 * to 4.
	 */
	@Override
	public boolean MF_GET_SNR(int transportTag,byte block, byte sector, byte[] cardNum) throws IDCardReaderException {
		synchronized (deviceLock) {
			if (transportDevice.getType()==TransportType.USB&&-1==BaudRate) {
				LogHelper.e("Check transportDevice type " + transportTag + " failed!" + "Reason: not support!");
				throw IDCardReaderException.TransportDeviceNotSupport(-20011);
			}
			try {
				freeICCardData();
				icCardReaderSendData.setCmd((byte) 0x25);
				byte[] senddata =new byte[2];
				senddata[0] = block;
				senddata[1] = sector;

				icCardReaderSendData.setData(senddata);
				ic_controlDevice(transportTag,icCardReaderSendData,icCardReaderRetData,2000);
				int status = icCardReaderRetData.getStatus();      
				if (status != 0){
					throw IDCardReaderException.MF_GET_SNRICCardDeviceFailed(-21000 - status);
				}
				int dataLength = icCardReaderRetData.getDataLen();
				byte[] bydata = new byte[dataLength-1];
				byte[] data = icCardReaderRetData.getData();
				System.arraycopy(data, 0, bydata, 0, dataLength-1);

				if (cardNum.length<dataLength-1-1) {
					LogHelper.e("MF_GET_SNR " + transportTag + " failed!" + "Reason: cardNum space is empty or not enough!");
					throw IDCardReaderException.MF_GET_SNRICCardDeviceFailed(-20017);
				} 
				System.arraycopy(bydata, 1, cardNum, 0,dataLength-1-1);
				return true;
			} catch (IDCardReaderException e) {
				LogHelper.e("MF_GET_SNR " + transportTag + " failed!" + "Reason: " + e.getMessage() + "Error code: " + e.getErrorCode()
				+ "Internal error code: " + e.getInternalErrorCode());
				throw IDCardReaderException.MF_GET_SNRICCardDeviceFailed(e.getErrorCode());
			}     
		}
	}

	public boolean MF_GET_NIDCardNum(int transportTag,byte lock, byte block, byte[] physicalCardNum) throws IDCardReaderException {

		// Command 0x26 with a two-byte payload. Unlike MF_GET_SNR, only the last reply byte is
		// dropped, so physicalCardNum receives dataLength minus 1 bytes.
		synchronized (deviceLock) {
			if (transportDevice.getType()==TransportType.USB&&-1==BaudRate) {
				LogHelper.e("Check transportDevice type " + transportTag + " failed!" + "Reason: not support!");
				throw IDCardReaderException.TransportDeviceNotSupport(-20011);
			}
			try
			{
				freeICCardData();
				icCardReaderSendData.setCmd((byte) 0x26);
				byte[] senddata =new byte[2];
				senddata[0] = lock;
				senddata[1] = block;
				icCardReaderSendData.setData(senddata); 
				ic_controlDevice(transportTag,icCardReaderSendData,icCardReaderRetData,2000);
				int status = icCardReaderRetData.getStatus();      
				if (status != 0){
					throw IDCardReaderException.MF_GET_PhysicalCardNumICCardDeviceFailed(-21000 - status);
				}
				int dataLength = icCardReaderRetData.getDataLen();
				byte[] bydata = new byte[dataLength-1];
				byte[] data = icCardReaderRetData.getData();
				System.arraycopy(data, 0, bydata, 0, dataLength-1);
				if (physicalCardNum.length<dataLength-1) {
					LogHelper.e("MF_GET_PhysicalCardNum " + transportTag + " failed!" + "Reason: physicalCardNum space is empty or not enough!");
					throw IDCardReaderException.MF_GET_PhysicalCardNumICCardDeviceFailed(-20017);
				} 
				System.arraycopy(bydata, 0, physicalCardNum, 0,dataLength-1);

				return true;
			} catch (IDCardReaderException e) {
				LogHelper.e("MF_GET_PhysicalCardNum " + transportTag + " failed!" + "Reason: " + e.getMessage() + "Error code: " + e.getErrorCode()
				+ "Internal error code: " + e.getInternalErrorCode());
				throw IDCardReaderException.MF_GET_PhysicalCardNumICCardDeviceFailed(e.getErrorCode());
			}
		} 

	}

	@Override
	public boolean Get_VersionNum(int transportTag, byte[] dataVersion) throws IDCardReaderException {
		// Command 0x86 is sent with no payload; the reply data minus its last byte is copied into
		// dataVersion.
		synchronized (deviceLock) 
		{
			if (transportDevice.getType()==TransportType.USB&&-1==BaudRate) {
				LogHelper.e("Check transportDevice type " + transportTag + " failed!" + "Reason: not support!");
				throw IDCardReaderException.TransportDeviceNotSupport(-20011);
			}
			try 
			{
				freeICCardData();
				icCardReaderSendData.setCmd((byte) 0x86);
				ic_controlDevice(transportTag,icCardReaderSendData,icCardReaderRetData,2000);
				int status = icCardReaderRetData.getStatus();      
				if (status != 0){
					throw IDCardReaderException.Get_VersionNumICCardDeviceFailed(-21000 - status);
				}
				int dataLength = icCardReaderRetData.getDataLen();
				byte[] bydata = new byte[dataLength-1];
				byte[] data = icCardReaderRetData.getData();
				System.arraycopy(data, 0, bydata, 0, dataLength-1);

				if (dataVersion.length<dataLength-1) {
					LogHelper.e("Get_VersionNum " + transportTag + " failed!" + "Reason: dataVersion space is empty or not enough!");
					throw IDCardReaderException.Get_VersionNumICCardDeviceFailed(-20017);
				}
				System.arraycopy(bydata, 0, dataVersion, 0,dataLength-1);

				return true;
			} catch (IDCardReaderException e) {
				LogHelper.e("Get_VersionNum " + transportTag + " failed!" + "Reason: " + e.getMessage() + "Error code: " + e.getErrorCode()
				+ "Internal error code: " + e.getInternalErrorCode());
				throw IDCardReaderException.Get_VersionNumICCardDeviceFailed(e.getErrorCode());
			}     
		}
	}
	public void SetBaudRate(int baudRate){
		// Non-positive values are ignored, so once a rate is set it cannot be returned to the
		// unset -1 state. open() uses it only if it is set before open() is called.
		if (baudRate>0) {
			BaudRate=baudRate;
		}
	}

	public boolean ISO14443A_SetHalt(int transportTag,byte dataType) throws IDCardReaderException {
		// Command 0x06 with one mode byte, which must be 0x4E or 0x41 ('N' or 'A' in ASCII). Any
		// other mode returns false before anything is sent.
		synchronized (deviceLock) {
			if (transportDevice.getType()==TransportType.USB&&-1==BaudRate) {
				LogHelper.e("Check transportDevice type " + transportTag + " failed!" + "Reason: not support!");
				throw IDCardReaderException.TransportDeviceNotSupport(-20011);
			}
			try {
				freeICCardData();
				icCardReaderSendData.setCmd((byte)0x06);
				if (dataType != 0x4E && dataType != 0x41) {
					LogHelper.e("Error  dateType ! Only select N or A");
					return false;
				}
				byte[] send =new byte[1];
				send[0] = dataType;
				icCardReaderSendData.setData(send);
				ic_controlDevice(transportTag,icCardReaderSendData,icCardReaderRetData,2000);
				int status = icCardReaderRetData.getStatus();      
				if (status != 0)
				{
					// On a non-zero status, the first reply data byte is logged as the device's
					// own error code before the exception is thrown.
					byte[] bydata = new byte[1];
					int dataLength = icCardReaderRetData.getDataLen();
					byte[] data = icCardReaderRetData.getData();
					System.arraycopy(data, 0, bydata, 0, 1);
					LogHelper.e("SerHalt Erroor return code: "+bydata[0]);
					throw IDCardReaderException.MF_SET_HaltFailed(-21000 - status);
				}
				return true;
			} catch (IDCardReaderException e) {
				LogHelper.e("SetHalt failed " + transportTag + " failed!" + "Reason: " + e.getMessage() + "Error code: " + e.getErrorCode()
				+ "Internal error code: " + e.getInternalErrorCode());
				throw IDCardReaderException.MF_SET_HaltFailed(e.getErrorCode());
			}

		}

	}

	public boolean ISO15693_Inventory(int transportTag,byte flg, byte commond, byte dataLen,byte[] data,byte[] output) throws IDCardReaderException {
		synchronized (deviceLock) {
			{
				if (transportDevice.getType()==TransportType.USB&&-1==BaudRate) {
					LogHelper.e("Check transportDevice type " + transportTag + " failed!" + "Reason: not support!");
					throw IDCardReaderException.TransportDeviceNotSupport(-20011);
				}
				// Argument checks fail with -9999: output must hold 8 bytes, and when dataLen is
				// positive, data must be exactly that long.
				if (null==output||output.length<8||(dataLen>0&&(null==data||data.length!=dataLen))) {
					throw IDCardReaderException.ISO15693_INVENTORY_Failed(-9999);
				}
				freeICCardData();
				icCardReaderSendData.setCmd((byte) 16);

				byte[] sendData = new byte[3+dataLen];
				sendData[0] = flg;
				sendData[1] = commond;
				sendData[2] = dataLen;
				if (dataLen>0) {
					System.arraycopy(data, 0, sendData, 3, dataLen);
				}
				icCardReaderSendData.setData(sendData);
				ic_controlDevice(transportTag,icCardReaderSendData,icCardReaderRetData,2000);
				int status = icCardReaderRetData.getStatus(); 
				if (status != 0)
				{
					byte[] bydata = new byte[1];
					int dataLength = icCardReaderRetData.getDataLen();
					byte[] icdata = icCardReaderRetData.getData();
					System.arraycopy(icdata, 0, bydata, 0, 1);
					LogHelper.e("ISO15693_Inventory Erroor return code: "+bydata[0]);
					throw IDCardReaderException.ISO15693_INVENTORY_Failed(-21000 - status);
				}
				// Only the first 8 bytes of the reply data are returned; a shorter reply gives
				// false instead of an exception.
				byte[] bydata = icCardReaderRetData.getData();
				if (bydata.length>=8) {
					System.arraycopy(bydata, 0, output, 0, 8);
					return true;
				}else {
					return false;
				}
			}
		}
	}

	public boolean GetDNCode(int transportTag, byte[] output) throws IDCardReaderException {
		// A null output returns false before the lock is taken and before any device traffic.
		if (null == output) {
			return false;
		}
		synchronized (deviceLock) 
		{
			if (transportDevice.getType()==TransportType.USB&&-1==BaudRate) {
				LogHelper.e("Check transportDevice type " + transportTag + " failed!" + "Reason: not support!");
				throw IDCardReaderException.TransportDeviceNotSupport(-20011);
			}
			try 
			{
				freeICCardData();
				// Command 0x29 is sent with the fixed payload 0x26, 0x00. The reply data minus its
				// last byte is copied to output, which must be large enough or the call fails with
				// -20017.
				icCardReaderSendData.setCmd((byte)0x29);
				byte[] senddata =new byte[2];
				senddata[0] = 0x26;
				senddata[1] = 0x00;
				icCardReaderSendData.setData(senddata);
				ic_controlDevice(transportTag,icCardReaderSendData,icCardReaderRetData,2000);
				int status = icCardReaderRetData.getStatus();      
				if (status != 0){
					throw IDCardReaderException.MF_GET_PhysicalCardNumICCardDeviceFailed(-21000 - status);
				}
				int dataLength = icCardReaderRetData.getDataLen();
				byte[] bydata = new byte[dataLength-1];
				byte[] data = icCardReaderRetData.getData();
				System.arraycopy(data, 0, bydata, 0, dataLength-1);

				if (output.length<dataLength-1) {
					LogHelper.e("GetDNCode "+ transportTag + " failed!" + "Reason: dncode space is empty or not enough!");
					throw IDCardReaderException.GetDNCodeFail(-20017);
				}
				System.arraycopy(bydata, 0, output, 0,dataLength-1);

				return true;
			} catch (IDCardReaderException e) {
				LogHelper.e("GetDNCode " + transportTag + " failed!" + "Reason: " + e.getMessage() + "Error code: " + e.getErrorCode()
				+ "Internal error code: " + e.getInternalErrorCode());
				throw IDCardReaderException.GetDNCodeFail(e.getErrorCode());
			}     
		}
	}

	public String GetBankCardNum(int transportTag) throws IDCardReaderException {
		synchronized (deviceLock) {
			{
				if (transportDevice.getType()==TransportType.USB&&-1==BaudRate) {
					LogHelper.e("Check transportDevice type " + transportTag + " failed!" + "Reason: not support!");
					throw IDCardReaderException.TransportDeviceNotSupport(-20011);
				}
				{
					freeICCardData();
					icCardReaderSendData.setCmd((byte)0x27); 
					byte[] senddata =new byte[2];
					senddata[0] = 0x24;
					senddata[1] = 0x00; 
					icCardReaderSendData.setData(senddata);
					ic_controlDevice(transportTag,icCardReaderSendData,icCardReaderRetData,2000);
					int status = icCardReaderRetData.getStatus();      
					if (status != 0){
						byte[] bydata = new byte[1];
						byte[] icdata = icCardReaderRetData.getData();
						System.arraycopy(icdata, 0, bydata, 0, 1);
						LogHelper.e("GetBankCardNum Error return code: "+bydata[0]);
						throw IDCardReaderException.GetBankCardNumFail(-21000 - status);
					}

					// The first data byte is the number of characters to keep from the hex text of
					// the remaining bytes.
					byte[] bydata = icCardReaderRetData.getData();
					int len=icCardReaderRetData.getDataLen();
					byte recLen=bydata[0];
					String tempStr="";
					// The bound allows two hex characters per data byte. Example: 4 data bytes
					// give a limit of (4-1)<<1 = 6, so a recLen of 5 keeps the first 5 characters.
					// A recLen of 0, a negative value (first byte 0x80 or above) or one above the
					// limit returns an empty string.
					if (recLen>0&&recLen<=((bydata.length-1)<<1)) {
						tempStr=ToolUtils.bytesToHexString(bydata, 1, bydata.length-1);
						LogHelper.i("Org cardNum = "+tempStr);
						tempStr=tempStr.substring(0,recLen);
						LogHelper.i("carLen = :"+recLen+",cardNum = "+tempStr);
					}else {
						LogHelper.e("cardNumLen = "+recLen+",but dataLen = "+(bydata.length-1));
					}



					return tempStr;

				}     
			}
		}
	}

}
