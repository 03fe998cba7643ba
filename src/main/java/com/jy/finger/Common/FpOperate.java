/*
 * Abstract base for reader drivers. Its package-private wrappers, called by FpCommon, track open
 * and running state and delegate to protected abstract hooks that each driver implements.
 * openFpModule does nothing while already open, and marks the module open only when openModule
 * returns 0. closeFpModule clears both flags, stops any capture and then closes the module. The
 * Context is held through a WeakReference, so the driver does not keep it reachable.
 */
package com.jy.finger.Common;

import android.content.Context;
import android.graphics.Bitmap;

import com.bean.FingerTemp;
import com.bean.fingerBean;

import java.lang.ref.WeakReference;

public abstract class FpOperate {
    protected final static String TAG = FpOperate.class.getSimpleName();
    /**
     * Cleared by onDestroy, after which get() returns null.
     */
    protected       WeakReference<Context>  mContext;
    protected       boolean                 isRun  = false;
    protected       boolean                 isOpen = false;
    /**
     * Starts as BLACK until FpCommon.setFingerColor sets another value.
     */
    protected       int                     mFingerColor = Finger.BLACK;
    public static final int                 WIDTH = 256;
    public static final int                 HEIGHT = 360;

    public FpOperate(Context context) {
        mContext = new WeakReference<>(context);
    }

    int openFpModule() {
        // A second open call while already open returns 0 without calling openModule again.
        if (isOpen) return 0;
        isRun = false;
        int mResult = openModule();
        // Only a 0 result from the hook counts as success; any other code leaves the module marked
        // closed and is passed back to the caller.
        isOpen = mResult == 0;
        return mResult;
    }

    void closeFpModule() {
        isOpen = false;
        isRun = false;
        // Capture is stopped before closeModule, so the module is never closed while an image read
        // is still requested.
        stopGetImage();
        closeModule();
    }

    void setFingerColor(@Finger.Color int color) {
        mFingerColor = color;
    }

    int getFingerColor() {
        return mFingerColor;
    }

    Bitmap getFpImage() {
        return getImage();
    }

    boolean stopGetImge() {
        // Clears the running flag before calling the hook, then returns whatever the hook reports.
        isRun = false;
        return stopGetImage();
    }

    byte[] getFpFeature() {
        return getFeature();
    }

    byte[] getFpFeatureByImage(String path) {
        return getFeatureByImage(path);
    }

    byte[] getFpFeatureByBase64(String base64) {
        return getFeatureByBase64(base64);
    }

    byte[] getFpFeatureByBitmap(Bitmap b) {
        return getFeatureByBitmap(b);
    }

    byte[] getFpFeatureByBytes(byte[] raw) {
        return getFeatureByBytes(raw);
    }

    int compareFpFeature(byte[] feature, byte[] featureOrigin) {
        return compareFeature(feature, featureOrigin);
    }

    fingerBean getFingerInfo() {
        return _getFingerInfo();
    }

    protected abstract int     openModule();
    protected abstract void    closeModule();
    protected abstract Bitmap getImage();
    protected abstract boolean stopGetImage();
    protected abstract byte[] getFeature();
    protected abstract byte[] getFeatureByImage(String s);
    protected abstract byte[] getFeatureByBase64(String s);
    protected abstract byte[] getFeatureByBitmap(Bitmap bitmap);
    protected abstract byte[] getFeatureByBytes(byte[] raw);
    protected abstract FingerTemp getFingerTemplate(byte[] img1, byte[] img2, byte[] img3);
    protected abstract void    setQualityThreshold(int qualityThreshold);
    protected abstract int     compareFeature(byte[] feature, byte[] featureOrigin);
    protected abstract fingerBean  _getFingerInfo();
    protected abstract fingerBean getFingerObj(int quality);

    /**
     * Subclasses may override this; FpCommon.onDestroy calls it before dropping its driver
     * reference.
     */
    public void onDestroy() {
        if(mContext != null)
            mContext.clear();
    }
}
