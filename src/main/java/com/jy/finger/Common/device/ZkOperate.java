/*
 * Drives a USB fingerprint sensor, created through FingerprintFactory from configured vendor and
 * product ids, and uses the static ZKIDFprService library for feature extraction and matching.
 * openModule initializes the library and then opens the sensor, and closeModule closes it and
 * frees the library, so capture works only between the two. getImage and getFeature poll
 * readImage, which fetches the latest frame and fills imageDims with its width and height, until a
 * frame is usable or isRun or isOpen is cleared. Sensor calls run under the FpOperate.class lock.
 * Several FpOperate operations here return null or do nothing.
 */
package com.jy.finger.Common.device;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.Log;

import com.bean.FingerTemp;
import com.bean.fingerBean;
import com.jy.finger.Common.Constant;
import com.jy.finger.Common.Finger;
import com.jy.finger.Common.FpOperate;
import com.jy.finger.Common.tools.BitmapUtils;
import com.quanetia.android.biometric.core.device.TransportType;
import com.quanetia.android.biometric.module.fingerprint.FingerprintFactory;
import com.quanetia.android.biometric.module.fingerprint.FingerprintSensor;
import com.quanetia.android.biometric.module.fingerprint.exception.FingerprintSensorException;
import com.quanetia.zkfinger.ZKIDFprService;

import java.util.HashMap;
import java.util.Map;

public final class ZkOperate extends FpOperate {
    /**
     * Sensor handle; onDestroy sets it to null, after which readImage returns -1.
     */
    private FingerprintSensor fp;
    private int deviceIndex = 0;
    /**
     * retrieveLastImage fills this with the frame width at index 0 and the height at index 1, and
     * getImage uses both to build the bitmap.
     */
    private int[] imageDims = new int[2];

    public ZkOperate(Context context) {
        super(context);
        synchronized (FpOperate.class) {
            if (fp == null) {
                Map<String, Object> params = new HashMap<>();
                params.put("param.key.vid", Constant.ZK_FINGER_VID);
                params.put("param.key.pid", Constant.ZK_FINGER_PID);
                // The factory receives the ids from Constant under the keys param.key.vid and
                // param.key.pid.
                fp = FingerprintFactory.createFingerprintSensor(mContext.get(), TransportType.USB, params);
            }
        }
    }

    @Override
    protected int openModule() {
        synchronized (FpOperate.class) {
            int ret = ZKIDFprService.init();
            // ZKIDFprService.init reports success with 1, so any other value fails before the
            // sensor is touched.
            if (1 != ret) {
                Log.e(TAG, "ZKOperate init zkfinger15 failed ret===>  " + ret);
                return -1;
            }
            imageDims[0] = 0;
            try {
                if (fp == null) {
                    return -1;
                }
                fp.open(deviceIndex);
                fp.setSysOption(deviceIndex, (byte) 0x50, 49);
                Log.i(TAG, "ZKOperate Version ===>  " + fp.getFirmwareVersion());
                Log.i(TAG, "ZKOperate Serial ===>  " + fp.getSerialNumber());
                return 0;
            } catch (FingerprintSensorException e) {
                e.printStackTrace();
                try {
                    // After a failed open the device is rebooted; a failed reboot is ignored and
                    // -1 is still returned.
                    fp.rebootDeviceEx(deviceIndex);
                } catch (FingerprintSensorException rebootEx) {
                }
                Log.e(TAG, "ZKOperate open FpModule failed ===>  " + e.getMessage());
                return -1;
            }
        }
    }

    @Override
    protected void closeModule() {
        imageDims[0] = 1;
        synchronized (FpOperate.class) {
            if (fp != null) {
                try {
                    fp.close(deviceIndex);
                } catch (FingerprintSensorException e) {
                    e.printStackTrace();
                }
                // The library is freed only while fp is still set, so this step is skipped after
                // onDestroy.
                ZKIDFprService.free();
                Log.d(TAG, "ZKOperate closeModule Success");
            }
        }
    }

    private int readImage(byte[] img) {
        int ret = -1;
        synchronized (FpOperate.class) {
            try {
                if (fp != null) {
                    // Returns the sensor's result, or -1 when fp is null or the call throws;
                    // getImage and getFeature treat only positive values as an image.
                    ret = fp.retrieveLastImage(deviceIndex, img, imageDims);
                }
            } catch (FingerprintSensorException e) {
                e.printStackTrace();
            }
        }
        return ret;
    }

    /**
     * 采集指纹图像
     */
    @Override
    protected Bitmap getImage() {
        if (isRun) {
            return null;
        }
        int ret;
        Bitmap fpBitmap = null;
        isRun = true;
        // Each frame is read into this fixed 92160-byte buffer, which is reused on every poll.
        byte[] buf = new byte[92160];
        long start = 0L;
        while (isRun && isOpen) {
            // start is reset on every pass, so the logged time covers only the final poll, not the
            // whole wait.
            start = System.currentTimeMillis();
            ret = readImage(buf);
            Log.d(TAG, "ZKOperate ret = " + ret);
            if (ret > 0) {
                int imgWidth = imageDims[0];
                int imgHeight = imageDims[1];
                switch (mFingerColor) {
                    case Finger.RED:
                        // The raw frame becomes a transparent PNG tinted by the RGB arguments:
                        // 255, 0, 0 for red and 0, 0, 0 for black.
                        fpBitmap = BitmapUtils.raw2TransparentPng(buf, imgWidth, imgHeight, 255, 0, 0);
                        break;
                    default:
                        fpBitmap = BitmapUtils.raw2TransparentPng(buf, imgWidth, imgHeight, 0, 0, 0);
                        break;
                }
                isRun = false;
            } else {
                Log.e(TAG, "ZKOperate ret = " + ret);
                try {
                    // Waits 50 ms between failed polls; an interrupt is logged and the loop goes
                    // on.
                    Thread.sleep(50);
                } catch (InterruptedException ie) {
                    ie.printStackTrace();
                }
            }
        }
        long end = System.currentTimeMillis();
        Log.d(TAG, "ZKOperate getImage spend time ===>  " + (end - start) + "ms");
        isRun = false;
        return fpBitmap;
    }

    @Override
    protected boolean stopGetImage() {
        // Only the stored dimensions are reset; isRun is unchanged, so a running capture loop
        // keeps going.
        imageDims[0] = 0;
        imageDims[1] = 0;
        Log.d(TAG, "ZKOperate stopGetImage Success");
        return true;
    }

    /**
     * 采集指纹特征模板
     *
     * @return 指纹模板数据
     */
    @Override
    protected byte[] getFeature() {
        if (isRun) {
            return null;
        }
        int ret;
        long start = 0L;
        isRun = true;
        boolean extracted = false;
        byte[] bufTemp = new byte[512];
        byte[] bufImg = new byte[92160];
        while (isRun && isOpen) {
            start = System.currentTimeMillis();
            ret = readImage(bufImg);
            Log.d(TAG, "ZKOperate ret = " + ret);
            // Failed polls retry at once, without the pause getImage uses.
            if (ret <= 0) {
                continue;
            }
            // The quality score goes into a throwaway one-byte array, so it does not decide
            // whether extraction runs.
            ZKIDFprService.gtQualityScore(bufImg, new byte[1]);
            // Extraction signals success with 1. The template is written into the fixed 512-byte
            // bufTemp, which is returned whole; a capture stopped before that returns null.
            if (1 == ZKIDFprService.featureExtract((byte) -1, (byte) 11, bufImg, bufTemp)) {
                extracted = true;
                break;
            }
        }
        long end = System.currentTimeMillis();
        Log.d(TAG, "ZKOperate getImage spend time ===>  " + (end - start) + "ms");
        isRun = false;
        return extracted ? bufTemp : null;
    }

    @Override
    protected byte[] getFeatureByImage(String mFilePath) {
        return null;
    }

    @Override
    protected byte[] getFeatureByBase64(String mFilePath) {
        return null;
    }

    @Override
    protected byte[] getFeatureByBitmap(Bitmap bitmap) {
        return null;
    }

    @Override
    protected byte[] getFeatureByBytes(byte[] imgByte) {
        return null;
    }

    @Override
    protected FingerTemp getFingerTemplate(byte[] finger1, byte[] finger2, byte[] finger3) {
        return null;
    }

    @Override
    protected int compareFeature(byte[] temp, byte[] checkTemp) {
        float[] fMatchScore = new float[1];
        // Success is 1. The float score is scaled by 100 and truncated, so 0.873 gives 87, and any
        // failure gives -1.
        if (1 == ZKIDFprService.featureMatch(temp, checkTemp, fMatchScore)) {
            return (int) (fMatchScore[0] * 100);
        }
        return -1;
    }

    @Override
    protected fingerBean _getFingerInfo() {
        return null;
    }

    @Override
    protected fingerBean getFingerObj(int type) {
        return null;
    }

    @Override
    protected void setQualityThreshold(int qualityThreshold) {
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // The sensor is destroyed through the factory and then cleared, so later sensor calls see
        // null.
        if (fp != null) {
            FingerprintFactory.destroy(fp);
            fp = null;
        }
    }
}
