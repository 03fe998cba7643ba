/*
 * Mutable holder for one fingerprint capture: bitmap image, feature bytes, quality value and raw
 * bytes. FpCommon.getFingerInfo and getFingerObj hand it back from the active driver.
 */
package com.bean;

import android.graphics.Bitmap;

public class fingerBean {
    private Bitmap     mFpBitmap;
    private byte[]     mFpFeature;
    private int        mQuality;
    private byte[] raw;

    public fingerBean() { }

    public Bitmap getFpBitmap() {
        return mFpBitmap;
    }

    public void setFpBitmap(Bitmap fpBitmap) {
        mFpBitmap = fpBitmap;
    }

    public byte[] getFpFeature() {
        return mFpFeature;
    }

    /**
     * The array reference is stored as given, so later changes by the caller show through this
     * object.
     */
    public void setFpFeature(byte[] fpFeature) {
        mFpFeature = fpFeature;
    }

    public int getQuality() {
        return mQuality;
    }

    public void setQuality(int quality) {
        mQuality = quality;
    }

    public void setRaw(byte[] r) {
        raw = r;
    }

    public byte[] getRaw() {
        return raw;
    }
}
