/*
 * Factory methods build this exception with a fixed message and a negative subcode for each kind
 * of failure. The overloads that take a message replace the text but keep the same subcode, so
 * code that checks the subcode treats them the same. Subcodes: -1 init failed, -2 invalid
 * parameters, -4 open failed, -5 method not supported, -6 device not opened, -7 read failed, -8
 * write failed. The constructors are package-private, so code outside this package must use the
 * factories.
 */
package com.quanetia.android.biometric.core.device.serialport.exception;

import com.quanetia.android.biometric.core.exception.BiometricTransportException;

/**
 * 串口传输异常类(SerialPortTransportException)
 *
 */
public class SerialPortTransportException extends BiometricTransportException {

	private static final String INIT_SERIAL_DEVICE_FAILED = "Initialize serial device failed";
	private static final String INVALID_SERIAL_DEVICE_PARAMS = "Invalid serial device params";
	private static final String OPEN_SERIAL_DEVICE_FAIL = "Open serial device failed";
	private static final String METHOD_NOT_SUPPORT = "Method was not supported";
	private static final String DEVICE_NOT_OPENED = "Device was not opened";
	private static final String WRITE_FAILED = "Write buffer failed";
	private static final String READ_FAILED = "Read buffer failed";
	
	/**
	 * Every factory here uses this two-argument form, passing a subcode and no error code.
	 */
	SerialPortTransportException(String message, int subcode) {
		super(message, subcode);
	}

	SerialPortTransportException(String message, int subcode, int errorCode) {
		super(message, subcode, errorCode);
	}
	
	public static SerialPortTransportException initSerialDeviceFailed(){
		return new SerialPortTransportException(INIT_SERIAL_DEVICE_FAILED, -1);
	}
	
	public static SerialPortTransportException invalidSerialDeviceParams(){
		return new SerialPortTransportException(INVALID_SERIAL_DEVICE_PARAMS, -2);
	}
	
	/**
	 * The caller's text, for example an underlying exception message, replaces the default
	 * message; the subcode stays -4.
	 */
	public static SerialPortTransportException openSerialDeviceFailed(String message){
		return new SerialPortTransportException(message, -4);
	}
	
	public static SerialPortTransportException openSerialDeviceFailed(){
		return new SerialPortTransportException(OPEN_SERIAL_DEVICE_FAIL, -4);
	}
	
	public static SerialPortTransportException methodNotSupport(){
		return new SerialPortTransportException(METHOD_NOT_SUPPORT, -5);
	}
	
	public static SerialPortTransportException deviceNotOpened(){
		return new SerialPortTransportException(DEVICE_NOT_OPENED, -6);
	}
	
	public static SerialPortTransportException readFailed(String message){
		return new SerialPortTransportException(message, -7);
	}
	
	public static SerialPortTransportException readFailed(){
		return new SerialPortTransportException(READ_FAILED, -7);
	}
	
	public static SerialPortTransportException writeFailed(String message){
		return new SerialPortTransportException(message, -8);
	}
	
	public static SerialPortTransportException writeFailed(){
		return new SerialPortTransportException(WRITE_FAILED, -8);
	}

}
