/*
 * Stand-in for the kernel side of a UsbDeviceConnection: control and bulk transfers go to the
 * device stand-in registered in UsbDevices (Robolectric's own shadow drops control data).
 */
package standin;

import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbConstants;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowUsbDeviceConnection;
import org.robolectric.util.ReflectionHelpers;

@Implements(UsbDeviceConnection.class)
public class ShadowUsbConnection extends ShadowUsbDeviceConnection {
    @RealObject
    private UsbDeviceConnection realConnection;
    private boolean closed;

    private UsbDevices.Device device() {
        UsbDevice usbDevice = ReflectionHelpers.getField(realConnection, "mDevice");
        return closed ? null : UsbDevices.find(usbDevice);
    }

    @Implementation
    protected void close() {
        closed = true;
    }

    @Implementation
    @Override
    protected int controlTransfer(int requestType, int request, int value, int index, byte[] buffer, int length, int timeout) {
        UsbDevices.Device device = device();
        return device == null ? -1 : device.control(requestType, request, value, index, buffer, length);
    }

    @Implementation
    @Override
    protected int controlTransfer(int requestType, int request, int value, int index, byte[] buffer, int offset, int length, int timeout) {
        byte[] part = new byte[length];
        if (buffer != null) {
            System.arraycopy(buffer, offset, part, 0, length);
        }
        int n = controlTransfer(requestType, request, value, index, buffer == null ? null : part, length, timeout);
        if (buffer != null && n > 0) {
            System.arraycopy(part, 0, buffer, offset, n);
        }
        return n;
    }

    @Implementation
    @Override
    protected int bulkTransfer(UsbEndpoint endpoint, byte[] buffer, int length, int timeout) {
        UsbDevices.Device device = device();
        if (device == null || endpoint == null) {
            return -1;
        }
        return endpoint.getDirection() == UsbConstants.USB_DIR_OUT
                ? device.bulkOut(endpoint.getAddress(), buffer, length)
                : device.bulkIn(endpoint.getAddress(), buffer, length, timeout);
    }

    @Implementation
    @Override
    protected int bulkTransfer(UsbEndpoint endpoint, byte[] buffer, int offset, int length, int timeout) {
        // An offset and length that run past the buffer throw ArrayIndexOutOfBoundsException here,
        // whereas Android checks the bounds first and throws IllegalArgumentException.
        byte[] part = new byte[length];
        System.arraycopy(buffer, offset, part, 0, length);
        int n = bulkTransfer(endpoint, part, length, timeout);
        if (n > 0) {
            System.arraycopy(part, 0, buffer, offset, n);
        }
        return n;
    }
}
