/*
 * Serial transport for hardware whose port is chosen by number and whose power is switched for
 * each session. init() reads the baud rate, power list, GPIO line and wait flag from the
 * parameters map. open() powers up, may wait 100 ms, opens the port and keeps its public stream
 * fields, which read() and write() then use. close() shuts the port and powers down. A non-null
 * serialPort is the open flag that read() and write() check, and destroy() closes the index
 * remembered by the last open().
 */
package com.quanetia.android.biometric.core.device.hhserialport;

import android.content.Context;

import cn.pda.serialport.SerialPort;

import com.quanetia.android.biometric.core.device.ParameterHelper;
import com.quanetia.android.biometric.core.device.TransportDevice;
import com.quanetia.android.biometric.core.device.TransportType;
import com.quanetia.android.biometric.core.device.serialport.exception.SerialPortTransportException;
import com.quanetia.android.biometric.core.exception.BiometricTransportException;
import com.quanetia.android.biometric.core.utils.HHDeviceControl;
import com.quanetia.android.biometric.core.utils.LogHelper;
import com.quanetia.android.biometric.core.utils.ToolUtils;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Serial transport that opens a cn.pda SerialPort by port index. open() first switches on the
 * power rails named in powerStr and drives mGpio high; close() switches them off and drives it low.
 */
public class HHSerialPortTransportDevice extends TransportDevice
{
	public HHSerialPortTransportDevice(Context context)
    {
	    super(context);
    }

	private InputStream mInputStream = null;
	private OutputStream mOutputStream = null;
	private int mBaudRate = 115200;
	/**
	 * Set to 1 when open() should pause 100 ms after power-on before opening the port.
	 */
	private int mWaitOn = 0;
	private SerialPort serialPort = null;
	/**
	 * Comma-separated rail names that close() reads back; the empty default switches nothing off.
	 */
	private String powerStr ="";
	/**
	 * GPIO line number; -1 means no line is configured.
	 */
	private int mGpio =-1; 
	private int index = 0;
	
    @Override
    public int init()
    {
    	// The baud entry is unboxed directly, and only a positive value replaces the 115200
    	// default.
    	int baudRate = (Integer) parameters.get(ParameterHelper.PARAM_SERIAL_BAUDRATE);
    	if (baudRate > 0)
    	{
    		mBaudRate = baudRate;
    	}
    	// Optional: the rails to switch, the GPIO line to drive and whether open() waits for power.
    	if (parameters.get(ParameterHelper.PARAM_POWRER_STR) != null) {
    		powerStr = (String) parameters.get(ParameterHelper.PARAM_POWRER_STR);
    	}
    	if (parameters.get(ParameterHelper.PARAM_GPIO_STR) != null) {
    		mGpio = Integer.parseInt((String) parameters.get(ParameterHelper.PARAM_GPIO_STR));
    	}
    	if (Boolean.TRUE.equals(parameters.get(ParameterHelper.PARAM_WAIT_SETON))) {
    		mWaitOn = 1;
    	}
    	// Always reports success, since the optional entries only change the defaults.
    	return 1;
    }

    @Override
    public void open(int serialIndex) throws SerialPortTransportException
    {
    	// Accepts port numbers 0 through 64 inclusive.
    	if(serialIndex <0|| serialIndex >64 || mBaudRate <= 0)
    	{
    		LogHelper.e("Invalid serialport params  !");
			throw SerialPortTransportException.invalidSerialDeviceParams();
    	}
    	this.index = serialIndex;
    	// power the device up before its port opens: the mirror of close()
    	HHDeviceControl.HHDevicePowerOn(powerStr);
    	if (mGpio != -1) {
    		HHDeviceControl.HHDeviceGpioHigh(mGpio);
    	}
    	if (mWaitOn != 0) {
    		try {
    			Thread.sleep(100);
    		} catch (InterruptedException e) {
    			// Restores the interrupt flag, so the port still opens but the caller can still
    			// see the interrupt.
    			Thread.currentThread().interrupt();
    		}
    	}
    	try
    	{
    		serialPort = new SerialPort();
    		serialPort = new SerialPort(serialIndex,mBaudRate);
    		
			// The streams come from public fields of SerialPort rather than from getters.
			mOutputStream = serialPort.mFileOutputStream;
			mInputStream = serialPort.mFileInputStream ;
    	}
    	catch(Exception e)
    	{  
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
    	// Stops at the first read that returns bytes, which may be fewer than expected, or returns
    	// 0 after timeout ms. Read errors are logged and retried within that time.
    	while (Math.abs(System.currentTimeMillis() - startTime) < timeout)
    	{
			try
			{
				readLen = mInputStream.read(in,  0, expected);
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
			mOutputStream.write(out, 0, expected);
			LogHelper.i("write len:"+expected);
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
    	if (serialPort != null) {
    		try {
				mInputStream.close();
				mOutputStream.close();
			} catch (IOException e) {
				
			}
    		
    		// The port is closed by the index passed here, which may differ from the one given to
    		// open().
    		serialPort.close(serialIndex);
    		serialPort = null;
    	}
    	
    	// A fresh SerialPort is used only to reach its power and GPIO switches, so this part runs
    	// even when no port was open.
    	serialPort = new SerialPort();
    	
    	// power off every rail listed in powerStr
    	String [] userPower = powerStr.split(",");
    	for(int i =0;i <userPower.length ; i++){
    		
    		// Names must match exactly. "3.3V,5V" turns off the 3.3 V rail and then the 5V one
    		// through zigbeepoweroff(), while "3.3V, 5V" leaves " 5V" unmatched and skips it.
    		if("3.3V".equals(userPower[i])){
    			serialPort.power3v3off();
    		}else if("5V".equals(userPower[i])){
    			serialPort.zigbeepoweroff();
    		}else if("scan power".equals(userPower[i])){
    			serialPort.scanerpoweroff();
    		}else if("psam power".equals(userPower[i])){
    			serialPort.psampoweroff();
    		}else if("rfid power".equals(userPower[i])){
    			serialPort.rfidPoweroff();
    		}
    	
    	}
    	
    	if(mGpio != -1 ) {
    		serialPort.setGPIOlow(mGpio);
    	}
    	
    	// Left null so that read() and write() report the device as not opened.
    	serialPort = null;
    	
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
        return "";
    }
}
