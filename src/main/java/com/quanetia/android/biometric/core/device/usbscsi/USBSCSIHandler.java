/*
 * Wraps an Android USB device connection so callers can run control and bulk transfers and record
 * connection details. The USB manager, the device map and the selected device index are static, so
 * every instance in the process shares them. getUSBDeviceList refreshes the map through the lazily
 * cached manager, and reset clears all three. Each instance holds the connection, endpoints,
 * interface and config values that callers supply through its setters. A connection must be set
 * before control, read or write, because those methods dereference it.
 */
package com.quanetia.android.biometric.core.device.usbscsi;

import android.content.Context;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;

import com.quanetia.android.biometric.core.utils.LogHelper;

import java.util.Map;

public class USBSCSIHandler {
    /**
     * The type occupies bits 5 and 6 of the request type and is combined with the recipient bits 0
     * and 1, e.g. USB_TYPE_VENDOR | USB_RECIP_INTERFACE = 0x40 | 0x01 = 0x41.
     */
    protected static final int USB_TYPE_STANDARD = (0x00 << 5);
    protected static final int USB_TYPE_CLASS = (0x01 << 5);
    protected static final int USB_TYPE_VENDOR = (0x02 << 5);
    protected static final int USB_TYPE_RESERVED = (0x03 << 5);

    protected static final int USB_RECIP_DEVICE = 0x00;
    protected static final int USB_RECIP_INTERFACE = 0x01;
    protected static final int USB_RECIP_ENDPOINT = 0x02;
    protected static final int USB_RECIP_OTHER = 0x03;
    /**
     * A value of -1 means no device is selected, and reset restores it.
     */
    private static final int DEFAULT_DEVICE_INDEX = -1;
    private static UsbManager usbManager = null;
    private static Map<String, UsbDevice> usbDeviceList = null;
    private static int currentDeviceIndex = DEFAULT_DEVICE_INDEX;
    private Context context = null;
    private UsbDeviceConnection usbDeviceConnection = null;
    private UsbEndpoint inEndpoint = null;
    private UsbEndpoint outEndpoint = null;
    private String strSerialNumber = "";
    private int nPid = 0;
    private int nVID = 0;
    private int nFd = 0;
    private int nInEndPoint = 0;
    private int nOutEndpoint = 0;
    private UsbInterface mUsbInterface = null;

    public USBSCSIHandler(Context context) {
        this.context = context;
    }

    public static void reset() {
        currentDeviceIndex = DEFAULT_DEVICE_INDEX;
        usbDeviceList = null;
        usbManager = null;
    }

    public static int getCurrentDeviceIndex() {
        return currentDeviceIndex;
    }

    public static void setCurrentDeviceIndex(int currentDeviceIndex) {
        USBSCSIHandler.currentDeviceIndex = currentDeviceIndex;
    }

    /**
     * The first context passed in creates the cached manager, and later calls ignore their context
     * until reset clears the cache.
     */
    public static UsbManager getUsbManager(Context context) {
        if (usbManager == null) {
            usbManager = (UsbManager) context.getSystemService(Context.USB_SERVICE);
        }
        return usbManager;
    }

    /**
     * When no manager can be obtained, the previously cached map is returned, which is null after
     * reset or before any successful call.
     */
    public static Map<String, UsbDevice> getUSBDeviceList(Context context) {
        if (getUsbManager(context) != null) {
            usbDeviceList = usbManager.getDeviceList();
        } else {
            LogHelper.e("Get USBDeviceList failed because of USBManager is null!");
        }
        return usbDeviceList;
    }

    public UsbDeviceConnection getUsbDeviceConnection() {
        return usbDeviceConnection;
    }

    public void setUsbDeviceConnection(UsbDeviceConnection usbDeviceConnection) {
        this.usbDeviceConnection = usbDeviceConnection;
    }

    public void setUsbConnectionConfig(int nVID, int nPid, int nFd, int nInEndPoint, int nOutEndpoint) {
        this.nPid = nPid;
        this.nVID = nVID;
        this.nFd = nFd;
        this.nInEndPoint = nInEndPoint;
        this.nOutEndpoint = nOutEndpoint;
    }

    /**
     * Each array receives its value at index 0, so every array needs a length of at least 1. If
     * any array is null, none of them is written.
     */
    public void getUsbConnectionConfig(int[] vids, int[] pids, int[] fds, int[] inEndpoints,
                                       int[] outEndpoints) {
        if ((vids == null) || (pids == null) || (fds == null) || inEndpoints == null
                || outEndpoints == null) {
            return;
        }

        vids[0] = nVID;
        pids[0] = nPid;
        fds[0] = nFd;
        inEndpoints[0] = nInEndPoint;
        outEndpoints[0] = nOutEndpoint;
    }

    public void setUsbInterface(UsbInterface mUsbInterface) {
        this.mUsbInterface = mUsbInterface;
    }

    public UsbEndpoint getInEndpoint() {
        return inEndpoint;
    }

    public void setInEndpoint(UsbEndpoint inEndpoint) {
        this.inEndpoint = inEndpoint;
    }

    public UsbEndpoint getOutEndpoint() {
        return outEndpoint;
    }

    public void setOutEndpoint(UsbEndpoint outEndpoint) {
        this.outEndpoint = outEndpoint;
    }

    /**
     * A null argument leaves the previous value in place, which starts as an empty string.
     */
    public void setStrSerialNumber(String strSerialNumber) {
        if (strSerialNumber != null) {
            this.strSerialNumber = strSerialNumber;
        }
    }

    public String getStrSerialNumber() {
        return strSerialNumber;
    }

    /**
     * Returns the transferred length or a negative value on failure, and throws
     * NullPointerException when no connection has been set.
     */
    public int control(int requestType, int request, int value, int index, byte[] buffer,
                       int length, int timeout) {
        return usbDeviceConnection.controlTransfer(requestType, request, value, index, buffer,
                length, timeout);
    }

    /**
     * Always returns -1 and transfers nothing.
     */
    public int control(byte[] buffer, int length, int timeout) {
        return -1;
    }

    /**
     * Returns -1 when no IN endpoint is set, but the connection must still be non-null whenever
     * the endpoint is set.
     */
    public int read(byte[] buffer, int length, int timeout) {
        if (inEndpoint == null) {
            return -1;
        }
        return usbDeviceConnection.bulkTransfer(inEndpoint, buffer, length, timeout);
    }

    public int write(byte[] buffer, int length, int timeout) {
        if (outEndpoint == null) {
            return -1;
        }
        return usbDeviceConnection.bulkTransfer(outEndpoint, buffer, length, timeout);
    }

    /**
     * The interface is released before the connection closes, and the connection is then nulled so
     * a repeated close does nothing. The endpoints and config values are not cleared.
     */
    public void close() {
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
