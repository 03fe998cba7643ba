/*
 * Finds attached USB devices that match a configured vendor and product ID, opens one through
 * Android's USB host API, and sends control, bulk read and bulk write calls to a USBSCSIHandler
 * built for that device. init must run first, because it fills the filtered device list that
 * open(int) indexes into. Both open overloads share startUSBHandler. It picks a mass-storage
 * interface with the expected subclass and protocol that has a bulk IN and a bulk OUT endpoint,
 * and records the connection details in a ZKUSBHOSTAPIService that getConnectionService returns
 * and reset uses. Every I/O, close and free call acts on the handler at mCurIndex, which nothing
 * here changes from 0; the deviceIndex argument only appears in logs.
 */
package com.quanetia.android.biometric.core.device.usbscsi;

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
import com.quanetia.android.biometric.core.device.usb.ZKUSBHOSTAPIService;
import com.quanetia.android.biometric.core.device.usb.exception.USBTransportException;
import com.quanetia.android.biometric.core.device.usbhid.exception.USBHIDTransportException;
import com.quanetia.android.biometric.core.device.usbscsi.exception.USBSCSITransportException;
import com.quanetia.android.biometric.core.exception.BiometricTransportException;
import com.quanetia.android.biometric.core.utils.LogHelper;
import com.quanetia.android.biometric.core.utils.ToolUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class USBSCSITransportDevice extends TransportDevice {

    /**
     * Open handlers. startUSBHandler inserts each one at mCurIndex, so a newer handler pushes
     * older ones to higher positions.
     */
    private List<USBSCSIHandler> usbHandlerList = new ArrayList<USBSCSIHandler>();
    /**
     * Devices whose VID and PID both equal the filter values, in the order the USB manager's map
     * returned them; open(int) indexes into this list.
     */
    private List<UsbDevice> filterUSBDeviceList = new ArrayList<>();
    private boolean mbConnectExcept = false;

    private UsbInterface mUsbInterface = null;
    private static final int INTERFACE_SUBCLASS = 0x06;
    private static final int INTERFACE_PROTOCOL = 0x50;

    private ZKUSBHOSTAPIService mZKUSBHOSTAPIService = new ZKUSBHOSTAPIService();
    private int mCurIndex = 0;
    /**
     * Stays -1 until filterUSBDevice reads the parameters; getUSBVendorID returns it as is.
     */
    private int mFilterVendorID = -1;
    private int mFilterProductID = -1;
    /**
     * Path-style name of the opened device, used in error logs; set back to "" at the start of
     * each open attempt.
     */
    private String mDeviceName = "";

    public USBSCSITransportDevice(Context context) {
        super(context);
    }

    @Override
    public int init() throws USBSCSITransportException {
        if (context == null) {
            context = ToolUtils.getApplicationContext();
            if (null == context) {
                throw USBSCSITransportException.initUSBDeviceFailed();
            }
        }
        usbHandlerList.clear();
        filterUSBDeviceList.clear();
        filterUSBDevice();
        int totalUSBDeviceNum = countValidDevice();
        if (totalUSBDeviceNum > 0) {
            LogHelper.i("found " + totalUSBDeviceNum + " devices");
            return totalUSBDeviceNum;
        } else {
            throw USBSCSITransportException.initUSBDeviceFailed();
        }
    }

    @Override
    public void open(Object device) throws BiometricTransportException {
        // Opens a UsbDevice supplied by the caller rather than one from the filtered list; -1 is
        // passed as the index, and it is used only in log text.
        UsbDevice usbDev = (UsbDevice) device;
        if (null == usbDev) {
            throw USBTransportException.openInvaliedUSBDevice();
        }
        boolean ret = startUSBHandler(-1, usbDev);
        if (!ret) {
            throw USBTransportException.openUSBDeviceFailed();
        }
    }

    private void filterUSBDevice() {
        Map<String, UsbDevice> deviceMap = USBSCSIHandler.getUSBDeviceList(context);
        // Both values are unboxed from the parameter map. A device passes the filter only if both
        // IDs match, e.g. VID 0x1b55 with PID 0x0120 rejects a device whose PID is 0x0121.
        mFilterVendorID = (Integer) parameters.get("param.key.vid");
        mFilterProductID = (Integer) parameters.get("param.key.pid");
        for (UsbDevice usbDevice : deviceMap.values()) {
            int vendorID = usbDevice.getVendorId();
            int productID = usbDevice.getProductId();
            if (vendorID == mFilterVendorID && productID == mFilterProductID) {
                filterUSBDeviceList.add(usbDevice);
                LogHelper.w("This usb device confirms with specific [VID=" + mFilterVendorID + ", PID=" + mFilterProductID + "]" + "\nDevice info: " + usbDevice.toString());
            } else {
                LogHelper.w("Those usb device don't confirm with specific [VID=" + mFilterVendorID + ", PID=" + mFilterProductID + "]" + "\nDevice info: " + usbDevice.toString());
            }
        }
    }

    public int countValidDevice() {
        return filterUSBDeviceList.size();
    }

    @Override
    public void open(int deviceIndex) throws USBSCSITransportException {
        int totalUSBDeviceNum = countValidDevice();
        if (deviceIndex >= totalUSBDeviceNum) {
            LogHelper.e("Invalid usb device " + deviceIndex + " !");
            throw USBSCSITransportException.openInvaliedUSBDevice();
        }
        if (startUSBHandler(deviceIndex, null)) return;
        throw USBSCSITransportException.openUSBDeviceFailed();
    }

    /**
     * Returns true only when a suitable interface with both bulk endpoints was found and the
     * handler was stored. Every false return after openDevice succeeds closes the connection
     * first, so no file descriptor is left open.
     */
    private boolean startUSBHandler(int deviceIndex, UsbDevice device) {
        if (device == null) {
            device = filterUSBDeviceList.get(deviceIndex);
        }
        if (null == device) {
            LogHelper.e("invalid device!");
            return false;
        }
        // Cleared so a failed attempt does not leave the name of an earlier device in later error
        // logs.
        mDeviceName = "";
        UsbDeviceConnection usbDeviceConnection = USBSCSIHandler.getUsbManager(context).openDevice(device);
        if (usbDeviceConnection == null) {
            LogHelper.e("Open usb device " + deviceIndex + " failed because of USBDeviceConnection is null!");
            return false;
        }
        USBSCSIHandler usbHandler = new USBSCSIHandler(context);
        if (0 >= device.getInterfaceCount()) {
            LogHelper.e("Opening device " + deviceIndex + " failed because of getInterfaceCount <= 0!");
            usbDeviceConnection.close();
            return false;
        }
        // Every interface that qualifies overwrites the handler and service settings, so the last
        // qualifying interface is the one that gets claimed.
        for (int interfaceIndex = 0, len = device.getInterfaceCount(); interfaceIndex < len; interfaceIndex++) {
            UsbInterface usbInterface = device.getInterface(interfaceIndex);
            LogHelper.i("found usb interface: " + usbInterface);

            if (usbInterface.getInterfaceClass() != UsbConstants.USB_CLASS_MASS_STORAGE
                    || usbInterface.getInterfaceSubclass() != INTERFACE_SUBCLASS || usbInterface.getInterfaceProtocol() != INTERFACE_PROTOCOL) {
                LogHelper.w("device interface not suitable!");
                continue;
            }
            int totalEndpoints = usbInterface.getEndpointCount();
            // A count other than 2 is only logged; the loop below still scans every endpoint and
            // keeps the last bulk OUT and the last bulk IN it finds, ignoring interrupt and
            // isochronous endpoints.
            if (!(2 == totalEndpoints)) {
                LogHelper.w("inteface endpoint count != 2");
            }
            UsbEndpoint inEndpoint = null;
            UsbEndpoint outEndpoint = null;
            for (int endPointIndex = 0; endPointIndex < totalEndpoints; endPointIndex++) {
                UsbEndpoint endpoint = usbInterface.getEndpoint(endPointIndex);

                if (endpoint.getType() == UsbConstants.USB_ENDPOINT_XFER_BULK) {
                    if (endpoint.getDirection() == UsbConstants.USB_DIR_OUT) {
                        outEndpoint = endpoint;
                    } else {
                        inEndpoint = endpoint;
                    }
                }
            }
            LogHelper.w("inteface inEndpoint:" + inEndpoint + ",outEndpoint:" + outEndpoint);
            // An interface missing either bulk direction is skipped, and the settings from any
            // earlier qualifying interface are kept.
            if (null == inEndpoint || null == outEndpoint) {
                continue;
            }
            mDeviceName = device.getDeviceName();
            // Device name ends with ".../<bus number>/<device address>"
            String[] splitName = TextUtils.isEmpty(mDeviceName) ? null : mDeviceName.split("/");
            int busNum = 0;
            int devAddr = 0;
            // For a name such as "/dev/bus/usb/001/002", the last two parts parse to busNum 1 and
            // devAddr 2; a name with fewer than two parts leaves both at 0.
            if (splitName != null && splitName.length >= 2) {
                busNum = Integer.parseInt(splitName[splitName.length - 2]);
                devAddr = Integer.parseInt(splitName[splitName.length - 1]);
            }
            mZKUSBHOSTAPIService.setDeviceName(mDeviceName);
            mZKUSBHOSTAPIService.setUSBInfo(device.getVendorId(), device.getProductId(),
                    usbDeviceConnection.getFileDescriptor(), busNum, devAddr);
            usbHandler.setInEndpoint(inEndpoint);
            usbHandler.setOutEndpoint(outEndpoint);
            usbHandler.setUsbInterface(usbInterface);
            mZKUSBHOSTAPIService.setInEndpoint(usbHandler.getInEndpoint());
            mZKUSBHOSTAPIService.setOutEndpoint(usbHandler.getOutEndpoint());
            mZKUSBHOSTAPIService.setUSBDevConn(usbDeviceConnection);

            mUsbInterface = usbInterface;
            usbHandler.setUsbConnectionConfig(device.getVendorId(), device.getProductId(),
                    usbDeviceConnection.getFileDescriptor(), usbHandler.getInEndpoint() == null ? 0 : usbHandler.getInEndpoint().getAddress(), usbHandler.getOutEndpoint() == null ? 0 : usbHandler.getOutEndpoint().getAddress());
        }
        if ((null != usbHandler.getInEndpoint() && null != usbHandler.getOutEndpoint())) {
            // The force flag asks Android to detach a kernel driver bound to the interface; the
            // returned boolean is not checked.
            usbDeviceConnection.claimInterface(mUsbInterface, true);

            usbHandler.setUsbDeviceConnection(usbDeviceConnection);
            // Parameterless control, read and write overloads read this static index back through
            // getCurrentDeviceIndex.
            USBSCSIHandler.setCurrentDeviceIndex(mCurIndex);
            usbHandlerList.add(mCurIndex, usbHandler);
            // Reads the string descriptor at index 3 as the serial number; a failed read stores
            // "".
            usbHandler.setStrSerialNumber(getUsbdescriptor_ascii(usbHandler, (byte)3));
            LogHelper.i("Open usb device " + deviceIndex + " OK");
            return true;
        }
        LogHelper.e("Opening device " + deviceIndex + " failed because of start USBHandler failed!");
        usbDeviceConnection.close();
        return false;
    }

    @Override
    public void control(int deviceIndex, byte[] buffer, int length, int timeout)
            throws USBSCSITransportException {
        LogHelper.d("Start control USB device " + deviceIndex);
        // Only list size and the mCurIndex entry are checked; the deviceIndex argument does not
        // select the handler.
        if (0 >= usbHandlerList.size() || null == usbHandlerList.get(mCurIndex)) {
            throw USBSCSITransportException.operateInvalidUSBDevice();
        }
        if (!isValidBufferLength(buffer, length)) {
            throw USBSCSITransportException.invalidBufferLength();
        }
        if (null != buffer && buffer.length > 0) {
            ToolUtils.outputHexString(buffer);
        }
        // A negative result is treated as failure, while 0 is accepted, so a zero-length transfer
        // does not throw.
        int result = usbHandlerList.get(mCurIndex).control(buffer, length, timeout);
        if (result < 0) {
            LogHelper.e("DeviceName:" + mDeviceName + ",Control USB device " + deviceIndex + " failed!"
                    + "\nAndroid UsbDeviceConnection return ret is" + result);
            throw USBSCSITransportException.controlUSBDeviceFailed(result);
        }
    }

    /**
     * Uses the index stored by the last successful open; the index is only passed on for logging.
     */
    public void control(byte[] buffer, int length, int timeout) throws USBSCSITransportException {
        int deviceIndex = USBSCSIHandler.getCurrentDeviceIndex();
        control(deviceIndex, buffer, length, timeout);
    }

    @Override
    public void controlEx(int deviceIndex, int requestType, int request,
                          int value, int index, byte[] buffer, int length, int timeout)
            throws USBSCSITransportException {
        LogHelper.d("Start control USB device Extension" + deviceIndex);
        if (0 >= usbHandlerList.size() || null == usbHandlerList.get(mCurIndex)) {
            throw USBSCSITransportException.operateInvalidUSBDevice();
        }
        if (!isValidBufferLength(buffer, length)) {
            throw USBSCSITransportException.invalidBufferLength();
        }
        if (null != buffer && buffer.length > 0) {
            ToolUtils.outputHexString(buffer);
        }
        int result = usbHandlerList.get(mCurIndex).control(requestType, request, value, index, buffer, length, timeout);
        if (result < 0) {
            LogHelper.e("DeviceName:" + mDeviceName + ",Control USB device " + deviceIndex + " failed!"
                    + "\nAndroid UsbDeviceConnection return ret is" + result);
            throw USBSCSITransportException.controlUSBDeviceFailed(result);
        }
    }

    public void controlEx(int requestType, int request, int value, int index,
                          byte[] buffer, int length, int timeout) throws USBSCSITransportException {
        int deviceIndex = USBSCSIHandler.getCurrentDeviceIndex();
        controlEx(deviceIndex, requestType, request, value, index, buffer, length, timeout);
    }

    /**
     * A null buffer always passes, which allows zero-length control requests such as reset2's. A
     * 64-byte buffer with length 128 fails.
     */
    private boolean isValidBufferLength(byte[] buffer, int length) throws USBSCSITransportException {
        if (null != buffer && buffer.length < length) {
            LogHelper.e("Buffer length is less than specified length!");
            return false;
        }
        return true;
    }

    @Override
    public int read(int deviceIndex, byte[] buffer, int length, int timeout)
            throws USBSCSITransportException {
        LogHelper.d("Start read USB device " + deviceIndex + ",length=" + length);
        if (0 >= usbHandlerList.size() || null == usbHandlerList.get(mCurIndex)) {
            throw USBSCSITransportException.operateInvalidUSBDevice();
        }
        if (!isValidBufferLength(buffer, length)) {
            throw USBSCSITransportException.invalidBufferLength();
        }
        int result = 0;
        long startTime = System.currentTimeMillis();
        result = usbHandlerList.get(mCurIndex).read(buffer, length, timeout);
        // Poll until data arrives or the timeout elapses
        while (result <= 0 && Math.abs(System.currentTimeMillis() - startTime) < timeout) {
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            result = usbHandlerList.get(mCurIndex).read(buffer, length, timeout);
        }
        // A result of -1 is logged as a timeout; any other non-positive result is logged as an
        // error, and both return 0.
        if (result == -1) {
            LogHelper.w("Read USB device " + deviceIndex + " timout!");
            return 0;
        }
        if (result <= 0) {
            LogHelper.e("Read USB device " + deviceIndex + " failed!Android UsbDeviceConnection return ret is " + result);
            return 0;
        }
        ToolUtils.outputHexString(buffer, 0, result);
        return result;
    }

    public int read(byte[] buffer, int length, int timeout)
            throws USBSCSITransportException {
        int deviceIndex = USBSCSIHandler.getCurrentDeviceIndex();
        return read(deviceIndex, buffer, length, timeout);
    }

    @Override
    public void write(int deviceIndex, byte[] buffer, int length, int timeout)
            throws USBSCSITransportException {
        LogHelper.d("Start write USB device " + deviceIndex);
        if (0 >= usbHandlerList.size() || null == usbHandlerList.get(mCurIndex)) {
            throw USBSCSITransportException.operateInvalidUSBDevice();
        }
        if (!isValidBufferLength(buffer, length)) {
            throw USBSCSITransportException.invalidBufferLength();
        }
        ToolUtils.outputHexString(buffer, 0, length);
        int result = usbHandlerList.get(mCurIndex).write(buffer, length, timeout);
        // Unlike control, a zero result here counts as failure and throws with the returned code.
        if (result <= 0) {
            LogHelper.e("DeviceName:" + mDeviceName + ",Write USB device " + deviceIndex + " failed!"
                    + "\nAndroid UsbDeviceConnection return ret is " + result);
            throw USBSCSITransportException.writeUSBDeviceFailed(result);
        }
    }

    public void write(byte[] buffer, int length, int timeout) throws USBSCSITransportException {
        int deviceIndex = USBSCSIHandler.getCurrentDeviceIndex();
        write(deviceIndex, buffer, length, timeout);
    }

    @Override
    public void close(int deviceIndex) throws USBSCSITransportException {
        if (0 < usbHandlerList.size()) {
            try {
                usbHandlerList.get(mCurIndex).close();
            } catch (IndexOutOfBoundsException e) {
                LogHelper.e("Invalid index to close! Your invalid index is " + deviceIndex);
                throw USBSCSITransportException.closeUSBTransportException(-9);
            }
        } else {
            LogHelper.w("No any working USB device, don't need to close");
        }
    }

    @Override
    public void free(int deviceIndex) throws USBSCSITransportException {
        if (0 < usbHandlerList.size()) {
            try {
                usbHandlerList.remove(mCurIndex);
            } catch (IndexOutOfBoundsException e) {
                LogHelper.e("Invalid index to free! Your invalid index is " + deviceIndex);
                throw USBSCSITransportException.freeUSBDeviceFailed(-10);
            }
        } else {
            LogHelper.w("No any working USB device, don't need to free");
        }
    }

    @Override
    public void destroy() {
        if (0 < usbHandlerList.size()) {
            for (USBSCSIHandler usbHandler : usbHandlerList) {
                usbHandler.close();
            }
            usbHandlerList.clear();
        }
        USBSCSIHandler.reset();
        filterUSBDeviceList.clear();
        parameters = null;
        context = null;
    }

    @Override
    public TransportType getType() {
        return TransportType.USBSCSI;
    }

    @Override
    public void setCtlRetryFlag(boolean retryFlag) {

    }

    @Override
    public Object getConnectionService() {
        return mZKUSBHOSTAPIService;
    }

    /**
     * Returns the serial read once at open time, or "" when no handler is open.
     */
    @Override
    public String getSerialNumber(int deviceIndex) {
        if (0 < usbHandlerList.size()) {
            return usbHandlerList.get(mCurIndex).getStrSerialNumber();
        }
        return "";
    }

    /**
     * Issues a device-to-host GET_DESCRIPTOR control transfer for a string descriptor and returns
     * the handler's result, either the number of bytes received or a negative error.
     */
    int getString_descriptor(USBSCSIHandler usbHandler, byte desc_index, short language_id, byte data[], int length) {
        int ret = usbHandler.control(0x80,    // bRequestType
                0x06,    // bRequest
                (0x03 << 8) | desc_index,    // wValue
                language_id,    // wIndex
                data,    // unicode unsigned char array
                length,    // wLength
                1000    // timeout
        );
        return ret;
    }

    private String getUsbdescriptor_ascii(USBSCSIHandler usbHandler, byte desc_index) {
        byte[] ss = new byte[256];
        byte[] s = new byte[128];
        {
            // Index 0 with language 0 returns the table of supported language IDs; at least 4
            // bytes are needed to hold the length, type and first ID.
            int ret = getString_descriptor(usbHandler, (byte) 0, (short) 0, ss, 256);  //  Get language ID
            if (ret < 4) {
                LogHelper.e("getUsbdescriptor_ascii failed, ret:" + ret);
                return "";
            }
        }

        // Combines the first language ID from two little-endian bytes, e.g. ss[2]=0x09 and
        // ss[3]=0x04 give 0x0409.
        int language_id = ss[2] | (ss[3] << 8);
        int ret = getString_descriptor(usbHandler, desc_index, (short) language_id, ss, 256);
        if (ret < 0) {
            LogHelper.e("getUsbdescriptor_ascii2 failed, ret:" + ret);
            return "";
        }
        // Byte 1 must be the string-descriptor type, and byte 0, the descriptor's declared length,
        // must not exceed the bytes actually received.
        if (ss[1] != 0x03) {
            LogHelper.e("getUsbdescriptor_ascii2 failed, no string");
            return "";
        }
        if (ss[0] > ret) {
            LogHelper.e("getUsbdescriptor_ascii2 failed, invalid length");
            return "";
        }

        int si = 0;
        // Walks the UTF-16LE code units after the 2-byte header. A declared length of 10 visits
        // offsets 2, 4, 6 and 8 and yields 4 characters; s keeps at most 127 of them.
        for (int i = 2; (i < ss[0]) && (si < s.length - 1); i += 2) {
            // A non-zero high byte marks a character outside ASCII, which becomes '?'.
            if (ss[i + 1] != 0)    // replace non-ascii
            {
                s[si++] = '?';
            } else {
                s[si++] = ss[i];
            }
        }

        LogHelper.i("getUsbdescriptor_ascii2 data length:" + si);
        return new String(s, 0, si);
    }

    @Override
    public boolean isConnectExcepted() {
        return mbConnectExcept;
    }

    @Override
    public void reset(int deviceIndex) throws USBSCSITransportException {
        ZKUSBDeviceCtl.resetDevice(mZKUSBHOSTAPIService.getVendorID(), mZKUSBHOSTAPIService.getProductID(),
                mZKUSBHOSTAPIService.getFD(), mZKUSBHOSTAPIService.getBusNum(), mZKUSBHOSTAPIService.getDevAddr(),
                mZKUSBHOSTAPIService.getInEndPointAddr(), mZKUSBHOSTAPIService.getOutEndPointAddr());
    }

    @Override
    public void reset2(int deviceIndex) throws BiometricTransportException {

        // Sends a fixed zero-length control request through controlEx and throws when no handler
        // is open.
        if (0 < usbHandlerList.size() && null != usbHandlerList.get(mCurIndex)) {
            controlEx(deviceIndex, 0x40, 0xf0, 0, 0x30, null, 0, 1000);
        } else {
            throw USBHIDTransportException.operateInvalidUSBDevice();
        }
    }

    @Override
    public void getUsbConnectionConfig(int deviceIndex, int[] vid,
                                       int[] pid, int[] fd, int[] inEndpoint, int[] outEndpoint) {
        if (0 < usbHandlerList.size()) {
            try {
                usbHandlerList.get(mCurIndex).getUsbConnectionConfig(vid, pid, fd, inEndpoint, outEndpoint);
            } catch (IndexOutOfBoundsException e) {
                LogHelper.e("Invalid index to close! Your invalid index is " + deviceIndex);
            }
        } else {
            LogHelper.w("No any working USB device, don't need to close");
        }

    }

    @Override
    public int getUSBProductID() {
        return mFilterProductID;
    }

    @Override
    public int getUSBVendorID() {
        return mFilterVendorID;
    }
}
