/*
 * Static facade over a single fingerprint reader. init scans attached USB devices, picks an
 * FpOperate driver by vendor and product ID, and stores it in static state shared by the whole
 * process. The public capture, feature and compare methods forward to that driver, and return
 * defaults (-1, null, false or Finger.BLACK) when none is held. compareFpFeature turns the
 * driver's score into a yes or no against a threshold clamped to 1-100. onDestroy releases the
 * driver and resets the flags, after which init must run again.
 */
package com.jy.finger.Common;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.util.Log;

import com.bean.FingerTemp;
import com.bean.fingerBean;
import com.jy.finger.Common.device.PelnofenFingerprintOperate;
import com.jy.finger.Common.device.ZkOperate;
import com.jy.finger.Common.device.ZAFingerprintOperate;
import com.jy.finger.Common.device.LAPIFingerprintOperate;

import java.util.HashMap;

public class FpCommon {
    private static final String TAG = FpCommon.class.getSimpleName();
    /**
     * Driver for the detected reader, null until getUsbList finds a matching device and again
     * after onDestroy.
     */
    private static FpOperate   mFpOperate = null;
    /**
     * Set when a ZA reader is found, replaced by the device in the permission reply, and cleared
     * when permission is denied or on onDestroy.
     */
    private static UsbDevice   mDevice;
    private static boolean     isCID4K      = false;
    /**
     * With the default of 60, a score of 60 matches and 59 does not.
     */
    private static int         mMatchValue  = 60;      // 匹配阈值设定( 1 - 100 )
    /**
     * Product ID of the last matched reader; it stays 0 until a match and is not reset by
     * onDestroy.
     */
    private static int mProductId;

    public static boolean hasFinger = false;

    public static int getFingerColor() {
        if (mFpOperate == null) return Finger.BLACK;
        return mFpOperate.getFingerColor();
    }

    /**
     * Unregisters itself on the first broadcast it gets, so each registration in getUsbList
     * handles exactly one permission reply.
     */
    private static final BroadcastReceiver mUsbReceiver = new BroadcastReceiver() {
        public void onReceive(Context context, Intent intent) {
            context.unregisterReceiver(mUsbReceiver);
            String action = intent.getAction();
            if (Constant.ACTION_USB_PERMISSION.equals(action)) {
                mDevice = intent.getParcelableExtra(UsbManager.EXTRA_DEVICE);
                // A denied request drops the device reference but leaves mFpOperate in place.
                if (intent.getBooleanExtra(UsbManager.EXTRA_PERMISSION_GRANTED, false)) {
                    if (mDevice != null) {
                        Log.e(TAG, "Authorize permission " + mDevice);
                    }
                } else {
                    Log.e(TAG, "permission denied for device " + mDevice);
                    mDevice = null;
                }
            }
        }
    };


    /**
     * Each matching device overwrites mFpOperate and mProductId, so with several supported readers
     * attached, the last one in the map's iteration order wins.
     */
    private static void getUsbList(Context context) {
        UsbManager manager = (UsbManager) context.getSystemService(Context.USB_SERVICE);
        // Without the USB service there is nothing to scan, so the method reports no reader and
        // returns.
        if( manager == null) {
            Log.i(TAG, "No USB Service");
            hasFinger = false;
            return;
        }
        HashMap<String, UsbDevice> deviceList = manager.getDeviceList();
        Log.i(TAG, "deviceList.size：" + deviceList.size());
        if (!deviceList.isEmpty()) {
            hasFinger = false;
            for (UsbDevice device : deviceList.values()) {
                int vID = device.getVendorId();
                int pID = device.getProductId();
                Log.i(TAG, "vendorId：" + vID + " | productId: " + pID);
                // The ZA reader is the only one given the UsbDevice and UsbManager, and the only
                // one for which runtime permission is requested here.
                if (pID == Constant.ZA_FINGER_PID && vID == Constant.ZA_FINGER_VID) {
                    mFpOperate = new ZAFingerprintOperate(context, device, manager);
                    Log.e(TAG, "指昂指纹-PID:" + pID);
                    /* Request permission */
                    mDevice = device;
                    // The receiver is registered before requestPermission so that the reply
                    // broadcast cannot arrive before anyone is listening.
                    context.registerReceiver(mUsbReceiver, new IntentFilter(Constant.ACTION_USB_PERMISSION));
                    PendingIntent permissionIntent = PendingIntent.getBroadcast(context, 0, new Intent(Constant.ACTION_USB_PERMISSION), 0);
                    manager.requestPermission(device, permissionIntent);
                    mProductId = pID;
                } else if (pID == Constant.ZK_FINGER_PID && vID == Constant.ZK_FINGER_VID) {
                    mFpOperate = new ZkOperate(context);
                    Log.e(TAG, "中控指纹-PID:" + pID);
                    mProductId = pID;
                } else if (pID == Constant.CID4K_FINGER_PID && vID == Constant.CID4K_FINGER_VID) {
                    mFpOperate = new PelnofenFingerprintOperate(context);
                    Log.e(TAG, "维尔指纹CID4K-PID:" + pID);
                    // Set only here; onDestroy clears it.
                    isCID4K = true;
                    mProductId = pID;
                } else if ((pID == Constant.ZA_FINGER_BB_PID && vID == Constant.ZA_FINGER_BB_VID) ||
                        (pID == Constant.ZA_FINGER_BB_PID && vID == Constant.OTHER_VID)) {
                    mFpOperate = new LAPIFingerprintOperate(context);
                    Log.e(TAG, "指昂部标指纹产品ID-PID:" + pID);
                    mProductId = pID;
                }
            }
        } else {
            Log.i(TAG, "no usb");
        }

        // hasFinger becomes true whenever a driver is held after the scan.
        if (mFpOperate != null) {
            hasFinger = true;
        }
    }

    /**
     * Clears hasFinger before scanning, so it ends up true only if getUsbList leaves a driver in
     * place.
     */
    public static void init(Context context) {
        hasFinger = false;
        getUsbList(context);
    }

    public static void init(Context context, @Finger.Color int color) {
        getUsbList(context);
        // The color is applied after the scan so that it reaches the newly chosen driver; if no
        // driver was found, the color is dropped.
        setFingerColor(color);
    }

    private FpCommon(Context context) {
        getUsbList(context);
    }

    public static boolean isCID4K() {
        return isCID4K;
    }

    public static int getPid() {
        return mProductId;
    }

    /**
     * Returns the driver's open result (0 means open, per FpOperate.openFpModule), or -1 if init
     * found no reader.
     */
    public static int openFpModule() {
        if (mFpOperate != null) {
            return mFpOperate.openFpModule();
        }
        return -1;
    }

    public static void closeFpModule() {
        if (mFpOperate != null) {
            mFpOperate.closeFpModule();
        }
    }

    public static void setFingerColor(@Finger.Color int color) {
        if (mFpOperate != null) {
            mFpOperate.setFingerColor(color);
        }
    }

    public static void setQualityThreshold(int qualityThreshold) {
        if (mFpOperate != null) {
            mFpOperate.setQualityThreshold(qualityThreshold);
        }
    }

    public static Bitmap getFpImage() {
        if (mFpOperate != null) {
            return mFpOperate.getFpImage();
        }
        return null;
    }

    public static boolean stopGetImge() {
        if (mFpOperate != null) {
            return mFpOperate.stopGetImge();
        }
        return false;
    }

    public static byte[] getFpFeature() {
        if (mFpOperate != null) {
            return mFpOperate.getFpFeature();
        }
        return null;
    }

    public static byte[] getFeatureByImage(String path) {
        if (mFpOperate != null) {
            return mFpOperate.getFpFeatureByImage(path);
        }
        return null;
    }

    public static byte[] getFeatureByBase64(String base64Str) {
        if (mFpOperate != null) {
            return mFpOperate.getFpFeatureByBase64(base64Str);
        }
        return null;
    }

    public static byte[] getFeatureByBitmamp(Bitmap b) {
        if (mFpOperate != null) {
            return mFpOperate.getFpFeatureByBitmap(b);
        }
        return null;
    }

    public static byte[] getFeatureByBytes(byte[] raw) {
        if (mFpOperate != null) {
            return mFpOperate.getFpFeatureByBytes(raw);
        }
        return null;
    }

    public static FingerTemp getFingerTemplate(byte[] img1, byte[] img2, byte[] img3) {
        if (mFpOperate != null) {
            return mFpOperate.getFingerTemplate(img1, img2, img3);
        }
        return null;
    }


    /**
     * Example: a driver score of 75 against the default threshold of 60 returns true; a score of
     * 40 returns false.
     */
    public static boolean compareFpFeature(byte[] feature, byte[] featureOrigin) {
        if (mFpOperate != null) {
            int ret = getCompareValue(feature, featureOrigin);
            Log.d(TAG, "Compare Value is " + ret);
            return ret >= mMatchValue;
        }
        return false;
    }

    public static int getCompareValue(byte[] feature, byte[] featureOrigin) {
        if (mFpOperate != null) {
            return mFpOperate.compareFpFeature(feature, featureOrigin);
        }
        return -1;
    }

    public static void setFingerMatchValue(int value) {
        // Clamps into 1-100: for example, 150 becomes 100, and 0 or -5 becomes 1.
        if (value > 100) value = 100;
        if (value <= 0)  value = 1;
        mMatchValue = value;
    }

    public static int getFingerMatchValue() {
        return mMatchValue;
    }

    public static fingerBean getFingerInfo() {
        if (mFpOperate != null) {
            return mFpOperate.getFingerInfo();
        }
        return null;
    }

    public static fingerBean getFingerObj(int quality) {
        if (mFpOperate != null) {
            return mFpOperate.getFingerObj(quality);
        }
        return null;
    }

    /**
     * The driver's own onDestroy runs before the static reference is dropped, so it can still
     * release its resources.
     */
    public static void onDestroy() {
        hasFinger = false;
        isCID4K = false;
        if (mFpOperate != null) {
            mFpOperate.onDestroy();
        }
        mDevice = null;
        mFpOperate = null;
    }
}
