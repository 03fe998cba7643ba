package com.quanetia.android.biometric.nidfpsensor;

/**
 * The return status code for {@link NIDFPSensor} related functions.
 *
 */
public class NIDFPStatusCode {
	/**
	 * Error code indicates that the {@link NIDFPSensor} open failed.
	 */
	public static final int ERROR_OPEN_NIDFP_FAILED = -20001;  
	/**
	 * Error code indicates that the {@link NIDFPSensor} close failed.
	 */
	public static final int ERROR_CLOSE_NIDFP_FAILED = -20002;  
	/**
	 * Error code indicates that a {@link NIDFPSensor}  scan image failed.
	 *
	 */
	public static final int ERROR_GET_MAGE_FAILED = -20006;
	/**
	 * Error code indicates that Detect finger failed.
	 * @see NIDFPSensor
	 */
	public static final int ERROR_DET_MAGE_FAILED = -20007;

    /**
     * Error code indicates that CaptureImage Failed.
     */
    public static final int CAPTURE_FAIL = -20010;
}
