/*
 * Exposes the face engine as static calls that return integer error codes and write results into
 * caller-supplied arrays. init applies the license, builds one shared FaceEngine and one face
 * database context, and hands out a handle; the detection and face-context calls then run against
 * that single engine under mLock, whatever handle they are given. Parameters live in JVM system
 * properties named prefix.handle.code, and error text goes into sLastErrorMsg for getLastError to
 * read once. terminate frees the database, clears the handle's parameters and releases the engine.
 */
package com.quanetia.android.biometric;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Rect;
import android.text.TextUtils;
import android.util.Base64;

import java.io.File;
import java.nio.ByteBuffer;
import java.util.HashMap;
import java.util.concurrent.locks.ReentrantLock;

/**
 * Real time face recognition service definition.
 * <p>
 * You can use the service to identify or verify faces from camera preview which
 * got frame by frame.
 */
public class ZKLiveFaceService {

    /**
     * Enum parameters name
     */
    public static final int
    /** 最小的人脸像素，小于该值不检测 */
    ZKLIVEFACE_PARAMETER_SET_MIN_EYE_DIST = 1005,
    /** 设置获取的最大人脸数 */
    ZKLIVEFACE_PARAMETER_SET_MAXFACES = 1008,
    /** 人脸检测或验证阀值 */
    ZKLIVEFACE_PARAMETER_SET_THRESHOLD_IFCAE_VERIFY = 1009,
    /** 设置liveface license文件名 */
    ZKLIVEFACE_PARAMETER_GLOBAL_LICENSE_FILENAME = 1011,
    /** 设置liveface license文件内容 */
    ZKLIVEFACE_PARAMETER_GLOBAL_LICENSE_DATA = 1012,
    ZKLIVEFACE_PARAMETER_SET_DETECT_OPTION = 2001,
    /** 设置检测精度 */
    ZKLIVEFACE_PARAMETER_SET_DETECT_ACCURACY= 2002 ,
    /** 设置检测距离(默认1) */
    ZKLIVEFACE_PARAMETER_SET_DETECT_DISTANCE_TYPE= 2003 ;


    /**
     * Enum Return codes
     */
    public static final int
    /** 成功 */
    ERR_OK = 0,
    /** 缓冲区太小 */
    ERR_OVER_MEMORY = 1,
    /** 参数错误 */
    ERR_PARAM_GENERIC = 2,
    /** 申请内存失败 */
    ERR_MALLOC_FAIL = 3,
    /** 句柄不合法 */
    ERR_INVALID_HANDLE = 4,
    /** 无效的参数（不存在的参数编号） */
    ERR_INVALID_PARAMCODE = 5,
    /** 双眼距离过小 */
    ERR_EYEDISTANCE = 6,
    /** 人脸索引不存在 */
    ERR_FACEINDEX = 7,
    /** 验证分数过低 */
    ERR_VERFY_SCORE_LOW = 8,
    /** 超过最大图象模版长度 */
    ERR_OVER_MAX_TEMPALATE_LEN = 9,
    /** 暂不支持或者内部错误 */
    ERR_UNSUPPORT = 10,
    /** 暂未定义错误 */
    ERR_OTHER = 11,
    /** FaceID不合法 */
    ERR_INVALID_FACEID = 12,
    /** 识别失败 */
    ERR_IDENTIFY_FAIL = 13,
    /** 输入的图片格式有误 */
    ERR_PARAM_COLOR_SPACE_TYPE = 15,
    /** 超过数据库最大容量 */
    ERR_OVER_FACEIDCAPACITY = 16,
    /** 超出最大缩略图长度 */
    ERR_OVER_MAX_THUMBNAIL_LEN = 17,
    /** 非法的裁剪参数 */
    ERR_INVALID_CROP = 18,
    /** 人脸模版非法 */
    ERR_TEMPLATE_LEN = 26,
    /** 数据库缓冲区已满 */
    ERR_DBBUFFER_FULL = 27,
    /** 其他内部错误 */
    ERR_OTHER_GENERIC = 28,
    /** 加入数据库失败 */
    ERR_INVALID_DBADDFACEID = 29,
    /** 内存有效长度与初始化长度不一致 */
    ERR_INVALID_MEMORY = 30,
    /** 超过最大人脸个数 */
    ERR_OVER_MAX_FACEID = 31;

    /**
     * Saves license key to the specific file path
     * <p>
     * Note: the device must be granted the permission of
     * android.Manifest.permission.WRITE_EXTERNAL_STORAGE
     */
    private static boolean applyLicense() {
        // Obtains license file path
        String licensePath = ZKLiveFaceConfig.LICENSE_FILE_PATH;

        // Creates config directory
        File configDir = new File(ZKLiveFaceConfig.CONFIG_DIR);
        // The license is written into this directory below, so it is created first when missing.
        if (!configDir.exists()) {
            configDir.mkdirs();
        }

        // If the configured license filename is already the target path, return
        String filename = System.getProperty(ZKLiveFaceConfig.PARAM_PREFIX + 0 + "." + ZKLIVEFACE_PARAMETER_GLOBAL_LICENSE_FILENAME);
        // equalsIgnoreCase on an unset property is false, so with no filename this falls through;
        // a filename that already names the target needs no copy.
        if (licensePath.equalsIgnoreCase(filename)) {
            return true;
        }

        // Decodes license data
        byte[] licenseData = null;
        // A filename pointing elsewhere is decoded by ZKLiveFaceUtil and its contents are copied,
        // so the license ends up at LICENSE_FILE_PATH.
        if (filename != null) {
            // If the filename is set, get License data from the file
            licenseData = ZKLiveFaceUtil.decodeLicenseData(filename);
        } else {
            // If LICENSE_DATA is set, get License data directly
            String base64 = System.getProperty(ZKLiveFaceConfig.PARAM_PREFIX + 0 + "." + ZKLIVEFACE_PARAMETER_GLOBAL_LICENSE_DATA);
            // With neither a filename nor license data set, nothing is written and the call still
            // succeeds.
            if (!TextUtils.isEmpty(base64)) {
                licenseData = Base64.decode(base64, Base64.DEFAULT);
            }
            else
                return true;
        }
        // A null result from decoding makes init fail with the message Invalid license key.
        if (licenseData == null) {
            return false;
        }

        // Writes license to the specific path
        ZKLiveFaceUtil.writeLicenseFile(licensePath, licenseData);
        return true;
    }

    /**
     * Error text by handle; the writers here all use 0L, terminate removes the given handle's
     * entry, and getLastError removes an entry once it has been copied out.
     */
    private static HashMap<Long, String> sLastErrorMsg = new HashMap<>();
    /**
     * Gets the error message
     */
    public static int getLastError(long dwHandle, byte[] errorText, int[] errorTextLen) {
        // -1 is outside the error codes above and means no message is pending for this handle.
        if (sLastErrorMsg.get(dwHandle) == null) {
            return -1;
        }
        byte[] msg = ZKLiveFaceUtil.toBytes(sLastErrorMsg.get(dwHandle));

        final int capacity = msg.length;
        // A buffer shorter than the message gives ERR_OVER_MEMORY and keeps the message, so the
        // call can be repeated with a larger array.
        if (!ZKLiveFaceUtil.checkCapacity(errorText, capacity)) {
            return ERR_OVER_MEMORY;
        }
        if (!ZKLiveFaceUtil.checkCapacity(errorTextLen, 1)) {
            return ERR_OVER_MEMORY;
        }
        // Copies the bytes without a terminator; the count goes to errorTextLen[0].
        System.arraycopy(msg, 0, errorText, 0, capacity);
        errorTextLen[0] = capacity;
        // Removing it makes each message readable once; a second call returns -1.
        sLastErrorMsg.remove(dwHandle);
        return ERR_OK;
    }

    /**
     * Gets the hardware id
     */
    public static int getHardwareId(byte[] id, int[] idLen) {

        // Gets hardware mac address
        String macAddr = ZKLiveFaceUtil.getInterfaceAddress("eth0");
        // eth0 is tried first, and wlan0 only when it gives no address.
        if (TextUtils.isEmpty(macAddr)) {
            macAddr = ZKLiveFaceUtil.getInterfaceAddress("wlan0");
        }
        if (TextUtils.isEmpty(macAddr)) {
            // Stored under 0L, the key getLastError reads when called with handle 0.
            sLastErrorMsg.put(0L, "Failed to get the hardware id");
            return ERR_OTHER;
        }

        byte[] bytes = ZKLiveFaceUtil.toBytes(macAddr);
        int capacity = bytes.length;
        if (!ZKLiveFaceUtil.checkCapacity(id, capacity)) {
            return ERR_OVER_MEMORY;
        }
        if (!ZKLiveFaceUtil.checkCapacity(idLen, 1)) {
            return ERR_OVER_MEMORY;
        }
        // The address text is returned as bytes with its length, the same way version returns its
        // string.
        System.arraycopy(bytes, 0, id, 0, capacity);
        idLen[0] = capacity;

        // Used as a success code
        return ERR_OK;
    }

    /**
     * Get version of real time face recognition service
     *
     * @return Error code
     */
    public static int version(byte[] version, int[] verLen) {
        // Same pattern as getHardwareId: check both output arrays, then copy the bytes and report
        // their count.
        byte[] bytes = ZKLiveFaceUtil.toBytes(ZKLiveFaceConfig.VERSION);
        int capacity = bytes.length;
        if (!ZKLiveFaceUtil.checkCapacity(version, capacity)) {
            return ERR_OVER_MEMORY;
        }
        if (!ZKLiveFaceUtil.checkCapacity(verLen, 1)) {
            return ERR_OVER_MEMORY;
        }
        System.arraycopy(bytes, 0, version, 0, capacity);
        verLen[0] = capacity;
        return ERR_OK;
    }

    /**
     * Serializes all engine calls. The lock is reentrant, so init may call terminate while holding
     * it. It is released only by a call that acquired it: an interrupted wait holds nothing.
     */
    private static ReentrantLock mLock = new ReentrantLock();
    /**
     * 设置识别可信度
     */
    private static int setRecognitionConfidence(long dwEngAriFaceParams, int recognitionConfidence) {
        boolean locked = false;
        try {
            // An interrupted wait skips the body and still returns ERR_OK, with the confidence
            // left as it was.
            mLock.lockInterruptibly();
            locked = true;
            // Only the presence of the engine is checked; the handle argument does not select
            // anything.
            if (sLiveFace == null) {
                return ERR_INVALID_HANDLE;
            }
            sLiveFace.setConfidence(recognitionConfidence);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }finally {
            if (locked) mLock.unlock();
        }
        return ERR_OK;
    }

    /**
     * 从文件中获取图像数据
     */
    public static int loadImage(String filepath, byte[] imgData,
                                int[] width, int[] height, int[] imgSize) {
        // A missing file and an undecodable file both give ERR_OTHER, with text for getLastError
        // under 0L.
        File imageFile = new File(filepath);
        if (!imageFile.exists()) {
            sLastErrorMsg.put(0L, "No image file found");
            return ERR_OTHER;
        }
        Bitmap bmp = BitmapFactory.decodeFile(filepath);
        if (bmp == null) {
            sLastErrorMsg.put(0L, "The image couldn't be decoded");
            return ERR_OTHER;
        }

        try {
            // getByteCount is row bytes times height, so a 640x480 image decoded as ARGB_8888
            // needs 640 * 480 * 4 = 1,228,800 bytes.
            int byteCount = bmp.getByteCount();

            // A null imgData is a size query: only imgSize[0] is written, so callers can allocate
            // imgData and call again.
            if (imgData == null) {
                if (!ZKLiveFaceUtil.checkCapacity(imgSize, 1)) {
                    return ERR_OVER_MEMORY;
                }

                imgSize[0] = byteCount;
                return ERR_OK;
            }
            else {
                if (!ZKLiveFaceUtil.checkCapacity(imgData, byteCount)) {
                    return ERR_OVER_MEMORY;
                }

                if (!ZKLiveFaceUtil.checkCapacity(width, 1)) {
                    return ERR_OVER_MEMORY;
                }
                if (!ZKLiveFaceUtil.checkCapacity(height, 1)) {
                    return ERR_OVER_MEMORY;
                }
                // copyPixelsToBuffer writes the pixels in the bitmap's own config into a heap
                // buffer of exactly byteCount bytes, whose backing array is then copied out.
                ByteBuffer imgBuf = ByteBuffer.allocate(byteCount);
                bmp.copyPixelsToBuffer(imgBuf);
                System.arraycopy(imgBuf.array(), 0, imgData, 0, byteCount);
                width[0] = bmp.getWidth();
                height[0] = bmp.getHeight();
                imgSize[0] = byteCount;
                return ERR_OK;
            }
        }
        finally {
            // recycle runs on every return path, including the early capacity failures, so the
            // decoded pixels are freed once the bytes are copied.
            bmp.recycle();
        }
    }

    /**
     * One engine serves every handle; it is null before init and after terminate, which the other
     * calls report as ERR_INVALID_HANDLE.
     */
    private static FaceEngine sLiveFace;
    /**
     * 0 means no face database; init sets it once and keeps it until terminate frees it.
     */
    private static long sDBContext = 0;
    /**
     * Order matters: output array check, license, application context, engine init, handle, then
     * the database, and a failure in the engine or database step tears the engine down again.
     */
    public static int init(long[] dwEngAriFaceParams) {
        boolean locked = false;
        try {
            mLock.lockInterruptibly();
            locked = true;
            if (!ZKLiveFaceUtil.checkCapacity(dwEngAriFaceParams, 1)) {
                return ERR_OVER_MEMORY;
            }
            if (!applyLicense()) {
                sLastErrorMsg.put(0L, "Invalid license key");
                return ERR_OTHER;
            }
            Context ctx = ZKLiveFaceUtil.getAppContext();
            if (ctx == null) {
                sLastErrorMsg.put(0L, "Failed to get application context");
                return ERR_OTHER;
            }
            // An engine left from an earlier init is reused; its init builds a new FaceAlgorithm.
            if (sLiveFace == null) {
                sLiveFace = new LiveFaceEngine();
            }

            int retVal = sLiveFace.init(ctx);
            if (retVal != 0) {
                // terminate takes the lock held here again, which the reentrant lock allows.
                terminate(Long.MIN_VALUE);
                sLastErrorMsg.put(0L, "Failed to initialize the algorithm(" + retVal + ")");
                return ERR_OTHER;
            }
            long dwParams = ZKLiveFaceUtil.createHandle();
            // The handle reaches the caller before the database step, so it is set even when that
            // step fails.
            dwEngAriFaceParams[0] = dwParams;

            //创建DB 若已经存在 则不创建了
            if(sDBContext != 0){
                // A database from an earlier init is kept and shared by the new handle.
                return ERR_OK;
            }
            long[] handle = new long[1];
            // dbInit gets the new handle and returns the database context through handle[0].
            retVal = ZKLiveFaceDBHelper.dbInit(dwParams, handle);
            if (retVal == 0) {
                sDBContext = handle[0];
                return ERR_OK;
            }
            // A database failure also releases the engine, so the caller has to run init again.
            terminate(dwParams);
            sLastErrorMsg.put(0L, "Failed to create the face db(" + retVal + ")");
            return ERR_OTHER;
        } catch (InterruptedException e) {
            e.printStackTrace();
        }finally {
            if (locked) mLock.unlock();
        }
        // Reached only after an interrupted wait, and reported as ERR_OK.
        return ERR_OK;
    }

    public static int setParameter(long dwEngAriFaceParams, int nParamCode,
                                   byte[] paramValue, int cbParamValue) {
        // paramValue must hold at least one byte and cbParamValue must be positive; a cbParamValue
        // past the array end makes the String constructor below throw.
        if(!ZKLiveFaceUtil.checkCapacity(paramValue, 1) || cbParamValue <= 0) {
            return ERR_PARAM_GENERIC;
        }

        // For handle 5 and code 1008 the key is ZKLiveFace.5.1008; LiveFaceEngine.init and
        // applyLicense read the keys of handle 0.
        String name = ZKLiveFaceConfig.PARAM_PREFIX + dwEngAriFaceParams + "." + nParamCode;

        // Converts specific property values to strings
        String value = null;
        switch (nParamCode) {
            case ZKLIVEFACE_PARAMETER_SET_MIN_EYE_DIST:
            case ZKLIVEFACE_PARAMETER_SET_MAXFACES:
            case ZKLIVEFACE_PARAMETER_GLOBAL_LICENSE_FILENAME:
            case ZKLIVEFACE_PARAMETER_SET_DETECT_OPTION:
            case ZKLIVEFACE_PARAMETER_SET_DETECT_ACCURACY:
            case ZKLIVEFACE_PARAMETER_SET_DETECT_DISTANCE_TYPE:
                // The first cbParamValue bytes are decoded with the platform default charset, so
                // the bytes of the text 12 are stored as 12.
                value = new String(paramValue, 0, cbParamValue);
                break;
            case ZKLIVEFACE_PARAMETER_SET_THRESHOLD_IFCAE_VERIFY:
                // The threshold is applied to the engine at once, and stored once applied so that
                // dbIdentify can restore it. Text that is not an integer throws
                // NumberFormatException out of this method.
                value = new String(paramValue, 0, cbParamValue);
                // With no engine, setRecognitionConfidence returns ERR_INVALID_HANDLE and the
                // property is left unchanged.
                int applied = setRecognitionConfidence(dwEngAriFaceParams, Integer.valueOf(value));
                if (applied != ERR_OK) {
                    return applied;
                }
                break;
            case ZKLIVEFACE_PARAMETER_GLOBAL_LICENSE_DATA:
                try {
                    // The whole paramValue array is Base64-encoded, and getParameter decodes it
                    // back to bytes.
                    value = Base64.encodeToString(paramValue, Base64.DEFAULT);
                } catch (OutOfMemoryError e) {
                    // 内存不足时不设置该参数
                }
                break;
        }
        // Unknown codes, and license data that ran out of memory while encoding, leave value null
        // and end in ERR_INVALID_PARAMCODE.
        if (!TextUtils.isEmpty(value)) {
            System.setProperty(name, value);
            return ERR_OK;
        }
        return ERR_INVALID_PARAMCODE;
    }

    public static int getParameter(long dwEngAriFaceParams, int nParamCode, byte[] data, int[] pcbDataLen) {
        // Reads the same key that setParameter writes; unlike setParameter, an unknown code is
        // rejected before any lookup.
        String name = ZKLiveFaceConfig.PARAM_PREFIX + dwEngAriFaceParams + "." + nParamCode;
        byte[] value = null;
        // getParameter
        switch (nParamCode) {
            case ZKLIVEFACE_PARAMETER_SET_MIN_EYE_DIST:
            case ZKLIVEFACE_PARAMETER_SET_MAXFACES:
            case ZKLIVEFACE_PARAMETER_SET_THRESHOLD_IFCAE_VERIFY:
            case ZKLIVEFACE_PARAMETER_GLOBAL_LICENSE_FILENAME:
            case ZKLIVEFACE_PARAMETER_SET_DETECT_OPTION:
            case ZKLIVEFACE_PARAMETER_SET_DETECT_ACCURACY:
            case ZKLIVEFACE_PARAMETER_SET_DETECT_DISTANCE_TYPE:
                value = ZKLiveFaceUtil.toBytes(System.getProperty(name));
                break;
            case ZKLIVEFACE_PARAMETER_GLOBAL_LICENSE_DATA:
                String licenseData = System.getProperty(name);
                if (licenseData != null) {
                    // License data is kept as Base64 text, so it is decoded back to the bytes
                    // first given.
                    value = Base64.decode(licenseData, Base64.DEFAULT);
                }
                break;
            default:
                return ERR_INVALID_PARAMCODE;
        }

        // A parameter with no stored value, for example after terminate cleared it, gives
        // ERR_PARAM_GENERIC.
        if(value == null) {
            return ERR_PARAM_GENERIC;
        }

        // The length of data decides; pcbDataLen[0] is not read as a limit, only written with the
        // length.
        if(!ZKLiveFaceUtil.checkCapacity(data, value.length)) {
            return ERR_PARAM_GENERIC;
        }

        if(!ZKLiveFaceUtil.checkCapacity(pcbDataLen, 1)) {
            return ERR_PARAM_GENERIC;
        }

        System.arraycopy(value, 0, data, 0, value.length);
        pcbDataLen[0] = value.length;
        return ERR_OK;
    }

    public static int bayerToBGR24(byte[] bayerDemosaic, int width, int height, byte[] pBGR24) {
        //ERR_UNSUPPORT 不实现
        return ERR_UNSUPPORT;
    }

    public static int loadImageFromMemoryExt(byte[] self, int fileLen, byte[] psRGBBuffer, int[] nWidth, int[] nHeight, int[] nSizeBuffer) {
        return ERR_UNSUPPORT;
    }

    public static int detectFacesExt(long dwEngAriFaceParams, byte[] imgData, int width, int height, int[] nFaces, int nOption) {
        //ERR_UNSUPPORT 不实现
        return ERR_UNSUPPORT;
    }

    /**
     * imgData is BGR; the engine turns it into a Bitmap before detecting, and the handle is not
     * used.
     */
    public static int detectFaces(long dwEngAriFaceParams, byte[] imgData, int width, int height, int[] nFaces) {
        boolean locked = false;
        try {
            mLock.lockInterruptibly();
            locked = true;
            if (sLiveFace == null) {
                return ERR_INVALID_HANDLE;
            }
            if (!ZKLiveFaceUtil.checkCapacity(nFaces, 1)) {
                return ERR_PARAM_GENERIC;
            }

            // nFaces[0] gets this frame's face count, 0 when the engine found none.
            nFaces[0] = sLiveFace.detectFaces(imgData, width, height);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }finally {
            if (locked) mLock.unlock();
        }
        return ERR_OK;
    }

    public static int detectFacesFromNV21(long dwEngAriFaceParams, byte[] imgNV21, int width, int height, int[] nFaces) {
        boolean locked = false;
        try {
            mLock.lockInterruptibly();
            locked = true;
            if (sLiveFace == null) {
                return ERR_INVALID_HANDLE;
            }
            if (!ZKLiveFaceUtil.checkCapacity(nFaces, 1)) {
                return ERR_PARAM_GENERIC;
            }

            // Same as detectFaces, but the NV21 camera frame goes to the engine unconverted.
            nFaces[0] = sLiveFace.detectFacesFromNV21(imgNV21, width, height);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }finally {
            if (locked) mLock.unlock();
        }
        return ERR_OK;
    }

    public static int detectFacesFromBitmap(long dwEngAriFaceParams, Bitmap bitmap, int[] nFaces) {
        boolean locked = false;
        try {
            mLock.lockInterruptibly();
            locked = true;
            if (sLiveFace == null) {
                return ERR_INVALID_HANDLE;
            }
            if (!ZKLiveFaceUtil.checkCapacity(nFaces, 1)) {
                return ERR_PARAM_GENERIC;
            }

            // The Bitmap is passed straight to the engine.
            nFaces[0] = sLiveFace.detectFacesFromBitmap(bitmap);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }finally {
            if (locked) mLock.unlock();
        }
        return ERR_OK;
    }

    /**
     * Takes mLock, so a running engine call finishes first; init calls it while already holding
     * the lock. The database is freed before the engine is released.
     */
    public static int terminate(long dwEngAriFaceParams) {
        // lock rather than lockInterruptibly, so teardown waits out an interrupt instead of being
        // skipped.
        mLock.lock();
        try {
            // A second terminate returns here before the database step, so the database is freed
            // only while an engine exists.
            if (sLiveFace == null) {
                return ERR_INVALID_HANDLE;
            }
            //销毁数据库
            if(sDBContext != 0){
                ZKLiveFaceDBHelper.dbFree(sDBContext);
                sDBContext = 0;
            }

            // The license filename and data keys are not cleared here, so they outlive terminate
            // and apply to the next init.
            System.clearProperty(ZKLiveFaceConfig.PARAM_PREFIX + dwEngAriFaceParams + "." + ZKLIVEFACE_PARAMETER_SET_MIN_EYE_DIST);
            System.clearProperty(ZKLiveFaceConfig.PARAM_PREFIX + dwEngAriFaceParams + "." + ZKLIVEFACE_PARAMETER_SET_MAXFACES);
            System.clearProperty(ZKLiveFaceConfig.PARAM_PREFIX + dwEngAriFaceParams + "." + ZKLIVEFACE_PARAMETER_SET_THRESHOLD_IFCAE_VERIFY);
            System.clearProperty(ZKLiveFaceConfig.PARAM_PREFIX + dwEngAriFaceParams + "." + ZKLIVEFACE_PARAMETER_SET_DETECT_OPTION);
            System.clearProperty(ZKLiveFaceConfig.PARAM_PREFIX + dwEngAriFaceParams + "." + ZKLIVEFACE_PARAMETER_SET_DETECT_ACCURACY);
            System.clearProperty(ZKLiveFaceConfig.PARAM_PREFIX + dwEngAriFaceParams + "." + ZKLIVEFACE_PARAMETER_SET_DETECT_DISTANCE_TYPE);
            // Also drops any pending error text for this handle; messages stored under 0L stay
            // unless the handle is 0.
            sLastErrorMsg.remove(dwEngAriFaceParams);

            if(sLiveFace != null) {
                sLiveFace.release();
                sLiveFace = null;
            }

            return ERR_OK;

        } finally {
            mLock.unlock();
        }
    }

    /**
     * nFaceIndex is a position in the latest detection result; an index the engine rejects gives
     * ERR_FACEINDEX.
     */
    public static int getFaceContext(long dwEngAriFaceParams, int nFaceIndex, long[] dwFaceID) {
        boolean locked = false;
        try {
            mLock.lockInterruptibly();
            locked = true;
            if (sLiveFace == null) {
                return ERR_INVALID_HANDLE;
            }
            if (!ZKLiveFaceUtil.checkCapacity(dwFaceID, 1)) {
                return ERR_PARAM_GENERIC;
            }
            try {
                // The id comes from the clock, moved past ids still held, and stays valid until
                // closeFaceContext or eviction by later contexts.
                dwFaceID[0] = sLiveFace.createFaceContext(nFaceIndex);
            } catch (IllegalArgumentException e) {
                return ERR_FACEINDEX;
            }
        } catch (InterruptedException e) {
            e.printStackTrace();
        }finally {
            if (locked) mLock.unlock();
        }
        return ERR_OK;
    }

    /**
     * Only dwFaceID selects the face; nFaceIndex is not read.
     */
    public static int getFaceRect(long dwFaceID, int[] faceRect, int nFaceIndex) {
        boolean locked = false;
        try {
            mLock.lockInterruptibly();
            locked = true;
            if (sLiveFace == null) {
                return ERR_INVALID_HANDLE;
            }
            // faceRect needs eight ints: four corner points as x, y pairs.
            if (!ZKLiveFaceUtil.checkCapacity(faceRect, 8)) {
                return ERR_OVER_MEMORY;
            }
            try {
                Rect rect = sLiveFace.getFaceRect(dwFaceID);
                // A null rect, from a missing or malformed engine rectangle, gives ERR_OTHER.
                if (rect == null) {
                    return ERR_OTHER;
                }

                // Corners run clockwise from top-left: a rect of 10, 20, 111, 140 fills 10, 20,
                // 111, 20, 111, 140, 10, 140.
                faceRect[0] = rect.left;
                faceRect[1] = rect.top;
                faceRect[2] = rect.right;
                faceRect[3] = rect.top;
                faceRect[4] = rect.right;
                faceRect[5] = rect.bottom;
                faceRect[6] = rect.left;
                faceRect[7] = rect.bottom;
            } catch (IllegalArgumentException e) {
                return ERR_INVALID_FACEID;
            }
        } catch (InterruptedException e) {
            e.printStackTrace();
        }finally {
            if (locked) mLock.unlock();
        }
        return ERR_OK;
    }

    public static int getFaceICaoFeature(long dwFaceID, int nFeatureIndex, int[] nParamValue) {
        boolean locked = false;
        try {
            mLock.lockInterruptibly();
            locked = true;
            if (sLiveFace == null) {
                return ERR_INVALID_HANDLE;
            }
            if (!ZKLiveFaceUtil.checkCapacity(nParamValue, 1)) {
                return ERR_OVER_MEMORY;
            }

            try {
                // nFeatureIndex 0, 1, 2 and 4 read mask, quality, expression and liveness; other
                // values, and faces no longer in the latest detection, give 0.
                nParamValue[0] = sLiveFace.getFaceAttribute(dwFaceID, nFeatureIndex);
            } catch (IllegalArgumentException e) {
                return ERR_INVALID_FACEID;
            }
        } catch (InterruptedException e) {
            e.printStackTrace();
        }finally {
            if (locked) mLock.unlock();
        }
        return ERR_OK;
    }

    public static int closeFaceContext(long dwFaceID) {
        boolean locked = false;
        try {
            mLock.lockInterruptibly();
            locked = true;
            if (sLiveFace == null) {
                return ERR_INVALID_HANDLE;
            }
            try {
                // After this the id is unknown, so later calls with it give ERR_INVALID_FACEID.
                sLiveFace.closeFaceContext(dwFaceID);
            } catch (IllegalArgumentException e) {
                return ERR_INVALID_FACEID;
            }
        } catch (InterruptedException e) {
            e.printStackTrace();
        }finally {
            if (locked) mLock.unlock();
        }
        return ERR_OK;
    }

    public static int extractTemplate(long dwFaceID, byte[] yMTemp, int[] pnTempLen, int[] pnTempSize) {
        boolean locked = false;
        try {
            mLock.lockInterruptibly();
            locked = true;
            if (sLiveFace == null) {
                return ERR_INVALID_HANDLE;
            }
            // pnTempLen is checked first and yMTemp only once the template size is known;
            // pnTempSize is not written.
            if (!ZKLiveFaceUtil.checkCapacity(pnTempLen, 1)) {
                return ERR_OVER_MEMORY;
            }

            try {
                byte[] template = sLiveFace.getFaceTemplate(dwFaceID);
                if (template != null) {
                    // A short yMTemp gives ERR_OVER_MAX_TEMPALATE_LEN and is left untouched.
                    if (!ZKLiveFaceUtil.checkCapacity(yMTemp, template.length)) {
                        return ERR_OVER_MAX_TEMPALATE_LEN;
                    }
                    System.arraycopy(template, 0, yMTemp, 0, template.length);
                    pnTempLen[0] = template.length;
                    return ERR_OK;
                }
                else {
                    // A null template, as for a face that a later detection replaced, gives
                    // ERR_OTHER.
                    return ERR_OTHER;
                }
            } catch (IllegalArgumentException e) {
                return ERR_INVALID_FACEID;
            }
        } catch (InterruptedException e) {
            e.printStackTrace();
        }finally {
            if (locked) mLock.unlock();
        }
        // Reached only after an interrupted wait; unlike most calls here, that case returns
        // ERR_OTHER.
        return ERR_OTHER;
    }

    public static int verify(long dwEngAriFaceParams, byte[] yMSrcTemp, byte[] yMDstTemp, int[] nScores) {
        boolean locked = false;
        try {
            mLock.lockInterruptibly();
            locked = true;
            if (sLiveFace == null) {
                return ERR_INVALID_HANDLE;
            }
            if (!ZKLiveFaceUtil.checkCapacity(nScores, 1)) {
                return ERR_OVER_MEMORY;
            }

            // The two templates are unpacked to float vectors and compared by the engine; the
            // score is written as returned.
            nScores[0] = sLiveFace.verify(yMSrcTemp, yMDstTemp);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }finally {
            if (locked) mLock.unlock();
        }
        return ERR_OK;
    }

    public static int getCropImageData(long dwFaceID, int[] nCropImageWidth, int[] nCropImageHeight, int[] nCropImageSize,
                                       byte[] yMCropImageData) {
        //ERR_UNSUPPORT 不实现
        return ERR_UNSUPPORT;
    }

    public static int getFaceFeature(long dwFaceID, int nFeatureIndex, int[] feaureData, int[] nFeatureSize, int[] nFeatureCount) {
        //ERR_UNSUPPORT 不实现
        return ERR_UNSUPPORT;
    }
    /*--------------------------------DB---------------------------------------*/
    public static int setThumbnailParameter(long dwFlagCount, int nThumbnailFlag, int nThumbnailMaxCount, float fShrinkFactor, float fOutParamValue) {
        //ERR_UNSUPPORT 不实现
        return ERR_UNSUPPORT;
    }

    //数据库
    public static int dbAdd(long dwEngAriFaceParams, String sUserID, byte[] psFaceTemplates) {
        // Each database call needs the context from init; before init or after terminate it is 0,
        // and the call returns ERR_OTHER with text under 0L.
        if (sDBContext == 0) {
            sLastErrorMsg.put(0L, "not face db");
            return ERR_OTHER;
        }
        // The helper's return code is passed back unchanged.
        return ZKLiveFaceDBHelper.dbAdd(sDBContext, sUserID, psFaceTemplates);
    }
    public static int dbDel(long dwEngAriFaceParams, String sUserID) {
        if (sDBContext == 0) {
            sLastErrorMsg.put(0L, "not face db");
            return ERR_OTHER;
        }
        return ZKLiveFaceDBHelper.dbDel(sDBContext, sUserID);
    }

    public static int dbClear(long dwEngAriFaceParams) {
        if (sDBContext == 0) {
            sLastErrorMsg.put(0L, "not face db");
            return ERR_OTHER;
        }
        return ZKLiveFaceDBHelper.dbClear(sDBContext);
    }

    public static int dbCount(long dwEngAriFaceParams, int[] nFaceCount) {
        if (sDBContext == 0) {
            sLastErrorMsg.put(0L, "not face db");
            return ERR_OTHER;
        }
        return ZKLiveFaceDBHelper.dbCount(sDBContext, nFaceCount);
    }

    /**
     * Swaps the stored verify threshold for nThreshold during the search and puts the old one back
     * afterwards.
     */
    public static int dbIdentify(long dwEngAriFaceParams, byte[] psFacetmpl, byte[] sMatchedUserID, int[] nScore, int[] sMatchedUserIDLen, int nThreshold, int nTop) {
        if (sDBContext == 0) {
            sLastErrorMsg.put(0L, "not face db");
            return ERR_OTHER;
        }
        // oldThreshold stays null when the parameter was never set, and then nThreshold remains in
        // place after the search.
        String oldThreshold = null;
        int[] oldThresholdLen = new int[1];
        // 32 bytes hold any int as text, which needs at most 11 characters, as in -2147483648.
        byte[] oldThreshold_bytes = new byte[32];
        oldThresholdLen[0] = 32;
        if(getParameter(dwEngAriFaceParams, ZKLIVEFACE_PARAMETER_SET_THRESHOLD_IFCAE_VERIFY, oldThreshold_bytes, oldThresholdLen) == ERR_OK){
            oldThreshold = new String(oldThreshold_bytes, 0, oldThresholdLen[0]);
        }
        byte[] newThreshold = String.valueOf(nThreshold).getBytes();
        // With no engine this gives ERR_INVALID_HANDLE and the property keeps its old value; the
        // search below runs either way.
        setParameter(dwEngAriFaceParams, ZKLIVEFACE_PARAMETER_SET_THRESHOLD_IFCAE_VERIFY, newThreshold, newThreshold.length);
        // nThreshold is also passed to the helper directly, alongside nTop.
        int ret = ZKLiveFaceDBHelper.dbIdentify(sDBContext, psFacetmpl, sMatchedUserID, nScore, sMatchedUserIDLen, nThreshold, nTop);
        if(oldThreshold != null){
            byte[] oldThresholdResum = oldThreshold.getBytes();
            // Restoring goes through setParameter, so the old value is applied to the engine as
            // well as stored.
            setParameter(dwEngAriFaceParams, ZKLIVEFACE_PARAMETER_SET_THRESHOLD_IFCAE_VERIFY, oldThresholdResum, oldThresholdResum.length);
        }

        // Returns the helper's code, not the result of the threshold changes.
        return ret;
    }

    /**
     * Every call from here to the end returns ERR_UNSUPPORT without reading its arguments.
     */
    public static int dbVerifyByID(long dwEngAriFaceParams, String sUserID, byte[] psFacetmpl, int[] nScore) {
        //ERR_UNSUPPORT 不实现
        return ERR_UNSUPPORT;
    }

    public static int dbInitExt(long data, long[] lphandle){
        //ERR_UNSUPPORT 不实现
        return ERR_UNSUPPORT;
    }

    public static int dbAddExt(long handle, String faceId, byte[] psFaceTemplates) {
        //ERR_UNSUPPORT 不实现
        return ERR_UNSUPPORT;
    }

    public static int dbDelExt(long handle, String faceId) {
        //ERR_UNSUPPORT 不实现
        return ERR_UNSUPPORT;
    }

    public static int dbCountExt(long handle, int[] count) {
        //ERR_UNSUPPORT 不实现
        return ERR_UNSUPPORT;
    }

    public static int dbIdentifyExt(long handle, byte[] buffer,
                                    byte[] faceId, int[] score,
                                    int[] faceIdLen,
                                    int threshold, int top) {
        //ERR_UNSUPPORT 不实现
        return ERR_UNSUPPORT;
    }

    public static int dbVerifyByIDExt(long handle, String faceId, byte[] vertemplate, int[] result) {
        //ERR_UNSUPPORT 不实现
        return ERR_UNSUPPORT;
    }

    public static int dbFreeExt(long handle) {
        //ERR_UNSUPPORT 不实现
        return ERR_UNSUPPORT;
    }
}
