/*
 * Holds the stripe reference point used to locate the area checked for a fake finger. unPacket
 * reads X and then Y as two little-endian unsigned 16-bit values from the first four bytes.
 * Shorter buffers are ignored, and no checksum is carried.
 */
package com.quanetia.android.biometric.module.fingerprintex.meta;

/**
	计算假手指的区域参数
 */
public class FakeDectRectParams
{
	// 条纹参考点坐标
	private int Stripe_Reference_Point_X;
	private int Stripe_Reference_Point_Y;

	public int getStripe_Reference_Point_X(){
		return Stripe_Reference_Point_X;
	}

	public int getStripe_Reference_Point_Y(){
		return Stripe_Reference_Point_Y;
	}

	public void unPacket ( byte[] buf ){

		if ( null != buf && buf.length >= 4 ) {

			int nPos = 0;
			Stripe_Reference_Point_X = buf[nPos++] & 0xFF;
			Stripe_Reference_Point_X += (buf[nPos++] << 8) & 0xFF00;
			Stripe_Reference_Point_Y = buf[nPos++] & 0xFF;
			Stripe_Reference_Point_Y += (buf[nPos++] << 8) & 0xFF00;
		}
	}
}
