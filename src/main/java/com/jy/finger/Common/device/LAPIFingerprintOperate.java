/*
 * Drives a fingerprint reader through an LAPI object and the handle that openModule gets from
 * OpenDeviceEx; every later device call passes that handle back, and closeModule releases it and
 * resets it to 0. The capture methods getImage and getFeature share readImage, a polling loop that
 * sets and clears the inherited isRun flag. getFeature and the getFeatureBy* methods turn a raw
 * buffer into a 1024-byte template through createTemplate, while compareFeature scores two
 * templates through matchTemplates. Device calls lock on FpOperate.class, so they run one at a
 * time with any other code that uses the same lock, including ZAFingerprintOperate.
 */
package com.jy.finger.Common.device;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.Log;

import com.IDWORLD.LAPI;
import com.bean.FingerTemp;
import com.bean.fingerBean;
import com.jy.finger.Common.FpOperate;
import com.jy.finger.Common.tools.BitmapUtils;

public final class LAPIFingerprintOperate
        extends FpOperate {

    private LAPI device;
    /**
     * Holds the handle from OpenDeviceEx, with 0 meaning not open; closeModule tests for 0 to skip
     * the close call.
     */
    private int deviceHandle;

    public LAPIFingerprintOperate(Context context) {
        super(context);

        this.deviceHandle = 0;

        if (device == null) {
            device = new LAPI(this.mContext.get());
        }
    }

    @Override
    protected final int openModule() {
        // The lock is the class object shared with the other FpOperate subclasses, so opening here
        // cannot overlap a native call made by another reader instance.
        synchronized (FpOperate.class) {
            this.deviceHandle = device.OpenDeviceEx(); //打开指纹仪设备
        }
        // A handle of 0 is the only failure signal here, and it maps to -1; any other handle maps
        // to 0.
        if (this.deviceHandle == 0) {
            Log.e(TAG, "ZABBOperate open FpModule failure ===> " + this.deviceHandle);
            return -1;
        } else {
            Log.d(TAG, "ZABBOperate open FpModule success ===> " + this.deviceHandle);
            return 0;
        }
    }

    @Override
    protected final void closeModule() {
        if (this.deviceHandle == 0) {
            Log.e(TAG, "ZABBOperate close FpModule: Device not turned on");
        } else {
            synchronized (FpOperate.class) {
                int nRet = device.CloseDeviceEx(this.deviceHandle);

                // The handle is cleared whether or not CloseDeviceEx reports 1, so a second
                // closeModule only logs and makes no native call.
                if (nRet == 1) {
                    Log.d(TAG, "ZABBOperate close FpModule: Success");
                } else {
                    Log.e(TAG, "ZABBOperate close FpModule: Failed");
                }

                this.deviceHandle = 0;
            }
        }
    }

    @Override
    protected final Bitmap getImage() {
        // Returns null at once if a capture is running, or when readImage ends without a finger.
        if (this.isRun) {
            return null;
        } else {
            byte[] bitmapByte = this.readImage();
            Bitmap bitmap = BitmapUtils.bytesToBitmap(bitmapByte, WIDTH, HEIGHT);
            Log.d(TAG, "ZABBOperate bitmapByte size = 92160");
            if (bitmap != null) {
                bitmap = BitmapUtils.rotateBitmap(bitmap, 180);
                Log.d(TAG, "ZABBOperate fingerImage size = " + bitmap.getByteCount());
            }

            return bitmap;
        }
    }

    @Override
    protected final boolean stopGetImage() {
        Log.d(TAG, "ZABBOperate stopGetImage Success");
        return true;
    }

    @Override
    protected final byte[] getFeature() {
        if (this.isRun) {
            return null;
        }

        byte[] bitmapByte = this.readImage();
        // CreateTemplate fills this fixed 1024-byte buffer, and the whole array is returned with
        // no trimming to the template's real length.
        byte[] fingerFeature = new byte[1024];
        Log.d(TAG, "ZABBOperate getFeature bitmapByte size = 92160");

        // createTemplate also returns 0 when onDestroy has dropped the device, so a capture after
        // destroy yields null here.
        if (bitmapByte == null || this.createTemplate(bitmapByte, fingerFeature) == 0) {
            Log.e(TAG, "ZABBOperate getFeature: Failure");
            return null;
        }

        return fingerFeature;
    }

    /**
     * Shared by the four getFeatureBy* methods. Unlike getFeature it does not read or set isRun,
     * so it can run while a capture loop is polling; the class lock still serialises the native
     * call.
     */
    private byte[] extractFeature(byte[] rawImage) {
        byte[] fingerFeature = new byte[1024];
        if (rawImage == null) {
            Log.d(TAG, "ZABBOperate getFeature: Failure ===> No fingerprint found");
            return null;
        }

        Log.e(TAG, "ZABBOperate getFeature bitmapByte size = " + rawImage.length);

        if (this.createTemplate(rawImage, fingerFeature) == 0) {
            Log.d(TAG, "ZABBOperate getFeature: Failure");
            fingerFeature = null;
        }

        return fingerFeature;
    }

    @Override
    protected final byte[] getFeatureByImage(String path) {
        byte[] rawImage = BitmapUtils.getRawByFilePath(path);
        return this.extractFeature(rawImage);
    }

    @Override
    protected final byte[] getFeatureByBase64(String base64Image) {
        byte[] rawImage = BitmapUtils.getRawByBase64(base64Image);
        return this.extractFeature(rawImage);
    }

    @Override
    protected final byte[] getFeatureByBitmap(Bitmap bitmap) {
        byte[] rawImage = BitmapUtils.getRawByBitmap(bitmap);
        return this.extractFeature(rawImage);
    }

    @Override
    protected final byte[] getFeatureByBytes(byte[] bitmapByte) {
        byte[] rawImage = BitmapUtils.getRawByByte(bitmapByte);
        return this.extractFeature(rawImage);
    }

    @Override
    protected final FingerTemp getFingerTemplate(byte[] temp1, byte[] temp2, byte[] temp3) {
        return null;
    }

    @Override
    protected final int compareFeature(byte[] firstFeature, byte[] secondFeature) {
        // An empty or null template on either side gives -1 without any device call; -1 is also
        // what matchTemplates returns once the device is gone.
        if (firstFeature != null && firstFeature.length != 0) {
            if (secondFeature != null && secondFeature.length != 0) {
                int iScore = this.matchTemplates(firstFeature, secondFeature);
                Log.d(TAG, "ZABBOperate compareFeature: Success" + iScore);
                return iScore;
            } else {
                Log.e(TAG, "ZABBOperate compareFeature: Failure");
                return -1;
            }
        } else {
            Log.e(TAG, "ZABBOperate compareFeature: Failure");
            return -1;
        }
    }

    @Override
    protected final void setQualityThreshold(int threshold) {
    }

    @Override
    protected final fingerBean _getFingerInfo() {
        return null;
    }

    @Override
    protected final fingerBean getFingerObj(int objID) {
        return null;
    }

    @Override
    public final void onDestroy() {
        super.onDestroy();
        // Dropping the device under the same lock that readImage holds around GetImage means a
        // running poll sees null at its next pass and breaks instead of calling a released object.
        synchronized (FpOperate.class) {
            device = null;
        }
    }

    private int matchTemplates(byte[] firstFeature, byte[] secondFeature) {
        synchronized (FpOperate.class) {
            int iScore = -1;

            if (device != null) {
                iScore = device.CompareTemplates(this.deviceHandle, firstFeature, secondFeature);
            }

            return iScore;
        }
    }

    private int createTemplate(byte[] rawImage, byte[] template) {
        synchronized (FpOperate.class) {
            int state = 0;

            if (device != null) {
                state = device.CreateTemplate(this.deviceHandle, rawImage, template);
            }

            return state;
        }
    }

    /**
     * Polls every 100 ms until GetImage returns 1 and IsPressFinger reports a finger, or until
     * isRun or isOpen is cleared or the device is dropped. Sets isRun itself and clears it on
     * exit. Returns the buffer with a finger, or null after a stop.
     */
    private byte[] readImage() {
        this.isRun = true;
        int state = 0;
        long startTime = 0L;
        byte[] bitmapByte = new byte[WIDTH * HEIGHT];
        while (this.isRun) {
            // Sleep to reduce CPU usage
            try {
                Thread.sleep(100);   //延迟100ms
            } catch (InterruptedException e) {
                e.printStackTrace();
            }

            Log.e(TAG, "ZABBOperate getImage isRun ===>  true | " + this.isOpen + " | " + this.isRun);
            // isRun is checked again after the sleep so that a stop requested during the 100 ms
            // wait exits without one more read.
            if (!this.isOpen || !this.isRun || device == null) {
                break;
            }

            startTime = System.currentTimeMillis();

            synchronized (FpOperate.class) {
                // Rechecked inside the lock because onDestroy can null the device between the
                // unlocked test above and this point.
                if (device == null) {
                    break;
                }
                state = device.GetImage(this.deviceHandle, bitmapByte);  //获取指纹

                Log.e(TAG, "FpOperate end");
                // GetImage must return 1 before IsPressFinger is asked. The continue goes back to
                // the loop test, which now sees isRun false and leaves with state above 0. Any
                // other outcome logs and polls again.
                if (state == 1) {
                    state = device.IsPressFinger(this.deviceHandle, bitmapByte);  //检测是否按压手指
                    if (state > 0) {
                        long estimatedTime = System.currentTimeMillis();
                        Log.e(TAG, "ZABBOperate getImage Byte spend time ===>  " + (estimatedTime - startTime) + "ms");
                        this.isRun = false;
                        continue;
                    }
                }

                Log.e(TAG, "ZABBOperate getImage Byte failure");
            }
        }

        Log.e(TAG, "ZABBOperate getImage Byte success");
        this.isRun = false;
        // When the loop is stopped before any read, state is still 0 and null comes back.
        return state > 0 ? bitmapByte : null;
    }
}
