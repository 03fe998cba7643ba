/*
 * Stand-in for the ZA standard-id reader SDK (com.IDWORLD.LAPI), which no registry serves: the
 * members LAPIFingerprintOperate calls, over the reader stand-in in standin.FingerReaders (USB ids
 * 2109:5710 or 0483:5710). Calls answer 1 (TRUE) on success.
 */
package com.IDWORLD;

import android.content.Context;

import standin.FingerReaders;
import standin.SensorDevice;

public class LAPI {
    private static final int[][] IDS = {{0x2109, 0x5710}, {0x0483, 0x5710}};
    private int[] ids;

    public LAPI(Context context) {
    }

    /** A handle to the attached reader, 0 when there is none. */
    public int OpenDeviceEx() {
        for (int[] candidate : IDS) {
            SensorDevice reader = FingerReaders.reader(candidate[0], candidate[1]);
            if (reader != null) {
                ids = candidate;
                return 1;
            }
        }
        return 0;
    }

    public int CloseDeviceEx(int handle) {
        ids = null;
        return handle != 0 ? 1 : 0;
    }

    public int GetImage(int handle, byte[] image) {
        byte[] raw = handle != 0 && ids != null ? FingerReaders.image(ids[0], ids[1]) : null;
        if (raw == null) {
            java.util.Arrays.fill(image, (byte) 0xFF);
            return 1;
        }
        System.arraycopy(raw, 0, image, 0, Math.min(raw.length, image.length));
        return 1;
    }

    /** The share of the image a finger covers, 0-100, from the image's spread. */
    public int IsPressFinger(int handle, byte[] image) {
        return FingerReaders.quality(image);
    }

    /** 1 with the template written, 0 for an image with no finger. */
    public int CreateTemplate(int handle, byte[] image, byte[] template) {
        if (image == null || image.length < FingerReaders.WIDTH * FingerReaders.HEIGHT || FingerReaders.quality(image) == 0) {
            return 0;
        }
        byte[] t = FingerReaders.template(image);
        System.arraycopy(t, 0, template, 0, Math.min(t.length, template.length));
        return 1;
    }

    public int CompareTemplates(int handle, byte[] template1, byte[] template2) {
        return FingerReaders.score(template1, template2);
    }
}
