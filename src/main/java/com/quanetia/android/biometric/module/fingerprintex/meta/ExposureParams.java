/*
 * Holds the sensor exposure time and four colour gains. unPacket reads them from a 12-byte block
 * of six little-endian unsigned 16-bit values, the last of which is a checksum. A null buffer, or
 * one shorter than 12 bytes, leaves the fields unchanged.
 */
package com.quanetia.android.biometric.module.fingerprintex.meta;

/**
	计算曝光参数
*/
public class ExposureParams
{
	// 传感器曝光参数
	private int SensorExposure;
	private int SensorRedGain;

	private int SensorGreenGain1;
	private int SensorGreenGain2;
	private int SensorBlueGain;

	private int CheckSum;					// 累加求和

	public int getSensorExposure() {
		return SensorExposure;
	}


	public int getSensorRedGain() {
		return SensorRedGain;
	}


	public int getSensorGreenGain1() {
		return SensorGreenGain1;
	}


	public int getSensorGreenGain2() {
		return SensorGreenGain2;
	}


	public int getSensorBlueGain() {
		return SensorBlueGain;
	}

	public void unPacket ( byte[] buf ) {

		if ( null != buf && buf.length >= 12 ) {

			int nPos = 0;
			SensorExposure = buf[nPos++] & 0xFF;
			SensorExposure += (buf[nPos++] << 8) & 0xFF00;
			SensorRedGain = buf[nPos++] & 0xFF;
			SensorRedGain += (buf[nPos++] << 8) & 0xFF00;
			SensorGreenGain1 = buf[nPos++] & 0xFF;
			SensorGreenGain1 += (buf[nPos++] << 8) & 0xFF00;
			SensorGreenGain2 = buf[nPos++] & 0xFF;
			SensorGreenGain2 += (buf[nPos++] << 8) & 0xFF00;
			SensorBlueGain = buf[nPos++] & 0xFF;
			SensorBlueGain += (buf[nPos++] << 8) & 0xFF00;
			CheckSum = buf[nPos++] & 0xFF;
			CheckSum += (buf[nPos++] << 8) & 0xFF00;

		}
	}


	/**
	 * Adds 1 to the five read values and compares the result with CheckSum. For example, exposure
	 * 500 and four gains of 256 give 1525. No mask is applied to the sum.
	 */
	public boolean checkDataSum() {

		int nCheck = 1;

		nCheck += SensorExposure;
		nCheck += SensorRedGain;

		nCheck += SensorGreenGain1;
		nCheck += SensorGreenGain2;

		nCheck += SensorBlueGain;

		return nCheck == CheckSum;
	}
}
