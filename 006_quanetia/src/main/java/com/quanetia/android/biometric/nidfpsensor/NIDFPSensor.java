/*
 * Drives a USB fingerprint sensor through native calls: open initialises and opens the transport,
 * passes its connection service to IDFPRCap.openDevice, reads the image size and registers a
 * native callback. Capture, parameter and match calls then use the returned handle, and close
 * releases it. A handle of zero means no device is open. On a zero handle, parameter and match
 * calls return defaults, and capture throws. open, close, destroy and capture run under
 * deviceLock, so they never overlap.
 */
package com.quanetia.android.biometric.nidfpsensor;

import android.content.Context;

import com.quanetia.android.biometric.IDFPRCap;
import com.quanetia.android.biometric.core.device.BiometricDevice;
import com.quanetia.android.biometric.core.device.TransportType;
import com.quanetia.android.biometric.core.device.usb.ZKUSBHOSTAPIService;
import com.quanetia.android.biometric.core.exception.BiometricTransportException;
import com.quanetia.android.biometric.core.utils.LogHelper;
import com.quanetia.android.biometric.nidfpsensor.exception.NIDFPException;
import com.quanetia.zkfinger.FingerprintService;

import java.util.Map;

public class NIDFPSensor extends BiometricDevice implements NIDFPInterface {
    /**
     * Guards open, close, destroy and GetFPRawData, so the handle cannot be closed in the middle
     * of a capture.
     */
    protected Object deviceLock = new Object();
    private int fpImgWidth = 0;
    private int fpImgHeight = 0;
    private int veinImgWidth = 0;
    private int veinImgHeight = 0;
    /**
     * Native device handle from IDFPRCap.openDevice; zero whenever no device is open.
     */
    private long mHandle = 0L;
    private int mExceptStatus = 0;
    private ZKUSBHOSTAPIService mZKUSBHostAPIService = null;

    public static final int PARAM_CODE_IMG_WIDTH = 1;
    public static final int PARAM_CODE_IMG_HEIGHT = 2;

    public static final int PARAM_CODE_DETECT_FLAG = 10001;

    public static final int PARAM_CODE_DETECT_STATUS = 10002;

    private ZKFPCallBack zkfpCallBack = null;

    static final String NIDFPSensorVersion = "20170705\t 2.0.1";

    /**
     * Holds the handle it was built with, so each open builds a new instance and native sensor
     * checks go to the current device.
     */
    class ZKFPCallBack implements FingerprintService.CBInterface {
        long mHandle = 0L;

        ZKFPCallBack(long handle) {
            this.mHandle = handle;
        }

        @Override
        public int CheckSensor(int status) {
            return IDFPRCap.checkSensor(mHandle, status);
        }
    }

    public static String version() {
        return "20170705\t 2.0.1";
    }

    public NIDFPSensor(Context context, TransportType type, Map<String, Object> properties) {
        super(context, type, properties);
    }

    @Override
    public void open(int deviceIndex) throws NIDFPException {
        // The handle is set to zero on failure, so a failed open leaves the sensor closed and
        // later calls take their closed-device paths.
        synchronized (this.deviceLock) {
            try {
                this.mExceptStatus = 0;
                this.transportDevice.init();
                this.transportDevice.open(deviceIndex);
                this.mZKUSBHostAPIService = ((ZKUSBHOSTAPIService) this.transportDevice.getConnectionService());
                this.mHandle = IDFPRCap.openDevice(mZKUSBHostAPIService);

                if (0L == this.mHandle) {
                    this.transportDevice.close(deviceIndex);
                    throw NIDFPException.openNIDFPSensorFailed(0);
                }
                // Codes 1 and 2 are PARAM_CODE_IMG_WIDTH and PARAM_CODE_IMG_HEIGHT; these values
                // later set the minimum image length in ImageMatch.
                this.fpImgWidth = getParameter(0, 1);
                this.fpImgHeight = getParameter(0, 2);
                System.out.println("fingerprint width=" + this.fpImgWidth + ",height=" + this.fpImgHeight + "\r\nvein width=" + this.veinImgWidth + ",height=" + this.veinImgHeight);
                this.zkfpCallBack = new ZKFPCallBack(this.mHandle);
                // Registered only after the handle is valid, so the callback never forwards a zero
                // handle.
                FingerprintService.SetCallBack(this.zkfpCallBack);
            } catch (BiometricTransportException e) {
                LogHelper.e("Open fingerprint sensor " + deviceIndex + " failed!" + "Reason: " + e.getMessage() + "Internal error code: " + e.getErrorCode());
                throw NIDFPException.openNIDFPSensorFailed(e.getInternalErrorCode());
            }
        }
    }


    /**
     * Little-endian packing: 0x01020304 becomes {0x04, 0x03, 0x02, 0x01}, the byte order
     * byteArrayToInt reads back.
     */
    public static byte[] intToByteArray(int i) {
        byte[] result = new byte[4];

        result[0] = (byte) (i & 0xff);
        result[1] = (byte) ((0xff00 & i) >> 8);
        result[2] = (byte) ((0xff0000 & i) >> 16);
        result[3] = (byte) (((0xff000000) & i) >> 24);

        return result;
    }

    public static int byteArrayToInt(byte[] bytes) {
        // Each byte is masked because Java bytes are signed: without the mask, 0x80 would become
        // -128 and fill the high bits.
        int value = bytes[0] & 0xFF;
        value |= ((bytes[1] << 8) & 0xFF00);
        value |= ((bytes[2] << 16) & 0xFF0000);
        value |= ((bytes[3] << 24) & 0xFF000000);

        return value;
    }

    public void setParameter(int index, int paramCode, int value) {
        if (0L == this.mHandle) {
            return;
        }
        byte[] paramValue = intToByteArray(value);
        IDFPRCap.setParameter(this.mHandle, paramCode, paramValue, 4);
    }

    public int getParameter(int index, int paramCode) {
        if (0L == this.mHandle) {
            return 0;
        }
        int value = 0;
        byte[] paramValue = new byte[4];
        // One-element array used as an in/out size: it passes the 4-byte buffer capacity to native
        // code, which can write back a size.
        int[] paramSize = new int[1];
        paramSize[0] = 4;
        IDFPRCap.getParameter(this.mHandle, paramCode, paramValue, paramSize);
        value = byteArrayToInt(paramValue);
        return value;
    }

    @Override
    public void close(int deviceIndex) throws NIDFPException {
        synchronized (this.deviceLock) {
            try {
                // The handle is zeroed straight after the native close, so a repeated close skips
                // closeDevice and still closes and frees the transport.
                if (0L != this.mHandle) {
                    IDFPRCap.closeDevice(this.mHandle);
                    this.mHandle = 0L;
                }
                this.transportDevice.close(deviceIndex);
                this.transportDevice.free(deviceIndex);
            } catch (BiometricTransportException e) {
                LogHelper.e("Close fingerprint sensor " + deviceIndex + " failed!" + "Reason: " + e.getMessage() + "Internal error code: " + e.getErrorCode());
                throw NIDFPException.closeNIDFPSensorFailed(e.getInternalErrorCode());
            }
        }
    }

    @Override
    public void destroy() {
        // Only the callback and the transport are released here; the native handle is released
        // only by close.
        synchronized (this.deviceLock) {
            FingerprintService.ResetCallBack(this.zkfpCallBack);
            this.transportDevice.destroy();
        }
    }

    public int getExceptStatus() {
        return this.mExceptStatus;
    }

    public void GetFPRawData(int index, byte[] fpImg) throws NIDFPException {
        synchronized (this.deviceLock) {
            if (0L == this.mHandle) {
                throw NIDFPException.openNIDFPSensorFailed(0);
            }
            // The native capture fills at most fpImg.length bytes. The buffer should hold width
            // times height, for example 300 × 400 = 120000 bytes.
            int ret = IDFPRCap.capture(this.mHandle, fpImg, fpImg.length);
            // A zero or negative result counts as failure, and its value goes into the exception
            // as the internal code.
            if (ret <= 0) {
                throw NIDFPException.CaptureFail(ret);
            }
        }
    }

    public int getQualityScore(byte[] bitmapImage, byte[] score) {
        return FingerprintService.FP_GetQualityScore(bitmapImage, score);
    }

    public float ImageMatch(int index, byte[] fpImage, byte[] feature) {
        float fMatchValue = 0.0F;
        if (this.mHandle == 0L) {
            return fMatchValue;
        }

        if (null == fpImage || null == feature) {
            return fMatchValue;
        }

        // Inputs that are too short give a score of 0.0 rather than an exception. With a 300 × 400
        // image size, anything under 120000 bytes, or a template under 512 bytes, is refused.
        if (fpImage.length < this.fpImgWidth * this.fpImgHeight || feature.length < 512) {
            return fMatchValue;
        }
        float[] score = new float[1];
        score[0] = 0.0F;
        // The native call writes the score into the single array slot; 0.0 stays if nothing is
        // written.
        FingerprintService.FP_ImageMatch(fpImage, feature, score);
        fMatchValue = score[0];
        return fMatchValue;
    }

    public int getFpImgWidth() {
        return this.fpImgWidth;
    }

    public int getFpImgHeight() {
        return this.fpImgHeight;
    }
}
