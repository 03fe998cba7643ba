/*
 * Drives three USB capture sensors, fingerprint (NIDFPSensor), palm (PalmSensor) and finger vein
 * (FingerVeinSensor), each built by its factory from vendor 0x1b55 and a product id and talking to
 * a SensorDevice attached through UsbDevices. The fingerprint test covers open settings, raw
 * capture, parameters, the device watchdog and loss of the device. The palm test covers
 * listener-driven capture, timed LED control, a detach during capture and cancelling
 * ZKPalmSensorKeepaliveThread. The finger-vein test covers an open that stops at algorithm setup
 * and what still works after it.
 */
package com.quanetia.android.biometric.sensors;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;

import com.quanetia.android.biometric.core.device.TransportType;
import com.quanetia.android.biometric.core.exception.BiometricHandleException;
import com.quanetia.android.biometric.device.palmsensor.PalmCaptureListener;
import com.quanetia.android.biometric.device.palmsensor.PalmFactory;
import com.quanetia.android.biometric.device.palmsensor.PalmSensor;
import com.quanetia.android.biometric.device.palmsensor.ZKPalmSensorKeepaliveThread;
import com.quanetia.android.biometric.module.fingervein.FingerVeinCaptureListener;
import com.quanetia.android.biometric.module.fingervein.FingerVeinFactory;
import com.quanetia.android.biometric.module.fingervein.FingerVeinSensor;
import com.quanetia.android.biometric.module.fingervein.FingerVeinService;
import com.quanetia.android.biometric.module.fingervein.exception.FingerVeinException;
import com.quanetia.android.biometric.nidfpsensor.NIDFPFactory;
import com.quanetia.android.biometric.nidfpsensor.NIDFPSensor;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import standin.SensorDevice;
import standin.UsbDevices;

@RunWith(RobolectricTestRunner.class)
public class CaptureSensorsTest {
    private static Map<String, Object> ids(int vid, int pid) {
        Map<String, Object> params = new HashMap<>();
        params.put("param.key.vid", vid);
        params.put("param.key.pid", pid);
        return params;
    }

    /**
     * Every sensor here shares vendor id 0x1b55 and a vendor-specific bulk interface; the caller
     * picks the bus address and the product id.
     */
    private static UsbDevice attach(int address, int pid, SensorDevice device) {
        return UsbDevices.attach(address, 0x1b55, pid, device, true,
                UsbDevices.pipeInterface(0, 0xFF, 0, 0, UsbConstants.USB_ENDPOINT_XFER_BULK));
    }

    /**
     * Byte i is i * seed cut to 8 bits, so with seed 7 byte 40 is 280 & 0xFF = 24; the pattern
     * makes a misplaced byte show up in array comparisons.
     */
    private static byte[] image(int length, int seed) {
        byte[] image = new byte[length];
        for (int i = 0; i < length; i++) {
            image[i] = (byte) (i * seed);
        }
        return image;
    }

    /**
     * Returns the caught exception so the caller can check more fields, fails with AssertionError
     * when no exception comes, and lets other exception types propagate.
     */
    private static BiometricHandleException expectCode(int code, ThrowingRunnable call) {
        try {
            call.run();
        } catch (BiometricHandleException e) {
            assertEquals(code, e.getErrorCode());
            return e;
        }
        throw new AssertionError("expected " + code);
    }

    interface ThrowingRunnable {
        void run() throws BiometricHandleException;
    }

    @Test
    public void nidfpSensorCapturesAndKeepsItsWatchdogAlive() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        // The arguments are serial, image width, image height and firmware version; version 0x0102
        // is reported as "1.02".
        SensorDevice device = new SensorDevice("NID0001", 64, 90, 0x0102);
        UsbDevice usb = attach(50, 0x0300, device);
        NIDFPSensor sensor = NIDFPFactory.createNIDFPSensor(context, TransportType.USB, ids(0x1b55, 0x0300));
        // With default settings open fails with -20001; it succeeds only after
        // setIDFPSupport(false) and setLibusbFlag(true).
        expectCode(-20001, () -> sensor.open(0));
        sensor.setIDFPSupport(false);
        sensor.setLibusbFlag(true);
        sensor.open(0);
        assertEquals("1.02", sensor.getFirmwareVersion());
        assertEquals("NID0001", sensor.getSerialNumber());
        assertEquals(64, sensor.getFpImgWidth());
        byte[] placed = image(64 * 90, 7);
        device.place(placed, null);
        byte[] raw = new byte[64 * 90];
        sensor.GetFPRawData(0, raw);
        assertArrayEquals(placed, raw);
        assertEquals(64, sensor.raw2TransparentPng(raw, 64, 90, 255, 0, 0).getWidth());
        sensor.setParameter(0, 5, 3);
        assertEquals(3, sensor.getParameter(0, 5));
        // Matching two all-zero 512-byte templates yields -1.
        assertEquals(-1f, sensor.FeatureMatch(0, new byte[512], new byte[512]), 0f);
        // Opening sets the device watchdog to 5 seconds; at least one watchdog reset must arrive
        // during the 3.5 s sleep with no call from the test.
        assertEquals(5, device.watchdogSeconds());
        Thread.sleep(3500);
        assertTrue(device.watchdogResets() >= 1);
        assertEquals(0, sensor.getDeviceStatus(0));
        // A detached device gives a non-zero status; the same address is attached again so close
        // and the reset calls have a device to reach.
        UsbDevices.detach(usb);
        assertNotEquals(0, sensor.getDeviceStatus(0));
        usb = attach(50, 0x0300, device);
        sensor.close(0);
        // close turns the watchdog off by setting it to 0.
        assertEquals(0, device.watchdogSeconds());
        sensor.resetUSB(0);
        sensor.rebootDevice(0);
        // The device counts both resetUSB and rebootDevice, hence 2.
        assertEquals(2, device.reboots());
        sensor.destroy();
        UsbDevices.detach(usb);
        // After destroy, open fails with the same -20001 as before setup.
        expectCode(-20001, () -> sensor.open(0));
    }

    @Test
    public void palmSensorThreadLedAndLostDevice() throws Exception {
        // Version 0x0203 is reported as "2.3".
        SensorDevice device = new SensorDevice("PALM01", 40, 50, 0x0203);
        UsbDevice usb = attach(51, 0x0c01, device);
        PalmSensor sensor = PalmFactory.createPalmSensor(RuntimeEnvironment.getApplication(), TransportType.USB, ids(0x1b55, 0x0c01));
        sensor.open(0);
        assertEquals("2.3", sensor.getFirmwareVersion());
        assertEquals("PALM01", sensor.getSerialNumber());
        BlockingQueue<Object> events = new LinkedBlockingQueue<>();
        // Images (what 0) are queued as copies, so later changes to the sensor's array do not
        // change what the test reads; other codes are queued as Integer and exceptions as a
        // string.
        sensor.setPalmCaptureListener(0, new PalmCaptureListener() {
            public void onCapture(int what, byte[] image) {
                events.add(what == 0 ? image.clone() : what);
            }

            public void onException() {
                events.add("exception");
            }
        });
        byte[] palm = image(40 * 50, 3);
        device.place(palm, null);
        sensor.startCapture(0);
        assertArrayEquals(palm, (byte[]) events.poll(5, TimeUnit.SECONDS));
        assertTrue(sensor.controlLED(0, 1, 5));
        // controlLED(0, 1, 5) stores 1 + (5 << 8) = 1281 in device parameter 2004, and within the
        // 1.5 s sleep the sensor sets it back to 0 by itself.
        assertEquals(Integer.valueOf(1 + (5 << 8)), device.parameter(2004));
        Thread.sleep(1500);
        assertEquals(Integer.valueOf(0), device.parameter(2004));
        UsbDevices.detach(usb);
        Object event;
        // Images already queued are skipped; the first other event after the detach must be -1 or
        // an exception.
        do {
            event = events.poll(5, TimeUnit.SECONDS);
        } while (event instanceof byte[]);
        assertTrue(event.equals(-1) || event.equals("exception"));
        sensor.stopCapture(0);
        sensor.close(0);
        sensor.destroy();

        // cancel is started first and the test waits until that thread sits in a timed wait; the
        // loop is then run, and both threads must end within 2 s, so a cancel made before the loop
        // starts still stops it.
        ZKPalmSensorKeepaliveThread keepalive = new ZKPalmSensorKeepaliveThread(sensor);
        Thread canceller = new Thread(keepalive::cancel);
        canceller.start();
        while (canceller.isAlive() && canceller.getState() != Thread.State.TIMED_WAITING) {
            Thread.sleep(10);
        }
        Thread loop = new Thread(keepalive);
        loop.start();
        loop.join(2000);
        assertFalse(loop.isAlive());
        canceller.join(2000);
        assertFalse(canceller.isAlive());
    }

    @Test
    public void fingerVeinOpenEndsInTheRefusedAlgorithms() throws Exception {
        // Widths and heights pack two sizes: the low 16 bits are the fingerprint image (64 x 80)
        // and the high 16 bits the vein image (32 x 40), matching the capture buffers below.
        SensorDevice device = new SensorDevice("FV01", 64 | (32 << 16), 80 | (40 << 16), 0x0100);
        UsbDevice usb = attach(52, 0x0210, device);
        FingerVeinSensor sensor = FingerVeinFactory.createFingerprintSensor(RuntimeEnvironment.getApplication(), TransportType.USB, ids(0x1b55, 0x0210));
        // open throws -20014 with internal code ERR_INIT_BIOFP, yet the vein image width is
        // already known afterwards.
        assertEquals(FingerVeinService.ERR_INIT_BIOFP, expectCode(-20014, () -> sensor.open(0)).getInternalErrorCode());
        assertEquals(32, sensor.getVeinImgWidth());
        expectCode(-20001, () -> sensor.capture(0, new byte[64 * 80], new byte[32 * 40]));
        // Starting capture on index 0 with no listener set throws -20012; once index 1 has a
        // listener, start and stop succeed there.
        expectCode(-20012, () -> sensor.startCapture(0));
        sensor.setFingerVeinCaptureListener(1, new FingerVeinCaptureListener() {
            public void captureOK(byte[] fpImage, byte[] veinImage) {
            }

            public void captureError(FingerVeinException e) {
            }

            public void extractOK(byte[] fptemplate, String fvtemplate) {
            }

            public void extractError(int errorCode) {
            }
        });
        sensor.startCapture(1);
        sensor.stopCapture(1);
        // The template store calls answer ERR_NOT_INIT because algorithm setup never completed.
        assertEquals(FingerVeinService.ERR_NOT_INIT, FingerVeinService.delRegTemplate("1"));
        assertEquals(FingerVeinService.ERR_NOT_INIT, FingerVeinService.clearRegTemplates());
        sensor.destroy();
        UsbDevices.detach(usb);
    }
}
