/*
 * Stand-in for the CID4K reader SDK's algorithm (cn.com.pelnofen.fp), which no registry serves:
 * templates derived from images (standin.FingerReaders), scores 0-100 in arg1, and an enrolment
 * table in memory; 0 is success.
 */
package cn.com.pelnofen.fp;

import android.content.Context;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import cn.com.pelnofen.util.Result;
import standin.FingerReaders;

public class Bione {
    public static final int NOT_INITIALISED = -3001;
    public static final int BAD_IMAGE = -3002;
    private static final Map<Integer, byte[]> ENROLLED = new ConcurrentHashMap<>();
    private static boolean initialised;

    public static int initialize(Context context, String dbPath) {
        initialised = true;
        return 0;
    }

    public static int exit() {
        initialised = false;
        return 0;
    }

    public static int getFingerprintQuality(FingerprintImage image) {
        return image == null ? 0 : FingerReaders.quality(image.raw);
    }

    public static Result extractFeature(FingerprintImage image) {
        if (!initialised) {
            return new Result(NOT_INITIALISED, null);
        }
        return image == null ? new Result(BAD_IMAGE, null) : new Result(0, FingerReaders.template(image.raw));
    }

    /** The template in the ID-card fingerprint layout: the finger's code and the template. */
    public static Result extractFeatureToIDCard(FingerprintImage image, int fingerCode, int quality) {
        return extractFeature(image);
    }

    public static Result verify(byte[] template1, byte[] template2) {
        return new Result(0, FingerReaders.score(template1, template2), 0, null);
    }

    public static Result verifyGaIdcardFeature(byte[] template1, byte[] template2) {
        return new Result(0, FingerReaders.score(template1, template2), 0, null);
    }

    public static Result makeTemplate(byte[] f1, byte[] f2, byte[] f3) {
        if (f1 == null || f2 == null || f3 == null) {
            return new Result(BAD_IMAGE, null);
        }
        byte[] merged = new byte[f1.length];
        for (int i = 0; i < merged.length; i++) {
            merged[i] = (byte) (((f1[i] & 0xFF) + (f2[i] & 0xFF) + (f3[i] & 0xFF)) / 3);
        }
        return new Result(0, merged);
    }

    public static int getFreeID() {
        int id = 1;
        while (ENROLLED.containsKey(id)) {
            id++;
        }
        return id;
    }

    public static int enroll(int id, byte[] template) {
        if (template == null) {
            return BAD_IMAGE;
        }
        ENROLLED.put(id, template.clone());
        return 0;
    }

    public static int enrollIDCard(int id, byte[] feature) {
        return enroll(id, feature);
    }
}
