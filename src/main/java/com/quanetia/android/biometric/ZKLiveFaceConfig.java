package com.quanetia.android.biometric;

import android.os.Environment;

/**
 * Real time face recognition service constants define
 */
final class ZKLiveFaceConfig {
    /** Prefix of param */
    public static final String PARAM_PREFIX = "ZKLiveFace.";

    /** per authorized config. */
    public static final String APP_ID = "YOUR_APP_ID";
    /**
     * APP_ID and APP_SECRET are passed to FaceAlgorithm.init. APP_ID also names the license file
     * inside CONFIG_DIR.
     */
    public static final String APP_SECRET = "YOUR_APP_SECRET";

    /**
     * Holds constants only and is never instantiated. The error codes must keep the same values as
     * in ZKLiveFaceService.
     */
    private ZKLiveFaceConfig() {

    }

    /** Config directory for ZKLiveFace */
    public static final String CONFIG_DIR = Environment
            .getExternalStorageDirectory().getAbsolutePath() + "/.config/";

    /** The absolute path to store ZKLiveFace license */
    public static final String LICENSE_FILE_PATH = CONFIG_DIR + APP_ID + "_liveface.lic";

    /**
     * The version of Real time face recognition service
     */
    public static final String VERSION = "ZKLiveFace v5.0_40";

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
    ERR_INVALID_HANDLE = 4;
}
