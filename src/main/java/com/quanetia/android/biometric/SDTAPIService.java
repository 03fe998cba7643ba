/*
 * Exposes native device calls from the zkusbapi and sdtapi libraries. OpenDevice returns a long
 * handle that every other method takes, and results come back through caller-supplied byte arrays,
 * with lengths written into int arrays.
 */
package com.quanetia.android.biometric;

public class SDTAPIService {
	static {
		// Both libraries load in the static initializer without a catch, so a missing library
		// makes the first use of this class fail.
		System.loadLibrary("zkusbapi");
		System.loadLibrary("sdtapi");
	}

	public static native long OpenDevice(int nModule, int nPort, int option1, int option2, int option3);

	public static native int CloseDevice(long handle);

	public static native int Reset(long handle);

	public static native int Status(long handle);

	public static native int GetSAMIDBuffer(long handle, byte[] outBuffer, int[] outLen);

	public static native int GetSAMIDStr(long handle, byte[] outBuffer, int[] outLen);

	public static native int FindIDCard(long handle, byte[] outBuffer);

	public static native int SelectIDCard(long handle, byte[] outBuffer);

	public static native int ReadCardManage(long handle, byte[] outBuffer);

	public static native int ReadBaseMsgBuffer(long handle, byte[] outBuffer, int[] outLen);

	public static native int ReadBaseMsg(long handle, byte[] pucCHMsg, int[] puiCHMsgLen, byte[] pucPHMsg, int[] puiPHMsgLen);

	public static native int ReadBaseFPMsgBuffer(long handle, byte[] outBuffer, int[] outLen);

	public static native int ReadBaseFPMsg(long handle, byte[] pucCHMsg, int[] puiCHMsgLen, byte[] pucPHMsg, int[] puiPHMsgLen,
                                           byte[] pucFPMsg, int[] puiFPMsgLen);

}
