package com.quanetia.android.biometric.module.fingerprint;

import com.quanetia.android.biometric.module.fingerprint.exception.FingerprintSensorException;

/**
 * Implemented by the receiver of capture results. The capture loop calls captureOK only after an
 * image was retrieved and a template extracted, and calls captureError for every
 * FingerprintSensorException.
 */
public interface FingerprintCaptureListener {

    /**
     * Fingerprint capture mode: Capture fingerprint template only
     */
    public static final int MODE_CAPTURE_TEMPLATE = 0;

    /**
     * Fingerprint capture mode: Capture fingerprint image and template
     */
    public static final int MODE_CAPTURE_TEMPLATEANDIMAGE = 1;

    /**
     * Captured template and image successfully
     *
     * @param fingerprintTemplate : the fingerprint's template
     * @param fingerprintImage : the fingerprint's image
     * @param fingerprintImageAttributes : the fingerprint image's attributes,
     * including image's width and height
     * @param captureMode : the fingerprint capture mode, the possible values
     * are:<br>
     * 1. MODE_CAPTURE_TEMPLATE : Capture fingerprint template only<br>
     * 2. MODE_CAPTURE_TEMPLATEANDIMAGE : Capture fingerprint template and
     * image
     */
    public void captureOK(int captureMode, byte[] fingerprintImage,
            int[] fingerprintImageAttributes, byte[] fingerprintTemplate);

    /**
     * Captured template failed
     *
     * @param e : exception which thrown during capturing fingerprint
     * template
     */
    public void captureError(FingerprintSensorException e);

}
