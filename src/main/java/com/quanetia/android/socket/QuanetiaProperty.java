/*
 * Fetches a property value over a local socket in the reserved namespace. A message whose command
 * is 1 is written to the socket, and the reply is read back as a 4-byte little-endian length
 * followed by that many payload bytes. getInstance lazily creates one shared instance, and its 10
 * KB read buffer is reused on every call. The whole socket exchange runs while holding a static
 * string lock, so only one conversation is in progress at a time. Other commands, no reply within
 * about 200 ms, a non-positive length or a short payload read all yield null.
 */
package com.quanetia.android.socket;

import android.net.LocalSocket;
import android.net.LocalSocketAddress;

import com.quanetia.android.constant.SdkException;

import java.io.IOException;

public class QuanetiaProperty {
	private final String SOCKET_NAME = "zk_prop";
	private final String TAG = "zk_property";

	private static QuanetiaProperty quanetiaProperty = null;
	/**
	 * Reused for every reply payload; a copy sized to the received length is what the caller gets
	 * back.
	 */
	private byte[] readBuffer = new byte[1024*10];
	private QuanetiaProperty() {

	}
	private final static String LOCK = "LOCK";

	public static QuanetiaProperty getInstance() {
		if (quanetiaProperty == null) {
			quanetiaProperty = new QuanetiaProperty();
		}
		return quanetiaProperty;
	}
	public byte[] getProperty(QuanetiaPropertyMessage msg) throws IOException {
		return getPropertyWithSocket(msg);
	}

	private byte[] getPropertyWithSocket(QuanetiaPropertyMessage msg) throws IOException {
		// Only command 1 is served; anything else returns null before a socket is opened.
		if (msg.getCmd() != 1) {
			return null;
		}
		SdkException.LOGD(TAG,"-------------------------0");

		synchronized(LOCK)
		{
			LocalSocket socketClient = new LocalSocket( ); 
		    LocalSocketAddress addr = new LocalSocketAddress(SOCKET_NAME, LocalSocketAddress.Namespace.RESERVED);
		    socketClient.connect(addr ); 
		    SdkException.LOGD(TAG,"-------------------------00");
	
		    if (socketClient.isConnected()) {
		    	// Caps each blocking read at 100 ms, so the length and payload reads below cannot
		    	// hang indefinitely.
		    	socketClient.setSoTimeout(100);
		    	socketClient.getOutputStream().write(msg.getQuanetiaMessage());
		    	SdkException.LOGD(TAG,"-------------------------");
		   
		    	int readRet = -1;
		    	byte[] nextLength = new byte[4];
		    	byte[] tempPropertyValue = null;
		    	// Polls every 5 ms until four bytes are buffered, giving up after 200 ms; on
		    	// timeout the socket is closed and null is returned.
		    	long checkTimeout = System.currentTimeMillis() + 200;
		    	while(socketClient.getInputStream().available() < 4) {
		   		
		    		if (checkTimeout < System.currentTimeMillis()) {
		    			socketClient.close();
		    			socketClient = null;
		    			return null;
		    		}
		    		try {
						Thread.sleep(5);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
		    		
		    	}
		    	SdkException.LOGD(TAG,"-------------------------2");
	    		readRet = socketClient.getInputStream().read(nextLength);
	    		
	    		// Assembles the length little-endian, so the bytes 0x10 0x00 0x00 0x00 give 16 and
	    		// 0x00 0x01 0x00 0x00 give 256.
	    		int bufferLength = 	nextLength[0]&0xff;
	    		bufferLength |=((nextLength[1]&0xff)<<8);
	    		bufferLength |=((nextLength[2]&0xff)<<16);
	    		bufferLength |=((nextLength[3]&0xff)<<24);
	    		
	    		if (bufferLength > 0) {
	    			// A single read may deliver fewer bytes than announced; in that case
	    			// tempPropertyValue stays null and null is returned.
	    			readRet = socketClient.getInputStream().read(readBuffer, 0, bufferLength);
	    			
	    			if (readRet == bufferLength) {
	    				tempPropertyValue = new byte[bufferLength];
	    				System.arraycopy(readBuffer, 0, tempPropertyValue, 0, bufferLength);
	    			}
	    		}
		 
	      		// Both directions are shut down before close on the success path, whether or not a
	      		// payload was copied.
	      		socketClient.shutdownOutput();
	    		socketClient.shutdownInput();
	    		socketClient.close();
	    		socketClient = null;
	    		return tempPropertyValue;
	    	} else {
	    		socketClient.close();
	    		socketClient = null;
	    		return null;
	    	}
		}
	}
}
