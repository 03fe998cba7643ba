/*
 * Holds the perspective-correction settings for a fingerprint image. These are the source
 * rectangle, the four corners of the area to correct, the output size and a checksum. unPacket
 * fills the fields from a 30-byte block of fifteen little-endian unsigned 16-bit values, in the
 * order the fields are declared. checkDataSum then checks that block. Call unPacket before
 * checkDataSum or the getters, because the fields stay zero until a block has been read.
 */
package com.quanetia.android.biometric.module.fingerprintex.meta;

/**
	计算矫正区域参数
*/
public class DistortionParams
{
	// 原始图像位置
	private int OrgLeft;
	private int OrgTop;
	// 原始图像大小
	private int OrgWidth;
	private int OrgHeight;
	// 透视矫正区域
	private int LeftTopX; // 左上角坐标X
	private int LeftTopY; // 左上角坐标Y
	private int RightTopX; // 右上角坐标X
	private int RightTopY; // 右上角坐标Y
	private int LeftBottomX; // 左下角坐标X
	private int LeftBottomY; // 左下角坐标Y
	private int RightBottomX; // 右下角坐标X
	private int RightBottomY; // 右下角坐标Y
	// 透视矫正后图像大小
	private int DstWidth;
	private int DstHeight;
	// 累加求和（低16位有效）
	private int CheckSum;

	public int getOrgLeft(){
		return OrgLeft;
	}

	public int getOrgTop(){
		return OrgTop;
	}

	public int getOrgWidth(){
		return OrgWidth;
	}

	public int getOrgHeight(){
		return OrgHeight;
	}

	public int getLeftTopX(){
		return LeftTopX;
	}

	public int getLeftTopY(){
		return LeftTopY;
	}

	public int getRightTopX(){
		return RightTopX;
	}

	public int getRightTopY(){
		return RightTopY;
	}

	public int getLeftBottomX(){
		return LeftBottomX;
	}

	public int getLeftBottomY(){
		return LeftBottomY;
	}

	public int getRightBottomX(){
		return RightBottomX;
	}

	public int getRightBottomY(){
		return RightBottomY;
	}

	public int getDstWidth(){
		return DstWidth;
	}

	/**
	 * Changing DstWidth or DstHeight after unPacket alters the sum that checkDataSum recomputes,
	 * so run the check before calling either setter.
	 */
	public void setDstWidth(int dstWidth){
		 DstWidth = dstWidth;
	}

	public int getDstHeight(){
		return DstHeight;
	}

	public void setDstHeight(int dstHeight){
		DstHeight = dstHeight;
	}

	public int getCheckSum(){
		return CheckSum;
	}

	/**
	 * A null buffer, or one shorter than 30 bytes, is ignored and every field keeps its earlier
	 * value. Longer buffers are accepted, and bytes past 30 are not read. Each value is read low
	 * byte first, so bytes 0x20,0x01 give 0x0120, which is 288.
	 */
	public void unPacket ( byte[] buf ){

		if ( null != buf && buf.length >= 30 ) {

			int nPos = 0;
			OrgLeft = buf[nPos++] & 0xFF;
			OrgLeft += (buf[nPos++] << 8) & 0xFF00;
			OrgTop = buf[nPos++] & 0xFF;
			OrgTop += (buf[nPos++] << 8) & 0xFF00;
			OrgWidth = buf[nPos++] & 0xFF;
			OrgWidth += (buf[nPos++] << 8) & 0xFF00;
			OrgHeight = buf[nPos++] & 0xFF;
			OrgHeight += (buf[nPos++] << 8) & 0xFF00;
			LeftTopX = buf[nPos++] & 0xFF;
			LeftTopX += (buf[nPos++] << 8) & 0xFF00;
			LeftTopY = buf[nPos++] & 0xFF;
			LeftTopY += (buf[nPos++] << 8) & 0xFF00;
			RightTopX = buf[nPos++] & 0xFF;
			RightTopX += (buf[nPos++] << 8) & 0xFF00;
			RightTopY = buf[nPos++] & 0xFF;
			RightTopY += (buf[nPos++] << 8) & 0xFF00;
			LeftBottomX = buf[nPos++] & 0xFF;
			LeftBottomX += (buf[nPos++] << 8) & 0xFF00;
			LeftBottomY = buf[nPos++] & 0xFF;
			LeftBottomY += (buf[nPos++] << 8) & 0xFF00;
			RightBottomX = buf[nPos++] & 0xFF;
			RightBottomX += (buf[nPos++] << 8) & 0xFF00;
			RightBottomY = buf[nPos++] & 0xFF;
			RightBottomY += (buf[nPos++] << 8) & 0xFF00;
			DstWidth = buf[nPos++] & 0xFF;
			DstWidth += (buf[nPos++] << 8) & 0xFF00;
			DstHeight = buf[nPos++] & 0xFF;
			DstHeight += (buf[nPos++] << 8) & 0xFF00;
			CheckSum = buf[nPos++] & 0xFF;
			CheckSum += (buf[nPos++] << 8) & 0xFF00;
		}
	}


	/**
	 * Sums 1 plus the fourteen data fields and keeps only the low 16 bits. The stored CheckSum is
	 * not part of the sum. For example, fields 100, 200 and twelve zeros give 301, and a block of
	 * all zeros must carry 1.
	 */
	public boolean checkDataSum () {

		int nCheck = 1;

		nCheck += OrgLeft;
		nCheck += OrgTop;
		nCheck += OrgWidth;
		nCheck += OrgHeight;
		nCheck += LeftTopX;
		nCheck += LeftTopY;
		nCheck += RightTopX;
		nCheck += RightTopY;
		nCheck += LeftBottomX;
		nCheck += LeftBottomY;
		nCheck += RightBottomX;
		nCheck += RightBottomY;
		nCheck += DstWidth;
		nCheck += DstHeight;
		nCheck &= 0x0000FFFF;

		return nCheck == CheckSum;
	}
}
