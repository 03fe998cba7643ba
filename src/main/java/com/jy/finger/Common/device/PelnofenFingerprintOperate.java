/*
 * Drives a fingerprint scanner through FingerprintScanner and does quality scoring, feature
 * extraction, enrollment and matching through the static Bione library. openModule must succeed
 * first: it opens the scanner and initializes Bione with a database file in the app's files
 * directory, and closeModule undoes both. Each capture method follows the same order: prepare,
 * then repeated capture until a frame reaches qualityThreshold or the loop is stopped, then
 * finish, with every scanner call made under the FpOperate.class lock. The last captured image and
 * its quality are kept in fields, so _getFingerInfo can build its bitmap and raw data from the
 * image that getFeature just accepted.
 */
package com.jy.finger.Common.device;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.util.Log;

import cn.com.pelnofen.fp.Bione;
import cn.com.pelnofen.fp.FingerprintImage;
import cn.com.pelnofen.fp.FingerprintScanner;
import cn.com.pelnofen.util.Result;

import com.bean.FingerTemp;
import com.bean.fingerBean;
import com.jy.finger.Common.Finger;
import com.jy.finger.Common.FpOperate;
import com.jy.finger.Common.tools.BitmapUtils;

import java.io.ByteArrayOutputStream;
import java.io.File;

/**
 * 指纹操作类
 */
public final class PelnofenFingerprintOperate extends FpOperate {
    /**
     * Last image from a capture loop. getImage, getFeature and getFingerObj write it,
     * _getFingerInfo reads it afterwards, and onDestroy clears it.
     */
    private FingerprintImage image = null;
    private FingerprintScanner scanner;
    /**
     * 图像质量阈值，阈值越高越难获取特征
     */
    private int qualityThreshold = 30;
    /**
     * Quality score of the last image Bione scored; _getFingerInfo and getFingerObj report it in
     * the returned bean.
     */
    private int quality;
    /**
     * 是否身份证卡识读模式
     */
    private boolean idCardMode = true;
    /**
     * 指纹数据库文件名称
     */
    private final String dbFileName = "fp.db";

    /**
     * Creates the scanner from the context held by the base class; opening it is left to
     * openModule.
     */
    public PelnofenFingerprintOperate(Context context) {
        super(context);
        if (scanner == null) {
            scanner = new FingerprintScanner(mContext.get());
        }
    }

    @Override
    protected int openModule() {
        // Both the context and the scanner are required, so after onDestroy clears scanner this
        // returns -1 without touching the hardware.
        if (mContext.get() != null && scanner != null) {
            int scannerCode;
            synchronized (FpOperate.class) {
                scannerCode = scanner.open();
            }
            String dbPath = mContext.get().getFilesDir().getAbsolutePath() + File.separator + dbFileName;
            // Bione is initialized even when scanner.open failed, so both codes can be logged
            // together; success needs both to be 0.
            int bioneCode = Bione.initialize(mContext.get(),dbPath);
            if (scannerCode == 0 && bioneCode == 0) {
                Log.d(TAG, "CID4KOperate open FpModule success");
                return 0;
            }
            Log.e(TAG, "CID4KOperate open FpModule failure ===> scannerCode : " + scannerCode + " | bioneCode : " + bioneCode);
            return -1;
        }
        Log.e(TAG, "CID4KOperate open FpModule failure ===> Context is null");
        return -1;
    }

    @Override
    protected void closeModule() {
        int code;
        synchronized (FpOperate.class) {
            // scanner is used without a null check here, so closeModule must run before onDestroy
            // clears the field.
            code = scanner.close();
        }
        if (code != 0) {
            Log.e(TAG, "CID4KOperate close FpModule failed");
        } else {
            Log.d(TAG, "CID4KOperate close FpModule success");
        }
        // Bione is shut down whatever the scanner close returned.
        code = Bione.exit();
        if (code != 0) {
            Log.d(TAG, "CID4KOperate cleanup failed");
        }
    }

    /**
     * 采集指纹图像
     */
    @Override
    protected Bitmap getImage() {
        // isRun blocks overlapping captures: a call made while one is running returns null at
        // once.
        if (isRun || scanner == null) {
            return null;
        }
        isRun = true;
        Bitmap fpBitmap = null;
        long start = System.currentTimeMillis();
        synchronized (FpOperate.class) {
            scanner.prepare();
        }
        Result result = null;
        byte[] bmp;
        // Loops until a frame scores at least qualityThreshold; it also ends when isRun or isOpen
        // is cleared elsewhere or scanner becomes null.
        while (isRun && isOpen && scanner != null) {
            synchronized (FpOperate.class) {
                // Checked again inside the lock because onDestroy clears scanner under the same
                // lock.
                if (scanner == null) {
                    break;
                }
                result = scanner.capture();
            }
            image = (FingerprintImage) result.data;
            // Error -2005 and results without an image are retried rather than scored.
            if (result.error == -2005 || image == null) {
                continue;
            }
            quality = Bione.getFingerprintQuality(image);
            Log.d(TAG, "quality = " + quality);
            if (quality >= qualityThreshold) {
                isRun = false;
                break;
            }
        }
        // finish runs on every exit from the loop, pairing the earlier prepare.
        synchronized (FpOperate.class) {
            if (scanner != null) {
                scanner.finish();
            }
        }
        isRun = false;
        // A stopped loop keeps the last capture result, so a nonzero error from that capture
        // yields null here.
        if (result != null && result.error != 0) {
            Log.e(TAG, "CID4KOperate getImage failure");
            return null;
        }
        // The decoded BMP only confirms that the image converts; the returned bitmap is replaced
        // below by Bione's colored rendering.
        if (isOpen && image != null && (bmp = image.convert2Bmp()) != null && (fpBitmap = BitmapFactory.decodeByteArray(bmp, 0, bmp.length)) != null) {
            Log.e(TAG, "CID4KOperate getImage spend time ===>  " + (System.currentTimeMillis() - start) + "ms");
        } else {
            Log.e(TAG, "CID4KOperate getImage failure");
        }
        if (fpBitmap != null && !fpBitmap.isRecycled()) {
            // Finger.RED gives a red rendering; any other mFingerColor value gives black.
            switch (mFingerColor) {
                case Finger.RED:
                    fpBitmap = image.getColoredFingerprint(Color.RED);
                    break;
                default:
                    fpBitmap = image.getColoredFingerprint(Color.BLACK);
                    break;
            }
        }
        Log.e(TAG, "CID4KOperate getImage success");
        return fpBitmap;
    }

    @Override
    protected boolean stopGetImage() {
        // No capture state changes here; the capture loops stop only through isRun, isOpen or
        // scanner.
        Log.d(TAG, "CID4KOperate stopGetImage Success");
        return true;
    }

    /**
     * 采集指纹特征模板
     *
     * @return 指纹模板数据
     */
    @Override
    protected byte[] getFeature() {
        if (isRun || scanner == null) {
            return null;
        }
        isRun = true;
        synchronized (FpOperate.class) {
            scanner.prepare();
        }
        // Counts low-quality frames: after three are rejected (capRetry goes to 1, 2, 3), the
        // fourth frame passes the check capRetry >= 3 whatever its quality.
        int capRetry = 0;
        Result result = null;
        while (isRun && isOpen && scanner != null) {
            synchronized (FpOperate.class) {
                if (scanner == null) {
                    break;
                }
                result = scanner.capture();
            }
            image = (FingerprintImage) result.data;
            if (image != null) {
                quality = Bione.getFingerprintQuality(image);
                Log.d(TAG, "quality = " + quality + " | capRetry = " + capRetry);
                if (quality >= qualityThreshold || capRetry >= 3) {
                    break;
                }
                capRetry++;
                continue;
            }
            // When there is no image, -2005 means retry; any other result ends the loop, and its
            // nonzero error then prevents extraction below.
            if (result.error == -2005) {
                continue;
            }
            Log.e(TAG, "NO_FINGER");
            break;
        }
        synchronized (FpOperate.class) {
            if (scanner != null) {
                scanner.finish();
            }
        }
        isRun = false;
        // Extraction runs only when the last capture had error 0. idCardMode is set only at its
        // declaration, so extractFeatureToIDCard is the path taken.
        if (result != null && result.error == 0) {
            if (idCardMode) {
                result = Bione.extractFeatureToIDCard(image, 7, 11);
            } else {
                result = Bione.extractFeature(image);
            }
            if (result.error == 0) {
                Log.d(TAG, "CID4KOperate getFeature success");
                return (byte[]) result.data;
            } else {
                Log.e(TAG, "CID4KOperate getFeature failure");
            }
        } else {
            Log.e(TAG, "CID4KOperate getImage failure");
        }
        return null;
    }

    @Override
    protected byte[] getFeatureByImage(String mFilePath) {
        // Reads the image straight from the file and extracts an ID-card feature; no scanner,
        // isRun or image field is involved.
        Result result = Bione.extractFeatureToIDCard(FingerprintImage.fromFile(new File(mFilePath)), 7, 11);
        if (result.error == 0) {
            Log.d(TAG, "CID4KOperate getFeature success");
            return (byte[]) result.data;
        } else {
            Log.e(TAG, "CID4KOperate getFeature failure");
        }
        return null;
    }

    @Override
    protected byte[] getFeatureByBase64(String mFilePath) {
        return null;
    }

    @Override
    protected byte[] getFeatureByBitmap(Bitmap bitmap) {
        byte[] imgBytes;
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        // The bitmap is encoded as PNG at quality 100, and those bytes go to
        // FingerprintImage.fromData with the same format argument that getFeatureByBytes uses.
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, baos);
        imgBytes = baos.toByteArray();
        Result result = Bione.extractFeatureToIDCard(FingerprintImage.fromData(imgBytes, 5), 7, 11);
        if (result.error == 0) {
            Log.d(TAG, "CID4KOperate getFeature success");
            return (byte[]) result.data;
        } else {
            Log.e(TAG, "CID4KOperate getFeature failure");
        }
        return null;
    }

    @Override
    protected byte[] getFeatureByBytes(byte[] imgByte) {
        Result result = Bione.extractFeatureToIDCard(FingerprintImage.fromData(imgByte, 5), 7, 11);
        if (result.error == 0) {
            Log.d(TAG, "CID4KOperate getFeature success");
            return (byte[]) result.data;
        } else {
            Log.e(TAG, "CID4KOperate getFeature failure");
        }
        return null;
    }

    /**
     * 生成指纹模板
     */
    @Override
    protected FingerTemp getFingerTemplate(byte[] finger1, byte[] finger2, byte[] finger3) {

        FingerTemp fpt = new FingerTemp();

        // 获取指纹库空闲id号
        fpt.id = Bione.getFreeID();
        // A negative free id is returned in fpt.id with the other fields left at their defaults
        // and nothing enrolled.
        if (fpt.id < 0) {
            return fpt;
        }

        if (idCardMode) {
            // In ID-card mode only finger1 is enrolled, under the free id just obtained, and ret
            // holds Bione's result.
            fpt.ret = Bione.enrollIDCard(fpt.id, finger1);
        } else {
            //存储指纹特征模板到指纹库
            fpt.ret = Bione.enroll(fpt.id, fpt.fpTemplate);

            Result result = Bione.makeTemplate(finger1, finger2, finger3);
            Log.e(TAG, "error = " + result.error);
            fpt.fpTemplate = (byte[]) result.data;
            if (fpt.fpTemplate != null) {
                fpt.length = fpt.fpTemplate.length;
            }
            fpt.ret = -1;
        }

        Log.e(TAG, "ret = " + fpt.ret);
        return fpt;
    }


    @Override
    protected int compareFeature(byte[] temp, byte[] checkTemp) {
        // Null inputs get distinct codes: -1 for the stored template and -2 for the one being
        // checked.
        if (temp == null) {
            return -1;
        }
        if (checkTemp == null) {
            return -2;
        }
        Result result = null;
        if (idCardMode) {
            result = Bione.verifyGaIdcardFeature(temp, checkTemp);
            Log.e(TAG, "arg1 = " + result.arg1);
            // In ID-card mode the arg1 score from Bione is returned unchanged.
            return result.arg1;
        } else {
            result = Bione.verify(temp, checkTemp);
            Log.e(TAG, "arg1 = " + result.arg1);
            int bestScoreRange = 200;
            // Scores of 200 or more are compressed: 300 becomes 60 + (300 - 200) / 20 = 65 and 200
            // becomes 60, while 199 is returned as 199.
            if (result.arg1 >= bestScoreRange) {
                return 60 + (result.arg1 - bestScoreRange) / 20;
            }
            return result.arg1;
        }
    }

    /**
     * 采集指纹信息
     */
    @Override
    protected fingerBean _getFingerInfo() {
        fingerBean fp = new fingerBean();
        // Runs a full capture and extraction first; the image and quality fields it leaves behind
        // feed the bitmap and raw data below.
        byte[] feature = getFeature();
        if (feature == null) {
            return null;
        }
        byte[] imgByte = null;
        Bitmap fpBitmap = null;
        // If image is null, the bean still carries the feature but gets a null bitmap and null raw
        // data.
        if (image != null && (imgByte = image.convert2Bmp()) != null) {
            fpBitmap = BitmapFactory.decodeByteArray(imgByte, 0, imgByte.length);
            if (fpBitmap != null && !fpBitmap.isRecycled()) {
                switch (mFingerColor) {
                    case Finger.RED:
                        fpBitmap = image.getColoredFingerprint(Color.RED);
                        break;
                    default:
                        fpBitmap = image.getColoredFingerprint(Color.BLACK);
                        break;
                }
            }
        }
        fp.setQuality(quality);
        fp.setFpFeature(feature);
        fp.setFpBitmap(fpBitmap);
        fp.setRaw(image == null ? null : image.raw);
        return fp;
    }

    @Override
    protected fingerBean getFingerObj(int type) {
        if (isRun || scanner == null) {
            return null;
        }
        // Only types 0 and 1 are accepted; type 1 skips building the bitmap and returns the
        // feature, quality and raw data.
        if (type != 0 && type != 1) {
            return null;
        }
        isRun = true;
        Result result = null;
        fingerBean fp = new fingerBean();
        byte[] imgByte = null;
        Bitmap fpBitmap = null;
        byte[] feature = null;
        byte[] imgRaw;
        int capRetry = 0;
        long start = System.currentTimeMillis();
        synchronized (FpOperate.class) {
            scanner.prepare();
        }
        while (isRun && isOpen && scanner != null) {
            // Reset on each pass, so a pass that scores no image leaves quality at 0 and is
            // rejected after the loop.
            quality = 0;
            synchronized (FpOperate.class) {
                if (scanner == null) {
                    break;
                }
                result = scanner.capture();
            }
            image = (FingerprintImage) result.data;
            if (result.error == -2005 || image == null) {
                continue;
            }
            quality = Bione.getFingerprintQuality(image);
            Log.d(TAG, "quality = " + quality + " | capRetry = " + capRetry);
            if (quality >= qualityThreshold || capRetry >= 3) {
                break;
            }
            capRetry++;
        }
        synchronized (FpOperate.class) {
            if (scanner != null) {
                scanner.finish();
            }
        }
        isRun = false;
        // Unlike getFeature, a frame accepted only through the retry limit is rejected here
        // because its quality is below the threshold.
        if (quality < qualityThreshold) {
            Log.e(TAG, "CID4KOperate getFingerObj quality < 50");
            return null;
        }
        if (result != null && result.error == 0) {
            if (type != 1 && (imgByte = image.convert2Bmp()) != null && (fpBitmap = BitmapFactory.decodeByteArray(imgByte, 0, imgByte.length)) != null) {
                // Here the decoded bitmap is passed through BitmapUtils helpers with red or black
                // chosen from mFingerColor, rather than through getColoredFingerprint as in
                // getImage.
                Bitmap _fpBitmap = BitmapUtils.getTransparentBitmap_ex(fpBitmap);
                switch (mFingerColor) {
                    case Finger.RED:
                        fpBitmap = BitmapUtils.replaceBitmapColor1(_fpBitmap, Color.TRANSPARENT, Color.RED);
                        break;
                    default:
                        fpBitmap = BitmapUtils.replaceBitmapColor1(_fpBitmap, Color.TRANSPARENT, Color.BLACK);
                        break;
                }
            }
            if (idCardMode) {
                result = Bione.extractFeatureToIDCard(image, 7, 11);
            } else {
                result = Bione.extractFeature(image);
            }
            if (result.error == 0) {
                long end = System.currentTimeMillis();
                Log.d(TAG, "CID4KOperate getFingerObj spend time ===>  " + (end - start) + "ms");
                feature = (byte[]) result.data;
                fp.setFpBitmap(fpBitmap);
                fp.setFpFeature(feature);
                fp.setQuality(quality);
                imgRaw = image == null ? null : image.raw;
                fp.setRaw(imgRaw);
                return fp;
            } else {
                Log.e(TAG, "CID4KOperate getFingerObj failure");
            }
        } else {
            Log.e(TAG, "CID4KOperate getFingerObj error");
        }
        return null;
    }

    @Override
    protected void setQualityThreshold(int qualityThreshold) {
        // Takes effect at the next quality check in any capture loop.
        this.qualityThreshold = qualityThreshold;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        image = null;
        // Clearing scanner ends any running capture loop at its next check and makes later capture
        // calls return null. It is cleared under the lock that the capture calls hold.
        synchronized (FpOperate.class) {
            scanner = null;
        }
    }
}
