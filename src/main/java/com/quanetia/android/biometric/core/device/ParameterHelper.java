/*
 * Defines the string keys for the parameter maps passed to devices and transports;
 * BHTTransportDevice.init reads PARAM_BHT_MAC as a String.
 */
package com.quanetia.android.biometric.core.device;

public final class ParameterHelper
{
	public static final String PARAM_KEY_VID = "param.key.vid";
	public static final String PARAM_KEY_PID = "param.key.pid";

	/**
	 * Values are stored as Object, so the trailing comments give the type a reader casts to.
	 */
	public static final String PARAM_SERIAL_BAUDRATE = "param.key.baudrate"; // Object,Integer
	public static final String PARAM_POWRER_STR = "param.key.powerstr"; // String
	public static final String PARAM_WAIT_SETON = "param.key.wainon"; // Boolean
	public static final String PARAM_GPIO_STR = "param.key.gpio"; // String
	public static final String PARAM_SERIAL_SERIALNAME = "param.key.serialname"; // String, serialport name
	public static final String PARAM_BHT_MAC = "param.key.BHT.mac"; // String, bluetooth mac address
}
