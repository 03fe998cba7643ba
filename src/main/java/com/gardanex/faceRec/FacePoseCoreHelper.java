package com.gardanex.faceRec;

import android.content.Context;

/**
 * The static block loads the native library the first time this class is used. If the library is
 * missing, that first use throws UnsatisfiedLinkError. All methods are native and return int
 * status codes.
 */
public class FacePoseCoreHelper {

	static {
		// Load libHWFacePoseLibSDK.so
		System.loadLibrary("HWFacePoseLibSDK");
	}

	// 初始化算法
	// bpKeyCode		I  授权码
	public static native int HwInitFace(byte[] bpKeyCode, final Context context);

	// 释放算法
	public static native int HwReleaseFace();

	// 识别人脸和双眼坐标
	// ImageData		I  灰度图像数据
	// iWidth			I  图像宽
	// iHeight			I  图像高
	// FaceInfo			O  人脸信息
	// EyeInfo			O  双眼坐标信息
	public static native int HwDetectMultiFaceAndEyeEx(byte[] ImageData,
			int iWidth, int iHeight, int[] FaceInfo, int[] EyeInfo);

	// 获取双眼坐标
	// FaceInfo			人脸信息
	// EyeInfo			双眼坐标信息
	public static native int HwGetEyes(int[] FaceInfo, int[] EyeInfo);

	// 判断人脸姿态是否合法
	// ImageData		I  灰度图像数据
	// iWidth			I  图像宽
	// iHeight			I  图像高
	// FaceInfo			人脸信息
	// Instruction		I  人脸姿态
	public static native int HwVerifyFaceInstruction(byte[] ImageData,
			int iWidth, int iHeight, int[] FaceInfo, int Instruction,int[] SportingData);

	// 获取keyCode
	public static native int HwGetKeyCode(byte[] keyCode, int[] iKeySize,
			final Context paramContext);
}
