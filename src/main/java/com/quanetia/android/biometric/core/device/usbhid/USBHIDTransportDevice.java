package com.quanetia.android.biometric.core.device.usbhid;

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
import com.quanetia.android.biometric.core.device.usbhid.exception.USBHIDTransportException;
import com.quanetia.android.biometric.core.exception.BiometricTransportException;
import com.quanetia.android.biometric.core.utils.LogHelper;
import com.quanetia.android.biometric.core.utils.ToolUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Transport over USB HID devices, using the Android USB host API.
 */
public class USBHIDTransportDevice extends TransportDevice {
    private List<USBHIDHandler> usbHandlerList = new ArrayList<>();

    /**
     * List of filtered USB device list
     */
    private List<UsbDevice> filterUSBDeviceList = new ArrayList<UsbDevice>();
    /*
     * open failed or device has been disconnect
     */
    private boolean mbConnectExcept = false;
    private UsbInterface mUsbInterface = null;
    private static final int INTERFACE_SUBCLASS = 6;//scsi transparent command set
    private static final int INTERFACE_PROTOCOL = 80;//bulk only

    /**连接层Service*/
    private ZKUSBHOSTAPIService mZKUSBHOSTAPIService = new ZKUSBHOSTAPIService();
    private Context mContext = null;
    private byte[] bufSend = new byte[64];
    private byte[] bufRecv = new byte[64];
    private int mCurIndex = 0;
    private int mFilterVendorID = -1;
    private int mFilterProductID = -1;
    private String mDeviceName = "";

    /**
     * Reads a string descriptor with a standard GET_DESCRIPTOR control request. The result is the
     * byte count from the control transfer, and a negative value means failure. Each call may
     * block for up to 1000 ms.
     */
    int getString_descriptor(USBHIDHandler devHandle, byte descIndex, short langid, byte[] data, int length)
    {        //send control command
        //USB_TYPE_STANDARD 0x00
        //USB_ENDPOINT_IN 0x80

        int descriptorType = 0x03;//string

        // Request type 0x80 means device-to-host, standard, addressed to the device. wValue
        // carries the descriptor type in its high byte and the index in its low byte, so index 3
        // gives 0x0303.
        return devHandle.control(0x80, 6/*LIBUSB_REQUEST_GET_DESCRIPTOR*/, (descriptorType << 8) | descIndex,
                langid, data, length, 1000);
    }

    /**
     * Returns the string descriptor at desc_index as ASCII. Any failure gives "" rather than an
     * exception.
     */
    private String getUsbdescriptor_ascii(USBHIDHandler usbHandler, byte desc_index)
    {

        int maxBufferLen = 256;
        int bufLen = maxBufferLen;
        int mMaxBufferLen = 256;
        byte buffer[] = new byte[mMaxBufferLen];

        //get language support
        int langId = getString_descriptor(usbHandler,(byte) 0, (short) 0, buffer, bufLen);
        // Descriptor 0 holds bLength, bDescriptorType and then a list of 2-byte language IDs.
        // Fewer than 4 bytes means it lists no language at all.
        if (langId < 4) {
            LogHelper.e("getUsbdescriptor_ascii failed, ret:" + langId);
            return "";
        }
        // Takes the first language ID, which is stored little-endian. Bytes 0x09 and 0x04 give
        // 0x0409.
        langId = (short) (buffer[2]|(buffer[3]<<8));

        //get serial (iSerialNumber)
        bufLen = maxBufferLen;
        int ret = getString_descriptor(usbHandler,desc_index, (short) langId, buffer, bufLen);
        if (ret < 0) {
            LogHelper.e("getUsbdescriptor_ascii2 failed, ret:" + ret);
            return "";
        }
        // Byte 1 is bDescriptorType, and 3 is the string type.
        if (buffer[1] != 3) {
            LogHelper.e("getUsbdescriptor_ascii2 failed, no string");
            return "";  // not string
        }
        // bLength must not claim more bytes than the transfer actually returned.
        if (buffer[0] > ret) {
            LogHelper.e("getUsbdescriptor_ascii2 failed, invalid length");
            return "";
        }

        //convert to ascii string
        byte usb_string[] =new byte[128];
        int max_index = usb_string.length;
        int s = 0;
        // The payload is UTF-16LE starting at offset 2. Each 2-byte unit becomes one output byte,
        // and the output is capped at 127 bytes. With bLength 10 there are 4 characters.
        for (int i = 2; i < buffer[0] && s < max_index-1; i+=2) {
            if (buffer[i+1]!=0)  {   // not ascii coding, substitute with ?
                usb_string[s++] = 63;
            } else {
                usb_string[s++] = buffer[i];
            }
        }
        LogHelper.i("getUsbdescriptor_ascii2 data length:" + s);

        return  (new String(usb_string, 0, s));

    }




    public USBHIDTransportDevice(Context context) {
        super(context);
    }

    /**
     * Find the USB devices matching the configured VID and PID.
     */
    @Override
    public int init() throws USBHIDTransportException {
        if (null == context ) {
            context = ToolUtils.getApplicationContext();
            if (null == context ) {
                throw USBHIDTransportException.initUSBDeviceFailed();
            }
        }

        //Empty list
        usbHandlerList.clear();
        //Clear out of date data
        filterUSBDeviceList.clear();
        //Filter compatible USB devices
        filterUSBDevice();

        // init never returns 0. No matching device is reported as an exception.
        int retCount = countValidDevice();
        if(retCount <= 0){
            throw USBHIDTransportException.initUSBDeviceFailed();
        } else {
            LogHelper.i("found "+ retCount +" devices");
            return retCount;
        }
    }

    /**
     * Not support
     * @param param is ignored.
     * @throws BiometricTransportException always
     */
    @Override
    public void open(Object param) throws BiometricTransportException {
        // Opening by object is not supported. Callers must use open(int).
        throw USBHIDTransportException.openInvaliedUSBDevice();
    }

    /**
     * 过滤USB设备
     */
    private void filterUSBDevice() {
        Map<String, UsbDevice> usbDeviceMap = USBHIDHandler.getUSBDeviceList(context);
        // Both keys must hold Integer values. A missing key fails on unboxing with a
        // NullPointerException.
        mFilterVendorID = (int)parameters.get("param.key.vid");
        mFilterProductID = (int)parameters.get("param.key.pid");

        // A device index is its position in this list. That position follows the map's iteration
        // order.
        for(UsbDevice usbDevice : usbDeviceMap.values()){
            int vendorId = usbDevice.getVendorId();
            int productId = usbDevice.getProductId();
            if(vendorId == mFilterVendorID && productId == mFilterProductID){
                filterUSBDeviceList.add(usbDevice);
                LogHelper.w("This usb device confirms with specific [VID="+ mFilterVendorID+", PID="+ mFilterProductID + "]" +
                        "\nDevice info: "+ usbDevice.toString());
            } else {
                LogHelper.w("Those usb device don't confirm with specific [VID="+ mFilterVendorID+", PID="+ mFilterProductID + "]" +
                        "\nDevice info: "+ usbDevice.toString());
            }
        }
    }

    /**
     * Get the number of USB devices matching the configured VID and PID.
     * Call after init.
     *
     * @return The number of matching devices, or 0 if there is no any devices.
     */
    public int countValidDevice() {
        return filterUSBDeviceList.size();
    }

    /**
     * Open the specifies device.
     *
     * @param index is the index for getting instance
     * @throws BiometricTransportException USBHIDTransportException.class
     */
    @Override
    public void open(int index) throws USBHIDTransportException {
        // Only the upper bound is checked here. A negative index reaches filterUSBDeviceList.get,
        // which throws IndexOutOfBoundsException.
        if (index >= countValidDevice()) {
            LogHelper.e("Invalid usb device "+ index+" !");
            throw USBHIDTransportException.openInvaliedUSBDevice();
        }

        if(!startUSBHandler(index)){
            throw USBHIDTransportException.openUSBDeviceFailed();
        }
    }


    /**
     * Open this USB device via Android usb host api
     * @param index，0 or 1，ect。
     * @return true---success，false --- failed
     */
    private boolean startUSBHandler(int index){
        UsbDevice usbDevice = filterUSBDeviceList.get(index);
        if(null == usbDevice){
            LogHelper.e("invalid device!");
            return false;
        }
        UsbInterface usbInterface = null;
        mDeviceName = "";

        // The connection is opened before any interface is checked.
        UsbDeviceConnection usbDeviceConnection = USBHIDHandler.getUsbManager(context).openDevice(usbDevice);
        if(null == usbDeviceConnection){
            LogHelper.e("Open usb device "+ index +" failed because of USBDeviceConnection is null!");
            return false;
        }

        /*Start USB traffic handling class*/
        USBHIDHandler newUSBHandler = new USBHIDHandler(context);

        int usbInterfaceCount = usbDevice.getInterfaceCount();
        if(usbInterfaceCount <= 0){
            LogHelper.e("Opening device "+ index +" failed because of getInterfaceCount <= 0!");
            return false;
        }

        usbInterfaceCount = usbDevice.getInterfaceCount();
        /*Traverse all USB interfaces to get the required interface (as long as set as a traffic interface)*/
        for(int i = 0; i < usbInterfaceCount; i++){
            usbInterface = usbDevice.getInterface(i);
            LogHelper.i("found usb interface: "+ usbInterface);

            /*Only HID class interfaces are used*/
            if (usbInterface.getInterfaceClass() != 3) {
                LogHelper.w("device interface not suitable!");
                continue;
            }

            int usbEndPointCount = usbInterface.getEndpointCount();
            // This is only a warning. The interface is still scanned, and it is accepted as long
            // as it has both directions.
            if(usbEndPointCount != 2){
                LogHelper.w("inteface endpoint count != 2");
            }

            UsbEndpoint usbOutEndpoint = null;
            UsbEndpoint usbInEndpoint = null;

            // If an interface has several interrupt endpoints in one direction, the last one wins.
            for (int j = 0; j < usbEndPointCount; j++){
                UsbEndpoint usbEndpoint = usbInterface.getEndpoint(j);
                /*Interrupt transfer endpoints only*/
                if(usbEndpoint.getType() != UsbConstants.USB_ENDPOINT_XFER_INT){
                    continue;
                }

                //out
                if (usbEndpoint.getDirection() == UsbConstants.USB_DIR_OUT) {
                    usbOutEndpoint = usbEndpoint;
                }
                //in
                else {
                    usbInEndpoint = usbEndpoint;
                }
            }
            LogHelper.w("inteface inEndpoint:"+ usbInEndpoint +","+ "outEndpoint:"+ usbOutEndpoint);

            // The interface is skipped unless it has both an interrupt IN and an interrupt OUT
            // endpoint.
            if(null == usbOutEndpoint || null == usbInEndpoint){
                continue;
            }

            /**从设备名解析总线号和设备地址*/
            mDeviceName = usbDevice.getDeviceName();
            // The device name has the form "/dev/bus/usb/001/002", which gives bus 1 and address
            // 2. If either of the last two segments is not numeric, parseInt throws
            // NumberFormatException.
            int nDevAddr = 0;
            int nBusNum = 0;
            String []arrDevInfo = null;
            if(!TextUtils.isEmpty(mDeviceName)) {
                arrDevInfo = mDeviceName.split("/");
            }
            if (arrDevInfo != null && arrDevInfo.length >= 2) {
                nBusNum = Integer.parseInt(arrDevInfo[arrDevInfo.length - 2]);
                nDevAddr = Integer.parseInt(arrDevInfo[arrDevInfo.length - 1]);
            }

            // The loop does not stop at the first match. When several HID interfaces qualify, the
            // last one overwrites the service settings, the handler endpoints and mUsbInterface.
            mZKUSBHOSTAPIService.setDeviceName(mDeviceName);
            mZKUSBHOSTAPIService.setUSBInfo(usbDevice.getVendorId(),usbDevice.getProductId(),usbDeviceConnection.getFileDescriptor(),nBusNum,nDevAddr);
            /**获得当前USB HID设备必要信息*/

            newUSBHandler.setInEndpoint(usbInEndpoint);
            newUSBHandler.setOutEndpoint(usbOutEndpoint);
            newUSBHandler.setUsbInterface(usbInterface);

            mZKUSBHOSTAPIService.setInEndpoint(newUSBHandler.getInEndpoint());
            mZKUSBHOSTAPIService.setOutEndpoint(newUSBHandler.getOutEndpoint());
            mZKUSBHOSTAPIService.setUSBDevConn(usbDeviceConnection);

            mUsbInterface = usbInterface;
            /**USB信息配置*/
            newUSBHandler.setUsbConnectionConfig(usbDevice.getVendorId(),usbDevice.getProductId(),usbDeviceConnection.getFileDescriptor(),
                    (newUSBHandler.getInEndpoint() == null ? 0 : newUSBHandler.getInEndpoint().getAddress()),
                    (newUSBHandler.getOutEndpoint() == null ? 0 : newUSBHandler.getOutEndpoint().getAddress()));
        }

        // The open succeeds only if at least one interface supplied both endpoints.
        boolean bOpened = false;
        //If the inter endpoint and out endpoint of the device are found successfully, the traffic class will be created
        if(null != newUSBHandler.getInEndpoint() && null != newUSBHandler.getOutEndpoint()){
            //Declare USB Interface
            usbDeviceConnection.claimInterface(mUsbInterface, true);
            //Set up a new USB class
            newUSBHandler.setUsbDeviceConnection(usbDeviceConnection);
            //Keep the current device index
            USBHIDHandler.setCurrentDeviceIndex(mCurIndex);
            // mCurIndex never changes in this class, so the handler is inserted at 0. Any handler
            // already in the list shifts right, and from then on every operation uses the newest
            // one.
            usbHandlerList.add(mCurIndex, newUSBHandler);

            // This must run after the connection is set on the handler, because it sends control
            // transfers through it. A failed read stores "" as the serial number.
            newUSBHandler.setStrSerialNumber(getUsbdescriptor_ascii(newUSBHandler, (byte) 3));
            bOpened = true;

            LogHelper.i("Open usb device "+ index +" OK");
        } else {
            LogHelper.e("Opening device "+ index +" failed because of start USBHandler failed!");
        }

        return bOpened;
    }

    /**
     * Send control transfer data through the specified USB device.
     *
     * @param index is the USB device index
     * @param data is the message write to control pipe
     * @param length is the length of data
     * @param timeout is the timeout, unit is millisecond
     * @throws BiometricTransportException for any failed
     */
    @Override
    public void control(int index, byte[] data, int length, int timeout) throws USBHIDTransportException {
        LogHelper.d("Start control USB device "+ index );
        // Every operation uses the handler at mCurIndex. The index argument only appears in log
        // messages.
        if(0 < usbHandlerList.size()){
            if(null == usbHandlerList.get(mCurIndex)){
                throw USBHIDTransportException.operateInvalidUSBDevice();
            }

        } else {
            throw USBHIDTransportException.operateInvalidUSBDevice();
        }

        if(!isValidBufferLength(data, length)){
            throw USBHIDTransportException.invalidBufferLength();
        }

        if(null != data && data.length > 0){
            ToolUtils.outputHexString(data);
        }

        // Only a negative result counts as failure. Zero bytes transferred is accepted.
        int ret = usbHandlerList.get(mCurIndex).control(data, length, timeout);
        if(ret < 0){
            LogHelper.e("DeviceName:"+ mDeviceName + ","+ "Control USB device "+ index  +" failed!" +
                    "\nAndroid UsbDeviceConnection return ret is"+ ret);
            throw USBHIDTransportException.controlUSBDeviceFailed(ret);
        }
    }


    /**
     * This method is same to method control(...)，the difference is it hide the device index
     */
    public void control(byte[] data, int length, int timeout) throws USBHIDTransportException{
        //调用带参数的control(...)
        control(USBHIDHandler.getCurrentDeviceIndex(), data, length, timeout);
    }

    /**
     * Send a control transfer with explicit setup fields.
     * @param index is the USB device index
     * @param requestType is the request type
     * @param request is the request
     * @param value is the value, specified by requestType and request
     * @param index1 is the index, specified by requestType and request
     * @param data is the message write to control pipe
     * @param index2 is the length of data
     * @param timeout is the timeout, unit is millisecond
     * @throws BiometricTransportException for any failed
     */
    @Override
    public void controlEx(int index, int requestType, int request, int value, int index1, byte[] data, int index2, int timeout) throws USBHIDTransportException {
        LogHelper.d("Start control USB device Extension"+ index );
        if(0 < usbHandlerList.size()){
            if(null == usbHandlerList.get(mCurIndex)){
                throw USBHIDTransportException.operateInvalidUSBDevice();
            }

        } else {
            throw USBHIDTransportException.operateInvalidUSBDevice();
        }

        // index2 is the data length. A null data buffer with length 0 passes the check, as reset2
        // relies on.
        if(!isValidBufferLength(data, index2)){
            throw USBHIDTransportException.invalidBufferLength();
        }

        if(null != data && data.length > 0){
            ToolUtils.outputHexString(data);
        }

        int ret = usbHandlerList.get(mCurIndex).control(requestType, request, value, index1, data, index2, timeout);
        if(ret < 0){
            LogHelper.e("DeviceName:"+ mDeviceName + ","+ "Control USB device "+ index  +" failed!" +
                    "\nAndroid UsbDeviceConnection return ret is"+ ret);
            throw USBHIDTransportException.controlUSBDeviceFailed(ret);
        }
    }

    /**
     * This method is same to method controlEx(...)，the difference is it hide the device index
     */
    public void controlEx(int requestType, int request, int value, int index1, byte[] data, int index2, int timeout) throws USBHIDTransportException {
        //调用带参数的control(...)
        controlEx(USBHIDHandler.getCurrentDeviceIndex(), requestType, request, value, index1, data, index2, timeout);
    }

    /**
     * Check that a non-null buffer is at least as long as the specified length
     * @param data
     * @param length
     */
    private boolean isValidBufferLength(byte[] data, int length) throws USBHIDTransportException {
        // A null buffer always passes, so only a non-null buffer shorter than length is rejected.
        boolean isValid = true;

        if(null != data){
            if(data.length < length ){
                LogHelper.e("Buffer length is less than specified length!");
                isValid = false;
            }
        }

        return isValid;
    }


    /**
     * Read data from specified USB device.
     *
     * @param index is the USB device index.
     * @param data is the data location where to copy the data,
     * @param length is the data length.
     * @param timeout is the timeout, unit is millisecond.
     * @throws BiometricTransportException for any failed.
     */
    @Override
    public int read(int index, byte[] data, int length, int timeout) throws USBHIDTransportException {
        LogHelper.d("Start read USB device "+ index +",length="+length);
        if(0 < usbHandlerList.size()){
            if(null == usbHandlerList.get(mCurIndex)){
                throw USBHIDTransportException.operateInvalidUSBDevice();
            }

        } else {
            throw USBHIDTransportException.operateInvalidUSBDevice();
        }

        boolean isValid = isValidBufferLength(data, length);
        if(!isValid){
            throw USBHIDTransportException.invalidBufferLength();
        }

        // read and check if timeout.
        int nTsAddon = 0;
        int loopRet;
        // This loop retries every 10 ms while a read returns 0 or less and less than timeout ms
        // have passed. Each retry gets the full timeout again, so the total wait can approach
        // twice the timeout. With a timeout of 1000, a read failing at 900 ms may block up to 1000
        // ms more.
        long startTimeStamp = System.currentTimeMillis();
        while(true) {
            // Reads always go into the 64-byte bufRecv, whatever length is passed. At most 64
            // bytes arrive per call, and at most length of them are copied into data.
            loopRet = usbHandlerList.get(mCurIndex).read(bufRecv, bufRecv.length, timeout);
            if (loopRet <= 0) {
                nTsAddon = (int)Math.abs(System.currentTimeMillis() - startTimeStamp);
                if (nTsAddon < timeout) {
                    try {
                        Thread.sleep(10);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                    continue;
                }
            }

            break;
        }

        // Transfer errors and timeouts both return 0. Exceptions come only from a missing handler
        // or a bad buffer length.
        if(loopRet == -1){
            LogHelper.w("Read USB device "+ index +" timout!");
            return 0;
        } else if(loopRet > 0){
            //Received data must be restored according to the actual return length
            loopRet = Math.min(loopRet, length);
            System.arraycopy(bufRecv,0,data,0,loopRet);
            ToolUtils.outputHexString(data,0,loopRet);

            return loopRet;
        } else /*ret < 0*/{
            LogHelper.e("Read USB device "+ index +" failed!" +
                    "Android UsbDeviceConnection return ret is "+ loopRet);
            return 0;
        }
    }

    /**
     * Read data from specified USB device.
     *
     * @param data is the data location where to copy the data,
     * @param length is the data length.
     * @param timeout is the timeout, unit is millisecond.
     * @throws BiometricTransportException for any failed.
     */
    public int read(byte[] data, int length, int timeout) throws USBHIDTransportException {
        return read(USBHIDHandler.getCurrentDeviceIndex(), data, length, timeout);
    }

    /**
     * Write data to specified USB device.
     *
     * @param index is the USB device index.
     * @param data writed to the interface
     * @param length is the data length.
     * @param timeout is the timeout, unit is millisecond.
     * @throws BiometricTransportException for any failed.
     */
    @Override
    public void write(int index, byte[] data, int length, int timeout) throws USBHIDTransportException {
        LogHelper.d("Start write USB device "+ index );
        if(0 < usbHandlerList.size()){
            if(null == usbHandlerList.get(mCurIndex)){
                throw USBHIDTransportException.operateInvalidUSBDevice();
            }

        } else {
            throw USBHIDTransportException.operateInvalidUSBDevice();
        }

        if(!isValidBufferLength(data, length)){
            throw USBHIDTransportException.invalidBufferLength();
        }

        ToolUtils.outputHexString(data,0,length);

        int ret = usbHandlerList.get(mCurIndex).write(data, length, timeout);
        // Writing 0 bytes is treated as a failure, just like a negative result.
        if(ret <= 0){
            LogHelper.e("DeviceName:"+ mDeviceName + ","+ "Write USB device "+ index  +" failed!" +
                    "\nAndroid UsbDeviceConnection return ret is "+ ret);
            throw USBHIDTransportException.writeUSBDeviceFailed(ret);
        }
    }

    /**
     * Write data to specified USB device.
     *
     * @param data writed to the interface
     * @param length is the data length.
     * @param timeout is the timeout, unit is millisecond.
     * @throws BiometricTransportException for any failed.
     */
    public void write(byte[] data, int length, int timeout) throws USBHIDTransportException {
        write(USBHIDHandler.getCurrentDeviceIndex(), data, length, timeout);
    }

    @Override
    public void close(int index) throws USBHIDTransportException {
        // This closes the handler at mCurIndex but leaves it in the list. free removes it.
        if(usbHandlerList.size() > 0){
            try{
                usbHandlerList.get(mCurIndex).close();

            } catch (IndexOutOfBoundsException e){
                LogHelper.e("Invalid index to close! Your invalid index is "+ index);
                throw USBHIDTransportException.closeUSBTransportException(-9);
            }

        } else {
            LogHelper.w("No any working USB device, don't need to close");
        }
    }

    @Override
    public void free(int index) throws USBHIDTransportException {
        if(usbHandlerList.size() > 0){
            try{
                // Removing index 0 shifts the remaining handlers, so the next one becomes current.
                usbHandlerList.remove(mCurIndex);

            } catch (IndexOutOfBoundsException e) {
                LogHelper.e("Invalid index to free! Your invalid index is "+ index);
                throw USBHIDTransportException.freeUSBDeviceFailed(-10);
            }

        } else {
            LogHelper.w("No any working USB device, don't need to free");
        }
    }

    /**
     * After this, parameters and context are null. Parameters must be supplied again before init,
     * and init will fall back to the application context.
     */
    @Override
    public void destroy() {
        if(usbHandlerList.size() > 0){
            for(USBHIDHandler usbHandler : usbHandlerList){
                usbHandler.close();
            }

            usbHandlerList.clear();
        }

        USBHIDHandler.reset();
        filterUSBDeviceList.clear();
        parameters = null;
        context = null;
    }

    @Override
    public TransportType getType() {
        return TransportType.USBHID;
    }

    @Override
    public void setCtlRetryFlag(boolean flag) {

    }

    /**
     * This returns the serial number read at open time, or "" when no device is open.
     */
    @Override
    public String getSerialNumber(int index) {
        if(usbHandlerList.size() > 0){
            return usbHandlerList.get(mCurIndex).getStrSerialNumber();
        } else {
            return "";
        }
    }

    /**
     * Nothing in this class sets the flag, so it stays false.
     */
    @Override
    public boolean isConnectExcepted(){
        return mbConnectExcept;
    }

    @Override
    public Object getConnectionService() {
        return mZKUSBHOSTAPIService;
    }

    /**
     * Uses the IDs, descriptor, bus, address and endpoints recorded by the last matching interface
     * in startUSBHandler. The index argument is ignored.
     */
    @Override
    public void reset(int index) throws USBHIDTransportException {
        ZKUSBDeviceCtl.resetDevice(mZKUSBHOSTAPIService.getVendorID(), mZKUSBHOSTAPIService.getProductID(), mZKUSBHOSTAPIService.getFD(), mZKUSBHOSTAPIService.getBusNum(), mZKUSBHOSTAPIService.getDevAddr(), mZKUSBHOSTAPIService.getInEndPointAddr(), mZKUSBHOSTAPIService.getOutEndPointAddr());
    }

    /**
     * Sends a vendor request with no data stage and a 1000 ms timeout. 0x40 means host-to-device,
     * vendor type, addressed to the device.
     */
    @Override
    public void reset2(int index) throws BiometricTransportException {
        if(0 < usbHandlerList.size()){
            if(null == usbHandlerList.get(mCurIndex)){
                throw USBHIDTransportException.operateInvalidUSBDevice();
            }

        } else {
            throw USBHIDTransportException.operateInvalidUSBDevice();
        }

        int requestType = 0x40;
        int request = 0xf0;
        int value = 0x0;
        int index1 = 0x30;
        controlEx(index, requestType, request, value, index1, null, 0, 1000);
    }

    /**
     * Returns the configured filter value, which is -1 until init runs.
     */
    @Override
    public int getUSBProductID() {
        return mFilterProductID;
    }

    @Override
    public int getUSBVendorID() {

        return mFilterVendorID;
    }
}
