package com.quanetia.android.biometric.core.device;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothSocket;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;

import com.quanetia.android.biometric.core.device.serialport.ZKSerialHOSTAPIService;
import com.quanetia.android.biometric.core.device.usb.ZKUSBHOSTAPIService;
import com.quanetia.android.biometric.core.exception.BiometricTransportException;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import standin.SerialDevices;
import standin.UsbDevices;

@RunWith(RobolectricTestRunner.class)
public class TransportTest {
    /** A USB device that answers each bulk write with the same bytes, keeps control requests and serves serial "SN42". */
    public static class EchoUsb implements UsbDevices.Device {
        /**
         * FIFO of bulk-out payloads; bulkIn hands them back in the order they were written, which
         * makes the device an echo.
         */
        final ArrayDeque<byte[]> answers = new ArrayDeque<>();
        /**
         * Request codes of every control transfer in arrival order, so a test can check the most
         * recent one.
         */
        final List<Integer> requests = new ArrayList<>();
        /**
         * Counts reset() calls only; control requests made by reset2 land in requests instead.
         */
        int resets;

        @Override
        public synchronized int control(int requestType, int request, int value, int index, byte[] buffer, int length) {
            requests.add(request);
            if (request == 6 && (requestType & 0x80) != 0) {
                byte[] d = value == 0x0300 ? new byte[] {4, 3, 9, 4} : new byte[] {10, 3, 'S', 0, 'N', 0, '4', 0, '2', 0};
                System.arraycopy(d, 0, buffer, 0, d.length);
                return d.length;
            }
            return length;
        }

        @Override
        public synchronized int bulkOut(int endpoint, byte[] buffer, int length) {
            // Copies exactly length bytes, because the caller may reuse its buffer after the write
            // returns and the queued answer must stay as written.
            byte[] copy = new byte[length];
            System.arraycopy(buffer, 0, copy, 0, length);
            answers.add(copy);
            return length;
        }

        @Override
        public synchronized int bulkIn(int endpoint, byte[] buffer, int length, int timeout) {
            // An empty queue gives -1, so a read with no earlier write fails rather than returning
            // stale data.
            byte[] answer = answers.poll();
            if (answer == null) {
                return -1;
            }
            // Copies the whole stored answer whatever length asks for; the caller's buffer must be
            // at least as large as the largest write.
            System.arraycopy(answer, 0, buffer, 0, answer.length);
            return answer.length;
        }

        @Override
        public void reset() {
            resets++;
        }
    }

    /**
     * Echoes every chunk it reads back to the same connection, flushing each so the reader sees it
     * at once.
     */
    static class EchoSerial implements SerialDevices.Device {
        @Override
        public void serve(InputStream in, OutputStream out) throws IOException {
            byte[] chunk = new byte[256];
            int n;
            while ((n = in.read(chunk)) > 0) {
                out.write(chunk, 0, n);
                out.flush();
            }
        }
    }

    /**
     * keyValues alternate String key and value, so an odd count throws
     * ArrayIndexOutOfBoundsException and a non-String key throws ClassCastException.
     */
    private static TransportDevice transport(TransportType type, Object... keyValues) {
        Map<String, Object> params = new HashMap<>();
        for (int i = 0; i < keyValues.length; i += 2) {
            params.put((String) keyValues[i], keyValues[i + 1]);
        }
        // Parameters are added before any init call, which the tests below then make on the
        // returned device.
        TransportDevice device = TransportManager.createTransportDevice(RuntimeEnvironment.getApplication(), type);
        device.addParameters(params);
        return device;
    }

    /**
     * Writes the frame once, then reads until answerLength bytes arrive or about two seconds pass,
     * returning whatever arrived. answerLength cannot exceed the 64-byte buffer.
     */
    private static byte[] exchange(TransportDevice device, byte[] frame, int answerLength) throws Exception {
        device.write(0, frame, frame.length, 500);
        byte[] answer = new byte[64];
        int n = 0;
        long end = System.currentTimeMillis() + 2000;
        while (n < answerLength && System.currentTimeMillis() < end) {
            byte[] part = new byte[64];
            // Asks only for the bytes still missing, so with answerLength 3 and 2 already read the
            // next read requests 1.
            int got = device.read(0, part, answerLength - n, 200);
            System.arraycopy(part, 0, answer, n, got);
            n += got;
        }
        byte[] result = new byte[n];
        System.arraycopy(answer, 0, result, 0, n);
        return result;
    }

    /**
     * Returning normally fails the test; a BiometricTransportException must carry exactly this
     * code, and any other exception escapes unchanged.
     */
    private static void assertCode(int code, ThrowingRunnable call) {
        try {
            call.run();
            fail("expected code " + code);
        } catch (BiometricTransportException e) {
            assertEquals(code, e.getErrorCode());
        }
    }

    interface ThrowingRunnable {
        void run() throws BiometricTransportException;
    }

    @Test
    public void usbBulkTransport() throws Exception {
        EchoUsb echo = new EchoUsb();
        // Device address 7 with permission already granted and one vendor-class bulk interface.
        UsbDevice usb = UsbDevices.attach(7, 0x1b55, 0x0120, echo, true,
                UsbDevices.pipeInterface(0, 0xFF, 0, 0, UsbConstants.USB_ENDPOINT_XFER_BULK));
        TransportDevice device = transport(TransportType.USB, "param.key.vid", 0x1b55, "param.key.pid", 0x0120);
        // init reports 1 here, and -1 after detach at the end.
        assertEquals(1, device.init());
        device.open(0);
        ZKUSBHOSTAPIService service = (ZKUSBHOSTAPIService) device.getConnectionService();
        assertEquals(0x1b55, service.getVendorID());
        assertEquals(1, service.getBusNum());
        assertEquals(7, service.getDevAddr());
        // 0x81 is endpoint 1 with the IN direction bit set.
        assertEquals(0x81, service.getInEndPointAddr());
        assertEquals("SN42", device.getSerialNumber(0));
        device.control(0, new byte[] {1, 2}, 2, 100);
        // control() must have gone out as request 0xFA, the last one EchoUsb logged.
        assertEquals(Integer.valueOf(0xFA), echo.requests.get(echo.requests.size() - 1));
        assertArrayEquals(new byte[] {0x11, 0x22, 0x33}, exchange(device, new byte[] {0x11, 0x22, 0x33}, 3));
        device.reset(0);
        device.reset2(0);
        // reset goes through the device's reset while reset2 is a control request, so the count
        // stays at 1 and the last request is 0xF0.
        assertEquals(1, echo.resets);
        assertEquals(Integer.valueOf(0xF0), echo.requests.get(echo.requests.size() - 1));
        device.close(0);
        device.free(0);
        // After close and free, a read fails with -5 rather than touching the device.
        assertCode(-5, () -> device.read(0, new byte[8], 8, 100));
        UsbDevices.detach(usb);
        assertCode(-1, device::init);
    }

    @Test
    public void usbDeviceWithoutPermissionDoesNotOpen() throws Exception {
        UsbDevice usb = UsbDevices.attach(8, 0x1b55, 0x0121, new EchoUsb(), false,
                UsbDevices.pipeInterface(0, 0xFF, 0, 0, UsbConstants.USB_ENDPOINT_XFER_BULK));
        TransportDevice device = transport(TransportType.USB, "param.key.vid", 0x1b55, "param.key.pid", 0x0121);
        device.init();
        // The device is listed but permission is false, so init still runs and only open fails,
        // with -3.
        assertCode(-3, () -> device.open(0));
        UsbDevices.detach(usb);
    }

    @Test
    public void hidMassStorageAndMcuTransports() throws Exception {
        Object[][] kinds = {
                {TransportType.USBHID, UsbDevices.pipeInterface(0, 3, 0, 0, UsbConstants.USB_ENDPOINT_XFER_INT)},
                {TransportType.USBSCSI, UsbDevices.pipeInterface(0, UsbConstants.USB_CLASS_MASS_STORAGE, 6, 0x50, UsbConstants.USB_ENDPOINT_XFER_BULK)},
                {TransportType.USBMCU, UsbDevices.pipeInterface(0, 0xFF, 0, 0, UsbConstants.USB_ENDPOINT_XFER_BULK)}};
        // Each interface kind gets its own address and a matching product id (20, 21, 22), so
        // devices from earlier rounds cannot be matched.
        int address = 20;
        for (Object[] kind : kinds) {
            UsbDevice usb = UsbDevices.attach(address, 0x2109, address, new EchoUsb(), true, (android.hardware.usb.UsbInterface) kind[1]);
            // address++ passes the same value used for attach, then advances it for the next
            // round.
            TransportDevice device = transport((TransportType) kind[0], "param.key.vid", 0x2109, "param.key.pid", address++);
            assertEquals(kind[0], device.getType());
            assertEquals(1, device.init());
            device.open(0);
            assertArrayEquals(new byte[] {(byte) 0xA5, 0x5A}, exchange(device, new byte[] {(byte) 0xA5, 0x5A}, 2));
            // The mass-storage transport is only checked for a plain echo; the others must also
            // return the first two bytes of a four-byte write when read asks for two.
            if (kind[0] != TransportType.USBSCSI) {
                device.write(0, new byte[] {1, 2, 3, 4}, 4, 500);
                byte[] two = new byte[2];
                assertEquals(2, device.read(0, two, 2, 500));
                assertArrayEquals(new byte[] {1, 2}, two);
            }
            device.close(0);
            device.free(0);
            // After free, a write gives -5 for each kind.
            assertCode(-5, () -> device.write(0, new byte[1], 1, 100));
            UsbDevices.detach(usb);
        }
    }

    @Test
    public void serialAndHandheldSerialTransports() throws Exception {
        SerialDevices.register("/dev/ttyS6", new EchoSerial());
        SerialDevices.register("/dev/ttyS7", new EchoSerial());
        // Only /dev/ttyS6 is used by path here; /dev/ttyS7 is there for the handheld transport
        // opened with index 7.
        TransportDevice serial = transport(TransportType.SERIALPORT, "param.key.serialname", "/dev/ttyS6", "param.key.baudrate", 9600);
        serial.init();
        serial.open(0);
        assertEquals("/system/xbin/su", ReflectionHelpers.getStaticField(com.quanetia.android.util.SerialPort.class, "sSuPath"));
        serial.write(0, new byte[] {7}, 1, 500);
        assertEquals(1, serial.read(0, new byte[8], 8, 1000));
        assertArrayEquals(new byte[] {1, 2, 3}, exchange(serial, new byte[] {1, 2, 3}, 3));
        ZKSerialHOSTAPIService service = (ZKSerialHOSTAPIService) serial.getConnectionService();
        assertEquals(2, service.write(new byte[] {4, 5}, 2, 200));
        serial.close(0);
        // After close, a write fails with -6.
        assertCode(-6, () -> serial.write(0, new byte[1], 1, 100));

        TransportDevice handheld = transport(TransportType.HHSERIALPORT, "param.key.baudrate", 115200);
        handheld.init();
        cn.pda.serialport.SerialPort.POWERED.clear();
        cn.pda.serialport.SerialPort.GPIO.clear();
        // Without power or gpio parameters, open touches neither POWERED nor GPIO.
        handheld.open(7);
        assertTrue(cn.pda.serialport.SerialPort.POWERED.isEmpty());
        assertTrue(cn.pda.serialport.SerialPort.GPIO.isEmpty());
        assertArrayEquals(new byte[] {9, 8}, exchange(handheld, new byte[] {9, 8}, 2));
        handheld.close(7);
        // Index 8 fails with -4, while 7 above succeeds.
        assertCode(-4, () -> handheld.open(8));

        TransportDevice powered = transport(TransportType.HHSERIALPORT, "param.key.baudrate", 115200,
                "param.key.powerstr", "3.3V,rfid power", "param.key.gpio", "3", "param.key.wainon", true);
        powered.init();
        powered.open(7);
        // The two comma-separated entries arrive as the names 3v3 and rfid.
        assertEquals(Set.of("3v3", "rfid"), cn.pda.serialport.SerialPort.POWERED);
        assertEquals(Boolean.TRUE, cn.pda.serialport.SerialPort.GPIO.get(3));
        powered.close(7);
        // close switches off both power names and drives GPIO 3 to false instead of removing it.
        assertTrue(cn.pda.serialport.SerialPort.POWERED.isEmpty());
        assertEquals(Boolean.FALSE, cn.pda.serialport.SerialPort.GPIO.get(3));
        SerialDevices.unregister("/dev/ttyS6");
        SerialDevices.unregister("/dev/ttyS7");
    }

    @Test
    public void bluetoothTransport() throws Exception {
        // Opening before the adapter is enabled fails with -2.
        assertCode(-2, () -> transport(TransportType.BLUETOOTH).open(0));
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        TransportDevice device = transport(TransportType.BLUETOOTH, "param.key.BHT.mac", "00:11:22:33:44:55");
        assertEquals(1, device.init());
        device.open(0);
        // The open socket is read from the private field so its shadow streams can be reached.
        BluetoothSocket socket = ReflectionHelpers.getField(device, "mBluetoothSocket");
        device.write(0, new byte[] {7, 7}, 2, 100);
        byte[] sent = new byte[2];
        // Bytes written by the device come out of the shadow's output sink.
        assertEquals(2, shadowOf(socket).getOutputStreamSink().read(sent));
        shadowOf(socket).getInputStreamFeeder().write(new byte[] {6, 5, 4});
        byte[] answer = new byte[3];
        assertEquals(3, device.read(0, answer, 3, 500));
        assertArrayEquals(new byte[] {6, 5, 4}, answer);
        device.close(0);
        // After close, a read fails with -6.
        assertCode(-6, () -> device.read(0, answer, 3, 100));
    }
}
