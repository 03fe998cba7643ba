package com.quanetia.android.biometric.nidfpsensor;

import com.quanetia.android.biometric.core.device.BiometricInterface;
import com.quanetia.android.biometric.nidfpsensor.exception.NIDFPException;

/**
 * The interface for fingerprint sensor
 *
 */
interface NIDFPInterface extends BiometricInterface{
	/**
	 * Open the NIDFP sensor.
	 * @param index The fingerprint index to open
	 * @throws NIDFPException The exception if open failed
	 */
	void open(int index) throws NIDFPException;
	
	/**
	 * Close the NIDFP sensor
	 * @param index The fingerprint index to close
	 * @throws NIDFPException The exception if close failed
	 */
	void close(int index) throws NIDFPException;
	
    /**
     * free the NIDFP sensor resource
     */
    void destroy();
}
