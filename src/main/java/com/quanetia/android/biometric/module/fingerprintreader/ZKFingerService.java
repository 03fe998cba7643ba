/*
 * Wraps the native FingerprintService calls behind static methods. Each method except version
 * first checks ZKFingerConfig's capture-only flag and returns -1 (or an empty string for the
 * machine code) when the flag is set; otherwise it passes the arguments and the native return code
 * straight through. init and free manage shared static state: init runs the native init once,
 * caches the template limit it reports and marks the module initialized, and free closes the
 * native side and resets both fields. getFPLimitCount reads that cached limit, so it stays -1
 * until an init succeeds.
 */
package com.quanetia.android.biometric.module.fingerprintreader;

import com.quanetia.zkfinger.FingerprintService;
import com.quanetia.zkfinger.ZKFingerConfig;

public class ZKFingerService {
    /**
     * 指纹授权类型，getLicenseType() 的返回值
     */
    public final static int LIC_TYPE_HARDWARE = 0;
    public final static int LIC_TYPE_HARDWARE2 = 1;
    public final static int LIC_TYPE_SENSOR = 2;
    public final static int LIC_TYPE_LIMIT = 3;

    /**
     * Set only by a successful init and cleared by free. It stops a second native init and lets
     * free skip close when nothing is open.
     */
    private static boolean bInitialized = false;
    /**
     * -1 while not initialized; otherwise holds the count reported by the native init.
     */
    private static int fingerLimitCount = -1;

    /**
     * Unlike the other wrappers, this skips the capture-only check, and the native return value is
     * dropped.
     */
    public static void version(byte[] buffer) {
        FingerprintService.version(buffer);
    }

    public static int init() {
        // The capture-only check comes first, so init returns -1 even if the module is already
        // initialized; free likewise returns -1 without closing.
        if (ZKFingerConfig.isOnlyCapture())
            return -1;
        if (bInitialized)
            return 0;

        // One-element array used as an out parameter that the native init fills with the limit.
        int[] count = new int[1];
        int ret = FingerprintService.init(count);
        // On a nonzero return the state is left untouched, so a later init call tries the native
        // init again.
        if (ret == 0) {
            fingerLimitCount = count[0];

            bInitialized = true;
        }

        return ret;
    }

    public static int free() {
        if (ZKFingerConfig.isOnlyCapture())
            return -1;

        if (bInitialized) {
            int ret = FingerprintService.close();

            // Both fields are reset whatever close returns, so a failed close still counts as
            // freed.
            bInitialized = false;
            fingerLimitCount = -1;

            return ret;
        }

        // A second free, or free without init, returns 0 without any native call.
        return 0;
    }

    public static int verify(byte[] template, byte[] template1) {
        if (ZKFingerConfig.isOnlyCapture())
            return -1;

        return FingerprintService.verify(template, template1);
    }

    public static int verifyId(byte[] template, String idx) {
        if (ZKFingerConfig.isOnlyCapture())
            return -1;

        return FingerprintService.verifyId(template, idx);
    }

    public static int identify(byte[] template, byte[] fpDBs, int threshold, int fpDBsCount) {
        if (ZKFingerConfig.isOnlyCapture())
            return -1;

        return FingerprintService.identify(template, fpDBs, threshold, fpDBsCount);
    }

    public static int merge(byte[] temp1, byte[] temp2, byte[] temp3, byte[] regTemp) {
        if (ZKFingerConfig.isOnlyCapture())
            return -1;

        return FingerprintService.merge(temp1, temp2, temp3, regTemp);
    }

    public static int save(byte[] regtemp, String idx) {
        if (ZKFingerConfig.isOnlyCapture())
            return -1;

        return FingerprintService.save(regtemp, idx);
    }

    public static int get(byte[] template, String idx) {
        if (ZKFingerConfig.isOnlyCapture())
            return -1;

        return FingerprintService.get(template, idx);
    }

    public static int del(String id) {
        if (ZKFingerConfig.isOnlyCapture())
            return -1;

        return FingerprintService.del(id);
    }

    public static int clear() {
        if (ZKFingerConfig.isOnlyCapture())
            return -1;

        return FingerprintService.clear();
    }

    public static int count() {
        if (ZKFingerConfig.isOnlyCapture())
            return -1;

        return FingerprintService.count();
    }

    public static int extract(byte[] img, int width, int height, byte[] template, int[] size) {
        if (ZKFingerConfig.isOnlyCapture())
            return -1;

        return FingerprintService.extract(img, width, height, template, size);
    }

    public static int setParameter(int code, int value) {
        if (ZKFingerConfig.isOnlyCapture())
            return -1;

        return FingerprintService.setParameter(code, value);
    }

    public static int getTemplateQuality(byte[] template) {
        if (ZKFingerConfig.isOnlyCapture())
            return -1;

        return FingerprintService.getTemplateQuality(template);
    }

    public static String getMachineCode() {
        if (ZKFingerConfig.isOnlyCapture())
            return "";

        return FingerprintService.getMachineCode();
    }

    /**
     * 获取设备/模块使用的指纹授权类型
     * @return
     *      - LIC_TYPE_* 之一
     *      - -1：仅采集模式
     */
    public static int getLicenseType() {
        if (ZKFingerConfig.isOnlyCapture())
            return -1;

        return FingerprintService.getLicenseType();
    }

    /**
     * 转换指纹特征数据
     * @param temp1
     *      - 输入的指纹特征数据
     * @param temp2
     *      - 转换后的指纹特征数据
     * @return
     *      -1：仅采集模式，否则为底层库的返回值
     */
    public static int convertTemplate(byte[] temp1, byte[] temp2) {
        if (ZKFingerConfig.isOnlyCapture())
            return -1;

        return FingerprintService.convertTemplate(temp1, temp2);
    }

    /**
     * 获取指纹模板数据的长度
     * @param temp
     *      - 输入的指纹模板数据
     * @return
     *      -1：仅采集模式，否则为底层库的返回值
     */
    public static int getTemplateLength(byte[] temp) {
        if (ZKFingerConfig.isOnlyCapture())
            return -1;

        return FingerprintService.getTemplateLength(temp);
    }

    /**
     * 获取该设备/模块支持的最大指纹模板数量
     * @return
     * -1:表示该设备/模块并没有调用过init()方法做初始化，或处于仅采集模式
     */
    public static int getFPLimitCount() {
        if (ZKFingerConfig.isOnlyCapture())
            return -1;

        // Returns the value cached by init instead of asking the native library.
        return fingerLimitCount;
    }
}
