/*
 * Moves raw bytes through a serial device file opened by path and baud rate, behind the
 * TransportDevice interface. init() copies the path and baud rate from the shared parameters map.
 * open() builds the SerialPort, takes its streams and drains stale input, and read() and write()
 * use those streams until close() releases them. The serialPort field serves as the open flag, and
 * read and write refuse to run while it is null. Control transfers throw methodNotSupport, and the
 * index arguments are only stored so destroy() knows what to close.
 */
package com.quanetia.android.biometric.core.device.serialport;

import android.content.Context;

import com.quanetia.android.biometric.core.device.TransportDevice;
import com.quanetia.android.biometric.core.device.TransportType;
import com.quanetia.android.biometric.core.device.serialport.exception.SerialPortTransportException;
import com.quanetia.android.biometric.core.exception.BiometricTransportException;
import com.quanetia.android.biometric.core.utils.LogHelper;
import com.quanetia.android.biometric.core.utils.ToolUtils;
import com.quanetia.android.util.SerialPort;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class SerialPortTransportDevice extends TransportDevice
{
	public SerialPortTransportDevice(Context context)
    {
	    super(context);
    }

	private InputStream mInputStream = null;
	private OutputStream mOutputStream = null;
	private int mBaudRate = 115200;
	/**
	 * Device file path, which stays null until init() finds a non-empty name; open() requires that
	 * name.
	 */
	private String mSerialName = null;
	private SerialPort serialPort   = null;
	/**
	 * Index from the last open(), reused by destroy() because destroy() takes no argument.
	 */
	private int index = 0;
    @Override
    public int init()
    {
    	// A missing baud rate entry keeps the default 115200.
    	Integer baudRate = (Integer) parameters.get("param.key.baudrate");
    	
    	String serialName = (String) parameters.get("param.key.serialname");
    	// Without a serial name nothing is stored, not even the baud rate, and 0 is returned; a
    	// baud rate of 0 or below keeps 115200.
    	if (null != serialName && !"".equals(serialName))
    	{
    		mSerialName = serialName;
    		if (null != baudRate && baudRate > 0)
    		{
    			mBaudRate = baudRate;
    		}
    		
    		return 1;
    	}
    	
    	return 0;
    }

    @Override
    public void open(int serialIndex) throws SerialPortTransportException
    {
    	
    	if(mSerialName == null || "".equals(mSerialName)  || mBaudRate <= 0)
    	{
    		LogHelper.e("Invalid serialport params  !");
			throw SerialPortTransportException.invalidSerialDeviceParams();
    	}
    	this.index = serialIndex;
    	try
    	{
    		serialPort = new SerialPort(new File(mSerialName),mBaudRate);
    		
			mOutputStream = serialPort.getOutputStream();
			mInputStream = serialPort.getInputStream();
			
			//clear serialport's buffer data
			try
			{
				long startTime = System.currentTimeMillis();
		    	// Drains bytes left over from before the open. Each time data is available the 500
		    	// ms window restarts, so the loop ends only after 500 ms with no incoming data.
		    	// Errors while draining are swallowed so that a working port still opens.
		    	while(Math.abs(System.currentTimeMillis() - startTime)<500)
		    	{
					int available = mInputStream.available();
					if(available>0)
					{
						startTime = System.currentTimeMillis();
						byte[] readdata = new byte[available];
						mInputStream.read(readdata);
					}
		    	}
			}
			catch(Exception e)
			{
			}
    	}
    	catch(Exception e)
    	{  
    		// Clearing all three fields makes read() and write() report the device as not opened
    		// after a failed open.
    		serialPort = null;
    		mOutputStream = null;
    		mInputStream = null;
			LogHelper.e("open fail!, msg= " + e.getMessage());
    		throw SerialPortTransportException.openSerialDeviceFailed(e.getMessage());
    	}
    	
    	if(serialPort == null||mOutputStream == null ||mInputStream == null)
    	{
    		LogHelper.e("opendevice fail!");
    		throw SerialPortTransportException.openSerialDeviceFailed();
    	}
    }

    @Override
    public void control(int serialIndex, byte[] out, int outLen, int timeout) throws SerialPortTransportException
    {
    	LogHelper.e("Method not support!");
		throw SerialPortTransportException.methodNotSupport();
    }

    @Override
    public int read(int serialIndex, byte[] in, int expected, int timeout) throws SerialPortTransportException
    {
    	int readLen = 0;
    	
    	if(serialPort == null ||mInputStream == null)
		{
    		LogHelper.e("Device not opened!");
    		throw SerialPortTransportException.deviceNotOpened();
		}
    	
    	long startTime = System.currentTimeMillis();
    	// Returns after the first read that yields bytes, which may be fewer than expected: asking
    	// for 64 bytes when 10 have arrived returns 10. If nothing arrives within timeout ms, or
    	// expected is 0 or less, the result is 0. An IOException is logged and the read is retried
    	// until the time runs out.
    	while (expected > 0 && Math.abs(System.currentTimeMillis() - startTime) < timeout)
    	{
			try
			{
				readLen = mInputStream.read(in, 0, expected);
				if(readLen <= 0)
				{
					continue;
				}
				ToolUtils.outputHexString(in, 0, readLen);
				break;	
			} 
    		catch (IOException e)
			{
				e.printStackTrace();
				LogHelper.e("read fail, msg=" + e.getMessage() + " !");
			}
    	}
    	
    	return readLen;
    }

    @Override
    public void write(int serialIndex, byte[] out, int expected, int timeout) throws SerialPortTransportException
    {
    	if(serialPort == null ||mOutputStream == null)
		{
    		LogHelper.e("Device not opened!");
    		throw SerialPortTransportException.deviceNotOpened();
		}
    	
		try
		{
			// Sends the first expected bytes of out; an IOException reaches the caller as a
			// writeFailed exception.
			mOutputStream.write(out, 0, expected);
			ToolUtils.outputHexString(out, 0, expected);
			
		} 
		catch (IOException e)
		{
			e.printStackTrace();
			LogHelper.e("write fail, msg=" + e.getMessage() + " !");
			throw SerialPortTransportException.writeFailed(e.getMessage());
		}
    }
    	
    @Override
    public void close(int serialIndex) throws SerialPortTransportException
    {
    	// The streams are closed but not nulled; only nulling serialPort makes later read() and
    	// write() calls fail with deviceNotOpened.
    	if (serialPort != null) {
    		try {
				mInputStream.close();
				mOutputStream.close();
			} catch (IOException e) {
			}
	    		
	    	serialPort.close();
	    	serialPort = null;
    	}
    }
    
    @Override
    public  void free(int serialIndex) throws SerialPortTransportException
    {
    	
    }
    
    @Override
	public void destroy() 
	{
		try 
		{
			close(index);
		} 
		catch (SerialPortTransportException e) 
		{
			e.printStackTrace();
		}
	}
	
    @Override
	public void reset2(int value) throws BiometricTransportException 
	{
		
	}
	
	@Override
	public TransportType getType() 
	{
		return TransportType.SERIALPORT;
	}
	
	
	@Override
	public Object getConnectionService() 
	{
		return null;
	}
	
    @Override
    public void setCtlRetryFlag(boolean retryFlag)
    {   
    }
    
    @Override
    public String getSerialNumber(int serialIndex)
    {
        // This transport has no serial number, so callers always get an empty string.
        return "";
    }
}
