package com.quanetia.android.biometric.core.device.usbhid;

import android.content.Context;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;

import com.quanetia.android.biometric.core.utils.LogHelper;

import java.util.Map;

/**
 * USB HID Handler
 */
public class USBHIDHandler {
    //Define Standard USB request type
    protected static final int USB_TYPE_STANDARD = (0x00 << 5);
    //Define Class USB request type
    protected static final int USB_TYPE_CLASS = (0x01 << 5);
    //Define Vendor USB request type
    protected static final int USB_TYPE_VENDOR = (0x02 << 5);
    //Define Reserved USB request type
    protected static final int USB_TYPE_RESERVED = (0x03 << 5);

    // recipients
    //Define USB auxiliary recipient -Device recipient
    protected static final int USB_RECIP_DEVICE = 0x00;
    //Define USB auxiliary recipient -Interface recipient
    protected static final int USB_RECIP_INTERFACE = 0x01;
    //Define USB auxiliary recipient -Endpoint recipient
    protected static final int USB_RECIP_ENDPOINT = 0x02;
    //Define USB auxiliary recipient -Other recipient
    protected static final int USB_RECIP_OTHER = 0x03;

    /**
     * The manager, device list and index are static, so every handler instance shares them;
     * reset() puts the index back to this value.
     */
    private static final int DEFAULT_DEVICE_INDEX = -1;

    /**
     * USB Manager
     */
    private static UsbManager usbManager = null;

    /**
     * USB Device List
     */
    private static Map<String, UsbDevice> usbDeviceList = null;

    //current device index
    private static int currentDeviceIndex = -1;
    //set application context
    private Context context = null;
    //define usb device connection
    private UsbDeviceConnection usbDeviceConnection = null;
    //!define usb endpoint, before call BulkTransfer we must get the endpoint by the usb command
    private UsbEndpoint inEndpoint = null;
    //define out point
    private UsbEndpoint outEndpoint = null;

    /**
     * Starts empty, and the setter ignores null, so the getter never returns null.
     */
    private String strSerialNumber = "";
    // define VENDOR_ID and PRODUCT_ID
    private int nPid = 0;
    private int nVID = 0;
    private int nFd = 0;
    private int nInEndPoint = 0;
    private int nOutEndpoint = 0;
    //define usb interface, before call BulkTransfer we must get the interface by the usb command
    private UsbInterface mUsbInterface = null;

    /**
     * Handle USB operation
     *
     * @param context the application Context
     */
    public USBHIDHandler(final Context context) {
        this.context = context;
    }

    /**
     * Clears the shared state. The next getUsbManager call fetches the service again, and
     * getUSBDeviceList returns null until the manager is available.
     */
    public static void reset() {
        USBHIDHandler.currentDeviceIndex = DEFAULT_DEVICE_INDEX;
        USBHIDHandler.usbDeviceList = null;
        USBHIDHandler.usbManager = null;
    }

    /**
     * Set the usb connection configure.
     *
     * @param nVID       the vendor id
     * @param nPid       the product id
     * @param nFd        the file descriptor
     * @param inBuffer   the in endpoint
     * @param outBuffer  the out endpoint
     */
    public void setUsbConnectionConfig(int nVID, int nPid, int nFd, int inBuffer,
                                       int outBuffer) {
        // These values are only recorded and returned by getUsbConnectionConfig. Transfers use the
        // connection and endpoints set separately.
        this.nPid = nPid;
        this.nVID = nVID;
        this.nFd = nFd;
        this.nInEndPoint = inBuffer;
        this.nOutEndpoint = outBuffer;
    }

    /**
     * Get the usb connection configure.
     *
     * @param vid        the vendor id
     * @param pid        the product id
     * @param fd         the file descriptor
     * @param in_buffer  the in endpoint
     * @param out_buffer the out endpoint
     */
    public void getUsbConnectionConfig(int vid[], int pid[], int fd[],
                                       int in_buffer[], int out_buffer[]) {
        // If any array is null, nothing is written, so callers never get partial output. Each
        // array needs at least one element.
        if (vid == null || pid == null || fd == null
                || in_buffer == null || out_buffer == null) {
            return;
        }

        vid[0] = this.nVID;
        pid[0] = this.nPid;
        fd[0] = this.nFd;
        in_buffer[0] = this.nInEndPoint;
        out_buffer[0] = this.nOutEndpoint;
    }

    /**
     * Get the current USB device index.
     *
     * @return the current USB device index.
     */
    public static int getCurrentDeviceIndex() {
        return currentDeviceIndex;
    }

    /**
     * Set the current device index.
     *
     * @param currentDeviceIndex device index
     */
    public static void setCurrentDeviceIndex(int currentDeviceIndex) {
        USBHIDHandler.currentDeviceIndex = currentDeviceIndex;
    }

    /**
     * Get USB manager.
     *
     * @param context the application context.
     * @return usb manager.
     */
    public static UsbManager getUsbManager(final Context context) {
        // Cached on first call, so only the first non-null result is kept and contexts passed
        // later are ignored.
        if (usbManager == null) {
            usbManager = (UsbManager) context.getSystemService(Context.USB_SERVICE);
        }
        return usbManager;
    }

    /**
     * Get USB Device List.
     *
     * @param context the application context.
     * @return the LIST of USB device.
     */
    public static Map<String, UsbDevice> getUSBDeviceList(final Context context) {
        // The list is fetched again on every call. If there is no manager, the previous list is
        // returned, which may be stale or null.
        if (getUsbManager(context) != null) {
            usbDeviceList = usbManager.getDeviceList();
        } else {
            LogHelper.e("Get USBDeviceList failed because of USBManager is null!");
        }
        return usbDeviceList;
    }

    /**
     * Get USB device connection
     *
     * @return usb device connection
     */
    public UsbDeviceConnection getUsbDeviceConnection() {
        return usbDeviceConnection;
    }

    /**
     * Set USB device connection
     *
     * @param usbDeviceConnection USB device connection
     */
    public void setUsbDeviceConnection(
            UsbDeviceConnection usbDeviceConnection) {
        this.usbDeviceConnection = usbDeviceConnection;
    }

    /**
     * Set usb Interface
     *
     * @param mUsbInterface the interface of USB device
     */
    public void setUsbInterface(final UsbInterface mUsbInterface) {
        this.mUsbInterface = mUsbInterface;
    }

    /**
     * Get usb in Endpoint
     *
     * @return the Endpoint.
     */
    public UsbEndpoint getInEndpoint() {
        return inEndpoint;
    }

    /**
     * Set usb in Endpoint
     *
     * @param inEndpoint the Endpoint.
     */
    public void setInEndpoint(final UsbEndpoint inEndpoint) {
        this.inEndpoint = inEndpoint;
    }

    /**
     * Get usb out Endpoint
     *
     * @return the Endpoint.
     */
    public UsbEndpoint getOutEndpoint() {
        return outEndpoint;
    }

    /**
     * Set usb out Endpoint
     *
     * @param outEndpoint the Endpoint.
     */
    public void setOutEndpoint(UsbEndpoint outEndpoint) {
        this.outEndpoint = outEndpoint;
    }

    /**
     * Set the serial number of USB
     *
     * @param strSerialNumber serial number of USB
     */
    public void setStrSerialNumber(String strSerialNumber) {
        // Null is ignored and the previous value is kept.
        if (strSerialNumber != null) {
            this.strSerialNumber = strSerialNumber;
        }
    }

    /**
     * Get the serial number of USB
     *
     * @return the serial number.
     */
    public String getStrSerialNumber() {
        return strSerialNumber;
    }

    public int control(int requestType, int request, int value, int index, byte[] buffer,
                       int length, int timeout) {
        // Returns -1 without a connection. A failed controlTransfer also returns a negative value,
        // so callers cannot tell the two cases apart.
        if (usbDeviceConnection == null) {
            return -1;
        }
        return usbDeviceConnection.controlTransfer(requestType, request, value, index,
                buffer, length, timeout);
    }

    /**
     * USB_TYPE_VENDOR is 0x02 << 5 = 0x40, which means vendor type, device recipient, and the
     * direction bit clear (host to device), so the buffer is sent to the device.
     */
    public int control(byte[] buffer, int length, int timeout) {
        return control(
                USB_TYPE_VENDOR
                , 250, 0, 0, buffer, length, timeout);
    }

    /**
     * Needs the in endpoint and the connection set first. Returns the byte count, or a negative
     * value on failure or when either is missing.
     */
    public int read(byte[] buffer, int length, int timeout) {
        if ((inEndpoint == null) || (usbDeviceConnection == null)) {
            return -1;
        }
        return usbDeviceConnection.bulkTransfer(inEndpoint, buffer, length,
                timeout);
    }

    /**
     * Needs the out endpoint and the connection set first. Returns -1 when either is missing.
     */
    public int write(byte[] buffer, int length, int timeout) {
        if ((outEndpoint == null) || (usbDeviceConnection == null)) {
            return -1;
        }
        return usbDeviceConnection.bulkTransfer(outEndpoint, buffer, length, timeout);
    }

    /**
     * Close the connection of USB
     */
    public void close() {
        // The interface is released before close() because releasing needs an open connection.
        // Nulling the connection afterwards makes later transfers return -1 and a second close do
        // nothing. The endpoints are left set.
        if (usbDeviceConnection != null) {
            if (mUsbInterface != null) {
                usbDeviceConnection.releaseInterface(mUsbInterface);
            }

            mUsbInterface = null;

            usbDeviceConnection.close();
            usbDeviceConnection = null;
        }
    }
}
