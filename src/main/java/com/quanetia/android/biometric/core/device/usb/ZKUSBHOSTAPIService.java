/*
 * Holds a USB connection, its bulk endpoints and the device identifiers for callers that need raw
 * values, and runs control and bulk transfers with hex logging. setUSBDevConn, and setInEndpoint
 * or setOutEndpoint, must be called before any transfer. Unlike USBHandler, it has no null checks,
 * so a transfer with no connection throws NullPointerException. The values from setUSBInfo are
 * only stored and returned. The transport type is 0, while the serial service reports 1.
 */
package com.quanetia.android.biometric.core.device.usb;

import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;

import com.quanetia.android.biometric.core.utils.LogHelper;
import com.quanetia.android.biometric.core.utils.ToolUtils;

public class ZKUSBHOSTAPIService {
	
	private UsbDeviceConnection mConnection = null;
	private UsbEndpoint mInEndpoint = null;
	private UsbEndpoint mOutEndpoint = null;
	private int mVendorID = 0;
	private int mProductID = 0;
	private int mFd = 0;
	private int mBusNum = 0;
	private int mDevAddr = 0;
	private int mInEndPointAddr = 0;
	private int mOutEndPointAddr = 0;
	private final int TYPE_USB = 0;
	
	private String mDeviceName = "";
	
	public ZKUSBHOSTAPIService(){
	}
	
	public void setDeviceName(String deviceName){
		mDeviceName = deviceName;
	}
	
	public void setUSBInfo(int vid, int pid, int fd, int bus, int devAddr){
		mVendorID = vid;
		mProductID = pid;
		mFd = fd;
		mBusNum = bus;
		mDevAddr = devAddr;
	}
	
	public int getVendorID() {
		return mVendorID;
	}

	public int getProductID() {
		return mProductID;
	}
	
	public int getFD() {
		return mFd;
	}
	
	public int getBusNum()
	{
		return mBusNum;
	}
	public int getDevAddr()
	{
		return mDevAddr;
	}
	
	public int getInEndPointAddr()
	{
		return mInEndPointAddr;
	}
	
	public int getOutEndPointAddr()
	{
		return mOutEndPointAddr;
	}
	
	/**
	 * Caches the endpoint address. Passing null clears the endpoint but keeps the previously
	 * cached address.
	 */
	public void setInEndpoint(UsbEndpoint inEndpoint){
		mInEndpoint = inEndpoint;
		if(inEndpoint != null){
			mInEndPointAddr = mInEndpoint.getAddress();
		}
	}
	
	public void setOutEndpoint(UsbEndpoint outEndpoint){
		mOutEndpoint = outEndpoint;
		if(outEndpoint != null){
			mOutEndPointAddr = outEndpoint.getAddress();
		}
	}
	
	public void setUSBDevConn(UsbDeviceConnection connection){
		mConnection = connection;
	}
	
	public int control(int requestType, int request, int value, int index,
			byte[] buffer, int length, int timeout){
		int len = 0;
		
		//send
		if(buffer != null && length > 0){
			LogHelper.i("control buffer:");
			ToolUtils.outputHexString(buffer, 0, length);
		}
		len = mConnection.controlTransfer(requestType, request, value, index, buffer, length, timeout);
		LogHelper.i("DeviceName:"+mDeviceName+",controlTransfer ret=" + len);
		
		//receive
		if(buffer != null && length > 0 && len > 0){
			LogHelper.i("recive control buffer:");
			ToolUtils.outputHexString(buffer, 0, len);
		}
		return len;
	}	
	
	public int read(byte[] buffer, int length, int timeout){
		int ret = mConnection.bulkTransfer(mInEndpoint, buffer, length, timeout);
		LogHelper.i("length="+length+", read ret=" + ret);
		// Dumps only the bytes received. A zero or negative result, meaning nothing or an error,
		// skips the dump.
		if(ret > 0) {
			ToolUtils.outputHexString(buffer, 0, ret);
		}
		return ret;
	}
	
	public int write(byte[] buffer, int length, int timeout){
		if(buffer != null){
			// Logs the outgoing bytes before sending, even if the transfer then fails.
			ToolUtils.outputHexString(buffer, 0, length);
		}
		int ret = mConnection.bulkTransfer(mOutEndpoint, buffer, length, timeout);
		LogHelper.i("DeviceName:"+mDeviceName+",write ret=" + ret);
		return ret;
	}
	
	public int getTransportType(){
		return TYPE_USB;
	}		
	
}
