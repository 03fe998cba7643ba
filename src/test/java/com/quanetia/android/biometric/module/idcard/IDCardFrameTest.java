package com.quanetia.android.biometric.module.idcard;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.quanetia.android.biometric.core.device.TransportType;
import com.quanetia.android.biometric.module.idcard.exception.IDCardReaderException;
import com.quanetia.android.biometric.module.idcard.meta.IDCardInfo;
import com.quanetia.android.biometric.module.idcard.meta.IDCardReaderRetData;
import com.quanetia.android.biometric.module.idcard.meta.IDCardReaderSendData;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

import standin.SerialDevices;

@RunWith(RobolectricTestRunner.class)
public class IDCardFrameTest {
    /**
     * Narrows each int to a byte, so 0xAA can be written without casts.
     */
    private static byte[] frame(int... bytes) {
        byte[] b = new byte[bytes.length];
        for (int i = 0; i < bytes.length; i++) {
            b[i] = (byte) bytes[i];
        }
        return b;
    }

    @Test
    public void sendDataPacksFindCardAndRetDataChecksTheChecksum() {
        IDCardReaderSendData send = new IDCardReaderSendData();
        send.setCmd((byte) 0x20);
        send.setPara((byte) 0x01);
        // Buffer sized from getPacketLen(): the five fixed opening bytes, two length bytes,
        // command, parameter and check byte.
        byte[] buffer = new byte[send.getPacketLen()];
        assertTrue(send.packet(buffer));
        // The check byte is the XOR of length, command and parameter: 0x00 ^ 0x03 ^ 0x20 ^ 0x01 =
        // 0x22.
        assertArrayEquals(frame(0xAA, 0xAA, 0xAA, 0x96, 0x69, 0x00, 0x03, 0x20, 0x01, 0x22), buffer);
        byte[] hid = new byte[send.getHIDPacketLen()];
        assertTrue(send.packetHID(hid));
        // The HID form drops the five opening bytes and keeps length, body and check byte.
        assertArrayEquals(frame(0x00, 0x03, 0x20, 0x01, 0x22), hid);

        IDCardReaderRetData ret = new IDCardReaderRetData();
        // 0x00 ^ 0x04 ^ 0x00 ^ 0x00 ^ 0x9F = 0x9B, so this reply passes and the third status byte
        // reads 0x9F.
        assertTrue(ret.unPacket(frame(0xAA, 0xAA, 0xAA, 0x96, 0x69, 0x00, 0x04, 0x00, 0x00, 0x9F, 0x9B)));
        assertEquals((byte) 0x9F, ret.getSw3());
        // The same reply with check byte 0x9C must be rejected.
        assertFalse(ret.unPacket(frame(0xAA, 0xAA, 0xAA, 0x96, 0x69, 0x00, 0x04, 0x00, 0x00, 0x9F, 0x9C)));
    }

    /**
     * Two-byte big-endian length of the UTF-16LE text, two zero bytes, then the text.
     */
    private static byte[] record(String text) {
        byte[] t = text.getBytes(StandardCharsets.UTF_16LE);
        byte[] b = new byte[4 + t.length];
        b[0] = (byte) (t.length >> 8);
        b[1] = (byte) t.length;
        System.arraycopy(t, 0, b, 4, t.length);
        return b;
    }

    @Test
    public void cardTextDecodesSexNationAndDates() {
        IDCardInfo info = new IDCardInfo();
        // Fixed-width fields in order: name 15, sex 1, nation 2, birth 8, address 35, id 18,
        // authority 15, then start and end dates of 8 each.
        String text = "赵六             " .substring(0, 15) + "1" + "97" + "20000229"
                + String.format("%-35s", "上海市") + "310101200002290011" + String.format("%-15s", "上海市公安局")
                + "20100101" + "20200101";
        // 4096 is the buffer length passed to unPacket along with the record.
        info.unPacket(record(text), 4096);
        assertEquals("赵六", info.getName());
        assertEquals("男", info.getSex());
        assertEquals("其他", info.getNation());
        // The birth field's digits 20000229 become year, month and day with 年 月 日 between them.
        assertEquals("2000年02月29日", info.getBirth());
        assertEquals("上海市", info.getAddress());
        assertEquals("310101200002290011", info.getId());
        // Both validity dates get dots between year, month and day and are joined with a dash.
        assertEquals("2010.01.01-2020.01.01", info.getValidityTime());
        // A record with zero text length clears the earlier fields to null.
        info.unPacket(new byte[4], 4);
        assertNull(info.getName());
        assertNull(info.getId());
    }

    @Test
    public void failingStatusWordAndMissingReaderAreReported() throws Exception {
        Map<String, Object> params = new HashMap<>();
        params.put("param.key.serialname", "/dev/ttyS9");
        params.put("param.key.baudrate", 115200);
        IDCardReader reader = IDCardReaderFactory.createIDCardReader(RuntimeEnvironment.getApplication(), TransportType.SERIALPORT, params);
        try {
            reader.open(0);
            fail("opened a path with no reader");
        } catch (IDCardReaderException e) {
            assertEquals(-4, e.getErrorCode()); // the serial transport's open failure, kept through the re-throw
        }
        SerialDevices.register("/dev/ttyS9", new standin.IdCardReaderDevice(new byte[16]));
        try {
            reader.open(0);
            reader.findCard(0);
            fail("found a card on an empty reader");
        } catch (IDCardReaderException e) {
            // The code is -21000 minus the signed status byte; (byte) 0x80 is -128, so -21000 +
            // 128 = -20872.
            assertEquals(-21000 - (byte) 0x80, e.getErrorCode());
        } finally {
            reader.close(0);
            SerialDevices.unregister("/dev/ttyS9");
        }
    }

    @Test
    public void silentReaderIsReportedAsATimeout() throws Exception {
        // Reads and discards every byte and never answers.
        SerialDevices.register("/dev/ttyS9", (in, out) -> {
            while (in.read() >= 0) {
            }
        });
        Map<String, Object> params = new HashMap<>();
        params.put("param.key.serialname", "/dev/ttyS9");
        params.put("param.key.baudrate", 115200);
        IDCardReader reader = IDCardReaderFactory.createIDCardReader(RuntimeEnvironment.getApplication(), TransportType.SERIALPORT, params);
        reader.open(0);
        try {
            reader.findCard(0);
            fail("found a card on a silent reader");
        } catch (IDCardReaderException e) {
            assertEquals(-20012, e.getErrorCode());
        }
        // The IC card serial read meets the same silence and must also give -20012.
        try {
            reader.MF_GET_SNR(0, (byte) 0, (byte) 0, new byte[4]);
            fail("read an IC card number from a silent reader");
        } catch (IDCardReaderException e) {
            assertEquals(-20012, e.getErrorCode());
        } finally {
            reader.close(0);
            SerialDevices.unregister("/dev/ttyS9");
        }
    }
}
