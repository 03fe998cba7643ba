package com.quanetia.android.biometric.module.fingerprint.meta;

import com.quanetia.android.biometric.core.utils.LogHelper;

/**
 * Uses the same 13-byte framing as FingerprintData, but header bytes 2–5 carry packetNumber and
 * packetIndex as two little-endian shorts instead of one int param.
 */
public class FingerprintDataExt {
	private static final int HEAD_SIZE = 13;

	private byte start;
	private byte command;
	private short packetNumber;
	private short packetIndex;
	/**
	 * Payload length plus the 4-byte data-sum trailer; 0 means no payload.
	 */
	private int bufferSize;
	private byte flag;
	private byte checkSum;
	private byte end;
	private byte[] buffer;
	private int dataCheck;

	public FingerprintDataExt(byte[] buffer) {
		start = 0;
		command = 0;
		packetNumber = 0;
		packetIndex = 0;
		bufferSize = 0;
		flag = 0;
		checkSum = 0;
		end = 0;
		dataCheck = 0;
		// Held by reference, and its length caps the payload unpacket() accepts. init() leaves it
		// in place.
		this.buffer = buffer;
	}

	/**
	 * Init all members
	 */
	public void init() {
		start = 0;
		command = 0;
		packetNumber = 0;
		packetIndex = 0;
		bufferSize = 0;
		flag = 0;
		checkSum = 0;
		end = 0;
		dataCheck = 0;
	}

	/**
	 * Get start byte of the data
	 * 
	 * @return The start byte
	 */
	public byte getStart() {
		return start;
	}

	/**
	 * Get command of the data
	 * 
	 * @return The command
	 */
	public byte getCommand() {
		return command;
	}

	/**
	 * Set command to the data
	 * 
	 * @param command
	 *            the command
	 */
	public void setCommand(byte command) {
		this.command = command;
	}

	/**
	 * Get buffer flag of the data
	 * 
	 * @return The buffer flag
	 */
	public byte getFlag() {
		return this.flag;
	}

	/**
	 * Set flag to the data
	 * 
	 * @param flag
	 *            the buffer flag
	 */
	public void setFlag(byte flag) {
		this.flag = flag;
	}

	public short getPacketNumber() {
		return packetNumber;
	}

	/**
	 * Set packet number of the data
	 * 
	 * @param packetNumber
	 *            the packet number
	 */
	public void setPacketNumber(short packetNumber) {
		this.packetNumber = packetNumber;
	}

	public short getPacketIndex() {
		return packetIndex;
	}

	/**
	 * Set packet index of the data
	 * 
	 * @param packetIndex
	 *            the packet index
	 */
	public void setPacketIndex(short packetIndex) {
		this.packetIndex = packetIndex;
	}

	/**
	 * Get the buffer size
	 * 
	 * @return The buffer size
	 */
	public int getBufferSize() {
		return bufferSize > 4 ? bufferSize - 4 : 0;
	}

	/**
	 * Set buffer to the data
	 * 
	 * @param data
	 *            the buffer to set
	 * @param size
	 *            the buffer effective size
	 */
	public void setBuffer(byte[] data, int size) {
		// A size of 0 keeps the earlier bufferSize.
		if (size > 0) {
			this.bufferSize = size;
			this.bufferSize += 4;
		}

		System.arraycopy(data, 0, this.buffer, 0, size);
	}

	/**
	 * Get buffer from the data
	 * 
	 * @param outputBuffer
	 *            the buffer to retrieve from data
	 * @return the actual buffer length retrieved
	 */
	public int getBuffer(byte[] outputBuffer) {

		if (bufferSize <= 0 || outputBuffer.length < (bufferSize - 4)) {
			LogHelper.e("FingerprintDataExt getBuffer(), buffer length is not enough");
			return 0;
		}
		System.arraycopy(this.buffer, 0, outputBuffer, 0, bufferSize - 4);
		return bufferSize - 4;
	}

	public int getBufferExt(byte[] outputBuffer, int offset) {
		// Space is counted from offset to the end of outputBuffer; for example, length 1000 with
		// offset 900 accepts at most 100 payload bytes. Returns 0 when there is no payload or too
		// little space.
		if (bufferSize <= 0 || outputBuffer.length - offset < (bufferSize - 4)) {
			LogHelper.e("FingerprintDataExt getBuffer(), buffer length is not enough");
			return 0;
		}
		System.arraycopy(this.buffer, 0, outputBuffer, offset, bufferSize - 4);
		return bufferSize - 4;
	}
	
	

	/**
	 * Calculate and set checksum of the data. All bytes of the data add
	 */
	private void setChecksum() {
		checkSum = calcCheckSum();
	}

	public byte getCheckSum() {
		return checkSum;
	}

	public byte calcCheckSum() {

		// Gives the low byte of the sum of header bytes 0–10, since sign extension of bytes and
		// shorts does not change the low 8 bits. Masking with 0xff00 before shifting takes the
		// high byte of each short.
		return (byte) ((start + command + (packetNumber & 0xff) + ((packetNumber & 0xff00) >> 8)
				+ (packetIndex & 0xff) + ((packetIndex & 0xff00) >> 8) + (bufferSize & 0xff) + ((bufferSize & 0xff00) >> 8)
				+ ((bufferSize & 0xff0000) >> 16) + ((bufferSize & 0xff000000) >> 24) + flag) % 256);
	}

	
	
	/**
	 * Calculate and set checksum of the data. All bytes of the data add
	 */
	private void setDataCheck(){
		if(bufferSize > 0){
			dataCheck = calcDataCheckSum(buffer, bufferSize-4);
		}
	}

	public int getDataCheck(){
		return dataCheck;
	}
	
	/**
	 * Unsigned sum over the payload, kept as a full int; for example, {0x01, 0xFF} gives 256.
	 */
	public int calcDataCheckSum(byte[] buffer, int size){
		int sum = 0;
		for(int i=0; i<size; i++){
			sum += (buffer[i]&0xff);
		}
		
		return sum;
	}
	
	
	/**
	 * Whole packet data length
	 * 
	 * @return the packet length
	 */
	public int getPacketLength() {
		return bufferSize + HEAD_SIZE;
	}

	/**
	 * Validate the data
	 * 
	 * @return true:valid, false:invalid
	 */
	public boolean isDataValid() {
		if (start != 0x70 || end != 0x0A) {
			LogHelper.e("FingerprintDataExt isDataValid(), invalid buffer, start code or end code is wrong");
			return false;
		}
		if (calcCheckSum() != this.checkSum) {
			LogHelper.e("FingerprintDataExt isDataValid(), invalid header,crc check fail");
			return false;
		}
		// A size of 1–3 is too small for the trailer.
		if (bufferSize > 0 && bufferSize < 4) {
			LogHelper.e("FingerprintDataExt isDataValid(), invalid data buffer length");
			return false;
		}
		if (bufferSize > 0) {
			if (calcDataCheckSum(buffer, bufferSize - 4) != dataCheck) {
				LogHelper.e("FingerprintDataExt isDataValid(), invalid data ,crc check fail");
				return false;
			}
		}

		return true;
	}

	/**
	 * Packet the data into byte stream
	 * 
	 * @param buffer
	 *            the byte stream to receive the packeted data
	 * @return the packet data length
	 */
	public int packet(byte[] buffer) {
		if (buffer.length < this.getPacketLength()) {
			LogHelper.e("FingerprintDataExt packet(), buffer length is not enough");
			return 0;
		}
		int packetSize = getPacketLength();
		// here to set start end byte
		start = 0x70;
		end = 0x0a;
		// here to set check sum
		this.setChecksum();
		this.setDataCheck();
		buffer[0] = start;
		buffer[1] = command;
		buffer[2] = (byte) (packetNumber & 0xff);
		buffer[3] = (byte) ((packetNumber & 0xff00) >> 8);
		buffer[4] = (byte) (packetIndex & 0xff);
		buffer[5] = (byte) ((packetIndex & 0xff00) >> 8);
		buffer[6] = (byte) (bufferSize & 0xff);
		buffer[7] = (byte) ((bufferSize & 0xff00) >> 8);
		buffer[8] = (byte) ((bufferSize & 0xff0000) >> 16);
		buffer[9] = (byte) ((bufferSize & 0xff000000) >> 24);
		buffer[10] = flag;
		buffer[11] = checkSum;
		buffer[12] = end;

		if (bufferSize > 0) {
			System.arraycopy(this.buffer, 0, buffer, HEAD_SIZE, bufferSize - 4);
			// The trailer sits right after the payload, little-endian.
			buffer[bufferSize - 4 + HEAD_SIZE] = (byte) (dataCheck & 0xff);
			buffer[bufferSize - 4 + HEAD_SIZE + 1] = (byte) ((dataCheck & 0xff00) >> 8);
			buffer[bufferSize - 4 + HEAD_SIZE + 2] = (byte) ((dataCheck & 0xff0000) >> 16);
			buffer[bufferSize - 4 + HEAD_SIZE + 3] = (byte) ((dataCheck & 0xff000000) >> 24);
		}

		return packetSize;
	}

	/**
	 * Get the data from the byte stream
	 * 
	 * @param buffer
	 *            the byte stream to unpacket
	 * @return true: success get data, false: fail
	 */
	public boolean unpacket(byte[] buffer) {
		if (buffer.length < HEAD_SIZE) {
			LogHelper.e("FingerprintDataExt unpackte(), buffer length is less than head size");
			return false;
		}
		// Fields change before the size check, so a false return leaves the new header values in
		// place.
		this.start = buffer[0];
		this.command = buffer[1];
		this.packetNumber = (short) (buffer[2] & 0xff);
		// Compound assignment narrows back to short, so values of 0x8000 and above read as
		// negative.
		this.packetNumber += (short) (buffer[3] << 8) & 0xff00;
		this.packetIndex = (short) (buffer[4] & 0xff);
		this.packetIndex += (short) (buffer[5] << 8) & 0xff00;
		this.bufferSize = buffer[6] & 0xff;
		this.bufferSize += (buffer[7] << 8) & 0xff00;
		this.bufferSize += (buffer[8] << 16) & 0xff0000;
		this.bufferSize += (buffer[9] << 24) & 0xff000000;

		// A set top bit in byte 9 gives a negative size. These checks keep both array copies below
		// in bounds.
		if (bufferSize < 0 || bufferSize > (buffer.length - HEAD_SIZE)
				|| (bufferSize > 0 && (bufferSize < 4 || (bufferSize - 4) > this.buffer.length))) {
			LogHelper.e("FingerprintDataExt unpacket(), buffer length invalid");
			return false;
		}

		this.flag = buffer[10];
		this.checkSum = buffer[11];
		this.end = buffer[12];
		if (bufferSize > 0) {
			System.arraycopy(buffer, HEAD_SIZE, this.buffer, 0, this.bufferSize - 4);
			// The trailer is read from the last 4 bytes of the declared length.
			this.dataCheck = buffer[HEAD_SIZE + this.bufferSize - 4] & 0xff;
			this.dataCheck += (buffer[HEAD_SIZE + this.bufferSize - 3] << 8) & 0xff00;
			this.dataCheck += (buffer[HEAD_SIZE + this.bufferSize - 2] << 16) & 0xff0000;
			this.dataCheck += (buffer[HEAD_SIZE + this.bufferSize - 1] << 24) & 0xff000000;
		}
		return true;
	}

}
