package com.gardanex.faceRec;

import android.content.Context;

/**
 * The static block loads the native library on first use of this class, and throws
 * UnsatisfiedLinkError if it cannot be found. Every method here is a native binding, so argument
 * sizes must match what the native side expects.
 */
public class HWVisibleLive {
	 static {
	    // Load libHWVisibleLightLive.so
	    	System.loadLibrary("HWVisibleLightLive");
	    }


	    // 初始化算法:授权
	    public static native int HWInitial(
		    byte[] paramArrayOfByte, final Context context);

	    //======================================================================
	    // 做注销操作时调用，用于清理算法所占资源
	    public static native int HWRelease();
	    
	    
	    // imageData                                       I    图像数据
	    // width                                           I    图片宽度
	    // height                                          I    图片高度
	    // faceRectInfo                                    I    人脸信息
	    public static native int HWJudgeLiveness(byte[] imageData, int width, int height, int liverType, int[] faceRectInfo ,int[] feaJudgeLiveness,float[] liveInfo);

	    
	 // x                  I         X 轴方向坐标
	// y                 I         Y 轴方向坐标
	 // cutWidth          I         图片宽度
	 // cutHeight        I         图片高度
	
    public static native int cutGrayPicData( byte[] imageData,int width,int height,byte[] outImageData,
    		int x, int y, int cutWidth, int cutHeight );	    
	 //IMGSourceData			I     yuv data
	 //iWidth				I     width of image
	 //iHeight				I     height of image
	 //OUTRGB				O     RGB data
    public static native int NV21ToRGB( int iWidth, int iHeight, byte[] IMGSourceData, byte[] OUTRGB );

//======================================================================
// 获取序列号的信息
public static native int HwGetKeyCode(byte[] bpKeyCode,int[] iKeySize, String path, final Context paramContext);	
   
}
