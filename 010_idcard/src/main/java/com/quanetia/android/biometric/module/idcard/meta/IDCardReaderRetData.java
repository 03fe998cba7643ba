/*
 * Holds one parsed reply frame: unPacket fills the length bytes, three status bytes, optional data
 * and checksum from a raw buffer, and calcCheckSum recomputes the XOR for comparison with the
 * stored checksum.
 */
package com.quanetia.android.biometric.module.idcard.meta;

import com.quanetia.android.biometric.core.utils.LogHelper;

public class IDCardReaderRetData {
	byte len1;
	byte len2;
	byte sw1;
	byte sw2;
	byte sw3;
	byte[] data;
	byte checksum;

	public byte getSw1() {
		return sw1;
	}

	public byte getSw2() {
		return sw2;
	}

	public byte getSw3() {
		return sw3;
	}

	public byte getChecksum() {
		return checksum;
	}

	/**
	 * XOR of both length bytes, the three status bytes and every data byte; the five header bytes
	 * are left out.
	 */
	public byte calcCheckSum() {
		byte cs = 0;
		cs ^= len1;
		cs ^= len2;

		cs ^= sw1;
		cs ^= sw2;
		cs ^= sw3;

		if (null != data && data.length > 0) {
			for (int i = 0; i < data.length; i++) {
				cs ^= data[i];
			}
		}
		return cs;
	}

	public int getDataLen() {
		int length = 0;
		if (null != data) {
			length = data.length;
		}
		return length;
	}

	public void getData(byte[] buffer) {
		if (data != null && data.length > 0) {
			System.arraycopy(data, 0, buffer, 0, data.length);
		}
	}

	/**
	 * 解包 返回数据包：数据头（5个字节）+数据长度（2个字节）+SW1(1个字节)+SW2(1个字节)+SW3(1个字节)+交易数据（N个字节）+校验值（1个字节）
	 * @param buffer
	 * @return
	 */
	public boolean unPacket(final byte[] buffer) {
		int length = 0;
		int nPos = 0;
		if (null == buffer || buffer.length < 11 || buffer[0] != (byte) 0xAA
				|| buffer[1] != (byte) 0xAA || buffer[2] != (byte) 0xAA
				|| buffer[3] != (byte) 0x96 || buffer[4] != (byte) 0x69) {
			LogHelper.e("invalid buffer1");
			return false;
		}

		len1 = buffer[5];
		len2 = buffer[6];

		// Big-endian length counting the status bytes, the data and the checksum byte, so a length
		// of 4 or less yields no data.
		length += (len1 << 8) & 0xff00;
		length += len2 & 0xff;

		if (length + 7 > buffer.length) {
			LogHelper.e("invalid buffer2");
			return false;
		}

		sw1 = buffer[7];
		sw2 = buffer[8];
		sw3 = buffer[9];

		nPos += 10;
		if (length > 4) {
			data = new byte[length - 4];

			System.arraycopy(buffer, nPos, data, 0, length - 4);

			nPos += length - 4;
		}

		// The checksum sits right after the data; the length check above keeps this index inside
		// the buffer.
		checksum = buffer[nPos];

		return true;
	}
}
