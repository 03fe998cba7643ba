package com.quanetia.android.biometric.module.fingerprint;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;

import com.quanetia.android.biometric.core.device.TransportType;
import com.quanetia.android.biometric.module.fingerprint.exception.FingerprintSensorException;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import standin.FingerprintModuleDevice;
import standin.UsbDevices;

@RunWith(RobolectricTestRunner.class)
public class FingerprintSensorTest {
    /**
     * Image size the module is given with every placed finger; the tests compare the first W*H
     * image bytes and size {W, H}.
     */
    static final int W = 192;
    static final int H = 256;
    private FingerprintModuleDevice module;
    private UsbDevice usb;
    private FingerprintSensor sensor;

    /**
     * Pixel (x, y) is (x*seed + y*3) % 200, so with seed 5 pixel (2, 1) is 13. Different seeds
     * give different images, and values above 127 wrap to negative bytes.
     */
    static byte[] finger(int seed) {
        byte[] image = new byte[W * H];
        for (int i = 0; i < image.length; i++) {
            int x = i % W;
            int y = i / W;
            image[i] = (byte) ((x * seed + y * 3) % 200);
        }
        return image;
    }

    /** Hands the module's transfers through, with a reply of the test's own first. */
    static class Interposer implements UsbDevices.Device {
        /**
         * Receives every transfer Interposer does not answer or refuse itself.
         */
        final FingerprintModuleDevice module;
        /**
         * One-shot reply returned by the next bulkIn in place of the module's; cleared after use.
         */
        byte[] first;
        /**
         * -1 matches no option, since byte 10 masked with 0xFF lies in 0..255.
         */
        int refusedOption = -1;

        Interposer(FingerprintModuleDevice module) {
            this.module = module;
        }

        public int control(int t, int r, int v, int i, byte[] b, int l) {
            // A control buffer with 0x11 in byte 1 and the refused option in byte 10 fails with -1
            // before reaching the module; the option-write test relies on this match.
            if (b[1] == 0x11 && (b[10] & 0xFF) == refusedOption) {
                return -1;
            }
            return module.control(t, r, v, i, b, l);
        }

        public int bulkOut(int e, byte[] b, int l) {
            return module.bulkOut(e, b, l);
        }

        public int bulkIn(int e, byte[] b, int l, int t) {
            // first is consumed before the module is asked, so the injected frame reaches the
            // sensor ahead of the real reply.
            if (first != null) {
                System.arraycopy(first, 0, b, 0, first.length);
                int n = first.length;
                first = null;
                return n;
            }
            return module.bulkIn(e, b, l, t);
        }
    }

    private Interposer link;

    @Before
    public void open() throws Exception {
        module = new FingerprintModuleDevice("1.23", "FP0001");
        link = new Interposer(module);
        usb = UsbDevices.attach(40, 0x1b55, 0x0120, link, true,
                UsbDevices.pipeInterface(0, 0xFF, 0, 0, UsbConstants.USB_ENDPOINT_XFER_BULK));
        Map<String, Object> params = new HashMap<>();
        params.put("param.key.vid", 0x1b55);
        params.put("param.key.pid", 0x0120);
        sensor = FingerprintFactory.createFingerprintSensor(RuntimeEnvironment.getApplication(), TransportType.USB, params);
        sensor.open(0);
    }

    @After
    public void close() throws Exception {
        if (!sensor.isClosed()) {
            sensor.close(0);
        }
        FingerprintFactory.destroy(sensor);
        UsbDevices.detach(usb);
    }

    @Test
    public void openReadsTheModulesIdentity() {
        assertEquals("1.23", sensor.getFirmwareVersion());
        assertEquals("FP0001", sensor.getSerialNumber());
        assertEquals(1, sensor.getDeviceStatus(0));
        // Open writes these option values: 0x30 to option 0x82 and 0x32 to option 0x50.
        assertEquals(Integer.valueOf(0x30), module.option(0x82));
        assertEquals(Integer.valueOf(0x32), module.option(0x50));
    }

    @Test
    public void openThatFailsAnOptionWriteFreesTheTransport() throws Exception {
        sensor.close(0);
        // Reopening now meets a refused write of option 0x82.
        link.refusedOption = 0x82;
        try {
            sensor.open(0);
            fail("opened although an option write failed");
        } catch (FingerprintSensorException e) {
            assertEquals(-20014, e.getErrorCode());
        }
        // Reads the private usbHandlerList of the transport; an empty list shows the failed open
        // released the transport.
        java.util.List<?> handlers = ReflectionHelpers.getField(ReflectionHelpers.getField(sensor, "transportDevice"), "usbHandlerList");
        assertTrue(handlers.isEmpty());
    }

    @Test
    public void captureThreadDeliversImageAndTemplate() throws Exception {
        BlockingQueue<Object[]> results = new LinkedBlockingQueue<>();
        sensor.setFingerprintCaptureListener(0, new FingerprintCaptureListener() {
            public void captureOK(int mode, byte[] image, int[] size, byte[] template) {
                results.add(new Object[] {mode, image == null ? null : image.clone(), size == null ? null : size.clone(), template.clone()});
            }

            public void captureError(FingerprintSensorException e) {
                results.add(new Object[] {e});
            }
        });
        byte[] image = finger(5);
        module.place(image, W, H);
        sensor.startCapture(0);
        Object[] ok = results.poll(10, TimeUnit.SECONDS);
        assertEquals(1, ok[0]);
        assertArrayEquals(new int[] {W, H}, (int[]) ok[2]);
        assertArrayEquals(image, Arrays.copyOf((byte[]) ok[1], W * H));
        // Only the first 512 template bytes are compared, since the delivered array may be longer.
        assertArrayEquals(FingerprintModuleDevice.template(image, W, H), Arrays.copyOf((byte[]) ok[3], 512));
        // Results delivered in mode 1 before the switch may still be queued, so the loop drains
        // until one reports mode 0.
        sensor.setFingerprintCaptureMode(0, 0);
        Object[] next;
        do {
            next = results.poll(10, TimeUnit.SECONDS);
        } while ((Integer) next[0] != 0);
        sensor.stopCapture(0);
    }

    @Test
    public void lostDeviceReachesCaptureErrorThenRebootAndClose() throws Exception {
        BlockingQueue<FingerprintSensorException> errors = new LinkedBlockingQueue<>();
        sensor.setFingerprintCaptureListener(0, new FingerprintCaptureListener() {
            public void captureOK(int mode, byte[] image, int[] size, byte[] template) {
            }

            public void captureError(FingerprintSensorException e) {
                errors.add(e);
            }
        });
        sensor.startCapture(0);
        // Detaching mid-capture must reach captureError with -20004.
        UsbDevices.detach(usb);
        assertEquals(-20004, errors.poll(5, TimeUnit.SECONDS).getErrorCode());
        long end = System.currentTimeMillis() + 10000;
        // The sensor closes itself after the error; this waits up to ten seconds for that.
        while (!sensor.isClosed() && System.currentTimeMillis() < end) {
            Thread.sleep(50);
        }
        assertTrue(sensor.isClosed());
        sensor.stopCapture(0);
        // Reattaches the same link so teardown's detach works on an attached device, as in every
        // other test.
        usb = UsbDevices.attach(40, 0x1b55, 0x0120, link, true,
                UsbDevices.pipeInterface(0, 0xFF, 0, 0, UsbConstants.USB_ENDPOINT_XFER_BULK));
    }

    @Test
    public void optionsUpkeepAndFirmwareUpgrade() throws Exception {
        sensor.setSysOption(0, (byte) 0x51, 5);
        int[] value = new int[1];
        sensor.getSysOption(0, (byte) 0x51, value);
        assertEquals(5, value[0]);
        // Saving copies the set value into the module's saved options, which savedOption reads.
        sensor.saveSysOption(0);
        assertEquals(Integer.valueOf(5), module.savedOption(0x51));
        sensor.setTemplateFmt(0, 7);
        // Option 81 is 0x51, so setTemplateFmt overwrites the 5 set above with 7.
        assertEquals(Integer.valueOf(7), module.option(81));
        sensor.setUSBMode(0, 2);
        // The USB mode goes straight to the saved options, as 0x32 for mode 2.
        assertEquals(Integer.valueOf(0x32), module.savedOption(0xA7));
        sensor.sleep(0);
        assertEquals(Integer.valueOf(49), module.option(0xA5));
        sensor.wakeUp(0);
        sensor.reset(0);
        sensor.rebootDevice(0);
        // reset and rebootDevice each reset the module once; sleep and wakeUp add none.
        assertEquals(2, module.resets());
        byte[] firmware = new byte[5000];
        for (int i = 0; i < firmware.length; i++) {
            // Byte i is (i*31) & 0xFF, so byte 9 is 279 & 0xFF = 23.
            firmware[i] = (byte) (i * 31);
        }
        sensor.upgrade(0, firmware, firmware.length);
        assertArrayEquals(firmware, module.installedFirmware());
    }

    @Test
    public void enrolAndVerifyOnTheModule() throws Exception {
        module.place(finger(5), W, H);
        int[] progress = new int[1];
        // The listener keeps only the latest count; two is expected when enrolment ends.
        sensor.setNIDFPModuleListener(count -> progress[0] = count);
        byte[] template = new byte[2048];
        int[] size = new int[1];
        assertTrue(sensor.enrollByScan(0, template, size));
        assertEquals(512, size[0]);
        assertEquals(2, progress[0]);
        // The template is verified against the same finger with threshold 1000 and must match.
        assertEquals(1, sensor.verifyByFeature(0, Arrays.copyOf(template, 512), 1000));
        module.place(finger(9), W, H);
        // A different image (seed 9) must not verify at threshold 300.
        assertNotEquals(1, sensor.verifyByFeature(0, Arrays.copyOf(template, 512), 300));
    }

    @Test
    public void repliesToAnotherCommandAreSkippedAndBadChecksumsRejected() throws Exception {
        // A frame for command 0xFC comes ahead of the real reply; getSysOption must skip it and
        // still read 0x0B for option 0xAA.
        link.first = FingerprintModuleDevice.frame((byte) 0xFC, 0, (byte) 0x69, new byte[0]);
        int[] value = new int[1];
        sensor.getSysOption(0, (byte) 0xAA, value);
        assertEquals(0x0B, value[0]);
        byte[] bad = FingerprintModuleDevice.frame((byte) 0x13, 0, (byte) 0, new byte[0]);
        // Raising byte 11 by one breaks the frame check, so this reply fails with internal code
        // -20008 instead of being skipped.
        bad[11]++;
        link.first = bad;
        try {
            sensor.getSysOption(0, (byte) 0xAA, value);
            fail("took a reply with a bad checksum");
        } catch (FingerprintSensorException e) {
            assertEquals(-20008, e.getInternalErrorCode());
        }
    }
}
