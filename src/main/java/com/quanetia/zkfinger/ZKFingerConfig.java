/*
 * Holds process-wide static settings read by the fingerprint wrappers: the algorithm library name
 * list and the capture-only switch. version returns a fixed SDK string.
 */
package com.quanetia.zkfinger;

public class ZKFingerConfig {
	// 指纹算法库名，可用逗号分隔多个
	private static String libzkfingername = "zkfinger10";
	
	// 是否仅用于指纹采集，为true时算法相关接口均返回失败
	private static boolean bOnlyCapture = false;

	private final static String SDKVersion = "2.0.2" + "\t" + "20200708";
	
	public static String version(){return SDKVersion;}
	
	public static void setOnlyCapture(boolean value) {bOnlyCapture = value;}
	public static boolean isOnlyCapture() {return bOnlyCapture;}
	
	/**
	 * Takes effect only before FingerprintService is first loaded, because its static block reads
	 * the name once.
	 */
	public static void setZKFingerLibName(String value) {libzkfingername = value;}
	public static String getZKFingerLibName() {return libzkfingername;}
}
