/*
 * Holds a command byte and optional data, then serializes them into a caller-supplied buffer with
 * Packet(). Size that buffer with getPacketLen() first, or Packet() refuses it.
 */
package com.quanetia.android.biometric.module.idcard.meta;

import com.quanetia.android.biometric.core.utils.LogHelper;

/**
 * Builds an IC-card command frame: 02, length high, length low, cmd, data, checksum. The length
 * counts cmd and data; the checksum is the XOR of the bytes from the length to the end of data.
 */
public class ICCardReaderSendData {
    public static final byte STX = 0x02;

    byte cmd;
    byte[] data;

    public ICCardReaderSendData() {
        free();
    }

    /**
     * The only way to drop earlier data, since setData() ignores null and empty arrays.
     */
    public void free() {
        cmd = 0x00;
        data = null;
    }

    public void setCmd(byte Acmd) {
        cmd = Acmd;
    }

    /**
     * Null or empty input keeps the previous data; the array is copied.
     */
    public void setData(byte[] Adata) {
        if (Adata != null && Adata.length > 0) {
            data = Adata.clone();
        }
    }

    private int dataLen() {
        return data == null ? 0 : data.length;
    }

    /**
     * Bytes Packet() writes: data length + 5.
     */
    public int getPacketLen() {
        return dataLen() + 5;
    }

    public boolean Packet(byte[] buffer) {
        if (buffer == null || buffer.length < getPacketLen()) {
            LogHelper.e("ICCardReaderSendData packet fail, buffer length not enough, length=" + getPacketLen());
            return false;
        }
        // The length field is cmd plus data; for example, 2 data bytes give 0x0003, making the
        // frame 7 bytes with the checksum at index 6.
        int length = 1 + dataLen();
        buffer[0] = STX;
        buffer[1] = (byte) ((length >> 8) & 0xFF);
        buffer[2] = (byte) length;
        buffer[3] = cmd;
        if (data != null) {
            System.arraycopy(data, 0, buffer, 4, data.length);
        }
        byte checksum = 0;
        // XORs indexes 1 through 3 + dataLen. This covers the length bytes, cmd and data but not
        // STX, matching the rule replies are checked against.
        for (int i = 1; i < 4 + dataLen(); i++) {
            checksum ^= buffer[i];
        }
        buffer[4 + dataLen()] = checksum;
        return true;
    }
}
