/*
 * Stand-in for the native half of com.quanetia.android.util.SerialPort (libzkserialport): open
 * joins the path to the device stand-in registered for it in SerialDevices, close ends the line.
 */
package standin;

import com.quanetia.android.util.SerialPort;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.io.FileDescriptor;
import java.io.IOException;

@Implements(SerialPort.class)
public class ShadowSerialPort {
    private SerialDevices.Link link;

    @Implementation
    protected FileDescriptor open(String path, int flags) {
        try {
            link = SerialDevices.connect(path);
        } catch (IOException e) {
            link = null;
        }
        return link == null ? null : link.fd;
    }

    @Implementation
    protected int close() {
        if (link != null) {
            link.close();
            link = null;
        }
        return 0;
    }
}
