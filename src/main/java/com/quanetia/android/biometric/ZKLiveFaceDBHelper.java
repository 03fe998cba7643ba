/*
 * Keeps any number of in-memory face databases, each a map from user id to template reached by a
 * numeric context. dbInit hands out contexts from a counter. Every other call looks its map up and
 * returns ERR_INVALID_HANDLE once that map has been freed. Templates arrive as little-endian float
 * bytes and are stored decoded. dbIdentify scores a probe against every entry with score and
 * writes the best ids and scores into caller arrays. Every entry point is synchronized on the
 * class, so the shared map and counter change under one lock.
 */
package com.quanetia.android.biometric;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The in-memory face database of the live-face service: user ids and their face templates (the
 * engine's feature floats as bytes), compared by cosine similarity on a 0-100 scale.
 */
final class ZKLiveFaceDBHelper {
    /**
     * Per-database cap on distinct user ids. Replacing the template of an existing id is still
     * allowed at the cap.
     */
    static final int MAX_FACES = 10000;
    /**
     * Each context gets a LinkedHashMap, which keeps insertion order. Because List.sort is stable,
     * that order decides how hits with equal scores are ranked.
     */
    private static final Map<Long, Map<String, float[]>> sDatabases = new HashMap<>();
    /**
     * Starts at 0 and is incremented before use, so the first context is 1 and 0 never names a
     * database.
     */
    private static long sLastContext = 0;

    private ZKLiveFaceDBHelper() {
    }

    static synchronized int dbInit(long params, long[] handle) {
        if (!ZKLiveFaceUtil.checkCapacity(handle, 1)) {
            return ZKLiveFaceService.ERR_PARAM_GENERIC;
        }
        handle[0] = ++sLastContext;
        sDatabases.put(handle[0], new LinkedHashMap<>());
        return ZKLiveFaceService.ERR_OK;
    }

    static synchronized int dbFree(long context) {
        return sDatabases.remove(context) == null ? ZKLiveFaceService.ERR_INVALID_HANDLE : ZKLiveFaceService.ERR_OK;
    }

    static synchronized int dbAdd(long context, String userId, byte[] template) {
        Map<String, float[]> db = sDatabases.get(context);
        if (db == null) {
            return ZKLiveFaceService.ERR_INVALID_HANDLE;
        }
        if (userId == null || userId.isEmpty()) {
            return ZKLiveFaceService.ERR_INVALID_DBADDFACEID;
        }
        // The length must be a whole number of 4-byte floats, so a 513-byte template is refused.
        if (template == null || template.length == 0 || template.length % 4 != 0) {
            return ZKLiveFaceService.ERR_TEMPLATE_LEN;
        }
        if (!db.containsKey(userId) && db.size() >= MAX_FACES) {
            return ZKLiveFaceService.ERR_OVER_FACEIDCAPACITY;
        }
        // put replaces the template of an existing id, so adding the same id twice leaves one
        // entry.
        db.put(userId, ZKLiveFaceUtil.bytesToFloats(template));
        return ZKLiveFaceService.ERR_OK;
    }

    static synchronized int dbDel(long context, String userId) {
        Map<String, float[]> db = sDatabases.get(context);
        if (db == null) {
            return ZKLiveFaceService.ERR_INVALID_HANDLE;
        }
        // Removing an id that is absent, or null, reports ERR_INVALID_FACEID.
        return db.remove(userId) == null ? ZKLiveFaceService.ERR_INVALID_FACEID : ZKLiveFaceService.ERR_OK;
    }

    static synchronized int dbClear(long context) {
        Map<String, float[]> db = sDatabases.get(context);
        if (db == null) {
            return ZKLiveFaceService.ERR_INVALID_HANDLE;
        }
        db.clear();
        return ZKLiveFaceService.ERR_OK;
    }

    static synchronized int dbCount(long context, int[] count) {
        Map<String, float[]> db = sDatabases.get(context);
        if (db == null) {
            return ZKLiveFaceService.ERR_INVALID_HANDLE;
        }
        if (!ZKLiveFaceUtil.checkCapacity(count, 1)) {
            return ZKLiveFaceService.ERR_OVER_MEMORY;
        }
        count[0] = db.size();
        return ZKLiveFaceService.ERR_OK;
    }

    /**
     * The best matches at or above threshold, best first, at most top of them: their ids joined by
     * tabs in matchedIds (matchedIdsLen[0] its length) and their scores in scores.
     */
    static synchronized int dbIdentify(long context, byte[] template, byte[] matchedIds, int[] scores,
                                       int[] matchedIdsLen, int threshold, int top) {
        Map<String, float[]> db = sDatabases.get(context);
        if (db == null) {
            return ZKLiveFaceService.ERR_INVALID_HANDLE;
        }
        if (template == null || template.length == 0 || template.length % 4 != 0 || top <= 0) {
            return ZKLiveFaceService.ERR_PARAM_GENERIC;
        }
        float[] probe = ZKLiveFaceUtil.bytesToFloats(template);
        List<Map.Entry<String, Integer>> hits = new ArrayList<>();
        for (Map.Entry<String, float[]> entry : db.entrySet()) {
            // A stored template of a different length scores 0, so it becomes a hit only when
            // threshold is 0 or below.
            int score = score(probe, entry.getValue());
            if (score >= threshold) {
                hits.add(Map.entry(entry.getKey(), score));
            }
        }
        if (hits.isEmpty()) {
            return ZKLiveFaceService.ERR_IDENTIFY_FAIL;
        }
        // Highest score first.
        hits.sort((a, b) -> b.getValue() - a.getValue());
        // With top 3 and 5 hits, only the 3 best are written.
        int n = Math.min(top, hits.size());
        StringBuilder ids = new StringBuilder();
        for (int i = 0; i < n; i++) {
            // With hit a at 92 and hit b at 81, matchedIds gets the UTF-8 bytes of a, a tab and b,
            // matchedIdsLen[0] is 3, and scores starts with 92, 81.
            ids.append(i == 0 ? "" : "\t").append(hits.get(i).getKey());
        }
        byte[] idBytes = ids.toString().getBytes(StandardCharsets.UTF_8);
        // All capacities are checked before anything is written, so on ERR_OVER_MEMORY the
        // caller's arrays are untouched.
        if (!ZKLiveFaceUtil.checkCapacity(matchedIds, idBytes.length) || !ZKLiveFaceUtil.checkCapacity(scores, n)
                || !ZKLiveFaceUtil.checkCapacity(matchedIdsLen, 1)) {
            return ZKLiveFaceService.ERR_OVER_MEMORY;
        }
        // No terminator is written, so matchedIdsLen is the only end marker.
        System.arraycopy(idBytes, 0, matchedIds, 0, idBytes.length);
        matchedIdsLen[0] = idBytes.length;
        for (int i = 0; i < n; i++) {
            scores[i] = hits.get(i).getValue();
        }
        return ZKLiveFaceService.ERR_OK;
    }

    /** Cosine similarity on a 0-100 scale; 0 for templates of different lengths. */
    static int score(float[] a, float[] b) {
        if (a.length != b.length) {
            return 0;
        }
        double dot = 0;
        double na = 0;
        double nb = 0;
        for (int i = 0; i < a.length; i++) {
            dot += a[i] * b[i];
            na += a[i] * a[i];
            nb += b[i] * b[i];
        }
        return na == 0 || nb == 0 ? 0 : (int) Math.round(Math.max(0, dot / Math.sqrt(na * nb)) * 100);
    }
}
