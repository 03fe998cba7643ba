/*
 * Declares JNI entry points for fingerprint matching, quality scoring, version lookup and
 * sensor-state callbacks.
 */
package com.quanetia.zkfinger;

public class IDFprService {
	static {
	    // If either library is missing, UnsatisfiedLinkError fails class initialization, and later
	    // uses of the class throw NoClassDefFoundError.
	    System.loadLibrary("zksensorcore");
		System.loadLibrary("IDFpr");
	}
	
    public interface CBInterface {
    	int CheckSensor(int state);
    }
    
	public static native void SetCallBack(CBInterface callback);
	public static native void ResetCallBack(CBInterface callback);
	public static native int FP_ImageMatch(byte[] cutImage, byte[] wsq, float[] quality);
	public static native int FP_GetQualityScore(byte[] dataImage, byte[] regbuffer);
	public static native int FP_GetVersion(byte[] version);
}
