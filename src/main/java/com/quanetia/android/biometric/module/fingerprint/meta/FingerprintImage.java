/*
 * Decodes a fixed 28-byte block of seven little-endian 4-byte integers into width, height,
 * compressed, encrypted, binary, image length and template length. Call unpacket first, since
 * every field is zero until then. If the buffer is null or too short, it logs and keeps the
 * previous values.
 */
package com.quanetia.android.biometric.module.fingerprint.meta;

import com.quanetia.android.biometric.core.utils.LogHelper;

public class FingerprintImage {
	private int compressed;
	private int encrypted;
	private int binary;
	private int templateLength;
	private int width;
	private int height;
	private int imageLength;
	
	public int getCompressed(){
		return compressed;
	}
	
	public int getEncrypted(){
		return encrypted;
	}
	
	public int getBinary(){
		return binary;
	}
	
	public int getTemplateLength(){
		return templateLength;
	}
	
	public int getWidth(){
		return width;
	}
	
	public int getHeight(){
		return height;
	}
	
	public int getImageLength(){
		return imageLength;
	}
	
	/**
	 * Only width, height and imageLength are checked, so this returns false before any successful
	 * unpacket.
	 */
	public boolean isDataValid(){
		if(width <= 0 || height <= 0 || imageLength <= 0){
			return false;
		}
		
		return true;
	}
	
	public void unpacket(byte[] buffer){
		// 28 bytes is seven 4-byte fields.
		if(buffer == null || buffer.length < 28){
			LogHelper.e("Fingerprint image unpacket, invalid buffer");
			return;
		}
		
		// Little-endian: bytes 0x10, 0x01, 0, 0 give 0x0110 = 272. Masking each shifted byte stops
		// sign extension, and a top byte of 0x80 or more makes the value negative.
		width = buffer[0]&0xff;
		width += (buffer[1]<<8)&0xff00;
		width += (buffer[2]<<16)&0xff0000;
		width += (buffer[3]<<24)&0xff000000;
		LogHelper.d("Fingerprint image unpacket, width=" + width);
		height = buffer[4]&0xff;
		height += (buffer[5]<<8)&0xff00;
		height += (buffer[6]<<16)&0xff0000;
		height += (buffer[7]<<24)&0xff000000;
		LogHelper.d("Fingerprint image unpacket, height=" + height);
		
		compressed = buffer[8]&0xff;
		compressed += (buffer[9]<<8)&0xff00;
		compressed += (buffer[10]<<16)&0xff0000;
		compressed += (buffer[11]<<24)&0xff000000;
		
		encrypted = buffer[12]&0xff;
		encrypted += (buffer[13]<<8)&0xff00;
		encrypted += (buffer[14]<<16)&0xff0000;
		encrypted += (buffer[15]<<24)&0xff000000;
		
		binary = buffer[16]&0xff;
		binary += (buffer[17]<<8)&0xff00;
		binary += (buffer[18]<<16)&0xff0000;
		binary += (buffer[19]<<24)&0xff000000;
		
		// imageLength is at offset 20 and templateLength at offset 24.
		imageLength = buffer[20]&0xff;
		imageLength += (buffer[21]<<8)&0xff00;
		imageLength += (buffer[22]<<16)&0xff0000;
		imageLength += (buffer[23]<<24)&0xff000000;
		LogHelper.d("Fingerprint image unpacket, imageLength=" + imageLength);
		
		templateLength = buffer[24]&0xff;
		templateLength += (buffer[25]<<8)&0xff00;
		templateLength += (buffer[26]<<16)&0xff0000;
		templateLength += (buffer[27]<<24)&0xff000000;
	}
}
