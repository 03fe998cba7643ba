/*
 * Offers int-returning read and write over the serial streams installed by setStream, reporting
 * failures as 0 plus a log entry instead of throwing. read never waits for data: it reads only
 * what available() reports when it is entered. Identifier getters return -1, and the transport
 * type is 1, while the USB service reports 0.
 */
package com.quanetia.android.biometric.core.device.serialport;

import com.quanetia.android.biometric.core.utils.LogHelper;
import com.quanetia.android.biometric.core.utils.ToolUtils;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class ZKSerialHOSTAPIService {

	private InputStream mInputStream = null;
	private OutputStream mOutPutStream = null;
	private final int TYPE_SERIAL = 1;
	
	public ZKSerialHOSTAPIService(){
	}
	
	public void setStream(InputStream in, OutputStream out){
		mInputStream = in;
		mOutPutStream = out;
	}
	
	public int control(int requestType, int request, int value, int index,
			byte[] buffer, int length, int timeout){
		// Does nothing and returns 0 for any request.
		return 0;
	}
	
	public int read(byte[] buffer, int length, int timeout){
		int bytes = 0;
		if(null == mInputStream)
		{
			LogHelper.e("Device not opened!");
			return 0;
		}
		int available = 0;
		long time = System.currentTimeMillis();

		try
		{
			available = mInputStream.available();
		}
		catch (IOException e)
		{
			available = 0;
			e.printStackTrace();
		}

		// When nothing is available on entry, length becomes 0 and the method returns 0 at once.
		length = (available > length) ? length : available;

		// Retries with no pause until a read returns a positive count or the timeout passes.
		while(0 < length && Math.abs(System.currentTimeMillis()-time)<timeout)
		{
			try
			{
				if(0 < (bytes = mInputStream.read(buffer, 0, length)))
				{
					ToolUtils.outputHexString(buffer, 0, bytes);
					return bytes;
				}
			} catch (IOException e) {
				e.printStackTrace();
				LogHelper.e("read fail, msg=" + e.getMessage() + " !");
			}

		}
		return bytes;
	}
	
	public int write(byte[] buffer, int length, int timeout){
		if(null == mOutPutStream)
		{
			LogHelper.e("Device not opened!");
			return 0;
		}

		try
		{
			mOutPutStream.write(buffer, 0, length);
			ToolUtils.outputHexString(buffer, 0, length);
		} catch (IOException e)
		{
			e.printStackTrace();
			LogHelper.e("write fail, msg=" + e.getMessage() + " !");
			return 0;
		}
		// Reports the full requested length whenever the stream write does not throw.
		return length;
	}
	
	public int getVendorID() {
		return -1;
	}

	public int getProductID() {
		return -1;
	}

	public int getTransportType() {
		return TYPE_SERIAL;
	}

}
