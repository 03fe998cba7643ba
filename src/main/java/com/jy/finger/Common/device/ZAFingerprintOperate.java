/*
 * Drives a fingerprint module through a ZAandroid object, first opening it with no file descriptor
 * and, if that fails, through an Android USB host connection whose descriptor is handed to
 * ZAZOpenDevice. Captures poll ZAZGetImage under the inherited isRun and isOpen flags. The image
 * paths upload the raw frame, write it as a BMP file in the app's files directory and decode it
 * back into a Bitmap, while the feature path generates a template in module buffer 1 and uploads
 * it. getFingerTemplate and compareFeature download templates into module buffers 1 and 2 before
 * merging or matching. Device calls lock on FpOperate.class.
 */
package com.jy.finger.Common.device;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbManager;
import android.util.Log;

import com.bean.FingerTemp;
import com.bean.fingerBean;
import com.jy.finger.Common.Finger;
import com.jy.finger.Common.FpOperate;
import com.jy.finger.Common.tools.BitmapUtils;
import com.za.finger.ZAandroid;

import java.io.File;

public final class ZAFingerprintOperate extends FpOperate {
    private ZAandroid device;
    private UsbDevice usbDevice;
    private UsbManager usbManager;
    private UsbDeviceConnection usbConnection;
    /**
     * Module address passed to each ZAZ call; it is set to -1 in the constructor and not changed
     * by the shown code.
     */
    private int address;
    private int imageSize;
    /**
     * One file reused by getImage and _getFingerInfo. Each capture overwrites it and decodes it
     * inside the same locked block, so another locked capture cannot replace the file between the
     * write and the read.
     */
    private String bmpPath;

    public ZAFingerprintOperate(Context context, UsbDevice usbDevice, UsbManager usbManager) {
        super(context);
        this.imageSize = 0;
        this.address = -1;
        if (this.device == null) {
            this.device = new ZAandroid();
        }

        this.usbDevice = usbDevice;
        this.usbManager = usbManager;
        this.bmpPath = this.mContext.get().getFilesDir().getAbsolutePath() + File.separator + "test.bmp";
    }

    @Override
    protected final int openModule() {
        int fd = -1;
        // The same four-byte buffer goes to ZAZVfyPwd after either successful open; the result of
        // that call and of ZAZSetImageSize is not checked.
        byte[] password = new byte[4];
        if (this.device == null) {
            Log.e(TAG, "ZAOperate open FpModule ===>  fd: ");
            return -1;
        } else {
            synchronized(FpOperate.class) {
                // The first attempt passes fd -1, so no USB descriptor is involved; only when this
                // returns non-zero does the USB path run.
                int status = this.device.ZAZOpenDevice(fd, 5, 0, 6, 0, 0);
                Log.d(TAG, "ZAOperate open FpModule ===>  status 0: " + status);
                if(status == 0) {
                    this.device.ZAZVfyPwd(this.address, password);
                    this.device.ZAZSetImageSize(this.imageSize);
                    return 0;
                } else {
                    // Fall back to opening the fingerprint reader through the USB host connection
                    if(this.usbDevice != null && this.usbManager != null) {
                        this.usbConnection = this.usbManager.openDevice(this.usbDevice);
                        if(this.usbConnection != null) {
                            // With force set to true, Android detaches a kernel driver from
                            // interface 0 if needed before claiming it.
                            if(!this.usbConnection.claimInterface(this.usbDevice.getInterface(0), true)) {
                                fd = -1;
                            } else if(this.usbDevice.getInterfaceCount() <= 0) {
                                fd = -1;
                            } else if(this.usbDevice.getInterface(0).getEndpointCount() == 0) {
                                fd = -1;
                            } else {
                                Log.d(TAG, "open connection success!");
                                // Reached only when the claim succeeded and interface 0 has at
                                // least one endpoint. Every other path leaves fd at -1.
                                fd = this.usbConnection.getFileDescriptor();
                            }
                        } else {
                            Log.e(TAG, "finger device open connection failure");
                            fd = -1;
                        }
                    }

                    // fd is also still -1 here when no UsbDevice or UsbManager was given to the
                    // constructor.
                    if (fd == -1) {
                        Log.e(TAG, "ZAOperate open FpModule ===>  fd: " + fd);
                        return -1;
                    } else {
                        status = this.device.ZAZOpenDevice(fd, 5, 0, 6, 0, 0);
                        Log.d(TAG, "ZAOperate open FpModule ===>  status 0: " + status);
                        if (status == 0) {
                            this.device.ZAZVfyPwd(this.address, password);
                            this.device.ZAZSetImageSize(this.imageSize);
                            return 0;
                        } else {
                            Log.e(TAG, "ZAOperate open FpModule ===>  power off");
                            // On this failure the opened connection stays in usbConnection;
                            // closeModule and onDestroy are the places that close it.
                            this.device.powerOff();
                            return -1;
                        }
                    }
                }
            }
        }
    }

    @Override
    protected final void closeModule() {
        // The close and power-off run under the lock; the USB connection is closed afterwards
        // outside it.
        synchronized(FpOperate.class) {
            if(this.device != null) {
                this.device.ZAZCloseDeviceEx();
                this.device.powerOff();
            }
        }

        if(this.usbConnection != null) {
            this.usbConnection.close();
        }

        Log.d(TAG, "ZAOperate close FpModule success");
    }

    @Override
    protected final Bitmap getImage() {
        if (isRun) {
            return null;
        } else {
            isRun = true;
            long startTime = 0L;
            Bitmap bitmap = null;

            // Each pass holds the lock for the whole get, upload, BMP write and decode sequence,
            // and there is no sleep between passes, so a non-zero status simply retries at once.
            while (isRun && isOpen && this.device != null) {
                startTime = System.currentTimeMillis();
                synchronized (FpOperate.class) {
                    int status = this.device.ZAZGetImage(this.address);
                    if (status == 0) {
                        int[] nImageLen = new int[]{0, 0};
                        byte[] imgData = new byte[WIDTH * HEIGHT];
                        this.device.ZAZUpImage(this.address, imgData, nImageLen);
                        this.device.ZAZImgData2BMP(imgData, this.bmpPath);
                        bitmap = BitmapFactory.decodeFile(this.bmpPath, null);
                        if (bitmap != null && !bitmap.isRecycled()) {
                            bitmap = BitmapUtils.getTransparentBitmap_ex(bitmap);
                            // BLACK keeps the transparent bitmap, RED recolours it, and any other
                            // value falls through with the bitmap unchanged.
                            switch(mFingerColor) {
                                case Finger.BLACK:   //白指
                                    break;
                                case Finger.RED:   //红指 utils处理
                                    bitmap = BitmapUtils.bitmapToRed(bitmap);
                                    break;
                            }
                        }

                        long estimatedTime = System.currentTimeMillis();
                        Log.d(TAG, "ZAOperate getImage spend time ===>  " + (estimatedTime - startTime) + "ms");
                        // Clearing isRun after the first successful get ends the loop even when
                        // decoding gave null, so a null Bitmap can come back from a good read.
                        isRun = false;
                    } else {
                        Log.e(TAG, "ZAOperate getImage failure");
                    }
                }
            }

            isRun = false;
            Log.d(TAG, "ZAOperate getImage success");
            if (bitmap != null) {
                bitmap = BitmapUtils.rotateBitmap(bitmap, 180);
            }

            return bitmap;
        }
    }

    @Override
    protected final boolean stopGetImage() {
        Log.d(TAG, "ZAOperate stopGetImage Success");
        return true;
    }

    @Override
    protected final byte[] getFeature() {
        if (isRun) {
            return null;
        } else {
            isRun = true;
            int status = -1;
            // ZAZUpChar writes the template into this 512-byte buffer and its length into nLen,
            // but the full buffer is returned.
            byte[] gFeature = new byte[512];
            int[] nLen = new int[1];
            byte bufferId = 1;
            long startTime = System.currentTimeMillis();

            // The outer loop runs at most once: after the inner loop it either breaks to the null
            // return or returns gFeature.
            while(true) {
                while(isRun && isOpen) {
                    if (this.device == null) {
                        return null;
                    }

                    synchronized (FpOperate.class) {
                        status = this.device.ZAZGetImage(this.address);
                    }

                    if (status == 0) {
                        synchronized (FpOperate.class) {
                            // Module buffer 1 is also where getFingerTemplate and compareFeature
                            // download their first template, so a capture replaces whatever was
                            // loaded there.
                            status = this.device.ZAZGenChar(this.address, bufferId);
                        }
                        Log.d(TAG, "nRet = " + status);
                        if (status == 0) {
                            synchronized (FpOperate.class) {
                                this.device.ZAZUpChar(this.address, bufferId, gFeature, nLen);
                            }
                            isRun = false;
                            break;
                        }
                    }

                    try {
                        Thread.sleep(100L);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }

                // status is non-zero when the inner loop was stopped rather than broken out of, or
                // never ran (isOpen false at entry), and then null is returned.
                if (status != 0) {
                    break;
                }

                long estimatedTime = System.currentTimeMillis();

                Log.d(TAG, "ZAOperate getFeature spend time ===>  " + (estimatedTime - startTime) + "ms");
                isRun = false;
                return gFeature;
            }

            isRun = false;
            return null;
        }
    }

    @Override
    protected final byte[] getFeatureByImage(String path) {
        return null;
    }

    @Override
    protected final byte[] getFeatureByBase64(String base64Image) {
        return null;
    }

    @Override
    protected final byte[] getFeatureByBitmap(Bitmap bitmap) {
        return null;
    }

    @Override
    protected final byte[] getFeatureByBytes(byte[] bitmapByte) {
        return null;
    }

    @Override
    protected final FingerTemp getFingerTemplate(byte[] temp1, byte[] temp2, byte[] temp3) {
        FingerTemp fingerTemp = new FingerTemp();
        int[] nLen = new int[1];
        byte[] finalTemp = new byte[512];
        synchronized(FpOperate.class) {
            if(this.device != null) {
                // temp1 goes to buffer 1 and temp2 to buffer 2, then ZAZRegModule merges them.
                // Each later step runs only after a 0 result, so ret ends as the first non-zero
                // code or the result of the upload from buffer 3.
                this.device.ZAZDownChar(this.address, 1, temp1, temp1.length);
                this.device.ZAZDownChar(this.address, 2, temp2, temp2.length);
                fingerTemp.ret = this.device.ZAZRegModule(this.address);
                Log.d(TAG, "ret = " + fingerTemp.ret);
                if(fingerTemp.ret == 0) {
                    fingerTemp.ret = this.device.ZAZStoreChar(this.address, 3, 1);
                    if(fingerTemp.ret == 0) {
                        fingerTemp.ret = this.device.ZAZUpChar(this.address, 3, finalTemp, nLen);
                    }
                }
            }
        }

        // id is always 1. If the upload from buffer 3 did not run, nLen[0] stays 0 and fpTemplate
        // is the untouched 512-byte buffer.
        fingerTemp.id = 1;
        fingerTemp.fpTemplate = finalTemp;
        fingerTemp.length = nLen[0];
        return fingerTemp;
    }

    @Override
    protected final int compareFeature(byte[] regTemp, byte[] verTemp) {
        // With no device, iScore[0] stays 0 and the method returns 0.
        int[] iScore = new int[1];
        synchronized(FpOperate.class) {
            if(this.device != null) {
                this.device.ZAZDownChar(this.address, 1, regTemp, regTemp.length);
                this.device.ZAZDownChar(this.address, 2, verTemp, verTemp.length);
                this.device.ZAZMatch(this.address, iScore);
                Log.d(TAG, "iScore 0 = " + iScore[0]);
            }
        }
        // Scores above 60 are compressed into the 61..100 range
        if (iScore[0] <= 60) {
            return iScore[0];
        } else {
            // Every 5 raw points past 61 add one: 61 gives 61, 100 gives 68 (60 + 1 + 39/5), 256
            // gives 100, and 261 gives 101, which the cap below turns into 100.
            iScore [0] = 60 + (1 + (iScore[0] - 61) / 5);
            return 100 < iScore[0]? 100: iScore[0];
        }
    }

    @Override
    protected final void setQualityThreshold(int threshold) {
    }

    @Override
    protected final fingerBean _getFingerInfo() {
        if (this.isRun) {
            return null;
        } else {
            this.isRun = true;
            long startTime = 0L;
            byte[] gFeature = new byte[512];
            int[] nLen = new int[1];
            byte bufferId = 1;
            byte[] bitmapByte = new byte[WIDTH * HEIGHT];
            Bitmap bitmap = null;

            while(this.isRun && this.isOpen && this.device != null) {
                startTime = System.currentTimeMillis();
                synchronized(FpOperate.class) {
                    int status = this.device.ZAZGetImage(this.address);
                    if (status == 0) {
                        int[] nImageLen = new int[]{0, 0};
                        this.device.ZAZUpImage(this.address, bitmapByte, nImageLen);
                        this.device.ZAZImgData2BMP(bitmapByte, this.bmpPath);
                        // A BMP is written for every good image, but the loop ends only when
                        // ZAZGenChar also returns 0; a failed template build leaves isRun true and
                        // polls again.
                        status = this.device.ZAZGenChar(this.address, bufferId);
                        if (status == 0) {
                            this.device.ZAZUpChar(this.address, bufferId, gFeature, nLen);
                            bitmap = BitmapFactory.decodeFile(this.bmpPath, null);
                            if (bitmap != null && !bitmap.isRecycled()) {
                                bitmap = BitmapUtils.getTransparentBitmap_ex(bitmap);
                                switch(mFingerColor) {
                                    case Finger.BLACK:   //白指
                                        break;
                                    case Finger.RED:   //红指 utils处理
                                        bitmap = BitmapUtils.bitmapToRed(bitmap);
                                        break;
                                }
                            }

                            long estimatedTime = System.currentTimeMillis();
                            Log.d(TAG, "ZAOperate getFingerInfo spend time ===>  " + (estimatedTime - startTime) + "ms");
                            this.isRun = false;
                        }
                    } else {
                        Log.e(TAG, "ZAOperate getFingerInfo failure");
                    }
                }
            }

            this.isRun = false;
            Log.d(TAG, "ZAOperate getFingerInfo success");
            if (bitmap != null) {
                bitmap = BitmapUtils.rotateBitmap(bitmap, 180);
            }

            // The bean is built on every exit, including a stop with no capture, so the feature
            // and raw arrays are then the freshly allocated buffers and the bitmap is null.
            fingerBean fpBean = new fingerBean();
            fpBean.setFpFeature(gFeature);
            fpBean.setFpBitmap(bitmap);
            fpBean.setRaw(bitmapByte);
            return fpBean;
        }
    }

    @Override
    protected final fingerBean getFingerObj(int objID) {
        return null;
    }

    @Override
    public final void onDestroy() {
        super.onDestroy();
        // Once the device is null, the capture loops that test device end at their next check, and
        // openModule returns -1.
        this.device = null;
        if(this.usbConnection != null) {
            this.usbConnection.close();
        }

        this.usbDevice = null;
        this.usbManager = null;
    }
}
