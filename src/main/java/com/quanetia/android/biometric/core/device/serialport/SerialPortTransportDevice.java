/*
 * Adapts a serial device node to the transport interface. init takes the device path and baud rate
 * from the parameters map, and open(int) opens the port. open then discards any bytes already
 * waiting and passes the same input and output streams to the host API service that
 * getConnectionService returns. read and write use those streams until close or destroy closes
 * them. Calls must go init, open, read/write, then close: read and write throw deviceNotOpened
 * until open succeeds. Here control and open(Object) throw unconditionally.
 */
package com.quanetia.android.biometric.core.device.serialport;

import android.content.Context;

import com.quanetia.android.biometric.core.device.TransportDevice;
import com.quanetia.android.biometric.core.device.TransportType;
import com.quanetia.android.biometric.core.device.serialport.exception.SerialPortTransportException;
import com.quanetia.android.biometric.core.exception.BiometricTransportException;
import com.quanetia.android.biometric.core.utils.LogHelper;
import com.quanetia.android.biometric.core.utils.ToolUtils;
import com.quanetia.android.util.SerialPort;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * 串口传输设备类(SerialPortTransportDevice)
 *
 */
public class SerialPortTransportDevice extends TransportDevice {

	private InputStream mInputStream = null;
	private OutputStream mOutputStream = null;
	/**
	 * Default rate, kept when init is given a baud rate of zero or less.
	 */
	private int mBaudRate = 115200;
	private String mSerialName = null;
	private SerialPort serialPort = null;
	private int index = 0;

	private ZKSerialHOSTAPIService zkSerialHOSTAPIService = new ZKSerialHOSTAPIService();

	public SerialPortTransportDevice(Context context) {
		super(context);
	}

	@Override
	public int init() {		 
		// The baud-rate entry must be present, because the cast result is unboxed to int.
		int baudRateTemp = (Integer) parameters.get("param.key.baudrate");
		String serialName;
		// A missing or empty device path returns 0 and leaves every field unchanged; success
		// returns 1.
		if ((serialName = (String) parameters.get("param.key.serialname")) == null || "".equals(serialName)) {
			return 0;
		}
		mSerialName = serialName;
		if (baudRateTemp > 0)
			mBaudRate = baudRateTemp;
		return 1;
	}

	@Override
	public void open(Object connectionInfo) throws BiometricTransportException {
		throw SerialPortTransportException.openSerialDeviceFailed();
	}

	@Override
	public void open(int index) throws SerialPortTransportException {
		if (null == mSerialName || "".equals(mSerialName) || 0 >= mBaudRate) {
			LogHelper.e("Invalid serialport params  !");
			throw SerialPortTransportException.invalidSerialDeviceParams();
		}

		// Stored so that destroy can pass the same index to close.
		this.index = index;

		try {
			serialPort = new SerialPort(new File(mSerialName), mBaudRate);
			mOutputStream = serialPort.getOutputStream();
			mInputStream = serialPort.getInputStream();
			// The service reads and writes these same streams, so bytes read through either object
			// are consumed for both.
			zkSerialHOSTAPIService.setStream(mInputStream, mOutputStream);

			// 清空滞留数据
			try {
				int available = 0;
				byte[] buffer = null;
				long time = System.currentTimeMillis();
				// Discards leftover input, restarting the 500 ms window each time bytes arrive, so
				// the loop ends only after 500 ms with nothing new. Errors here are ignored and
				// the port stays open.
				while (Math.abs(System.currentTimeMillis() - time) < 500) {
					if (0 < (available = mInputStream.available())) {
						time = System.currentTimeMillis();
						buffer = new byte[available];
						mInputStream.read(buffer);
					}
				}
			} catch (Exception e) {
			}
		}
		catch (Exception e) {
			// Clears the fields so that read and write report deviceNotOpened after a failed open.
			serialPort = null;
			mOutputStream = null;
			mInputStream = null;
			LogHelper.e("open fail!, msg= " + e.getMessage());
			throw SerialPortTransportException.openSerialDeviceFailed(e.getMessage());
		}

		if (null == serialPort || null == mOutputStream || null == mInputStream) {
			LogHelper.e("opendevice fail!");
			throw SerialPortTransportException.openSerialDeviceFailed();
		}
	}

	@Override
	public void control(int index, byte[] buffer, int length, int timeout) throws SerialPortTransportException {
		LogHelper.e("Method not support!");
		throw SerialPortTransportException.methodNotSupport();
	}

	@Override
	public int read(int index, byte[] buffer, int length, int timeout) throws SerialPortTransportException {
		if (null == serialPort || null == mInputStream) {
			LogHelper.e("Device not opened!");
			throw SerialPortTransportException.deviceNotOpened();
		}

		int available = 0;
		int bytes = 0;
		long time = System.currentTimeMillis();

		try {
			// An exception while checking counts as nothing available, so the wait loop below
			// still runs.
			available = mInputStream.available();
		} catch (IOException e) {
			available = 0;
			e.printStackTrace();
		} catch (ArrayIndexOutOfBoundsException e) {
			available = 0;
			e.printStackTrace();
		}

		// Waits up to the timeout for data, then reads at most what available() reported. For
		// example, 3 waiting bytes with length 64 reads at most 3.
		while (0 == available && Math.abs(System.currentTimeMillis() - time) < timeout) {
			ToolUtils.sleep(10);
			try {
				available = mInputStream.available();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		// length shrinks to what is available, so a timeout that passes with no data leaves length
		// 0 and skips the read loop.
		length = (available > length) ? length : available;

		// Both loops share one deadline measured from entry, so a long wait for data leaves less
		// time to read. The first positive read is returned. If no read returns a positive count,
		// the last result is returned: 0 when nothing was read, or -1 at end of stream.
		while (0 < length && Math.abs(System.currentTimeMillis() - time) < timeout) {
			// try to sleep to get the whole data
			ToolUtils.sleep(10);
			try {
				if (0 < (bytes = mInputStream.read(buffer, 0, length))) {
					ToolUtils.outputHexString(buffer, 0, bytes);
					return bytes;
				}
			} catch (IOException e) {
				e.printStackTrace();
				LogHelper.e("read fail, msg=" + e.getMessage() + " !");
			} catch (ArrayIndexOutOfBoundsException e) {
				e.printStackTrace();
				LogHelper.e("read fail, msg=" + e.getMessage() + " !");
			}
		}

		return bytes;
	}

	@Override
	public void write(int index, byte[] buffer, int length, int timeout) throws SerialPortTransportException {
		if (null == serialPort || null == mOutputStream) {
			LogHelper.e("Device not opened!");
			throw SerialPortTransportException.deviceNotOpened();
		}

		try {
			// The write is not bounded by the timeout. An IOException becomes writeFailed carrying
			// its message.
			mOutputStream.write(buffer, 0, length);
			ToolUtils.outputHexString(buffer, 0, length);
		} catch (IOException e) {
			e.printStackTrace();
			LogHelper.e("write fail, msg=" + e.getMessage() + " !");
			throw SerialPortTransportException.writeFailed(e.getMessage());
		}
	}

	@Override
	public void close(int index) throws SerialPortTransportException {
		// Acts only while serialPort is set, so a second close does nothing. Errors from closing
		// the streams are ignored. After close, read and write throw deviceNotOpened because they
		// check serialPort.
		if (null != serialPort) {
			try {
				mInputStream.close();
				mOutputStream.close();
			} catch (IOException e) {
			}
			serialPort.close();
			serialPort = null;
		}
	}

	@Override
	public void destroy() {
		try {
			// Closes using the index from the last open. Failures are printed and not rethrown.
			close(index);
		} catch (SerialPortTransportException e) {
			e.printStackTrace();
		}
	}

	@Override
	public void reset2(int index) throws BiometricTransportException {
	}

	@Override
	public TransportType getType() {
		return TransportType.SERIALPORT;
	}

	@Override
	public void free(int index) throws SerialPortTransportException {

	}

	@Override
	public Object getConnectionService() {
		// Gives callers the service bound to this port's streams once open has run.
		return zkSerialHOSTAPIService;
	}

	@Override
	public void setCtlRetryFlag(boolean flag) {
	}

	@Override
	public String getSerialNumber(int index) {
		return "";
	}
}
