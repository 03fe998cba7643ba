/*
 * Keeps at most one capture runnable per sensor-and-index key in a static map. start spawns a new
 * thread only when the key is absent. cancel stops one entry and removes it, and destroy stops
 * every entry and then empties the map. Keys join transport type, the PalmSensor class name, the
 * index and the device tag, so the same index on two devices gets separate entries. The HashMap
 * has no locking of its own; PalmSensor calls start while holding its deviceLock.
 */
package com.quanetia.android.biometric.device.palmsensor;

import com.quanetia.android.biometric.core.utils.LogHelper;

import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * 
 * 采图线程池
 */
class PalmCaptureThreadPool
{
	private static Map<String, PalmCaptureThread> palmCaptureThreadMap = new HashMap<String, PalmCaptureThread>();

	public static void start(PalmSensor palmSensor, int index)
	{
		String threadKey = buildKey(palmSensor, index);
		// A second start with the same key only logs a warning, so repeated startCapture calls
		// never run two loops on one index.
		if (palmCaptureThreadMap.get(threadKey) == null)
		{
			PalmCaptureThread palmCaptureThread = new PalmCaptureThread(palmSensor, index);
			new Thread(palmCaptureThread).start();

			palmCaptureThreadMap.put(threadKey, palmCaptureThread);
		}
		else
		{
			LogHelper.w(threadKey + " is already running, you don't need to start it once more");
		}
	}
	
	private static String buildKey(PalmSensor palmSensor, int index)
	{
		// For example
		// "<transport>.com.quanetia.android.biometric.device.palmsensor.PalmSensor.2_<tag>".
		return palmSensor.getTransportType() + "." + PalmSensor.class.getCanonicalName() + "." + index + "_" + palmSensor.getDeviceTag();
	}

	public static void destroy()
	{
		Collection<PalmCaptureThread> threads = palmCaptureThreadMap.values();
		for (Iterator<PalmCaptureThread> iterator = threads.iterator(); iterator.hasNext();)
		{
			PalmCaptureThread thread = iterator.next();
			// Each cancel blocks up to two seconds while the runnable's loop finishes, so destroy
			// can take that long per entry.
			thread.cancel();
		}

		palmCaptureThreadMap.clear();
	}

	public static void cancel(PalmSensor palmSensor, int index)
	{
		String threadKey = buildKey(palmSensor, index);
		PalmCaptureThread palmCaptureThread = palmCaptureThreadMap.get(threadKey);
		if (palmCaptureThread != null)
		{
			palmCaptureThread.cancel();
			// Dropping the key lets a later start for this sensor and index build a fresh
			// runnable.
			palmCaptureThreadMap.remove(threadKey);
		}
		else
		{
			LogHelper.w(threadKey + " is already cancelled or never running");
		}
	}
}
