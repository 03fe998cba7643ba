/*
 * Stand-in for the native half of com.quanetia.android.biometric.ZKUSBDeviceCtl
 * (libzkusbdevctl): resets the attached device stand-in with those ids; 0 on success, -1 when
 * none is attached.
 */
package standin;

import com.quanetia.android.biometric.ZKUSBDeviceCtl;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(ZKUSBDeviceCtl.class)
public class ShadowZKUSBDeviceCtl {
    @Implementation
    protected static int resetDevice(int vid, int pid, int fd, int busNum, int devAddr, int inEndpoint, int outEndpoint) {
        UsbDevices.Device device = UsbDevices.find(vid, pid);
        if (device == null) {
            return -1;
        }
        device.reset();
        return 0;
    }
}
