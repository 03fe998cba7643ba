/*
 * Adapts a FaceAlgorithm to FaceEngine. A detection that finds faces replaces faceList, and
 * createFaceContext pins one of those faces under a long id in faceById, with faceIds keeping the
 * ids in creation order for eviction. Rect reads use the pinned face alone, but attribute and
 * template reads find the face's position in the current faceList and pass that index to the
 * engine, so they give 0 or null once a later detection has replaced it. init must run before any
 * other call, and release drops the engine until init runs again.
 */
package com.quanetia.android.biometric;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Rect;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import mobile.zkliveface.FaceAlgorithm;
import mobile.zkliveface.YMFace;

/**
 * Actual operation of entity class
 */
final class LiveFaceEngine implements FaceEngine {

    private FaceAlgorithm engine;

    private int mode = 0;
    private int flags = 0;
    /**
     * Holds the pinned faces by id; the eviction in createFaceContext keeps it at 127 entries at
     * most.
     */
    private HashMap<Long, YMFace> faceById = new HashMap<Long, YMFace>(128);
    private ArrayList<Long> faceIds = new ArrayList<Long>();
    /**
     * The latest non-empty detection result; an empty or null detection leaves it as it was.
     */
    private ArrayList<YMFace> faceList = new ArrayList<YMFace>();

    @Override
    public int init(Context context) {
        int detectDistanceType = 1;
        try {
            // Reads the distance type stored under handle 0's parameter key; when the property is
            // unset, Integer.valueOf gets null and throws NumberFormatException, so the default 1
            // stays.
            detectDistanceType = Integer.valueOf(System.getProperty(ZKLiveFaceConfig.PARAM_PREFIX + 0 + "." + ZKLiveFaceService.ZKLIVEFACE_PARAMETER_SET_DETECT_DISTANCE_TYPE));
        } catch (NumberFormatException e) {
            // keep the default distance type
        }

        // 创建算法实例
        engine = new FaceAlgorithm();
        engine.setDetectDistanceType(detectDistanceType);
        // 初始化算法
        int ret = engine.init(context, mode, flags, ZKLiveFaceConfig.APP_ID, ZKLiveFaceConfig.APP_SECRET);

        // The default threshold of 75 is set only when the engine init returns 0; a nonzero code
        // goes back to the caller unchanged.
        if (ret == 0) {
            engine.setThreshold(75);
        }
        return ret;
    }

    @Override
    public void setConfidence(int confidence) {
        engine.setThreshold(confidence);
    }

    @Override
    public int detectFaces(byte[] bgrData, int width, int height) {
        Bitmap bitmap = ImageConverter.convertToBitmap(bgrData, width, height);
        return detectFacesFromBitmap(bitmap);
    }

    @Override
    public int detectFacesFromNV21(byte[] nv21FrameData, int width, int height) {
        List<YMFace> list = engine.detectFromNV21(nv21FrameData, width, height);
        if(list == null || list.isEmpty()){
            return 0;
        }
        faceList.clear();
        faceList.addAll(list);
        return faceList.size();
    }

    @Override
    public int detectFacesFromBitmap(Bitmap bitmap) {

        List<YMFace> list = engine.detectFromBitmap(bitmap);
        if(list == null || list.isEmpty()){
            return 0;
        }
        faceList.clear();
        faceList.addAll(list);
        return faceList.size();
    }

    @Override
    public long createFaceContext(int index) {
        if (index >= faceList.size()) {
            throw new IllegalArgumentException("Invalid face index");
        }
        // The id is the current time in milliseconds, moved past any id still held, so faces
        // taken within the same millisecond get ids of their own.
        long faceId = System.currentTimeMillis();
        while (faceById.containsKey(faceId)) {
            faceId++;
        }
        YMFace face = faceList.get(index);

        // Drop the oldest face context once 128 are held
        faceById.put(faceId, face);
        faceIds.add(faceId);
        // Checked after adding, so the count drops back to 127 on each eviction: with 127 ids
        // held, adding one makes 128 and the first id in faceIds is dropped from both collections.
        if(faceIds.size() >= 128){
            long id = faceIds.remove(0);
            faceById.remove(id);
        }
        return faceId;
    }

    @Override
    public Rect getFaceRect(long faceId) {
        // An unknown, closed or evicted id throws IllegalArgumentException, which the service
        // turns into ERR_INVALID_FACEID.
        if (!faceById.containsKey(faceId)) {
            throw new IllegalArgumentException("Invalid face id");
        }
        YMFace face = faceById.get(faceId);
        if(face == null){
            return null;
        }
        float[] rectF = face.getRect();
        if(rectF == null || rectF.length != 4){
            return null;
        }
        // The engine rect is x, y, width, height and the casts truncate, so [10.7, 20.2, 100.5,
        // 120.0] gives left 10, top 20, right 111, bottom 140.
        int left = (int) rectF[0];
        int top = (int) rectF[1];
        int right = (int) (rectF[0] + rectF[2]);
        int bottom = (int) (rectF[1] + rectF[3]);
        return new Rect(left, top, right, bottom);
    }

    @Override
    public int getFaceAttribute(long faceId, int attr) {
        if (!faceById.containsKey(faceId)) {
            throw new IllegalArgumentException("Invalid face id");
        }
        YMFace face = faceById.get(faceId);
        if(face == null){
            return 0;
        }
        int index = faceList.indexOf(face);
        // A face that is no longer in the latest detection list has no attributes to read.
        if (index < 0) {
            return 0;
        }
        // Codes 0, 1, 2 and 4 read mask, quality, expression and liveness for that index; 3 and
        // any other code give 0.
        switch (attr) {
            case 0: {
                return engine.getMask(index);
            }
            case 1: {
                return engine.getQuality(index);
            }
            case 2: {
                return engine.getExpression(index);
            }
            case 4: {
               return engine.getLiveness(index);
            }
        }
        return 0;
    }

    @Override
    public byte[] getFaceTemplate(long faceId) {
        if (!faceById.containsKey(faceId)) {
            throw new IllegalArgumentException("Invalid face id");
        }

        YMFace face = faceById.get(faceId);
        if(face == null){
            return null;
        }
        // Same lookup as getFaceAttribute; a miss returns null, which the service reports as
        // ERR_OTHER.
        int index = faceList.indexOf(face);
        if(index == -1){
            return null;
        }
        // The float feature vector is packed into bytes by ZKLiveFaceUtil; verify unpacks both
        // templates with bytesToFloats before comparing.
        return ZKLiveFaceUtil.floatsToBytes(engine.getFeature(index));
    }

    @Override
    public void closeFaceContext(long faceId) {
        if (!faceById.containsKey(faceId)) {
            throw new IllegalArgumentException("Invalid face id");
        }

        // faceIds.remove gets a boxed Long here, so it removes the id by value rather than by
        // position.
        faceById.remove(faceId);
        faceIds.remove(faceId);
    }

    @Override
    public int verify(byte[] t1, byte[] t2) {
        float[] f1 = ZKLiveFaceUtil.bytesToFloats(t1);
        float[] f2 = ZKLiveFaceUtil.bytesToFloats(t2);
        return engine.compareFeatures(f1, f2);
    }

    @Override
    public void release() {
        faceList.clear();
        faceIds.clear();
        faceById.clear();
        engine.release();
        engine = null;
    }
}
