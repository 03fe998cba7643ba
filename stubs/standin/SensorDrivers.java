/*
 * Stand-in for what the native capture drivers (IDFPRCap, PalmCap, ZKFVCap) share: opening the
 * attached SensorDevice by its USB ids (from the ids the callers pass, or the host object the
 * transport hands on), handles, 4-byte parameters (31001 is the device's status), capture of the
 * placed image, watchdog and reboot. A device that was detached answers BULK_ERROR.
 */
package standin;

import com.quanetia.android.biometric.core.device.usb.ZKUSBHOSTAPIService;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

final class SensorDrivers {
    static final int BULK_ERROR = -99998;
    private static final Map<Long, int[]> IDS = new ConcurrentHashMap<>();
    private static final Map<Long, SensorDevice> OPEN = new ConcurrentHashMap<>();
    private static final AtomicLong NEXT = new AtomicLong();

    private SensorDrivers() {
    }

    static SensorDevice find(Object host) {
        if (!(host instanceof ZKUSBHOSTAPIService)) {
            return null;
        }
        ZKUSBHOSTAPIService service = (ZKUSBHOSTAPIService) host;
        UsbDevices.Device device = UsbDevices.find(service.getVendorID(), service.getProductID());
        return device instanceof SensorDevice ? (SensorDevice) device : null;
    }

    static long open(int vid, int pid) {
        UsbDevices.Device device = UsbDevices.find(vid, pid);
        if (!(device instanceof SensorDevice)) {
            return 0;
        }
        long handle = NEXT.incrementAndGet();
        OPEN.put(handle, (SensorDevice) device);
        IDS.put(handle, new int[] {vid, pid});
        return handle;
    }

    static long open(Object host) {
        return host instanceof ZKUSBHOSTAPIService
                ? open(((ZKUSBHOSTAPIService) host).getVendorID(), ((ZKUSBHOSTAPIService) host).getProductID()) : 0;
    }

    static int close(long handle) {
        IDS.remove(handle);
        return OPEN.remove(handle) == null ? -1 : 0;
    }

    /** The open device, or null when the handle is unknown or its device was detached. */
    static SensorDevice get(long handle) {
        SensorDevice device = OPEN.get(handle);
        int[] ids = IDS.get(handle);
        return device != null && UsbDevices.find(ids[0], ids[1]) == device ? device : null;
    }

    static int status(long handle) {
        return get(handle) == null ? BULK_ERROR : 0;
    }

    /** The parameter through which the driver reports status(handle) for an open handle. */
    static final int DEVICE_STATUS = 31001;

    static int getParameter(long handle, int code, byte[] value, int[] size) {
        SensorDevice device = get(handle);
        Integer v = code == DEVICE_STATUS && OPEN.containsKey(handle) ? Integer.valueOf(status(handle))
                : device == null ? null : device.parameters.get(code);
        if (v == null || value == null || value.length < 4) {
            return -1;
        }
        value[0] = (byte) (int) v;
        value[1] = (byte) (v >> 8);
        value[2] = (byte) (v >> 16);
        value[3] = (byte) (v >> 24);
        if (size != null && size.length > 0) {
            size[0] = 4;
        }
        return 0;
    }

    static int setParameter(long handle, int code, byte[] value, int size) {
        SensorDevice device = get(handle);
        if (device == null || value == null || size < 4 || value.length < 4) {
            return -1;
        }
        device.parameters.put(code, (value[0] & 0xFF) | ((value[1] & 0xFF) << 8) | ((value[2] & 0xFF) << 16) | ((value[3] & 0xFF) << 24));
        return 0;
    }

    /** Copies the placed image; its length, 0 with nothing on the sensor, -1 for a short buffer. */
    static int capture(long handle, byte[] buffer, int length) {
        SensorDevice device = get(handle);
        if (device == null) {
            return BULK_ERROR;
        }
        byte[] image = device.image;
        if (image == null) {
            return 0;
        }
        if (buffer == null || Math.min(buffer.length, length) < image.length) {
            return -1;
        }
        System.arraycopy(image, 0, buffer, 0, image.length);
        return image.length;
    }

    static int wdtEnable(long handle, int seconds) {
        SensorDevice device = get(handle);
        if (device == null) {
            return BULK_ERROR;
        }
        device.watchdogSeconds = seconds;
        return 0;
    }

    static int wdtReset(long handle) {
        SensorDevice device = get(handle);
        if (device == null || device.watchdogSeconds == 0) {
            return -1;
        }
        device.watchdogResets++;
        return 0;
    }

    static int reboot(SensorDevice device) {
        if (device == null) {
            return -1;
        }
        device.reboots++;
        return 0;
    }
}
