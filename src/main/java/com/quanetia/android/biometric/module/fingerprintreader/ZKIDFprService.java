/*
 * Static facade over IDFprService: init and free just return 1, and the rest forward their
 * arguments unchanged to native code.
 */
package com.quanetia.android.biometric.module.fingerprintreader;

import com.quanetia.zkfinger.IDFprService;

public class ZKIDFprService {
    public static int init() {
        // With no native call here, the native libraries stay unloaded until imageMatch,
        // gtQualityScore or getVersion first touches IDFprService.
        return 1;
    }

    public static int free() {
        return 1;
    }

    public static int imageMatch(byte[] image, byte[] feature, float[] score) {
        return IDFprService.FP_ImageMatch(image, feature, score);
    }

    public static int gtQualityScore(byte[] image, byte[] score) {
        return IDFprService.FP_GetQualityScore(image, score);
    }

    public static int getVersion(byte[] version) {
        return IDFprService.FP_GetVersion(version);
    }
}
