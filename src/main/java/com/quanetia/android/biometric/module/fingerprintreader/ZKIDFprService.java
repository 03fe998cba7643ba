package com.quanetia.android.biometric.module.fingerprintreader;

import com.quanetia.zkfinger.IDFprService;

public class ZKIDFprService {
    /**
     * Does no native work and always returns 1, as does free().
     */
    public static int init() {
        return 1;
    }

    public static int free() {
        return 1;
    }

    /**
     * The first call here loads IDFprService and its native libraries.
     */
    public static int imageMatch(byte[] cutImage, byte[] wsq, float[] quality) {
        return IDFprService.FP_ImageMatch(cutImage, wsq, quality);
    }

    public static int gtQualityScore(byte[] dataImage, byte[] regbuffer) {
        return IDFprService.FP_GetQualityScore(dataImage, regbuffer);
    }

    public static int getVersion(byte[] version) {
        return IDFprService.FP_GetVersion(version);
    }
}
