/*
 * Stand-in for attached USB devices: a device stand-in is listed in Robolectric's UsbManager with
 * its interfaces and endpoints, and the connections opened to it (ShadowUsbConnection) hand its
 * control and bulk transfers to it. ZKUSBDeviceCtl's reset reaches it too.
 */
package standin;

import android.content.Context;
import android.hardware.usb.UsbConfiguration;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.IUsbSerialReader;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;

import org.robolectric.RuntimeEnvironment;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import static org.robolectric.Shadows.shadowOf;

public final class UsbDevices {
    /** A USB device: what it does with each transfer. Return the bytes moved, or -1 on failure. */
    public interface Device {
        int control(int requestType, int request, int value, int index, byte[] buffer, int length);

        int bulkOut(int endpoint, byte[] buffer, int length);

        int bulkIn(int endpoint, byte[] buffer, int length, int timeout);

        default void reset() {
        }
    }

    private static final Map<String, Device> DEVICES = new ConcurrentHashMap<>();

    private UsbDevices() {
    }

    /** An interface of the given class with an IN and an OUT endpoint (1 and 0x81) of the given transfer type. */
    public static UsbInterface pipeInterface(int id, int interfaceClass, int subClass, int protocol, int transferType) {
        UsbInterface usbInterface = new UsbInterface(id, 0, "if" + id, interfaceClass, subClass, protocol);
        usbInterface.setEndpoints(new UsbEndpoint[] {
                new UsbEndpoint(0x01 | UsbConstants.USB_DIR_OUT, transferType, 64, 0),
                new UsbEndpoint(0x01 | UsbConstants.USB_DIR_IN, transferType, 64, 0)});
        return usbInterface;
    }

    /** Lists a device at /dev/bus/usb/001/{address}, with or without the app's permission. */
    public static UsbDevice attach(int address, int vid, int pid, Device device, boolean permission, UsbInterface... interfaces) {
        String name = String.format("/dev/bus/usb/001/%03d", address);
        UsbConfiguration configuration = new UsbConfiguration(1, "config", 0, 50);
        configuration.setInterfaces(interfaces);
        UsbDevice usbDevice = new UsbDevice.Builder(name, vid, pid, 0, 0, 0, "maker", "device", "1.0",
                new UsbConfiguration[] {configuration}, null, false, false, false, false, false)
                .build(new IUsbSerialReader.Stub() {
                    @Override
                    public String getSerial(String packageName) {
                        return name;
                    }
                });
        DEVICES.put(name, device);
        shadowOf(usbManager()).addOrUpdateUsbDevice(usbDevice, permission);
        return usbDevice;
    }

    public static void detach(UsbDevice usbDevice) {
        DEVICES.remove(usbDevice.getDeviceName());
        shadowOf(usbManager()).removeUsbDevice(usbDevice);
    }

    static Device find(UsbDevice usbDevice) {
        return usbDevice == null ? null : DEVICES.get(usbDevice.getDeviceName());
    }

    /** The device with these ids, for a reset by ids; null when none is attached. */
    static Device find(int vid, int pid) {
        for (UsbDevice usbDevice : usbManager().getDeviceList().values()) {
            if (usbDevice.getVendorId() == vid && usbDevice.getProductId() == pid) {
                return find(usbDevice);
            }
        }
        return null;
    }

    private static UsbManager usbManager() {
        return (UsbManager) RuntimeEnvironment.getApplication().getSystemService(Context.USB_SERVICE);
    }
}
