/*
 * Builds command frames for an ID card reader in two layouts: a framed one that begins with the
 * sync bytes AA AA AA 96 69, and an HID one that begins at the two length bytes. A caller sets the
 * command, parameter and optional data, then sizes a buffer with getPacketLen or getHIDPacketLen.
 * packet or packetHID then compute the length bytes and XOR checksum and write the frame. free
 * returns the instance to its constructed state.
 */
package com.quanetia.android.biometric.module.idcard.meta;

import com.quanetia.android.biometric.core.utils.LogHelper;

public class IDCardReaderSendData {
    byte len1; //包长度高字节
    byte len2; //包长度低字节
    byte cmd; //命令
    byte para; //参数
    byte[] data; //数据
    byte checksum; //校验码

    public IDCardReaderSendData() {
        len1 = 0x00;
        len2 = 0x00;
        cmd = 0x00;
        para = 0x00;
        data = null;
        checksum = 0x00;
    }

    public void free() {
        len1 = 0x00;
        len2 = 0x00;
        cmd = 0x00;
        para = 0x00;
        data = null;
        checksum = 0x00;
    }

    public void setCmd(byte Acmd) {
        cmd = Acmd;
    }

    public void setPara(byte Apara) {
        para = Apara;
    }

    //设置数据
    public void setData(byte[] Adata) {
        // Adata is copied, so later changes by the caller do not reach the frame. Null or empty
        // input keeps any earlier data; free is what drops it.
        if (Adata != null && Adata.length > 0) {
            data = new byte[Adata.length];
            System.arraycopy(Adata, 0, data, 0, Adata.length);
        }
    }

    /**
     * Returns data length + 10, which equals the length + 7 that packet requires.
     */
    public int getPacketLen() {

        int length = 0;

        if (data != null && data.length > 0) {
            length += data.length; //命令参数长度
        }
        length += 1; //同步头
        length += 1;
        length += 1;
        length += 1;
        length += 1;
        length += 2; //包长度
        length += 1; //命令
        length += 1; //参数
        length += 1; //校验码

        LogHelper.d("IDCardReader SendData getPacketLen length =" + length);
        return length;
    }

    /**
     * Returns data length + 5, which equals the length + 2 that packetHID requires.
     */
    public int getHIDPacketLen() {
        int length = 0;
        if (data != null && data.length > 0) {
            length += data.length; //命令参数长度
        }
        length += 2; //包长度
        length += 1; //命令
        length += 1; //参数
        length += 1; //校验码

        LogHelper.d("IDCardReader SendData getPacketLen length =" + length);
        return length;
    }

    public boolean packet(byte[] buffer) {
        int length = 0;
        int index = 0;

        checksum = 0x00;

        // The length field counts command, parameter and checksum plus the data, so a frame with
        // no data carries length 3.
        length += 3; //包长度
        if (data != null && data.length > 0) {
            length += data.length; //命令参数长度
        }
        len1 = (byte) ((length >> 8) & 0xFF); //包长度高字节
        len2 = (byte) (length); //包长度低字节

        // The sync header is left out of the checksum. For cmd 0x20, para 0x01 and no data it is
        // 0x03 ^ 0x20 ^ 0x01 = 0x22.
        checksum ^= len1;
        checksum ^= len2;
        checksum ^= cmd;
        checksum ^= para;


        if (data != null && data.length > 0) {
            for (int i = 0; i < data.length; i++) {
                checksum ^= data[i];
            }
        }
        // On failure the length bytes and checksum are already stored in the fields, while buffer
        // is left unchanged.
        if (buffer == null || (buffer.length < (length + 7))) {
            LogHelper.e("IDCardReaderSendData unPacket fail, buffer length not enough, length=" + (length + 7));
            return false;
        }

        buffer[0] = (byte) 0xAA;
        buffer[1] = (byte) 0xAA;
        buffer[2] = (byte) 0xAA;
        buffer[3] = (byte) 0x96;
        buffer[4] = (byte) 0x69;
        buffer[5] = len1;
        buffer[6] = len2;
        buffer[7] = cmd;
        buffer[8] = para;
        index = 9;
        if (data != null && data.length > 0) {
            System.arraycopy(data, 0, buffer, 9, data.length);
            index += data.length;
        }
        // index is now 9 plus the data length, the last byte of a length + 7 frame.
        buffer[index] = checksum;
        return true;
    }

    /**
     * Writes the same frame as packet without the five sync bytes, so each field sits 5 bytes
     * earlier and the checksum lands at index length + 1.
     */
    public boolean packetHID(byte[] buffer) {
        int length = 0;
        int index = 0;

        checksum = 0x00;

        length += 3; //包长度
        if (data != null && data.length > 0) {
            length += data.length; //命令参数长度
        }
        len1 = (byte) ((length >> 8) & 0xFF); //包长度高字节
        len2 = (byte) (length); //包长度低字节

        checksum ^= len1;
        checksum ^= len2;
        checksum ^= cmd;
        checksum ^= para;

        if (data != null && data.length > 0) {
            for (int i = 0; i < data.length; i++) {
                checksum ^= data[i];
            }
        }
        // A HID frame is length + 2 bytes: 2 length, then cmd through checksum.
        if (buffer == null || (buffer.length < (length + 2))) {
            LogHelper.e("IDCardReaderSendData unPacket fail, buffer length not enough, length=" + (length + 2));
            return false;
        }

        buffer[0] = len1;
        buffer[1] = len2;
        buffer[2] = cmd;
        buffer[3] = para;
        index = 4;
        if (data != null && data.length > 0) {
            System.arraycopy(data, 0, buffer, 4, data.length);
            index += data.length;
        }
        buffer[index] = checksum;
        return true;
    }
}
