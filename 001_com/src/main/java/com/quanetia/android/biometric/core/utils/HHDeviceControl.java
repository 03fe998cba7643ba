/*
 * Switches hardware power rails and GPIO lines through one static SerialPort that is created when
 * the class loads, so every call shares that object. The power-on and power-off methods take a
 * comma-separated list of rail names and switch each recognised name in turn. A name that matches
 * none of the five is logged and then skipped.
 */
package com.quanetia.android.biometric.core.utils;

import cn.pda.serialport.SerialPort;

import java.io.IOException;

public class HHDeviceControl {

	private static SerialPort mSerialPort = new SerialPort();

	public static void HHDevicePowerOn(final String powerName) {
		// The split is on bare commas, so "3.3V, 5V" yields " 5V", which matches nothing. Names
		// must also match exactly, case included.
		String[] pwerArray = powerName.split(",");
		for (int i = 0; i < pwerArray.length; i++) {
			LogHelper.i("SerialPort Power=" + pwerArray[i]);
			if ("3.3V".equals(pwerArray[i])) {
				mSerialPort.power3v3on();
			} else if ("5V".equals(pwerArray[i])) {
				mSerialPort.power_5Von();
			} else if ("scan power".equals(pwerArray[i])) {
				mSerialPort.scaner_poweron();
			} else if ("psam power".equals(pwerArray[i])) {
				mSerialPort.psam_poweron();
			} else if ("rfid power".equals(pwerArray[i])) {
				mSerialPort.rfid_poweron();
			}
		}
	}

	public static void HHDevicePowerOff(final String powerName) {
		String[] pwerArray = powerName.split(",");
		for (int i = 0; i < pwerArray.length; i++) {
			LogHelper.i("SerialPort Power=" + pwerArray[i]);
			if ("3.3V".equals(pwerArray[i])) {
				mSerialPort.power3v3off();
			} else if ("5V".equals(pwerArray[i])) {
				mSerialPort.power_5Voff();
			} else if ("scan power".equals(pwerArray[i])) {
				mSerialPort.scaner_poweroff();
			} else if ("psam power".equals(pwerArray[i])) {
				mSerialPort.psam_poweroff();
			} else if ("rfid power".equals(pwerArray[i])) {
				mSerialPort.rfid_poweroff();
			}
		}
	}

	public static void HHDeviceGpioHigh(int gpio) {
		mSerialPort.setGPIOhigh(gpio);
	}

	public static void HHDeviceGpioLow(int gpio) {
		mSerialPort.setGPIOlow(gpio);
	}

	public static void HHDeviceSwitchSerial(int serialIndex) {
		try {
			// Opens port 11 at 115200 baud with flags 0 and closes it straight away. Any
			// IOException is printed and not rethrown, so callers never see a failure.
			SerialPort sp = new SerialPort(11, 115200, 0);
			sp.close(11);
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

}
