/*
 * Drives a fingerprint module over the transport inherited from BiometricDevice. Each request is
 * framed as a FingerprintData packet, and each reply is read back as a 13-byte header plus an
 * optional payload. Single-reply commands go through controlDevice, which sends the packet and
 * reads up to three replies until one echoes the sent command. Multi-part transfers take other
 * paths: image retrieval pulls extended packets through readDataExt and acknowledges each one,
 * while enrollment and upgrade send once with sendCMDData and then read repeatedly with
 * readCMDData. Public entry points serialize on the inherited deviceLock; the _imp helpers are
 * called from code that already holds it, relying on Java's reentrant monitors.
 */
package com.quanetia.android.biometric.module.fingerprint;

import android.content.Context;

import com.quanetia.android.biometric.core.device.BiometricDevice;
import com.quanetia.android.biometric.core.device.TransportType;
import com.quanetia.android.biometric.core.exception.BiometricTransportException;
import com.quanetia.android.biometric.core.utils.LogHelper;
import com.quanetia.android.biometric.module.fingerprint.exception.FingerprintSensorException;
import com.quanetia.android.biometric.module.fingerprint.meta.FingerprintData;
import com.quanetia.android.biometric.module.fingerprint.meta.FingerprintDataExt;
import com.quanetia.android.biometric.module.fingerprint.meta.FingerprintImage;

import java.util.HashMap;
import java.util.Map;

public class FingerprintSensor extends BiometricDevice implements FingerprintInterface {
    /**
     * Listeners are stored under this prefix followed by the device index, so index 0 maps to the
     * prefix plus "0".
     */
    public static final String KEY_CAPTURE_LISTENER_PREFIX = "key.capture.listener.";
    private static final int STATUS_NO_DATA = 1;
    private static final int STATUS_NO_REP = 2;
    private static final String gVersion = "2.0.27\t20180130";
    /**
     * Payload length from the most recent acquireTemplate whose command succeeded, including the
     * call made by clearLastBuffer before each capture start; it is updated even when that length
     * is 0.
     */
    private int lastTempLen = 0;
    /**
     * Set in open when the algorithm-version option reads 63 or 15; nothing in this class sets it
     * back to false.
     */
    private boolean mbNIDFPModule = false;
    /**
     * Becomes true only after both transport close and free succeed, and false again after a
     * successful open.
     */
    private boolean mbClose = false;
    /**
     * Plain HashMap written by setFingerprintCaptureListener without deviceLock and exposed
     * directly by its getter; startCapture, stopCapture and setFingerprintCaptureMode only test
     * that it is non-empty.
     */
    private Map<String, FingerprintCaptureListener> fingerprintCaptureListenerList = new HashMap();
    /**
     * Only enrollByScan calls this listener, reporting each intermediate capture.
     */
    private NIDFPModuleListener mNIDModuleListener = null;

    public FingerprintSensor(Context context, TransportType transportType, Map<String, Object> params) {
        super(context, transportType, params);
    }

    public Map<String, FingerprintCaptureListener> getFingerprintCaptureListenerList() {
        return this.fingerprintCaptureListenerList;
    }

    public boolean isClosed() {
        return this.mbClose;
    }

    /**
     * Opens the transport, then probes and configures the module; any failure after the transport
     * is initialised closes and frees it before the exception leaves.
     */
    @Override
    public void open(int index) throws FingerprintSensorException {
        synchronized (this.deviceLock) {
            try {
                this.transportDevice.init();
                this.transportDevice.open(index);
                try {
                    // Pauses 100 ms between opening the transport and sending the first command;
                    // an interrupt only prints its stack trace and does not stop the open.
                    Thread.sleep(100L);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                this.transportDevice.setCtlRetryFlag(true);
                try {
                    int[] algVersion = new int[1];
                    // Option -86 is read as the algorithm version; this read and the
                    // firmware-version read below share one catch, so if either throws, the
                    // fallback at the catch runs and the detection result stands as far as it got.
                    getSysOption_imp(index, (byte) -86, algVersion);
                    LogHelper.d("alg version:" + algVersion[0]);
                    if (algVersion[0] == 63 || algVersion[0] == 15) {
                        LogHelper.i("It's nidfp module firmware");
                        this.mbNIDFPModule = true;
                    }
                    int[] fwVersion = new int[1];
                    getSysOption_imp(index, (byte) 110, fwVersion);
                    LogHelper.d("firmware version:" + fwVersion[0]);
                } catch (FingerprintSensorException e2) {
                    // Fallback when either version query fails: writes option 98 = 58. Unlike the
                    // queries, a failure here propagates to the FingerprintSensorException handler
                    // below.
                    setSysOption_imp(index, (byte) 98, 58);
                }
                // Only non-NID modules receive option -126 = 48 and option 80 = 50; enrollByScan
                // later rewrites option -126 to 49.
                if (!this.mbNIDFPModule) {
                    setSysOption_imp(index, (byte) -126, 48);
                    setSysOption_imp(index, (byte) 80, 50);
                }
                this.mbClose = false;
            } catch (BiometricTransportException e3) {
                try {
                    this.transportDevice.close(index);
                    this.transportDevice.free(index);
                } catch (BiometricTransportException e4) {
                    e4.printStackTrace();
                }
                LogHelper.e("Open fingerprint sensor " + index + " failed!Reason: " + e3.getMessage() + "Internal error code: " + e3.getErrorCode());
                // The transport failure is reported with the transport's internal error code,
                // after the cleanup above has been attempted.
                throw FingerprintSensorException.openFingerprintSensorFailed(e3.getInternalErrorCode());
            } catch (FingerprintSensorException e5) {
                // A command that fails after the transport opened leaves it closed and freed too.
                try {
                    this.transportDevice.close(index);
                    this.transportDevice.free(index);
                } catch (BiometricTransportException e4) {
                    e4.printStackTrace();
                }
                throw e5;
            }
        }
    }

    /**
     * mbClose stays unchanged if either transport call throws; the transport exception is
     * rewrapped with its internal error code.
     */
    @Override
    public void close(int index) throws FingerprintSensorException {
        synchronized (this.deviceLock) {
            try {
                this.transportDevice.close(index);
                this.transportDevice.free(index);
                this.mbClose = true;
            } catch (BiometricTransportException e) {
                LogHelper.e("Close fingerprint sensor " + index + " failed!Reason: " + e.getMessage() + "Internal error code: " + e.getErrorCode());
                throw FingerprintSensorException.closeFingerprintSensorFailed(e.getInternalErrorCode());
            }
        }
    }

    /**
     * Writes option -91 = 49 and then sends command -104. Any failure is printed and swallowed, so
     * callers get no signal that the module did not respond.
     */
    public void sleep(int index) {
        synchronized (this.deviceLock) {
            try {
                // setSysOption_imp is used directly because this method already holds deviceLock.
                setSysOption_imp(index, (byte) -91, 49);
                FingerprintData packet = new FingerprintData();
                FingerprintData response = new FingerprintData();
                packet.setCommand((byte) -104);
                controlDevice(index, packet, response, 2000);
            } catch (FingerprintSensorException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Sends command -103 only; it does not rewrite the option -91 that sleep set. Failures are
     * printed and swallowed.
     */
    public void wakeUp(int index) {
        synchronized (this.deviceLock) {
            try {
                FingerprintData packet = new FingerprintData();
                FingerprintData response = new FingerprintData();
                packet.setCommand((byte) -103);
                controlDevice(index, packet, response, 2000);
            } catch (FingerprintSensorException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Writes the given value to option 81 under deviceLock; errors are printed, not thrown.
     */
    public void setTemplateFmt(int index, int fmt) {
        synchronized (this.deviceLock) {
            try {
                setSysOption_imp(index, (byte) 81, fmt);
            } catch (FingerprintSensorException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Toggles option -89 between 49 (mode 1) and 50 (mode 2), writing and then saving only when
     * the current value is the opposite one; any other mode, or a value that is neither 49 nor 50,
     * leaves the module untouched. Each of the three calls takes deviceLock separately.
     */
    public void setUSBMode(int index, int mode) {
        try {
            if (1 == mode) {
                int[] outVal = new int[1];
                getSysOption(index, (byte) -89, outVal);
                if (outVal[0] == 50) {
                    setSysOption(index, (byte) -89, 49);
                    saveSysOption(index);
                }
            } else if (2 == mode) {
                int[] outVal2 = new int[1];
                getSysOption(index, (byte) -89, outVal2);
                if (outVal2[0] == 49) {
                    setSysOption(index, (byte) -89, 50);
                    saveSysOption(index);
                }
            }
        } catch (FingerprintSensorException e) {
            e.printStackTrace();
        }
    }

    /**
     * Reads one reply frame into buffer and returns its byte count, or 0 when no header byte
     * arrived within timeout. The 13-byte header is gathered first; it then fixes the total
     * length, and the rest is read.
     */
    private int readData(int index, byte[] buffer, int length, int timeout) throws FingerprintSensorException {
        try {
            int readlen = 0;
            int readheadlen = 0;
            // Both scratch buffers are 16384 bytes, so a single USB read, which may return more
            // than the header, always fits.
            byte[] readbuf = new byte[16384];
            byte[] readheadbuf = new byte[16384];
            FingerprintData respData = new FingerprintData();
            long now = System.currentTimeMillis();
            while (true) {
                if (System.currentTimeMillis() - now > timeout) {
                    break;
                }
                // USB reads ask for a whole buffer at once, so one read can deliver the entire
                // frame; other transports ask only for the header bytes still missing, so the
                // header never overshoots 13.
                if (this.transportDevice.getType() == TransportType.USB) {
                    readlen = this.transportDevice.read(index, readbuf, readbuf.length, timeout);
                } else {
                    readlen = this.transportDevice.read(index, readbuf, 13 - readheadlen, timeout);
                }
                if (readlen > 0) {
                    System.arraycopy(readbuf, 0, readheadbuf, readheadlen, readlen);
                    readheadlen += readlen;
                }
                if (readheadlen >= 13) {
                    LogHelper.i("read head succ!");
                    break;
                }
            }
            // A zero return lets callers tell "no reply" apart from a bad reply, which throws
            // below instead.
            if (readheadlen == 0) {
                return 0;
            }
            respData.unpacketHeadData(readheadbuf);
            if (!respData.isVaildHeadData()) {
                throw FingerprintSensorException.invalidFingerprintData();
            }
            int alllen = 0;
            System.arraycopy(readheadbuf, 0, buffer, 0, readheadlen);
            int readlen2 = 0 + readheadlen;
            // A frame with payload is header + payload + 4 trailing bytes, e.g. a bufferSize of
            // 512 gives 13 + 512 + 4 = 529; command 114 replies and empty ones are header-only
            // (13), whatever bufferSize says.
            if (respData.getBufferSize() > 0 && respData.getCommand() != 114) {
                alllen = respData.getBufferSize() + 13 + 4;
            } else {
                alllen = 13;
            }
            // The caller's buffer must hold the whole frame; for controlDevice and readCMDData
            // that is 16384 bytes.
            if (alllen > length) {
                throw FingerprintSensorException.bufferNotEnoughWhenReadData();
            }
            long l = System.currentTimeMillis();
            // If a USB read already delivered the whole 529-byte frame, readlen2 starts at 529 and
            // this loop is skipped. The timeout restarts after every read that returns data, so a
            // slow but steady stream is not cut off; each read itself waits up to 2000 ms.
            while (readlen2 < alllen && System.currentTimeMillis() - l < timeout) {
                byte[] readbuf2 = new byte[16384];
                int requ = readbuf2.length;
                if (readbuf2.length > alllen - readlen2) {
                    requ = alllen - readlen2;
                }
                int readlen3 = this.transportDevice.read(index, readbuf2, requ, 2000);
                System.arraycopy(readbuf2, 0, buffer, readlen2, readlen3);
                readlen2 += readlen3;
                if (readlen3 > 0) {
                    l = System.currentTimeMillis();
                }
            }
            // May be less than the computed frame length if the device went quiet; callers only
            // test for 0.
            return readlen2;
        } catch (BiometricTransportException e) {
            LogHelper.e("Read fingerprint data " + index + " failed!Reason: " + e.getMessage() + "Internal error code: " + e.getErrorCode());
            throw FingerprintSensorException.readFingerprintDataFailed(e.getInternalErrorCode());
        }
    }

    /**
     * Packs an extended acknowledgement packet and sends it without waiting for a reply, via write
     * on a serial port or control otherwise, with a 500 ms timeout.
     */
    private void responseDataExt(int index, FingerprintDataExt respData) throws FingerprintSensorException {
        try {
            int buflen = respData.getPacketLength();
            byte[] buffer = new byte[buflen];
            respData.packet(buffer);
            if (this.transportDevice.getType() == TransportType.SERIALPORT) {
                this.transportDevice.write(index, buffer, buflen, 500);
            } else {
                this.transportDevice.control(index, buffer, buflen, 500);
            }
        } catch (BiometricTransportException e) {
            LogHelper.e("responseDataExt " + index + " failed!Reason: " + e.getMessage() + "Internal error code: " + e.getErrorCode());
            throw FingerprintSensorException.responseDataFailed(e.getInternalErrorCode());
        }
    }

    /**
     * Reads one extended packet into buffer and acknowledges it. The ack echoes the reply's packet
     * index and number; its flag starts at -126 and becomes -125 only when the reply flag is 0,
     * -125 or 97.
     */
    private void readDataExt(int index, byte cmd, short nPackets, short nPage, byte[] buffer, int length, int timeout) throws FingerprintSensorException {
        try {
            FingerprintDataExt respData = new FingerprintDataExt();
            FingerprintDataExt packet = new FingerprintDataExt();
            packet.setFlag((byte) -126);
            packet.setCommand(cmd);
            int read_count = 0;
            while (true) {
                int i = read_count;
                read_count++;
                // Up to three reads are made; replies whose command differs from cmd are skipped
                // and the next read is tried.
                if (i < 3) {
                    LogHelper.i("readDataExt read data, try=" + read_count);
                    // No reply leaves the previous packet in buffer, so it is not unpacked again.
                    if (0 == readData(index, buffer, length, timeout)) {
                        LogHelper.e("readDataExt read data timeout");
                        throw FingerprintSensorException.operationTimeout();
                    }
                    respData.unpacket(buffer);
                    // An invalid packet is still answered with the ack, whose flag is still -126,
                    // before the error is thrown.
                    if (!respData.isDataValid()) {
                        responseDataExt(index, packet);
                        LogHelper.e("readDataExt invalid Data");
                        throw FingerprintSensorException.captureFingerprintImageFailed(-20008);
                    } else if (respData.getCommand() != cmd) {
                        LogHelper.w("readDataExt sendcommand = " + ((int) cmd) + "but recive command=" + ((int) respData.getCommand()));
                    } else {
                        byte r_flag = respData.getFlag();
                        packet.setPacketIndex(respData.getPacketIndex());
                        packet.setPacketNumber(respData.getPacketNumber());
                        if (r_flag == 0 || -125 == r_flag || 97 == r_flag) {
                            // read_count already counts the read that just finished, so a matching
                            // success reply on the third read is acknowledged and then reported as
                            // operationTimeout.
                            if (read_count >= 3) {
                                responseDataExt(index, packet);
                                LogHelper.e("readDataExt read data timeout");
                                throw FingerprintSensorException.operationTimeout();
                            }
                            packet.setFlag((byte) -125);
                            responseDataExt(index, packet);
                            return;
                        }
                        // Any other reply flag is acknowledged with flag -126 and thrown as -21000
                        // minus the flag, e.g. flag 5 gives -21005.
                        responseDataExt(index, packet);
                        LogHelper.e("controlDevice operate fail,flag = " + ((int) r_flag));
                        throw FingerprintSensorException.closeFingerprintSensorFailed(-21000 - r_flag);
                    }
                } else {
                    // After three mismatched replies the method returns without error, leaving the
                    // last of them in buffer.
                    return;
                }
            }
        } catch (FingerprintSensorException e) {
            LogHelper.e("readDataExt " + index + " failed!Reason: " + e.getMessage() + "Error code: " + e.getErrorCode() + "Internal error code: " + e.getInternalErrorCode());
            throw e;
        }
    }

    /**
     * Sends one command and returns a status: 0 on success, 1 when the reply flag is 99, 109 or
     * 105, 2 when readData got nothing, or -21000 minus the flag on failure, e.g. flag 4 gives
     * -21004. respData holds the last unpacked reply.
     */
    private int controlDevice(int index, FingerprintData packet, FingerprintData respData, int timeout) throws FingerprintSensorException {
        int ret = 0;
        int readlen = 0;
        try {
            int sendlen = packet.getPacketLength();
            byte[] sendbuf = new byte[sendlen];
            byte[] readbuf = new byte[16384];
            packet.packetData(sendbuf);
            // Serial ports use write with 500 ms; other transports use control with only 100 ms.
            if (this.transportDevice.getType() == TransportType.SERIALPORT) {
                this.transportDevice.write(index, sendbuf, sendlen, 500);
            } else {
                this.transportDevice.control(index, sendbuf, sendlen, 100);
            }
            int read_count = 0;
            while (true) {
                int i = read_count;
                read_count++;
                if (i < 3) {
                    // Each of up to three reads uses the full timeout; a reply echoing a different
                    // command is logged and another read follows.
                    readlen = readData(index, readbuf, readbuf.length, timeout);
                    if (readlen != 0) {
                        respData.unpacketData(readbuf);
                        if (!respData.isDataValid()) {
                            LogHelper.e("controlDevice invalid Data");
                            throw FingerprintSensorException.controlFingerprintDeviceFailed(-20008);
                        } else if (respData.getCommand() != packet.getCommand()) {
                            LogHelper.w("controlDevice sendcommand = " + ((int) packet.getCommand()) + "but recive command=" + ((int) respData.getCommand()));
                        } else {
                            byte r_flag = respData.getFlag();
                            if (99 == r_flag || 109 == r_flag || 105 == r_flag) {
                                ret = 1;
                            } else if (120 != respData.getCommand() && r_flag != 0 && -125 != r_flag && 97 != r_flag) {
                                LogHelper.e("controlDevice operate fail,flag = " + ((int) r_flag));
                                ret = -21000 - r_flag;
                            }
                            break;
                        }
                    } else {
                        // No data at all ends the loop at once with status 2 instead of trying
                        // again.
                        ret = 2;
                        break;
                    }
                } else {
                    break;
                }
            }
            // read_count includes the read just made, so an outcome reached on the third read,
            // whether a reply or status 2, also becomes operationTimeout, as do three mismatched
            // replies.
            if (read_count >= 3) {
                LogHelper.e("controlDevice read data timeout");
                throw FingerprintSensorException.operationTimeout();
            }
            return ret;
        } catch (BiometricTransportException e) {
            LogHelper.e("controlDevice " + index + " failed!Reason: " + e.getMessage() + "Internal error code: " + e.getErrorCode());
            throw FingerprintSensorException.controlFingerprintDeviceFailed(e.getInternalErrorCode());
        }
    }

    /**
     * Sends command 120 with a 10-second reply window; through controlDevice the result can only
     * be 0, 1 or 2, while timeouts and invalid replies arrive as exceptions.
     */
    private void cancelOperate(int index) throws FingerprintSensorException {
        try {
            FingerprintData packet = new FingerprintData();
            FingerprintData respData = new FingerprintData();
            packet.setCommand((byte) 120);
            int rc = controlDevice(index, packet, respData, 10000);
            if (rc < 0) {
                throw FingerprintSensorException.cancelOperationFailed(rc);
            }
        } catch (FingerprintSensorException e) {
            LogHelper.e("cancelOperate " + index + " failed!Reason: " + e.getMessage() + "Error code: " + e.getErrorCode() + "Internal error code: " + e.getInternalErrorCode());
            throw e;
        }
    }

    /**
     * Sends command 17 with the option id in the flag field and the value in the param field,
     * waiting 500 ms. Unlike the getters, a missing reply (status 2) counts as failure here;
     * status 1 is accepted.
     */
    private void setSysOption_imp(int index, byte id, int value) throws FingerprintSensorException {
        try {
            FingerprintData packet = new FingerprintData();
            FingerprintData respData = new FingerprintData();
            packet.setCommand((byte) 17);
            packet.setFlag(id);
            packet.setParam(value);
            int rc = controlDevice(index, packet, respData, 500);
            if (rc < 0 || 2 == rc) {
                throw FingerprintSensorException.cancelOperationFailed(rc);
            }
        } catch (FingerprintSensorException e) {
            LogHelper.e("setSysOption " + index + " failed!Reason: " + e.getMessage() + "Error code: " + e.getErrorCode() + "Internal error code: " + e.getInternalErrorCode());
            throw e;
        }
    }

    /**
     * Locked wrapper for callers that do not already hold deviceLock.
     */
    public void setSysOption(int index, byte id, int value) throws FingerprintSensorException {
        synchronized (this.deviceLock) {
            setSysOption_imp(index, id, value);
        }
    }

    /**
     * Sends command 19 with the option id in the flag field and copies the reply's param into
     * outvalue[0]. Serial ports get 2000 ms instead of 200 ms.
     */
    private void getSysOption_imp(int index, byte id, int[] outvalue) throws FingerprintSensorException {
        try {
            FingerprintData packet = new FingerprintData();
            FingerprintData respData = new FingerprintData();
            packet.setCommand((byte) 19);
            packet.setFlag(id);
            int tm = 200;
            if (this.transportDevice.getType() == TransportType.SERIALPORT) {
                tm = 2000;
            }
            int rc = controlDevice(index, packet, respData, tm);
            if (rc < 0) {
                throw FingerprintSensorException.cancelOperationFailed(rc);
            }
            // Status 2 is not rejected, so with no reply outvalue receives whatever param respData
            // holds.
            outvalue[0] = respData.getParam();
        } catch (FingerprintSensorException e) {
            LogHelper.e("cancelOperate " + index + " failed!Reason: " + e.getMessage() + "Error code: " + e.getErrorCode() + "Internal error code: " + e.getInternalErrorCode());
            throw e;
        }
    }

    /**
     * Locked wrapper around getSysOption_imp; outvalue needs at least one element.
     */
    public void getSysOption(int index, byte id, int[] outvalue) throws FingerprintSensorException {
        synchronized (this.deviceLock) {
            getSysOption_imp(index, id, outvalue);
        }
    }

    /**
     * Sends command 18 under deviceLock with the same 200 ms / 2000 ms serial timeout rule; only
     * negative statuses throw.
     */
    public void saveSysOption(int index) throws FingerprintSensorException {
        synchronized (this.deviceLock) {
            try {
                FingerprintData packet = new FingerprintData();
                FingerprintData respData = new FingerprintData();
                packet.setCommand((byte) 18);
                int tm = 200;
                if (this.transportDevice.getType() == TransportType.SERIALPORT) {
                    tm = 2000;
                }
                int rc = controlDevice(index, packet, respData, tm);
                if (rc < 0) {
                    throw FingerprintSensorException.cancelOperationFailed(rc);
                }
            } catch (FingerprintSensorException e) {
                LogHelper.e("cancelOperate " + index + " failed!Reason: " + e.getMessage() + "Error code: " + e.getErrorCode() + "Internal error code: " + e.getInternalErrorCode());
                throw e;
            }
        }
    }

    /**
     * Sends command -48 under deviceLock; as with saveSysOption, statuses 1 and 2 pass silently.
     */
    public void reset(int index) throws FingerprintSensorException {
        synchronized (this.deviceLock) {
            try {
                FingerprintData packet = new FingerprintData();
                FingerprintData respData = new FingerprintData();
                packet.setCommand((byte) -48);
                int tm = 200;
                if (this.transportDevice.getType() == TransportType.SERIALPORT) {
                    tm = 2000;
                }
                int rc = controlDevice(index, packet, respData, tm);
                if (rc < 0) {
                    throw FingerprintSensorException.cancelOperationFailed(rc);
                }
            } catch (FingerprintSensorException e) {
                LogHelper.e("cancelOperate " + index + " failed!Reason: " + e.getMessage() + "Error code: " + e.getErrorCode() + "Internal error code: " + e.getInternalErrorCode());
                throw e;
            }
        }
    }

    /**
     * Requests the last image with command -125 and streams it back as extended packets. Returns
     * the number of pixel bytes written to imageBuffer, or 0 when the module reports status 1 or
     * 2. size must have room for two elements, receiving the width and the height.
     */
    @Override
    public int retrieveLastImage(int index, byte[] imageBuffer, int[] size) throws FingerprintSensorException {
        synchronized (this.deviceLock) {
            int offset = 0;
            try {
                FingerprintData packet = new FingerprintData();
                FingerprintData respData = new FingerprintData();
                packet.setCommand((byte) -125);
                int timeout = 1000;
                if (this.transportDevice.getType() == TransportType.SERIALPORT) {
                    timeout = 2000;
                }
                int rc = controlDevice(index, packet, respData, timeout);
                if (rc == 2 || rc == 1) {
                    return 0;
                }
                if (rc < 0) {
                    throw FingerprintSensorException.captureFingerprintImageFailed(rc);
                }
                byte[] buffer = new byte[131072];
                // Packet 0 carries the FingerprintImage header, which is unpacked from the
                // extended payload only for its dimensions; none of its bytes go to imageBuffer.
                readDataExt(index, (byte) -125, (short) 0, (short) 0, buffer, 131072, 2000);
                FingerprintImage imageData = new FingerprintImage();
                FingerprintDataExt extData = new FingerprintDataExt();
                extData.unpacket(buffer);
                if (!extData.isDataValid()) {
                    LogHelper.e("captureImage invalid Data");
                    throw FingerprintSensorException.invalidFingerprintData();
                }
                extData.getBuffer(buffer);
                imageData.unpacket(buffer);
                if (!imageData.isDataValid()) {
                    LogHelper.e("captureImage invalid image");
                    throw FingerprintSensorException.invalidFingerprintImage();
                }
                size[0] = imageData.getWidth();
                size[1] = imageData.getHeight();
                short nPackets = extData.getPacketNumber();
                // Packets 1 to nPackets-1 are appended in order, e.g. nPackets 4 reads packets 1,
                // 2 and 3. With nPackets 1 or less, size is filled and 0 is returned.
                for (int j = 1; j < nPackets; j++) {
                    readDataExt(index, (byte) -125, nPackets, (short) j, buffer, 131072, 2000);
                    extData.unpacket(buffer);
                    if (!extData.isDataValid() || extData.getBufferSize() <= 0) {
                        throw FingerprintSensorException.invalidFingerprintData();
                    }
                    // imageBuffer must be large enough for the sum of all payloads; offset
                    // advances by each packet's bufferSize.
                    extData.getBufferExt(imageBuffer, offset);
                    offset += extData.getBufferSize();
                }
                return offset;
            } catch (FingerprintSensorException e) {
                LogHelper.e("Fingerprint sensor " + index + " capture FP image failed!Reason: " + e.getMessage() + "Error code: " + e.getErrorCode() + "Internal error code: " + e.getInternalErrorCode());
                throw FingerprintSensorException.captureFingerprintImageFailed(e.getInternalErrorCode());
            }
        }
    }

    /**
     * Sends command -4 and copies the reply payload into template, returning its length. Status 1
     * or 2 returns 0 and leaves lastTempLen as it was; any failure is rewrapped as
     * retrieveFingerprintTemplateFailed.
     */
    @Override
    public int acquireTemplate(int index, byte[] template) throws FingerprintSensorException {
        int len = 0;
        synchronized (this.deviceLock) {
            try {
                FingerprintData packet = new FingerprintData();
                FingerprintData respData = new FingerprintData();
                packet.setCommand((byte) -4);
                int timeout = 1000;
                if (this.transportDevice.getType() == TransportType.SERIALPORT) {
                    timeout = 2000;
                }
                int rc = controlDevice(index, packet, respData, timeout);
                if (rc == 1 || rc == 2) {
                    return 0;
                }
                if (rc < 0) {
                    throw FingerprintSensorException.retrieveFingerprintTemplateFailed(rc);
                }
                len = respData.getBufferSize();
                if (len > 0) {
                    // template must be at least bufferSize bytes long; nothing is copied for an
                    // empty payload.
                    respData.getBuffer(template);
                }
                this.lastTempLen = len;
            } catch (FingerprintSensorException e) {
                LogHelper.e("retrieveLastTemplate " + index + " failed!Reason: " + e.getMessage() + "Error code: " + e.getErrorCode() + "Internal error code: " + e.getInternalErrorCode());
                throw FingerprintSensorException.retrieveFingerprintTemplateFailed(e.getInternalErrorCode());
            }
            LogHelper.d("Retrieve fingerprint template ret is " + len);
            return len;
        }
    }

    /**
     * Replaces any listener previously stored for the same index; the call takes no lock.
     */
    @Override
    public void setFingerprintCaptureListener(int index, FingerprintCaptureListener listener) {
        this.fingerprintCaptureListenerList.put(KEY_CAPTURE_LISTENER_PREFIX + index, listener);
    }

    /**
     * Does nothing, without any error, when the index is negative or no listener is registered for
     * any index.
     */
    @Override
    public void setFingerprintCaptureMode(int index, int mode) {
        if (index >= 0 && this.fingerprintCaptureListenerList.size() > 0) {
            FingerprintCaptureThreadPool.setCaptureMode(this, index, mode);
            LogHelper.d("setFingerprintCaptureMode " + index + " OK");
        }
    }

    /**
     * Drains the module's pending template first, then starts the pool thread for this index. Only
     * non-emptiness of the listener map is checked, not a listener under this index's key.
     */
    @Override
    public void startCapture(int index) throws FingerprintSensorException {
        // Called before deviceLock is taken here; acquireTemplate locks on its own.
        clearLastBuffer(index);
        synchronized (this.deviceLock) {
            if (index >= 0 && this.fingerprintCaptureListenerList.size() > 0) {
                FingerprintCaptureThreadPool.start(this, index);
                LogHelper.d("Start fingerprint capture thread " + index + " OK");
                return;
            }
            LogHelper.e("Start fingerprint capture thread failed!");
            throw FingerprintSensorException.startCaptureThreadFailed();
        }
    }

    /**
     * Discards one template read into a 2048-byte scratch buffer, which also overwrites
     * lastTempLen; any failure becomes clearLastFPBuffer.
     */
    private void clearLastBuffer(int index) throws FingerprintSensorException {
        byte[] tmpData = new byte[2048];
        try {
            acquireTemplate(index, tmpData);
        } catch (FingerprintSensorException e) {
            LogHelper.e("Clear last fingerprint buffer failed");
            throw FingerprintSensorException.clearLastFPBuffer();
        }
    }

    /**
     * Runs without deviceLock and checks the same non-empty map condition as startCapture,
     * throwing when it fails.
     */
    @Override
    public void stopCapture(int index) throws FingerprintSensorException {
        if (index >= 0 && this.fingerprintCaptureListenerList.size() > 0) {
            FingerprintCaptureThreadPool.cancel(this, index);
            LogHelper.d("Stop fingerprint capture thread " + index + " OK");
            return;
        }
        LogHelper.e("Stop fingerprint capture thread failed!");
        throw FingerprintSensorException.stopCaptureThreadFailed();
    }

    /**
     * Sends a packet without reading any reply, for commands whose replies are collected by
     * separate readCMDData calls.
     */
    private void sendCMDData(int index, FingerprintData packet) throws FingerprintSensorException {
        try {
            int sendlen = packet.getPacketLength();
            byte[] sendbuf = new byte[sendlen];
            packet.packetData(sendbuf);
            if (this.transportDevice.getType() == TransportType.SERIALPORT) {
                this.transportDevice.write(index, sendbuf, sendlen, 500);
            } else {
                this.transportDevice.control(index, sendbuf, sendlen, 500);
            }
        } catch (BiometricTransportException e) {
            LogHelper.e("responseDataExt " + index + " failed!Reason: " + e.getMessage() + "Internal error code: " + e.getErrorCode());
            throw FingerprintSensorException.responseDataFailed(e.getInternalErrorCode());
        }
    }

    /**
     * Reads replies for an already-sent command, matched against cmd after byte sign extension, so
     * -120 and 114 both compare correctly. Statuses match controlDevice except that flag 105 is
     * not treated as status 1, and every FingerprintSensorException is rewrapped as
     * controlFingerprintDeviceFailed.
     */
    private int readCMDData(int index, int cmd, FingerprintData respData, int timeout) throws FingerprintSensorException {
        int ret = 0;
        int readlen = 0;
        try {
            byte[] readbuf = new byte[16384];
            int read_count = 0;
            while (true) {
                int i = read_count;
                read_count++;
                if (i < 3) {
                    readlen = readData(index, readbuf, readbuf.length, timeout);
                    if (readlen != 0) {
                        respData.unpacketData(readbuf);
                        if (!respData.isDataValid()) {
                            LogHelper.e("controlDevice invalid Data");
                            throw FingerprintSensorException.controlFingerprintDeviceFailed(-20008);
                        } else if (respData.getCommand() != cmd) {
                            LogHelper.w("controlDevice sendcommand = " + cmd + "but recive command=" + ((int) respData.getCommand()));
                        } else {
                            byte r_flag = respData.getFlag();
                            if (99 == r_flag || 109 == r_flag) {
                                ret = 1;
                            } else if (120 != respData.getCommand() && r_flag != 0 && -125 != r_flag && 97 != r_flag) {
                                LogHelper.e("controlDevice operate fail,flag = " + ((int) r_flag));
                                ret = -21000 - r_flag;
                            } else {
                                ret = 0;
                            }
                            break;
                        }
                    } else {
                        ret = 2;
                        break;
                    }
                } else {
                    break;
                }
            }
            // As in controlDevice, an outcome on the third read also throws operationTimeout.
            if (read_count >= 3) {
                LogHelper.e("controlDevice read data timeout");
                throw FingerprintSensorException.operationTimeout();
            }
            return ret;
        } catch (FingerprintSensorException e) {
            LogHelper.e("controlDevice " + index + " failed!Reason: " + e.getMessage() + "Internal error code: " + e.getErrorCode());
            throw FingerprintSensorException.controlFingerprintDeviceFailed(e.getInternalErrorCode());
        }
    }

    /**
     * Sends command -109 carrying the feature and returns 1 when the reply flag is 97, otherwise
     * the negated flag (flag 98 gives -98, flag -125 gives 125), or -1 on any exception.
     */
    public int uploadFeature(int index, byte[] feature) {
        int ret;
        synchronized (this.deviceLock) {
            FingerprintData packet = new FingerprintData();
            FingerprintData respData = new FingerprintData();
            packet.setCommand((byte) -109);
            // Only the first 1024 bytes (param 2) or 512 bytes (param 1) are sent; a feature
            // shorter than 512 bytes goes with no buffer or param set.
            if (feature.length >= 1024) {
                packet.setParam(2);
                packet.setBuffer(feature, 1024);
            } else if (feature.length >= 512) {
                packet.setParam(1);
                packet.setBuffer(feature, 512);
            }
            int result;
            try {
                int timeout = 500;
                if (this.transportDevice.getType() == TransportType.SERIALPORT) {
                    timeout = 3000;
                }
                controlDevice(index, packet, respData, timeout);
                // The controlDevice status is ignored; the result rests only on the flag left in
                // respData.
                result = respData.getFlag() == 97 ? 1 : -respData.getFlag();
            } catch (FingerprintSensorException e) {
                e.printStackTrace();
                result = -1;
            }
            ret = result;
        }
        return ret;
    }

    /**
     * Sends command -112 and maps the reply flag exactly as uploadFeature does: 1 for flag 97, the
     * negated flag otherwise, -1 on exception.
     */
    public int getVerifyResult(int index) {
        int ret;
        synchronized (this.deviceLock) {
            FingerprintData packet = new FingerprintData();
            FingerprintData respData = new FingerprintData();
            packet.setCommand((byte) -112);
            int result;
            try {
                int timeout = 500;
                if (this.transportDevice.getType() == TransportType.SERIALPORT) {
                    timeout = 3000;
                }
                controlDevice(index, packet, respData, timeout);
                result = respData.getFlag() == 97 ? 1 : -respData.getFlag();
            } catch (FingerprintSensorException e) {
                e.printStackTrace();
                result = -1;
            }
            ret = result;
        }
        return ret;
    }

    /**
     * Uploads the feature and, if accepted, polls getVerifyResult back to back until it returns 1
     * or timeout milliseconds pass. An upload result other than 1 is returned as is; with a
     * timeout of 0 or less, no poll runs and the upload's 1 is returned.
     */
    public int verifyByFeature(int index, byte[] feature, int timeout) throws FingerprintSensorException {
        int ret = uploadFeature(index, feature);
        if (ret != 1) {
            return ret;
        }
        long now = System.currentTimeMillis();
        // Poll the module until a match is reported or the timeout elapses
        while (System.currentTimeMillis() - now < timeout && 1 != (ret = getVerifyResult(index))) {
        }
        return ret;
    }

    /**
     * Same as the three-argument form with a 10-second polling window.
     */
    public int verifyByFeature(int index, byte[] feature) throws FingerprintSensorException {
        return verifyByFeature(index, feature, 10000);
    }

    /**
     * Switches option -126 to 49, sends command -120 once, and then reads one reply per capture
     * step, each within 10 seconds. Returns true with the template copied to tmplFeature and its
     * length in size[0] on flag 97; any other outcome, exceptions included, returns false.
     */
    public boolean enrollByScan(int index, byte[] tmplFeature, int[] size) throws FingerprintSensorException {
        synchronized (this.deviceLock) {
            try {
                setSysOption_imp(index, (byte) -126, 49);
                FingerprintData packet = new FingerprintData();
                packet.setCommand((byte) -120);
                sendCMDData(index, packet);
                int timesCaptured = 1;
                FingerprintData respData = null;
                do {
                    respData = new FingerprintData();
                    // The readCMDData status is ignored: flag 98 yields a negative status there,
                    // but this loop decides from the flag alone.
                    readCMDData(index, -120, respData, 10000);
                    // Each flag-98 reply is an intermediate capture; the listener is told 1, 2, 3
                    // and so on in order.
                    if (respData.getFlag() == 98) {
                        if (this.mNIDModuleListener != null) {
                            this.mNIDModuleListener.OnCapture(timesCaptured++);
                        }
                    }
                    if (respData.getFlag() == 97) {
                        int len = respData.getBuffer(tmplFeature);
                        size[0] = len;
                        return true;
                    }
                } while (respData.getFlag() == 98);
                return false;
            } catch (FingerprintSensorException e) {
                return false;
            }
        }
    }

    /**
     * Announces the package with command 114 and its length, sends it in 2048-byte chunks, each of
     * which must be answered with flag -125, and then waits up to 100 seconds for a final flag 97.
     * Each failure throws -21000 minus the offending flag.
     */
    public void upgrade(int index, byte[] pkgData, int pkgLen) throws FingerprintSensorException {
        synchronized (this.deviceLock) {
            FingerprintData packet = new FingerprintData();
            FingerprintData respData = new FingerprintData();
            packet.setCommand((byte) 114);
            packet.setParam(pkgLen);
            controlDevice(index, packet, respData, 3000);
            if (respData.getFlag() != 97) {
                throw FingerprintSensorException.responseDataFailed(-21000 - respData.getFlag());
            }
            byte[] sendData = new byte[2048];
            // cnt rounds up, e.g. pkgLen 5000 gives 2 full chunks plus 1 partial, so cnt 3 with
            // sends of 2048, 2048 and 904 bytes; with pkgLen 0, no chunk is sent and only the
            // final reply is awaited.
            int cnt = pkgLen / 2048;
            int remain = pkgLen;
            if (pkgLen % 2048 != 0) {
                cnt++;
            }
            for (int i = 0; i < cnt; i++) {
                try {
                    Thread.sleep(5L);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                int sendLen = 2048;
                if (remain < 2048) {
                    sendLen = remain;
                }
                // pkgData must hold at least pkgLen bytes; pkgLen - remain is the current chunk's
                // start offset.
                System.arraycopy(pkgData, pkgLen - remain, sendData, 0, sendLen);
                packet.setBuffer(sendData, sendLen);
                // Low 16 bits: packet count, high 16 bits: packet index
                packet.setParam((cnt & 65535) + 0 + ((65535 & i) << 16));
                sendCMDData(index, packet);
                // The flag is reset to -1 first, so a read that unpacks nothing cannot leave the
                // previous -125 and pass the check.
                respData.setFlag((byte) -1);
                readCMDData(index, 114, respData, 3000);
                if (respData.getFlag() != -125) {
                    throw FingerprintSensorException.responseDataFailed(-21000 - respData.getFlag());
                }
                // remain can go negative after the last partial chunk; the loop ends by cnt, so
                // that value is never used.
                remain -= 2048;
            }
            respData.setFlag((byte) -1);
            // The module answers this command with header-only frames, as readData's command-114
            // rule shows, so only the flag carries the result.
            readCMDData(index, 114, respData, 100000);
            if (respData.getFlag() != 97) {
                throw FingerprintSensorException.responseDataFailed(-21000 - respData.getFlag());
            }
        }
    }

    /**
     * The listener is read only during enrollByScan; passing null turns progress reports off.
     */
    public void setNIDFPModuleListener(NIDFPModuleListener listener) {
        this.mNIDModuleListener = listener;
    }

    /**
     * Shuts down the capture thread pool before the transport, both under deviceLock.
     */
    @Override
    public void destroy() {
        synchronized (this.deviceLock) {
            FingerprintCaptureThreadPool.destroy();
            this.transportDevice.destroy();
        }
    }

    /**
     * Delegates to the transport's connection-error state.
     */
    public boolean isConnectExcepted() {
        return this.transportDevice.isConnectExcepted();
    }

    /**
     * Value stored by the last acquireTemplate call whose command succeeded, including calls made
     * through startCapture.
     */
    public int getLastTempLen() {
        return this.lastTempLen;
    }

    /**
     * Returns the fixed gVersion constant, without querying the device.
     */
    public String version() {
        return gVersion;
    }
}
