/*
 * Enumerates the link kinds; USBTransportDevice reports USB from getType.
 */
package com.quanetia.android.biometric.core.device;

/**
 * The kinds of link a biometric device can be reached over; TransportManager makes the transport
 * for each.
 */
public enum TransportType
{
	USB,
	BLUETOOTH,
	SERIALPORT,
	USBSCSI,
	HHSERIALPORT,
	USBHID,
	USBMCU
}
