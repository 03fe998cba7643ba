/*
 * Holds on/off values for the individual LEDs on the light board. unPacket copies the first ten
 * bytes in field order, nine LED bytes followed by a checksum byte. A null buffer, or one shorter
 * than ten bytes, leaves the fields unchanged.
 */
package com.quanetia.android.biometric.module.fingerprintex.meta;

/**
	控制灯板中各LED亮灭
*/
public class LedParams
{	
	private byte Main1LED;
	private byte Main2LED;
	private byte Side1LED;
	private byte Side2LED;
	private byte Anti1LED;
	private byte Anti2LED;
	private byte RedLED;
	private byte GreenLED;
	private byte WhiteLED;
	
	private byte checkSum;
	
	public byte getMain1LED(){
		return Main1LED;
	}
	
	public byte getMain2LED(){
		return Main2LED;
	}
	
	public byte getSide1LED(){
		return Side1LED;
	}
	
	public byte getSide2LED(){
		return Side2LED;
	}
	
	public byte getAnti1LED(){
		return Anti1LED;
	}
	
	public byte getAnti2LED(){
		return Anti2LED;
	}
	
	public byte getRedLED(){
		return RedLED;
	}
	
	public byte getGreenLED(){
		return GreenLED;
	}
	
	public byte getWhiteLED(){
		return WhiteLED;
	}
	
	public void unPacket( byte[] buf ){
		
		if ( buf != null && buf.length >= 10 ) {
			
			int nPos = 0;
			
			Main1LED = buf[nPos++];
			Main2LED = buf[nPos++];
			
			Side1LED = buf[nPos++];
			Side2LED = buf[nPos++];
			
			Anti1LED = buf[nPos++];
			Anti2LED = buf[nPos++];
			
			RedLED = buf[nPos++];
			GreenLED = buf[nPos++];
			WhiteLED = buf[nPos++];
			
			checkSum = buf[nPos++];
		}
		
	}
	
	public boolean checkDataSum(){

		// The byte compound assignments wrap modulo 256. For example, 1 plus nine LEDs each set to
		// 0x20 gives 289, which wraps to 33. The result is compared with the signed checkSum byte,
		// so both sides are byte values in the range -128 to 127.
		byte _checkSum = 1;
		
		_checkSum += Main1LED;
		_checkSum += Main2LED;
		
		_checkSum += Side1LED;
		_checkSum += Side2LED;
		
		_checkSum += Anti1LED;
		_checkSum += Anti2LED;
		
		_checkSum += RedLED;
		_checkSum += GreenLED;
		_checkSum += WhiteLED;
		
		_checkSum &= 0xFF;

		return _checkSum == checkSum;
	}
}
