/*
 * Parses a reply frame from an ID card reader into two length bytes, three status bytes, an
 * optional payload and an XOR checksum. It reads two layouts: a framed one that starts with the
 * sync bytes AA AA AA 96 69, and an HID one that starts at the length bytes. preGetDataLen or
 * preGetHIDDataLen give the full frame size from its first bytes. unPacket or unPacketHID then
 * fill the fields for the getters, and free resets them for reuse.
 */
package com.quanetia.android.biometric.module.idcard.meta;

import com.quanetia.android.biometric.core.utils.LogHelper;

public class IDCardReaderRetData {

    byte len1;
    byte len2;
    byte sw1;
    byte sw2;
    byte sw3;
    byte[] data;
    byte checksum;
    /**
     * The smallest framed reply is 11 bytes: 5 sync, 2 length, 3 status and 1 checksum. An HID
     * reply lacks the sync bytes, hence 6.
     */
    public final static int min_len = 11;
    public final static int min_hid_len = 6;

    public IDCardReaderRetData(){
        len1 = 0x00;
        len2 = 0x00;
        sw1  = 0x00;
        sw2  = 0x00;
        sw3  = 0x00;
        data=null;
        checksum = 0x00;
    }

    public void free(){
        len1 = 0x00;
        len2 = 0x00;
        sw1  = 0x00;
        sw2  = 0x00;
        sw3  = 0x00;
        data=null;
        checksum = 0x00;
    }

    public byte getSw1(){
        return sw1;
    }

    public byte getSw2(){
        return sw2;
    }

    public byte getSw3(){
        return sw3;
    }

    public byte getChecksum(){
        return checksum;
    }

    /**
     * XOR over both length bytes, the status bytes and any payload, leaving out the sync header,
     * so it must equal the checksum byte that follows the payload.
     */
    public byte calcCheckSum() {
        byte xchecksum = 0x00;

        xchecksum ^= len1;
        xchecksum ^= len2;
        xchecksum ^= sw1;
        xchecksum ^= sw2;
        xchecksum ^= sw3;

        if(data != null && data.length>0) {
            for(int i=0; i < data.length; i++) {
                xchecksum ^= data[i];
            }
        }
        return xchecksum;
    }

    public int getDataLen()
    {
        int len = 0;
        if(data !=null)
            len = data.length;
        return len;
    }

    /**
     * Copies the payload into value from index 0. value must hold at least getDataLen() bytes or
     * System.arraycopy throws, and with no payload value is left untouched.
     */
    public void getData(byte[] value)
    {
        if(data !=null && data.length>0)
            System.arraycopy(data,0,value,0,data.length);
    }

    /**
     * Returns the whole framed reply size. The big-endian length at bytes 5 and 6 counts status
     * bytes, payload and checksum, so 7 header bytes are added: 0x00 0x04 gives 4 + 7 = 11. A
     * result of 0 means a missing sync header or a short buffer.
     */
    public int preGetDataLen(byte[] buffer)
    {
        int len = 0;
        int iLen1 = 0;
        int iLen2 = 0;

        if (buffer == null || buffer.length < min_len || buffer[0] != (byte) 0xAA || buffer[1] != (byte) 0xAA
                || buffer[2] != (byte) 0xAA || buffer[3] != (byte) 0x96 || buffer[4] != (byte) 0x69) {
            LogHelper.e("invalid buffer1");
            return 0;
        }
        iLen1 = 0x00FF & (buffer[5]);
        iLen1 = (iLen1 << 8 ) & 0xFF00;
        iLen2 = 0x00FF & (buffer[6]);
        len = iLen1+iLen2;
        return len+7;
    }

    /**
     * Same rule for an HID reply, which has only the 2 length bytes before the counted part, so
     * 0x00 0x04 gives 6.
     */
    public int preGetHIDDataLen(byte[] buffer)
    {
        int len = 0;
        int iLen1 = 0;
        int iLen2 = 0;

        if (buffer == null || buffer.length < min_hid_len) {
            LogHelper.e("invalid buffer1");
            return 0;
        }
        iLen1 = 0x00FF & (buffer[0]);
        iLen1 = (iLen1 << 8 ) & 0xFF00;
        iLen2 = 0x00FF & (buffer[1]);
        len = iLen1+iLen2;
        return len+2;
    }

    /**
     * The fields are overwritten before the checksum is compared, so a false result still leaves
     * the received values in them.
     */
    public boolean unPacket(byte[] buffer)
    {
        int len = 0;
        int packLen = 0;

        if (buffer == null || buffer.length < min_len || buffer[0] != (byte) 0xAA || buffer[1] != (byte) 0xAA
                || buffer[2] != (byte) 0xAA || buffer[3] != (byte) 0x96 || buffer[4] != (byte) 0x69) {
            LogHelper.e("invalid buffer1");
            return false;
        }
        len1 = buffer[5];
        len2 = buffer[6];

        // len1 is sign-extended when shifted, so the mask keeps only its own byte: (byte) 0x90
        // gives 0x9000.
        packLen = ((len1 << 8 ) & 0xFF00) + (len2 & 0xFF);

        // This check keeps the checksum index used below, packLen + 6, inside buffer.
        if (packLen+7 > buffer.length) {
            LogHelper.e("invalid buffer2");
            return false;
        }

        sw1 = buffer[7];
        sw2 = buffer[8];
        sw3 = buffer[9];

        len = 10;

        // packLen counts 3 status bytes and the checksum, so the payload is packLen - 4 bytes; a
        // length of 0x0508 gives 1284 bytes.
        if(packLen <= 4)
        {
            //no payload, only status bytes and checksum
        } else {
            //payload follows the three status bytes
            data = new byte[packLen - 4];
            System.arraycopy(buffer, 10, data, 0, packLen - 4);
            len += (packLen - 4);
        }
        checksum = buffer[len];

        byte check = calcCheckSum();
        if (check != checksum){
            return false;
        }
        return true;
    }


    /**
     * Same as unPacket with the 5 sync bytes absent, so every offset is 5 lower and the checksum
     * sits at packLen + 1.
     */
    public boolean unPacketHID(byte[] buffer)
    {
        int len = 0;
        int packLen = 0;

        if (buffer == null || buffer.length < min_hid_len) {
            LogHelper.e("invalid buffer1");
            return false;
        }
        len1 = buffer[0];
        len2 = buffer[1];

        packLen = ((len1 << 8 ) & 0xFF00) + (len2 & 0xFF);

        if (packLen+2 > buffer.length) {
            LogHelper.e("invalid buffer2");
            return false;
        }

        sw1 = buffer[2];
        sw2 = buffer[3];
        sw3 = buffer[4];

        len = 5;

        if(packLen <= 4)
        {
            //no payload, only status bytes and checksum
        } else {
            //payload follows the three status bytes
            data = new byte[packLen - 4];
            System.arraycopy(buffer, 5, data, 0, packLen - 4);
            len += (packLen - 4);
        }
        checksum = buffer[len];

        byte check = calcCheckSum();
        if (check != checksum){
            LogHelper.e("Unpack buffer failed, because checksum is incorrect, check-read="+checksum+",but check-calc="+check);
            return false;
        }
        return true;
    }
}
