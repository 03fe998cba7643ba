/*
 * Represents one packet of a framed fingerprint protocol and converts it to and from bytes. A
 * packet is a 13-byte header (start marker 112, command, 32-bit param, 32-bit length, flag, header
 * checksum, end marker 10), then an optional payload and its 4-byte sum, with multi-byte fields
 * stored low byte first. packetData fills in the markers and checksums before writing;
 * unpacketData and unpacketHeadData only parse, and isDataValid or isVaildHeadData do the
 * checking.
 */
package com.quanetia.android.biometric.module.fingerprint.meta;

import com.quanetia.android.biometric.core.utils.LogHelper;

public class FingerprintData {
	private byte start = 0x0;
	private byte command = 0x0;
	private int param = 0x0;
	/**
	 * Payload length plus 4 for the trailing data checksum, so a 10-byte payload stores 14; 0
	 * means no payload.
	 */
	private int bufferSize = 0x0;
	private byte flag = 0x0;
	private byte checkSum = 0x0;
	private byte end = 0x0;

	private byte[] buffer;
	private int dataCheck = 0x0;

	public byte getStart() {
		return this.start;
	}

	public byte getCommand() {
		return this.command;
	}

	public void setCommand(byte command) {
		this.command = command;
	}

	public int getParam() {
		return this.param;
	}

	public void setParam(int param) {
		this.param = param;
	}

	public byte getFlag() {
		return this.flag;
	}

	public void setFlag(byte flag) {
		this.flag = flag;
	}

	/**
	 * With bufferSize 0 an empty array is kept and the stored size is left as it was.
	 */
	public void setBuffer(byte[] buffer, int bufferSize) {
		if (bufferSize > 0) {
			this.bufferSize = bufferSize;
			this.bufferSize += 4;
		}
		this.buffer = new byte[bufferSize];
		System.arraycopy(buffer, 0, this.buffer, 0, bufferSize);
	}

	public int getBufferSize() {
		// Removes the 4 checksum bytes, so a stored 14 returns 10 and any value up to 4 returns 0.
		if (this.bufferSize > 4) {
			return this.bufferSize - 4;
		} else {
			return 0;
		}
	}

	/**
	 * Returns the number of bytes copied, or 0 when there is no payload or the caller's array is
	 * shorter than the payload.
	 */
	public int getBuffer(byte[] buffer) {
		if ((this.bufferSize <= 0) || (buffer.length < this.bufferSize - 4)) {
			LogHelper.e("FingerprintData getBuffer(), buffer length is not enough");
			return 0;
		}
		System.arraycopy(this.buffer, 0, buffer, 0, this.bufferSize - 4);
		return this.bufferSize - 4;
	}

	private void setCheckSum() {
		this.checkSum = calcCheckSum();
	}

	public byte getCheckSum() {
		return this.checkSum;
	}

	/**
	 * Adds start, command and flag as signed bytes, plus each of the four bytes of param and
	 * bufferSize, and keeps the low 8 bits. Example: start 112, command 3, param 1, bufferSize 14,
	 * flag 0 gives 130, stored as byte -126.
	 */
	public byte calcCheckSum() {
		int sum = 0;
		sum = this.start;
		sum += this.command;
		sum += this.param & 0xFF;
		sum += this.param >> 8 & 0xFF;
		sum += this.param >> 16 & 0xFF;
		sum += this.param >> 24 & 0xFF;
		sum += this.bufferSize & 0xFF;
		sum += this.bufferSize >> 8 & 0xFF;
		sum += this.bufferSize >> 16 & 0xFF;
		sum += this.bufferSize >> 24 & 0xFF;
		sum += this.flag;
		return (byte) (sum % 256);
	}

	private void setDataCheck() {
		if (this.bufferSize > 0)
			this.dataCheck = calcDataCheckSum(this.buffer, this.bufferSize - 4);
	}

	public int getDataCheck() {
		return this.dataCheck;
	}

	/**
	 * Adds the first len bytes as values 0 to 255; the payload {0x01, 0xFF} gives 256, which
	 * packetData writes as 00 01 00 00.
	 */
	public int calcDataCheckSum(byte[] buffer, int len) {
		int dataCheckSum = 0;
		for (int i = 0; i < len; i++) {
			dataCheckSum += (buffer[i] & 0xFF);
		}
		return dataCheckSum;
	}

	public int getPacketLength() {
		return 13 + this.bufferSize;
	}

	public boolean isDataValid() {
		// Checks run in this order: markers, header checksum, a length of 1 to 3 that cannot hold
		// the data checksum, then the payload sum; the first failure logs and returns false.
		if ((this.start != 112) || (this.end != 10)) {
			LogHelper.e("FingerprintData isDataValid(), invalid buffer, start code or end code is wrong");
			return false;
		}

		byte sum = calcCheckSum();
		if (sum != this.checkSum) {
			LogHelper.e("FingerprintData isDataValid(), invalid header,crc check fail,checkSum=" + sum + "this.checkSum"
					+ this.checkSum);
			return false;
		}
		if ((this.bufferSize > 0) && (this.bufferSize < 4)) {
			LogHelper.e("FingerprintData isDataValid(), invalid data buffer length");
			return false;
		}

		if ((this.bufferSize > 0) && (calcDataCheckSum(this.buffer, this.bufferSize - 4) != this.dataCheck)) {
			LogHelper.e("FingerprintData isDataValid(), invalid data ,crc check fail");
			return false;
		}

		return true;
	}

	public int packetData(byte[] buffer) {
		if (buffer.length < getPacketLength()) {
			LogHelper.e("FingerprintData packetData(), buffer length is not enough");
			return 0;
		}
		int len = getPacketLength();
		// The markers are set before setCheckSum because the header checksum includes start.
		this.start = 112;
		this.end = 10;
		setCheckSum();
		setDataCheck();
		buffer[0] = this.start;
		buffer[1] = this.command;
		buffer[2] = (byte) this.param;
		buffer[3] = (byte) (this.param >> 8 & 0xFF);
		buffer[4] = (byte) (this.param >> 16 & 0xFF);
		buffer[5] = (byte) (this.param >> 24);
		buffer[6] = (byte) this.bufferSize;
		buffer[7] = (byte) (this.bufferSize >> 8 & 0xFF);
		buffer[8] = (byte) (this.bufferSize >> 16 & 0xFF);
		buffer[9] = (byte) (this.bufferSize >> 24);
		buffer[10] = this.flag;
		buffer[11] = this.checkSum;
		buffer[12] = this.end;
		// For a 10-byte payload the data goes to indexes 13 to 22 and its sum, low byte first, to
		// 23 to 26.
		if (this.buffer != null && this.bufferSize > 0) {
			System.arraycopy(this.buffer, 0, buffer, 13, this.buffer.length);
			buffer[(this.buffer.length + 13)] = (byte) this.dataCheck;
			buffer[(this.buffer.length + 14)] = (byte) (this.dataCheck >> 8 & 0xFF);
			buffer[(this.buffer.length + 15)] = (byte) (this.dataCheck >> 16 & 0xFF);
			buffer[(this.buffer.length + 16)] = (byte) (this.dataCheck >> 24);
		}
		return len;
	}

	/**
	 * Returns false when the input is under 13 bytes, or when the declared length is more than the
	 * bytes after the header or is 1 to 3.
	 */
	public boolean unpacketData(byte[] buffer) {
		if (buffer.length < 13) {
			LogHelper.e("FingerprintData unpacketData(), buffer length is less than head size");
			return false;
		}
		this.start = buffer[0];
		this.command = buffer[1];
		this.param = (buffer[2] & 0xFF);
		this.param += (buffer[3] << 8 & 0xFF00);
		this.param += (buffer[4] << 16 & 0xFF0000);
		this.param += (buffer[5] << 24 & 0xFF000000);
		this.bufferSize = (buffer[6] & 0xFF);
		this.bufferSize += (buffer[7] << 8 & 0xFF00);
		this.bufferSize += (buffer[8] << 16 & 0xFF0000);
		this.bufferSize += (buffer[9] << 24 & 0xFF000000);
		// On this or the next false return, start, command, param and bufferSize are already
		// replaced, while flag, checkSum, end and the payload keep their earlier values.
		if (this.bufferSize > buffer.length - 13) {
			LogHelper.e("FingerprintData unpacketData(), buffer length invalid");
			return false;
		}
		if ((this.bufferSize > 0) && (this.bufferSize < 4)) {
			LogHelper.e("FingerprintData unpacketData(), buffer length invalid");
			return false;
		}
		this.flag = buffer[10];
		this.checkSum = buffer[11];
		this.end = buffer[12];
		if (this.bufferSize > 0) {
			this.buffer = new byte[this.bufferSize - 4];
			System.arraycopy(buffer, 13, this.buffer, 0, this.bufferSize - 4);
			this.dataCheck = (buffer[(13 + this.bufferSize - 4)] & 0xFF);
			this.dataCheck += (buffer[(13 + this.bufferSize - 3)] << 8 & 0xFF00);
			this.dataCheck += (buffer[(13 + this.bufferSize - 2)] << 16 & 0xFF0000);
			this.dataCheck += (buffer[(13 + this.bufferSize - 1)] << 24 & 0xFF000000);
		}
		return true;
	}

	/**
	 * Reads the 13 header bytes without any length checks and leaves buffer and dataCheck as they
	 * were.
	 */
	public boolean unpacketHeadData(byte[] buffer) {
		if (buffer.length < 13) {
			LogHelper.e("FingerprintData unpacketData(), buffer length is less than head size");
			return false;
		}
		this.start = buffer[0];
		this.command = buffer[1];
		this.param = (buffer[2] & 0xFF);
		this.param += (buffer[3] << 8 & 0xFF00);
		this.param += (buffer[4] << 16 & 0xFF0000);
		this.param += (buffer[5] << 24 & 0xFF000000);
		this.bufferSize = (buffer[6] & 0xFF);
		this.bufferSize += (buffer[7] << 8 & 0xFF00);
		this.bufferSize += (buffer[8] << 16 & 0xFF0000);
		this.bufferSize += (buffer[9] << 24 & 0xFF000000);
		this.flag = buffer[10];
		this.checkSum = buffer[11];
		this.end = buffer[12];
		return true;
	}

	public boolean isVaildHeadData() {
		if ((this.start != 112) || (this.end != 10)) {
			LogHelper.e("FingerprintData isDataValid(), invalid buffer, start code or end code is wrong");
			return false;
		}
		return true;
	}
}
