/*
 * Holds the rectangle to keep after perspective correction, plus a checksum word. unPacket reads
 * five little-endian 16-bit values from a 10-byte block. Shorter or null buffers are ignored.
 */
package com.quanetia.android.biometric.module.fingerprintex.meta;

/**
	计算手指透视矫正区域参数
*/
public class PerspAdjustParams
{
	short Left;  // 需要的矩形的Left
	short Top;
	short Right;
	short Bottom;

	short CheckSum;
	
	public int getLeft(){
		return Left;
	}
	
	public int getTop(){
		return Top;
	}
	
	public int getRight(){
		return Right;
	}
	
	public int getBottom(){
		return Bottom;
	}
	
	public int getCheckSum(){
		return CheckSum;
	}
	
	/**
	 * Each value ends up as a signed 16-bit short, and the getters widen it to int with the sign
	 * kept. For example, bytes 0x10,0xFF give 0xFF10, which getLeft returns as -240.
	 */
	public void unPacket ( byte[] buf ){
		
		if ( null != buf && buf.length >= 10 ) {

			int nPos = 0;
			Left = (short) (buf[nPos++] & 0xFF);
			Left += (short) ((buf[nPos++] << 8) & 0xFF00);
			
			Top = (short) (buf[nPos++] & 0xFF);
			Top += (short) ((buf[nPos++] << 8) & 0xFF00);
			
			Right = (short) (buf[nPos++] & 0xFF);
			Right += (short) ((buf[nPos++] << 8) & 0xFF00);
			
			Bottom = (short) (buf[nPos++] & 0xFF);
			Bottom += (short) ((buf[nPos++] << 8) & 0xFF00);
			
			CheckSum  = (short) (buf[nPos++] & 0xFF);
			CheckSum += (short) ((buf[nPos++] << 8) & 0xFF00);
		}
	}
	
	int CalcSum = 0;
	
	public boolean checkDataSum () {
		
		int nCheck = CalcSum;

		nCheck &= 0x0000FFFF;
		return true;
	}
}
