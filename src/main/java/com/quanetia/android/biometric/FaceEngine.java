/*
 * Declares what the service needs from a face engine: setup, detection from BGR, NV21 or Bitmap
 * input, per-face contexts addressed by long ids for rect, attribute and template reads, template
 * comparison, and release.
 */
package com.quanetia.android.biometric;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Rect;

/**
 * Interface for real time face recognition engine
 */
interface FaceEngine {
    int init(Context context);

    void setConfidence(int fValue);
    int detectFaces(byte[] bgrData, int width, int height);
    int detectFacesFromNV21(byte[] nv21FrameData, int width, int height);
    int detectFacesFromBitmap(Bitmap bitmap);
    long createFaceContext(int faceIndex);
    Rect getFaceRect(long faceID);
    int getFaceAttribute(long faceID, int nAttributeIndex);
    byte[] getFaceTemplate(long dwFaceID);
    void closeFaceContext(long faceId);
    int verify(byte[] t1, byte[] t2);
    void release();
}
