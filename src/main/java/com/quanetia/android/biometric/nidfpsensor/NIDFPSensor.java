/*
 * Drives a fingerprint capture device through a native capture library and an optional matching
 * service, with device calls serialized on deviceLock. open() brings up the transport and obtains
 * the native handle mHandle. It then starts the matching service when bSupportIDFP is set, caches
 * the image size and firmware version, and may arm a hardware watchdog that a KeepaliveThread
 * keeps feeding. Most capture, parameter and matching methods need a non-zero mHandle and return a
 * default value or throw when it is zero. close() undoes these steps, disabling the watchdog
 * first, and destroy() releases the transport object.
 */
package com.quanetia.android.biometric.nidfpsensor;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.quanetia.android.biometric.core.device.BiometricDevice;
import com.quanetia.android.biometric.core.device.TransportType;
import com.quanetia.android.biometric.core.device.usb.ZKUSBHOSTAPIService;
import com.quanetia.android.biometric.core.exception.BiometricTransportException;
import com.quanetia.android.biometric.core.utils.LogHelper;
import com.quanetia.android.biometric.nidfpsensor.exception.NIDFPException;
import com.quanetia.biometric.IDFPRCap;
import com.quanetia.biometric.utils.FingerprintSeal;
import com.quanetia.zkfinger.ZKIDFprService;

import java.util.Map;

public class NIDFPSensor extends BiometricDevice implements NIDFPInterface {

    static final String NIDFPSensorVersion = "2.2.9\t20201209";
    /**
     * Guards the native and transport calls. The keepalive thread's wdtReset takes it too, so a
     * watchdog reset waits behind any capture or match in progress.
     */
    protected Object deviceLock = new Object();
    private int fpImgWidth = 0;
    private int fpImgHeight = 0;
    /**
     * Native device handle set by open(). A value of 0 means not open, and most methods check it
     * before touching the device.
     */
    private long mHandle = 0;
    /**
     * Last value read by getDeviceStatus and returned by getExceptStatus. open and close reset it
     * to 0.
     */
    private int mExceptStatus = 0;
    private Object mObjectConnection = null;
    private boolean isEncryptFirmware = false;
    private String serialNumber = "";
    /**
     * When false, open and close skip the matching service, and the quality, extract and match
     * methods return -1 without calling it.
     */
    private boolean bSupportIDFP = true;
    private String firmwareVersion = "";
    private boolean mbClose = false;
    /**
     * Read only by open(): when true, open tries to arm the watchdog and start the keepalive
     * thread.
     */
    private boolean bSwitchWDT = true;
    /**
     * Output buffer for raw2TransparentPng, reused by every call. Its size is also passed to the
     * encoder as the PNG capacity.
     */
    private byte[] fpSerialImage = new byte[512 * 1024]; //无损格式图像最大为处理500k

    public void setWDTSwitch(boolean bEnable) {
        bSwitchWDT = bEnable;
    }

    public void setLibusbFlag(boolean blibUsb) {
        mbLibusb = blibUsb;
    }

    public void setIDFPSupport(boolean bSupport) {
        bSupportIDFP = bSupport;
    }


    public void setEncryptFirmware(boolean isEncryptFirmware) {
    }

    public String getFirmwareVersion() {
        return this.firmwareVersion;
    }

    public NIDFPSensor(Context context, TransportType transportType, Map<String, Object> optionParams) {
        super(context, transportType, optionParams);
    }

    public NIDFPSensor(){

    }


    private KeepaliveThread mKeepAliveThread = null;

    public static final int PARAM_CODE_IMG_WIDTH = 1;
    public static final int PARAM_CODE_IMG_HEIGHT = 2;
    public static final int PARAM_CODE_CAPTURE_MODE = 5;
    public static final int PARAM_CODE_DETECT_FLAG = 10001;
    public static final int PARAM_CODE_DETECT_STATUS = 10002;
    public static final int SENSOR_PARAM_CODE_DEVICE_STATUS = 31001;
    public static final int PARAM_CODE_FIRMWARE_VER = 202;

    /**
     * Chooses how open gets the handle: from the file descriptor, bus address and endpoints of a
     * ZKUSBHOSTAPIService connection, or from the Android host connection object.
     */
    private boolean mbLibusb = false;

    /**
     * Reads the status through getParameter, so it returns 0 while the device is not open. The
     * value is also cached for getExceptStatus.
     */
    public int getDeviceStatus(int index) {
        synchronized (deviceLock) {
            mExceptStatus = getParameter(index, SENSOR_PARAM_CODE_DEVICE_STATUS);
            return mExceptStatus;
        }
    }

    /**
     * Opens the transport only for the duration of a reset and then releases it. A transport
     * failure is printed, not rethrown.
     */
    public void resetUSB(int index) throws NIDFPException {
        synchronized (deviceLock) {
            try {
                transportDevice.init();
                transportDevice.open(index);
                transportDevice.reset(index);
                transportDevice.close(index);
                transportDevice.free(index);
            } catch (BiometricTransportException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Same open, act, release sequence as resetUSB, but using the transport's reset2.
     */
    public void rebootDevice(int index) throws NIDFPException {
        synchronized (deviceLock) {
            try {
                transportDevice.init();
                transportDevice.open(index);
                transportDevice.reset2(index);
                transportDevice.close(index);
                transportDevice.free(index);
            } catch (BiometricTransportException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Issues two transport resets one second apart while holding deviceLock, so other device calls
     * block for at least that second.
     */
    public void resetUSBEx(int index) throws NIDFPException {
        synchronized (deviceLock) {
            try {
                transportDevice.init();
                transportDevice.open(index);
                transportDevice.reset(index);
                try {
                    Thread.sleep(1000);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                transportDevice.reset(index);
                transportDevice.close(index);
                transportDevice.free(index);
            } catch (BiometricTransportException e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public void open(int index) throws NIDFPException {
        synchronized (deviceLock) {
            try {
                mExceptStatus = 0;
                transportDevice.init();
                transportDevice.open(index);
                serialNumber = transportDevice.getSerialNumber(index);
                LogHelper.i("SerialNumber:" + serialNumber);
                mObjectConnection = transportDevice.getConnectionService();
                if (mbLibusb) {
                    ZKUSBHOSTAPIService zkusbhostapiService = (ZKUSBHOSTAPIService) mObjectConnection;
                    mHandle = IDFPRCap.openDeviceByFD(zkusbhostapiService.getVendorID(),
                            zkusbhostapiService.getProductID(),
                            zkusbhostapiService.getBusNum(),
                            zkusbhostapiService.getDevAddr(),
                            zkusbhostapiService.getFD(),
                            zkusbhostapiService.getInEndPointAddr(),
                            zkusbhostapiService.getOutEndPointAddr());
                } else {
                    mHandle = IDFPRCap.openDeviceByAndroidHost(mObjectConnection);
                }
                // A zero handle means the native open failed. The transport is released before
                // throwing, so a later open starts again from init.
                if (0 == mHandle) {
                    transportDevice.close(index);
                    transportDevice.free(index);
                    throw NIDFPException.openNIDFPSensorFailed(0);
                }

                if (bSupportIDFP) {
                    // The matching service reports success as 1. On any other result the transport
                    // and the native handle are both released and mHandle goes back to 0.
                    if (1 != ZKIDFprService.init()) {
                        transportDevice.close(index);
                        transportDevice.free(index);
                        IDFPRCap.closeDevice(mHandle);
                        mHandle = 0;
                        throw NIDFPException.openNIDFPSensorFailed(0);
                    }
                }
                // getParameter ignores its index argument and reads through mHandle, so 0 here
                // serves any sensor index.
                fpImgWidth = getParameter(0, PARAM_CODE_IMG_WIDTH);
                fpImgHeight = getParameter(0, PARAM_CODE_IMG_HEIGHT);
                int iFWVersion = getParameter(0, PARAM_CODE_FIRMWARE_VER);

                // Bits 8 to 15 give the major number and bits 0 to 7 the minor, printed with two
                // digits: 0x0105 becomes 1.05.
                firmwareVersion = String.format("%d.%02d", ((iFWVersion >> 8) & 0xFF), (iFWVersion & 0xFF));
                LogHelper.i("fwversion:" + firmwareVersion);
                // The keepalive thread starts only if the device accepts wdtEnable(5). Otherwise
                // open still succeeds, just without a watchdog.
                if (bSwitchWDT) {
                    if (wdtEnable(5)) {
                        mKeepAliveThread = new KeepaliveThread(this);
                        new Thread(mKeepAliveThread).start();
                    }
                }
            } catch (BiometricTransportException e) {
                // A transport failure after the open releases the transport too.
                try {
                    transportDevice.close(index);
                    transportDevice.free(index);
                } catch (BiometricTransportException e1) {
                    e1.printStackTrace();
                }
                LogHelper.e("Open fingerprint sensor " + index + " failed!Reason: " + e.getMessage() + "Internal error code: " + e.getErrorCode());
                throw NIDFPException.openNIDFPSensorFailed(e.getInternalErrorCode());
            }
        }
    }

    /**
     * Packs the value little-endian: 0x12345678 becomes {0x78, 0x56, 0x34, 0x12}, the layout
     * setParameter sends and byteArrayToInt reverses.
     */
    public static byte[] intToByteArray(int number) {
        byte[] result = new byte[4];
        result[0] = (byte) (0x000000FF & number);
        result[1] = (byte) ((0x0000FF00 & number) >> 8);
        result[2] = (byte) ((0x00FF0000 & number) >> 16);
        result[3] = (byte) ((0xFF000000 & number) >> 24);

        return result;
    }

    /**
     * Reads the first four bytes little-endian and masks each shifted byte so sign extension
     * cannot spill into higher bits. For example, {0x78, 0x56, 0x34, 0x12} gives 0x12345678. The
     * array must hold at least four bytes.
     */
    public static int byteArrayToInt(byte[] bytes) {
        int number = bytes[0] & 0xFF;
        number |= ((bytes[1] << 8) & 0xFF00);
        number |= ((bytes[2] << 16) & 0xFF0000);
        number |= ((bytes[3] << 24) & 0xFF000000);
        return number;
    }

    /**
     * Does nothing while the device is not open. The native result is not checked, so a rejected
     * value goes unnoticed here.
     */
    public void setParameter(int index, int code, int value) {
        if (0 == mHandle) return;
        byte[] paramValue = intToByteArray(value);
        IDFPRCap.setParameter(mHandle, code, paramValue, 4);
    }

    /**
     * Captures one frame into a throwaway 640×480 buffer and drops it, ignoring any capture
     * failure.
     */
    private void clearImage(int index) {
        byte[] fpImage = new byte[640 * 480];
        try {
            GetFPRawData(index, fpImage);
        } catch (NIDFPException e) {

        }
        fpImage = null;
    }

    /**
     * Returns 0 both when the device is not open and when the parameter really is 0, so callers
     * cannot tell these apart.
     */
    public int getParameter(int index, int code) {
        if (0 == mHandle) return 0;

        byte[] paramValue = new byte[4];
        int[] paramSize = new int[1];
        paramSize[0] = 4;
        IDFPRCap.getParameter(mHandle, code, paramValue, paramSize);

        return byteArrayToInt(paramValue);
    }

    @Override
    public void close(int index) throws NIDFPException {
        synchronized (deviceLock) {
            try {
                // The watchdog is disabled before closeDevice, because once mHandle is 0 wdtEnable
                // returns false without reaching the device.
                if (null != mKeepAliveThread) {
                    wdtEnable(0);
                    mKeepAliveThread.cancel();
                    mKeepAliveThread = null;
                }
                if (0 != mHandle) {
                    IDFPRCap.closeDevice(mHandle);
                    mHandle = 0;
                }
                if (bSupportIDFP) {
                    ZKIDFprService.free();
                }
                // The transport is released last, after the native handle and the matching
                // service. A transport failure is rethrown as a close failure, but the handle is
                // already 0 by then.
                mExceptStatus = 0;
                transportDevice.close(index);
                transportDevice.free(index);
            } catch (BiometricTransportException e) {
                LogHelper.e("Close fingerprint sensor " + index + " failed!Reason: " + e.getMessage() + "Internal error code: " + e.getErrorCode());
                throw NIDFPException.closeNIDFPSensorFailed(e.getInternalErrorCode());
            }
        }
    }

    @Override
    public void destroy() {
        synchronized (deviceLock) {
            transportDevice.destroy();
        }
    }

    public int getExceptStatus() {
        return mExceptStatus;
    }

    /**
     * Offers the whole fpImg length to the native capture. A non-positive return becomes
     * CaptureFail carrying that code, and a closed device is reported as an open failure.
     */
    public void GetFPRawData(int index, byte[] fpImg) throws NIDFPException {
        synchronized (deviceLock) {
            if (0 == mHandle) throw NIDFPException.openNIDFPSensorFailed(0);
            int ret = IDFPRCap.capture(mHandle, fpImg, fpImg.length);
            if (ret <= 0) {
                throw NIDFPException.CaptureFail(ret);
            }
        }
    }

    /**
     * Unlike the match and extract methods, this checks neither mHandle nor the array sizes before
     * calling the service.
     */
    public int getQualityScore(byte[] bitmapImage, byte[] score) {
        if (!bSupportIDFP) return -1;
        synchronized (deviceLock) {
            return ZKIDFprService.gtQualityScore(bitmapImage, score);
        }
    }

    /**
     * Returns -1 when matching is disabled. It returns 0 when the device is closed, on null input,
     * when the image is shorter than width×height or the feature shorter than 512 bytes, or on a
     * weak match. Otherwise it returns the service score times 100.
     */
    public float ImageMatch(int index, byte[] fpImage, byte[] feature) {
        if (!bSupportIDFP) return -1;
        synchronized (deviceLock) {
            float score = 0;
            if (mHandle == 0) return score;
            if (null == fpImage || null == feature) return score;
            if (fpImage.length < (fpImgWidth * fpImgHeight) || feature.length < 512) {
                return score;
            }

            float[] retScore = new float[1];
            retScore[0] = 0;
            int ret = ZKIDFprService.imageMatch(fpImage, feature, retScore);

            // Scores under 0.19 count as no match: a service score of 0.45 returns 45.0, while
            // 0.15 returns 0.
            if (1 == ret && retScore[0] >= 0.19) {
                score = retScore[0] * 100;
            }
            LogHelper.i("FP_ImageMatch ret=" + ret + ",score=" + score);

            return score;
        }

    }

    /**
     * Follows the same rules as ImageMatch, but both arguments are images, and each must hold at
     * least fpImgWidth×fpImgHeight bytes.
     */
    public float ImageMatch2(int index, byte[] fpImage1, byte[] fpImage2) {
        if (!bSupportIDFP) return -1;
        synchronized (deviceLock) {
            float score = 0;
            if (mHandle == 0) return score;
            if (null == fpImage1 || null == fpImage2) return score;
            if (fpImage1.length < (fpImgWidth * fpImgHeight) || fpImage2.length < (fpImgWidth * fpImgHeight)) {
                return score;
            }

            float[] retScore = new float[1];
            retScore[0] = 0;
            int ret = ZKIDFprService.imageMatch2(fpImage1, fpImage2, retScore);

            if (1 == ret && retScore[0] >= 0.19) {
                score = retScore[0] * 100;
            }
            LogHelper.i("FP_ImageMatch ret=" + ret + ",score=" + score);

            return score;
        }

    }

    /**
     * Returns -1 when matching is disabled, the device is closed, an argument is null, the image
     * is shorter than width×height, or the feature buffer is shorter than 512 bytes. Otherwise it
     * returns the service's own result.
     */
    public int FeatureExtract(int index, byte[] fpImage, byte[] feature) {
        if (!bSupportIDFP) return -1;
        synchronized (deviceLock) {
            if (mHandle == 0) return -1;
            if (null == fpImage || null == feature) return -1;
            if (fpImage.length < (fpImgWidth * fpImgHeight) || feature.length < 512) {
                return -1;
            }

            return ZKIDFprService.featureExtract((byte) 0xff, (byte) 0x0b, fpImage, feature);
        }
    }

    /**
     * Compares two templates of at least 512 bytes each, with the same -1 return, 0 return and
     * 0.19 threshold rules as ImageMatch.
     */
    public float FeatureMatch(int index, byte[] feature1, byte[] feature2) {
        if (!bSupportIDFP) return -1;
        synchronized (deviceLock) {
            float score = 0;
            if (mHandle == 0) return score;
            if (null == feature1 || null == feature2) return score;
            if (feature1.length < 512 || feature2.length < 512) {
                return score;
            }

            float[] retScore = new float[1];
            retScore[0] = 0;
            int ret = ZKIDFprService.featureMatch(feature1, feature2, retScore);

            if (1 == ret && retScore[0] >= 0.19) {
                score = retScore[0] * 100;
            }
            LogHelper.i("featureMatch ret=" + ret + ",score=" + score);

            return score;
        }
    }

    public int getFpImgWidth() {
        return fpImgWidth;
    }

    public int getFpImgHeight() {
        return fpImgHeight;
    }

    public static String version() {
        return NIDFPSensorVersion;
    }

    public String getSerialNumber() {
        return serialNumber;
    }

    /**
     * pngDataSize carries the buffer capacity in and, after bmp2pngData2, the length handed to
     * BitmapFactory out. The returned Bitmap is decoded from the shared fpSerialImage buffer.
     */
    public Bitmap raw2TransparentPng(byte[] rawImage, int nWidth, int nHeight, int colorR, int colorG, int colorB) {
        int[] pngDataSize = new int[1];
        pngDataSize[0] = 512 * 1024;
        FingerprintSeal.bmp2pngData2(rawImage, fpSerialImage, pngDataSize, nWidth,
                nHeight, colorR, colorG, colorB);
        return BitmapFactory.decodeByteArray(fpSerialImage, 0, pngDataSize[0]);
    }

    /**
     * Returns false without reaching the device when it is not open. A native return of 0 counts
     * as success.
     */
    public boolean wdtEnable(int nSwitch) {
        if (mHandle == 0) return false;

        synchronized (deviceLock) {
            int retVal = IDFPRCap.wdtEnable(mHandle, nSwitch);
            LogHelper.d("wdtEnable ret=" + retVal);
            return (0 == retVal);
        }

    }

    /**
     * Called about every two seconds from KeepaliveThread. It does nothing once mHandle is 0, for
     * example after close.
     */
    public void wdtReset() {
        if (mHandle == 0) return;

        synchronized (deviceLock) {
            int nTryCnt = 0;
            int retVal = 0;
            // The post-increment test runs nTryCnt from 0 to 3, giving up to four attempts, with a
            // 50 ms pause after each failed one.
            while (nTryCnt++ <= 3) {
                retVal = IDFPRCap.wdtReset(mHandle);
                LogHelper.d("wdtReset ret=" + retVal);
                if (retVal == 0) {
                    break;
                } else {
                    try {
                        Thread.sleep(50);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
            }
        }

    }
}
