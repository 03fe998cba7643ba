/*
 * Declares the native fingerprint entry points that ZKFingerService wraps, and loads their
 * libraries when the class is first used. Three optional libraries are tried first, and any
 * failure is ignored. Then each comma-separated name from ZKFingerConfig is loaded with no catch,
 * so a missing configured library makes class initialization fail. The library name must be set
 * before this class is first touched.
 */
package com.quanetia.zkfinger;

public class FingerprintService {
	static {
		// 以下库为可选，加载失败时忽略
		try
		{
			System.loadLibrary("zksensorcore");
		}
		catch(Throwable e)
		{
			
		}
		
		try
		{
			System.loadLibrary("zkalg12");
		}
		catch(Throwable e)
		{
			
		}
		
		try
		{
			System.loadLibrary("zkalg");
		}
		catch(Throwable e)
		{
			
		}

		// 配置的指纹库名，可用逗号分隔多个
		String libName = ZKFingerConfig.getZKFingerLibName();
		
		// Names are used exactly as split, with no trimming, so spaces around commas become part
		// of a name; a value with no comma gives a single entry.
		String[] libs = libName.split(",");
		
		for(int i=0;i<libs.length;i++) {
			System.loadLibrary(libs[i]);
		}
	}
	
	/**
	 * Callback type passed to SetCallBack and ResetCallBack; CheckSensor receives an index and
	 * returns an int.
	 */
	public interface CBInterface {
		public int CheckSensor(int index);
	}
	
	public static native int init(int[] limit);
	public static native int close();
	public static native int verify(byte[] temp1, byte[] temp2);
	public static native int verifyId(byte[] template, String key);
	public static native int setParameter(int code, int value);
	public static native int extract(byte[] img, int width, int height, byte[] tmpl, int[] size);
	public static native int identify(byte[] template, byte[] db, int threshold, int nMaxCount);
	public static native int merge(byte[] temp1, byte[] temp2, byte[] temp3, byte[] tmpl);
	public static native int save(byte[] tmpl, String fpid);
	public static native int get(byte[] tmpl, String id);
	public static native int del(String id);
	public static native int clear();
	public static native int count();
	public static native int version(byte[] bytes);
	public static native String getMachineCode();
	public static native int getTemplateQuality(byte[] temp);
	public static native int getLicenseType();
	public static native int convertTemplate(byte[] temp1, byte[] temp2);
	public static native int getTemplateLength(byte[] temp);
	
	public static native void SetCallBack(CBInterface cb);
	public static native void ResetCallBack(CBInterface cb);
}
