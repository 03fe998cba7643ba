package com.quanetia.android.biometric.module.fingerprintreader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;

import com.quanetia.android.biometric.core.device.TransportType;
import com.quanetia.android.biometric.module.fingerprintex.FingerprintCaptureListener;
import com.quanetia.android.biometric.module.fingerprintex.exception.FingerprintException;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import standin.OpticalReaderDevice;
import standin.ShadowFingerprintService;
import standin.UsbDevices;

@RunWith(RobolectricTestRunner.class)
public class OpticalReaderTest {
    /**
     * The first argument is passed through unchanged; 300 by 400 is the image size the sensor must
     * report.
     */
    private final OpticalReaderDevice reader = new OpticalReaderDevice(0x5A5A1234, 300, 400);
    private UsbDevice usb;
    private FingerprintSensor sensor;

    @Before
    public void attach() {
        usb = UsbDevices.attach(60, 0x1b55, 0x0124, reader, true,
                UsbDevices.pipeInterface(0, 0xFF, 0, 0, UsbConstants.USB_ENDPOINT_XFER_BULK));
        Map<String, Object> params = new HashMap<>();
        params.put("param.key.vid", 0x1b55);
        params.put("param.key.pid", 0x0124);
        sensor = FingerprintFactory.createFingerprintSensor(RuntimeEnvironment.getApplication(), TransportType.USB, params);
        // Challenges recorded by earlier tests are cleared so index 0 belongs to this test.
        ShadowFingerprintService.CHALLENGES.clear();
    }

    @After
    public void detach() {
        FingerprintFactory.destroy(sensor);
        UsbDevices.detach(usb);
    }

    private void openRefused() {
        // Open must fail with -20014, carrying the service's refusal as internal code.
        try {
            sensor.open(0);
            fail("open passed the licence");
        } catch (FingerprintException e) {
            assertEquals(-20014, e.getErrorCode());
            assertEquals(ShadowFingerprintService.LICENCE_REFUSED, e.getInternalErrorCode());
        }
    }

    @Test
    public void openSetsTheReaderUpThenTheLicenceIsRefused() {
        openRefused();
        assertTrue(reader.initialised());
        // GPIO 6 must hold 0x8001 and GPIO 0 (0x10 << 8) + 1 = 4097.
        assertEquals(Integer.valueOf(0x8001), reader.gpio.get(6));
        assertEquals(Integer.valueOf((0x10 << 8) + 1), reader.gpio.get(0));
        assertEquals(Integer.valueOf(0x21), reader.registers.get(0xA3));
        assertEquals(1, reader.challenges.size());
        // Exactly one non-zero challenge reached the reader, and the service received the reader's
        // answer to it.
        assertNotEquals(0, (int) reader.challenges.get(0));
        assertEquals(Integer.valueOf(reader.answer(reader.challenges.get(0))), ShadowFingerprintService.CHALLENGES.get(0));
        // Image size is read before the refusal and still reported after it.
        assertEquals(300, sensor.getImageWidth());
        assertEquals(400, sensor.getImageHeight());
    }

    @Test
    public void idFingerprintLibraryRefusesEveryCall() {
        // These static calls fail with NOT_INITIALISED while the sensor is not open.
        assertEquals(ShadowFingerprintService.NOT_INITIALISED, ZKIDFprService.gtQualityScore(new byte[300 * 400], new byte[1]));
        assertEquals(ShadowFingerprintService.NOT_INITIALISED, ZKIDFprService.imageMatch(new byte[300 * 400], new byte[512], new float[1]));
        assertEquals(ShadowFingerprintService.NOT_INITIALISED, ZKIDFprService.getVersion(new byte[64]));
    }

    @Test
    public void captureAfterTheRefusalReportsThroughItsExceptionAndListener() throws Exception {
        openRefused();
        // A blank raw frame is placed, so the capture below fails only because the reader is
        // closed.
        reader.place(new byte[OpticalReaderDevice.RAW_WIDTH * OpticalReaderDevice.RAW_HEIGHT]);
        try {
            sensor.capture(0, new byte[300 * 400]);
            fail("captured on a closed reader");
        } catch (FingerprintException e) {
            assertEquals(-20007, e.getErrorCode());
        }
        // startCapture fails with -20012 while no listener is set.
        try {
            sensor.startCapture(0);
            fail("started without a listener");
        } catch (FingerprintException e) {
            assertEquals(-20012, e.getErrorCode());
        }
        BlockingQueue<FingerprintException> errors = new LinkedBlockingQueue<>();
        sensor.setFingerprintCaptureListener(0, new FingerprintCaptureListener() {
            public void captureOK(byte[] image) {
            }

            public void captureError(FingerprintException e) {
                errors.add(e);
            }

            public void extractOK(byte[] template) {
            }

            public void extractError(int code) {
            }
        });
        // With a listener, the same -20007 arrives through captureError instead of being thrown.
        sensor.startCapture(0);
        assertEquals(-20007, errors.poll(5, TimeUnit.SECONDS).getErrorCode());
        long start = System.nanoTime();
        // stopCapture must return within 500 ms, and the error count must not grow in the
        // following 500 ms, so the capture loop has ended.
        sensor.stopCapture(0);
        assertTrue(System.nanoTime() - start < TimeUnit.MILLISECONDS.toNanos(500));
        int reported = errors.size();
        Thread.sleep(500);
        assertEquals(reported, errors.size());
        // Without a capture the fake status is -1, and the last template in Base64 is empty.
        assertEquals(-1, sensor.getFakeStatus());
        sensor.setFakeFunOn(1);
        assertEquals(1, sensor.getFakeFunOn());
        assertEquals("", sensor.getLastTempBase64());
        sensor.close(0);
    }
}
