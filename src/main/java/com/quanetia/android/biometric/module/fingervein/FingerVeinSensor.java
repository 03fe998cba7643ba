/*
 * Drives a finger vein sensor over a transport device. open connects the transport, opens a native
 * handle, reads image dimensions, registers native callbacks and initialises the vein service.
 * Images are taken through capture, either directly or from background threads started through the
 * thread pool, and those threads read the dimensions and the per-index listener map kept here.
 * deviceLock serialises open, close, startCapture and destroy; capture and stopCapture do not take
 * it. The dimensions stay zero until an open reads them.
 */
package com.quanetia.android.biometric.module.fingervein;

import android.content.Context;

import com.quanetia.android.biometric.ZKFVCap;
import com.quanetia.android.biometric.core.device.BiometricDevice;
import com.quanetia.android.biometric.core.device.TransportType;
import com.quanetia.android.biometric.core.device.usb.ZKUSBHOSTAPIService;
import com.quanetia.android.biometric.core.exception.BiometricTransportException;
import com.quanetia.android.biometric.core.utils.LogHelper;
import com.quanetia.android.biometric.module.fingervein.exception.FingerVeinException;
import com.quanetia.biometric.ZKBioFV;
import com.quanetia.zkfinger.FingerprintService;

import java.util.HashMap;
import java.util.Map;

/**
 This class defines sensor, including methods: open, close, start capture, stop capture, capture, getter/setters and so on.

 */
public class FingerVeinSensor extends BiometricDevice implements FingerVeinInterface {
    /** The SDK releasing version*/
    /*package*/ static final String fvSensorVersion = "20170713\t 2.1.18";

    public static final String KEY_CAPTURE_LISTENER_PREFIX = "key.working.listener.";

    /**
     * Keyed by KEY_CAPTURE_LISTENER_PREFIX plus the index, for example "key.working.listener.0".
     * The getter returns this same map, so capture threads see the registered listeners.
     */
    private Map<String, FingerVeinCaptureListener> fingerVeinCaptureListenerList = new HashMap<String, FingerVeinCaptureListener>();

    public FingerVeinSensor(Context context, TransportType transportType, Map<String, Object> parameterMap) {
        super(context, transportType, parameterMap);
    }


    public Map<String, FingerVeinCaptureListener> getFingerprintCaptureListenerList(){
        return fingerVeinCaptureListenerList;
    }

    protected Object deviceLock = new Object();

    private int fpImgWidth = 0;
    private int fpImgHeight = 0;
    private int veinImgWidth = 0;
    private int veinImgHeight = 0;
    /**
     * Both sizes are zeroed at the start of each capture and set only when captureEx succeeds, so
     * they reflect the latest capture.
     */
    private int mVeinSize = 0;
    private int mFPSize = 0;
    /**
     * Zero means not open; capture throws when it is zero.
     */
    private long mHandle = 0;
    /**
     * Reset to 0 by open and updated only when captureEx fails and the status query that follows
     * succeeds.
     */
    private int mExceptStatus = 0;

    public final static int CAPTURE_MODE_VEIN_AND_IMAGE = 0;
    public final static int CAPTURE_MODE_VEIN_OR_IMAGE =  1;
    /**
     * In AND mode, capture fails when no fingerprint data came back; in OR mode, vein data alone
     * is accepted.
     */
    private int mCaptureMode = CAPTURE_MODE_VEIN_AND_IMAGE;

    public int getFPSize() {
        return mFPSize;
    }

    public int getVeinSize() {
        return mVeinSize;
    }

    /**
     * Any other value leaves the current mode unchanged.
     */
    public void setCaptureMode(int nMode){
        if (nMode == CAPTURE_MODE_VEIN_AND_IMAGE){
            mCaptureMode = CAPTURE_MODE_VEIN_AND_IMAGE;
        }else if (nMode == CAPTURE_MODE_VEIN_OR_IMAGE){
            mCaptureMode = CAPTURE_MODE_VEIN_OR_IMAGE;
        }
    }

    private ZKUSBHOSTAPIService mZKUSBHostAPIService = null;


    /**
     * Open the sensor.
     *
     * @param deviceIndex
     *            Sensor index
     * @throws FingerVeinException
     */
    public void open(int deviceIndex) throws FingerVeinException {
        synchronized(deviceLock) {
            try {

                mExceptStatus = 0;
                transportDevice.init();
                transportDevice.open(deviceIndex);
                // The transport's connection service must be a ZKUSBHOSTAPIService, or this cast
                // throws ClassCastException.
                mZKUSBHostAPIService = (ZKUSBHOSTAPIService) transportDevice.getConnectionService();

                mHandle = ZKFVCap.openDevice(mZKUSBHostAPIService);
                if (0!=mHandle){
                    byte[] paramValue = new byte[4];
                    int[] cbParamValue = new int[1];

                    cbParamValue[0] = 4;
                    // The four bytes hold two little-endian 16-bit values, fingerprint then vein.
                    // Masking after the shift undoes sign extension of Java's signed bytes. For
                    // example, {0x40, 0x01, 0x20, 0x00} gives a fingerprint width of 320 and a
                    // vein width of 32.
                    ZKFVCap.getParameter(mHandle, 1, paramValue, cbParamValue);
                    fpImgWidth = paramValue[0]&0xFF;
                    fpImgWidth += (paramValue[1]<<8)&0xFF00;

                    veinImgWidth = paramValue[2]&0xFF;
                    veinImgWidth += (paramValue[3]<<8)&0xFF00;

                    // The length is reset because the previous call may have written a different
                    // size into it.
                    cbParamValue[0] = 4;
                    ZKFVCap.getParameter(mHandle, 2, paramValue, cbParamValue);
                    fpImgHeight = paramValue[0]&0xFF;
                    fpImgHeight += (paramValue[1]<<8)&0xFF00;

                    veinImgHeight = paramValue[2]&0xFF;
                    veinImgHeight += (paramValue[3]<<8)&0xFF00;

                    System.out.println("fingerprint width="+fpImgWidth + ",height=" + fpImgHeight + "\r\nvein width="+veinImgWidth+",height="+veinImgHeight);

                    // The callbacks are registered on every open and removed again in destroy.
                    ZKBioFV.SetCallBack(zkfvCallBack);
                    FingerprintService.SetCallBack(zkfpCallBack);

                    // On failure, the native handle and the transport are closed so the sensor is
                    // left not open.
                    int ret = FingerVeinService.init(this);
                    if (0 != ret){
                        ZKFVCap.closeDevice(mHandle);
                        mHandle = 0;
                        transportDevice.close(deviceIndex);
                        throw FingerVeinException.initFvServiceFailed(ret);
                    }
                }else {
                    // openDevice returned a zero handle, so the transport opened above is closed
                    // before throwing.
                    transportDevice.close(deviceIndex);
                    throw FingerVeinException.openFingerVeinSensorFailed(0);
                }
            } catch (BiometricTransportException e) {
                LogHelper
                        .e("Open fingerprint sensor " + deviceIndex + " failed!Reason: "
                                + e.getMessage() +"Internal error code: "+e.getErrorCode());
                // Transport failures are rethrown as an open failure carrying the transport's
                // internal error code.
                throw FingerVeinException.openFingerVeinSensorFailed(e
                        .getInternalErrorCode());
            }
        }
    }

    /**
     * Forwards the native library's sensor check to ZKFPI_CheckSensor with device index 0, as
     * ZKFPCallBack does for the fingerprint library.
     */
    class ZKFVCallBack implements ZKBioFV.CBInterface{
        FingerVeinSensor fingerVeinSensor = null;
        ZKFVCallBack(FingerVeinSensor fVSensor) {
            fingerVeinSensor = fVSensor;
        }

        @Override
        public int CheckSensor(int nValue) {
            return fingerVeinSensor.ZKFPI_CheckSensor(0, nValue);
        }
    }

    private ZKFVCallBack zkfvCallBack = new ZKFVCallBack(this);

    class ZKFPCallBack implements FingerprintService.CBInterface{
        FingerVeinSensor fingerVeinSensor = null;
        ZKFPCallBack(FingerVeinSensor fVSensor) {
            fingerVeinSensor = fVSensor;
        }

        @Override
        public int CheckSensor(int nValue) {
            LogHelper.d("ZKFPCallBack checksensor, code="+nValue);
            return fingerVeinSensor.ZKFPI_CheckSensor(0, nValue);
        }
    }

    private ZKFPCallBack zkfpCallBack = new ZKFPCallBack(this);

    /**
     * Sensor check called back from the native libraries; subclasses may override it.
     */
    protected int ZKFPI_CheckSensor( int deviceIndex, int checkCode )
    {
        // Both callback adapters reach this method, so without an override every check answers -1.
        return -1;
    }

    /**
     * Please call this function to clear resources when closing
     */
    public void close(int deviceIndex) throws FingerVeinException {
        synchronized(deviceLock) {
            try {
                // The native handle is closed only when open, which lets close follow a failed
                // open. The transport is closed and freed either way.
                if(0!=mHandle) {
                    ZKFVCap.closeDevice(mHandle);
                    mHandle = 0;
                }
                transportDevice.close(deviceIndex);
                transportDevice.free(deviceIndex);
            } catch (BiometricTransportException e) {
                LogHelper
                        .e("Close fingerprint sensor " + deviceIndex + " failed!Reason: "
                                + e.getMessage() +"Internal error code: "+e.getErrorCode());
                throw FingerVeinException.closeFingerVeinSensorFailed(e
                        .getInternalErrorCode());
            }
        }
    }

    public void setFingerVeinCaptureListener(int deviceIndex, FingerVeinCaptureListener fingerVeinCaptureListener){
        // Replacing the listener for an index whose thread is already running does not reach that
        // thread, which cached its listener at construction.
        fingerVeinCaptureListenerList.put(KEY_CAPTURE_LISTENER_PREFIX+deviceIndex, fingerVeinCaptureListener);
    }

    public void startCapture(int deviceIndex) throws FingerVeinException {
        synchronized(deviceLock) {
            // The index must be at least 0 and have a listener registered for it.
            if(deviceIndex>=0 && fingerVeinCaptureListenerList.containsKey(KEY_CAPTURE_LISTENER_PREFIX+deviceIndex)) {
                // Starting an index that is already running only logs a warning.
                FingerVeinCaptureThreadPool.start(this, deviceIndex);
                LogHelper.d("Start fingerprint capture thread "+deviceIndex +" OK");
            }else {
                LogHelper.e("Start fingerprint capture thread failed!");
                throw FingerVeinException.startCaptureThreadFailed();
            }

        }
    }

    public void destroy() {
        synchronized(deviceLock) {
            ZKBioFV.ResetCallBack(zkfvCallBack);
            FingerprintService.ResetCallBack(zkfpCallBack);
            // The pool is static, so this cancels the capture threads of every sensor, not only
            // this one's.
            FingerVeinCaptureThreadPool.destroy();
            transportDevice.destroy();
        }
    }

    public void stopCapture(int deviceIndex) throws FingerVeinException {
        // Not under deviceLock; cancelling can block for up to two seconds while the thread
        // finishes its pass.
        if(deviceIndex>=0 && fingerVeinCaptureListenerList.containsKey(KEY_CAPTURE_LISTENER_PREFIX+deviceIndex)) {
            FingerVeinCaptureThreadPool.cancel(this, deviceIndex);
            LogHelper.d("Stop fingerprint capture thread "+deviceIndex+" OK");
        }else {
            LogHelper.e("Stop fingerprint capture thread failed!");
            throw FingerVeinException.stopCaptureThreadFailed();
        }
    }

    public int getExceptStatus(){
        return mExceptStatus;
    }

    public void capture(int deviceIndex, byte[] fpimage, byte[] veinimage) throws FingerVeinException {
        if (0 == mHandle){
            throw FingerVeinException.openFingerVeinSensorFailed(0);
        }

        int ret = 0;
        int[] fpSize = new int[1];
        int[] fvSize = new int[1];

        mFPSize = 0;
        mVeinSize = 0;

        // The sizes go in as buffer capacities, and captureEx writes the filled sizes back into
        // the arrays.
        fpSize[0] = fpimage.length;
        fvSize[0] = veinimage.length;

        // Only a negative return counts as failure; zero or a positive value is treated as
        // success.
        if ((ret=ZKFVCap.captureEx(mHandle, fpimage, fpSize, veinimage, fvSize)) < 0)
        {
            System.out.println("captureEx failed, ret="+ret);

            byte[] paramValue = new byte[4];
            int [] cbParamValue = new int[1];
            cbParamValue[0] = 4;
            // The status is assembled as a little-endian 32-bit value from the four bytes, and
            // only when the query returns 0; otherwise the previous status is kept.
            int retValue = ZKFVCap.getParameter(mHandle, 99999, paramValue, cbParamValue);
            if (0 == retValue){
                mExceptStatus = paramValue[0]&0xFF;
                mExceptStatus += (paramValue[1]<<8)&0xFF00;
                mExceptStatus += (paramValue[2]<<16)&0xFF0000;
                mExceptStatus += (paramValue[3]<<24)&0xFF000000;
            }
            throw FingerVeinException.CaptureFail(ret);
        }
        mFPSize = fpSize[0];
        mVeinSize = fvSize[0];

        System.out.println("captureEx succ, fpSize="+mFPSize+",veinSize="+ mVeinSize);
        // The sizes are already recorded before this check, so after an AND-mode failure
        // getVeinSize still reports the vein data that was captured.
        if (mCaptureMode == CAPTURE_MODE_VEIN_AND_IMAGE){
            if (mFPSize<=0){
                throw FingerVeinException.CaptureFail(0);
            }
        }
    }

    public int getFpImgWidth() { return fpImgWidth; }

    public int getFpImgHeight() { return fpImgHeight; }

    public int getVeinImgWidth() { return veinImgWidth; }

    public int getVeinImgHeight() { return veinImgHeight; }


    public static String version()
    {
        return FingerVeinSensor.fvSensorVersion;
    }
}
