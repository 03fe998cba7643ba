package com.quanetia.android.biometric.util;

/**
 * QUANETIA LIB CORRECT IMAGE.
 */
public class IMGCorrect {
	static {
		// Runs once on first use of the class. If the library cannot be found, class
		// initialization fails with UnsatisfiedLinkError before any method runs.
		System.loadLibrary("zkcorrectimg");
	}
	
	/**
	 * Initialize an object.
	 *
	 * @return object handle
	 */
	public static native long Initialize();
	
	/**
	 * Clear all resource of a certain object.
	 *
	 * @param handle a certain object
	 */
	public static native void Finalize(long handle);

	/**
	 * Set parameters.
	 *
	 * @param handle a certain object
	 * @param params key/value pairs
	 * @return error code
	 */
	public static native int SetParameter(long handle, byte[] params);
	
	/**
	 * Correct an object.
	 *
	 * @param handle a certain object
	 * @param srcImageBuf source image
	 * @param desImageBuf destination image  
	 * @return error code
	 */
	public static native int CorrectFP(long handle, byte[] srcImageBuf, byte[] desImageBuf);

	/**
	 * Mirror an object.
	 *
	 * @param srcDesImageBuf source or destination image
	 * @param imageWidth image width
	 * @param imageHeight image height
	 */
	public static native void Mirror(byte[] srcDesImageBuf, int imageWidth,
			int imageHeight);

}
