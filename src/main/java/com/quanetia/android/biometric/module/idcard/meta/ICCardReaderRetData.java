/*
 * Decodes one IC-card reply. PreGetLen() sizes the frame from its length bytes, and UnPacket()
 * copies the fields out, accepting the frame only if the XOR matches. free() resets every field,
 * and the constructor calls it.
 */
package com.quanetia.android.biometric.module.idcard.meta;

import com.quanetia.android.biometric.core.utils.LogHelper;

/**
 * Parsed IC-card reply frame: 02, length high, length low, cmd, status, data, checksum. The length
 * counts cmd, status and data; the checksum is the XOR of the bytes from the length to the end of
 * data. Status 0 is success. getData() returns the bytes after the status as they arrived, so its
 * last byte is the checksum.
 */
public class ICCardReaderRetData {
    /**
     * Smallest frame: 02, two length bytes, cmd, status, checksum.
     */
    public final static int min_len = 6;

    byte len1;
    byte len2;
    byte cmd;
    byte status;
    byte[] data;
    byte checksum;

    public ICCardReaderRetData() {
        free();
    }

    public void free() {
        len1 = 0x00;
        len2 = 0x00;
        cmd = 0x00;
        status = 0x00;
        data = null;
        checksum = 0x00;
    }

    public int getStatus() {
        return status;
    }

    public byte getChecksum() {
        return checksum;
    }

    public int getDataLen() {
        return data == null ? 0 : data.length;
    }

    public byte[] getData() {
        return data;
    }

    public byte calcCheckSum() {
        byte xchecksum = (byte) (len1 ^ len2 ^ cmd ^ status);
        // Stops one byte short of the end because data also holds the trailing checksum. An empty
        // frame (data length 1) XORs only the four header bytes.
        for (int i = 0; i < getDataLen() - 1; i++) {
            xchecksum ^= data[i];
        }
        return xchecksum;
    }

    /**
     * The whole frame size from its first bytes, or 0 for a short or unsynced buffer.
     */
    public int PreGetLen(byte[] buffer) {
        if (buffer == null || buffer.length < min_len || buffer[0] != ICCardReaderSendData.STX) {
            LogHelper.e("invalid buffer1");
            return 0;
        }
        // The length field counts cmd, status and data, so adding 02, the two length bytes and the
        // checksum gives the whole frame; for example, length 0x0003 means a 7-byte frame.
        return (((buffer[1] & 0xFF) << 8) | (buffer[2] & 0xFF)) + 4;
    }

    public boolean UnPacket(byte[] buffer) {
        int frameLen = PreGetLen(buffer);
        // Rejects frames longer than the bytes received. frameLen is at least 4, so a length field
        // of 0 or 1 fails the min_len test.
        if (frameLen < min_len || frameLen > buffer.length) {
            LogHelper.e("invalid buffer2");
            return false;
        }
        len1 = buffer[1];
        len2 = buffer[2];
        cmd = buffer[3];
        status = buffer[4];
        data = new byte[frameLen - 5];
        System.arraycopy(buffer, 5, data, 0, data.length);
        checksum = buffer[frameLen - 1];
        if (calcCheckSum() != checksum) {
            LogHelper.e("Unpack buffer failed, because checksum is incorrect");
            return false;
        }
        return true;
    }
}
