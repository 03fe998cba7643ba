/*
 * Connects to a device over a Bluetooth RFCOMM socket. init copies the MAC from the parameter map,
 * open connects and keeps the socket's streams, write and control send bytes, read polls for
 * incoming bytes, and close releases the streams and the socket. The stream fields serve as the
 * opened state: the data methods throw deviceNotOpened while their stream is null.
 */
package com.quanetia.android.biometric.core.device.bluetooth;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.Context;

import com.quanetia.android.biometric.core.device.ParameterHelper;
import com.quanetia.android.biometric.core.device.TransportDevice;
import com.quanetia.android.biometric.core.device.TransportType;
import com.quanetia.android.biometric.core.device.bluetooth.exception.BHTTransportException;
import com.quanetia.android.biometric.core.exception.BiometricTransportException;
import com.quanetia.android.biometric.core.utils.LogHelper;
import com.quanetia.android.biometric.core.utils.ToolUtils;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.UUID;

public class BHTTransportDevice extends TransportDevice
{
    private BluetoothAdapter mBluetoothAdapter = null;
    private BluetoothSocket mBluetoothSocket;
    /**
     * This is the well-known Serial Port Profile UUID, which the remote device must offer for the
     * RFCOMM connection.
     */
    public static final UUID myuuid = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB"); // UUID  
    private InputStream  mInputStream =  null;
    private OutputStream mOutputStream = null;
    private String mMac = null;
    protected Object deviceLock = null;

    public BHTTransportDevice(Context context)
    {
    	// The superclass supplies the parameters map that init reads.
    	super(context);
    	
    	this.deviceLock = new Object();
    }

	@Override
	public int init()
	{
		// A missing or empty MAC leaves mMac unchanged and returns 0; a non-String value would
		// fail the cast.
		Object mac  = this.parameters.get(ParameterHelper.PARAM_BHT_MAC);
		if(mac == null || ((String)mac ).length() <= 0)
		{
			return 0;
		}
		mMac = (String)mac;
		return 1;
	}

	@Override
	public void open(int timeout) throws BHTTransportException
	{
		// open needs init to have found a MAC first.
		if(mMac == null)
		{
			LogHelper.e("Invalid serialport params  !");
			throw BHTTransportException.invalidBHTDeviceParams();
		}

		// Each failure carries its own code: -9 no adapter, -10 Bluetooth off, -11 no remote
		// device, -12 socket or connect failure.
		mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        if (mBluetoothAdapter == null)
        {
        	LogHelper.e("null adapter");
			throw BHTTransportException.openBHTDeviceFailed("null adapter", -9);
        }
        
        if(!mBluetoothAdapter.isEnabled())
        {
        	throw BHTTransportException.openBHTDeviceFailed("bluetooth was disabled", -10);
        }
        
        BluetoothDevice mblue = mBluetoothAdapter.getRemoteDevice(mMac);
        if(mblue == null)
        {
        	LogHelper.e("getRemoteDevice failed, mac=" + mMac);
        	throw BHTTransportException.openBHTDeviceFailed("getRemoteDevice failed, mac=" + mMac, -11);
        }
        
        try 
        {
        	mBluetoothSocket = mblue.createRfcommSocketToServiceRecord(myuuid);
        	// connect blocks until the link is made or fails.
        	mBluetoothSocket.connect();
			mInputStream =  mBluetoothSocket.getInputStream();
			mOutputStream =  mBluetoothSocket.getOutputStream();
		} 
        catch (IOException e) 
        {
			e.printStackTrace();
			// Clearing the fields on failure makes later calls report deviceNotOpened instead of
			// using a half-open socket.
			mBluetoothSocket = null;
			mInputStream = null;
			mOutputStream = null;
			LogHelper.e("createRfcommSocketToServiceRecord or connect exception, msg=" + e.getMessage());
			throw BHTTransportException.openBHTDeviceFailed("connectdevice failed", -12);
		}
    }

	@Override
	public void control(int ctlCode, byte[] input, int timeout, int offset) throws BHTTransportException
	{
        if(mOutputStream == null)
        {
        	LogHelper.e("Device not opened!");
			throw BHTTransportException.deviceNotOpened();
        }
        
		try 
		{
			mOutputStream.write(input, 0, timeout);
			ToolUtils.outputHexString(input);
			
		} 
		catch (IOException e) 
		{
			e.printStackTrace();
			LogHelper.e("write fail, msg=" + e.getMessage() + " !");
			throw BHTTransportException.writeFailed(e.getMessage());
		}
	}
	
	@Override
	public int read(int readType, byte[] buffer, int length, int timeout) throws BHTTransportException
	{
		if(mInputStream == null)
		{
        	LogHelper.e("Device not opened!");
			throw BHTTransportException.deviceNotOpened();
		}
        
		// Returns the byte count of the first non-empty read, which may be less than length, or 0
		// if nothing arrives within timeout milliseconds; a timeout of 0 or less returns 0 at
		// once.
		int retCount = 0;
		int len;
		int maxLen = length;
		int nrOfReadAvailable = 0;
		long tickCount = System.currentTimeMillis();
		// poll the stream until data arrives or the timeout elapses
		while (Math.abs(System.currentTimeMillis() - tickCount) < timeout)
		{
			try 
			{
				nrOfReadAvailable = mInputStream.available();
				// Each read is capped at what is already available and at length: with length 10
				// and 4 bytes waiting, 4 are read.
				len = (nrOfReadAvailable > maxLen) ? maxLen : nrOfReadAvailable;
				if(len <= 0)
				{
					// The loop spins without sleeping while nothing is available.
					continue;
				}

				retCount = mInputStream.read(buffer, 0, len);
				if(retCount > 0)
				{
					// The whole buffer is logged, not just the bytes received.
					ToolUtils.outputHexString(buffer);
					break;
				}
			} 
			catch (IOException e) 
			{
				// Read errors are logged and polling continues until the timeout.
				e.printStackTrace();
				LogHelper.e("read fail, msg=" + e.getMessage() + " !");
			}
		}

		return retCount;
	}

	@Override
	public void write(int writeType, byte[] buffer, int length, int timeout) throws BHTTransportException
	{
        if(mOutputStream == null)
        {
        	LogHelper.e("Device not opened!");
			throw BHTTransportException.deviceNotOpened();
        }
		try 
		{
			// Unlike read, a write error is thrown to the caller.
			mOutputStream.write(buffer, 0, length);
			ToolUtils.outputHexString(buffer);
			
		} 
		catch (IOException e) 
		{
			e.printStackTrace();
			LogHelper.e("write fail, msg=" + e.getMessage() + " !");
			throw BHTTransportException.writeFailed(e.getMessage());
		}
	}

	@Override
	public void close(int timeout) throws BHTTransportException
	{
        // The streams close before the socket; each IOException is only printed, and all three
        // fields are nulled so a later open can start over with the MAC that init stored.
        if(mBluetoothSocket != null)
        {
        	if(mOutputStream != null)
        	{
	            try 
	            {
	            	mOutputStream.close();
				} 
	            catch (IOException e) 
	            {
					e.printStackTrace();
				}
	            mOutputStream = null;
        	}
            
        	if(mInputStream != null)
        	{
	            try
	            {
					mInputStream.close();
				} 
	            catch (IOException e) 
	            {
					e.printStackTrace();
				}
	            mInputStream = null;
        	}

        	if(mBluetoothSocket != null)
        	{
	            try 
	            {
					mBluetoothSocket.close();
				} 
	            catch (IOException e) 
	            {
					e.printStackTrace();
				}
        		mBluetoothSocket = null;
        	}
        }
	}

	@Override
	public void free(int timeout) throws BHTTransportException
	{
	}
	
	@Override
	public void destroy()
	{
		try 
		{
			// destroy is close(0) with any exception printed rather than thrown.
			this.close(0);
		} 
		catch (BHTTransportException e) 
		{
			e.printStackTrace();
		}
	}

	@Override
	public void reset2(int timeout) throws BiometricTransportException {

	}

	@Override
	public TransportType getType() {
		return TransportType.BLUETOOTH;
	}

	@Override
	public void setCtlRetryFlag(boolean retry) {
	}

	@Override
	public String getSerialNumber( int timeout ) {
		return "";
	}


	@Override
	public Object getConnectionService() {
		return null;
	}
}
