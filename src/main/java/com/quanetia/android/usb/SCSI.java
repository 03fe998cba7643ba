/*
 * Sends block write and read commands to the USB device by wrapping a command block in a 31-byte
 * wrapper and checking a 13-byte status reply. scsiWrite and scsiRead each build a one-block
 * command and hand it to scsiTransmit. For a write, scsiTransmit sends the wrapper, then the data,
 * then reads the status separately. For a read, data and status arrive in one transfer, and the
 * status is taken from offset 512. All public methods lock SCSI.class, so calls from every
 * instance are serialized. A bad status signature or a non-zero status byte raises SdkException
 * with that code.
 */
package com.quanetia.android.usb;

import android.content.Context;

import com.quanetia.android.constant.SdkException;

public class SCSI {
	private String TAG = "SCSI";

	/**
	 * Each SCSI instance creates its own UsbHost, but UsbHost keeps its connection in static
	 * state, so every instance drives the same device.
	 */
	private UsbHost usbHost = new UsbHost();

	public boolean scsiOpen(Context applicationContext) throws SdkException {
		synchronized (SCSI.class) {
			return usbHost.UsbOpenDevice(applicationContext);
		}
	}
	/** open device and reset device connection status
	 * 
	 * @param applicationContext
	 * @return
	 * @throws SdkException
	 */
	public boolean scsiOpenReset(Context applicationContext) throws SdkException {
		synchronized (SCSI.class) {
			return usbHost.UsbOpenDeviceReset(applicationContext);
		}
	}
	public void scsiClose() {
		synchronized (SCSI.class) {
			usbHost.UsbCloseDevice();
		}
	}

	public boolean scsiTransmit(byte[] cdb, int dataIn, byte[] dataBuf,
			int timeOut) throws SdkException {
		synchronized (SCSI.class) {
			byte[] w_abyTmp = new byte[31];
			byte[] w_abyCSW = new byte[13];

			w_abyTmp[0] = 0x55;
			w_abyTmp[1] = 0x53;
			w_abyTmp[2] = 0x42;
			w_abyTmp[3] = 0x43;
			w_abyTmp[4] = 0x04;
			w_abyTmp[5] = (byte) 0x83;
			w_abyTmp[6] = 0x57;
			w_abyTmp[7] = 0x20;
			w_abyTmp[8] = 0;
			w_abyTmp[9] = 2;
			w_abyTmp[10] = 0;
			w_abyTmp[11] = 0;
			// Only the low bit of dataIn is used: 1 sets byte 12 to 0x80 (data flows to the host),
			// and 0 leaves it 0x00.
			w_abyTmp[12] = (byte) ((dataIn & 1) << 7);
			w_abyTmp[13] = 0;
			w_abyTmp[14] = 10;

			// The command block starts at offset 15, so a 16-byte cdb fills bytes 15 to 30 exactly
			// (15 + 16 = 31); a longer cdb would not fit.
			System.arraycopy(cdb, 0, w_abyTmp, 15, cdb.length);

			SdkException.LOGD(TAG,"scsiTransmit=====   scsiSent:"+bytesToHexString(w_abyTmp,0));
			boolean w_bRet = usbHost.sentData(w_abyTmp, timeOut);
			if (!w_bRet) {
				return false;
			}

			if (dataIn == 0) {
				// Only the first 35 bytes of dataBuf are logged, which requires dataBuf to hold at
				// least 35 bytes.
				SdkException.LOGD(TAG,"scsiTransmit=====   proSent:"+bytesToHexString(dataBuf,35));
				w_bRet = usbHost.sentData(dataBuf, timeOut);
				if (!w_bRet) {
					return false;
				}

				// On the write path the status arrives in its own 13-byte transfer after the data
				// has been sent.
				w_bRet = usbHost.receiveData(w_abyCSW, timeOut);
				SdkException.LOGD(TAG,"scsiTransmit=====write===== receiveData:"+bytesToHexString(w_abyCSW,0));
				if (w_bRet) {
					int res = scsiParse(w_abyCSW);
					if (res != 0) {
						throw new SdkException(res);
					}
					return true;
				}
			} else {
				// dataBuf must hold the 512-byte block plus 13 status bytes, at least 525 bytes,
				// because the status is copied out of it from offset 512.
				w_bRet = usbHost.receiveData(dataBuf, timeOut);
				SdkException.LOGD(TAG,"scsiTransmit=====read===== receiveData:"+bytesToHexString(dataBuf,0));
				
				if (w_bRet) {
					// the command status wrapper follows the 512-byte data block
					System.arraycopy(dataBuf, 512, w_abyCSW, 0, 13);

					
					int res = scsiParse(w_abyCSW);
					if (res != 0) {
						SdkException.LOGE(TAG,"scsiTransmit=====read===== scsiParse error :"+bytesToHexString(w_abyCSW,0));
						throw new SdkException(res);
					}
					
					
					return true;
				}
			}

			// Reached only when the final receive transfer failed, so this always returns false.
			return w_bRet;
		}
	}

	public boolean scsiWrite(byte[] dataBuf, int timeOut) throws SdkException {
		synchronized (SCSI.class) {
			byte[] cdb = new byte[16];

			cdb[0] = 0x2a;
			cdb[1] = 0;
			///写入多少block  512byte为一个单位
			cdb[8] = 1;
			return scsiTransmit(cdb, 0, dataBuf, timeOut);
		}
	}
	
	public boolean scsiRead(byte[] dataBuf, int timeOut) throws SdkException {
		synchronized (SCSI.class) {
			byte[] cdb = new byte[16];
			cdb[0] = 0x28;
			cdb[1] = 0;
			/// read count
			cdb[8] = (byte) 0x01;

			// Direction 1 selects the receive path, where data and status come back together in
			// dataBuf.
			return scsiTransmit(cdb, 1, dataBuf, timeOut);
		}
	}
	/**
	 * Returns null for a null or empty array, and a len of 0 means the whole array; each byte
	 * becomes two lowercase hex digits plus a space, so 0x0a becomes "0a ".
	 */
	private static String bytesToHexString(byte[] src, int len) {
		StringBuilder stringBuilder = new StringBuilder("");
		if (src == null || src.length <= 0) {
			return null;
		}

		if (len == 0) {
			len = src.length;
		}

		for (int i = 0; i < len; i++) {
			int v = src[i] & 0xFF;
			String hv = Integer.toHexString(v);
			if (hv.length() < 2) {
				stringBuilder.append(0);
			}
			stringBuilder.append(hv+" ");
		}
		return stringBuilder.toString();
	}
	
	/**
	 * Compares the first eight bytes with a fixed signature and returns the status byte at index
	 * 12 as a signed value, so a status of 1 comes back as 1; a signature mismatch returns -1,
	 * which callers also throw.
	 */
	private int scsiParse(byte[] dataBuf) {
		if ((dataBuf[0] == 0x55) && (dataBuf[1] == 0x53)
				&& (dataBuf[2] == 0x42) && (dataBuf[3] == 0x53)
				&& (dataBuf[4] == 0x04) && (dataBuf[5] == (byte) 0x83)
				&& (dataBuf[6] == 0x57) && (dataBuf[7] == 0x20)) {
			return dataBuf[12];
		}
		return -1;
	}
}
