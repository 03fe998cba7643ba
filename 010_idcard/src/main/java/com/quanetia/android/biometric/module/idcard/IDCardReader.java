/*
 * Drives an ID-card reader through the transport inherited from BiometricDevice. open initialises
 * and opens the device, close closes and frees it, and destroy releases the transport. Each
 * command method builds a request from a command byte and a parameter byte, then runs it through
 * controlDevice for one write-then-read exchange with reply parsing and checksum checking. The
 * method then checks the reply's third status byte. Every public device call holds deviceLock, so
 * exchanges on one instance never interleave. Failures surface as IDCardReaderException: transport
 * codes are passed through, and status failures are coded as -21000 minus the status byte.
 */
package com.quanetia.android.biometric.module.idcard;

import android.content.Context;

import com.quanetia.android.biometric.core.device.BiometricDevice;
import com.quanetia.android.biometric.core.device.TransportType;
import com.quanetia.android.biometric.core.exception.BiometricTransportException;
import com.quanetia.android.biometric.core.utils.LogHelper;
import com.quanetia.android.biometric.core.utils.ToolUtils;
import com.quanetia.android.biometric.module.idcard.exception.IDCardReaderException;
import com.quanetia.android.biometric.module.idcard.meta.IDCardInfo;
import com.quanetia.android.biometric.module.idcard.meta.IDCardReaderRetData;
import com.quanetia.android.biometric.module.idcard.meta.IDCardReaderSendData;

import java.util.Formatter;
import java.util.Map;

/**
 * IDCard Reader
 *
 */
public class IDCardReader extends BiometricDevice implements IDCardReaderInterface {

    /**
     * Idcard-reader
     */
    private static IDCardReader idcardReader = null;

    /**
     * Per-instance monitor held by every public device call, so the write and matching read of one
     * command cannot be split by another thread's command; protected so subclasses can share the
     * same lock.
     */
    protected Object deviceLock = new Object();

    /**
     * IDCard Reader constructor
     *
     * @param context running environment
     *
     * @param transportType transport type
     *
     * @param params transport parameters
     */
    public IDCardReader(Context context, TransportType transportType, Map<String, Object> params) {
        // The transportDevice used by every method here is inherited from BiometricDevice, which
        // receives the transport type and parameters.
        super(context, transportType, params);
    }

    /**
     * Open idcard reader device.
     *
     * @param index device index
     *
     * @throws IDCardReaderException
     */
    @Override
    public void open(int index) throws IDCardReaderException {
        // init runs before open inside the lock, so two threads cannot initialise and open at
        // once; a transport failure is logged and rethrown with its transport error code.
        synchronized (deviceLock) {
            try {
                transportDevice.init();
                transportDevice.open(index);
            } catch (BiometricTransportException e) {
                LogHelper.e("Open idcardreader " + index + " failed!Reason: " + e.getMessage() + "Internal error code: " + e.getErrorCode());
                throw IDCardReaderException.openIDCardReaderFailed(e.getErrorCode());
            }
        }
    }

    /**
     * Close idcard reader device.
     *
     * @param index device index
     *
     * @throws IDCardReaderException
     */
    @Override
    public void close(int index) throws IDCardReaderException {
        synchronized (deviceLock) {
            try {
                // Close runs before free; if close throws, free is skipped and the transport error
                // code is carried into the new exception.
                transportDevice.close(index);
                transportDevice.free(index);
            } catch (BiometricTransportException e) {
                LogHelper.e("Close idcardreader " + index + " failed!Reason: " + e.getMessage() + "Internal error code: " + e.getErrorCode());
                throw IDCardReaderException.closeIDCardReaderFailed(e.getErrorCode());
            }
        }
    }

    /**
     * IDCard send command to device and receive data from device.
     *
     * @param index device index
     *
     * @param idCardReaderSendData command content
     *
     * @param idCardReaderRetData data from device
     *
     * @param timeout time of sending and receiving
     *
     * @throws IDCardReaderException
     */
    private void controlDevice(int index, IDCardReaderSendData idCardReaderSendData, IDCardReaderRetData idCardReaderRetData, int timeout) throws IDCardReaderException {
        // Takes no lock itself because each public caller already holds deviceLock. The request is
        // sized by getPacketLen and filled by packet. The reply is read into a fixed 4096-byte
        // buffer, parsed by unPacket, and accepted only if the XOR checksum matches. Packing and
        // parsing failures use -20004 and a checksum mismatch uses -20005. These
        // IDCardReaderExceptions are not caught here, while transport exceptions are wrapped with
        // their own code.
        try {
            int length = idCardReaderSendData.getPacketLen();
            byte[] inbuf = new byte[length];
            byte[] outbuf = new byte[4096];

            if (!idCardReaderSendData.packet(inbuf)) {
                LogHelper.e("controlDevice faile! Reason: invalid data");
                throw IDCardReaderException.controlIDCardDeviceFailed(-20004);
            }

            transportDevice.write(index, inbuf, length, timeout);

            // The whole reply must arrive in this one read; nothing here reads again or joins
            // fragments.
            transportDevice.read(index, outbuf, outbuf.length, timeout);

            ToolUtils.outputHexString(outbuf);

            if (!idCardReaderRetData.unPacket(outbuf)) {
                LogHelper.e("controlDevice faile! Reason: unpacket fail");
                throw IDCardReaderException.controlIDCardDeviceFailed(-20004);
            }

            // The checksum carried in the frame is compared with an XOR recomputed over the parsed
            // length, status and data bytes.
            if (idCardReaderRetData.calcCheckSum() != idCardReaderRetData.getChecksum()) {
                LogHelper.e("controlDevice faile! Reason: wrong checksum");
                throw IDCardReaderException.controlIDCardDeviceFailed(-20005);
            }
        } catch (BiometricTransportException e) {
            LogHelper.e("controlDevice " + index + " failed!Reason: " + e.getMessage() + "Internal error code: " + e.getErrorCode());
            throw IDCardReaderException.controlIDCardDeviceFailed(e.getErrorCode());
        }
    }

    /**
     * Reset device.
     *
     * @param index device index
     *
     * @return true or false
     *
     * @throws IDCardReaderException
     */
    @Override
    public boolean reset(int index) throws IDCardReaderException {

        synchronized (deviceLock) {
            boolean ret = false;
            try {
                IDCardReaderSendData idCardReaderSendData = new IDCardReaderSendData();
                IDCardReaderRetData idCardReaderRetData = new IDCardReaderRetData();

                idCardReaderSendData.setCmd((byte) 0x10);
                idCardReaderSendData.setPara((byte) 0xff);
                // Command 0x10 with parameter 0xff and a 2000 timeout passed to the transport.
                controlDevice(index, idCardReaderSendData, idCardReaderRetData, 2000);

                // Only 0x90 counts as success; the code is -21000 minus the signed byte, so 0x41
                // gives -21065 and 0x80 (-128) gives -20872.
                if (idCardReaderRetData.getSw3() != (byte) 0x90) {
                    throw IDCardReaderException.resetIDCardDeviceFailed(-21000 - idCardReaderRetData.getSw3());
                }
                ret = true;
            } catch (IDCardReaderException e) {
                // This catch also receives the status exception thrown just above and re-creates
                // it as a reset failure from its internal error code, so the method returns true
                // or throws, never false.
                LogHelper.e("sdtapiReset " + index + " failed!Reason: " + e.getMessage() + "Error code: " + e.getErrorCode() + "Internal error code: " + e.getInternalErrorCode());
                throw IDCardReaderException.resetIDCardDeviceFailed(e.getInternalErrorCode());
            }
            return ret;
        }
    }

    /**
     * Get status of device
     *
     * @param index device index
     *
     * @return true or false
     *
     * @throws IDCardReaderException
     */
    @Override
    public boolean getStatus(int index) throws IDCardReaderException {
        synchronized (deviceLock) {
            boolean ret = false;
            try {
                IDCardReaderSendData idCardReaderSendData = new IDCardReaderSendData();
                IDCardReaderRetData idCardReaderRetData = new IDCardReaderRetData();

                // Command 0x11 follows the reset pattern: success only on 0x90, otherwise -21000
                // minus the signed status byte, re-created by the catch below.
                idCardReaderSendData.setCmd((byte) 0x11);
                idCardReaderSendData.setPara((byte) 0xff);
                controlDevice(index, idCardReaderSendData, idCardReaderRetData, 2000);

                if (idCardReaderRetData.getSw3() != (byte) 0x90) {
                    throw IDCardReaderException.getstatusIDCardDeviceFailed(-21000 - idCardReaderRetData.getSw3());
                }
                ret = true;
            } catch (IDCardReaderException e) {
                LogHelper.e("sdtapiStatus " + index + " failed!Reason: " + e.getMessage() + "Error code: " + e.getErrorCode() + "Internal error code: " + e.getInternalErrorCode());
                throw IDCardReaderException.getstatusIDCardDeviceFailed(e.getInternalErrorCode());
            }
            return ret;
        }
    }

    /**
     * Get SAM ID
     *
     * @param index device index
     *
     * @return SAM ID
     *
     * @throws IDCardReaderException
     */
    @Override
    public String getSAMID(int index) throws IDCardReaderException {
        synchronized (deviceLock) {
            String samID = "";
            try {
                IDCardReaderSendData idCardReaderSendData = new IDCardReaderSendData();
                IDCardReaderRetData idCardReaderRetData = new IDCardReaderRetData();

                // Command 0x12; after the 0x90 check, the data block is turned into a digit
                // string.
                idCardReaderSendData.setCmd((byte) 0x12);
                idCardReaderSendData.setPara((byte) 0xff);
                controlDevice(index, idCardReaderSendData, idCardReaderRetData, 2000);

                if (idCardReaderRetData.getSw3() != (byte) 0x90) {
                    throw IDCardReaderException.getstatusIDCardDeviceFailed(-21000 - idCardReaderRetData.getSw3());
                }

                // Bytes 0 to 15 are indexed below, so the data must hold at least 16 bytes;
                // getData copies all data bytes into this exactly sized buffer.
                int length = idCardReaderRetData.getDataLen();
                byte[] bufSamid = new byte[length];
                idCardReaderRetData.getData(bufSamid);
                Formatter fmt = new Formatter();
                // Bytes 4 to 7 form a little-endian signed int, each byte masked to its own eight
                // bits after shifting: bytes 01 00 00 00 give 1, and a top byte of 0x80 or more
                // gives a negative value printed with a minus sign.
                int date = (bufSamid[4] & 0xff);
                date = date + ((bufSamid[5] << 8) & 0xff00);
                date = date + ((bufSamid[6] << 16) & 0xff0000);
                date = date + ((bufSamid[7] << 24) & 0xff000000);
                // The next two ints repeat the same little-endian assembly over bytes 8 to 11 and
                // 12 to 15.
                int unknow1B = (bufSamid[8] & 0xff);
                unknow1B = unknow1B + ((bufSamid[9] << 8) & 0xff00);
                unknow1B = unknow1B + ((bufSamid[10] << 16) & 0xff0000);
                unknow1B = unknow1B + ((bufSamid[11] << 24) & 0xff000000);
                int unknow2B = (bufSamid[12] & 0xff);
                unknow2B = unknow2B + ((bufSamid[13] << 8) & 0xff00);
                unknow2B = unknow2B + ((bufSamid[14] << 16) & 0xff0000);
                unknow2B = unknow2B + ((bufSamid[15] << 24) & 0xff000000);
                // Bytes 0-3 are printed as signed decimal values in the order 1, 0, 3, 2. The
                // literal "000" sits before the last two printed values.
                fmt.format("%d%d%d%d%d000%d%d",
                        bufSamid[1],
                        bufSamid[0],
                        bufSamid[3],
                        bufSamid[2],
                        date,
                        unknow1B,
                        unknow2B);
                // A Formatter built with no arguments writes into an internal StringBuilder, so
                // toString returns the formatted text.
                samID = fmt.toString();
            } catch (IDCardReaderException e) {
                LogHelper.e("sdtapiSAMID " + index + " failed!Reason: " + e.getMessage() + "Error code: " + e.getErrorCode() + "Internal error code: " + e.getInternalErrorCode());
                throw IDCardReaderException.getstatusIDCardDeviceFailed(e.getInternalErrorCode());
            }
            return samID;
        }
    }

    /**
     * Find Card from device
     *
     * @param index device index
     *
     * @return true or false
     *
     * @throws IDCardReaderException
     */
    @Override
    public boolean findCard(int index) throws IDCardReaderException {
        synchronized (deviceLock) {
            boolean ret = false;
            try {
                IDCardReaderSendData idCardReaderSendData = new IDCardReaderSendData();
                IDCardReaderRetData idCardReaderRetData = new IDCardReaderRetData();

                // Command 0x20 with parameter 0x01; unlike the other commands, success needs 0x9F,
                // so a 0x90 reply fails with -21000 - (-112) = -20888.
                idCardReaderSendData.setCmd((byte) 0x20);
                idCardReaderSendData.setPara((byte) 0x01);
                controlDevice(index, idCardReaderSendData, idCardReaderRetData, 2000);
                if (idCardReaderRetData.getSw3() != (byte) 0x9F) {
                    throw IDCardReaderException.findCardIDCardDeviceFailed(-21000 - idCardReaderRetData.getSw3());
                }
                ret = true;
            } catch (IDCardReaderException e) {
                LogHelper.e("sdtapiFind " + index + " failed!Reason: " + e.getMessage() + "Error code: " + e.getErrorCode() + "Internal error code: " + e.getInternalErrorCode());
                throw IDCardReaderException.findCardIDCardDeviceFailed(e.getInternalErrorCode());
            }
            return ret;
        }
    }

    /**
     * Select Card from device
     *
     * @param index device index
     *
     * @return true or false
     *
     * @throws IDCardReaderException
     */
    @Override
    public boolean selectCard(int index) throws IDCardReaderException {
        synchronized (deviceLock) {
            boolean ret = false;
            try {
                IDCardReaderSendData idCardReaderSendData = new IDCardReaderSendData();
                IDCardReaderRetData idCardReaderRetData = new IDCardReaderRetData();

                // Same command byte as findCard but parameter 0x02, and success is back to 0x90.
                idCardReaderSendData.setCmd((byte) 0x20);
                idCardReaderSendData.setPara((byte) 0x02);
                controlDevice(index, idCardReaderSendData, idCardReaderRetData, 2000);
                if (idCardReaderRetData.getSw3() != (byte) 0x90) {
                    throw IDCardReaderException.selectCardIDCardDeviceFailed(-21000 - idCardReaderRetData.getSw3());
                }
                ret = true;
            } catch (IDCardReaderException e) {
                LogHelper.e("sdtapiSelect " + index + " failed!Reason: " + e.getMessage() + "Error code: " + e.getErrorCode() + "Internal error code: " + e.getInternalErrorCode());
                throw IDCardReaderException.selectCardIDCardDeviceFailed(e.getInternalErrorCode());
            }
            return ret;
        }
    }

    /**
     * Read Card from device
     *
     * @param index device index
     *
     * @param action information type
     *
     * @param idCardInfo id card information
     *
     * @return true or false
     *
     * @throws IDCardReaderException
     */
    @Override
    public boolean readCard(int index, int action, IDCardInfo idCardInfo) throws IDCardReaderException {
        synchronized (deviceLock) {
            boolean ret = false;
            try {
                IDCardReaderSendData idCardReaderSendData = new IDCardReaderSendData();
                IDCardReaderRetData idCardReaderRetData = new IDCardReaderRetData();

                idCardReaderSendData.setCmd((byte) 0x30);
                // action picks both the parameter and the decoder: 0 sends 0x01 and parses text
                // plus photo, 1 sends 0x10 and also parses fingerprint data, and any other value
                // fails with -20011 before any device traffic.
                if (action == 0) {
                    idCardReaderSendData.setPara((byte) 0x01);
                } else if (action == 1) {
                    idCardReaderSendData.setPara((byte) 0x10);
                } else {
                    throw IDCardReaderException.readCardIDCardDeviceFailed(-20011);
                }
                controlDevice(index, idCardReaderSendData, idCardReaderRetData, 2000);
                if (idCardReaderRetData.getSw3() != (byte) 0x90) {
                    throw IDCardReaderException.readCardIDCardDeviceFailed(-21000 - idCardReaderRetData.getSw3());
                }

                int length = idCardReaderRetData.getDataLen();
                byte[] cardInfo = new byte[length];
                idCardReaderRetData.getData(cardInfo);

                // The decoders refill idCardInfo in place after clearing it; the text layout
                // depends on the card type already set on idCardInfo, since nothing here sets it.
                if (action == 0) {
                    idCardInfo.unPacket(cardInfo, length);
                } else if (action == 1) {
                    idCardInfo.unPacketExt(cardInfo, length);
                }
                ret = true;
            } catch (IDCardReaderException e) {
                LogHelper.e("sdtapiSelect " + index + " failed!Reason: " + e.getMessage() + "Error code: " + e.getErrorCode() + "Internal error code: " + e.getInternalErrorCode());
                throw IDCardReaderException.readCardIDCardDeviceFailed(e.getInternalErrorCode());
            }
            return ret;
        }
    }

    /**
     * Destroy device
     */
    @Override
    public void destroy() {
        synchronized (deviceLock) {
            // Releases the transport under the lock, so it waits for any exchange in progress on
            // this instance.
            transportDevice.destroy();
        }
    }
}
