/*
 * Holds a Context and a parameter map that the configuration methods merge into, remove from or
 * clear, logging each change, while every transport operation is left empty or returns a fixed
 * value. BiometricDevice forwards its parameter calls to the instance that TransportManager built
 * for it. The class is abstract and implements no getConnectionService, setCtlRetryFlag,
 * getSerialNumber or reset2, so each concrete transport must supply those and override the
 * defaults it needs.
 */
package com.quanetia.android.biometric.core.device;

import android.content.Context;

import com.quanetia.android.biometric.core.exception.BiometricTransportException;
import com.quanetia.android.biometric.core.utils.LogHelper;

import java.util.HashMap;
import java.util.Map;

/**
 * Base class for the transports used by biometric devices; keeps the
 * configuration parameters and provides no-op defaults.
 */
public abstract class TransportDevice implements ConfigurationInterface, TransportInterface
{
	/**
	 * Transports read their settings from this map in init; a repeated key overwrites the earlier
	 * value.
	 */
	protected Map<String, Object> parameters = new HashMap<String, Object>();
	/**
	 * No base method reads this; it is kept for subclasses.
	 */
	protected Context context;

	public TransportDevice(Context context)
	{
		super();

		this.context = context;
	}

	@Override
	public int init() throws BiometricTransportException
	{
		// Base default returns 0.
		return 0;
	}

	@Override
	public void open(int timeout) throws BiometricTransportException
	{
	}

	@Override
	public void open(Object connectionInfo) throws BiometricTransportException
	{
	}

	/**
	 * Base default reports 0 for both the vendor and the product ID.
	 */
	@Override
	public int getUSBVendorID()
	{
		return 0;
	}

	@Override
	public int getUSBProductID()
	{
		return 0;
	}

	@Override
	public void control(int ctlCode, byte[] input, int timeout, int offset) throws BiometricTransportException
	{
	}

	@Override
	public void controlEx(int ctlCode, int VID, int PID, int ifaceNumber, int altSetting, byte[] extra, int offset, int extraLength)
			throws BiometricTransportException
	{
	}

	@Override
	public int read(int readType, byte[] buffer, int length, int timeout) throws BiometricTransportException
	{
		// Base default reads nothing and returns 0.
		return 0;
	}

	@Override
	public void write(int writeType, byte[] buffer, int length, int timeout) throws BiometricTransportException
	{
	}

	@Override
	public void close(int timeout) throws BiometricTransportException
	{
	}

	@Override
	public void free(int timeout) throws BiometricTransportException
	{
	}

	@Override
	public void addParameters(Map<String, Object> parameters)
	{
		// A null map throws NullPointerException from putAll.
		this.parameters.putAll(parameters);
		// Logs the whole map after the merge, so entries from earlier calls appear too.
		LogHelper.i("Set parameters: " + this.parameters.toString());
	}

	@Override
	public void addParameter(String key, Object parameter)
	{
		// HashMap accepts a null key or value here.
		this.parameters.put(key, parameter);
		LogHelper.i("Transport device add a parameter: " + "[key=" + key + ", parameter=" + parameter + "]");
	}

	@Override
	public void removeParameter(String key)
	{
		// Removing an absent key changes nothing but is still logged.
		parameters.remove(key);
		LogHelper.i("Transport device remove a parameter: " + "[key=" + key + "]");
	}

	@Override
	public void clearParameters()
	{
		parameters.clear();
		LogHelper.i("Transport device has clear");
	}

	@Override
	public void destroy()
	{
	}

	@Override
	public void reset(int timeout) throws BiometricTransportException
	{
	}

	public TransportType getType()
	{
		// Subclasses that use another transport override this.
		return TransportType.USB;
	}

	/**
	 * Base default reports true.
	 */
	public boolean isConnectExcepted()
	{
		return true;
	}



	/**
	 * Base default ignores both arguments and reports true.
	 */
	public boolean SetConfigUsb( int confVal, int isOpt )
	{
		return true;
	}

	/**
	 * Base default leaves every output array as the caller passed it.
	 */
	public void getUsbConnectionConfig( int vid, int[] pid, int[] if_num, int[] ep_in, int[] ep_out, int[] ep_cmd )
	{

	}

}
