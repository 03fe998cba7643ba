/*
 * Drives Device against a ControllerBoard reached through a mass-storage-class bulk interface at
 * vendor 0x0483, product 0x5720, with an RfidModule behind the board. Before each test the board
 * is attached and Device.openDevice must succeed; after it the device is closed and the board
 * detached. Tests read and set board state through Device (GPIO lines, clock, watchdog, analogue
 * input, serial ports, Wiegand, firmware, RFID cards) and check the board's recorded fields.
 * Failures arrive either as return values or as SdkException codes. The last test reads the serial
 * number from PropertyService through DevicesInfo.
 */
package com.quanetia.android.device;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;

import com.quanetia.android.constant.SdkException;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

import standin.ControllerBoard;
import standin.PropertyService;
import standin.RfidModule;
import standin.UsbDevices;

@RunWith(RobolectricTestRunner.class)
public class ControllerBoardTest {
    private static final byte[] KEY = {(byte) 0xFF, (byte) 0xFF, (byte) 0xFF, (byte) 0xFF, (byte) 0xFF, (byte) 0xFF};
    private final RfidModule rfid = new RfidModule("133", 7);
    private final ControllerBoard board = new ControllerBoard("ZKCTRL V1.2.7", rfid);
    private UsbDevice usb;
    private Device device;

    private static UsbDevice attach(UsbDevices.Device board) {
        return UsbDevices.attach(90, 0x0483, 0x5720, board, true,
                UsbDevices.pipeInterface(0, UsbConstants.USB_CLASS_MASS_STORAGE, 6, 80, UsbConstants.USB_ENDPOINT_XFER_BULK));
    }

    /**
     * fail sits inside the try, but the AssertionError it throws is not an SdkException, so it
     * escapes the catch and the test fails.
     */
    private static void expectCode(int code, Call call) throws Exception {
        try {
            call.run();
            fail("expected " + code);
        } catch (SdkException e) {
            assertEquals(code, e.getCode());
        }
    }

    interface Call {
        void run() throws Exception;
    }

    @Before
    public void open() throws Exception {
        usb = attach(board);
        device = new Device(RuntimeEnvironment.getApplication());
        assertTrue(device.openDevice());
    }

    @After
    public void close() {
        device.closeDevice();
        UsbDevices.detach(usb);
    }

    @Test
    public void openResetsTheBoardSetsItsDefaultsAndFindsTheRfidModule() throws Exception {
        assertTrue(board.resets >= 1);
        byte[] version = new byte[30];
        // getMcuVersion returns the length of the version text, 13 here; getSdkVersion must give
        // the part after "V".
        assertEquals(13, device.getMcuVersion(version));
        assertEquals("ZKCTRL V1.2.7", new String(version, 0, 13));
        assertEquals(Integer.valueOf(1), board.gpioLevel.get(9));
        assertArrayEquals(new int[] {0, 0}, board.gpioProperty.get(5));
        assertEquals(4, device.RFIDModuleInit(1));
        assertEquals("1.2.7", device.getSdkVersion());
        device.debugeInformation(false);
    }

    @Test
    public void gpioLinesAndInputs() throws Exception {
        assertTrue(device.setLock1(0));
        assertTrue(device.setFPPower(1));
        assertTrue(device.setInfraredLED(1));
        assertEquals(Integer.valueOf(0), board.gpioLevel.get(9));
        assertEquals(Integer.valueOf(1), board.gpioLevel.get(8));
        // Input levels are set directly on the board before Device reads them.
        board.gpioLevel.put(6, 1);
        board.gpioLevel.put(12, 0);
        assertEquals(1, device.getBUT1());
        assertEquals(0, device.getSensor2());
        expectCode(-1503, () -> device.setGPIOStatus(13, 1));
    }

    @Test
    public void clockWatchdogAndAnalogue() throws Exception {
        assertTrue(device.setRTC(2024, 2, 29, 13, 14, 15));
        int[] rtc = device.getRTC();
        // getRTC lays the clock out by index: 4 day, 5 month, 6 year within the century, 2 hour, 1
        // minute; 2024 is stored as 2024 % 100 = 24.
        assertEquals(Arrays.asList(29, 2, 24, 13, 14), Arrays.asList(rtc[4], rtc[5], rtc[6], rtc[2], rtc[1]));
        // Day 29 of month 2 fails in a non-leap year with false, while a year past the range
        // throws -1503 instead.
        assertFalse(device.setRTC(2023, 2, 29, 0, 0, 0));
        expectCode(-1503, () -> device.setRTC(2040, 1, 1, 0, 0, 0));
        // Feeding the watchdog before setWatchdogTime throws -1508.
        expectCode(-1508, device::watchdog);
        assertTrue(device.setWatchdogTime(30));
        assertTrue(device.watchdog());
        assertTrue(device.setADAcquisitionCycle(250));
        assertEquals(250, board.adCycle);
        board.adValue = 0x1234;
        assertEquals(0x1234, device.getADValue());
        assertTrue(device.setEncryptData(new byte[] {1, 2, 3, 4, 5, 6}));
        assertArrayEquals(new byte[] {1, 2, 3, 4, 5, 6}, board.encryptKey);
    }

    @Test
    public void serialPortsAndWiegand() throws Exception {
        assertTrue(device.setRS232TwoPro(9600, 8, 1, 0));
        // The board stores an encoded property for port 2, not the raw baud and bit counts passed
        // in.
        assertArrayEquals(new int[] {3, 1, 0, 0}, board.uartProperty.get(2));
        assertTrue(device.sentRS232TwoData("hello".getBytes()));
        assertEquals("hello", board.uartOut.get(2).toString());
        assertNull(device.readRS232ThreeData());
        // Nothing is waiting, so the read gives null; a 600-byte burst must then come back whole,
        // last byte included.
        byte[] incoming = new byte[600];
        Arrays.fill(incoming, (byte) 'x');
        incoming[599] = 'y';
        board.receive(3, incoming);
        assertArrayEquals(incoming, device.readRS232ThreeData());
        assertTrue(device.setWiegandOutProperty(26, 100, 1000));
        // The board records the last two Wiegand arguments in swapped order.
        assertArrayEquals(new int[] {26, 1000, 100}, board.wiegandProperty);
        assertTrue(device.sentWiegandData(new byte[] {0x12, 0x34, 0x56}));
        assertArrayEquals(new byte[] {0x12, 0x34, 0x56}, board.wiegandOut.get(0));
        board.receiveWiegand(new byte[] {7, 8, 9});
        byte[] in = new byte[8];
        assertEquals(3, device.readWiegandInData(in));
        assertEquals(9, in[2]);
    }

    @Test
    public void serialReadEndsOnAFailedTransfer() throws Exception {
        // Three bytes wait on port 1, but the board is attached again behind a wrapper whose
        // bulkOut returns -1 for the port 1 read request while failing is set.
        board.receive(1, new byte[] {1, 2, 3});
        boolean[] failing = {true};
        usb = attach(new UsbDevices.Device() {
            public int control(int t, int r, int v, int i, byte[] b, int l) {
                return board.control(t, r, v, i, b, l);
            }

            public int bulkOut(int e, byte[] b, int l) {
                // the data block of a port 1 read request
                return failing[0] && b[0] == (byte) 0xAA && b[1] == 0x08 && b[2] == 0x02 ? -1 : board.bulkOut(e, b, l);
            }

            public int bulkIn(int e, byte[] b, int l, int t) {
                return board.bulkIn(e, b, l, t);
            }
        });
        // The read runs on a daemon thread so a read that never returns cannot keep the JVM alive;
        // it must give null within 10 s.
        FutureTask<byte[]> read = new FutureTask<>(device::readRS232OneData);
        Thread reader = new Thread(read);
        reader.setDaemon(true);
        reader.start();
        try {
            assertNull(read.get(10, TimeUnit.SECONDS));
        } finally {
            // Clearing the flag lets the teardown's closeDevice talk to the board normally.
            failing[0] = false;
        }
    }

    @Test
    public void firmwareFromAnIntelHexFile() throws Exception {
        File hex = File.createTempFile("firmware", ".hex");
        // Intel HEX: the first record (type 04) sets the upper address to 0x0800, then three
        // 16-byte data records follow at offsets 0, 16 and 32.
        StringBuilder text = new StringBuilder(":020000040800F2\n");
        byte[] expected = new byte[48];
        for (int line = 0; line < 3; line++) {
            StringBuilder record = new StringBuilder(String.format("10%04X00", line * 16));
            int sum = 0x10 + ((line * 16) >> 8) + ((line * 16) & 0xFF);
            for (int i = 0; i < 16; i++) {
                int b = (line * 16 + i) * 5 & 0xFF;
                expected[line * 16 + i] = (byte) b;
                record.append(String.format("%02X", b));
                sum += b;
            }
            text.append(':').append(record).append(String.format("%02X", -sum & 0xFF)).append('\n');
        }
        // End-of-file record, type 01.
        text.append(":00000001FF\n");
        Files.write(hex.toPath(), text.toString().getBytes());
        assertTrue(device.firmwareUpgrade(hex.getPath()));
        assertArrayEquals(expected, Arrays.copyOf(board.firmware(), 48));
        // The second upgrade runs with the device closed and a file lacking the address record,
        // and the same 48 bytes must still land at the start of the firmware.
        device.closeDevice();
        Files.write(hex.toPath(), text.substring(text.indexOf("\n") + 1).getBytes());
        assertTrue(device.firmwareUpgrade(hex.getPath()));
        assertArrayEquals(expected, Arrays.copyOf(board.firmware(), 48));
        Files.write(hex.toPath(), "not a hex file\n".getBytes());
        // Text that is not Intel HEX throws -1507.
        expectCode(-1507, () -> device.firmwareUpgrade(hex.getPath()));
    }

    @Test
    public void rfidCardBlocksAndKeys() throws Exception {
        byte[] snr = new byte[8];
        // With no card checkCard returns -4013; with a 4-byte UID checkCard and checkCardCPU
        // return 4 and checkCardEx returns 5.
        assertEquals(-4013, device.checkCard(snr));
        rfid.place(new RfidModule.Card(new byte[] {0x11, 0x22, 0x33, 0x44}));
        assertEquals(4, device.checkCard(snr));
        assertEquals(0x44, snr[3]);
        assertEquals(4, device.checkCardCPU(snr));
        assertEquals(5, device.checkCardEx(snr));
        byte[] data = new byte[16];
        Arrays.fill(data, (byte) 0x5A);
        assertEquals(0, device.writeBlock(1, data, KEY));
        byte[] read = new byte[16];
        assertEquals(16, device.readBlock(1, read, KEY));
        assertArrayEquals(data, read);
        byte[] newKey = {1, 2, 3, 4, 5, 6};
        // Changing key A of sector 0 makes the old key fail on block 1 with -4015, while the new
        // key reads it.
        assertEquals(0, device.setSectorKeyA(0, KEY, newKey));
        assertEquals(-4015, device.readBlock(1, read, KEY));
        assertEquals(16, device.readBlock(1, read, newKey));
    }

    @Test
    public void boardInBootModeIsRefused() throws Exception {
        device.closeDevice();
        UsbDevices.detach(usb);
        // A board whose version reads as boot mode, with no RFID module, makes openDeviceEx throw
        // -1509.
        usb = attach(new ControllerBoard("MCU BOOT V1", null));
        expectCode(-1509, device::openDeviceEx);
    }

    @Test
    public void serialNumberFromThePropertyService() {
        // DevicesInfo reads key "sn" from the "zk_prop" service; an unknown key gives null, and
        // getDeviceMAC is only called, not checked.
        PropertyService.register("zk_prop").put("sn", "SN2026121401");
        DevicesInfo info = new DevicesInfo();
        assertEquals("SN2026121401", info.getDeviceSN());
        assertNull(info.getKeyValue("nothing"));
        info.getDeviceMAC();
        PropertyService.unregister("zk_prop");
    }
}
