/*
 * Asks an Activity's user for the runtime permissions the app needs and for USB access to one
 * fingerprint device, then reports whether those permissions are already held. getresult first
 * fires the USB request for any matching device, then requests whichever of the four runtime
 * permissions are still denied. It returns true only when none were missing at the time of the
 * call. Answers to these requests arrive later, through the Activity's permission callback and the
 * USB permission broadcast, not through the return value.
 */
package com.common;

import android.Manifest;
import android.app.Activity;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public class getPermissions {

    private String TAG	= "YWSpermissios";

    protected String[] needPermissions = {
            Manifest.permission.READ_PHONE_STATE,
            Manifest.permission.CAMERA,
            Manifest.permission.WRITE_EXTERNAL_STORAGE,
            Manifest.permission.READ_EXTERNAL_STORAGE
            };


    /**
     * Request code passed to requestPermissions. The constructor replaces this default with the
     * caller's value so the Activity can recognise the answer in its callback.
     */
    private int REQUEST_PERMISSION = 0xffaa; //授权请求码
    private Activity m_Context;
    public getPermissions(Activity context,int nRequestcode) // 构造函数
    {
        m_Context = context;
        REQUEST_PERMISSION = nRequestcode;
    }


    public boolean getresult()
    {

        checkfingerpermission();
        if(!checkPermissions(needPermissions))
        {
            return false;
        }
        else
            return true;
    }


    //缺少权限的列表
    private List<String> findDeniedPermissions(String[] permissions) {
        // Collects each permission not yet granted, in the order given; an empty list means all
        // are granted.
        List<String> needRequestPermissionList = new ArrayList<>();
        for (String perm : permissions) {
            if (ContextCompat.checkSelfPermission(m_Context, perm) != PackageManager.PERMISSION_GRANTED) {
                needRequestPermissionList.add(perm);
            }
        }
        return needRequestPermissionList;
    }


    private boolean  checkPermissions(String... permissions) {
        List<String> needRequestPermissonList = findDeniedPermissions(permissions);
        if (null != needRequestPermissonList
                && needRequestPermissonList.size() > 0) {
            // Shows the system prompt for the missing permissions only and returns false at once,
            // without waiting for the user.
            ActivityCompat.requestPermissions(m_Context,
                    needRequestPermissonList.toArray(
                            new String[needRequestPermissonList.size()]),
                    REQUEST_PERMISSION);
            return false;
        }
        return true;
    }


    private final  String ACTION_USB_FINGERPERMISSION = "com.quanetia.idfprdemo.USB_PERMISSION";
    /**
     * Vendor and product IDs of the USB fingerprint reader that checkfingerpermission looks for.
     */
    private static final int FINGERVID = 0x1b55;
    private static int FINGERPID = 0x0121;

    /**
     * For each attached USB device matching both IDs that lacks permission, asks UsbManager for
     * access. The grant or refusal is delivered as a broadcast of ACTION_USB_FINGERPERMISSION.
     */
    private void checkfingerpermission()
    {
        UsbManager musbmanager =  (UsbManager) m_Context.getSystemService(Context.USB_SERVICE);
        Collection<UsbDevice> mdevlist = musbmanager.getDeviceList().values();
        for(UsbDevice dev:mdevlist)
        {
            if(dev.getVendorId() == FINGERVID)
            {
                if(dev.getProductId() == FINGERPID)
                {
                    Intent mIntent = new Intent(ACTION_USB_FINGERPERMISSION);
                    PendingIntent mPermissionIntent = PendingIntent.getBroadcast(m_Context, 0, mIntent, 0);
                    if (!musbmanager.hasPermission(dev))
                    {
                        musbmanager.requestPermission(dev, mPermissionIntent);
                    }
                }
            }
        }
    }


    private  final String ACTION_USB_PERMISSION = "com.android.example.USB_PERMISSION";

    public boolean getusbpermision()
    {
        // Only checks the permission to every attached device and never shows a request to the user.
        UsbManager musbmanager =  (UsbManager) m_Context.getSystemService(Context.USB_SERVICE);
        Intent mIntent = new Intent(ACTION_USB_PERMISSION);
        PendingIntent mPermissionIntent = PendingIntent.getBroadcast(m_Context, 0, mIntent, 0);
        for (UsbDevice dev : musbmanager.getDeviceList().values())
        {
            if (!musbmanager.hasPermission(dev))
            {
                return false;
            }
        }
        return true;
    }



}
