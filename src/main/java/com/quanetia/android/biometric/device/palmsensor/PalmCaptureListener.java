/*
 * Receives each capture result and notices of repeated device faults.
 */
package com.quanetia.android.biometric.device.palmsensor;

public interface PalmCaptureListener
{
	void onCapture(int what, byte[] pvImage);
	void onException();
}
