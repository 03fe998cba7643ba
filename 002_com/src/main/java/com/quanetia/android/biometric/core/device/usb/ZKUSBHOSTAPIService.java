/*
 * Wraps a UsbDeviceConnection and its bulk endpoints for transfers. It also keeps plain numeric
 * device details (vendor and product ID, file descriptor, bus number, address) that callers set
 * and read back. setUSBDevConn() and the endpoint setters must run before control(), read() or
 * write(), because those call the connection without checks. read() and write() log each result
 * and dump the bytes as hex.
 */
package com.quanetia.android.biometric.core.device.usb;

import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;

import com.quanetia.android.biometric.core.utils.LogHelper;
import com.quanetia.android.biometric.core.utils.ToolUtils;

public class ZKUSBHOSTAPIService
{
	private UsbDeviceConnection mConnection = null;
	private UsbDevice mDevice   = null;
	private UsbManager mUSBManager = null;
	private UsbEndpoint mInEndpoint = null;
	private UsbEndpoint mOutEndpoint = null;
	private  UsbInterface mUSBInterface  = null;
	
	private int mVendorID = 0;
	private int mProductID = 0;
	private int mFd = 0;
	private int mBusNum  = 0;
	private int mDevAddr = 0;
	private int mInEndPointAddr = 0;
	private int mOutEndPointAddr = 0;
	
	public ZKUSBHOSTAPIService()
	{
	}
	
	public void setUSBInfo(int nVendorID, int nProductID, int nFd, int nBusNum, int nDevAddr)
	{
		mVendorID = nVendorID;
		mProductID = nProductID;
		mFd = nFd;
		mBusNum  = nBusNum ;
		mDevAddr = nDevAddr;
	}
	
	public int getVendorID()
	{
		return mVendorID;
	}
	
	public int getProductID()
	{
		return mProductID;
	}
	
	public int getFD()
	{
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
	
	public void setInEndpoint(UsbEndpoint inEndpoint)
	{
		mInEndpoint = inEndpoint;
		// The cached address changes only for a non-null endpoint, so passing null clears the
		// endpoint but keeps the previous address.
		if(inEndpoint != null)
		{
			mInEndPointAddr = inEndpoint.getAddress();
		}
	}
	
	public void setOutEndpoint(UsbEndpoint outEndpoint)
	{
		mOutEndpoint = outEndpoint;
		
		if(outEndpoint != null)
		{
			mOutEndPointAddr = outEndpoint.getAddress();
		}
	}
	
	public void setUSBDevConn(UsbDeviceConnection usbDevConn)
	{
		mConnection = usbDevConn;
	}
		
	public int control(int requestType,  //用来区分是标准请求还是类特殊请求还是厂商自定义请求
            int requestID,
            int value,
            int index,
            byte[] in,
            int expected,
            int timeout
			)
	{
		// Returns what controlTransfer reports: the byte count, or a negative value on failure.
		int ret = mConnection.controlTransfer(requestType, requestID, value, index, in, expected, timeout);		
		return ret;
	}
	
	public int read(byte[] in, int expected, int timeout) {
		int ret = mConnection.bulkTransfer(mInEndpoint, in, expected, timeout);
		LogHelper.i("length=" + expected + ", read ret=" + ret);
		// Dumps the whole buffer rather than just the ret bytes received, and only when something
		// arrived.
		if(ret > 0)
		{
			ToolUtils.outputHexString(in);
		}
		return ret;
	}
	
	public int write(byte[] out, int expected, int timeout) {
		if(out != null)
		{
			// The bytes are logged before sending, so the dump appears even when the transfer
			// fails.
			ToolUtils.outputHexString(out);
		}
		int ret = mConnection.bulkTransfer(mOutEndpoint, out, expected, timeout);
		LogHelper.i("write ret=" + ret);
		return ret;
	}
}
