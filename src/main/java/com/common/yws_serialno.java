/*
 * Reads device identifiers: the ro.serialno system property, through reflection on the hidden
 * SystemProperties class, and the telephony device ID when READ_PHONE_STATE is granted. Both
 * methods return an empty string instead of null or an exception when the value cannot be read.
 */
package com.common;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.support.v4.app.ActivityCompat;
import android.telephony.TelephonyManager;

import java.lang.reflect.Method;

public class yws_serialno {


    static public String getAndroidOsSystemProperties() {
        String strSerialNumber = "ro.serialno";
        String serial = null;
        try {
            // Reflection is needed because SystemProperties is not part of the public SDK. Its get
            // method is static, so invoke passes null as the target.
            Class<?> c = Class.forName("android.os.SystemProperties");
            Method get = c.getMethod("get", String.class);
            if (!get.isAccessible())
                get.setAccessible(true);
            serial = (String) get.invoke(null, strSerialNumber);
        } catch (Exception e) {
            e.printStackTrace();
        }
        if (serial == null)
            serial = "";
        return serial;
    }

    public static final String getIMEI(Context context) {
        try {
            //实例化TelephonyManager对象
            TelephonyManager telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            //获取IMEI号
            if (ActivityCompat.checkSelfPermission(context, Manifest.permission.READ_PHONE_STATE) != PackageManager.PERMISSION_GRANTED) {
                // Returns early because the device ID call would throw a SecurityException without
                // READ_PHONE_STATE.
                return "";
            }
            String imei = telephonyManager.getDeviceId();
            if (Build.VERSION.SDK_INT >= 26)
                telephonyManager.getImei();
            //在次做个验证，也不是什么时候都能获取到的啊
            if (imei == null) {
                imei = "";
            }

            return imei;
        } catch (Exception e) {
            e.printStackTrace();
            return "";
        }


    }
}
