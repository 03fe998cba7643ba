/*
 * Uses the same 13-byte framing as FingerprintData, but bytes 2 to 5 carry a 16-bit packet number
 * and a 16-bit packet index instead of one 32-bit parameter. To build a packet, callers set
 * command, flag, number, index and buffer, then call packet, which fills in the markers and
 * checksums. Received bytes go through unpacket and then isDataValid. getBufferExt copies the
 * payload into a larger array at an offset.
 */
package com.quanetia.android.biometric.module.fingerprint.meta;

import com.quanetia.android.biometric.core.utils.LogHelper;

public class FingerprintDataExt {
	private static final int HEAD_SIZE = 13;
	private byte start = 0x0;
	private byte command = 0x0;
	private short packetNumber = 0;
	private short packetIndex = 0;
	/**
	 * Payload length plus 4 for the trailing data checksum; 0 means no payload.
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

	public byte getFlag() {
		return this.flag;
	}

	public void setFlag(byte flag) {
		this.flag = flag;
	}

	public short getPacketNumber() {
		return this.packetNumber;
	}

	public void setPacketNumber(short number) {
		this.packetNumber = number;
	}

	public short getPacketIndex() {
		return this.packetIndex;
	}

	public void setPacketIndex(short index) {
		this.packetIndex = index;
	}

	public int getBufferSize() {
		if (this.bufferSize > 4) {
			return this.bufferSize - 4;
		} else {
			return 0;
		}
	}

	/**
	 * Stores bufferSize + 4 only when bufferSize is positive, so getBufferSize and getPacketLength
	 * count the payload together with the room for its checksum.
	 */
	public void setBuffer(byte[] buffer, int bufferSize) {
		if (bufferSize > 0) {
			this.bufferSize = bufferSize;
			this.bufferSize += 4;
		}
		this.buffer = new byte[bufferSize];
		System.arraycopy(buffer, 0, this.buffer, 0, bufferSize);
	}

	public int getBuffer(byte[] buffer) {
		if ((this.bufferSize <= 0) || (buffer.length < this.bufferSize - 4)) {
			LogHelper.e("FingerprintDataExt getBuffer(), buffer length is not enough");
			return 0;
		}
		System.arraycopy(this.buffer, 0, buffer, 0, this.bufferSize - 4);
		return this.bufferSize - 4;
	}
	
	/**
	 * Room is measured from offset to the end of the destination: with length 100 and offset 90, a
	 * 12-byte payload does not fit, so 0 is returned and nothing is copied.
	 */
	public int getBufferExt(byte[] buffer, int offset) {
		if ((this.bufferSize <= 0) || ((buffer.length - offset) < this.bufferSize - 4)) {
			LogHelper.e("FingerprintDataExt getBuffer(), buffer length is not enough");
			return 0;
		}
		System.arraycopy(this.buffer, 0, buffer, offset, this.bufferSize - 4);
		return this.bufferSize - 4;
	}
	
	private void setChecksum() {
		this.checkSum = calcCheckSum();
	}

	public byte getCheckSum() {
		return this.checkSum;
	}

	/**
	 * Covers start, command, both bytes of packetNumber and of packetIndex, the four bytes of
	 * bufferSize and flag, and keeps the low 8 bits. Example: start 112, command 2, number 3,
	 * index 1, bufferSize 8, flag 0 sums to 126.
	 */
	public byte calcCheckSum() {
		int sum = 0;
		sum = this.start;
		sum += this.command;
		sum += this.packetNumber & 0xFF;
		sum += this.packetNumber >> 8 & 0xFF;
		sum += this.packetIndex & 0xFF;
		sum += this.packetIndex >> 8 & 0xFF;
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

	/**
	 * Fails on wrong markers, a header checksum mismatch, a stored length of 1 to 3, or a payload
	 * sum that differs from dataCheck, checked in that order.
	 */
	public boolean isDataValid() {

		if ((this.start != 112) || (this.end != 10)) {
			LogHelper.e("FingerprintDataExt isDataValid(), invalid buffer, start code or end code is wrong");
			return false;
		}

		byte sum = calcCheckSum();
		if (sum != this.checkSum) {
			LogHelper.e("FingerprintDataExt isDataValid(), invalid header,crc check fail");
			return false;
		}
		if ((this.bufferSize > 0) && (this.bufferSize < 4)) {
			LogHelper.e("FingerprintDataExt isDataValid(), invalid data buffer length");
			return false;
		}

		if ((this.bufferSize > 0) && (calcDataCheckSum(this.buffer, this.bufferSize - 4) != this.dataCheck)) {
			LogHelper.e("FingerprintDataExt isDataValid(), invalid data ,crc check fail");
			return false;
		}

		return true;
	}

	/**
	 * Returns the packet length written, or 0 with nothing written when buffer is too small; start
	 * and end are set before the header checksum because it includes start.
	 */
	public int packet(byte[] buffer) {
		if (buffer.length < getPacketLength()) {
			LogHelper.e("FingerprintDataExt packet(), buffer length is not enough");
			return 0;
		}
		int len = getPacketLength();
		this.start = 112;
		this.end = 10;
		setChecksum();
		setDataCheck();
		buffer[0] = this.start;
		buffer[1] = this.command;
		buffer[2] = (byte) this.packetNumber;
		buffer[3] = (byte) (this.packetNumber >> 8 & 0xFF);
		buffer[4] = (byte) this.packetIndex;
		buffer[5] = (byte) (this.packetIndex >> 8 & 0xFF);
		buffer[6] = (byte) this.bufferSize;
		buffer[7] = (byte) (this.bufferSize >> 8 & 0xFF);
		buffer[8] = (byte) (this.bufferSize >> 16 & 0xFF);
		buffer[9] = (byte) (this.bufferSize >> 24);
		buffer[10] = this.flag;
		buffer[11] = this.checkSum;
		buffer[12] = this.end;
		// Copying here relies on this.buffer having been set by setBuffer whenever bufferSize is
		// positive.
		if (this.bufferSize > 0) {
			System.arraycopy(this.buffer, 0, buffer, 13, this.buffer.length);
			buffer[(this.buffer.length + 13)] = (byte) this.dataCheck;
			buffer[(this.buffer.length + 14)] = (byte) (this.dataCheck >> 8 & 0xFF);
			buffer[(this.buffer.length + 15)] = (byte) (this.dataCheck >> 16 & 0xFF);
			buffer[(this.buffer.length + 16)] = (byte) (this.dataCheck >> 24);
		}
		return len;
	}

	public boolean unpacket(byte[] buffer) {
		if (buffer.length < 13) {
			LogHelper.e("FingerprintDataExt unpackte(), buffer length is less than head size");
			return false;
		}
		this.start = buffer[0];
		this.command = buffer[1];
		// packetNumber and packetIndex are rebuilt low byte first and narrowed to short, so bytes
		// 0x34, 0x12 give 4660 and values above 32767 come out negative.
		this.packetNumber = (short) (buffer[2] & 0xFF);
		this.packetNumber += (buffer[3] << 8 & 0xFF00);
		this.packetIndex = (short) (buffer[4] & 0xFF);
		this.packetIndex += (buffer[5] << 8 & 0xFF00);
		this.bufferSize = (buffer[6] & 0xFF);
		this.bufferSize += (buffer[7] << 8 & 0xFF00);
		this.bufferSize += (buffer[8] << 16 & 0xFF0000);
		this.bufferSize += (buffer[9] << 24 & 0xFF000000);
		// Rejects a declared length larger than the bytes after the header, or between 1 and 3; on
		// failure, fields read before this point are already overwritten.
		if (this.bufferSize > buffer.length - 13) {
			LogHelper.e("FingerprintDataExt unpacket(), buffer length invalid");
			return false;
		}
		if ((this.bufferSize > 0) && (this.bufferSize < 4)) {
			LogHelper.e("FingerprintDataExt unpacket(), buffer length invalid");
			return false;
		}
		this.flag = buffer[10];
		this.checkSum = buffer[11];
		this.end = buffer[12];
		// The payload is the first bufferSize - 4 bytes after the header and the last 4 bytes are
		// its sum, so bufferSize 8 puts the payload at 13 to 16 and the sum at 17 to 20.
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

}
