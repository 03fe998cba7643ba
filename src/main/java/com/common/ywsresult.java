/*
 * Shared constants: status codes returned by the permission and face-file steps, the broadcast
 * action for face state, the camera frame size, match thresholds, list modes and product identity
 * strings.
 */
package com.common;

public class ywsresult {
    /**
     * Generic success is 0 and failure is -1, so they never collide with the positive
     * step-specific codes below.
     */
    public static final int YWS_RESULT_OK = 0x000;
    public static final int YWS_RESULT_FAILED = -1;

    public static final int YWS_GETPERMISSIONS_OK = 0x001;
    public static final int YWS_GETPERMISSIONS_FAILED = 0x002;
    public static final int YWS_FACEBINFILE_FAILED = 0x003;
    public static final int YWS_FACEKEY_OK = 0x004;
    public static final int YWS_FACEKEY_FAILED = 0xf5;
    public static final int YWS_LIVINGFACEKEY_OK = 0x006;
    public static final int YWS_LIVINGFACEKEY_FAILED = 0x007;

    public static final int YWS_FACEFILE_OK = 0x008;
    public static final int YWS_FACEFILE_FAILED = 0x009;
    public static final int YWS_HWLIVINGFACE_OK = 0x00a;
    public static final int YWS_HWLIVINGFACE_FAILED = 0x00b;

    public static final String PROCFACE_BROADCAST = "com.yws.facestate";

    /**
     * Camera frame size in pixels; an NV21 frame of this size holds 640*480*3/2 = 460800 bytes.
     */
    public static final int YWS_CAMERA_WIDTH= 640;
    public static final int YWS_CAMERA_HEIGHT = 480;

    /**
     * The stricter the mode, the higher the threshold.
     */
    public static final int YWS_FACECORE_STRICT = 78;   // 严格模式
    public static final int YWS_FACECORE_NORMAL = 75;   // 普通模式
    public static final int YWS_FACECORE_EASY   = 70;   // 简易模式

    public static final int YWS_WHITELIST = 1;          // 白名单模式
    public static final int YWS_BLACKLIST = 2;          // 黑名单模式

    public static final String YWS_PASSWORD = "PASSWORD_PLACEHOLDER";
    public static final String YWS_VERSION = "1.0.0";
    public static final String YWS_NAME = "人证一体机";
    public static final String YWS_PRODUCTID = "1";
    public static final String[] YWS_ONLYONE = {"02:00:00:00:00:01", "02:00:00:00:00:02" ,"02:00:00:00:00:03"};
    public static final String YWS_ID = "sampleid";

}
