/*
 * Loads the usbReset native library when the class loads and exposes its static native entry
 * points.
 */
package com.quanetia.android.jni;

public class UsbReset {
	   static {
	        try {
	           System.loadLibrary("usbReset");
	        } catch (Throwable e) {
	            e.printStackTrace();
	        }
	    }
	   public native static String getString();
	   public native static boolean reset(int fd);

}
