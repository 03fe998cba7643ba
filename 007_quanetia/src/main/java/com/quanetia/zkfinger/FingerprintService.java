/*
 * Declares static JNI bindings to native fingerprint libraries, with no Java logic of its own.
 * Each call returns a native int code or nothing, and further outputs come back through
 * caller-allocated arrays. Class initialization runs the library loads, so both libraries must be
 * resolvable before any method is used.
 */
package com.quanetia.zkfinger;

public class FingerprintService {
    static {
        // Each name maps to a platform library file. A missing file throws UnsatisfiedLinkError,
        // which fails class initialization.
        System.loadLibrary("IDFpr");
        System.loadLibrary("zkfinger10");
    }
    /**
     * 初始化ZK10算法服务 并返回错误码
     */
    public static native int init(int[] result);
    /**
     * 注销ZK10算法服务
     */
    public static native int close();
    /**
     * 比对模板
     */
    public static native int verify(byte[] template1, byte[] template2);
    /**
     * 比对模板
     */
    public static native int verifyId(byte[] template1, String id);
    /**
     * 参数设置
     */
    public static native int setParameter(int nParamType, int value);
    /**
     * 获取模板
     */
    public static native int extract(byte[] imgbuf, int width, int height, byte[] template, int[] size);
    /**
     * 指纹识别
     */
    public static native int identify(byte[] lpTemplate, byte[] lpTemplate_db,int templates_num, int cbRegTemp);

    public static native int merge(byte[] lpTemplate1, byte[] lpTemplate2,byte[] lpTemplate3, byte[] lpTemplate);

    public static native int save(byte[] lpTemplate, String id);

    public static native int get(byte[] lpTemplate, String id);

    public static native int del(String id);

    public static native int clear();

    public static native int count();

    public static native int version(byte[] version);

    /**
     * Hands a CBInterface object to native code, which can call CheckSensor with an int.
     */
    public static native void SetCallBack(CBInterface cb);
    public static native void ResetCallBack(CBInterface cb);

    public interface CBInterface {
        int CheckSensor(int MatModel);
    }

    /**
     * With an int return, the float score can only travel back through the caller's array.
     */
    public static native int FP_ImageMatch(byte[] template1, byte[] template2, float[] score);
    public static native int FP_GetVersion(byte[] version);
}
