/*
 * Stand-in for a USB capture sensor (the NIDFP fingerprint sensor, the palm-vein sensor, the
 * finger-vein sensor) as its capture driver sees it: the image a run places on it, its
 * parameters (4-byte values by code), its watchdog, LED and reboots. On the USB link it answers
 * only the string descriptors (its serial number) and the vendor reset request 0xF0.
 */
package standin;

import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class SensorDevice implements UsbDevices.Device {
    private final String serialNumber;
    final Map<Integer, Integer> parameters = new ConcurrentHashMap<>();
    volatile byte[] image;
    volatile byte[] secondImage;
    volatile int watchdogSeconds;
    volatile int watchdogResets;
    volatile int reboots;

    public SensorDevice(String serialNumber, int width, int height, int firmware) {
        this.serialNumber = serialNumber;
        parameters.put(1, width);
        parameters.put(2, height);
        parameters.put(202, firmware);
    }

    /** The image the sensor sees next; the finger-vein sensor takes a fingerprint image as well. */
    public void place(byte[] image, byte[] secondImage) {
        this.image = image == null ? null : image.clone();
        this.secondImage = secondImage == null ? null : secondImage.clone();
    }

    public Integer parameter(int code) {
        return parameters.get(code);
    }

    public int watchdogSeconds() {
        return watchdogSeconds;
    }

    public int watchdogResets() {
        return watchdogResets;
    }

    public int reboots() {
        return reboots;
    }

    @Override
    public int control(int requestType, int request, int value, int index, byte[] buffer, int length) {
        if (request == 6 && (requestType & 0x80) != 0) {
            byte[] d;
            if (value == 0x0300) {
                d = new byte[] {4, 3, 9, 4};
            } else {
                byte[] s = serialNumber.getBytes(StandardCharsets.UTF_16LE);
                d = new byte[2 + s.length];
                d[0] = (byte) d.length;
                d[1] = 3;
                System.arraycopy(s, 0, d, 2, s.length);
            }
            int n = Math.min(length, d.length);
            System.arraycopy(d, 0, buffer, 0, n);
            return n;
        }
        if (request == 0xF0) {
            reboots++;
        }
        return length;
    }

    @Override
    public int bulkOut(int endpoint, byte[] buffer, int length) {
        return -1;
    }

    @Override
    public int bulkIn(int endpoint, byte[] buffer, int length, int timeout) {
        return -1;
    }

    @Override
    public void reset() {
        reboots++;
    }
}
