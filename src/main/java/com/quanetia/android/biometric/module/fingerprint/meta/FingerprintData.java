package com.quanetia.android.biometric.module.fingerprint.meta;

import com.quanetia.android.biometric.core.utils.LogHelper;

/**
 * Packet with a 13-byte header and an optional payload followed by a 4-byte little-endian byte-sum
 * trailer. Header: start, command, param (4 bytes LE), bufferSize (4 bytes LE), flag, header
 * checksum, end.
 */
public class FingerprintData {
	
	private static final int HEAD_SIZE = 13;

	private byte start;
	private byte command;
	private int param;
	/**
	 * Counts the payload plus the 4-byte trailer, so 0 means no payload. For example, 100 payload
	 * bytes give 104 here and a 117-byte packet.
	 */
	private int bufferSize;
	private byte flag;
	private byte checkSum;
	private byte end;
	private byte[] buffer;
	private int dataCheck;
	
	public FingerprintData(byte[] buffer){
		start = 0;
		command = 0;
		param = 0;
		bufferSize = 0;
		flag = 0;
		checkSum = 0;
		end = 0;
		dataCheck = 0;
		// The array is held by reference, not copied, and its length caps the payload unpacketData
		// accepts. init() leaves it in place.
		this.buffer = buffer;
	}
	
	/**
	 * Init all members
	 */
	public void init(){
		start = 0;
		command = 0;
		param = 0;
		bufferSize = 0;
		flag = 0;
		checkSum = 0;
		end = 0;
		dataCheck = 0;
	}
	
	/**
	 * Get start byte of the data
	 * @return The start byte
	 */
	public byte getStart(){
		return start;
	}
	
	/**
	 * Get command of the data
	 * @return The command 
	 */
	public byte getCommand(){
		return command;
	}
	
	/**
	 * Set command to the data
	 * @param command		the command 
	 */
	public void setCommand(byte command){
		this.command = command;
	}
	
	/**
	 * Get parameter of the data
	 * @return The parameter
	 */
	public int getParam(){
		return param;
	}
	
	/**
	 * Set parameter to the data
	 * @param param		the partameter
	 */
	public void setParam(int param){
		this.param = param;
	}
	
	/**
	 * Get buffer flag of the data
	 * @return The buffer flag
	 */
	public byte getFlag(){
		return this.flag;
	}
	
	/**
	 * Set flag to the data
	 * @param flag			the buffer flag
	 */
	public void setFlag(byte flag){
		this.flag = flag;
	}
	
	/**
	 * Set buffer to the data
	 * @param data		the buffer to set
	 * @param size		the buffer effective size
	 */
	public void setBuffer(byte[] data, int size){
		// A size of 0 keeps the earlier bufferSize.
		if(size > 0){
			this.bufferSize = size;
			this.bufferSize += 4;
		}
		System.arraycopy(data, 0, this.buffer, 0, size);
	}

	/**
	 * Get the buffer size
	 * @return The buffer size
	 */
	public int getBufferSize(){
		// Strips the trailer and returns 0 when there is no payload.
		return bufferSize > 4 ? bufferSize-4 : 0;
	}
	
	/**
	 * Get buffer from the data
	 * @param outputBuffer	the buffer to retrieve from data
	 * @return the actual buffer length retrieved
	 */
	public int getBuffer(byte[] outputBuffer){
		// Returns 0 both when there is no payload and when outputBuffer is too short.
		if(bufferSize <= 0 || outputBuffer.length < (bufferSize - 4)){
			LogHelper.e("FingerprintData getBuffer(), buffer length is not enough");
			return 0;
		}
		System.arraycopy(this.buffer, 0, outputBuffer, 0, bufferSize-4);
		return bufferSize-4;
	}

	/**
	 * Calculate and set checksum of the data. All bytes of the data add
	 */
	private void setCheckSum(){
		checkSum = calcCheckSum();
	}

	public byte getCheckSum(){
		return checkSum;
	}
	
	public byte calcCheckSum(){
		// Sign extension of the byte fields and of the top param and bufferSize bytes leaves the
		// low 8 bits unchanged. The result is therefore the low byte of the sum of header bytes
		// 0–10; for example, a sum of 0x1A3 gives 0xA3.
		return (byte) ((start+command+(param&0xff)+((param&0xff00)>>8)+((param&0xff0000)>>16)+((param&0xff000000)>>24)
				+(bufferSize&0xff)+((bufferSize&0xff00)>>8)+((bufferSize&0xff0000)>>16)+((bufferSize&0xff000000)>>24)
				+flag)%256);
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
	 * This is an unsigned byte sum kept as a full int, with no wrap to 8 bits; for example, {0x01,
	 * 0xFF} gives 256.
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
	 * @return the packet length
	 */
	public int getPacketLength(){
		return bufferSize + HEAD_SIZE;
	}
	
	/**
	 * Validate the data 
	 * @return true:valid, false:invalid
	 */
	public boolean isDataValid(){
		if(start != 0x70 || end != 0x0A){
			LogHelper.e("FingerprintData isDataValid(), invalid buffer, start code or end code is wrong");
			return false;
		}
		byte sum = calcCheckSum();
		if(calcCheckSum() != this.checkSum){
			LogHelper.e("FingerprintData isDataValid(), invalid header,crc check fail,checkSum=" + sum + 
					"this.checkSum" + this.checkSum);
			return false;
		}
		// A size of 1–3 cannot hold the 4-byte trailer.
		if(bufferSize > 0 && bufferSize < 4){
			LogHelper.e("FingerprintData isDataValid(), invalid data buffer length");
			return false;
		}
		if(bufferSize > 0){
			if(calcDataCheckSum(buffer, bufferSize-4) != dataCheck){
				LogHelper.e("FingerprintData isDataValid(), invalid data ,crc check fail");
				return false;
			}
		}
		
		
		return true;
	}
	
	/**
	 * Packet the data into byte stream
	 * @param buffer	the byte stream to receive the packeted data
	 * @return	the packet data length
	 */
	public int packetData(byte[] buffer){
		if(buffer.length < this.getPacketLength()){
			LogHelper.e("FingerprintData packetData(), buffer length is not enough");
			return 0;
		}
		int packetSize = getPacketLength();
		//here to set start end byte
		start = 0x70;
		end = 0x0a;
		//here to set check sum
		this.setCheckSum();
		this.setDataCheck();
		buffer[0] = start;
		buffer[1] = command;
		buffer[2] = (byte)(param&0xff);
		buffer[3] = (byte)((param&0xff00)>>8);
		buffer[4] = (byte)((param&0xff0000)>>16);
		buffer[5] = (byte)((param&0xff000000)>>24);
		buffer[6] = (byte)(bufferSize&0xff);
		buffer[7] = (byte)((bufferSize&0xff00)>>8);
		buffer[8] = (byte)((bufferSize&0xff0000)>>16);
		buffer[9] = (byte)((bufferSize&0xff000000)>>24);
		buffer[10] = flag;
		buffer[11] = checkSum;
		buffer[12] = end;
		if(bufferSize > 0){
			System.arraycopy(this.buffer, 0, buffer, HEAD_SIZE, bufferSize-4);
			// The trailer follows the payload directly, little-endian.
			buffer[bufferSize-4+HEAD_SIZE] = (byte)(dataCheck&0xff);
			buffer[bufferSize-4+HEAD_SIZE+1] = (byte)((dataCheck&0xff00)>>8);
			buffer[bufferSize-4+HEAD_SIZE+2] = (byte)((dataCheck&0xff0000)>>16);
			buffer[bufferSize-4+HEAD_SIZE+3] = (byte)((dataCheck&0xff000000)>>24);
		}
		
		return packetSize;
	}
	
	/**
	 * Get the data from the byte stream
	 * @param buffer	the byte stream to unpacket
	 * @return true: success get data, false: fail
	 */
	public boolean unpacketData(byte[] buffer){
		if(buffer.length < HEAD_SIZE){
			LogHelper.e("FingerprintData unpacketData(), buffer length is less than head size");
			return false;
		}
		this.start = buffer[0];
		this.command = buffer[1];
		// Header fields are overwritten before the size checks, so a false return leaves them
		// holding the new header.
		this.param = buffer[2] & 0xff;
		this.param += (buffer[3]<<8)&0xff00;
		this.param += (buffer[4]<<16)&0xff0000;
		this.param += (buffer[5]<<24)&0xff000000;
		this.bufferSize = buffer[6] & 0xff;
		this.bufferSize += (buffer[7]<<8)&0xff00;
		this.bufferSize += (buffer[8]<<16)&0xff0000;
		this.bufferSize += (buffer[9]<<24)&0xff000000;
		// Byte 9 with its top bit set makes bufferSize negative. These checks keep the copies
		// below inside both arrays.
		if(bufferSize < 0 || bufferSize > (buffer.length - HEAD_SIZE)
				|| (bufferSize > 0 && (bufferSize < 4 || (bufferSize - 4) > this.buffer.length))){
			LogHelper.e("FingerprintData unpacketData(), buffer length invalid");
			return false;
		}
		
		
		this.flag = buffer[10];
		this.checkSum = buffer[11];
		this.end = buffer[12];
		if(bufferSize > 0){
			System.arraycopy(buffer, HEAD_SIZE, this.buffer, 0, this.bufferSize-4);
			this.dataCheck = buffer[HEAD_SIZE+this.bufferSize-4] & 0xff;
			this.dataCheck += (buffer[HEAD_SIZE+this.bufferSize-3]<<8)&0xff00;
			this.dataCheck += (buffer[HEAD_SIZE+this.bufferSize-2]<<16)&0xff0000;
			this.dataCheck += (buffer[HEAD_SIZE+this.bufferSize-1]<<24)&0xff000000;
		}
		
		return true;
	}
	
	/**
	 * Reads the header only, with no size, framing or checksum check. bufferSize may be negative
	 * or past the received data until checked.
	 */
	public boolean unpacketHeadData(byte[] buffer){
		if(buffer.length < HEAD_SIZE){
			LogHelper.e("FingerprintData unpacketData(), buffer length is less than head size");
			return false;
		}
		this.start = buffer[0];
		this.command = buffer[1];
		this.param = buffer[2] & 0xff;
		this.param += (buffer[3]<<8)&0xff00;
		this.param += (buffer[4]<<16)&0xff0000;
		this.param += (buffer[5]<<24)&0xff000000;
		this.bufferSize = buffer[6] & 0xff;
		this.bufferSize += (buffer[7]<<8)&0xff00;
		this.bufferSize += (buffer[8]<<16)&0xff0000;
		this.bufferSize += (buffer[9]<<24)&0xff000000;
		
		this.flag = buffer[10];
		this.checkSum = buffer[11];
		this.end = buffer[12];
		
		return true;
	}
	
	public boolean isVaildHeadData(){
		// Checks the framing bytes only, not the header checksum.
		if(start != 0x70 || end != 0x0A){
			LogHelper.e("FingerprintData isDataValid(), invalid buffer, start code or end code is wrong");
			return false;
		}
		
		return true;
	}
	
}
