/*
 * Keeps at most one capture thread per key in a static map shared by every sensor. The key is
 * built from the sensor's transport type, class name, index and device tag. start creates and
 * records a thread only when none is recorded for the key. cancel stops one thread and forgets it,
 * and destroy stops every recorded thread and empties the map.
 */
package com.quanetia.android.biometric.module.fingervein;

import com.quanetia.android.biometric.core.utils.LogHelper;

import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * Thread pool for threads responsible for data capture
 */
class FingerVeinCaptureThreadPool 
{
	private static Map<String, FingerVeinCaptureThread> fingerVeinCaptureThreadMap = new HashMap<String, FingerVeinCaptureThread>();

	public static void start(FingerVeinSensor fingerSensor, int nIndex)
	{
		String threadKey = buildKey(fingerSensor, nIndex);
		if(fingerVeinCaptureThreadMap.get(threadKey) == null)
		{
			FingerVeinCaptureThread fingerPrintCaptureThread = new FingerVeinCaptureThread(fingerSensor,nIndex);
			new Thread(fingerPrintCaptureThread).start();
			fingerVeinCaptureThreadMap.put(threadKey, fingerPrintCaptureThread);
		}else
		{
			LogHelper.w(threadKey+" is already running, you don't need to start it once more");
		}
		
	}
	
	private static String buildKey(FingerVeinSensor fingerSensor, int nIndex)
	{
		// For index 2 this gives a key of the form "<transport>.<canonical class name>.2_<device
		// tag>".
		return  fingerSensor.getTransportType()+"."+FingerVeinSensor.class.getCanonicalName()+"."+nIndex+"_"+fingerSensor.getDeviceTag();
	}
	
	public static void destroy()
	{
		Collection<FingerVeinCaptureThread> threads = fingerVeinCaptureThreadMap.values();
		Iterator<FingerVeinCaptureThread> iter = threads.iterator();
		while(iter.hasNext())
		{
			FingerVeinCaptureThread thread = iter.next();
			// Each cancel can block for up to two seconds, so destroy waits on the threads one
			// after another.
			thread.cancel();
		}
		fingerVeinCaptureThreadMap.clear();
	}

	public static void cancel(FingerVeinSensor fingerSensor, int nIndex)
	{
		String threadKey = buildKey(fingerSensor, nIndex);
		FingerVeinCaptureThread fingerVeinCaptureThread = fingerVeinCaptureThreadMap.get(threadKey);
		if(fingerVeinCaptureThread != null)
		{
			fingerVeinCaptureThread.cancel();
			// Removing the entry lets a later start for the same key create a fresh thread.
			fingerVeinCaptureThreadMap.remove(threadKey);
		}else
		{
			LogHelper.w(threadKey+" is already cancelled or never running");
		}
	}
}
