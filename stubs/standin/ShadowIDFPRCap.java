/*
 * Stand-in for the native half of com.quanetia.biometric.IDFPRCap (libidfprcap), the NIDFP
 * fingerprint capture driver, over SensorDrivers. openDeviceByFD follows its callers, who pass
 * (vid, pid, bus, address, fd, in endpoint, out endpoint); capture's third argument is the
 * buffer's length, as they pass it.
 */
package standin;

import com.quanetia.biometric.IDFPRCap;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(IDFPRCap.class)
public class ShadowIDFPRCap {
    @Implementation
    protected static long openDeviceByFD(int vid, int pid, int bus, int address, int fd, int inEndpoint, int outEndpoint) {
        return SensorDrivers.open(vid, pid);
    }

    @Implementation protected static long openDeviceByAndroidHost(Object host) { return SensorDrivers.open(host); }
    @Implementation protected static int closeDevice(long handle) { return SensorDrivers.close(handle); }
    @Implementation protected static int setParameter(long handle, int code, byte[] value, int size) { return SensorDrivers.setParameter(handle, code, value, size); }
    @Implementation protected static int getParameter(long handle, int code, byte[] value, int[] size) { return SensorDrivers.getParameter(handle, code, value, size); }
    @Implementation protected static int capture(long handle, byte[] image, int length) { return SensorDrivers.capture(handle, image, length); }
    @Implementation protected static int checkSensor(long handle, int reserved) { return ShadowFingerprintService.LICENCE_REFUSED; }
    @Implementation protected static int status(long handle) { return SensorDrivers.status(handle); }
    @Implementation protected static int reboot(long handle) { return SensorDrivers.reboot(SensorDrivers.get(handle)); }
    @Implementation protected static int rebootEx(Object host) { return SensorDrivers.reboot(SensorDrivers.find(host)); }
    @Implementation protected static void setLogLevel(int level) { }
    @Implementation protected static int upgrade(long handle, byte[] data, int size) { return SensorDrivers.get(handle) == null ? -1 : 0; }
    @Implementation protected static int wdtEnable(long handle, int seconds) { return SensorDrivers.wdtEnable(handle, seconds); }
    @Implementation protected static int wdtReset(long handle) { return SensorDrivers.wdtReset(handle); }
}
