/*
 * Stand-in for the native half of com.quanetia.android.biometric.ZKFVCap (libzkfvcap), the
 * finger-vein capture driver, over SensorDrivers: captureEx returns the placed vein image and
 * fingerprint image with their sizes.
 */
package standin;

import com.quanetia.android.biometric.ZKFVCap;
import com.quanetia.android.biometric.core.device.usb.ZKUSBHOSTAPIService;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(ZKFVCap.class)
public class ShadowZKFVCap {
    @Implementation protected static long openDevice(ZKUSBHOSTAPIService host) { return SensorDrivers.open(host); }
    @Implementation protected static int closeDevice(long handle) { return SensorDrivers.close(handle); }
    @Implementation protected static int setParameter(long handle, int code, byte[] value, int size) { return SensorDrivers.setParameter(handle, code, value, size); }
    @Implementation protected static int getParameter(long handle, int code, byte[] value, int[] size) { return SensorDrivers.getParameter(handle, code, value, size); }
    @Implementation protected static int capture(long handle, byte[] image, int length) { return SensorDrivers.capture(handle, image, length); }

    @Implementation
    protected static int captureEx(long handle, byte[] fpImage, int[] fpSize, byte[] fvImage, int[] fvSize) {
        int vein = SensorDrivers.capture(handle, fvImage, fvSize[0]);
        if (vein < 0) {
            return vein;
        }
        SensorDevice device = SensorDrivers.get(handle);
        byte[] fp = device.secondImage;
        if (fp != null && fpImage != null && Math.min(fpImage.length, fpSize[0]) >= fp.length) {
            System.arraycopy(fp, 0, fpImage, 0, fp.length);
            fpSize[0] = fp.length;
        } else {
            fpSize[0] = 0;
        }
        fvSize[0] = vein;
        return 0;
    }
}
