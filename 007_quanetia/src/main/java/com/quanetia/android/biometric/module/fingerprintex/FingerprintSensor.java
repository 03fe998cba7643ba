/*
 * Drives a USB fingerprint sensor with vendor control transfers and bulk reads, turns raw
 * 1600x1200 frames into corrected images, and can optionally check them for fake fingers. open
 * resets the device and reads calibration blocks from its EEPROM into the parameter objects. It
 * hands them to SilkidService to build a correction handle, applies LED and exposure settings, and
 * registers a callback with FingerprintService. capture then runs DetectFinger into the shared
 * oriBuffer and copies the result out. Every transport call is made while holding deviceLock, but
 * a whole capture is not locked as one unit. close and destroy release the correction handle, the
 * callback and the service.
 */
package com.quanetia.android.biometric.module.fingerprintex;

import android.content.Context;

import com.quanetia.android.biometric.core.device.BiometricDevice;
import com.quanetia.android.biometric.core.device.TransportType;
import com.quanetia.android.biometric.core.exception.BiometricTransportException;
import com.quanetia.android.biometric.core.utils.LogHelper;
import com.quanetia.android.biometric.module.fingerprintex.exception.FingerprintException;
import com.quanetia.android.biometric.module.fingerprintex.meta.DistortionParams;
import com.quanetia.android.biometric.module.fingerprintex.meta.ExposureParams;
import com.quanetia.android.biometric.module.fingerprintex.meta.FakeDectRectParams;
import com.quanetia.android.biometric.module.fingerprintex.meta.LedParams;
import com.quanetia.android.biometric.module.fingerprintex.meta.PerspAdjustParams;
import com.quanetia.android.biometric.util.SilkidService;
import com.quanetia.zkfinger.FingerprintService;

import java.util.HashMap;
import java.util.Map;

public class FingerprintSensor extends BiometricDevice implements FingerprintInterface {

     /**
      * Request-type bits in the USB bmRequestType layout: bits 5-6 select the request type, bits
      * 0-4 the recipient and bit 7 the direction.
      */
     static final int USB_TYPE_STANDARD  = (0x00 << 5);
     static final int USB_TYPE_CLASS     = (0x01 << 5);
     static final int USB_TYPE_VENDOR    = (0x02 << 5);
     static final int USB_TYPE_RESERVED  = (0x03 << 5);

     static final int USB_RECIP_DEVICE    = 0x00;
    static final int USB_RECIP_INTERFACE  = 0x01;
    static final int USB_RECIP_ENDPOINT   = 0x02;
    static final int USB_RECIP_OTHER      = 0x03;


     /**
      * Direction bit of the request type; setting it makes a control transfer read data from the
      * device.
      */
     static final int USB_ENDPOINT_IN      = 0x80;
    static final int USB_ENDPOINT_OUT     = 0x00;

    /**
     * Vendor command codes sent as the request field of controlEx; each ZKFPI_ helper uses one of
     * them.
     */
    static final int CMD_INIT = 0xE0 ;
    static final int CMD_SET_GPIO = 0xE1 ;
    static final int CMD_GET_GPIO = 0xE2 ;
    static final int CMD_SET_CMOS = 0xE3 ;
    static final int CMD_GET_CMOS = 0xE4 ;
    static final int CMD_GET_IMAGE = 0xE5 ;
    static final int CMD_SET_NVM = 0xE6 ;
    static final int CMD_GET_NVM = 0xE7 ;
    static final int CMD_SET_IIC = 0xE8 ;
    static final int CMD_GET_IIC = 0xE9 ;
    static final int CMD_DET_IMAGE = 0xEA ;
    static final int CMD_CLR_IMAGE = 0xEB ;
    static final int CMD_CHECK_LIC = 0xF3 ;


    /**
     * Timeout for every control transfer; the bulk image reads pass their own value of 1000.
     */
    static final int TIME_OUT = 500;

    /**
     * Vendor request to the device recipient: 0x80 | 0x40 = 0xC0 for reads and 0x40 for writes.
     */
    private static final int REQUEST_TYPE_IN = (USB_ENDPOINT_IN | USB_TYPE_VENDOR);
    private static final int REQUEST_TYPE_OUT = (USB_ENDPOINT_OUT | USB_TYPE_VENDOR);
    /**
     * Largest chunk asked for in one bulk read; a full 1600*1200 frame takes 117 full chunks plus
     * one of 3072 bytes.
     */
    static final int MAX_DATA_LENGTH		= 16384 ;
    static final int  CMOS_WIDTH			= 1600 ;
    static final int  CMOS_HEIGHT			= 1200;

    /**
     * Auto mode runs the presence/quality state machine in DetectFinger; any other value takes a
     * single-shot path.
     */
    static final int SENSOR_CAPTURE_MODE_AUTO 		= 0 ;
    static final int SENSOR_CAPTURE_MODE_STREAM 	= 1 ;

    /**
     * GPIO address written in DetectFinger to switch between the main LEDs, the fake-detect LEDs
     * and all off.
     */
    static final int REG_LED 						= 21 ;
    static final int CLOSE_ALL_LED 					= 0 ;
    static final int OPEN_FAKE_LED 					= 0x30 ;
    static final int OPEN_MAIN_LED 					= 0x0f ;

    //EEPROM
    static final int   SILKID_DISTORTION_PARAM_ADDR			= 0x00;
    static final int   SILKID_DISTORTION_PARAM_LEN			= 0x1e;//30 byte

    /**
     * EEPROM blocks read one byte per transfer by ReadEEPROM. They span distortion 0x00-0x1D,
     * perspective 0x26-0x2F, exposure 0x30-0x3B, fake-detect rect 0x6A-0x6D and LED 0x70-0x79, so
     * none overlap.
     */
    static final int   SILKID_PERSPECTIVE_PARAM_ADDR			= 0x26;
    static final int   SILKID_PERSPECTIVE_PARAM_LEN			= 0x0a;//10 byte

    static final int   SILKID_FAKE_DETECT_RECT_ADDR			= 0x6a;
    static final int   SILKID_FAKE_DETECT_RECT_LEN			= 0x04;//4 byte

    static final int   SILKID_EXPOSURE_ADDR					= 0x30;
    static final int   SILKID_EXPOSURE_LEN					= 0x0c;//12 byte

    static final int   SILKID_LED_ADDR						= 0x70;
    static final int   SILKID_LED_LEN						= 0x0a;//10 byte


    /**
     * Values stored in deviceParams.FingerFakeStatus; DetectFinger starts each auto capture at
     * FAKE_FINGER and only the anti-fake status can raise it.
     */
    static final int  REAL_FINGER                     = 0x01 ;
    static final int  FAKE_FINGER                     = 0x00 ;


    static final int ANTI_FAKE_LEVEL_LOW = 0;					//low level
    static final int ANTI_FAKE_LEVEL_MID = 1;					//middle level
    static final int ANTI_FAKE_LEVEL_HIGH = 2;					//high level

    /**
     * Thresholds used by check_quality; any of the three levels counts as acceptable there.
     */
    static final int QUALITY_LEVEL_HIGH       			= 300 ;
    static final int QUALITY_LEVEL_MIDDLE     			= 200 ;
    static final int QUALITY_LEVEL_LOW        			= 100 ;
    static final int BLOCK_SCORE_MIN					= 10 ;	//minimum block score for the fake check

    static final float SENSOR_BASE_DPI					= 500.0f ;
    /**
     * Same address that DetectFinger polls as the literal 0x01 to detect a finger.
     */
    static final int REG_STATE 						= 0x01 ;
    static final int SENSOR_PARAM_CODE_IMAGE_ARE 	= 0x06 ;		//image area: full or valid image

    static final int SENSOR_IMAGE_AREA_VALID		= 0x00 ;
    static final int SENSOR_IMAGE_AREA_FULL			= 0x01 ;

    /**
     * Calibration objects filled from EEPROM in InitCorrectParam and kept for the device's
     * lifetime; DetectFinger and open read their sizes from distortionParams.
     */
    DistortionParams distortionParams = new DistortionParams();
    PerspAdjustParams perspAdjustParams = new PerspAdjustParams();
    FakeDectRectParams fakeDectRect = new FakeDectRectParams();
    LedParams ledCfg = new LedParams();
    DeviceParams deviceParams = new DeviceParams();
    ExposureParams exposureParams = new ExposureParams();
    /**
     * Guards every transport call; Java monitors are reentrant, so open can call the synchronized
     * ZKFPI_ helpers while already holding it.
     */
    protected Object deviceLock = new Object(); //security lock

    /**
     * Registered with FingerprintService in open and removed in close and destroy.
     */
    private ZKFPCallBack zkfpCallBack = new ZKFPCallBack(this);
    /**
     * Corrected output size, set in open from the EEPROM target size after its flag bits are
     * stripped; zero until open succeeds.
     */
    private int imageWidth = 0;
    private int imageHeight = 0;
    private int lastTempLen = 0;
    public int getImageWidth(){
        return imageWidth;
    }
    public int getImageHeight(){
        return imageHeight;
    }
    public int getFakeStatus(){
        return deviceParams.FingerFakeStatus;
    }
    public int getLastTempLen(){
        return lastTempLen;
    }
    /**
     * A value above zero turns on the block-score check, the fake-LED image and the anti-fake
     * status step in DetectFinger.
     */
    public void setFakeFunOn(int fakeFunOn){
        deviceParams.checkFakeFunOn = fakeFunOn;
    }
    public int getFakeFunOn(){
        return deviceParams.checkFakeFunOn;
    }
    protected void setLastTempLen(int lastTempLen){
        this.lastTempLen = lastTempLen;
    }
    public FingerprintSensor(Context context, TransportType transportType, Map<String,Object> parameters){
        super(context,transportType,parameters);
    }



    /**
     * Prefix of the listener map keys; the key for index 2 is this prefix followed by "2".
     */
    public static final String KEY_CAPTURE_LISTENER_PREFIX = "key.working.listener.";
    /**
     * Keyed by prefix plus index, so setting a listener twice for one index replaces the earlier
     * one.
     */
    private Map<String, FingerprintCaptureListener> fingerVeinCaptureListenerList = new HashMap<>();

    /**
     * Get the collection that stores FingerprintCaptureListener object.
     *
     * @return the collection that stores FingerprintCaptureListener object.
     */

    public Map<String, FingerprintCaptureListener> getFingerprintCaptureListenerList() {
        // Returns the live map, so changes made by callers affect the bounds checks in
        // startCapture and stopCapture.
        return fingerVeinCaptureListenerList;
    }


    /**
     * Open fingerprint sensor device.
     *
     * @param index
     * @throws FingerprintException
     */
    @Override
    public void open(int index) throws FingerprintException {
        // Steps run in order: transport init and open, the device reset command, a short settle
        // delay, then calibration. A failure after the transport is opened closes it before
        // throwing.
        synchronized (deviceLock) {
            try {
                transportDevice.init();
                transportDevice.open(index);
                try {
                    // CMD_INIT is sent with no data; if it fails, the opened transport is closed
                    // so a retry of open starts clean.
                    transportDevice.controlEx(index, REQUEST_TYPE_OUT, CMD_INIT, 0, 0, null, 0, TIME_OUT);
                } catch (BiometricTransportException e) {
                    transportDevice.close(index);
                    throw FingerprintException.openFingerprintSensorFailed(e.getInternalErrorCode());
                }
                try {
                    // Gives the device time after the init command before the EEPROM reads; an
                    // interrupt is only printed, and opening goes on.
                    Thread.sleep(100);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                // Reads all calibration blocks and builds the correction handle; a 0 result means
                // a read, checksum or SilkidService step failed.
                if (1 != InitCorrectParam(index)){
                    transportDevice.close(index);
                    throw FingerprintException.SetCorrectParamsFail(0);
                }
                // Both values follow the (level << 8) + 1 shape that SetLEDParameters uses.
                ZKFPI_SetGPIO(index, 6, 0X8001);
                ZKFPI_SetGPIO(index, 7, 0X8001);
                deviceParams.captureMode = SENSOR_CAPTURE_MODE_AUTO;
                deviceParams.imageArea = 0;
                deviceParams.dpi = SENSOR_BASE_DPI;
                // Writes the LED and exposure values loaded from EEPROM; their transport errors
                // are swallowed or only logged, so they never stop open.
                SetLEDParameters(index);
                SetExposureParameters(index);
                // Read after InitCorrectParam, so the flag bits in the top of the stored width are
                // already masked off.
                imageWidth = distortionParams.getDstWidth();
                imageHeight = distortionParams.getDstHeight();
                // The callback is registered before init, so FingerprintService can call
                // CheckSensor from then on.
                FingerprintService.SetCallBack(zkfpCallBack);
                int[] u32 = new int[1];
                int ret = FingerprintService.init(u32);
                if(0 != ret){
                    LogHelper.e("Init zkfinger10 fail");
                    transportDevice.close(index);
                    throw FingerprintException.initFpServiceFailed(ret);
                }
                // Both buffers hold orgWidth*orgHeight bytes. oriBuffer is reused by every
                // capture, and CorrectUniformBlack goes to correctUniform.
                deviceParams.oriBuffer = new byte[distortionParams.getOrgWidth() * distortionParams.getOrgHeight()];
                deviceParams.CorrectUniformBlack = new byte[distortionParams.getOrgWidth() * distortionParams.getOrgHeight()];
            } catch (BiometricTransportException e) {
                LogHelper.e("Open fingerprint sensor " + index + " failed!" + "Reason: " + e.getMessage() + "Internal error code: " + e.getErrorCode());
                throw FingerprintException.openFingerprintSensorFailed(e.getInternalErrorCode());
            }
        }
    }

    /**
     * Close fingerprint sensor device.
     *
     * @param index
     * @throws FingerprintException
     */
    @Override
    public void close(int index) throws FingerprintException {
        synchronized (deviceLock) {
            try {
                // Closes and frees the transport first, then the correction handle and the
                // service; FreeCorrectParam is a no-op if destroy already ran.
                transportDevice.close(index);
                transportDevice.free(index);
                FreeCorrectParam();
                FingerprintService.ResetCallBack(zkfpCallBack);
                FingerprintService.close();
            } catch (BiometricTransportException e) {
                LogHelper.e("Close fingerprint sensor " + index + " failed!" + "Reason: " + e.getMessage() + "Internal error code: " + e.getErrorCode());
                throw FingerprintException.closeFingerprintSensorFailed(e.getInternalErrorCode());
            }
        }
    }

    @Override
    public void setFingerprintCaptureListener(int index, FingerprintCaptureListener listener) {
        fingerVeinCaptureListenerList.put(FingerprintSensor.KEY_CAPTURE_LISTENER_PREFIX + index, listener);
    }

    /**
     * Start an independent thread to capture a fingerprint.
     *
     * @param index the index of the collection thread
     * @throws FingerprintException
     */
    @Override
    public void startCapture(int index) throws FingerprintException {
        synchronized (deviceLock) {
            // Only the map size is checked, not whether a listener exists under this index: with
            // listeners at 0 and 1, index 2 is rejected but a map holding only index 5 accepts
            // index 0.
            if (index < 0 || fingerVeinCaptureListenerList.size() <= 0 || index >= fingerVeinCaptureListenerList.size()) {
                LogHelper.e("Start fingerprint capture thread failed!");
                throw FingerprintException.startCaptureThreadFailed();
            } else {
                FingerprintCaptureThreadPool.start(this, index);
                LogHelper.d("Start fingerprint capture thread " + index + " OK");
            }
        }
    }



    /**
     * destroy Fingerprint Sensor instance.
     */
    @Override
    public void destroy() {
        synchronized (deviceLock) {
            // Releases the same resources as close, plus the capture threads and the transport
            // object itself; no exception is thrown from here.
            FreeCorrectParam();
            FingerprintService.ResetCallBack(zkfpCallBack);
            FingerprintService.close();
            FingerprintCaptureThreadPool.destroy();
            transportDevice.destroy();
        }
    }

    /**
     * Stop the fingerprint capture thread that has been started.
     *
     * @param index the index of the collection thread
     * @throws FingerprintException
     */
    @Override
    public void stopCapture(int index) throws FingerprintException {
        synchronized (deviceLock) {
            // Uses the same size-based bounds check as startCapture, so any index accepted there
            // is accepted here.
            if (index < 0 || fingerVeinCaptureListenerList.size() <= 0 || index >= fingerVeinCaptureListenerList.size()) {
                LogHelper.e("Stop fingerprint capture thread failed!");
                throw FingerprintException.stopCaptureThreadFailed();
            } else {
                FingerprintCaptureThreadPool.cancel(this, index);
            }
        }
    }

    /**
     * Synchronously capture a fingerprint image into fpImg.
     *
     * @param index
     * @param fpImg the buffer that receives the corrected fingerprint image (RAW format)
     * @throws FingerprintException
     */
    public void capture(int index,byte[] fpImg) throws FingerprintException{
        try {
            // Writes into the shared oriBuffer; it is not synchronized as a whole, so two
            // concurrent captures would share that buffer. fpImg must hold at least
            // imageWidth*imageHeight bytes.
            DetectFinger(index, deviceParams.oriBuffer, imageWidth, imageHeight, deviceParams.captureMode);
            System.arraycopy(deviceParams.oriBuffer,0,fpImg,0,(imageWidth*imageHeight));
        }catch (FingerprintException e){
            throw e;
        }
    }
    private void ZKFPI_GetGPIO(int index, byte addr, byte[] value) throws FingerprintException {
        synchronized (deviceLock) {
            try {
                // IN transfer reading one byte from the GPIO address given as the index field into
                // value[0].
                transportDevice.controlEx(index, REQUEST_TYPE_IN, CMD_GET_GPIO, 0, addr, value, 1, TIME_OUT);
            } catch (BiometricTransportException e) {
                LogHelper.e("Get GPIO " + index + " failed!" + "Reason: " + e.getMessage() + "Internal error code: " + e.getErrorCode());
                throw FingerprintException.GetGPIOFail(e.getInternalErrorCode());
            }
        }
    }
    // Answers the sensor check requested by the fingerprint service
    protected int ZKFPI_CheckSensor(int index, int checkCode){
        // Packs the four key bytes big-endian into one int, then XORs it with the bitwise
        // complement of checkCode*100.
        byte[] key = new byte[] { 0x00, 0x00, 0x00, 0x00 };
        int key_32 = key[0] << 24 | key[1] << 16 | key[2] << 8 | key[3];
        return key_32 ^ ~(checkCode * 100);
    }
    private void ZKFPI_WriteCamera(int index, int offset, int value) {
        synchronized (deviceLock) {
            try {
                // The register value and offset go in the two fields after the command code;
                // failures are only logged, so callers never see them.
                transportDevice.controlEx(index, REQUEST_TYPE_OUT, CMD_SET_CMOS, value, offset, null, 0, TIME_OUT);
            } catch (BiometricTransportException e) {
                LogHelper.e("Set GPIO " + index + " failed!" + "Reason: " + e.getMessage() + "Internal error code: " + e.getErrorCode());
            }
        }
    }
    private void ZKFPI_SetGPIO(int index, int addr, int value) throws FingerprintException {
        synchronized (deviceLock) {
            try {
                // Writes value to GPIO addr; unlike WriteCamera, a failure here throws
                // SetGPIOFail.
                transportDevice.controlEx(index, REQUEST_TYPE_OUT, CMD_SET_GPIO, value, addr, null, 0, TIME_OUT);
            } catch (BiometricTransportException e) {
                LogHelper.e("Set GPIO " + index + " failed!" + "Reason: " + e.getMessage() + "Internal error code: " + e.getErrorCode());
                throw FingerprintException.SetGPIOFail(e.getInternalErrorCode());
            }
        }
    }
    private void ZKFPI_ReadEeprom(int index, byte addr, byte[] value) throws FingerprintException {
        synchronized (deviceLock) {
            try {
                // Reads one EEPROM byte; the address travels in the index field, so ReadEEPROM
                // needs one transfer per byte.
                transportDevice.controlEx(index, REQUEST_TYPE_IN, CMD_GET_NVM, 0, addr, value, 1, TIME_OUT);
            } catch (BiometricTransportException e) {
                LogHelper.e("read eepron " + index + " failed!" + "Reason: " + e.getMessage() + "Internal error code: " + e.getErrorCode());
                throw FingerprintException.ReadEepromFail(e.getInternalErrorCode());
            }
        }
    }
    private void ZKFPI_GetImage(int index, byte[] buffer, int size) throws FingerprintException {
        synchronized (deviceLock) {
            try {
                // CMD_GET_IMAGE starts the frame, then the data arrives through repeated bulk
                // reads into buffer, which must hold size bytes.
                transportDevice.controlEx(index, REQUEST_TYPE_OUT, CMD_GET_IMAGE, 0, 0, null, 0, TIME_OUT);
                int readsize = 0, len = 0,retLen = 0;
                byte[] bufPacket = new byte[MAX_DATA_LENGTH];
                for (readsize = 0; readsize < size; readsize += len) {
                    // Each pass asks for at most MAX_DATA_LENGTH bytes; with size 1,920,000 the
                    // last request is 3072.
                    if ((size - readsize) > MAX_DATA_LENGTH) {
                        len = MAX_DATA_LENGTH;
                    } else {
                        len = (size - readsize);
                    }
                    retLen = transportDevice.read(index, bufPacket, len, 1000);
                    // A zero or negative read ends the loop early, and what was read so far is
                    // kept. Only a frame with no bytes at all fails.
                    if (retLen <= 0) {
                        break;
                    } else {
                        // Only the bytes this read returned are copied and counted.
                        len = retLen;
                        System.arraycopy(bufPacket, 0, buffer, readsize, len);
                    }
                }
                if (readsize > 0) {
                    LogHelper.i("ZKFPI_GetImage readsize =" + readsize);
                } else {
                    LogHelper.e("Get Image eepron " + index + " failed!" + "Reason: Read Failed");
                    throw FingerprintException.DetIMAGEFail(-20009);
                }
            } catch (BiometricTransportException e) {
                LogHelper.e("Get Image eepron " + index + " failed!" + "Reason: " + e.getMessage() + "Internal error code: " + e.getErrorCode());
                throw FingerprintException.GetIMAGEFail(e.getInternalErrorCode());
            }
        }
    }
    /**
     * Presence-gated variant: one status byte is read with CMD_DET_IMAGE and data is pulled only
     * when it equals 1.
     */
    private void ZKFPI_DetImage(int index, byte[] buffer, int size) throws FingerprintException {
        synchronized (deviceLock) {
            try {
                int readsize = 0,len = 0,retLen = 0;
                byte[] status = new byte[1];
                byte[] bufPacket = new byte[MAX_DATA_LENGTH];
                // IN control transfer filling status[0]; any value other than 1 raises
                // DetIMAGEFail(-20007).
                transportDevice.controlEx(index, REQUEST_TYPE_IN, CMD_DET_IMAGE, 0, 0, status, 1, TIME_OUT);
                if (1 == status[0]) {
                    for (readsize = 0; readsize < size; readsize += len) {
                        if ((size - readsize) > MAX_DATA_LENGTH) {
                            len = MAX_DATA_LENGTH;
                        } else {
                            len = (size - readsize);
                        }
                        retLen = transportDevice.read(index, bufPacket, len, 1000);
                        if (retLen <= 0) {
                            break;
                        } else {
                            System.arraycopy(bufPacket, 0, buffer, readsize, len);
                        }
                    }
                    // As in ZKFPI_GetImage, a partial frame passes and only zero bytes read gives
                    // -20009.
                    if (readsize > 0) {
                        LogHelper.i("ZKFPI_DetImage readsize =" + readsize);
                    } else {
                        LogHelper.e("Det Image eepron " + index + " failed!" + "Reason: Read Failed");
                        throw FingerprintException.DetIMAGEFail(-20009);
                    }
                } else {
                    LogHelper.e("Det Image eepron " + index + " failed!" + "Reason: Status =" + status[0]);
                    throw FingerprintException.DetIMAGEFail(-20007);
                }
            } catch (BiometricTransportException e) {
                LogHelper.e("Det Image eepron " + index + " failed!" + "Reason: " + e.getMessage() + "Internal error code: " + e.getErrorCode());
                throw FingerprintException.DetIMAGEFail(e.getInternalErrorCode());
            }
        }
    }
    /**
     * Reads size bytes one transfer at a time from addr upward; the byte cast keeps the shown
     * blocks positive since they all end at 0x79 or below.
     */
    private void ReadEEPROM(int index, int addr, int size, byte[] buf) throws FingerprintException {
        try {
            byte[] value = new byte[1];
            for (int i = 0; i < size; i++) {
                ZKFPI_ReadEeprom(index, (byte) (addr + i), value);
                buf[i] = value[0];
            }
        } catch (FingerprintException e) {
            LogHelper.e("ReadEEPROM FAIL");
            throw e;
        }
    }
    /**
     * Bridge that lets FingerprintService call back into this sensor; CheckSensor always uses
     * device index 0.
     */
    class ZKFPCallBack implements FingerprintService.CBInterface {
        FingerprintSensor fingerVeinSensor = null;

        ZKFPCallBack(FingerprintSensor fingerVeinSensor) {
            this.fingerVeinSensor = fingerVeinSensor;
        }

        @Override
        public int CheckSensor(int b32) {
            LogHelper.d("ZKFPCallBack checksensor, code=" + b32);
            return fingerVeinSensor.ZKFPI_CheckSensor(0, b32);
        }
    }

    /**
     * Loads and checks the distortion and perspective blocks; returns 1 only when both reads
     * succeed and both checksums pass.
     */
    private int GetDistortionParam(int index){
        int ret = 0;
        byte[] bufDistor = new byte[SILKID_DISTORTION_PARAM_LEN];
        try {
            ReadEEPROM(index, SILKID_DISTORTION_PARAM_ADDR, SILKID_DISTORTION_PARAM_LEN, bufDistor);
        }
        catch (FingerprintException e){
            return 0;
        }
        distortionParams.unPacket(bufDistor);

        if( distortionParams.checkDataSum()){
            // The top four bits of the stored target width carry flags. For example, a raw 0x9190
            // gives invert 1, denoise 0, flip 0, mirror 1, and width 0x190 = 400.
            deviceParams.invert = (distortionParams.getDstWidth() & 0x1000) >> 12;
            deviceParams.denoise = (distortionParams.getDstWidth() & 0x2000) >> 13;
            deviceParams.flip = (distortionParams.getDstWidth() & 0x4000) >> 14;
            deviceParams.mirror = (distortionParams.getDstWidth() & 0x8000) >> 15;
            // Stripping the flags must come after they are extracted, since the getters above read
            // the raw value.
            distortionParams.setDstWidth(distortionParams.getDstWidth() & 0x0FFF);
        }
        else{
            return 0;
        }

        byte[] bufAdjust = new byte[SILKID_PERSPECTIVE_PARAM_LEN];
        try {
            ReadEEPROM(index, SILKID_PERSPECTIVE_PARAM_ADDR, SILKID_PERSPECTIVE_PARAM_LEN, bufAdjust);
        }
        catch (FingerprintException e){
            return 0;
        }

        perspAdjustParams.unPacket(bufAdjust);

        if( perspAdjustParams.checkDataSum()){
            ret = 1;
        }
        else{
            return 0;
        }
        return ret;
    }

    /**
     * Returns 1 whenever the read succeeds, because this block has no checksum check.
     */
    private int GetFakeDetectRectInfo(int index)
    {
        int ret = 0;
        byte[] buf = new byte[SILKID_FAKE_DETECT_RECT_LEN];
        try {
            ReadEEPROM(index, SILKID_FAKE_DETECT_RECT_ADDR, SILKID_FAKE_DETECT_RECT_LEN, buf);
        }
        catch (FingerprintException e){
            return 0;
        }
        fakeDectRect.unPacket(buf);

        ret = 1;
        return ret;
    }

    /**
     * Returns 1 only when the read succeeds and the LED block checksum passes.
     */
    private int GetLEDParameters(int index) {
        int ret = 0;
        byte[] buf = new byte[SILKID_LED_LEN];
        try {
            ReadEEPROM(index, SILKID_LED_ADDR, SILKID_LED_LEN, buf);
        }
        catch (FingerprintException e){
            return 0;
        }

        ledCfg.unPacket(buf);

        if( ledCfg.checkDataSum())
        {
            ret = 1;
        }
        return ret;
    }


    /**
     * For each LED level above zero, writes (level << 8) + 1 to its GPIO; level 0x20 on main LED 1
     * writes 0x2001 to address 0. Zero levels leave that GPIO untouched.
     */
    private int SetLEDParameters(int index) throws FingerprintException {
        try {
            if( ledCfg.getMain1LED() > 0){
                ZKFPI_SetGPIO(index, 0, (ledCfg.getMain1LED() << 8)+ 0x01);
            }
            if( ledCfg.getMain2LED() > 0){
                ZKFPI_SetGPIO(index, 1, (ledCfg.getMain2LED() << 8)+ 0x01);
            }
            if( ledCfg.getSide1LED() > 0){
                ZKFPI_SetGPIO(index, 2, (ledCfg.getSide1LED() << 8)+ 0x01);
            }
            if( ledCfg.getSide2LED() > 0){
                ZKFPI_SetGPIO(index, 3, (ledCfg.getSide2LED() << 8)+ 0x01);
            }
            if( ledCfg.getAnti1LED() > 0){
                ZKFPI_SetGPIO(index, 4, (ledCfg.getAnti1LED() << 8)+ 0x01);
            }
            if( ledCfg.getAnti2LED() > 0){
                ZKFPI_SetGPIO(index, 5, (ledCfg.getAnti2LED() << 8)+ 0x01);
            }
        }
        catch (FingerprintException e){}

        return 1;
    }

    /**
     * Returns 1 only when the read succeeds and the exposure checksum passes.
     */
    private int GetExposureParameters(int index){
        int ret = 0;
        byte[] buf = new byte[SILKID_EXPOSURE_LEN];

        try {
            ReadEEPROM(index, SILKID_EXPOSURE_ADDR, SILKID_EXPOSURE_LEN, buf);
        }
        catch (FingerprintException e){
            return 0;
        }
        exposureParams.unPacket(buf);

        if( exposureParams.checkDataSum())
        {
            ret = 1;
        }
        return ret;
    }

    private int SetExposureParameters(int index)
    {

        // Exposure is kept to 16 bits and later split. For 0x0150, register 0x03 gets 0x01 and
        // register 0x04 gets 0x50.
        int exposure = exposureParams.getSensorExposure() & 0xFFFF;
        // Each gain above zero is written to a pair of CMOS registers; a zero gain leaves both
        // registers at their current values.
        if( exposureParams.getSensorRedGain() > 0){
            ZKFPI_WriteCamera(index, (byte) 0xA5, (byte)(exposureParams.getSensorRedGain() & 0xFF));
            ZKFPI_WriteCamera(index, (byte) 0xA6, (byte)(exposureParams.getSensorRedGain() & 0xFF));
        }

        if( exposureParams.getSensorGreenGain1() > 0){
            ZKFPI_WriteCamera(index, (byte) 0xA3, (byte)(exposureParams.getSensorGreenGain1() & 0xFF));
            ZKFPI_WriteCamera(index, (byte) 0xA4, (byte)(exposureParams.getSensorGreenGain1() & 0xFF));
        }

        if( exposureParams.getSensorGreenGain2() > 0){
            ZKFPI_WriteCamera(index, (byte) 0xA9, (byte)(exposureParams.getSensorGreenGain2() & 0xFF));
            ZKFPI_WriteCamera(index, (byte) 0xAA, (byte)(exposureParams.getSensorGreenGain2() & 0xFF));
        }

        if( exposureParams.getSensorBlueGain() > 0){
            ZKFPI_WriteCamera(index, (byte) 0xA7, (byte)(exposureParams.getSensorBlueGain() & 0xFF));
            ZKFPI_WriteCamera(index, (byte) 0xA8, (byte)(exposureParams.getSensorBlueGain() & 0xFF));
        }
        if( exposure > 0){
            ZKFPI_WriteCamera(index, 0x03, (byte)((exposure >> 8) & 0xFF));
            ZKFPI_WriteCamera(index, 0x04, (byte)(exposure & 0xFF));
        }

        return 1;
    }

    /**
     * Reads the four EEPROM blocks in a fixed order and stops at the first failure, then
     * configures a new SilkidService correction handle from them.
     */
    private int InitCorrectParam(int index)
    {
        int ret = 0;

        if( GetDistortionParam(index) < 1)
        {
            LogHelper.e("GetDistortionParam fail");
            return 0;
        }

        if( GetFakeDetectRectInfo(index) < 1)
        {
            LogHelper.e("GetFakeDetectRectInfo fail");
            return 0;
        }

        if( GetExposureParameters(index) < 1)
        {
            LogHelper.e("GetExposureParameters fail");
            return 0;
        }

        if( GetLEDParameters(index) < 1)
        {
            LogHelper.e("GetLEDParameters fail");
            return 0;
        }

        // The anti-fake module is set up with the stripe reference point from the fake-detect rect
        // block; FreeCorrectParam releases it together with the handle.
        SilkidService.silkidAntiFakeInit(fakeDectRect.getStripe_Reference_Point_X(),
                fakeDectRect.getStripe_Reference_Point_Y());
        deviceParams.hCorrect = SilkidService.correctInit();

        // Each configuration call overwrites ret, so the result depends only on the final
        // sizeTarget call.
        ret = SilkidService.correctQuality(deviceParams.hCorrect, deviceParams.correct_quality);

        ret = SilkidService.correctPerspective(deviceParams.hCorrect,
                perspAdjustParams.getLeft(),
                perspAdjustParams.getTop(),
                perspAdjustParams.getRight(),
                perspAdjustParams.getBottom());

        ret = SilkidService.correctOption(deviceParams.hCorrect,
                1,
                deviceParams.denoise,
                1,
                0,
                0,
                0);

        // Source size and grid corners describe the raw frame; sizeTarget then sets the output to
        // the masked target width and height.
        ret = SilkidService.correctSizeorigin(deviceParams.hCorrect,
                distortionParams.getOrgWidth(),
                distortionParams.getOrgHeight());

        ret = SilkidService.correctGrid(deviceParams.hCorrect,
                distortionParams.getLeftTopX(),
                distortionParams.getLeftTopY(),
                distortionParams.getRightTopX(),
                distortionParams.getRightTopY(),
                distortionParams.getLeftBottomX(),
                distortionParams.getLeftBottomY(),
                distortionParams.getRightBottomX(),
                distortionParams.getRightBottomY());

        ret = SilkidService.sizeTarget(deviceParams.hCorrect,distortionParams.getDstWidth(),
                distortionParams.getDstHeight());

        return (ret == 0) ? 1 : 0;
    }

    /**
     * Called from both close and destroy; the handle is cleared once freed, so it is freed once.
     */
    private int FreeCorrectParam()
    {
        int ret = 0;
        if (deviceParams.hCorrect != 0) {
            ret = SilkidService.correctFree(deviceParams.hCorrect);
            SilkidService.silkidAntiFakeFree();
            deviceParams.hCorrect = 0;
        }
        return ret;
    }

    /**
     * Returns 0 when no handle exists, because ret keeps its initial -1 and only 0 maps to 1.
     */
    private int UpdateTargetSize()
    {
        int ret = -1;
        if( deviceParams.hCorrect != 0)
        {
            ret = SilkidService.sizeTarget(deviceParams.hCorrect,distortionParams.getDstWidth(),
                    distortionParams.getDstHeight());
        }
        return (ret == 0) ? 1 : 0;
    }


    /**
     * Returns outWidth*outHeight on success and 0 when outImage is too small or correctImage
     * fails. For example, 400x500 returns 200000.
     */
    private int CorrectFingerImage(byte[] imageBuf,byte[] outImage, int outImgLen, int outWidth, int outHeight)
    {
        int len = 0;
        int ret =0;

        if(outImgLen < (outWidth * outHeight))
        {
            return len;
        }
        // bUniform defaults to 0, so the uniform correction runs only when that field has been set
        // to 1.
        if( deviceParams.bUniform == 1)
        {
            SilkidService.correctUniform(deviceParams.hCorrect, deviceParams.CorrectUniformBlack, null);
        }
        ret = SilkidService.correctImage(deviceParams.hCorrect,imageBuf, outImage);

        if( ret >= 0)
        {
            len = outWidth * outHeight;
        }
        return (len);
    }

    /**
     * Returns 1 for any value of at least QUALITY_LEVEL_LOW and 0 otherwise, so 150 gives 1 and 99
     * gives 0; tick does not affect the result.
     */
    private int check_quality(int value,int tick) {
        int ret = 0;

        if (value >= QUALITY_LEVEL_HIGH) {
            ret = 1;
        } else if (value >= QUALITY_LEVEL_MIDDLE) {
            ret = 1;
        } else if (value >= QUALITY_LEVEL_LOW) {
            ret = 1;
        }

        return ret;
    }

    /**
     * In auto mode, a state machine: 0 checks for a finger, 1 reads frames until one passes
     * quality, 2 runs the anti-fake step, and 3 copies the corrected image back. The loop ends
     * whenever the state returns to 0.
     */
    private void DetectFinger(int index, byte[] imageBuf, int outWidth, int outHeight, int captureMode) throws FingerprintException {
        try {
            int ret = 0;
            int imgLen = 0;
            int fpsta 		= 0;
            int quality 	= 0;
            byte[] dstBuf = null;
            byte[] status = new byte[1];
            status[0] = 0;
            int antiFakeLevel = ANTI_FAKE_LEVEL_HIGH;
            int[] std = new int[4];
            long tStart = 0;

            dstBuf = new byte[outWidth * outHeight];
            // A level outside 0..2 falls back to the high anti-fake level.
            if (deviceParams.AntiFakeLevel >=0 && deviceParams.AntiFakeLevel <=2)
                antiFakeLevel=deviceParams.AntiFakeLevel;
            do {
                if (SENSOR_CAPTURE_MODE_AUTO == captureMode) {
                    switch (fpsta) {
                        case 0:
                            {
                                // With no finger present, the break leaves the switch with state
                                // 0, the loop exits, and imgLen 0 leads to the -20006 failure
                                // below.
                                ZKFPI_GetGPIO(index, (byte) 0x01, status);
                                if (status[0] == 0) {
                                    fpsta = 0;
                                    imgLen = 0;
                                    break;
                                } else {
                                    // Main LEDs on and a 10-unit sleep before the first frame, and
                                    // the fake status is reset so a missed anti-fake step reports
                                    // a fake.
                                    ZKFPI_SetGPIO(index, REG_LED, OPEN_MAIN_LED);
                                    try {
                                        Thread.sleep(10);
                                    } catch (InterruptedException e) {
                                        e.printStackTrace();
                                    }
                                    fpsta = 1;
                                    deviceParams.FingerFakeStatus = FAKE_FINGER;
                                }
                            }
                            // Starts the 2000 timeout that state 1 uses to give up waiting for a
                            // good frame.
                            tStart = System.currentTimeMillis();
                            break;
                        case 1:
                            ZKFPI_GetImage(index, imageBuf, 1600 * 1200);
                            // With the fake check on, std receives four block scores that must
                            // each reach BLOCK_SCORE_MIN.
                            if (deviceParams.checkFakeFunOn > 0)
                                SilkidService.silkidComputeMainFIQEx(deviceParams.hCorrect, imageBuf,
                                        distortionParams.getOrgWidth(), distortionParams.getOrgHeight(),
                                        distortionParams.getDstWidth(), distortionParams.getDstHeight(), std);
                            quality = SilkidService.silkidComputeMainFIQ(imageBuf, 1600, 1200);
                            ret = check_quality(quality,(int)(System.currentTimeMillis()-tStart));
                            LogHelper.i("check_quality quality="+quality+",ret="+ret);
                            LogHelper.i("std[0]:"+std[0]+",std[1]:"+std[1]+",std[2]:"+std[2]+",std[3]:"+std[3]);
                            // A frame is accepted when quality passes and, if the fake check is
                            // on, all four scores are at least 10; otherwise state 1 repeats with
                            // a new frame.
                            if (((deviceParams.checkFakeFunOn <= 0) || ((std[0] >= BLOCK_SCORE_MIN) &&
                                    (std[1] >= BLOCK_SCORE_MIN) && (std[2] >= BLOCK_SCORE_MIN) && (std[3] >= BLOCK_SCORE_MIN)))
                                    && (ret == 1))
                            {
                                deviceParams.lastNFIQ = quality;
                                if (deviceParams.checkFakeFunOn > 0) {
                                    // Switches to the fake-detect LEDs so state 2 reads its frame
                                    // under them; the accepted frame is handed in first with flag
                                    // 1.
                                    ZKFPI_SetGPIO(index, REG_LED, OPEN_FAKE_LED);
                                    SilkidService.silkidAntiFakeSetImage(imageBuf, 1600, 1200, 1);
                                }
                                SilkidService.silkidBayerSmoothWithGreenOnly(imageBuf, 1600, 1200);
                                // The corrected image goes into dstBuf and waits there until state
                                // 3, because states 2 and 3 overwrite imageBuf.
                                imgLen = CorrectFingerImage(imageBuf,dstBuf,outWidth * outHeight, outWidth, outHeight);
                                fpsta = 2;
                            } else if ((int)(System.currentTimeMillis()-tStart) > 2000){
                                // 2 secs
                                fpsta = 0;
                                imgLen = 0;
                                ZKFPI_SetGPIO(index, REG_LED, CLOSE_ALL_LED);
                            }
                            break;
                        case 2:
                        {
                            if (deviceParams.checkFakeFunOn > 0) {
                                // Reads a frame under the fake LEDs, then turns the main LEDs back
                                // on for the re-read below.
                                ZKFPI_GetImage(index, imageBuf, 1600 * 1200);
                                ZKFPI_SetGPIO(index, REG_LED, OPEN_MAIN_LED);
                                // The status is read only when the second image is taken; a
                                // quality failure on the re-read frame forces FAKE_FINGER whatever
                                // the anti-fake status was.
                                if (SilkidService.silkidAntiFakeSetImage(imageBuf, 1600, 1200, 0) > 0) {
                                    int[] temp = new int[1];
                                    SilkidService.silkidAntiFakeGetStatus(temp, antiFakeLevel);		//0-low level; 1-middle level; 2-high level
                                    deviceParams.FingerFakeStatus = temp[0];
                                    ZKFPI_GetImage(index, imageBuf, 1600 * 1200);
                                    quality = SilkidService.silkidComputeMainFIQ(imageBuf, 1600, 1200);
                                    ret = check_quality(quality,(int)(System.currentTimeMillis()-tStart));
                                    LogHelper.i("check_quality quality 2="+quality+",ret="+ret);
                                    if (0 == ret)
                                        deviceParams.FingerFakeStatus = FAKE_FINGER;
                                }
                            }
                            // Without the fake check, FingerFakeStatus stays FAKE_FINGER from
                            // state 0.
                            fpsta = 3;
                        }
                        break;
                        case 3:
                            fpsta = 0;
                            // Copies imgLen corrected bytes over the raw frame, so the caller's
                            // buffer ends up with the output image.
                            System.arraycopy(dstBuf,0,imageBuf,0,imgLen);
                            ZKFPI_SetGPIO(index, REG_LED, CLOSE_ALL_LED);
                            break;
                        default:
                            break;
                    }
                } else {
                    // Non-auto mode: one frame with no presence or quality gate; the state stays
                    // 0, so the loop runs once.
                    fpsta = 0;
                    ZKFPI_SetGPIO(index, REG_LED, OPEN_MAIN_LED);
                    ZKFPI_GetImage(index, imageBuf,1600 * 1200);
                    quality = SilkidService.silkidComputeMainFIQ(imageBuf, 1600, 1200);
                    deviceParams.lastNFIQ = quality;
                    SilkidService.silkidBayerSmoothWithGreenOnly(imageBuf, 1600, 1200);
                    imgLen = CorrectFingerImage(imageBuf,dstBuf,outWidth * outHeight, outWidth, outHeight);
                    System.arraycopy(dstBuf,0,imageBuf,0,imgLen);
                }
            } while (fpsta > 0);
            // Zero length here means no finger, a timeout, or a failed correction.
            if ( imgLen <= 0){
                throw FingerprintException.GetIMAGEFail(-20006);
            }
        } catch (FingerprintException e) {
            LogHelper.e("DetectFinger " + index + " failed!" + "Reason: " + e.getMessage() + "Internal error code: " + e.getErrorCode());
            // Every failure, including GPIO and read errors, is rethrown as DetIMAGEFail with the
            // original internal code.
            throw FingerprintException.DetIMAGEFail(e.getInternalErrorCode());
        }
    }

    /**
     * Mutable per-device state shared by open, DetectFinger and the public getters and setters.
     */
    class DeviceParams
    {
        /**
         * SilkidService correction handle; 0 means none, which FreeCorrectParam and
         * UpdateTargetSize check.
         */
        public long hCorrect 					= 0;
        public int checkFakeFunOn 				= 0;
        public int FingerFakeStatus 			= -1;	    // 0 fake; 1 real finger
        public int captureMode 					= 0;		//0-auto; 1-stream
        public int imageArea 					= 0;
        public float dpi 						= SENSOR_BASE_DPI;
        public int correct_quality 				= 0;
        public int invert 						= 0; // 0x1000 bit
        public int denoise 						= 0;			//0x2000 bit	//1 - open denoise function,0 - close
        public int flip     				    = 0;					//0x4000 bit
        public int mirror 						= 0;			//0x8000 bit
        public byte[] oriBuffer                 = null;
        public byte[] CorrectUniformBlack   	= null;
        public int bUniform;
        /**
         * Defaults to 0; DetectFinger uses it only when it lies in 0..2.
         */
        public int AntiFakeLevel;
        public int lastNFIQ 					= 0;			// quality of the last accepted image
    }
}
