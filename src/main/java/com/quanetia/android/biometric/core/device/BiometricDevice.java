package com.quanetia.android.biometric.core.device;

import android.content.Context;

import com.quanetia.android.biometric.core.exception.BiometricHandleException;

import java.util.Map;
import java.util.Random;

/**
 * The BiometricDevice class represents the base class for any quanetia
 * biometric devices, including authenticate device such as ID card or ID
 * ticket, and fingerprint device, and finger vein device, face device. So any
 * kind of biometric device could extend from this class.
 */
public class BiometricDevice implements BiometricInterface, ConfigurationInterface
{
	private static final String SDKVersion = "2.0.30\t20180802";
	protected Context context = null;
	protected TransportType transportType = null;
	protected TransportDevice transportDevice = null;
	/**
	 * Random tag that keys this device in BiometricFactory; a repeated value replaces the earlier
	 * entry there.
	 */
	protected String deviceTag = String.valueOf(new Random().nextInt());
	protected Object deviceLock = new Object();

	/**
	 * A device with no transport; subclasses that build without one set the fields themselves.
	 */
	public BiometricDevice()
	{
		super();
	}

	/**
	 * A null transportType throws from the switch in TransportManager. An unhandled type leaves
	 * transportDevice null, and then addParameters throws.
	 */
	public BiometricDevice(Context context, TransportType transportType, Map<String, Object> parameters)
	{
		super();

		this.context = context;
		this.transportType = transportType;
		this.transportDevice = TransportManager.createTransportDevice(context, transportType);

		addParameters(parameters);
		// Printed on every construction.
		System.out.println("zkandroidcore version:" + SDKVersion);
	}

	public TransportType getTransportType()
	{
		return transportType;
	}

	public String getDeviceTag()
	{
		return this.deviceTag;
	}

	@Override
	public void addParameters(Map<String, Object> parameters)
	{
		transportDevice.addParameters(parameters);
	}

	@Override
	public void addParameter(String key, Object parameter)
	{
		transportDevice.addParameter(key, parameter);
	}

	@Override
	public void removeParameter(String key)
	{
		transportDevice.removeParameter(key);
	}

	@Override
	public void clearParameters()
	{
		transportDevice.clearParameters();
	}

	/**
	 * Open, close and destroy do nothing here; subclasses supply the behaviour.
	 */
	@Override
	public void open(int timeout) throws BiometricHandleException
	{

	}

	@Override
	public void close(int timeout) throws BiometricHandleException
	{

	}

	@Override
	public void destroy()
	{
	}
}
