/*
 * Drives a fingerprint module over a USB or serial-port transport using a request/reply packet
 * protocol. Most public operations take deviceLock, load a command, flag, parameter and optional
 * payload into the shared mInData, and hand it to controlDevice. controlDevice packs and sends the
 * request, then reads replies through readData into mTempBuffer and unpacks them into mOutData,
 * returning a small status code. Image retrieval follows that first reply with extended packets
 * read by readDataExt and acknowledged through responseDataExt. Enrolment and firmware upgrade
 * split sending from reading with sendCMDData and readCMDData. Every command path reuses the same
 * buffers and data objects, so commands must not overlap; the private _imp helpers expect the
 * caller to already hold deviceLock.
 */
package com.quanetia.android.biometric.module.fingerprint;

import android.content.Context;

import com.quanetia.android.biometric.core.device.BiometricDevice;
import com.quanetia.android.biometric.core.device.TransportType;
import com.quanetia.android.biometric.core.exception.BiometricTransportException;
import com.quanetia.android.biometric.core.utils.LogHelper;
import com.quanetia.android.biometric.core.utils.ToolUtils;
import com.quanetia.android.biometric.module.fingerprint.exception.FingerprintSensorException;
import com.quanetia.android.biometric.module.fingerprint.meta.FingerprintData;
import com.quanetia.android.biometric.module.fingerprint.meta.FingerprintDataExt;
import com.quanetia.android.biometric.module.fingerprint.meta.FingerprintImage;

import java.util.HashMap;
import java.util.Map;

public class FingerprintSensor extends BiometricDevice implements FingerprintInterface {
	/**
	 * setFingerprintCaptureListener stores each listener under this prefix plus the device index,
	 * so device 0 maps to "key.capture.listener.0".
	 */
	public static final String KEY_CAPTURE_LISTENER_PREFIX = "key.capture.listener.";

	/**
	 * Returned by controlDevice when the device answers with a no-data, not-prepared or no-press
	 * flag; capture callers turn it into a result of 0 rather than an error.
	 */
	private static final int STATUS_NO_DATA = 1;
	/**
	 * Returned by controlDevice and readCMDData when readData gets no bytes before its timeout.
	 * Errors are negative, so both positive codes stay distinct from failures.
	 */
	private static final int STATUS_NO_REP = 2;

	/**
	 * Payload size of the most recent acquireTemplate reply. clearLastBuffer also goes through
	 * acquireTemplate, so startCapture overwrites it.
	 */
	private int lastTempLen = 0;
	private String strSerialNumber = "";
	private String firmwareVersion = "";
	private static final String gVersion = "2.0.29	20200310";
	/**
	 * Set by open when the algorithm version reads 0x3f or 0x0f. When it is true, open skips the
	 * work-mode setup. open never clears it, so it stays true for the life of this object.
	 */
	private boolean mbNIDFPModule = false;
	private boolean mbClose = false;
	/**
	 * Always at least 100; setCaptureInterval ignores smaller values.
	 */
	private int mCaptureInterval = 100;

	/**
	 * Created lazily by the first retrieveLastImage and reused after that; it holds the width and
	 * height parsed from the first extended packet.
	 */
	private FingerprintImage mImgInfo = null;
	/**
	 * Reset to 0 by open and close; no other code in this class writes it.
	 */
	private int mExceptStatus = 0;

	/**
	 * Carries the outgoing packet in controlDevice and each raw chunk in readData. Because of
	 * this, no single transport read asks for more than 16 KiB.
	 */
	private byte[] mTransferBuffer = new byte[16 * 1024];
	/**
	 * Holds reassembled replies, serial-number text, firmware chunks and the template discarded by
	 * clearLastBuffer. At 128 KiB it is the largest target readData is given.
	 */
	private byte[] mTempBuffer = new byte[128 * 1024];
	private byte[] mInExtBuffer = new byte[128 * 1024];
	private byte[] mOutExtBuffer = new byte[128 * 1024];

	private byte[] mInBuffer = new byte[16 * 1024];
	private byte[] mOutBuffer = new byte[16 * 1024];
	/**
	 * Field initializers run in declaration order, so these wrappers see the arrays declared
	 * above; moving them above the arrays would pass null.
	 */
	private FingerprintData mInData = new FingerprintData(mInBuffer);
	private FingerprintData mOutData = new FingerprintData(mOutBuffer);
	private FingerprintDataExt mInExtData = new FingerprintDataExt(mInExtBuffer);
	private FingerprintDataExt mOutExtData = new FingerprintDataExt(mOutExtBuffer);

	/**
	 * startCapture, stopCapture and setFingerprintCaptureMode only check that this map is
	 * non-empty, not that it holds an entry for the device index passed in.
	 */
	private Map<String, FingerprintCaptureListener> fingerprintCaptureListenerList = new HashMap<>();
	private NIDFPModuleListener mNIDModuleListener = null;

	/**
	 * Sleeps one millisecond to pace the polling loops. Calls to wait(1) resolve here rather than
	 * to Object.wait(long), because an int argument matches this overload exactly. An interruption
	 * is printed and swallowed.
	 */
	private void wait(int timeInMills) {
		try {
			Thread.sleep(1);
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
	};

	public FingerprintSensor(Context context, TransportType type, Map<String,Object> params) {
		super(context, type, params);
	}

	public FingerprintSensor() {
	}

	public Map<String, FingerprintCaptureListener> getFingerprintCaptureListenerList() {
		return fingerprintCaptureListenerList;
	}
	/**
	 * android only: check device is work
	 *
	 * @return - device status
	 */
	public int getDeviceStatus(int deviceIndex) {
		synchronized (deviceLock) {
			int[] buf = new int[1];

			try {
				getSysOption_imp(deviceIndex, FingerprintCommand.CODE_SYS_FIRMWARE_VER, buf);
			} catch (FingerprintSensorException e1) {
				e1.printStackTrace();
				return -1;
			}

			if (0 == buf[0]) {
				return -2;
			}
		}

		return 1;
	}

	/**
	 * android only: get except status.
	 *
	 * @return - except status
	 */
	public int getExceptStatus() {
		return mExceptStatus;
	}

	/**
	 * For example, 50 leaves the previous interval in place, while 250 replaces it.
	 */
	public void setCaptureInterval(int interval) {
		if (interval < 100)
			return;

		mCaptureInterval = interval;
	}

	public int getCaptureInterval() {
		return mCaptureInterval;
	}

	/**
	 * android only: check device is close.
	 *
	 * @return - device status
	 */
	public boolean isClosed() {
		return mbClose;
	}

	/**
	 * android only: set nid fingerprint module listener
	 *
	 * @param listener
	 */
	@Override
	public void setNIDFPModuleListener(NIDFPModuleListener listener) {
		mNIDModuleListener = listener;
	}

	/**
	 * android only: get length of last acquired template
	 *
	 * @return - length of template
	 */
	@Override
	public int getLastTempLen() {
		return lastTempLen;
	}

	/**
	 * android only: get firmware version
	 *
	 * @return - firmware version
	 */
	public String getFirmwareVersion() {
		return firmwareVersion;
	}

	@Override
	public void sleep(int deviceIndex) {
		synchronized (deviceLock) {
			try {
				setSysOption_imp(deviceIndex, FingerprintCommand.CODE_SYS_SLEEP_MODE, 49);

				mInData.init();
				mOutData.init();
				mInData.setCommand(FingerprintCommand.CMD_SLEEP);
				controlDevice(deviceIndex, mInData, mOutData, 2000);
			} catch (FingerprintSensorException e) {
				e.printStackTrace();
			}
		}
	}

	@Override
	public void wakeUp(int deviceIndex) {
		synchronized (deviceLock) {
			try {
				mInData.init();
				mOutData.init();
				mInData.setCommand(FingerprintCommand.CMD_WAKEUP);
				controlDevice(deviceIndex, mInData, mOutData, 2000);
			} catch (FingerprintSensorException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Writes the template-format option; failures are printed, not thrown.
	 */
	public void setTemplateFmt(int deviceIndex, int format) {
		synchronized (deviceLock) {
			try {
				setSysOption_imp(deviceIndex, FingerprintCommand.CODE_SYS_TEMPLATE_FMT, format);
			} catch (FingerprintSensorException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * android only: set USB mode
	 * @param deviceIndex
	 * @param usbMode  1 or 2
	 */
	public void setUSBMode(int deviceIndex, int usbMode) {
		try {
			if (1 == usbMode) {
				int[] sysMode = new int[1];
				getSysOption(deviceIndex, (byte) (0xa7),sysMode);
				if (sysMode[0] == 0x32) {
					setSysOption(deviceIndex, (byte) (0xa7), 0x31);
					saveSysOption(deviceIndex);
				}
			} else if (2 == usbMode) {
				int[] sysMode = new int[1];
				getSysOption(deviceIndex, (byte) (0xa7),sysMode);
				if (sysMode[0] == 0x31) {
					setSysOption(deviceIndex, (byte) (0xa7), 0x32);
					saveSysOption(deviceIndex);
				}
			}
		} catch (FingerprintSensorException e) {
			e.printStackTrace();
		}
	}

	private static String reverseString(String source) {
		return new StringBuilder(source).reverse().toString();
	}

	@Override
	public void open(int deviceIndex) throws FingerprintSensorException {
		synchronized (deviceLock) {
			try {
				mExceptStatus = 0;
				transportDevice.init();
				transportDevice.open(deviceIndex);

				try {
					// Gives the module 100 ms after the transport opens before the first command
					// is sent.
					Thread.sleep(100);
				} catch (InterruptedException interruptedException) {
					interruptedException.printStackTrace();
				};

				transportDevice.setCtlRetryFlag(true);

				try {
					int[] algVersion = new int[1];
					getSysOption_imp(deviceIndex, FingerprintCommand.CODE_SYS_ALGVER, algVersion);
					LogHelper.d("alg version:" + algVersion[0]);

					if (algVersion[0] == 0x3f || algVersion[0] == 0x0f) {
						LogHelper.i("It's nidfp module firmware");
						mbNIDFPModule = true;
					}

					int[] firmwareVersion = new int[1];
					getSysOption_imp(deviceIndex, FingerprintCommand.CODE_SYS_FIRMWARE_VER, firmwareVersion);
					LogHelper.d("firmware version:"+ firmwareVersion[0]);

					// The version word is turned into bytes by ToolUtils.intToByteArray, read as
					// characters in the platform charset, and the text is reversed.
					byte[] buf = ToolUtils.intToByteArray(firmwareVersion[0]);
					this.firmwareVersion = reverseString(new String(buf));

				} catch (FingerprintSensorException e) {
					// If either version query fails, open writes timeout option 0x3a and carries
					// on, leaving firmwareVersion unchanged and mbNIDFPModule false. If this write
					// also fails, the outer FingerprintSensorException handler closes the
					// transport.
					setSysOption_imp(deviceIndex, FingerprintCommand.CODE_SYS_TIMEOUT, 0x3a);
				}

				// getDeviceSerialNumber never throws; a failed read just gives an empty serial
				// number.
				strSerialNumber = getDeviceSerialNumber(deviceIndex);
				LogHelper.d("strSerialNumber:"+strSerialNumber);

				if(!mbNIDFPModule){
					// enrollByScan later writes 0x31 to this same option, so once an enrolment has
					// run the module stays in that setting until the next open.
					setSysOption_imp(deviceIndex,(byte)(0x82),0x30);
					setSysOption_imp(deviceIndex, FingerprintCommand.CODE_SYS_WORKMODE, FingerprintCommand.WORKMODE_SCANTEMPLATE);
				}

				// Reached only after every command above has succeeded.
				mbClose =false;
			} catch (BiometricTransportException e) {
				try {
					transportDevice.close(deviceIndex);
					transportDevice.free(deviceIndex);
				} catch (BiometricTransportException e1) {
					e1.printStackTrace();
				}
				LogHelper.e("Open fingerprint sensor " + deviceIndex + " failed!" +
						"Reason: " + e.getMessage() + "Internal error code: " + e.getErrorCode());
				throw FingerprintSensorException.openFingerprintSensorFailed(e.getInternalErrorCode());
			} catch (FingerprintSensorException e) {
				// A command that fails after the transport opened leaves it closed and freed too.
				try {
					transportDevice.close(deviceIndex);
					transportDevice.free(deviceIndex);
				} catch (BiometricTransportException e1) {
					e1.printStackTrace();
				}
				throw e;
			}
		}
	}

	@Override
	public void close(int deviceIndex) throws FingerprintSensorException {
		synchronized (deviceLock) {
			try {
				transportDevice.close(deviceIndex);
				transportDevice.free(deviceIndex);
				mbClose =true;
				mExceptStatus = 0;
			} catch (BiometricTransportException e) {
				LogHelper.e("Close fingerprint sensor " + deviceIndex + " failed!" +
						"Reason: " + e.getMessage() + "Internal error code: " + e.getErrorCode());
				throw FingerprintSensorException.closeFingerprintSensorFailed(e.getInternalErrorCode());
			}
		}
	}

	/**
	 * Reads one reply packet into outBuffer in two phases and returns its byte count, or 0 if no
	 * bytes arrived before the timeout. Phase one collects at least HEAD_SIZE bytes. Phase two
	 * works out the packet length from the header and reads the remainder. The header is parsed
	 * into the shared mInData, which overwrites whatever request callers had built there.
	 */
	private int readData(int deviceIndex, byte[] outBuffer, int outBufferLen, int timeoutInMills) throws FingerprintSensorException {
		try {
			int alreadyReadDataLen = 0, totalPacketLen = 0, len = 0;

			mInData.init();
			long startReadTime = System.currentTimeMillis();
			// Math.abs keeps the loop bounded even if the wall clock steps backwards.
			while (Math.abs(System.currentTimeMillis() - startReadTime) <= timeoutInMills) {
				wait(1);

				if(transportDevice.getType() == TransportType.USB) {
					// A USB read may return far more than the header, up to the whole packet;
					// phase two then reads only what is still missing.
					len = transportDevice.read(deviceIndex, mTransferBuffer, 16 * 1024, timeoutInMills);
				} else {
					//because of check data is valid,if read data len more than current packet len,it will lead to exception.
					//so we just read 13 bytes and then get packet len.
					len = transportDevice.read(deviceIndex, mTransferBuffer, FingerprintCommand.HEAD_SIZE-alreadyReadDataLen, timeoutInMills);
				}

				if (len > 0) {
					System.arraycopy(mTransferBuffer, 0, outBuffer, alreadyReadDataLen, len);
					alreadyReadDataLen += len;
				}

				if (alreadyReadDataLen >= FingerprintCommand.HEAD_SIZE) {
					LogHelper.i("read head succ!");
					break;
				}
			}
			if (0 == alreadyReadDataLen)
				return 0;

			mInData.unpacketHeadData(outBuffer);
			if (mInData.isVaildHeadData()) {
				// 13-byte header, then payload and 4 trailing bytes
				if (0 < mInData.getBufferSize() && mInData.getCommand() != FingerprintCommand.MD_UPDATE_FW) {
					// For example, a 512-byte payload gives a total of HEAD_SIZE + 516. A
					// zero-size payload, or any MD_UPDATE_FW reply, is read as the header alone.
					totalPacketLen = FingerprintCommand.HEAD_SIZE + mInData.getBufferSize() + 4;
				} else {
					totalPacketLen = FingerprintCommand.HEAD_SIZE;
				}
				// Callers pass 16 KiB (controlDevice, readCMDData) or 128 KiB (readDataExt); a
				// larger packet throws before any payload is read.
				if (totalPacketLen > outBufferLen) {
					throw FingerprintSensorException.bufferNotEnoughWhenReadData();

				}

				startReadTime = System.currentTimeMillis();
				// The timer restarts whenever bytes arrive, so timeoutInMills limits the idle gap
				// between chunks, not the whole transfer. Each read itself waits up to 2000 ms. If
				// a gap runs out, the partial length is returned.
				while ((alreadyReadDataLen < totalPacketLen) && Math.abs(System.currentTimeMillis() - startReadTime) < timeoutInMills) {
					wait(1);
					int readLen = 16 * 1024;
					if (16 * 1024 > totalPacketLen - alreadyReadDataLen)
						readLen = totalPacketLen - alreadyReadDataLen;

					len = transportDevice.read(deviceIndex, mTransferBuffer, readLen, 2000);
					System.arraycopy(mTransferBuffer, 0, outBuffer, alreadyReadDataLen, len);
					alreadyReadDataLen += len;
					if (len > 0)
						startReadTime = System.currentTimeMillis();
				}

				return alreadyReadDataLen;
			}
			else {
				throw FingerprintSensorException.invalidFingerprintData();
			}
		} catch (BiometricTransportException e) {
			LogHelper.e("Read fingerprint data " + deviceIndex + " failed!" +
					"Reason: " + e.getMessage() + "Internal error code: " + e.getErrorCode());
			throw FingerprintSensorException.readFingerprintDataFailed(e.getInternalErrorCode());
		}
	}

	/**
	 * Packs an extended acknowledgement into a fresh array sized to its packet length. It is
	 * written on serial ports and sent as a control transfer on other transports, with a 500 ms
	 * timeout.
	 */
	private void responseDataExt(int deviceIndex, FingerprintDataExt pDataExt) throws FingerprintSensorException
	{
		try {
			int packageLen = pDataExt.getPacketLength();
			byte[] readData = new byte[packageLen];

			pDataExt.packet(readData);
			if(transportDevice.getType() == TransportType.SERIALPORT) {
				transportDevice.write(deviceIndex, readData, packageLen, 500);
			} else {
				transportDevice.control(deviceIndex, readData, packageLen, 500);
			}
		} catch (BiometricTransportException e) {
			LogHelper.e("responseDataExt " + deviceIndex + " failed!" +
					"Reason: " + e.getMessage() + "Internal error code: " + e.getErrorCode());
			throw FingerprintSensorException.responseDataFailed(e.getInternalErrorCode());
		}
	};

	private void readDataExt(int deviceIndex, byte lastCmd, short lastPacketIndex, short currentPacketIndex,  FingerprintDataExt pDataExt,  int Timeout) throws FingerprintSensorException
	{
		try {
			// mInExtData is prepared as an error acknowledgement echoing lastCmd. It is sent with
			// that flag on every failure path and switched to CORRECTDATA only when a packet is
			// accepted.
			mInExtData.init();
			mInExtData.setFlag(FingerprintCommand.STATUS_ACK_ERRORDATA);
			mInExtData.setCommand(lastCmd);
			int recvCount = 0;
			while (recvCount++ < 3) {
				wait(1);
				// No reply leaves the previous packet in mTempBuffer, so it is not unpacked again.
				if (0 == readData(deviceIndex, mTempBuffer, 128 * 1024, Timeout)) {
					LogHelper.e("readDataExt read data timeout");
					throw FingerprintSensorException.operationTimeout();
				}
				pDataExt.unpacket(mTempBuffer);

				if (!pDataExt.isDataValid()) {
					responseDataExt(deviceIndex, mInExtData);
					LogHelper.e("readDataExt invalid Data");
					throw FingerprintSensorException.captureFingerprintImageFailed(FingerprintStatusCode.ERROR_INVALID_DATA);
				}
				// A reply for a different command is skipped and another packet is read, using up
				// one of the three read attempts.
				if (pDataExt.getCommand() != lastCmd) {
					LogHelper.w("readDataExt sendcommand = " + lastCmd + "but recive command=" + pDataExt.getCommand() );
					continue;
				}

				byte dataFlag = pDataExt.getFlag();
				pDataExt.setPacketIndex(pDataExt.getPacketIndex());
				pDataExt.setPacketNumber(pDataExt.getPacketNumber());

				if (FingerprintCommand.STATUS_ACK_NOERROR != dataFlag && FingerprintCommand.STATUS_ACK_CORRECTDATA != dataFlag && FingerprintCommand.STATUS_ACK_SUCCESS != dataFlag) {
					responseDataExt(deviceIndex, mInExtData);
					LogHelper.e("controlDevice operate fail,flag = " + String.valueOf(dataFlag));
					throw FingerprintSensorException.closeFingerprintSensorFailed(FingerprintStatusCode.ERROR_COMM_BEGIN - dataFlag);
				}

				if (recvCount >= 3) {
					responseDataExt(deviceIndex, mInExtData);
					LogHelper.e("readDataExt read data timeout");
					throw FingerprintSensorException.operationTimeout();
				}

				// An accepted packet is acknowledged before returning, and the caller then reads
				// the next packet in the sequence.
				mInExtData.setFlag(FingerprintCommand.STATUS_ACK_CORRECTDATA);
				responseDataExt(deviceIndex, mInExtData);
				return;
			}
		} catch (FingerprintSensorException e) {
			LogHelper.e("readDataExt " + deviceIndex + " failed!" +
					"Reason: " + e.getMessage() + "Error code: " + e.getErrorCode() +
					"Internal error code: " + e.getInternalErrorCode());
			throw e;
		}
	}
	/**
	 * Sends sentData and reads until a reply echoes the sent command. It returns 0 on success,
	 * STATUS_NO_REP when nothing arrived, STATUS_NO_DATA-valued 1 for no-data, not-prepared or
	 * no-press flags, and ERROR_COMM_BEGIN minus the flag for any other non-success flag. A
	 * non-success flag on a CMD_CANCEL_OP reply still returns 0. Invalid data throws.
	 */
	private int controlDevice(int deviceIndex, FingerprintData sentData, FingerprintData recvData, int timeoutInMills) throws FingerprintSensorException {
		try {
			int sentLen = sentData.getPacketLength();
			// readData parses each reply header into mInData, which callers also send from.
			byte sentCommand = sentData.getCommand();
			int operateSucc = 0;
			sentData.packetData(mTransferBuffer);
			if(transportDevice.getType() == TransportType.SERIALPORT) {
				transportDevice.write(deviceIndex, mTransferBuffer, sentLen, 500);
			} else {
				// Control transfers are given 100 ms, while serial writes get 500 ms.
				transportDevice.control(deviceIndex, mTransferBuffer, sentLen, 100);
			}

			int recvCount = 0;
			// The counter check after the loop throws as soon as three reads have been made, so a
			// matching reply has to arrive within the first two reads.
			while (recvCount++ < 3) {
				int len = readData(deviceIndex, mTempBuffer, 16 * 1024, timeoutInMills);
				if (0 == len) {
					operateSucc = STATUS_NO_REP;
					break;
				}

				recvData.unpacketData(mTempBuffer);
				if (!recvData.isDataValid()) {
					LogHelper.e("controlDevice invalid Data");
					throw FingerprintSensorException.controlFingerprintDeviceFailed(FingerprintStatusCode.ERROR_INVALID_DATA);
				}

				if (recvData.getCommand() != sentCommand) {
					LogHelper.w("controlDevice sendcommand = " + sentCommand + "but recive command=" + recvData.getCommand() );
					continue;
				}

				byte dataFlag = recvData.getFlag();
				if (FingerprintCommand.STATUS_ACK_NODATA == dataFlag || FingerprintCommand.STATUS_ACK_NOPREPARE == dataFlag || FingerprintCommand.STATUS_ACK_NOPRESS == dataFlag) {
					operateSucc = 1;
					break;
				}
				if (FingerprintCommand.CMD_CANCEL_OP != recvData.getCommand() && FingerprintCommand.STATUS_ACK_NOERROR != dataFlag && FingerprintCommand.STATUS_ACK_CORRECTDATA != dataFlag && FingerprintCommand.STATUS_ACK_SUCCESS != dataFlag) {
					operateSucc = FingerprintStatusCode.ERROR_COMM_BEGIN - dataFlag;
					LogHelper.e("controlDevice operate fail,flag = " + String.valueOf(dataFlag));
				}
				break;
			}

			if (recvCount >= 3) {
				LogHelper.e("controlDevice read data timeout");
				throw FingerprintSensorException.operationTimeout();
			}

			return operateSucc;
		} catch (BiometricTransportException e) {
			LogHelper.e("controlDevice " + deviceIndex + " failed!" +
					"Reason: " + e.getMessage() + "Internal error code: " + e.getErrorCode());
			throw FingerprintSensorException.controlFingerprintDeviceFailed(e.getInternalErrorCode());
		}
	}

	/**
	 * Sends CMD_CANCEL_OP and waits up to 10 s for the reply. Only a negative result counts as
	 * failure; no reply at all is accepted.
	 */
	private void cancelOperate(int deviceIndex) throws FingerprintSensorException {
		try {
			mInData.init();
			mOutData.init();
			mInData.setCommand(FingerprintCommand.CMD_CANCEL_OP);
			int ret = controlDevice(deviceIndex, mInData, mOutData, 10000);
			if (ret < 0) {
				throw FingerprintSensorException.cancelOperationFailed(ret);
			}
		} catch (FingerprintSensorException e) {
			LogHelper.e("cancelOperate " + deviceIndex + " failed!" +
					"Reason: " + e.getMessage() + "Error code: " + e.getErrorCode() +
					"Internal error code: " + e.getInternalErrorCode());
			throw e;
		}
	}

	/**
	 * Writes one module option: the option code travels in the flag byte and the value in the
	 * parameter. Unlike the read path, a missing reply also throws here.
	 */
	private void setSysOption_imp(int deviceIndex, byte cmdFlag, int paramValue) throws FingerprintSensorException {
		try {
			mInData.init();
			mOutData.init();
			mInData.setCommand(FingerprintCommand.CMD_SYS_WP);
			mInData.setFlag(cmdFlag);
			mInData.setParam(paramValue);

			int ret = controlDevice(deviceIndex, mInData, mOutData, 500);
			// cancelOperationFailed carries the code for both cases, so a missing reply surfaces
			// with code 2.
			if (ret < 0 || STATUS_NO_REP == ret) {
				throw FingerprintSensorException.cancelOperationFailed(ret);
			}
		} catch (FingerprintSensorException e) {
			LogHelper.e("setSysOption " + deviceIndex + " failed!" +
					"Reason: " + e.getMessage() + "Error code: " + e.getErrorCode() +
					"Internal error code: " + e.getInternalErrorCode());
			throw e;
		}

	}

	/**
	 * Takes deviceLock and then delegates; the _imp form is used by methods that already hold the
	 * lock.
	 */
	public void setSysOption(int deviceIndex, byte cmdFlag, int paramValue) throws FingerprintSensorException {
		synchronized (deviceLock) {
			setSysOption_imp(deviceIndex, cmdFlag, paramValue);
		}
	}

	/**
	 * Reads one module option into paramValue[0], which must have at least one element. Only
	 * negative results throw, so no-reply and no-data results still copy mOutData's parameter.
	 */
	private void getSysOption_imp(int deviceIndex, byte cmdFlag, int[] paramValue) throws FingerprintSensorException {
		try {
			mInData.init();
			mOutData.init();
			mInData.setCommand(FingerprintCommand.CMD_SYS_RP);
			mInData.setFlag(cmdFlag);

			// Serial links get 2000 ms and other transports 200 ms; reset, saveSysOption and
			// getDeviceSerialNumber use the same rule.
			int timeOut = 200;
			if (transportDevice.getType() == TransportType.SERIALPORT) {
				timeOut = 2000;
			}

			int ret = controlDevice(deviceIndex, mInData, mOutData, timeOut);
			if (ret < 0) {
				throw FingerprintSensorException.cancelOperationFailed(ret);
			}

			paramValue[0] = mOutData.getParam();
		} catch (FingerprintSensorException e) {
			LogHelper.e("getSysOption_imp " + deviceIndex + " failed!" +
					"Reason: " + e.getMessage()  +
					"Error code: " + e.getErrorCode() +
					"Internal error code: " + e.getInternalErrorCode());
			throw e;
		}

	}

	public void getSysOption(int deviceIndex, byte cmdFlag, int[] paramValue) throws FingerprintSensorException {
		synchronized (deviceLock) {
			getSysOption_imp(deviceIndex, cmdFlag, paramValue);
		}
	}

	/**
	 * Reads option 0x6f and returns its payload as text decoded in the platform charset with
	 * surrounding whitespace trimmed. It returns an empty string on any protocol failure.
	 */
	private String getDeviceSerialNumber(int deviceIndex) {
		String strResult = "";
		try {
			mInData.init();
			mOutData.init();
			mInData.setCommand(FingerprintCommand.CMD_SYS_RP);
			mInData.setFlag((byte) 0x6f);

			int timeOut = 200;
			if (transportDevice.getType() == TransportType.SERIALPORT) {
				timeOut = 2000;
			}

			int result = controlDevice(deviceIndex,  mInData, mOutData, timeOut);
			if (result < 0) {
				throw FingerprintSensorException.cancelOperationFailed(result);
			}

			mOutData.getBuffer(mTempBuffer);
			strResult = new String(mTempBuffer, 0, mOutData.getBufferSize()).trim();
		} catch (FingerprintSensorException e) {
			LogHelper.e("getdevice serialnumber " + deviceIndex + " failed!" +
					"Reason: " + e.getMessage()  +
					"Error code: " + e.getErrorCode() +
					"Internal error code: " + e.getInternalErrorCode());
		}
		return strResult;
	}

	public String getSerialNumber() {
		return strSerialNumber;
	}

	/**
	 * Sends CMD_SYS_SP so that earlier option writes are kept; setUSBMode calls it after each
	 * change.
	 */
	public void saveSysOption(int deviceIndex) throws FingerprintSensorException {
		synchronized (deviceLock) {
			try {
				mInData.init();
				mOutData.init();
				mInData.setCommand(FingerprintCommand.CMD_SYS_SP);

				int timeOut = 200;
				if (transportDevice.getType() == TransportType.SERIALPORT) {
					timeOut = 2000;
				}

				int ret = controlDevice(deviceIndex, mInData, mOutData, timeOut);
				if (ret < 0) {
					throw FingerprintSensorException.cancelOperationFailed(ret);
				}
			} catch (FingerprintSensorException e) {
				LogHelper.e("saveSysOption " + deviceIndex + " failed!" +
						"Reason: " + e.getMessage()  +
						"Error code: " + e.getErrorCode() +
						"Internal error code: " + e.getInternalErrorCode());
				throw e;
			}
		}

	}

	public void rebootDevice(int deviceIndex) throws FingerprintSensorException {

		synchronized (deviceLock) {
			try {
				// reset locks deviceLock again; Java monitors are reentrant, so this does not
				// deadlock. Its failures are printed and never reach the caller.
				reset(deviceIndex);
			} catch (FingerprintSensorException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Opens the transport on its own, resets the module, then closes and frees the transport. If
	 * reset throws, control jumps to the outer handler, so close and free are skipped.
	 */
	public void rebootDeviceEx(int deviceIndex) throws FingerprintSensorException {

		synchronized (deviceLock) {
			try {
				try {
					transportDevice.init();
					transportDevice.open(deviceIndex);

					reset(deviceIndex);
					transportDevice.close(deviceIndex);
					transportDevice.free(deviceIndex);
				} catch (BiometricTransportException e) {
					e.printStackTrace();
				}
			} catch (FingerprintSensorException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Sends CMD_RESET. Only a negative result throws; no reply still counts as success.
	 */
	public void reset(int deviceIndex) throws FingerprintSensorException {
		synchronized (deviceLock) {
			try {
				mInData.init();
				mOutData.init();
				mInData.setCommand(FingerprintCommand.CMD_RESET);

				int timeOut = 200;
				if (transportDevice.getType() == TransportType.SERIALPORT) {
					timeOut = 2000;
				}

				int ret = controlDevice(deviceIndex, mInData, mOutData, timeOut);
				if (ret < 0) {
					throw FingerprintSensorException.cancelOperationFailed(ret);
				}
			} catch (FingerprintSensorException e) {
				LogHelper.e("reset " + deviceIndex + " failed!" +
						"Reason: " + e.getMessage()  +
						"Error code: " + e.getErrorCode() +
						"Internal error code: " + e.getInternalErrorCode());
				throw e;
			}
		}
	}

	@Override
	public int retrieveLastImage(int deviceIndex, byte[] pImgBuf, int[] retSize) throws FingerprintSensorException {
		synchronized (deviceLock) {
			int imgSize = 0;
			try {
				mInData.init();
				mOutData.init();
				mInData.setCommand(FingerprintCommand.CMD_SCAN_IMAGE_X);
				int timeOut = 1000;
				if (transportDevice.getType() == TransportType.SERIALPORT) {
					timeOut = 2000;
				}

				int ret = controlDevice(deviceIndex, mInData, mOutData, timeOut);
				if (ret == STATUS_NO_DATA || ret == STATUS_NO_REP) {
					return 0;
				}

				if (ret < 0) {
					throw FingerprintSensorException.captureFingerprintImageFailed(ret);
				}

				mOutExtData.init();
				readDataExt(deviceIndex, FingerprintCommand.CMD_SCAN_IMAGE_X, (short) 0, (short) 0, mOutExtData, 2000);
				if (!mOutExtData.isDataValid()) {
					LogHelper.e("captureImage invalid Data");
					throw FingerprintSensorException.invalidFingerprintData();
				}

				mOutExtData.getBuffer(mTempBuffer);
				if (null == mImgInfo) {
					mImgInfo = new FingerprintImage();
				}

				mImgInfo.unpacket(mTempBuffer);
				if (!mImgInfo.isDataValid()) {
					LogHelper.e("captureImage invalid image");
					throw FingerprintSensorException.invalidFingerprintImage();
				}

				retSize[0] = mImgInfo.getWidth();
				retSize[1] = mImgInfo.getHeight();

				// For example, with 4 packets of 8000 bytes each, packets 1 to 3 are appended at
				// offsets 0, 8000 and 16000 and the method returns 24000. The header packet's own
				// payload is never copied into pImgBuf.
				short nPacketNum = mOutExtData.getPacketNumber();
				for (int i=1; i<nPacketNum; ++i) {
					mOutExtData.init();
					readDataExt(deviceIndex, FingerprintCommand.CMD_SCAN_IMAGE_X, nPacketNum, (short) i, mOutExtData, 2000);
					if (!mOutExtData.isDataValid() || 0 >= mOutExtData.getBufferSize()) {
						throw FingerprintSensorException.invalidFingerprintData();
					}

					mOutExtData.getBufferExt(pImgBuf, imgSize);
					imgSize += mOutExtData.getBufferSize();
					wait(1);
				}
			} catch (FingerprintSensorException e) {
				LogHelper.e("Fingerprint sensor " + deviceIndex + " capture FP image failed!" +
						"Reason: " + e.getMessage()  +
						"Error code: " + e.getErrorCode() +
						"Internal error code: " + e.getInternalErrorCode());
				// Every failure, including invalid data, is rethrown as a capture failure that
				// carries only the internal error code.
				throw FingerprintSensorException.captureFingerprintImageFailed(e.getInternalErrorCode());
			}
			return imgSize;
		}
	}

	@Override
	public int acquireTemplate(int deviceIndex, byte[] pTemplateBuf) throws FingerprintSensorException {
		synchronized (deviceLock) {
			int len = -1;
			try {
				mInData.init();
				mOutData.init();
				mInData.setCommand(FingerprintCommand.CMD_SCAN_TEMPLATE);

				int timeOut = 1000;
				if (transportDevice.getType() == TransportType.SERIALPORT) {
					timeOut = 2000;
				}

				int ret = controlDevice(deviceIndex, mInData, mOutData, timeOut);
				if (STATUS_NO_DATA == ret || STATUS_NO_REP == ret) {
					return 0;
				}

				if (ret < 0) {
					throw FingerprintSensorException.retrieveFingerprintTemplateFailed(ret);
				}

				len = mOutData.getBufferSize();
				if (len > 0) {
					mOutData.getBuffer(pTemplateBuf);
				}

				lastTempLen = len;
			} catch (FingerprintSensorException e) {
				LogHelper.e("retrieveLastTemplate " + deviceIndex + " failed!" +
						"Reason: " + e.getMessage()  +
						"Error code: " + e.getErrorCode() +
						"Internal error code: " + e.getInternalErrorCode());
				throw FingerprintSensorException.retrieveFingerprintTemplateFailed(e.getInternalErrorCode());
			}
			LogHelper.d("Retrieve fingerprint template ret is " + String.valueOf(len));
			return len;
		}
	}

	@Override
	public void setFingerprintCaptureListener(int deviceIndex, FingerprintCaptureListener listener) {
		// A second call for the same index replaces the earlier listener.
		fingerprintCaptureListenerList.put(KEY_CAPTURE_LISTENER_PREFIX + deviceIndex, listener);
	}

	@Override
	public void setFingerprintCaptureMode(int deviceIndex, int mode) {
		// A negative index or an empty listener map is ignored silently.
		if (deviceIndex >= 0 && fingerprintCaptureListenerList.size() > 0) {
			FingerprintCaptureThreadPool.setCaptureMode(this, deviceIndex, mode);
			LogHelper.d("setFingerprintCaptureMode " + deviceIndex + " OK");
		}
	}

	@Override
	public void startCapture(int deviceIndex) throws FingerprintSensorException {
		// Runs before deviceLock is taken; acquireTemplate locks on its own. Any template already
		// waiting on the device is drained so the capture thread does not report it.
		clearLastBuffer(deviceIndex);
		synchronized (deviceLock) {
			if (deviceIndex >= 0 && fingerprintCaptureListenerList.size() > 0) {
				FingerprintCaptureThreadPool.start(this, deviceIndex);
				LogHelper.d("Start fingerprint capture thread " + deviceIndex + " OK");
			} else {
				LogHelper.e("Start fingerprint capture thread failed!");
				throw FingerprintSensorException.startCaptureThreadFailed();
			}
		}
	}
	private void clearLastBuffer(int deviceIndex) throws FingerprintSensorException {
		try {
			// The template lands in the 128 KiB mTempBuffer and is discarded; lastTempLen is
			// updated as a side effect.
			acquireTemplate(deviceIndex, mTempBuffer);
		} catch (FingerprintSensorException e) {
			LogHelper.e("Clear last fingerprint buffer failed");
			throw FingerprintSensorException.clearLastFPBuffer();
		}
	}
	@Override
	public void stopCapture(int deviceIndex) throws FingerprintSensorException {
		// Takes no lock; cancelling is left to FingerprintCaptureThreadPool.
		if (deviceIndex >= 0 && fingerprintCaptureListenerList.size() > 0) {
			FingerprintCaptureThreadPool.cancel(this, deviceIndex);
			LogHelper.d("Stop fingerprint capture thread " + deviceIndex + " OK");
		} else {
			LogHelper.e("Stop fingerprint capture thread failed!");
			throw FingerprintSensorException.stopCaptureThreadFailed();
		}
	}

	/**
	 * Sends a request without waiting for a reply. It packs into mTempBuffer, so whatever that
	 * buffer held is overwritten.
	 */
	private void sendCMDData( int deviceIndex, FingerprintData FpData)  throws FingerprintSensorException{
		try {
			int packageLen = FpData.getPacketLength();
			FpData.packetData(mTempBuffer);
			if(transportDevice.getType() == TransportType.SERIALPORT) {
				transportDevice.write(deviceIndex, mTempBuffer, packageLen, 500);
			}else{
				transportDevice.control(deviceIndex, mTempBuffer, packageLen, 500);
			}

		} catch (BiometricTransportException e) {
			LogHelper.e("responseDataExt " + deviceIndex + " failed!" +
					"Reason: " + e.getMessage() + "Internal error code: " + e.getErrorCode());
			throw FingerprintSensorException.responseDataFailed(e.getInternalErrorCode());
		}

	}

	/**
	 * Read half of controlDevice, used after sendCMDData. Unlike controlDevice, a no-press flag
	 * counts as an error code rather than 1, and every failure is rethrown as a control failure.
	 * Callers ignore the return value and inspect FpData's flag instead.
	 */
	private int  readCMDData(int deviceIndex, int sendID, FingerprintData FpData,  int timeoutInMills)  throws FingerprintSensorException {

		int operateSucc = 0;

		try{

			int cmdReadCount = 0;
			while (cmdReadCount++ < 3) {
				int readbufferLen = readData(deviceIndex, mTempBuffer, 16 * 1024, timeoutInMills);
				if (0 == readbufferLen) {
					operateSucc = STATUS_NO_REP;
					break;
				}
				FpData.unpacketData(mTempBuffer);
				if (!FpData.isDataValid()) {
					LogHelper.e("controlDevice invalid Data");
					throw FingerprintSensorException.controlFingerprintDeviceFailed(FingerprintStatusCode.ERROR_INVALID_DATA);
				}

				int cmdCode = FpData.getCommand();
				if (cmdCode != sendID) {
					LogHelper.w("controlDevice sendcommand = " + sendID + "but recive command=" + FpData.getCommand() );
					continue;
				}

				byte dataFlag = FpData.getFlag();
				if (FingerprintCommand.STATUS_ACK_NODATA == dataFlag || FingerprintCommand.STATUS_ACK_NOPREPARE == dataFlag){
					operateSucc = 1;
					break;
				}

				if (FingerprintCommand.CMD_CANCEL_OP != FpData.getCommand() && FingerprintCommand.STATUS_ACK_NOERROR != dataFlag && FingerprintCommand.STATUS_ACK_CORRECTDATA != dataFlag && FingerprintCommand.STATUS_ACK_SUCCESS != dataFlag) {
					operateSucc = FingerprintStatusCode.ERROR_COMM_BEGIN - dataFlag;
					LogHelper.e("controlDevice operate fail,flag = " +String.valueOf(dataFlag));
				}

				break;
			}

			if (cmdReadCount >= 3) {
				LogHelper.e("controlDevice read data timeout");
				throw FingerprintSensorException.operationTimeout();
			}
		}catch (FingerprintSensorException e) {
			LogHelper.e("controlDevice " + deviceIndex + " failed!" +
					"Reason: " + e.getMessage() + "Internal error code: " + e.getErrorCode());
			throw FingerprintSensorException.controlFingerprintDeviceFailed(e.getInternalErrorCode());
		}

		return operateSucc;
	}

	/**
	 * android only: online identify: upload template.
	 * @param deviceIndex
	 * @param temp  template
	 * @param tmpLen length of template
	 * @param temptype  template type
	 * @return 1 on success, otherwise the negated device flag, or -1 on error
	 */
	public  int uploadFeature(int deviceIndex, byte[] temp, int tmpLen, int temptype)
	{
		int retv = -1;
		synchronized (deviceLock) {
			mInData.init();
			mOutData.init();
			mInData.setCommand(FingerprintCommand.MD_UPLOAD_TMP);
			mInData.setParam(temptype);
			mInData.setBuffer(temp, tmpLen);
			try {

				int timeOut = 500;
				if (transportDevice.getType() == TransportType.SERIALPORT) {
					timeOut = 3000;
				}

				controlDevice(deviceIndex, mInData, mOutData, timeOut);

				if(mOutData.getFlag() == FingerprintCommand.STATUS_ACK_SUCCESS)
					retv = 1;
				else
					retv = -mOutData.getFlag();
			} catch (FingerprintSensorException e) {
				e.printStackTrace();
				retv = -1;
			}

		}

		return retv;


	}

	/**
	 * android only: online identify: upload template.
	 * @param deviceIndex
	 * @param temp  template
	 * @return 1 on success, otherwise the negated device flag, or -1 on error
	 */
	public  int uploadFeature(int deviceIndex, byte[] temp)
	{
		int retv = -1;
		synchronized (deviceLock) {
			mInData.init();
			mOutData.init();
			mInData.setCommand(FingerprintCommand.MD_UPLOAD_TMP);
			// For example, an 800-byte template is sent as type 1 with its first 512 bytes. A
			// template shorter than 512 bytes is sent with neither a parameter nor a payload.
			if(temp.length >= 1024) {
				mInData.setParam(2);
				mInData.setBuffer(temp, 1024);
			}
			else if (temp.length >= 512) {
				mInData.setParam(1);
				mInData.setBuffer(temp,512);
			}
			try {

				int timeOut = 500;
				if (transportDevice.getType() == TransportType.SERIALPORT) {
					timeOut = 3000;
				}
				controlDevice(deviceIndex, mInData, mOutData, timeOut);
				if(mOutData.getFlag() == FingerprintCommand.STATUS_ACK_SUCCESS)
					retv = 1;
				else
					retv = -mOutData.getFlag();
			} catch (FingerprintSensorException e) {
				e.printStackTrace();
				retv = -1;
			}

		}

		return retv;

	}
	/**
	 * android only: get online verify result
	 * @param deviceIndex
	 * @return 1 on success, otherwise the negated device flag, or -1 on error
	 */
	public int getVerifyResult(int deviceIndex)
	{
		int retv = -1;
		synchronized (deviceLock) {
			mInData.init();
			mOutData.init();
			mInData.setCommand(FingerprintCommand.MD_GET_VER_RESULT);
			try {
				int timeOut = 500;
				if (transportDevice.getType() == TransportType.SERIALPORT) {
					timeOut = 3000;
				}
				controlDevice(deviceIndex, mInData, mOutData, timeOut);
				if(mOutData.getFlag() == FingerprintCommand.STATUS_ACK_SUCCESS)
					retv = 1;
				else
					retv = -mOutData.getFlag();
			} catch (FingerprintSensorException e) {
				e.printStackTrace();
				retv = -1;
			}
		}

		return retv;
	}

	/**
	 * android only: verify by uploaded template
	 *
	 * @param deviceIndex
	 * @param TemplateBuffer - temple data
	 * @param timeout - verification timeout
	 * @return 1 on success, otherwise the last error value
	 */
	public int verifyByFeature(int deviceIndex, byte[] TemplateBuffer, int timeout) throws FingerprintSensorException {

		// Any upload result other than 1 is returned at once without polling.
		int retv = uploadFeature(deviceIndex, TemplateBuffer);
		if (1 != retv) {
			return retv;
		}

		long startReadTime = System.currentTimeMillis();
		// Polls until a result of 1 or until timeout ms have passed, then returns the last poll's
		// value. Each poll takes deviceLock on its own, so other commands can run in between.
		while (Math.abs(System.currentTimeMillis() - startReadTime) < timeout) {

			retv = getVerifyResult(deviceIndex);
			if (1 == retv)
				break;
		}

		return retv;
	};


	/**
	 * android only: verify by uploaded template
	 *
	 * @param deviceIndex
	 * @param TemplateBuffer - temple data
	 * @return 1 on success, otherwise the last error value
	 */
	public int verifyByFeature(int deviceIndex, byte[] TemplateBuffer) throws FingerprintSensorException {

		return verifyByFeature(deviceIndex, TemplateBuffer, 10000);
	}

	/**
	 * android only: online enroll:use id to get template
	 *
	 * @param deviceIndex
	 * @param ptNidTemplate - template data
	 * @param lpTemplateSize - template data length
	 * @return enroll result
	 */
	public boolean enrollByScan(int deviceIndex, byte[] ptNidTemplate, int[] lpTemplateSize) throws FingerprintSensorException {
		synchronized (deviceLock) {
			int captureCnt = 1;

			try {
				setSysOption_imp(deviceIndex, (byte) 0x82, 0x31);

				mInData.init();
				mInData.setCommand(FingerprintCommand.MD_ENROLL_SCAN);

				sendCMDData(deviceIndex, mInData);
				while (true) {

					mOutData.init();
					readCMDData(deviceIndex, FingerprintCommand.MD_ENROLL_SCAN, mOutData, 10000);

					if (mOutData.getFlag() != FingerprintCommand.STATUS_HAVE_FP)
						break;

					if (mNIDModuleListener != null) {
						mNIDModuleListener.OnCapture(captureCnt++);
					}
				}

				if (mOutData.getFlag() == FingerprintCommand.STATUS_ACK_SUCCESS) {

					lpTemplateSize[0] = mOutData.getBuffer(ptNidTemplate);
				} else {
					return false;
				}
			} catch (FingerprintSensorException e) {

				return false;
			}
		}
		return true;
	}

	/**
	 * android only: Upgrade firmware
	 * @param deviceIndex
	 * @param pFileBuf  firmware buffer
	 * @param fileLen - firmware length
	 */
	public void upgrade(int deviceIndex, byte[] pFileBuf, int fileLen)  throws FingerprintSensorException{
		synchronized (deviceLock) {
			mInData.init();
			mOutData.init();

			mInData.setCommand(FingerprintCommand.MD_UPDATE_FW);
			mInData.setParam(fileLen);

			controlDevice(deviceIndex, mInData, mOutData, 3000);

			if (mOutData.getFlag() != FingerprintCommand.STATUS_ACK_SUCCESS) {

				throw FingerprintSensorException.responseDataFailed(FingerprintStatusCode.ERROR_COMM_BEGIN - mOutData.getFlag());
			}

			// The count rounds up: with a maximum of 1024, a 2500-byte file gives 3 chunks of
			// 1024, 1024 and 452 bytes.
			int bpackcount = fileLen / FingerprintCommand.MAX_SEND_PACKET_SIZE;
			int remaining = fileLen;

			if(fileLen % FingerprintCommand.MAX_SEND_PACKET_SIZE != 0) {
				bpackcount += 1;
			}

			for(int i = 0; i< bpackcount;i++) {
				try {
					Thread.sleep(5);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
				int chunkLen = remaining >= FingerprintCommand.MAX_SEND_PACKET_SIZE ? FingerprintCommand.MAX_SEND_PACKET_SIZE : remaining;
				System.arraycopy(pFileBuf, fileLen-remaining, mTempBuffer, 0,chunkLen);
				mInData.setBuffer(mTempBuffer,chunkLen);
				// low 16 bits: packet count, high 16 bits: packet index
				mInData.setParam((bpackcount&0x0000FFFF) + ((i << 16)&0xffff0000));

				sendCMDData(deviceIndex, mInData);
				// readCMDData unpacks only when a reply arrives, so presetting the flag keeps a
				// missing reply from passing on the previous reply's flag.
				mOutData.setFlag((byte) 0xff);
				readCMDData(deviceIndex, FingerprintCommand.MD_UPDATE_FW, mOutData, 3000);

				if (mOutData.getFlag() != FingerprintCommand.STATUS_ACK_CORRECTDATA) {

					throw FingerprintSensorException.responseDataFailed(FingerprintStatusCode.ERROR_COMM_BEGIN - mOutData.getFlag());
				}

				remaining -= chunkLen;
			}

			mOutData.setFlag((byte) 0xff);
			// readData treats MD_UPDATE_FW replies as header only, so just the flag is read.
			readCMDData(deviceIndex, FingerprintCommand.MD_UPDATE_FW, mOutData, 100000);

			if (mOutData.getFlag() != FingerprintCommand.STATUS_ACK_SUCCESS) {

				throw FingerprintSensorException.responseDataFailed(FingerprintStatusCode.ERROR_COMM_BEGIN - mOutData.getFlag());
			}
		}

	}

	@Override
	public void destroy() {
		synchronized (deviceLock) {
			FingerprintCaptureThreadPool.destroy();
			transportDevice.destroy();
		}
	}

	/**
	 * android only: check connected status.
	 *
	 * @return - device status
	 */
	public boolean isConnectExcepted() {
		// Delegates to the transport's own connection-error state.
		return transportDevice.isConnectExcepted();
	}

	/**
	 * android only: version information
	 * @return
	 */
	public String version() {
		return gVersion;
	}
}
