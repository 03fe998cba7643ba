package com.quanetia.android.biometric.module.fingervein;

import com.quanetia.android.biometric.module.fingervein.exception.FingerVeinException;

/**
 * To capture and converted result asynchronously,you should 
 * give your implementation to {@link FingerVeinSensor}
 */
public interface FingerVeinCaptureListener {
	/**
	 * Called when captured one fingerprint successfully..
	 * 
	 * @param fpImage				Returned fingerprint image to you
	 */
	void captureOK(byte[] fpImage, byte[] veinImage);

	/**
	 * Called when an error occurred while capturing.
	 * 
	 * @param e						An error has occurred in capturing a fingerprint
	 * @see FingerVeinException
	 */
	void captureError(FingerVeinException e);

	/**
	 * Called when extracting successfully
	 * 
	 * @param fptemplate			Returned fingerprint template data
	 * @param fvtemplate			Returned finger vein template data
	 */
	void extractOK(byte[] fptemplate, String fvtemplate);

	/**
	 * Called when an error occurred while extracting.
	 * 
	 * @param errorCode				An error code while extracting
	 */
	void extractError(int errorCode);
}
