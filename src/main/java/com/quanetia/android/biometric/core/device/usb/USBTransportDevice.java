/*
 * Drives one USB biometric device through Android's host API. init lists the attached devices that
 * match the configured VID and PID. open(index) opens one of them, claims the first interface that
 * has both bulk directions, and records the connection in a USBHandler and in a
 * ZKUSBHOSTAPIService. getConnectionService hands that service to other code, and reset reads from
 * it. Every transfer then goes through the handler at mCurIndex. Any failed control, write or
 * lookup sets mbConnectExcept, which a successful open clears and isConnectExcepted reports. The
 * index arguments of the transfer calls appear only in log text.
 */
package com.quanetia.android.biometric.core.device.usb;

import android.content.Context;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.text.TextUtils;

import com.quanetia.android.biometric.ZKUSBDeviceCtl;
import com.quanetia.android.biometric.core.device.TransportDevice;
import com.quanetia.android.biometric.core.device.TransportType;
import com.quanetia.android.biometric.core.device.usb.exception.USBTransportException;
import com.quanetia.android.biometric.core.exception.BiometricTransportException;
import com.quanetia.android.biometric.core.utils.LogHelper;
import com.quanetia.android.biometric.core.utils.ToolUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Transport over the bulk endpoints of a USB device, using the Android USB host API. Commands go
 * out as vendor control requests (0xFA) or bulk writes, answers come back by bulk reads.
 */
public class USBTransportDevice extends TransportDevice {
    /**
     * The opened handlers; every operation uses the entry at mCurIndex.
     */
    private List<USBHandler> usbHandlerList = new ArrayList<>();
    /**
     * The devices init found, in the USB manager map's iteration order; open's index selects from
     * this list.
     */
    private List<UsbDevice> filterUSBDeviceList = new ArrayList<UsbDevice>();
    /**
     * Connection details of the opened device, read by reset and handed out by
     * getConnectionService.
     */
    private ZKUSBHOSTAPIService mZKUSBHOSTAPIService = new ZKUSBHOSTAPIService();
    /**
     * Never reassigned in this class, so it stays 0 and the handler list works as a single slot.
     */
    private int mCurIndex = 0;
    /**
     * Both filters stay -1 until init reads them. getUSBVendorID and getUSBProductID return these
     * configured values, not ones read from an opened device.
     */
    private int mFilterVendorID = -1;
    private int mFilterProductID = -1;
    /**
     * Path of the opened device, used in log messages and to derive the bus number and address.
     */
    private String mDeviceName = "";
    /** A transfer failed since the last open: the device is gone or not answering. */
    private boolean mbConnectExcept = false;

    public USBTransportDevice(Context context) {
        super(context);
    }

    /**
     * Finds the attached devices with the configured VID and PID; none is an error (-1).
     */
    @Override
    public int init() throws USBTransportException {
        // Falls back to the application context, and fails the same way as finding no device when
        // there is none.
        if (null == context) {
            context = ToolUtils.getApplicationContext();
            if (null == context) {
                throw USBTransportException.initUSBDeviceFailed();
            }
        }
        // Each init rebuilds both lists from scratch, so an index from an earlier init may now
        // name a different device.
        usbHandlerList.clear();
        filterUSBDeviceList.clear();
        Map<String, UsbDevice> usbDeviceMap = USBHandler.getUSBDeviceList(context);
        // Both keys must be present as Integer values; a missing key makes the unboxing throw.
        mFilterVendorID = (int) parameters.get("param.key.vid");
        mFilterProductID = (int) parameters.get("param.key.pid");
        if (usbDeviceMap != null) {
            for (UsbDevice usbDevice : usbDeviceMap.values()) {
                if (usbDevice.getVendorId() == mFilterVendorID && usbDevice.getProductId() == mFilterProductID) {
                    filterUSBDeviceList.add(usbDevice);
                }
            }
        }
        int retCount = filterUSBDeviceList.size();
        if (retCount <= 0) {
            throw USBTransportException.initUSBDeviceFailed();
        }
        LogHelper.i("found " + retCount + " devices");
        // The count lets the caller pick an index from 0 to count - 1 for open.
        return retCount;
    }

    @Override
    public void open(Object param) throws BiometricTransportException {
        // Opening by an object is not supported on this transport; only open(int) opens a device.
        throw USBTransportException.openInvaliedUSBDevice();
    }

    @Override
    public void open(int index) throws USBTransportException {
        // The index is checked against init's list, which starts empty and is emptied by destroy,
        // so open without a prior init always fails.
        if (index < 0 || index >= filterUSBDeviceList.size()) {
            LogHelper.e("Invalid usb device " + index + " !");
            throw USBTransportException.openInvaliedUSBDevice();
        }
        if (!startUSBHandler(filterUSBDeviceList.get(index))) {
            // A failed open marks the link as broken, and a successful one clears any flag left by
            // earlier failures.
            mbConnectExcept = true;
            throw USBTransportException.openUSBDeviceFailed();
        }
        mbConnectExcept = false;
    }

    /**
     * Claims the first interface with a bulk IN and a bulk OUT endpoint and records the device in
     * the connection service.
     */
    private boolean startUSBHandler(UsbDevice usbDevice) {
        // openDevice gives null when the device cannot be opened.
        UsbDeviceConnection connection = USBHandler.getUsbManager(context).openDevice(usbDevice);
        if (null == connection) {
            LogHelper.e("Open usb device failed because of USBDeviceConnection is null!");
            return false;
        }
        for (int i = 0; i < usbDevice.getInterfaceCount(); i++) {
            UsbInterface usbInterface = usbDevice.getInterface(i);
            UsbEndpoint in = null;
            UsbEndpoint out = null;
            // Only bulk endpoints count. When an interface has several in one direction, the last
            // one listed wins.
            for (int j = 0; j < usbInterface.getEndpointCount(); j++) {
                UsbEndpoint endpoint = usbInterface.getEndpoint(j);
                if (endpoint.getType() != UsbConstants.USB_ENDPOINT_XFER_BULK) {
                    continue;
                }
                if (endpoint.getDirection() == UsbConstants.USB_DIR_OUT) {
                    out = endpoint;
                } else {
                    in = endpoint;
                }
            }
            // force true lets the claim detach a kernel driver that holds the interface. An
            // interface that lacks either bulk direction, or can't be claimed, is skipped.
            if (null == in || null == out || !connection.claimInterface(usbInterface, true)) {
                continue;
            }
            // "/dev/bus/usb/001/002" gives bus 1 and address 2.
            mDeviceName = usbDevice.getDeviceName();
            int nBusNum = 0;
            int nDevAddr = 0;
            // Bus number and address are the last two parts of the path; a name without them
            // leaves both at 0.
            if (!TextUtils.isEmpty(mDeviceName)) {
                String[] arrDevInfo = mDeviceName.split("/");
                if (arrDevInfo.length >= 2) {
                    nBusNum = Integer.parseInt(arrDevInfo[arrDevInfo.length - 2]);
                    nDevAddr = Integer.parseInt(arrDevInfo[arrDevInfo.length - 1]);
                }
            }
            USBHandler handler = new USBHandler(context);
            handler.setUsbInterface(usbInterface);
            handler.setInEndpoint(in);
            handler.setOutEndpoint(out);
            handler.setUsbDeviceConnection(connection);
            // The handler keeps the endpoint addresses, while the connection service also keeps
            // the bus number and address that reset passes on.
            handler.setUsbConnectionConfig(usbDevice.getVendorId(), usbDevice.getProductId(),
                    connection.getFileDescriptor(), in.getAddress(), out.getAddress());
            mZKUSBHOSTAPIService.setDeviceName(mDeviceName);
            mZKUSBHOSTAPIService.setUSBInfo(usbDevice.getVendorId(), usbDevice.getProductId(),
                    connection.getFileDescriptor(), nBusNum, nDevAddr);
            mZKUSBHOSTAPIService.setInEndpoint(in);
            mZKUSBHOSTAPIService.setOutEndpoint(out);
            mZKUSBHOSTAPIService.setUSBDevConn(connection);
            // Inserts at mCurIndex, which is 0 here, so each successful open puts its handler at
            // the front of the list.
            USBHandler.setCurrentDeviceIndex(mCurIndex);
            usbHandlerList.add(mCurIndex, handler);
            // The serial is read once, during open, and cached on the handler for getSerialNumber.
            handler.setStrSerialNumber(getSerialDescriptor(handler));
            LogHelper.i("Open usb device " + mDeviceName + " OK");
            return true;
        }
        LogHelper.e("Opening device failed because no interface has bulk endpoints!");
        // The connection is closed here only when no interface qualified; on success it stays open
        // inside the handler.
        connection.close();
        return false;
    }

    /**
     * String descriptor 3 in the device's first language, as ASCII; "" when it can't be read.
     */
    private String getSerialDescriptor(USBHandler handler) {
        // First a standard GET_DESCRIPTOR request for string descriptor 0, whose bytes 2-3 hold
        // the first language id, little-endian; bytes 0x09 0x04 give 0x0409.
        byte[] buffer = new byte[256];
        if (handler.control(0x80, 6, 0x0300, 0, buffer, buffer.length, 1000) < 4) {
            return "";
        }
        int langid = (buffer[2] & 0xFF) | ((buffer[3] & 0xFF) << 8);
        // Then string descriptor 3 in that language. Byte 1 must be 3, the string descriptor type,
        // and the length in byte 0 must not exceed the number of bytes actually read.
        int ret = handler.control(0x80, 6, 0x0303, langid, buffer, buffer.length, 1000);
        if (ret < 2 || buffer[1] != 3 || (buffer[0] & 0xFF) > ret) {
            return "";
        }
        StringBuilder serial = new StringBuilder();
        // The body is UTF-16LE from byte 2 up to the descriptor length. A character whose high
        // byte is nonzero shows as '?', so the bytes 'A', 0, 'B', 0 read as AB.
        for (int i = 2; i + 1 < (buffer[0] & 0xFF); i += 2) {
            serial.append(buffer[i + 1] != 0 ? '?' : (char) buffer[i]);
        }
        return serial.toString();
    }

    private USBHandler currentHandler() throws USBTransportException {
        // Also catches a lookup made before any open, and records that failure in mbConnectExcept.
        if (usbHandlerList.isEmpty() || null == usbHandlerList.get(mCurIndex)) {
            mbConnectExcept = true;
            throw USBTransportException.operateInvalidUSBDevice();
        }
        return usbHandlerList.get(mCurIndex);
    }

    private static void checkBufferLength(byte[] data, int length) throws USBTransportException {
        // A null buffer passes this check, which controlEx relies on for requests with no data
        // stage.
        if (null != data && data.length < length) {
            LogHelper.e("Buffer length is less than specified length!");
            throw USBTransportException.invalidBufferLength();
        }
    }

    /**
     * Sends data by vendor control request 0xFA.
     */
    @Override
    public void control(int index, byte[] data, int length, int timeout) throws USBTransportException {
        // Request type 0x40 means host-to-device, vendor type, device recipient; value and index
        // are 0.
        controlEx(index, 0x40, 0xFA, 0, 0, data, length, timeout);
    }

    @Override
    public void controlEx(int index, int requestType, int request, int value, int index1, byte[] data, int length, int timeout) throws USBTransportException {
        USBHandler handler = currentHandler();
        checkBufferLength(data, length);
        int ret = handler.control(requestType, request, value, index1, data, length, timeout);
        // Only a negative result is an error; a short transfer is accepted.
        if (ret < 0) {
            mbConnectExcept = true;
            LogHelper.e("DeviceName:" + mDeviceName + ", controlEx USB device " + index + " failed, ret=" + ret);
            throw USBTransportException.controlUSBDeviceFailed(ret);
        }
    }

    /**
     * Reads by bulk transfer; a timeout or a failed transfer reads 0 bytes.
     */
    @Override
    public int read(int index, byte[] data, int length, int timeout) throws USBTransportException {
        USBHandler handler = currentHandler();
        checkBufferLength(data, length);
        int ret = handler.read(data, length, timeout);
        // A zero or negative result is returned as 0 and leaves mbConnectExcept unset. Callers can
        // tell a timeout from received data only by the count.
        if (ret <= 0) {
            LogHelper.w("Read USB device " + index + " got nothing, ret=" + ret);
            return 0;
        }
        ToolUtils.outputHexString(data, 0, ret);
        return ret;
    }

    @Override
    public void write(int index, byte[] data, int length, int timeout) throws USBTransportException {
        USBHandler handler = currentHandler();
        checkBufferLength(data, length);
        int ret = handler.write(data, length, timeout);
        // A negative count marks the link broken and throws; a partial write returns normally.
        if (ret < 0) {
            mbConnectExcept = true;
            LogHelper.e("DeviceName:" + mDeviceName + ", write USB device " + index + " failed, ret=" + ret);
            throw USBTransportException.writeUSBDeviceFailed(ret);
        }
    }

    @Override
    public void close(int index) throws USBTransportException {
        // close and free both act on the current handler whatever index is given. close leaves the
        // handler in the list and free drops it without closing it, so a caller that wants the
        // device released calls close before free.
        if (usbHandlerList.size() > 0) {
            usbHandlerList.get(mCurIndex).close();
        }
    }

    @Override
    public void free(int index) throws USBTransportException {
        if (usbHandlerList.size() > 0) {
            usbHandlerList.remove(mCurIndex);
        }
    }

    @Override
    public void destroy() {
        // Closes every handler, then clears the static handler state and both lists, so init must
        // run again before the next open.
        for (USBHandler usbHandler : usbHandlerList) {
            usbHandler.close();
        }
        usbHandlerList.clear();
        USBHandler.reset();
        filterUSBDeviceList.clear();
    }

    @Override
    public TransportType getType() {
        return TransportType.USB;
    }

    /**
     * Has no effect on this transport.
     */
    @Override
    public void setCtlRetryFlag(boolean flag) {
    }

    @Override
    public String getSerialNumber(int index) {
        // Returns the serial cached at open, or an empty string when nothing is open.
        return usbHandlerList.size() > 0 ? usbHandlerList.get(mCurIndex).getStrSerialNumber() : "";
    }

    @Override
    public boolean isConnectExcepted() {
        return mbConnectExcept;
    }

    @Override
    public Object getConnectionService() {
        return mZKUSBHOSTAPIService;
    }

    @Override
    public void reset(int index) throws USBTransportException {
        // Uses the ids, descriptor, bus, address and endpoints saved at open, so it needs a prior
        // successful open.
        ZKUSBDeviceCtl.resetDevice(mZKUSBHOSTAPIService.getVendorID(), mZKUSBHOSTAPIService.getProductID(), mZKUSBHOSTAPIService.getFD(), mZKUSBHOSTAPIService.getBusNum(), mZKUSBHOSTAPIService.getDevAddr(), mZKUSBHOSTAPIService.getInEndPointAddr(), mZKUSBHOSTAPIService.getOutEndPointAddr());
    }

    /**
     * A vendor request 0xF0 with no data stage.
     */
    @Override
    public void reset2(int index) throws BiometricTransportException {
        // Sends wIndex 0x30 with no data stage, so controlEx's checks and failure handling apply.
        controlEx(index, 0x40, 0xf0, 0, 0x30, null, 0, 1000);
    }

    @Override
    public void getUsbConnectionConfig(int index, int[] vid, int[] pid, int[] fd, int[] inEndpoint, int[] outEndpoint) {
        // Leaves the output arrays untouched when nothing is open.
        if (usbHandlerList.size() > 0) {
            usbHandlerList.get(mCurIndex).getUsbConnectionConfig(vid, pid, fd, inEndpoint, outEndpoint);
        }
    }

    @Override
    public int getUSBVendorID() {
        return mFilterVendorID;
    }

    @Override
    public int getUSBProductID() {
        return mFilterProductID;
    }
}
