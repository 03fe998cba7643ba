/*
 * Turns a TransportType into a new transport object of the matching class, passing the Context to
 * its constructor. BiometricDevice calls this from its constructor and keeps the result as its
 * transport.
 */
package com.quanetia.android.biometric.core.device;

import android.content.Context;

import com.quanetia.android.biometric.core.device.bluetooth.BHTTransportDevice;
import com.quanetia.android.biometric.core.device.hhserialport.HHSerialPortTransportDevice;
import com.quanetia.android.biometric.core.device.serialport.SerialPortTransportDevice;
import com.quanetia.android.biometric.core.device.usb.USBTransportDevice;
import com.quanetia.android.biometric.core.device.usbhid.USBHIDTransportDevice;
import com.quanetia.android.biometric.core.device.usbmcu.USBMCUTransportDevice;
import com.quanetia.android.biometric.core.device.usbscsi.USBSCSITransportDevice;

public class TransportManager
{
	/**
	 * Returns null for any type not listed here. A null transportType throws NullPointerException
	 * from the switch.
	 */
	public static TransportDevice createTransportDevice(Context context, TransportType transportType)
	{
		TransportDevice transportDevice = null;
		switch (transportType)
		{
		// Each call builds a new instance, so two devices never share a transport object.
		case USB:
			transportDevice = new USBTransportDevice(context);
			break;
		case BLUETOOTH:
			transportDevice = new BHTTransportDevice(context);
			break;
		case SERIALPORT:
			transportDevice = new SerialPortTransportDevice(context);
			break;
		case USBSCSI:
			transportDevice = new USBSCSITransportDevice(context);
			break;
		case HHSERIALPORT:
			transportDevice = new HHSerialPortTransportDevice(context);
			break;
		case USBHID:
			transportDevice = new USBHIDTransportDevice(context);
			break;
		case USBMCU:
			transportDevice = new USBMCUTransportDevice(context);
			break;
		// Any other type leaves the result null; BiometricDevice's constructor then throws when it
		// forwards its parameters to it.
		default:
			break;
		}
		// Seven cases are handled; the caller receives either a new transport or null.
		return transportDevice;
	}
}
