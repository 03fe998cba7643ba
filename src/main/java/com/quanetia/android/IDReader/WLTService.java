/*
 * Holds the native wlt2Bmp decoder and the size of its output: 102 by 126 pixels at three bytes
 * each gives imgLength 38556.
 */
package com.quanetia.android.IDReader;

import android.util.Log;

/**
 * @ClassName: WLTService
 */
public class WLTService {
    //动态链接库
    static {
        // A load failure is only logged.
        try {
            System.loadLibrary("wlt2bmp");
            System.loadLibrary("zkwltdecode");
        }catch (Throwable e){
            Log.d("zzzzz","加载xx库异常 ："+e.toString());
        }
    }
    public static int imgWidth = 102;
    public static int imgHeight = 126;
    public static int imgLength = 38556;
    /**
     * wlt转为bmp数据
     * @param wltData wlt数据
     * @param bmpData 转换bmp数据
     */
    public static native int wlt2Bmp(byte[] wltData,byte[] bmpData);
}
