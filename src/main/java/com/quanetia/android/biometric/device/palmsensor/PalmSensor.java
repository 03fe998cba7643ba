/*
 * Drives a palm vein sensor through the native PalmCap library, with a native handle where zero
 * means not open. open sets up the transport and gets the handle. It then reads image size and
 * firmware version, captures one discarded frame, arms the watchdog with 5 and starts a keep-alive
 * thread. Listeners are stored per index; startCapture hands the index to the thread pool, whose
 * loop calls capture and status here. Calls that reach the handle hold deviceLock. The parameter,
 * status and LED calls return -1 or false when no handle is open. close undoes open in reverse:
 * watchdog off, keep-alive stopped, handle closed, then transport closed and freed.
 */
package com.quanetia.android.biometric.device.palmsensor;

import android.content.Context;

import com.quanetia.android.biometric.core.device.BiometricDevice;
import com.quanetia.android.biometric.core.device.TransportType;
import com.quanetia.android.biometric.core.device.usb.ZKUSBHOSTAPIService;
import com.quanetia.android.biometric.core.exception.BiometricTransportException;
import com.quanetia.android.biometric.core.utils.LogHelper;
import com.quanetia.android.biometric.core.utils.ToolUtils;
import com.quanetia.android.biometric.device.palmsensor.exception.PalmException;
import com.quanetia.biometric.PalmCap;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

/**
 * <p/>
 * 掌静脉传感器设备
 *
 *************************************************************************/
public class PalmSensor extends BiometricDevice implements PalmInterface {
    // SDK LIBRARY VERSION
    public static int version_code = 1;
    public static String version_name = "1.0.6";

    /**
     * Built once at class load, for example "1.0.6\tbuild1"; later changes to the public static
     * fields do not alter it.
     */
    private static final String SDK_Version = version_name + "\t" + "build" + version_code;
    /**
     * Shared by caller threads, capture threads and the keep-alive thread, so native calls on one
     * handle never overlap.
     */
    protected Object deviceLock = new Object();

    /**
     * Both stay 0 until open reads them; capture threads size their buffer as width times height.
     */
    private int imageWidth = 0;
    private int imageHeight = 0;
    private int MajorVer = 0;    //打开设备后读取版本号
    private int MinorVer = 0;

    /**
     * Milliseconds each capture thread sleeps before every frame.
     */
    private int nCaptureInterval = 100;        //循环采图的默认间隔为100

    private String strSerialNumber = "";

    /**
     * Set by open and reset to 0 by close.
     */
    private long mhDevice = 0;

    /**
     * Created in open and cancelled in close; controlLED returns false while it is null.
     */
    private ZKPalmSensorKeepaliveThread mKeepAliveThread = null; //维持线程（每2s执行一次wdt_reset, 以及LED延时关灯）

    // Palm vein capturing listener list
    public final static String KEY_CAPTURE_LISTENER_PREFIX = "key.working.listener.";
    /**
     * Keyed by KEY_CAPTURE_LISTENER_PREFIX plus the index, for example "key.working.listener.0",
     * the same key a capture thread uses to fetch its listener.
     */
    private Map<String, PalmCaptureListener> palmVeinCaptureListenerList = new HashMap<String, PalmCaptureListener>();

    /**
     * Chooses which native open call open uses, so it must be set before open.
     */
    private boolean mbLibusb = false;

    public int getCaptureInterval() {
        return nCaptureInterval;
    }

    public void setCaptureInterval(int interVal) {
        // Values below 5 are ignored and the old interval stays; for example 3 leaves 100 in
        // place.
        if (interVal >= 5)//最小间隔为5ms 
        {
            nCaptureInterval = interVal;
        }
    }

    public void setLibusbFlag(boolean blibUsb) {
        mbLibusb = blibUsb;
    }

    /**
     * 功能说明:返回静脉模块SDK的版本号
     * 函数参数:
     */
    public String getSDKVersion() {
        return SDK_Version;
    }

    /**
     * 功能说明:获取静脉扫描仪图像的宽度(像素)
     * 函数参数:
     */
    public int getImageWidth() {
        return imageWidth;
    }

    /**
     * 功能说明:获取静脉扫描仪图像的高度(像素)
     * 函数参数:
     */
    public int getImageHeight() {
        return imageHeight;
    }

    /**
     * 功能说明:获得静脉传感器设备的序列号
     * 函数参数:
     */
    public String getSerialNumber() {
        // Asks the transport for device 0 on every call, whatever index was opened.
        return transportDevice.getSerialNumber(0);
    }

    /**
     * 功能说明:返回静脉扫图模块的固件版本号
     * 函数参数:
     */
    public String getFirmwareVersion() {
        // Gives "0.0" before open has read the firmware word.
        return MajorVer + "." + MinorVer;
    }

    /**
     * 构造函数
     */
    public PalmSensor(Context context, TransportType transportType, Map<String, Object> parameters) {
        super(context, transportType, parameters);
    }

    public PalmSensor() {
    }

    public Map<String, PalmCaptureListener> getPalmCaptureListenerList() {
        return palmVeinCaptureListenerList;
    }

    @Override
    public void open(int index) throws PalmException {
        synchronized (deviceLock) {
            try {
                //Step1 : Init service
                transportDevice.init();

                //Step2 : Open transport
                transportDevice.open(index);

                // The cast needs the connection service to be a ZKUSBHOSTAPIService; any other
                // type throws ClassCastException here.
                ZKUSBHOSTAPIService basehost = (ZKUSBHOSTAPIService) transportDevice.getConnectionService();

                // The libusb path passes raw USB identifiers, file descriptor and endpoints; the
                // other path passes the service object itself.
                if (mbLibusb) {
                    mhDevice = PalmCap.openDeviceByFD(basehost.getVendorID(), basehost.getProductID(), basehost.getBusNum(), basehost.getDevAddr(), basehost.getFD(), basehost.getInEndPointAddr(), basehost.getOutEndPointAddr());
                } else {
                    mhDevice = PalmCap.openDeviceByAndroidHost(basehost);
                }
                // On a zero handle, the transport is closed and freed before throwing. The caller
                // then has nothing to close, and no watchdog or keep-alive thread has been
                // started.
                if (0 == mhDevice) {
                    transportDevice.close(index);
                    transportDevice.free(index);
                    throw PalmException.openPalmSensorFailed(-1);
                }

                //Get width and height.
                int[] retSize = new int[1];
                byte[] paramValue = new byte[64];

                // retSize[0] is set before each call and paramValue is reused. Width and height
                // come back as 4-byte values that ToolUtils.byteArrayToInt decodes.
                retSize[0] = 4;
                PalmCap.getParameter(mhDevice, 1, paramValue, retSize);
                imageWidth = ToolUtils.byteArrayToInt(paramValue);

                retSize[0] = 4;
                PalmCap.getParameter(mhDevice, 2, paramValue, retSize);
                imageHeight = ToolUtils.byteArrayToInt(paramValue);

                //Get version information.
                retSize[0] = 64;
                PalmCap.getParameter(mhDevice, 202, paramValue, retSize);
                int iFWVersion = ToolUtils.byteArrayToInt(paramValue);

                // Only the low 16 bits count: a word of 0x0105 gives MajorVer 1 and MinorVer 5,
                // shown as "1.5".
                MajorVer = ((iFWVersion >> 8) & 0xFF);
                MinorVer = (iFWVersion & 0xFF);
                LogHelper.i("major version=" + MajorVer + ",minor version=" + MinorVer);

                // One full frame is captured and thrown away; its return value is not checked.
                byte[] tempBuffer = new byte[imageWidth * imageHeight];
                PalmCap.capture(mhDevice, tempBuffer, imageWidth * imageHeight);
                tempBuffer = null;

                //重启看门狗
                wdtEnable(5);//5秒启动看门狗

                // Started last, after the watchdog is armed. The keep-alive loop sleeps 100 ms per
                // pass and calls wdtReset every 20 passes, about every 2 s.
                mKeepAliveThread = new ZKPalmSensorKeepaliveThread(this);
                new Thread(mKeepAliveThread).start();

            } catch (BiometricTransportException e) {
                // Only transport exceptions are mapped here; the PalmException thrown for a zero
                // handle passes through unchanged.
                LogHelper.e("Open palm sensor " + index + " failed!Reason: " + e.getMessage() + "Internal error code: " + e.getErrorCode());
                throw PalmException.openPalmSensorFailed(e.getInternalErrorCode());
            }
        }
    }

    @Override
    public void close(int index) throws PalmException {
        synchronized (deviceLock) {
            try {
                // wdtEnable(0) must run while mhDevice is still set, since wdtEnable returns early
                // once the handle is 0.
                if (null != mKeepAliveThread) {
                    wdtEnable(0);
                    // Waits up to 5 s for the keep-alive loop to end, while this thread holds
                    // deviceLock.
                    mKeepAliveThread.cancel();
                    mKeepAliveThread = null;
                }

                // The check lets close run again without closing the handle twice. Transport close
                // and free still run in that case.
                if (0 != mhDevice) {
                    PalmCap.closeDevice(mhDevice);
                    mhDevice = 0;
                }

                transportDevice.close(index);

                transportDevice.free(index);
            } catch (BiometricTransportException e) {
                LogHelper.e("Close palm sensor " + index + " failed!Reason: " + e.getMessage() + "Internal error code: " + e.getErrorCode());
                throw PalmException.closePalmSensorFailed(e.getInternalErrorCode());
            }
        }
    }

    @Override
    public void setPalmCaptureListener(int index, PalmCaptureListener listener) {
        // Replaces any listener for the same index. Capture threads read their listener once when
        // built, so a replacement reaches only threads started afterwards.
        palmVeinCaptureListenerList.put(KEY_CAPTURE_LISTENER_PREFIX + index, listener);
    }

    @Override
    public void startCapture(int index) throws PalmException {
        synchronized (deviceLock) {
            // The check needs a non-empty listener map, not an entry for this particular index.
            if (index >= 0 && palmVeinCaptureListenerList.size() > 0) {
                //启动指定index的采图线程
                PalmCaptureThreadPool.start(this, index);
                LogHelper.d("Start palm capture thread " + index + " OK");
            } else {
                LogHelper.e("Start palm capture thread failed!");
                throw PalmException.startCaptureThreadFailed();
            }
        }
    }

    @Override
    public void destroy() {
        synchronized (deviceLock) {
            // Capture threads are cancelled first, each waiting up to 2 s, before the listeners
            // and the transport are cleared.
            PalmCaptureThreadPool.destroy();
            palmVeinCaptureListenerList.clear();
            transportDevice.destroy();
        }
    }

    @Override
    public void stopCapture(int index) throws PalmException {
        // Uses the same checks as startCapture but runs without deviceLock.
        if (index >= 0 && palmVeinCaptureListenerList.size() > 0) {
            //销毁指定index的采图线程
            PalmCaptureThreadPool.cancel(this, index);
        } else {
            LogHelper.e("Stop palm capture thread failed!");
            throw PalmException.stopCaptureThreadFailed();
        }
    }

    /**
     * 功能说明: 设置静脉传感器的参数
     * 函数参数:	1.index: 设备索引
     * 			2.code: 参数Code
     * 			3.paramValue: 需要设置的参数值buf
     * 			4.size: paramValue中有效数据的字节数
     * 返回值: 底层接口的返回值; 设备未打开时返回-1
     */
    public int setParameter(int index, int code, byte[] paramValue, int size) {
        synchronized (deviceLock) {
            // The index argument is not used; this, getParameter, status, capture and reset all
            // act on the single handle.
            if (0 != mhDevice) {
                return PalmCap.setParameter(mhDevice, code, paramValue, size);
            } else {
                return -1;
            }
        }
    }

    public int getParameter(int index, int code, byte[] paramValue, int[] retSize) {
        synchronized (deviceLock) {
            if (0 != mhDevice) {
                // Fills paramValue from the native parameter read; retSize carries the byte count
                // in, as open sets it before each call.
                return PalmCap.getParameter(mhDevice, code, paramValue, retSize);
            } else {
                return -1;
            }
        }
    }

    /**
     * 函数功能: 控制指定索引设备的LED, 并由维持线程在延时后关闭.
     *
     * @param index    [0-N], 设备序列
     * @param ledIndex led索引， 0 关灯
     * @param timeout  延时关灯时间，单位100ms
     */
    public boolean controlLED(int index, int ledIndex, int timeout) {
        synchronized (deviceLock) {
            if (0 != mhDevice) {
                // Turning the LED off forces timeout 0, and a zero delay stops the keep-alive
                // thread's pending auto-off.
                if (ledIndex == 0) timeout = 0;

                if (null != mKeepAliveThread) {
                    // timeout is in 100 ms units: 30 becomes 3000 ms, after which the keep-alive
                    // thread calls controlLED(0, 0, 1).
                    mKeepAliveThread.setDelayCloseLed(timeout * 100);
                } else {
                    return false;
                }


                // Packs ledIndex into the low byte and timeout into the next byte. For example,
                // ledIndex 2 and timeout 30 give 2 + (30 << 8) = 7682, sent as little-endian bytes
                // 02 1E 00 00.
                int value = (byte) (ledIndex & 0xff) + ((byte) (timeout & 0xff) << 8);
                int ret = PalmCap.setParameter(mhDevice, 2004, int2ByteArray(value), 4);

                // True only when the native call returns 0.
                return (0 == ret);
            } else {
                return false;
            }
        }
    }

    /**
     * 函数功能: 获取设备的状态; 设备未打开时返回-1
     */
    public int status(int index) {
        synchronized (deviceLock) {
            if (0 != mhDevice) {
                // Capture threads treat a negative value as a failure and count it toward their
                // exception limit.
                return PalmCap.status(mhDevice);
            } else {
                return -1;
            }
        }
    }

    public void wdtEnable(int timeOut) {
        if (mhDevice == 0) {
            return;
        }

        synchronized (deviceLock) {
            // open passes 5 to arm the watchdog, and close passes 0 to turn it off.
            PalmCap.wdtEnable(mhDevice, timeOut);
        }
    }

    public void wdtReset() {
        if (mhDevice == 0) {
            return;
        }

        synchronized (deviceLock) {
            // Checked again under the lock, since close may have freed the handle meanwhile.
            if (mhDevice == 0) {
                return;
            }
            // Called by the keep-alive thread about every 2 s.
            PalmCap.wdtReset(mhDevice);
        }
    }

    /**
     * 功能说明:立即采集一幅静脉图片
     *
     * @throws PalmException
     * @函数参数:
     */
    public void capture(int index, byte[] pvImg) throws PalmException {
        synchronized (deviceLock) {
            //size check
            if (pvImg.length < imageWidth * imageHeight) {
                LogHelper.e("CaptureFail, not enough buffer");
                throw PalmException.CaptureFail(-1);
            }

            Arrays.fill(pvImg, (byte) 0);
            int ret = PalmCap.capture(mhDevice, pvImg, pvImg.length);
            // Zero also counts as failure. The capture thread catches this, checks status and
            // reports onCapture(-1, null).
            if (ret <= 0) {
                throw PalmException.CaptureFail(ret);
            }
        }
    }

    /**
     * 功能说明:ResetEx
     *
     * @throws PalmException
     * @函数参数: index: 0 ~ N
     */
    public void resetEx(int index) throws PalmException {
        synchronized (deviceLock) {
            try {
                //Step1 : Init service
                transportDevice.init();

                //Step2 : Open transport
                transportDevice.open(index);

                Object objHost = transportDevice.getConnectionService();

                // The reboot goes through the connection service, so no native handle is needed.
                // The transport is then closed but not freed.
                PalmCap.rebootEx(objHost);

                transportDevice.close(index);

            } catch (BiometricTransportException e) {
                LogHelper.e("Open fingerprint sensor " + index + " failed!Reason: " + e.getMessage() + "Internal error code: " + e.getErrorCode());
                throw PalmException.openPalmSensorFailed(e.getInternalErrorCode());
            }
        }
    }

    /**
     * 功能说明:Reset
     *
     * @throws PalmException
     * @函数参数: index: 0 ~ N
     */
    public void reset(int index) throws PalmException {
        synchronized (deviceLock) {
            if (0 != mhDevice) {
                // Does nothing when no handle is open; mhDevice keeps its value after the reboot
                // call.
                PalmCap.reboot(mhDevice);
            }
        }

    }

    /**
     * Reads a little-endian 16-bit value: bytes {0x34, 0x12} give 0x1234 = 4660. A null or
     * too-short buffer also gives 0.
     */
    public static int byteArray2Short(byte[] bufValue, int offset) {
        if (null == bufValue) return 0;

        if (bufValue.length < offset + 2) return 0;
        int value = bufValue[offset + 0] & 0xFF;
        value += (bufValue[offset + 1] << 8) & 0xFF00;

        return value;
    }

    /**
     * Writes little-endian: 7682 becomes {0x02, 0x1E, 0x00, 0x00}; the byte casts keep only the
     * low 8 bits of each shifted part.
     */
    public static byte[] int2ByteArray(int number) {
        byte[] value = new byte[4];
        value[0] = (byte) (number & 0xff);
        value[1] = (byte) ((number & 0xff00) >> 8);
        value[2] = (byte) ((number & 0xff0000) >> 16);
        value[3] = (byte) ((number & 0xff000000) >> 24);
        return value;
    }

    /**
     * The masked parts do not overlap, so addition acts as bitwise OR: {0x01, 0, 0, 0x80} gives
     * 0x80000001, a negative int. Null or short input gives 0.
     */
    public static int byteArray2Int(byte[] bufValue, int offset) {
        if (null == bufValue) return 0;

        if (bufValue.length < offset + 4) return 0;
        int value = bufValue[offset + 0] & 0xFF;
        value += (bufValue[offset + 1] << 8) & 0xFF00;
        value += (bufValue[offset + 2] << 16) & 0xFF0000;
        value += (bufValue[offset + 3] << 24) & 0xFF000000;

        return value;
    }
}
