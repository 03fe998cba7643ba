/*
 * Static wrappers around one shared SerialPort that switch supply rails and GPIO lines. The power
 * methods take a comma-separated list of names, each matched exactly against "3.3V", "5V", "scan
 * power", "psam power" and "rfid power". An unknown name is logged and skipped.
 */
package com.quanetia.android.biometric.core.utils;

import cn.pda.serialport.SerialPort;

import java.io.IOException;

public class HHDeviceControl {
	
	private static SerialPort mSerialPort = new SerialPort();
	
	public static void HHDevicePowerOn(String power) {
		// The split does not trim, so "3.3V, 5V" yields " 5V", which matches no branch and is only
		// logged.
		String[] power_type = power.split(",");
		for (int i = 0; i < power_type.length; i++) {
			LogHelper.i("SerialPort Power=" + power_type[i]);
		
			if ("3.3V".equals(power_type[i])) {
				mSerialPort.power3v3on();
				
			} else if ("5V".equals(power_type[i])) {
				mSerialPort.zigbeepoweron();
				
			} else if ("scan power".equals(power_type[i])) {
				// Turning scanner power on also calls scanertrigeroff and sets the port's c field
				// to false; the power-off branch only cuts the power.
				mSerialPort.scanerpoweron();
		        mSerialPort.scanertrigeroff();
		        mSerialPort.c = false;
		        	   
			} else if ("psam power".equals(power_type[i])) {
				mSerialPort.psampoweron(); 
				
			} else if ("rfid power".equals(power_type[i])) {
				mSerialPort.rfidPoweron();
				
			}
			
	   }
	}
	
	public static void HHDevicePowerOff(String power) {
		String[] power_type = power.split(",");
		for (int i = 0; i < power_type.length; i++) {
			LogHelper.i("SerialPort Power=" + power_type[i]);
		
			if ("3.3V".equals(power_type[i])) {
				mSerialPort.power3v3off();
				
			} else if ("5V".equals(power_type[i])) {
				mSerialPort.zigbeepoweroff();
				
			} else if ("scan power".equals(power_type[i])) {
				mSerialPort.scanerpoweroff();
		        	   
			} else if ("psam power".equals(power_type[i])) {
				mSerialPort.psampoweroff();
				
			} else if ("rfid power".equals(power_type[i])) {
				mSerialPort.rfidPoweroff();
				
			}
			
	   }
	}
	
	public static void HHDeviceGpioHigh(int i) {
		mSerialPort.setGPIOhigh(i);
	}
	
	public static void HHDeviceGpioLow(int i) {
		mSerialPort.setGPIOlow(i);
	}

	public static void HHDeviceSwitchSerial(int i) {
		SerialPort serialPort = null;
		try {
			// Opens port 11 at 115200 baud and closes it at once; an IOException is printed and
			// not rethrown.
			serialPort = new SerialPort(11, 115200);
			serialPort.close(11);
		} catch (IOException e) {
			e.printStackTrace();
		}
		
	}
}
