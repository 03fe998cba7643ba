/*
 * Stand-in for the native half of com.quanetia.android.jni.UsbReset (libusbReset): resets the
 * attached controller board.
 */
package standin;

import com.quanetia.android.jni.UsbReset;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(UsbReset.class)
public class ShadowUsbReset {
    @Implementation
    protected static boolean reset(int fd) {
        UsbDevices.Device board = UsbDevices.find(0x0483, 0x5720);
        if (board == null) {
            return false;
        }
        board.reset();
        return true;
    }

    @Implementation
    protected static String getString() {
        return "usbReset";
    }
}
