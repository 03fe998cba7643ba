/*
 * Exercises IDCardReader over a serial transport. Before each test an IdCardReaderDevice holding
 * SAM is registered at /dev/ttyS5, the factory builds a reader from the serial name and baud rate,
 * and the reader is opened. After each test the reader is closed and destroyed and the path is
 * unregistered, so no test sees another's reader or card. The card tests place a card on the
 * device and always call findCard and then selectCard before any read. The last test checks frame
 * parsing on ICCardReaderRetData alone, with no device.
 */
package com.quanetia.android.biometric.module.idcard;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.quanetia.android.biometric.core.device.TransportType;
import com.quanetia.android.biometric.module.idcard.exception.IDCardReaderException;
import com.quanetia.android.biometric.module.idcard.meta.ICCardReaderRetData;
import com.quanetia.android.biometric.module.idcard.meta.IDCardInfo;
import com.quanetia.android.biometric.module.idcard.meta.IDPRPCardInfo;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import standin.IdCardReaderDevice;
import standin.IdCardReaderDevice.Card;
import standin.SerialDevices;

@RunWith(RobolectricTestRunner.class)
public class IDCardReaderTest {
    /**
     * The device reports these bytes as its SAM id: getSAMIDBuffer must hand them back unchanged,
     * while getSAMID returns them as a formatted string.
     */
    static final byte[] SAM = {5, 0, 1, 0, 0x11, 0, 0, 0, 0x22, 0, 0, 0, 0x33, 0, 0, 0};
    /**
     * All six bytes are 0xFF; the IC card is created with this key and the MF_Write and MF_Read
     * calls that must succeed pass the same key.
     */
    static final byte[] KEY = {(byte) 0xFF, (byte) 0xFF, (byte) 0xFF, (byte) 0xFF, (byte) 0xFF, (byte) 0xFF};
    /**
     * JUnit builds a new test instance for every test method, so each test gets a device with no
     * card placed.
     */
    private final IdCardReaderDevice device = new IdCardReaderDevice(SAM);
    private IDCardReader reader;

    @Before
    public void open() throws Exception {
        // Registered before the reader is built and opened, so open(0) finds a device at this
        // path; close() unregisters it last.
        SerialDevices.register("/dev/ttyS5", device);
        Map<String, Object> params = new HashMap<>();
        params.put("param.key.serialname", "/dev/ttyS5");
        params.put("param.key.baudrate", 115200);
        reader = IDCardReaderFactory.createIDCardReader(RuntimeEnvironment.getApplication(), TransportType.SERIALPORT, params);
        reader.open(0);
    }

    @After
    public void close() throws Exception {
        reader.close(0);
        IDCardReaderFactory.destroy(reader);
        SerialDevices.unregister("/dev/ttyS5");
    }

    @Test
    public void housekeepingAndManageNumber() throws Exception {
        assertTrue(reader.reset(0));
        assertTrue(reader.getStatus(0));
        assertEquals("0501170003451", reader.getSAMID(0));
        assertArrayEquals(SAM, reader.getSAMIDBuffer(0));
        // The 24-byte manage number is split by readCardManageNum into 8 bytes in info and 16 in
        // rest: byte 0 (9) lands at info[0] and byte 23 (8) at rest[23 - 8] = rest[15].
        byte[] manage = new byte[24];
        manage[0] = 9;
        manage[23] = 8;
        device.place(Card.idCard("甲", "1", "01", "19900101", "某地", "110101199001010011", "某局", "20200101", "20300101", null)
                .withManageNumber(manage));
        reader.findCard(0);
        reader.selectCard(0);
        byte[] info = new byte[8];
        byte[] rest = new byte[16];
        assertTrue(reader.readCardManageNum(0, info, rest));
        assertEquals(9, info[0]);
        assertEquals(8, rest[15]);
        // readCardEx returns 1 for this ordinary ID card and 2 for the foreigner card in the next
        // test; getLastIDCardInfo holds the record from the last read.
        assertEquals(1, reader.readCardEx(0, 1));
        assertEquals("甲", reader.getLastIDCardInfo().getName());
    }

    @Test
    public void foreignerCardAndResidencePermit() throws Exception {
        // The photo argument is 102 * 126 * 3 = 38556 zero bytes, yet getPhotolength below must
        // report 1024.
        device.place(Card.foreignerCard("SMITH JOHN", "1", "USA110079080101", "USA", "史密斯", "20150101", "20250101",
                "19790801", "1100", new byte[102 * 126 * 3]));
        reader.findCard(0);
        reader.selectCard(0);
        assertEquals(2, reader.readCardEx(0, 0));
        IDPRPCardInfo prp = reader.getLastPRPIDCardInfo();
        // After a foreigner card only the PRP record is kept, so the ordinary record reads as
        // null.
        assertNull(reader.getLastIDCardInfo());
        assertEquals("SMITH JOHN", prp.getEnName());
        assertEquals("史密斯", prp.getCnName());
        assertEquals("USA110079080101", prp.getId());
        // The reader translates the country code and reformats dates: the birth date gains year,
        // month and day units, and the two validity dates are joined with dots and a hyphen.
        assertEquals("美国", prp.getCountry());
        assertEquals("1979年08月01日", prp.getBirth());
        assertEquals("2015.01.01-2025.01.01", prp.getValidityTime());
        assertEquals(1024, prp.getPhotolength());

        device.place(Card.residencePermit("陈大文", "1", "19800101", "香港", "810000198001010018", "公安部", "20190101",
                "20240101", "H12345678", "01", null));
        reader.findCard(0);
        reader.selectCard(0);
        IDCardInfo permit = new IDCardInfo();
        // readCard returns false for the residence permit, yet it still fills permit with the pass
        // number and visa count and records the name for getLastIDCardInfo.
        assertFalse(reader.readCard(0, 1, permit));
        assertEquals("陈大文", reader.getLastIDCardInfo().getName());
        assertEquals("H12345678", permit.getPassNum());
        assertEquals("01", permit.getVisaTimes());
        assertEquals("", permit.getNation());
    }

    @Test
    public void icCardCommands() throws Exception {
        byte[] snr = {0x12, 0x34, 0x56, 0x78};
        device.place(new IdCardReaderDevice.IcCard(snr, KEY, new byte[] {1, 2, 3, 4, 5, 6, 7, 8}, "6222021234567890123"));
        byte[] block = new byte[16];
        Arrays.fill(block, (byte) 0x5A);
        // The write and the read use the same block arguments and key, so the read must return the
        // 16 bytes of 0x5A just written, plus the card's 4-byte serial in readSnr.
        assertTrue(reader.MF_Write(0, (byte) 0x60, (byte) 1, (byte) 2, KEY, block, new byte[16]));
        byte[] readSnr = new byte[4];
        byte[] data = new byte[16];
        assertTrue(reader.MF_Read(0, (byte) 0x60, (byte) 1, (byte) 2, KEY, readSnr, data));
        assertArrayEquals(snr, readSnr);
        assertArrayEquals(block, data);
        byte[] cardNum = new byte[8];
        // cardNum has room for 8 bytes, but the card serial is 4, so only that prefix is compared.
        assertTrue(reader.MF_GET_SNR(0, (byte) 0x26, (byte) 0, cardNum));
        assertArrayEquals(snr, Arrays.copyOf(cardNum, 4));
        byte[] version = new byte[32];
        assertTrue(reader.Get_VersionNum(0, version));
        // String.trim strips every char at or below a space, which drops the zero bytes left in
        // the unused tail of the 32-byte buffer.
        assertEquals("IDR-IC 1.0", new String(version).trim());
        assertTrue(reader.ISO14443A_SetHalt(0, (byte) 'A'));
        byte[] uid = new byte[8];
        assertTrue(reader.ISO15693_Inventory(0, (byte) 0x26, (byte) 1, (byte) 0, null, uid));
        assertArrayEquals(new byte[] {1, 2, 3, 4, 5, 6, 7, 8}, uid);
        assertEquals("6222021234567890123", reader.GetBankCardNum(0));
        try {
            // A wrong key ends in IDCardReaderException with code -21002 rather than a false
            // return.
            reader.MF_Read(0, (byte) 0x60, (byte) 1, (byte) 2, new byte[6], readSnr, data);
            fail("read with a wrong key");
        } catch (IDCardReaderException e) {
            assertEquals(-21002, e.getErrorCode());
        }

        // withChip gives this ID card an 8-byte physical number for MF_GET_NIDCardNum and a 4-byte
        // code for GetDNCode.
        device.place(Card.idCard("甲", "1", "01", "19900101", "某地", "110101199001010011", "某局", "20200101", "20300101", null)
                .withChip(new byte[] {9, 8, 7, 6, 5, 4, 3, 2}, new byte[] {1, 1, 2, 2}));
        byte[] physical = new byte[8];
        assertTrue(reader.MF_GET_NIDCardNum(0, (byte) 0x52, (byte) 1, physical));
        assertArrayEquals(new byte[] {9, 8, 7, 6, 5, 4, 3, 2}, physical);
        byte[] dn = new byte[4];
        assertTrue(reader.GetDNCode(0, dn));
        assertArrayEquals(new byte[] {1, 1, 2, 2}, dn);
    }

    @Test
    public void icFrameWithBadChecksumIsRejected() {
        ICCardReaderRetData ret = new ICCardReaderRetData();
        // The last byte 0x22 equals 0x00 ^ 0x03 ^ 0x25 ^ 0x00 ^ 0x04, the XOR of the five bytes
        // after the leading 0x02; changing only that byte to 0x23 must make UnPacket return false.
        byte[] good = {0x02, 0x00, 0x03, 0x25, 0x00, 0x04, 0x22};
        assertTrue(ret.UnPacket(good));
        good[6] = 0x23;
        assertFalse(ret.UnPacket(good));
    }
}
