/*
 * Drives a USB-attached controller board over a SCSI transport: after opening, every exchange goes
 * through one of the two protocolTransmit overloads, which frame a request with a sequence byte,
 * write it, and reread until protocolParse accepts a reply echoing that sequence. Public methods
 * open and reset the link, drive and read numbered GPIO pins, read and set a BCD real-time clock,
 * configure and exchange data on three serial channels, send and receive Wiegand data, upgrade
 * firmware from an Intel-HEX file, and talk to an RFID card module over one of the serial
 * channels. Most public methods lock on Device.class, so calls from all instances are serialized.
 * The instance state they share is the open flag, the packet sequence number, the RFID channel and
 * the detected module type. openDevice must succeed first, because the four-argument
 * protocolTransmit throws when the link is closed, and card methods also need rfidInit, which only
 * RFIDModuleInit sets.
 */
package com.quanetia.android.device;

import android.content.Context;
import android.util.Log;

import com.quanetia.android.constant.Const;
import com.quanetia.android.constant.ConstProtocol;
import com.quanetia.android.constant.SdkException;
import com.quanetia.android.usb.SCSI;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStreamReader;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

public class Device { 
	private static final String TAG = "USB_Device";
	
	/**
	 * Android context handed to the SCSI layer on every open; when null, resetDevice and
	 * openDeviceEx throw a parameter error while openDeviceUpgrade just returns false.
	 */
	private Context appContext; 
	/**
	 * Transport used by every write and read; opened and closed only inside the lock on
	 * Device.class.
	 */
	private SCSI scsiDevice = new SCSI();
	/**
	 * Set from the result of scsiOpen or scsiOpenReset and cleared by closeDevice; the
	 * four-argument protocolTransmit refuses to send while it is false.
	 */
	private boolean deviceOpen = false;
	/**
	 * Serial channel the RFID module sits on, written by RFIDModuleInit and read by every card
	 * command; channel 1 unless RFIDModuleInit was called with another number.
	 */
	private int uartNumberTmp = 1;
	/**
	 * True only after RFIDModuleInit recognised a module, including the UNKNOWN type; every card
	 * method throws ERR_DEVICE_NOT_OPEN while it is false.
	 */
	private boolean rfidInit = false;
	/**
	 * Module type found by checkRFIDTypeMethod; checkCard uses it to choose the CPU-card fallback
	 * and checkCardEx to choose the B133 command. openDevice stores the whole result of
	 * RFIDModuleInit here, so after a failed init it holds an error code.
	 */
	private int rfidType = 0;

	/**
	 * Only keeps the context; no USB traffic happens until openDevice or openDeviceEx is called.
	 */
	public Device(Context appCon)
	{
		appContext  = appCon;
	}
	//open device
	public boolean openDevice() throws SdkException
	{
		synchronized (Device.class)
		{
			// Reset, reopen and version check; openDeviceEx throws if the version reply is empty
			// or names boot-loader firmware, so the steps below run only on normal firmware.
			openDeviceEx();
			if(deviceOpen)
			{	
				// Pins must be configured before the RFID probe, because the probe's serial
				// traffic is polled through the same board; if pin 1's setup fails the method
				// returns false and the RFID init is skipped.
				boolean res = setGPIOProDefault();
				if(!res)
				{
					return false;
				}
				// Probes channel 1 at 115200 and then 9600 baud; the result, a module type or an
				// error code, does not change what openDevice returns.
				rfidType = RFIDModuleInit(1);
				SdkException.LOGE(TAG, "openDevice=====Device open success.RFID init:" + rfidType);
			}
			return deviceOpen;
		}
	}
	
	/**
	 * Performs one open and close through the SCSI reset path so that the normal open in
	 * openDeviceEx starts from a freshly reset link; returns whether the reset open succeeded.
	 */
	private boolean resetDevice() throws SdkException
	{
		synchronized (Device.class)
		{
			// Drops any session still open so scsiOpenReset starts from a closed link.
			closeDevice();
			if(appContext == null) 
			{
				throw new SdkException(SdkException.ERR_PARAMETER_ERROR);
			}
			deviceOpen = scsiDevice.scsiOpenReset(appContext);
			if(deviceOpen)
			{
				// The reset session is closed straight away; it only exists to reset the device.
				closeDevice();
				return true;
			}
			SdkException.LOGD(TAG, "resetDevice failed.");
			
			return false;
		}
	}
	
	public boolean openDeviceEx() throws SdkException
	{
		synchronized (Device.class)
		{
			// The reset result is not checked, so a failed reset still leads to the normal open
			// below.
			resetDevice();
			try 
			{
				// Pauses 100 ms between the reset cycle and the real open.
				Thread.sleep(100);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
			// Closes whatever the reset left open before the real open below.
			closeDevice();
			if(deviceOpen) {
				return true;
			}
			if(appContext == null) 
			{
				throw new SdkException(SdkException.ERR_PARAMETER_ERROR);
			}
			deviceOpen = scsiDevice.scsiOpen(appContext);
			if(deviceOpen)
			{
				// The board must answer a version query before the session counts as open; 30
				// bytes must hold the whole reply or protocolParse rejects it.
				byte[] ver = new byte[30];
				int versionLen = getMcuVersion(ver);
				// A zero or negative length means no usable version reply, so the link is closed
				// again and the open is reported as failed by exception rather than by return
				// value.
				if(versionLen <= 0) {
					closeDevice();
					deviceOpen = false;
					SdkException.LOGD(TAG, "openDevice=====Device getMcuVersion failed.");
					throw new SdkException(SdkException.ERR_DEVICE_NOT_OPEN);
				}
				
				String version = new String(ver);
				SdkException.LOGE(TAG, "openDevice=====getMcuVersion:" + version);
				// A "BOOT" substring after the first character marks boot-loader firmware; the
				// exception leaves deviceOpen true, so firmwareUpgrade can still use this session.
				if(version.indexOf("BOOT") > 0) 
				{
					throw new SdkException(SdkException.ERR_DEVICE_FIRMWARE_ERR);
				}
				SdkException.LOGD(TAG, "openDevice=====Device open success.");
			}
			return deviceOpen;
		}

	}
	
	//close device
	public void closeDevice()
	{
		synchronized (Device.class)
		{
			// Closes only an open link, so repeated calls, and the extra calls made by resetDevice
			// and openDeviceEx, do nothing.
			if(deviceOpen)
			{
				deviceOpen = false;
				scsiDevice.scsiClose();
				SdkException.LOGE(TAG, "Device close success");
			}
		}
	}
	
	//get sdk version
	public String getSdkVersion()
	{
		return "1.2.7";
	}
	
	//get mcu information
	public int getMcuVersion(byte[] data) throws SdkException
	{
		synchronized (Device.class)
		{
			// Sends no payload; the reply is copied into data and its length returned, or the
			// negative result of protocolTransmit on failure.
			int ret = protocolTransmit(ConstProtocol.CMD_MAIN, ConstProtocol.CMD_MAIN_SUB_GET_VERSION, null, data);
			// new String(data) decodes with the platform charset and keeps the unused zero bytes
			// of the buffer.
			SdkException.LOGD(TAG, "getMcuVersion=====res:" + bytesToHexString(data) + "========string:" + new String(data));
			return ret;
		}

	}
	//set GPIO
	public boolean setGPIOPro(int port, int status, int InterruptStatus) throws SdkException
	{
		synchronized (Device.class)
		{
			// All checks happen before any transfer: ports 1 to 12 and the two flags 0 or 1; for
			// example port 13 or status 2 throws a parameter error.
			if(port > 12 || port < 1 || status > 1 || status < 0 || InterruptStatus > 1 || InterruptStatus < 0)
			{
				throw new SdkException(SdkException.ERR_PARAMETER_ERROR);
			}

			int ret = 0;
			byte[] gpioPro = new byte[3];
			// Payload is three bytes in the order port, status, interrupt flag.
			gpioPro[0] = (byte)port;
			gpioPro[1] = (byte)status;
			gpioPro[2] = (byte)InterruptStatus;
			ret = protocolTransmit(ConstProtocol.CMD_GPIO, ConstProtocol.CMD_GPIO_SUB_SET_PRO, gpioPro, null);
			// Any non-negative result counts as success, including a reply with no data.
			return (ret >= 0);	
		}
	}
	//set GPIO status
	public boolean setGPIOStatus(int port, int status) throws SdkException
	{
		synchronized (Device.class)
		{
			// Same port and level checks as setGPIOPro; the two-byte payload is port then level.
			if(port > 12 || port < 1 || status > 1 || status < 0)
			{
				throw new SdkException(SdkException.ERR_PARAMETER_ERROR);
			}
			int ret = 0;
			byte[] gpioStatus = new byte[2];
			gpioStatus[0] = (byte)port;
			gpioStatus[1] = (byte)status;
			ret = protocolTransmit(ConstProtocol.CMD_GPIO, ConstProtocol.CMD_GPIO_SUB_SET_STATUS, gpioStatus, null);
			return (ret >= 0);
		}
	}
	//get GPIO status
	public int getGPIOStatus(int port) throws SdkException
	{
		// Validated outside the lock, so a bad port throws without waiting for other callers.
		if(port > 12 || port < 1) 
		{
			throw new SdkException(SdkException.ERR_PARAMETER_ERROR);
		}
		synchronized (Device.class)
		{
			int ret = 0;
			byte[] gpioStatus = new byte[2];
			gpioStatus[0] = (byte)port;
			// The request carries the port and a zero placeholder; the reply's second byte holds
			// the level.
			gpioStatus[1] = 0;
			byte[] resGpioStatus = new byte[2];
			ret = protocolTransmit(ConstProtocol.CMD_GPIO, ConstProtocol.CMD_GPIO_SUB_GET_STATUS, gpioStatus, resGpioStatus);
			if(ret < 0) 
			{
				// Unlike the setters, a transfer failure throws instead of returning a value that
				// could be mistaken for a level.
				throw new SdkException(SdkException.ERR_COMM_ERROR);
			}
			// Returned as a signed byte, so a level above 0x7F would come back negative.
			return resGpioStatus[1];
		}
		
	}
	//set device key information
	public boolean setEncryptData(byte[] keyData) throws SdkException
	{
		synchronized (Device.class)
		{
			int ret = 0;
			// Exactly six key bytes are accepted; a null array throws NullPointerException on the
			// length check.
			if(keyData.length != 6) 
			{
				throw new SdkException(SdkException.ERR_PARAMETER_ERROR);
			}

			ret = protocolTransmit(ConstProtocol.CMD_MAIN, ConstProtocol.CMD_MAIN_SUB_COM_ENCRYPTION, keyData, null);
			SdkException.LOGD(TAG, "setEncryptData=====res:" + bytesToHexString(keyData));
			return (ret >= 0);
		}
	}
	
	public boolean watchdog() throws SdkException
	{
		synchronized (Device.class)
		{
			int ret = 0;
			byte[] resData = new byte[2];
			// No payload; the reply's first byte reports whether the watchdog is running.
			ret = protocolTransmit(ConstProtocol.CMD_MAIN, ConstProtocol.CMD_MAIN_SUB_SET_WATCHDOG, null, resData);
			if(ret >= 0)
			{
				// A successful exchange whose first byte is not 0x01, including an empty reply
				// that leaves the buffer zeroed, throws ERR_WATCHDOG_NOT_OPEN; only a failed
				// transfer returns false.
				if(ret >= 0 && resData[0] == 0x01)
				{
					return true;
				}
				else
				{
					throw new SdkException(SdkException.ERR_WATCHDOG_NOT_OPEN);
				}
	
			}
			else
			{
				return false;
			}
		}
	}
	
	//set watchdog parameter
	public boolean setWatchdogTime(int time) throws SdkException
	{
		synchronized (Device.class)
		{
			int ret = 0;
			byte[] watchdogTime = new byte[2];
			// Sent as a big-endian 16-bit value and only the low 16 bits survive: 300 becomes 0x01
			// 0x2C, while 70000 (0x11170) becomes 0x11 0x70.
			watchdogTime[0] = (byte)((time&0xff00)>>8);
			watchdogTime[1] = (byte)(time&0x00ff);
			ret = protocolTransmit(ConstProtocol.CMD_WATCHDOG, ConstProtocol.CMD_WATCHDOG_SET_TIME, watchdogTime, null);
			return (ret >= 0);
		}
	}
	
	
	/*******date*******/
	static int is_leap_year(int year)
    {        /* A leap year is one that is divisible by 4, 
                    but not by 100 unless it is also divisible by 400 */ 
             return (((year % 4 == 0) && 
                    (year % 100 != 0))||(year % 400 == 0)) ? 1 : 0; 
    }
	/**
	 * Returns the day count of a 1-based month, adding one for February in a leap year: (2, 2024)
	 * gives 28 + 1 = 29, (2, 2100) gives 28 because 2100 is divisible by 100 but not 400.
	 */
	int rtc_month_days(int month, int year)
    { 
             if(month < 0 || month > 12) 
               return -1; 
             
             return rtc_days_in_month[month - 1] + 
                      is_leap_year(year) * ((month == 2) ? 1 : 0); 
    }
	/**
	 * Indexed by month minus one; char is used only as a small unsigned integer.
	 */
	static char []rtc_days_in_month = {31, 28, 31, 30, 31, 30, 31, 31, 30, 31, 30, 31};
	
	//get system time
	public int[] getRTC() throws SdkException
	{
		// Up to three attempts, because getRTCEx returns null whenever its two reads disagree or a
		// transfer fails; null after the third failure.
		for(int count = 0; count < 3; count++) 
		{
			int []rtc = getRTCEx();
			if(rtc != null)
			{
				return rtc;
			}

		}
		return null;
	}
	
	private int[] getRTCEx() throws SdkException
	{
		synchronized (Device.class)
		{
			int ret = 0;
			// The seven clock bytes are BCD in the order second, minute, hour, weekday, day,
			// month, year since 2000, the same order setRTC sends.
			byte[] time = new byte[7];
			int []dateAndTime = new int[7];
			int []dateAndTimeVerify = new int[7];
			ret = protocolTransmit(ConstProtocol.CMD_RTC, ConstProtocol.CMD_RTC_SUB_GET_RTC, null, time);
			if(ret > 0)
			{
				SdkException.LOGD(TAG, "" + bytesToHexString(time));
				//BCD to decimal
				for(int i=6; i>=0; i--) 
				{
					// BCD to decimal: low nibble plus high nibble times ten, so 0x59 gives 9 + 5 *
					// 10 = 59.
					dateAndTimeVerify[i] = (time[i] & 0x0f) + (time[i] >> 4) * 10;
				}
				
				try 
				{
					// Takes two readings 10 ms apart and keeps the first as a reference, so a
					// value caught mid-update can be detected below.
					Thread.sleep(10);
				} catch (InterruptedException e1) {
					e1.printStackTrace();
				}
				
				time = new byte[7];
				ret = protocolTransmit(ConstProtocol.CMD_RTC, ConstProtocol.CMD_RTC_SUB_GET_RTC, null, time);
				if(ret > 0)
				{
					SdkException.LOGD(TAG, "" + bytesToHexString(time));
					for(int i=6; i>=0; i--) 
					{
						dateAndTime[i] = (time[i] & 0x0f) + (time[i] >> 4) * 10;
					}
				}
				else {
					return null;
				}
				// Range check on the second reading: year offset 0 to 36 (2000 to 2036, the years
				// setRTC accepts), month 1 to 12, day within that month, hour, minute and second
				// in range; the weekday at index 3 is not checked.
				if(dateAndTime[6] < 0 || dateAndTime[6] >= 37
						|| dateAndTime[5] < 1 ||  dateAndTime[5] > 12
						|| dateAndTime[4] < 1 || dateAndTime[4] > rtc_month_days(dateAndTime[5], dateAndTime[6] + 2000)
						|| dateAndTime[2] < 0 || dateAndTime[2] > 23
						|| dateAndTime[1] < 0 || dateAndTime[1] > 59
						|| dateAndTime[0] < 0 || dateAndTime[0] > 59
						)
				{
					//invalid date, reset the clock
					boolean res = setRTC(2000, 1, 1, 12, 0, 0);
					SdkException.LOGD(TAG, "setRTC----------invalid Date----------" + "res=" + res);
					// After a successful reset the clock is read once more and returned without
					// the comparison below; if the reset is refused, the out-of-range values
					// already read are returned.
					if(res)
					{
						try 
						{
							Thread.sleep(10);
						} catch (InterruptedException e1) {
							e1.printStackTrace();
						}
						ret = protocolTransmit(ConstProtocol.CMD_RTC, ConstProtocol.CMD_RTC_SUB_GET_RTC, null, time);
						if(ret > 0)
						{
							SdkException.LOGD(TAG, "" + bytesToHexString(time));
							for(int i=6; i>=0; i--) 
							{
								dateAndTime[i] = (time[i] & 0x0f) + (time[i] >> 4) * 10;
							}
							return dateAndTime;
						}						
						return null;
					}
					return dateAndTime;
				}
				
				// All fields except weekday and seconds must match the first reading, and only a
				// seconds difference above 5 rejects it; for example 10 then 14 passes, while
				// 12:59:59 then 13:00:00 fails on the minute and getRTC tries again.
				if(dateAndTime[6] != dateAndTimeVerify[6] 
						|| dateAndTime[5] != dateAndTimeVerify[5]
						|| dateAndTime[4] != dateAndTimeVerify[4]
						|| dateAndTime[2] != dateAndTimeVerify[2]
						|| dateAndTime[1] != dateAndTimeVerify[1]
						|| (dateAndTime[0] - dateAndTimeVerify[0] > 5)
						)
				{
					
					return null;
				}
				
				return dateAndTime;
			}
			else
			{
				return null;
			}
		}
	}
	//set system time
	public boolean setRTC(int year, int month, int day, int hour, int minute, int second) throws SdkException
	{
		synchronized (Device.class)
		{
			int ret = 0;
			
			// Coarse range check only; day 0 to 32 passes here, and impossible dates such as
			// 2023-02-30 or day 0 are caught by the strict parse below.
			if(year > 2036 || year < 2000 || month > 12 || month < 1 || day > 32 || day < 0 || hour > 23 || hour < 0 || minute > 59 || minute < 0 || second > 59 || second < 0)
			{
				throw new SdkException(SdkException.ERR_PARAMETER_ERROR);
			}

			StringBuilder sb = new StringBuilder();			
			// Builds the text without zero padding, such as "2023-2-5 9:0:0"; parsing digits
			// ignores the pattern's letter count, so this matches yyyy-MM-dd HH:mm:ss.
			sb.append(year).append("-").append(month).append("-").append(day).append(" ").append(hour).append(":").append(minute).append(":").append(second);
			SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.CHINA);
			
			boolean is24 = true;
	    	Calendar cal = Calendar.getInstance();
	    	try
	        {
	            // Non-lenient parsing makes impossible dates throw ParseException instead of
	            // rolling over into the next month.
	            format.setLenient(false);
		        Date date = format.parse(sb.toString());
		        
		        cal.setTime(date);
		        // DAY_OF_WEEK runs 1 for Sunday to 7 for Saturday, so subtracting one sends 0 for
		        // Sunday to 6 for Saturday.
		        int weekDay = cal.get(Calendar.DAY_OF_WEEK)-1;
		        //decimal to BCD
		        int intY = year-2000;
		        // Decimal to BCD: tens in the high nibble, units in the low, so 2036 gives 36 and
		        // then 0x36.
		        intY = ((intY/10)<<4)|(intY%10);
		        int intM = month;
		        intM = ((intM/10)<<4)|(intM%10);
		        int intD = day;
		        intD = ((intD/10)<<4)|(intD%10);
		        int intH = hour;
		        intH = ((intH/10)<<4)|(intH%10);
		        // is24 is fixed to true, so the hour byte always carries bit 7: 15 becomes 0x15 |
		        // 0x80 = 0x95.
		        intH = is24 ? (intH|0x80) : intH&0x7f;
		        int intMin = minute;
		        intMin = ((intMin/10)<<4)|(intMin%10);
		        int intS = second;
		        intS = ((intS/10)<<4)|(intS%10);
		        
		        SdkException.LOGD(TAG, 
		        		"setRTC=====" + 
		        		"intY: " + intY + 
		        		"  intM: " + intM + 
		        		"  intD: " + intD + 
		        		"  intH: " + intH + 
		        		"  intMin: " + intMin + 
		        		"  intS: " + intS + 
		        		"" + weekDay
		        		);
	        	// Byte order matches what getRTCEx decodes: second, minute, hour, weekday, day,
	        	// month, year.
	        	byte[] rtc = {(byte)intS, (byte)intMin, (byte)intH, (byte)weekDay, (byte)intD, (byte)intM, (byte)intY};
				ret = protocolTransmit(ConstProtocol.CMD_RTC, ConstProtocol.CMD_RTC_SUB_SET_RTC, rtc, null);
				SdkException.LOGD(TAG, "setRTC=====res:" + bytesToHexString(rtc));
				return (ret >= 0);
	        }
	        catch(ParseException ex)
	        {
	        	// Reached only for dates the strict parse rejects; the caller gets false and
	        	// nothing is sent.
	        	Log.e(TAG, 
		        		"setRTC----------invalid Date----------");
	            ex.printStackTrace();
	            return false;
	        }
			
		}

	}
	
	//setLock1
	public boolean setLock1(int status) throws SdkException
	{
		synchronized (Device.class)
		{
			// Lock 1 is GPIO 9; setGPIOStatus validates the 0 or 1 status, and setGPIOProDefault
			// configures this pin at open.
			return setGPIOStatus(9,status);
		}
	}
	//setLock2
	public boolean setLock2(int status) throws SdkException
	{
		synchronized (Device.class)
		{
			// Lock 2 is GPIO 10, configured with status 1 at open like the other driven pins.
			return setGPIOStatus(10,status);
		}
	}
	//setAlarm
	public boolean setAlarm(int status) throws SdkException
	{
		synchronized (Device.class)
		{
			// Alarm output is GPIO 1, the pin whose setup result decides whether openDevice
			// continues.
			return setGPIOStatus(1,status);
		}
	}
	//setFPPower
	public boolean setFPPower(int status) throws SdkException
	{
		synchronized (Device.class)
		{
			return setGPIOStatus(8,status);
		}
	}
	//setUSBPower
	public boolean setUSBPower(int status) throws SdkException
	{
		synchronized (Device.class)
		{
			return setGPIOStatus(7,status);
		}
	}
	//setLED
	public boolean setLED(int status) throws SdkException
	{
		synchronized (Device.class)
		{
			return setGPIOStatus(11,status);
		}
	}
	//setInfraredLED
	public boolean setInfraredLED(int status) throws SdkException
	{
		synchronized (Device.class)
		{
			return setGPIOStatus(3,status);
		}
	}
	//getBUT1
	public int getBUT1() throws SdkException
	{
		synchronized (Device.class)
		{
			// Button 1 is GPIO 6, one of the pins setGPIOProDefault configures with status 0, as
			// it does every pin read through getGPIOStatus.
			return getGPIOStatus(6);
		}
	}
	//getBUT2
	public int getBUT2() throws SdkException
	{
		synchronized (Device.class)
		{
			return getGPIOStatus(5);
		}
	}
	//getAlarmKey
	public int getAlarmKey() throws SdkException
	{
		synchronized (Device.class)
		{
			return getGPIOStatus(2);
		}
	}
	//getSensor1
	public int getSensor1() throws SdkException
	{
		synchronized (Device.class)
		{
			return getGPIOStatus(4);
		}
	}
	//getSensor2
	public int getSensor2() throws SdkException
	{
		synchronized (Device.class)
		{
			return getGPIOStatus(12);
		}
	}
	//setADAcquisitionCycle
	public boolean setADAcquisitionCycle(int millisecond) throws SdkException
	{
		synchronized (Device.class)
		{
			int ret = 0;
			byte[] acquisitionCycle = new byte[2];
			// Same big-endian 16-bit encoding as setWatchdogTime: 1000 becomes 0x03 0xE8, and
			// values above 65535 lose their upper bits.
			acquisitionCycle[0] = (byte)((millisecond&0xff00)>>8);
			acquisitionCycle[1] = (byte)(millisecond&0x00ff);
			ret = protocolTransmit(ConstProtocol.CMD_ADC, ConstProtocol.CMD_ADC_SUB_SET_CYCLE, acquisitionCycle, null);
			return (ret >= 0);	
		}
	}
	
	//getADValue
	public int getADValue() throws SdkException
	{
		synchronized (Device.class)
		{
			int value = 0;
			int ret = 0;
			byte[] acquisitionCycle = new byte[2];
			ret = protocolTransmit(ConstProtocol.CMD_ADC, ConstProtocol.CMD_ADC_SUB_GET_AD, null, acquisitionCycle);
			if(ret >= 0)
			{
				// Reassembles a big-endian unsigned 16-bit value, masking each byte so 0x01 0x2C
				// gives 300 and not a sign-extended result; a failed transfer returns 0, the same
				// as a reading of 0.
				value |= ((acquisitionCycle[0] & 0xff) << 8);
				value |= (acquisitionCycle[1] & 0xff);
			}
			return value;
		}
	}
	
	//setRS232OnePro
	public boolean setRS232OnePro(int baudrate, int databits, int stopbits, int parity) throws SdkException
	{
		synchronized (Device.class)
		{
			return setUARTPro(baudrate, databits, stopbits, parity, 1);
		}
	}
	//sentRS232OneData
	public boolean sentRS232OneData(byte[] dataBuf) throws SdkException
	{
		synchronized (Device.class)
		{
			return sentRS232Data(dataBuf, 1);
		}
	}
	//readRS232OneData
	public byte[] readRS232OneData() throws SdkException
	{
		synchronized (Device.class)
		{
			// Status byte 2 flags pending data on channel 1; up to ten polls about 10 ms apart,
			// then null.
			if(!checkInputStatus(2, 10))
			{
				return null;
			}
			
			int ret = 0;
			int index = 0;
			byte[] dataTmp = new byte[0x1000];
			byte[] resData = null;
			byte[] dataTmp1 = new byte[501];
			// Each reply packet is a marker byte plus data; a marker other than 0xff means more
			// packets follow and contributes 500 bytes, the 0xff packet contributes ret minus 1.
			// For 700 bytes: first packet adds 500, the final 201-byte packet adds 200, giving
			// 700.
			while(true){

				ret = protocolTransmit(ConstProtocol.CMD_UART, ConstProtocol.CMD_UART_GET_DATA, null, dataTmp1);
				if(ret > 0){
					SdkException.LOGD(TAG, "" + dataTmp1[0]);
					//0xff marks the last packet
					if(dataTmp1[0] == (byte) 0xff)
					{
						System.arraycopy(dataTmp1, 1, dataTmp, index, 500);
						index = index + ret -1;
						resData = new byte[index];
						System.arraycopy(dataTmp, 0, resData, 0, index);
						SdkException.LOGD(TAG, "" + bytesToHexString(resData));
						break;
					}
					else
					{
						SdkException.LOGD(TAG, "" + dataTmp1[0]);
						System.arraycopy(dataTmp1, 1, dataTmp, index, 500);
						index = index + 500;
					}
				}
				else if(ret <= 0){
					// A failed or empty read drops any packets already collected and returns null.
					return null;
				}			
			}
			SdkException.LOGD(TAG, "");		

			return resData;
		}
		
	}
	//setRS232TwoPro
	public boolean setRS232TwoPro(int baudrate, int databits, int stopbits, int parity) throws SdkException
	{
		synchronized (Device.class)
		{
			return setUARTPro(baudrate, databits, stopbits, parity, 2);
		}
	}
	//sentRS232TwoData
	public boolean sentRS232TwoData(byte[] dataBuf) throws SdkException
	{
		synchronized (Device.class)
		{
			return sentRS232Data(dataBuf, 2);
		}
	}
	//readRS232TwoData
	public byte[] readRS232TwoData() throws SdkException
	{
		synchronized (Device.class)
		{
			// Channel 2 is flagged by status byte 4 and read with CMD_UART2; otherwise the packet
			// loop matches readRS232OneData.
			if(!checkInputStatus(4, 10))
			{
				return null;
			}
			SdkException.LOGD(TAG, "");		
			int ret = 0;
			int index = 0;
			byte[] dataTmp = new byte[0x1000];
			byte[] resData = null;
			byte[] dataTmp1 = new byte[501];
			while(true){
				ret = protocolTransmit(ConstProtocol.CMD_UART2, ConstProtocol.CMD_UART_GET_DATA, null, dataTmp1);
				if(ret > 0){
					SdkException.LOGD(TAG, "" + dataTmp1[0]);
					if(dataTmp1[0] == (byte) 0xff)
					{
						System.arraycopy(dataTmp1, 1, dataTmp, index, 500);
						index = index + ret -1;
						resData = new byte[index];
						System.arraycopy(dataTmp, 0, resData, 0, index);
						SdkException.LOGD(TAG, "" + bytesToHexString(resData));
						break;
					}
					else
					{
						SdkException.LOGD(TAG, "" + dataTmp1[0]);
						System.arraycopy(dataTmp1, 1, dataTmp, index, 500);
						index = index + 500;
					}
				}
				else if(ret <= 0){
					return null;
				}			
			}
			SdkException.LOGD(TAG, "");		
			return resData;
		}
		
	}
	//setRS232ThreePro
	public boolean setRS232ThreePro(int baudrate, int databits, int stopbits, int parity) throws SdkException
	{
		synchronized (Device.class)
		{
			return setUARTPro(baudrate, databits, stopbits, parity, 3);
		}
	}
	//sentRS232ThreeData
	public boolean sentRS232ThreeData(byte[] dataBuf) throws SdkException
	{
		synchronized (Device.class)
		{
			return sentRS232Data(dataBuf, 3);
		}
	}
	//readRS232ThreeData
	public byte[] readRS232ThreeData() throws SdkException
	{
		synchronized (Device.class)
		{
			// Channel 3 is flagged by status byte 3 and read with the RS485 commands; otherwise
			// the packet loop matches readRS232OneData.
			if(!checkInputStatus(3, 10))
			{
				return null;
			}
			int ret = 0;
			int index = 0;
			byte[] dataTmp = new byte[0x1000];
			byte[] resData = null;
			byte[] dataTmp1 = new byte[501];
			while(true){
				ret = protocolTransmit(ConstProtocol.CMD_RS485, ConstProtocol.CMD_RS485_GET_DATA, null, dataTmp1);
				if(ret > 0){
					SdkException.LOGD(TAG, "" + dataTmp1[0]);
					if(dataTmp1[0] == (byte) 0xff)
					{
						System.arraycopy(dataTmp1, 1, dataTmp, index, 500);
						index = index + ret -1;
						resData = new byte[index];
						System.arraycopy(dataTmp, 0, resData, 0, index);
						SdkException.LOGD(TAG, "" + bytesToHexString(resData));
						break;
					}
					else
					{
						SdkException.LOGD(TAG, "" + dataTmp1[0]);
						System.arraycopy(dataTmp1, 1, dataTmp, index, 500);
						index = index + 500;
					}
				}
				else if(ret <= 0){
					return null;
				}			
			}
			SdkException.LOGD(TAG, "");		
			return resData;
		}
		
	}
	/**
	 * Turns each pair of hex digits into one byte, so "1A2B" gives {0x1A, 0x2B}; an odd trailing
	 * digit is dropped and a non-hex character throws NumberFormatException.
	 */
	private static byte[] hexStr2Bytes(String src){        
	    //处理值初始化
	    int m=0,n=0;
	    int iLen=src.length()/2; //计算长度
	    byte[] ret = new byte[iLen]; //分配存储空间

	    for (int i = 0; i < iLen; i++){
	    	m=i*2+1;
	    	n=m+1;
	        ret[i] = (byte)(Integer.parseInt("" + src.substring(i * 2, m) + src.substring(m, n), 16) & 0xFF);
	    }
	    return ret;
	}
	/*****************************firmware upgrade**************************************/
	private boolean openDeviceUpgrade() throws SdkException
	{
		
		// An already open session is reused without any check, so a board left open in boot-loader
		// mode by openDeviceEx can be upgraded; unlike openDeviceEx there is no reset cycle and no
		// check for "BOOT".
		if(this.deviceOpen) 
		{
			return true;
		}
		
		if(appContext == null)
		{
			return false;
		}

		deviceOpen = scsiDevice.scsiOpen(appContext);
		if(deviceOpen)
		{
			byte[] ver = new byte[30];
			// The link only counts as usable if the board answers the version query; an empty
			// reply throws.
			int versionLen = getMcuVersion(ver);
			if(versionLen > 0) 
			{
				String version = new String(ver);
				SdkException.LOGD(TAG, "openDeviceUpgrade=====Version:" + version);
				return true;
			}
			else 
			{
				throw new SdkException(SdkException.ERR_DEVICE_NOT_OPEN);
			}
		}
		else 
		{
			return deviceOpen;
		}
	}
	
	//upgrade update file
	public boolean firmwareUpgrade(String filePath) throws IOException, SdkException
	{
		synchronized (Device.class)
		{
			if(!openDeviceUpgrade())
			{
				return false;
			}
			File file = new File(filePath);
			// A missing path or a directory is reported as FileNotFoundException before the file
			// is parsed.
			if(!file.exists() || file.isDirectory())
			{
				throw new FileNotFoundException();
			}
			
			byte[] fileBuf = hexFileAnalyse(filePath);
			
			int fileLength = fileBuf.length;
			byte[] filePro = new byte[4];
			// Header is the image length as big-endian 16 bits, then the 8-bit byte sum from
			// calc_checksum widened with sign extension, so a sum of 0x85 is sent as 0xFF 0x85 and
			// a sum of 0x12 as 0x00 0x12.
			filePro[0] = (byte)((fileLength&0xff00)>>8);
			filePro[1] = (byte)(fileLength&0x00ff);
			
			int fileCrc = calc_checksum(fileBuf, fileBuf.length);
			filePro[2] = (byte)((fileCrc&0xff00)>>8);
			filePro[3] = (byte)(fileCrc&0x00ff);
			
			
			int dataLen = 500;
			// The image goes out in 500-byte packets: 1234 bytes gives dataQ 2 and dataR 234, so
			// two full packets and then a third carrying 234 bytes.
			int dataQ = fileBuf.length / dataLen;
			int dataR = fileBuf.length % dataLen;		
			
			byte[] dataSent = new byte[dataLen];
			
			SdkException.LOGD(TAG, "firmwareUpgrade=====" + "fileLength:" + fileLength + "  fileBuf.length=" + fileBuf.length + "  dataQ:" + dataQ + "  dataR:" + dataR + "" + bytesToHexString(filePro));
			
			//sent file property[Maximum Support 64 K]
			if(sentFirmwarePro(filePro)) 
			{
				for(int i=0; i<dataQ; i++) 
				{
					System.arraycopy(fileBuf, i*(dataLen), dataSent, 0, dataLen);
					SdkException.LOGD(TAG, "firmwareUpgrade=====" + "dataQ:" + dataQ + "" + i);
					
					//each packet is tried twice
					if(sentFirmwareData(dataSent)) 
					{
						// A fresh zeroed buffer after each packet means the short final packet is
						// still sent as 500 bytes, zero-padded after its data.
						dataSent = new byte[dataLen];
					}
					else if(sentFirmwareData(dataSent))
					{
						dataSent = new byte[dataLen];
					}
					else 
					{
						return false;
					}
					
				}
				
				if(dataR > 0) 
				{
					// The remainder packet is sent only after all full packets succeeded; like
					// them, it gets a second try before the upgrade is abandoned.
					System.arraycopy(fileBuf, dataQ*(dataLen), dataSent, 0, dataR);				
					SdkException.LOGD(TAG, "firmwareUpgrade=====");
					
					if(sentFirmwareData(dataSent)) 
					{
						dataSent = new byte[dataLen];
					}
					else if(sentFirmwareData(dataSent))
					{
						dataSent = new byte[dataLen];
					}
					else 
					{
						return false;
					}
				}
			}
			else 
			{
				return false;
			}
			
			// Success depends on the board's final verdict, not only on every packet having been
			// accepted.
			if(getFirmwareResult())
			{
				return true;
			}
			
			return false;
		}
		
	}
	
	private byte[] hexFileAnalyse(String filePath) throws IOException, SdkException
	{
		
		// The image is collected in a 64 KiB buffer, matching the 16-bit length field sent by
		// firmwareUpgrade.
		byte[] hexData = new byte[0x10000];
		
		int index = 0;
		FileInputStream fis  = new FileInputStream(filePath); 
		InputStreamReader inReader = new InputStreamReader(fis,"UTF-8"); 
		BufferedReader bufReader = new BufferedReader(inReader); 

		 String line = null;
		 
		 // The first line is only checked here; reset lets the loop below parse it as well.
		 bufReader.mark(4096);
	     if((line = bufReader.readLine()) != null)
		 {
	    	 if(!line.startsWith(":")) 
	    	 {
	    		 bufReader.close();
	    		 inReader.close();
	    		 fis.close();
	    		 // Streams are closed before throwing so a rejected file leaves nothing open.
	    		 throw new SdkException(SdkException.ERR_UPGRADE_FILE_FORMAT);
	    	 }	 
    	 }
	     bufReader.reset();
	     
		 while((line = bufReader.readLine()) != null) 
		 {
			// Each record after the colon decodes to count, two address bytes, record type, data,
			// then a checksum byte; for ":0300300002337A1E" the count is 3, the type 0, and 02 33
			// 7A is appended.
			line = line.substring(1, line.length());
			byte[] dataTmp = hexStr2Bytes(line);
			//record type 0: data record
			if(dataTmp[3] == 0) 
			{
				// Data records are appended in file order; their addresses and checksum bytes are
				// not used, and other record types are skipped.
				System.arraycopy(dataTmp, 4, hexData, index, dataTmp[0]);
				index = index +((int)dataTmp[0]);
			}

		 }

		 byte[] hexDataTmp = new byte[index];
		 System.arraycopy(hexData, 0, hexDataTmp, 0, index);
		 bufReader.close();
		 inReader.close();
		 fis.close();
		return hexDataTmp;
	}
	//upgrade sent property
	private boolean sentFirmwarePro(byte[] data) throws SdkException
	{
		// Sends the four-byte length and checksum header that must precede the data packets.
		int ret = protocolTransmit(ConstProtocol.CMD_UPGRADE, ConstProtocol.CMD_UPGRADE_SENT_PRO, data, null);
		return (ret >= 0);
	}	
	//upgrade sent data
	private boolean sentFirmwareData(byte[] data) throws SdkException
	{
		// Uses the overload that waits 10 ms before each of up to ten reads; that overload does
		// not check deviceOpen, which openDeviceUpgrade has already ensured.
		return protocolTransmit(ConstProtocol.CMD_UPGRADE, ConstProtocol.CMD_UPGRADE_SENT_DATA, data, null, 10);
	}		
	//upgrade update result
	private boolean getFirmwareResult() throws SdkException
	{
		boolean ret = false;
		byte[] data = new byte[2];
		// Waits 100 ms before each of up to ten reads, since the board answers only after
		// finishing the upgrade; a first reply byte of 0 means success.
		ret = protocolTransmit(ConstProtocol.CMD_UPGRADE, ConstProtocol.CMD_UPGRADE_GET_RES, null, data, 100);
		if(ret) 
		{
			if(data[0] == 0)
			{
				return true;
			}
			else 
			{
				return false;
			}
		}
		else 
		{
			return ret;
		}
	}
	
	
	/*******************************Wiegand Bus*********************************/
	//set Wiegand property
	public boolean setWiegandOutProperty(int bitsCount, int pulseWidth, int pulseInterval) throws SdkException
	{
		// Checked outside the lock: bit count 0 to 255, pulse width 20 to 200, pulse interval 200
		// to 20000.
		if(bitsCount < 0 || bitsCount > 255 || pulseWidth < 20 || pulseWidth > 200 || pulseInterval < 200 || pulseInterval > 20000) 
		{
			throw new SdkException(SdkException.ERR_PARAMETER_ERROR);
		}
		synchronized (Device.class)
		{
			int ret = 0;
			byte[] wgPro = new byte[4];
			// Payload order is bit count, interval as big-endian 16 bits, then width; an interval
			// of 1000 becomes 0x03 0xE8.
			wgPro[0] = (byte)bitsCount;
			wgPro[1] = (byte)((pulseInterval&0xff00)>>8);
			wgPro[2] = (byte)(pulseInterval&0x00ff);
			wgPro[3] = (byte)pulseWidth;
			ret = protocolTransmit(ConstProtocol.CMD_WIEGAND_OUT, ConstProtocol.CMD_WIEGAND_OUT_SET_PRO, wgPro, null);
			return (ret >= 0);

		}
		
	}
	//send Wiegand data
	public boolean sentWiegandData(byte[] data) throws SdkException
	{
		if(data == null) 
		{
			throw new SdkException(SdkException.ERR_PARAMETER_ERROR);
		}
		synchronized (Device.class)
		{
			// At most 32 data bytes per call; longer arrays throw before anything is sent.
			if(data.length > 32)
			{
				throw new SdkException(SdkException.ERR_PARAMETER_ERROR);
			}
			int ret = protocolTransmit(ConstProtocol.CMD_WIEGAND_OUT, ConstProtocol.CMD_WIEGAND_OUT_SENT_DATA, data, null);
			return (ret >= 0);
		}
		
	}
	//read Wiegand data
	public int readWiegandInData(byte[] dataBuf) throws SdkException
	{
		if(dataBuf == null) 
		{
			throw new SdkException(SdkException.ERR_PARAMETER_ERROR);
		}
		synchronized (Device.class)
		{
			// Status byte 1 flags pending Wiegand input; after ten unsuccessful polls the method
			// returns 0, the same value as an empty reply.
			if(!checkInputStatus(1, 10))
			{
				SdkException.LOGD(TAG, "readWiegandInData=====" + "checkInputStatus  failed ");
				return 0;
			}
			// Returns the reply length copied into dataBuf, or the negative result of
			// protocolTransmit.
			return protocolTransmit(ConstProtocol.CMD_WIEGAND_IN, ConstProtocol.CMD_WIEGAND_IN_GET_DATA, null, dataBuf);
		}
	}
	//poll the input status until the given input has data or the retries run out
	private boolean checkInputStatus(int type, int timeOut) throws SdkException 
	{
		// Each poll sends CMD_MAIN_SUB_CHECK and reads a five-byte status reply in which byte type
		// is 0x01 when that input has data: 1 Wiegand, 2 serial channel 1, 3 channel 3, 4 channel
		// 2.
		int time = 0;
		int ret = 0;
		while(true)
		{
			byte[] dataTmp1 = new byte[5];
			SdkException.LOGD(TAG, "checkInputStatus start.");	
			ret = protocolTransmit(ConstProtocol.CMD_MAIN, ConstProtocol.CMD_MAIN_SUB_CHECK, null, dataTmp1);
			if(ret > 0)
			{
				if(dataTmp1[type] == (byte) 0x01)
				{
					return true;
				}
				else
				{
					// A negative answer, an empty reply and a transfer error each count as one
					// unsuccessful poll.
					time = time + 1;
				}
			}
			else if(ret == 0){
				SdkException.LOGD(TAG, "checkInputStatus=====" + "2   ");		
				time = time + 1;				
			}
			else if(ret < 0)
			{
				SdkException.LOGD(TAG, "Usb communication exception: " + ret);
				time = time + 1;
			}
			SdkException.LOGD(TAG, "checkInputStatus=====" + "3   ");	
			try 
			{
				// With timeOut 10 there are at most ten queries with nine 10 ms pauses between
				// them, about 90 ms of sleep plus transfer time; an interrupted sleep is printed
				// and polling continues.
				if(time < timeOut)
				{
					Thread.sleep(10);
				}
				else
				{
					SdkException.LOGD(TAG, "checkInputStatus=====" + "checkInputStatus time out  failed   ");
					return false;
				}
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}			
	}
	
	/*****************************CARD*****************************************/
	
	/**
	 * Map a card module error code to an SDK error code
	 */
	private static int error(int ret)
	{
		// Translates module error codes into SDK codes; -3 and -2 are matched directly, the rest
		// through Const, and anything unlisted becomes ERR_RFID_MF_UNKNOWN_ERROR.
		switch( ret )
		{
			case -3:
				return SdkException.ERR_RFID_MF_NO_WRITE_READ_PERMISSION;
			case -2:
				return SdkException.ERR_RFID_MF_BLOCK_INDEX_ERROR;
			case Const.RFID_SET_FAILED:
				return SdkException.ERR_RFID_MF_SET_FAILED;
			case Const.RFID_TIME_OUT:
				return SdkException.ERR_RFID_MF_TIME_OUT;
			case Const.RFID_NO_CARD:
				return SdkException.ERR_RFID_MF_NO_CARD;
			case Const.RFID_RECEIVE_ERROR:
				return SdkException.ERR_RFID_MF_RECEIVE_ERROR;
			case Const.RFID_AUTH_FAILED:
				return SdkException.ERR_RFID_MF_AUTH_FAILED;
			case Const.RFID_UNKNOWN_ERROR:
				return SdkException.ERR_RFID_MF_CMD_UNKNOWN_ERROR;
			case Const.RFID_CARD_OP_FAILED:
				return SdkException.ERR_RFID_MF_CARD_OP_FAILED;
			case Const.RFID_PASS_FAILED:
				return SdkException.ERR_RFID_MF_PASS_FAILED;
			case Const.RFID_BAD_COMMAND:
				return SdkException.ERR_RFID_MF_BAD_COMMAND;
			case Const.RFID_COMM_ERR:
				return SdkException.ERR_RFID_MF_COMM_ERR;
			default:
				return SdkException.ERR_RFID_MF_UNKNOWN_ERROR;
		}
	}
	
	/**
	 * Initialize UART module
	 * @param uartNumber: uart port Number
	 * @return error code
	 * @throws SdkException 
	 * 
	 * */
	public int RFIDModuleInit(int uartNumber) throws SdkException
	{
		synchronized (Device.class)
		{
			// Stored before probing because checkRFIDTypeMethod sends and reads on this channel.
			uartNumberTmp = uartNumber;
			// First probe at 115200 baud, 8 data bits, 1 stop bit, parity code 0; the 200 ms pause
			// lets the port change settle before the query.
			boolean res = setUARTPro(115200, 8, 1, 0, uartNumber);
			SdkException.LOGD(TAG, "");	
			if(res)
			{
				try {
					Thread.sleep(200);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
				int resInt = checkRFIDTypeMethod();
				// Four model types are accepted at this speed, plus UNKNOWN for a module that
				// answered with an ID the code does not recognise.
				if(resInt == Const.RFID_TYPE_M330 || resInt == Const.RFID_TYPE_M260 || resInt == Const.RFID_TYPE_B133 || resInt == Const.RFID_TYPE_B107)
				{
					rfidType = resInt;
					rfidInit = true;
					return resInt;
				}
				else if(resInt == Const.RFID_TYPE_UNKNOWN)
				{
					rfidType = resInt;
					rfidInit = true;
					return resInt;
				}
				
				//retry at 9600 baud
				res = setUARTPro(9600, 8, 1, 0, uartNumber);
				if(res)
				{
					SdkException.LOGD(TAG, "" + res);	
					try {
						Thread.sleep(300);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
					resInt = checkRFIDTypeMethod();
					if(resInt == Const.RFID_TYPE_M210 || resInt == Const.RFID_TYPE_UNKNOWN)
					{
						rfidType = resInt;
						rfidInit = true;
						return rfidType;
					}

				}
				rfidInit = false;
				return SdkException.ERR_DEVICE_OPEN_FAIL;
			}
			else
			{
				rfidInit = false;
				// Returned when the first port setup fails, before any probe; an error status from
				// the module instead throws out of checkRFIDTypeMethod.
				return SdkException.ERR_DEVICE_NOT_FOUND;
			}

		}

	}
	 
	/** 
	 * Query the card number from the RF module
	 * @param   retData: returned card number
	 * @return data length or error code
	 * */
	public int checkCard(byte[] retData) throws SdkException
	{
		synchronized (Device.class)
		{
			if(!rfidInit)
			{
				throw new SdkException(SdkException.ERR_DEVICE_NOT_OPEN);
			}
			
			if(retData.length < 4)
			{
				throw new SdkException(SdkException.ERR_PARAMETER_ERROR);
			}
			// Module frames are 0xFF 0xAA, a zero byte, a length byte counting the bytes after it
			// up to the check byte, then an XOR check byte and 0xBB; here length 3 covers 25 26
			// 00, and the check byte 00 ^ 03 ^ 25 ^ 26 ^ 00 = 00.
			byte[] cmd_queryCardNum = new byte[]{
					(byte)0xff, (byte)0xAA, 
					(byte)0x00, (byte)0x03, (byte)0x25, (byte)0x26, 
					(byte)0x00, (byte)0x00, (byte)0xBB
				};
			boolean ret = sentRS232Data(cmd_queryCardNum, uartNumberTmp);

			if(!ret)
			{
				SdkException.LOGE(TAG, "checkCard=====sentUARTData failed.");
				return error(Const.RFID_COMM_ERR);
			}
			
			// Waits on status byte 2; a timeout returns 0, meaning no card data rather than an
			// error code.
			if(!checkInputStatus(2, 20))
			{
				SdkException.LOGE(TAG, "checkCard=====checkInputStatus  failed ");
				return 0;
			}
			
			byte[] retDateTmp = new byte[50];
			int res = readUARTData(retDateTmp, uartNumberTmp);
			SdkException.LOGD(TAG, "checkCard=====retDateTmp:" + bytesToHexString(retDateTmp, 14));
			if(res >= 0 && retDateTmp[0] == (byte)0xff && retDateTmp[1] == (byte)0xaa)
			{
				// Trailer position is length byte plus five: a length of 5 puts 0xBB at index 10,
				// the check byte at 9 and the XOR over indexes 2 to 8.
				int allDataLength = retDateTmp[3] + 5;
				if(retDateTmp[allDataLength] == (byte)0xbb)
				{
					byte bbc = retDateTmp[allDataLength-1];
					byte bbcTmp = BBC(retDateTmp, 2, allDataLength-3);
					SdkException.LOGD(TAG, "checkCard=====retDateTmp------:" + "bbc=" + String.format("%x%x", bbc, bbcTmp));
					if(bbcTmp == bbc)
					{
						// Byte 4 is the module's status, 0 for success; the data after it, length
						// minus one bytes from index 5, is truncated to fit retData.
						if(retDateTmp[4] == 0)
						{
							int dataLength = retDateTmp[3] - 1;
							if(dataLength > 0)
							{
								if(dataLength > retData.length)
								{
									dataLength = retData.length;
								}
								System.arraycopy(retDateTmp, 5, retData, 0, dataLength);
							}
							SdkException.LOGD(TAG, "checkCard=====retDate:" + bytesToHexString(retData, dataLength) + "dataLength:" + dataLength);
							return dataLength;
						}
						else
						{
							// An M330 module that fails the plain query is asked again with the
							// CPU-card command; other modules report the error code from byte 5.
							if(rfidType == Const.RFID_TYPE_M330)
							{
								return checkCardCPU(retData);
							}
							else
							{
								return error(retDateTmp[5] & 0xff);
							}
						}
		
					}
				}
			}
			else
			{
				return error(Const.RFID_COMM_ERR);							
			}
		}

		// Reached when the trailer or the check byte does not match.
		return error(Const.RFID_COMM_ERR);
		
	}
	
	/** 
	 * Send request data to the CPU card
	 * @return data length or error code
	 * */
	public int checkCardCPU(byte[] retData) throws SdkException
	{
		synchronized (Device.class)
		{
			if(!rfidInit)
			{
				throw new SdkException(SdkException.ERR_DEVICE_NOT_OPEN);
			}
			
			if(retData.length < 4)
			{
				throw new SdkException(SdkException.ERR_PARAMETER_ERROR);
			}
			// Same framing as checkCard with a different command; failures are reported directly,
			// with no further fallback.
			byte[] cmd_queryCardNum = new byte[]{
					(byte)0xff, (byte)0xAA, 
					(byte)0x00, (byte)0x03, (byte)0x26, (byte)0x26, 
					(byte)0x00, (byte)0x03, (byte)0xBB
				};
			
			boolean ret = sentRS232Data(cmd_queryCardNum, uartNumberTmp);

			if(!ret)
			{
				SdkException.LOGE(TAG, "checkCard=====sentUARTData failed.");
				return error(Const.RFID_COMM_ERR);
			}
			
			if(!checkInputStatus(2, 20))
			{
				SdkException.LOGE(TAG, "checkCard=====checkInputStatus  failed ");
				return 0;
			}
			
			byte[] retDateTmp = new byte[50];
			int res = readUARTData(retDateTmp, uartNumberTmp);
			SdkException.LOGD(TAG, "checkCard=====retDateTmp:" + bytesToHexString(retDateTmp, 14));
			if(res >= 0 && retDateTmp[0] == (byte)0xff && retDateTmp[1] == (byte)0xaa)
			{
				int allDataLength = retDateTmp[3] + 5;
				if(retDateTmp[allDataLength] == (byte)0xbb)
				{
					byte bbc = retDateTmp[allDataLength-1];
					byte bbcTmp = BBC(retDateTmp, 2, allDataLength-3);
					SdkException.LOGD(TAG, "checkCard=====retDateTmp------:" + "bbc=" + String.format("%x%x", bbc, bbcTmp));
					if(bbcTmp == bbc)
					{
						if(retDateTmp[4] == 0)
						{
							int dataLength = retDateTmp[3] - 1;
							if(dataLength > 0)
							{
								if(dataLength > retData.length)
								{
									dataLength = retData.length;
								}
								System.arraycopy(retDateTmp, 5, retData, 0, dataLength);
							}
							SdkException.LOGD(TAG, "checkCard=====retDate:" + bytesToHexString(retData, dataLength) + "dataLength:" + dataLength);
							return dataLength;
						}
						else
						{
							return error(retDateTmp[5] & 0xff);
							
						}
		
					}
				}
			}
			else
			{
				return error(Const.RFID_COMM_ERR);							
			}
		}

		return error(Const.RFID_COMM_ERR);
		
	}
	
	/** 
	 * Query the card number, the first returned byte holds the card type
	 * @param   retData: returned card data
	 * @return data length or error code
	 * */
	public int checkCardEx(byte[] retData) throws SdkException
	{
		synchronized (Device.class)
		{
			if(!rfidInit)
			{
				throw new SdkException(SdkException.ERR_DEVICE_NOT_OPEN);
			}
			if(retData.length < 5)
			{
				throw new SdkException(SdkException.ERR_PARAMETER_ERROR);
			}
			// Non-B133 modules use checkCard and then overwrite the first returned byte with the
			// module type, so the caller sees the type in place of the first ID byte.
			if(rfidType != Const.RFID_TYPE_B133)
			{
				int len = checkCard(retData);
				if(len > 0)
				{
					retData[0] = (byte)rfidType;
				}
				return len;
			}
			else
			{
				// B133 modules get their own query command; on success the reply data is copied as
				// is.
				byte[] cmd_queryCardNum = new byte[]{
						(byte)0xff, (byte)0xAA, 
						(byte)0x00, (byte)0x03, (byte)0x30, (byte)0x26, 
						(byte)0x00, (byte)0x15, (byte)0xBB
					};
				boolean ret = sentRS232Data(cmd_queryCardNum, uartNumberTmp);

				if(!ret)
				{
					SdkException.LOGE(TAG, "checkCard=====sentUARTData failed.");
					return error(Const.RFID_COMM_ERR);
				}
				if(!checkInputStatus(2, 20))
				{
					SdkException.LOGE(TAG, "checkCard=====checkInputStatus  failed ");
					return 0;
				}			
				byte[] retDateTmp = new byte[50];
				int res = readUARTData(retDateTmp, uartNumberTmp);
				SdkException.LOGD(TAG, "checkCard=====retDateTmp:" + bytesToHexString(retDateTmp, 14));
				if(res >= 0 && retDateTmp[0] == (byte)0xff && retDateTmp[1] == (byte)0xaa)
				{
					int allDataLength = retDateTmp[3] + 5;
					if(retDateTmp[allDataLength] == (byte)0xbb)
					{
						byte bbc = retDateTmp[allDataLength-1];
						byte bbcTmp = BBC(retDateTmp, 2, allDataLength-3);
						SdkException.LOGD(TAG, "checkCard=====retDateTmp------:" + "bbc=" + String.format("%x%x", bbc, bbcTmp));
						if(bbcTmp == bbc)
						{
							if(retDateTmp[4] == 0)
							{
								int dataLength = retDateTmp[3] - 1;
								if(dataLength > 0)
								{
									if(dataLength > retData.length)
									{
										dataLength = retData.length;
									}
									System.arraycopy(retDateTmp, 5, retData, 0, dataLength);
								}
								SdkException.LOGD(TAG, "checkCard=====retDate:" + bytesToHexString(retData, dataLength) + "dataLength:" + dataLength);
								return dataLength;
							}
							else
							{
								// An authentication failure on B133 falls back to the plain
								// checkCard query and marks the first returned byte with 4.
								if(error(retDateTmp[5] & 0xff) == SdkException.ERR_RFID_MF_AUTH_FAILED)
								{
									int len = checkCard(retData);
									if(len > 0)
									{
										retData[0] = (byte)4;
									}
									return len;
								}
								return error(retDateTmp[5] & 0xff);								
							}
			
						}
					}
				}
				else
				{
					return error(Const.RFID_COMM_ERR);							
				}
			
			}
					
		}

		// Reached when the trailer or the check byte of the B133 reply does not match.
		return error(Const.RFID_COMM_ERR);
		
	}
	
	/** 
	 * Read block
	 * @param   blockIndex: block index
	 * @param   data: returned block data
	 * @param   key: key of the sector
	 * @return  data length or error code
	 * */
	public int readBlock(int blockIndex, byte[] data, byte[] key) throws SdkException 
	{  
		// Key length is logged before the checks, so a null key throws NullPointerException here.
		SdkException.LOGD(TAG, "readBlock=====key.length:" + key.length);
		if(!rfidInit)
		{
			throw new SdkException(SdkException.ERR_DEVICE_NOT_OPEN);
		}

		// Blocks 0 to 63 are allowed except those with index % 4 == 3 (3, 7 and so on up to 63),
		// which are the blocks setSectorKeyA writes keys into.
		if(blockIndex < 0  || blockIndex > 63  || key.length != 6 || blockIndex%4 == 3)
		{
			throw new SdkException(SdkException.ERR_PARAMETER_ERROR);
		}
		
		synchronized (Device.class)
		{	
			// Sixteen-byte frame: header, length 0x0A covering the command, two bytes, the block
			// index and the six key bytes, then the check slot and 0xBB.
			byte[] cmd_readBlockMF = new byte[]{
					(byte)0xff, (byte)0xAA, 
					(byte)0x00, (byte)0x0A, (byte)0x20, (byte)0x00, 
					(byte)0x01, (byte)blockIndex, 
					key[0], key[1], key[2], key[3], key[4], key[5],
					(byte)0x00, (byte)0xBB
				};
			// The check byte goes into the slot before 0xBB; cardPacketBCCEx XORs indexes 2 to 13
			// here because the length byte is 10.
			cmd_readBlockMF[cmd_readBlockMF.length - 2] = cardPacketBCCEx(cmd_readBlockMF);
			boolean ret = sentRS232Data(cmd_readBlockMF, uartNumberTmp);

			if(!ret) 
			{
				return error(Const.RFID_COMM_ERR);
			}	
			if(!checkInputStatus(2, 10))
			{
				SdkException.LOGD(TAG, "readBlock=====checkInputStatus  failed ");
				return 0;
			}
			byte[] retDateTmp = new byte[50];
			int res = readUARTData(retDateTmp, uartNumberTmp);
			
			if(res >= 0 && retDateTmp[0] == (byte)0xff && retDateTmp[1] == (byte)0xaa)
			{
				int allDataLength = retDateTmp[3] + 5;
				if(retDateTmp[allDataLength] == (byte)0xbb)
				{
					byte bbc = retDateTmp[allDataLength-1];
					byte bbcTmp = BBC(retDateTmp, 2, allDataLength-3);
					SdkException.LOGD(TAG, "readBlock=====retDateTmp------:" + "bbc=" + String.format("%x%x", bbc, bbcTmp));
					if(bbcTmp == bbc)
					{
						if(retDateTmp[4] == 0)
						{
							// Block data starts four bytes after the status byte: a length byte of
							// 21 (0x15) gives 21 - 1 - 4 = 16 bytes copied from index 9.
							int dataLength = retDateTmp[3] - 1 - 4;
							if(dataLength > 0)
							{
								if(dataLength > data.length)
								{
									dataLength = data.length;
								}
								System.arraycopy(retDateTmp, 9, data, 0, dataLength);
							}
							SdkException.LOGD(TAG, "readBlock=====retDate:" + bytesToHexString(data) + "dataLength:" + dataLength);
							return dataLength;
						}
						else
						{
							return error(retDateTmp[5] & 0xff);
						}
		
					}
				}
			}
			else
			{
				return error(Const.RFID_COMM_ERR);							
			}
		}

		return error(Const.RFID_COMM_ERR);
	}
	
	/** 
	 * Write block
	 * @param   blockIndex: block index
	 * @return  data length or error code
	 * */
	public int writeBlock(int blockIndex, byte[] data, byte[] key) throws SdkException 
	{  
		if(!rfidInit)
		{
			throw new SdkException(SdkException.ERR_DEVICE_NOT_OPEN);
		}
		// Only the key-block rule is checked here; index 0, key length and data length are checked
		// by writeAnyBlockMF, and there is no upper index bound.
		if(blockIndex % 4 == 3)
		{
			throw new SdkException(SdkException.ERR_PARAMETER_ERROR);
		}
		
		synchronized (Device.class)
		{					
			return writeAnyBlockMF(blockIndex, key, data, null);
		}
	}
	
	/** 
	 * Set sector key A
	 * @return  data length or error code
	 * */
	public int setSectorKeyA(int sectorIndex, byte[] oldKey, byte[] newKey) throws SdkException 
	{
		if(!rfidInit)
		{
			throw new SdkException(SdkException.ERR_DEVICE_NOT_OPEN);
		}
		// Sectors 0 to 16 are accepted; the key block is sector * 4 + 3, so sector 2 writes block
		// 11.
		if(sectorIndex < 0  || sectorIndex > 16  || oldKey.length != 6 || newKey.length != 6)
		{
			throw new SdkException(SdkException.ERR_PARAMETER_ERROR);
		}
		synchronized (Device.class)
		{
			int keyBlockIndex = sectorIndex * 4 + 3;
			// The 16-byte block is the new key, four fixed bytes, then six 0xFF bytes.
			byte [] realNewKey = new byte[16];
			System.arraycopy(newKey, 0, realNewKey, 0, 6);
			realNewKey[6] = (byte)0xFF;
			realNewKey[7] = (byte)0x07;
			realNewKey[8] = (byte)0x80;
			realNewKey[9] = (byte)0x69;
			Arrays.fill(realNewKey, 10, 16, (byte)0xFF);
			return writeAnyBlockMF(keyBlockIndex, oldKey, realNewKey, null);
		}
	}
	
	/** 
	 * Write any block of an MF card
	 * @return  data length or error code
	 * */
	private int writeAnyBlockMF(int blockIndex, byte[] key, byte[] writeData, byte[] retData) throws SdkException 
	{
			
		// Block 0 is rejected, the key must be six bytes and the data at most 16; shorter data is
		// zero-padded to 16 bytes below.
		if(blockIndex <= 0 || key.length != 6 || writeData.length > 16)
		{
			throw new SdkException(SdkException.ERR_PARAMETER_ERROR);
		}
		
		// The frame is built without its leading 0xFF, so the length sits at index 2 and
		// cardPacketBCC is used instead of cardPacketBCCEx; prefixing 0xFF afterwards gives a
		// 32-byte frame.
		int cmdLength = 31;
		
		byte[] cmd_writeBlockMF = new byte[cmdLength];
		byte[] cmd_writeBlockMFTmp = new byte[cmdLength + 1];
		cmd_writeBlockMFTmp[0] = (byte)0xff;
		byte[] writeBytes = new byte[16];
		System.arraycopy(writeData, 0, writeBytes, 0, writeData.length);

		cmd_writeBlockMF[0] = (byte)0xaa;
		cmd_writeBlockMF[1] = (byte)0;
		// Length byte 26 covers the command, two bytes, block index, six key bytes and sixteen
		// data bytes.
		cmd_writeBlockMF[2] = (byte)(cmdLength - 5);
		cmd_writeBlockMF[3] = (byte)(0x21); 
	    cmd_writeBlockMF[4] = (byte)0;
	    cmd_writeBlockMF[5] = (byte)1;
	    cmd_writeBlockMF[6] = (byte)(blockIndex);
	    System.arraycopy(key, 0, cmd_writeBlockMF, 7, 6);
	    System.arraycopy(writeBytes, 0, cmd_writeBlockMF, 13, 16);
	    // The check slot is still zero while the XOR runs over it, so the result is the XOR of
	    // indexes 1 to 28.
	    cmd_writeBlockMF[cmdLength - 2] = cardPacketBCC(cmd_writeBlockMF);
	    cmd_writeBlockMF[cmdLength - 1] = (byte)0xbb;
	    
	    System.arraycopy(cmd_writeBlockMF, 0, cmd_writeBlockMFTmp, 1, cmd_writeBlockMF.length);
		boolean ret = sentRS232Data(cmd_writeBlockMFTmp, uartNumberTmp);

		if(!ret)
		{
			return error(Const.RFID_COMM_ERR);
		}		
		if(!checkInputStatus(2, 10))
		{
			SdkException.LOGD(TAG, "writeAnyBlockMF=====checkInputStatus  failed ");
			return 0;
		}
		
		byte[] retDateTmp = new byte[50];
		int res = readUARTData(retDateTmp, uartNumberTmp);
		if(res >= 0 && retDateTmp[0] == (byte)0xff && retDateTmp[1] == (byte)0xaa)
		{
			int allDataLength = retDateTmp[3] + 5;
			if(retDateTmp[allDataLength] == (byte)0xbb)
			{
				byte bbc = retDateTmp[allDataLength-1];
				byte bbcTmp = BBC(retDateTmp, 2, allDataLength-3);
				SdkException.LOGD(TAG, "writeAnyBlockMF=====retDateTmp------:" + "bbc=" + String.format("%x%x", bbc, bbcTmp));
				if(bbcTmp == bbc)
				{
					if(retDateTmp[4] == 0)
					{
						int dataLength = retDateTmp[3] - 1;
						// Both callers pass null, so nothing is copied and the return is just the
						// reply length minus the status byte.
						if(dataLength > 0 && retData != null)
						{
							if(dataLength > retData.length)
							{
								dataLength = retData.length;
							}
							System.arraycopy(retDateTmp, 5, retData, 0, dataLength);
						}
						SdkException.LOGD(TAG, "writeAnyBlockMF=====retDate:" + bytesToHexString(retData, dataLength) + "dataLength:" + dataLength);
						return dataLength;
					}
					else
					{
						return error(retDateTmp[5] & 0xff);
					}
	
				}
			}
		}
		else
		{
			return error(Const.RFID_COMM_ERR);							
		}
		return error(Const.RFID_COMM_ERR);
	}
	
	/**
	 * XOR check for frames that begin with 0xFF: starts from index 2 and runs up to length byte
	 * plus 3, the byte just before the check slot; for the readBlock frame with length 10 that is
	 * indexes 2 to 13.
	 */
	private byte cardPacketBCCEx(byte []packetData ){
	    int length = (packetData[3]& 0xff) + 3;
	    int calcByte = packetData[2]& 0xff;
	    for (int i = 3; i <= length; i++){
	    	Log.d(TAG, "cardPacketBCC: " + (packetData[i] & 0xff) +" - "+ calcByte);
	        calcByte ^= (packetData[i] & 0xff);
	    }
	    Log.d(TAG, "cardPacketBCC: length:" + length + "" + (packetData[packetData.length - 2] & 0xff) +" calc: "+calcByte + "");
	    
	    return (byte)calcByte;
	}
	
	/**
	 * Same XOR for frames without the leading 0xFF, so every index is one lower: starts at 1,
	 * length byte at 2.
	 */
	private byte cardPacketBCC(byte []packetData ){
	    int length = (packetData[2]& 0xff) + 3;
	    int calcByte = packetData[1]& 0xff;
	    for (int i = 2; i <= length; i++){
	        calcByte ^= (packetData[i] & 0xff);
	    }
	    return (byte)calcByte;
	}
	
	/*******************************UART*********************************/
	//send data to the uart, split into packets of 500 bytes
	private boolean sentRS232Data(byte[] dataBuf, int uartNumber) throws SdkException
	{
		int ret = 0;
		int dataLen = 500;
		// Payloads up to 500 bytes go out as one packet marked 0xff; longer ones are split, for
		// example 1200 bytes as packets marked 0 and 1 with 500 bytes each, then 0xff with 200
		// bytes.
		if(dataBuf.length > dataLen)
		{
			byte[] dataBufTmp = new byte[dataLen + 1];
			int i = 0;
			int j = 0;
			int w = dataBuf.length / dataLen;
			int h = dataBuf.length % dataLen;
			for(i = 0; i < w; i++)
			{
				//the last packet is marked with 0xff, the others carry the packet index
				if(h == 0 && w - i == 1)
				{
					dataBufTmp[0] = (byte)0xff;
				}
				else
				{
					dataBufTmp[0] = (byte)j;
				}
				SdkException.LOGD(TAG, "sentRS485Data=====dataLen=   " + dataLen);
				System.arraycopy(dataBuf, i * 500, dataBufTmp, 1, dataLen);
				if(uartNumber == 1)
				{
					ret = protocolTransmit(ConstProtocol.CMD_UART, ConstProtocol.CMD_UART_SENT_DATA, dataBufTmp, null);
				}
				else if(uartNumber == 2)
				{
					ret = protocolTransmit(ConstProtocol.CMD_UART2, ConstProtocol.CMD_UART_SENT_DATA, dataBufTmp, null);
				}
				else if(uartNumber == 3)
				{
					ret = protocolTransmit(ConstProtocol.CMD_RS485, ConstProtocol.CMD_RS485_SENT_DATA, dataBufTmp, null);
				}
				if(ret < 0)
				{
					return false;
				}
				j++;
			}
			// The tail packet's result becomes the method's return value.
			if(h > 0)
			{
				dataBufTmp = new byte[h + 1];
				dataBufTmp[0] = (byte)0xff;
				System.arraycopy(dataBuf, i * 500, dataBufTmp, 1, h);
				if(uartNumber == 1)
				{
					ret = protocolTransmit(ConstProtocol.CMD_UART, ConstProtocol.CMD_UART_SENT_DATA, dataBufTmp, null);
				}
				else if(uartNumber == 2)
				{
					ret = protocolTransmit(ConstProtocol.CMD_UART2, ConstProtocol.CMD_UART_SENT_DATA, dataBufTmp, null);
				}
				else if(uartNumber == 3)
				{
					ret = protocolTransmit(ConstProtocol.CMD_RS485, ConstProtocol.CMD_RS485_SENT_DATA, dataBufTmp, null);
				}
			}
		}
		else
		{
			byte[] dataBufTmp = new byte[dataBuf.length + 1];
			SdkException.LOGD("", "sentRS485Data=====dataLen=   " + dataBuf.length);
			dataBufTmp[0] = (byte)0xff;
			System.arraycopy(dataBuf, 0, dataBufTmp, 1, dataBuf.length);
			if(uartNumber == 1)
			{
				ret = protocolTransmit(ConstProtocol.CMD_UART, ConstProtocol.CMD_UART_SENT_DATA, dataBufTmp, null);
			}
			else if(uartNumber == 2)
			{
				ret = protocolTransmit(ConstProtocol.CMD_UART2, ConstProtocol.CMD_UART_SENT_DATA, dataBufTmp, null);
			}
			else if(uartNumber == 3)
			{
				ret = protocolTransmit(ConstProtocol.CMD_RS485, ConstProtocol.CMD_RS485_SENT_DATA, dataBufTmp, null);
			}
		}
		return (ret >= 0);
	}
	
	//set uart property
	private boolean setUARTPro(int baudrate, int databits, int stopbits, int parity, int uartNumber) throws SdkException
	{
		int ret = 0;
		byte[] rsPro = new byte[4];
		// Each setting is translated into the board's code, with unsupported values falling back
		// to 115200 baud, 8 data bits, parity code 0 and 1 stop bit; 9600 8N1 gives {3, 1, 0, 0}.
		switch(baudrate)
		{
			case 1200:
				rsPro[0] = 0;
				break;
			case 2400:
				rsPro[0] = 1;
				break;
			case 4800:
				rsPro[0] = 2;
				break;
			case 9600:
				rsPro[0] = 3;
				break;
			case 19200:
				rsPro[0] = 4;
				break;
			case 38400:
				rsPro[0] = 5;
				break;
			case 57600:
				rsPro[0] = 6;
				break;
			case 115200:
				rsPro[0] = 7;
				break;
			case 230400:
				rsPro[0] = 8;
				break;
			case 460800:
				rsPro[0] = 9;
				break;
			case 1000000:
				rsPro[0] = 10;
				break;
			default:
				rsPro[0] = 7;
				break;
		}
		switch(databits)
		{
			case 7:
				rsPro[1] = 0;
				break;
			case 8:
				rsPro[1] = 1;
				break;
			case 9:
				rsPro[1] = 2;
				break;
			default:
				rsPro[1] = 1;
				break;
		}
		switch(parity)
		{
			case 0:
				rsPro[2] = 0;
				break;
			case 1:
				rsPro[2] = 1;
				break;
			case 2:
				rsPro[2] = 2;
				break;
			default:
				rsPro[2] = 0;
				break;
		}
		switch(stopbits)
		{
			case 1:
				rsPro[3] = 0;
				break;
			case 2:
				rsPro[3] = 1;
				break;
			default:
				rsPro[3] = 0;
				break;
		}
		// Payload order is baud, data bits, parity, stop bits, which differs from the parameter
		// order.
		if(uartNumber == 1)
		{
			ret = protocolTransmit(ConstProtocol.CMD_UART, ConstProtocol.CMD_UART_SET_PRO, rsPro, null);
		}
		else if(uartNumber == 2)
		{
			ret = protocolTransmit(ConstProtocol.CMD_UART2, ConstProtocol.CMD_UART_SET_PRO, rsPro, null);
		}
		else if(uartNumber == 3)
		{
			ret = protocolTransmit(ConstProtocol.CMD_RS485, ConstProtocol.CMD_RS485_SET_PRO, rsPro, null);
		}
		return (ret >= 0);
	}
	
	//read uart data
	private int readUARTData(byte[] dataBuf, int uartNumber) throws SdkException
	{
		int ret = 0;
		if(uartNumber == 1)
		{
			ret = protocolTransmit(ConstProtocol.CMD_UART, ConstProtocol.CMD_UART_GET_DATA, null, dataBuf);
		}
		else if(uartNumber == 2)
		{
			ret = protocolTransmit(ConstProtocol.CMD_UART2, ConstProtocol.CMD_UART_GET_DATA, null, dataBuf);
		}
		else if(uartNumber == 3)
		{
			ret = protocolTransmit(ConstProtocol.CMD_RS485, ConstProtocol.CMD_RS485_GET_DATA, null, dataBuf);
		}
		// For replies framed by the card module, the length byte plus five must fall between 5 and
		// one less than the buffer length, so callers can index the trailer; with a 50-byte buffer
		// a length byte above 44 or at 0x80 and up is rejected.
		if(ret >= 0 && dataBuf.length > 3 && dataBuf[0] == (byte)0xff && dataBuf[1] == (byte)0xaa)
		{
			int allDataLength = dataBuf[3] + 5;
			if(allDataLength < 5 || allDataLength >= dataBuf.length)
			{
				return SdkException.ERR_COMM_ERROR;
			}
		}
		return ret;
	}
	
	/*******************************protocol*********************************/
	//sequence number of the packets
	private byte number = 0;
	
	//packet: 0xAA, command, sub command, sequence number, data length(2 bytes), data, checksum
	private int protocolTransmit(byte cmd, byte cmdSub, byte[] dataIn, byte[] dataOut) throws SdkException
	{
		SdkException.LOGD(TAG, "protocolTransmit=====  start.");
		// The open check is here rather than in each caller, so every public command fails the
		// same way on a closed link.
		if(!deviceOpen)
		{
			throw new SdkException(SdkException.ERR_DEVICE_NOT_OPEN);
		}
		byte[] dataBuf = new byte[512];
		byte[] dataBufRe = new byte[525];
		// Frame layout: head, command, sub-command, sequence number, data length as big-endian 16
		// bits, data, then an 8-bit sum of all preceding bytes; with no data the length stays 0
		// and the sum lands at index 6.
		dataBuf[0] = ConstProtocol.CMD_HEAD;
		dataBuf[1] = cmd;
		dataBuf[2] = cmdSub;
		dataBuf[3] = number;
		if(dataIn != null)
		{
			dataBuf[4] = (byte)((dataIn.length&0xff00)>>8);
			dataBuf[5] = (byte)(dataIn.length&0x00ff);
			System.arraycopy(dataIn, 0, dataBuf, 6, dataIn.length);
			dataBuf[dataIn.length + 6] = calc_checksum(dataBuf, dataIn.length + 6);
		}
		else
		{
			dataBuf[6] = calc_checksum(dataBuf, 6);
		}
		// The whole 512-byte buffer is written, so data can be at most 505 bytes; the 501-byte
		// serial packets fit.
		if(scsiDevice.scsiWrite(dataBuf, 2000))
		{
			int count = 0;
			// Up to ten reads, each with a 5 s timeout and a 10 ms pause between; replies with
			// another sequence number are discarded and read again.
			while(count++ < 10)
			{
				if(scsiDevice.scsiRead(dataBufRe, 5000))
				{
					int res = protocolParse(number, dataBufRe, dataOut);
					if(res >= 0)
					{
						// The sequence number advances only after a matching reply, so a failed
						// command's number is reused by the next one; as a byte it wraps from 127
						// to -128 on both sides.
						number++;
						SdkException.LOGD(TAG, "protocolTransmit=====scsi cmd success.");
						return res;
					}
					SdkException.LOGD(TAG, "protocolTransmit========================reRead" + count);
				}
				try 
				{
					Thread.sleep(10);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
				SdkException.LOGD(TAG, "scsiDevice.scsiRead========================scsiRead error  count=" + count);
			}
			return SdkException.ERR_COMM_ERROR;
		}
		SdkException.LOGE(TAG, "protocolTransmit=====scsi write failed.");
		// A failed write returns -1, while no matching reply after ten reads returns
		// ERR_COMM_ERROR.
		return -1;
	}
	
	//same packet, waits waitTime ms before each read
	private boolean protocolTransmit(byte cmd, byte cmdSub, byte[] dataIn, byte[] dataOut, int waitTime) throws SdkException
	{
		// Same frame as the four-argument overload, but it does not check deviceOpen, uses a 5 s
		// write timeout, sleeps waitTime before every read including the first, and reports only
		// success or failure.
		SdkException.LOGD(TAG, "protocolTransmit=====  start. waitTime:" + waitTime);
		byte[] dataBuf = new byte[512];
		byte[] dataBufRe = new byte[525];
		dataBuf[0] = ConstProtocol.CMD_HEAD;
		dataBuf[1] = cmd;
		dataBuf[2] = cmdSub;
		dataBuf[3] = number;
		if(dataIn != null)
		{
			dataBuf[4] = (byte)((dataIn.length&0xff00)>>8);
			dataBuf[5] = (byte)(dataIn.length&0x00ff);
			System.arraycopy(dataIn, 0, dataBuf, 6, dataIn.length);
			dataBuf[dataIn.length + 6] = calc_checksum(dataBuf, dataIn.length + 6);
		}
		else
		{
			dataBuf[6] = calc_checksum(dataBuf, 6);
		}
		if(scsiDevice.scsiWrite(dataBuf, 5000))
		{
			int count = 0;
			while(count++ < 10)
			{
				try 
				{
					Thread.sleep(waitTime);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
				if(scsiDevice.scsiRead(dataBufRe, 5000))
				{
					int res = protocolParse(number, dataBufRe, dataOut);
					if(res >= 0)
					{
						number++;
						SdkException.LOGD(TAG, "protocolTransmit=====scsi cmd success.");
						return true;
					}
					SdkException.LOGD(TAG, "protocolTransmit=====scsi cmd failed.");
				}
			}
			return false;
		}
		SdkException.LOGE(TAG, "protocolTransmit=====scsi write failed.");
		return false;
	}
	
	/**
	 * Byte addition wraps at 8 bits: 0xF0 + 0x20 gives 0x10.
	 */
	private byte calc_checksum(byte[] buf, int length)
	{
		byte sum = 0;
		for(int i = 0; i < length; i++)
		{
			sum += buf[i];
		}
		return sum;
	}
	
	//check the reply and copy its data, returns the data length
	private int protocolParse(byte sequence, byte[] dataIn, byte[] dataOut)
	{
		// A reply is accepted only if it starts with the header byte and echoes the request's
		// sequence number; its checksum byte is not examined.
		if(dataIn[0] == ConstProtocol.CMD_HEAD)
		{
			SdkException.LOGD(TAG, "===============protocolParse:  dataIn[3]=" + dataIn[3] + "   sequence:" + sequence);
			if(dataIn[3] == sequence)
			{
				int dataLen = 0;
				// Big-endian length from bytes 4 and 5; masking keeps byte 5 from sign-extending,
				// so 0x01 0xF5 gives 501.
				dataLen |= (dataIn[4] << 8) & 0xff00;
				dataLen |= dataIn[5] & 0xff;
				// With a null or zero-length request for data only the length is returned; a
				// dataOut smaller than the data yields ERR_PARAMETER_ERROR.
				if(dataLen > 0 && dataOut != null)
				{
					if(dataOut.length < dataLen)
					{
						return SdkException.ERR_PARAMETER_ERROR;
					}
					System.arraycopy(dataIn, 6, dataOut, 0, dataLen);
					SdkException.LOGD(TAG, "protocolParse=====dataLen:" + dataLen + "  data:" + bytesToHexString(dataOut, dataLen));
				}
				return dataLen;
			}
		}
		return SdkException.ERR_COMM_ERROR;
	}
	
	/**
	 * Two lowercase hex digits and a space per byte, so {0x0A, 0xFF} gives "0a ff "; null or empty
	 * input gives null.
	 */
	private static String bytesToHexString(byte[] src){   
	    StringBuilder stringBuilder = new StringBuilder("");   
	    if (src == null || src.length <= 0) {   
	        return null;   
	    }   
	    for (int i = 0; i < src.length; i++) {   
	        int v = src[i] & 0xFF;   
	        String hv = Integer.toHexString(v);   
	        if (hv.length() < 2) {   
	            stringBuilder.append(0);   
	        }   
	        stringBuilder.append(hv + " ");   
	    }   
	    return stringBuilder.toString();   
	}
	private static String bytesToHexString(byte[] src, int len){   
	    StringBuilder stringBuilder = new StringBuilder("");   
	    if (src == null || src.length <= 0) {   
	        return null;   
	    }   
	    int length = 0;   
	    // A len of 0 means the whole array; any other len prints exactly that many bytes.
	    if( len == 0)   
	    {   
	        length = src.length;       
	    }   
	    else   
	    {   
	        length = len;   
	    }   
	    for (int i = 0; i < length; i++) {   
	        int v = src[i] & 0xFF;   
	        String hv = Integer.toHexString(v);   
	        if (hv.length() < 2) {   
	            stringBuilder.append(0);   
	        }   
	        stringBuilder.append(hv + " ");   
	    }   
	    return stringBuilder.toString();   
	}
	
	//default GPIO settings
	private boolean setGPIOProDefault() throws SdkException
	{
		boolean ret = false;
		// Pins 1, 9, 10, 7 and 8 get their level set before their property; only pin 1's property
		// result can stop the sequence, and the return value is pin 8's result because the others
		// are overwritten.
		setGPIOStatus(1, 1);
		ret = setGPIOPro(1, 1, 0);
		if(!ret)
		{
			return false;
		}
		setGPIOStatus(9, 1);
		ret = setGPIOPro(9, 1, 0);
		setGPIOStatus(10, 1);
		ret = setGPIOPro(10, 1, 0);
		// Status 0 goes to pins 5, 6, 4, 12 and 2, the ones read by the button, alarm key and
		// sensor getters; status 1 goes to the pins the setters drive.
		ret = setGPIOPro(5, 0, 0);
		ret = setGPIOPro(6, 0, 0);
		ret = setGPIOPro(4, 0, 0);
		ret = setGPIOPro(12, 0, 0);
		ret = setGPIOPro(2, 0, 0);
		ret = setGPIOPro(11, 1, 0);
		ret = setGPIOPro(3, 1, 0);
		setGPIOStatus(7, 1);
		ret = setGPIOPro(7, 1, 0);
		setGPIOStatus(8, 1);
		ret = setGPIOPro(8, 1, 0);
		return ret;
	}
	
	//query the RFID module type
	private int checkRFIDTypeMethod() throws SdkException
	{
		// Locks on this instance, while its only caller already holds the Device.class lock.
		synchronized (this)
		{
			// Query frame with length 1; its check byte is 00 ^ 01 ^ 86 = 87.
			byte[] cmd_queryCardNum = new byte[]{
					(byte)0xff, (byte)0xAA, 
					(byte)0x00, (byte)0x01, (byte)0x86, (byte)0x87, (byte)0xBB
				};
			byte[] retDateTmp = new byte[50];
			// This first read drains anything already waiting on the channel, so the reply read
			// after the query belongs to this query; its result is discarded.
			int res = readUARTData(retDateTmp, uartNumberTmp);
			boolean ret = sentRS232Data(cmd_queryCardNum, uartNumberTmp);
			if(!ret)
			{
				// 255 means the module did not answer, which RFIDModuleInit treats as failure at
				// this baud rate.
				return 255;
			}
			if(!checkInputStatus(2, 5))
			{
				SdkException.LOGD(TAG, "checkRFIDTypeMethod=====checkInputStatus  failed ");
				return 255;
			}
			res = readUARTData(retDateTmp, uartNumberTmp);
			if(res >= 0 && retDateTmp[0] == (byte)0xff && retDateTmp[1] == (byte)0xaa)
			{
				int allDataLength = retDateTmp[3] + 5;
				if(retDateTmp[allDataLength] == (byte)0xbb)
				{
					byte bbc = retDateTmp[allDataLength-1];
					byte bbcTmp = BBC(retDateTmp, 2, allDataLength-3);
					SdkException.LOGD(TAG, "checkRFIDTypeMethod=====retDateTmp------:" + "bbc=" + String.format("%x%x", bbc, bbcTmp));
					if(bbcTmp == bbc)
					{
						if(retDateTmp[4] == 0)
						{
							// The model ID starts one byte after the status byte, so it is the
							// length byte minus two bytes from index 6.
							int dataLength = retDateTmp[3] - 2;
							if(dataLength < 0)
							{
								return 255;
							}
							// At least three bytes so the three-character comparisons below stay
							// in range for shorter IDs, whose missing bytes stay zero.
							byte[] retData = new byte[Math.max(dataLength, 3)];
							System.arraycopy(retDateTmp, 6, retData, 0, dataLength);
							SdkException.LOGD(TAG, "checkRFIDTypeMethod=====retDate:" + new String(retDateTmp) + "dataLength:" + dataLength);
							if(dataLength > 0)
							{
								// The model is compared as ASCII digits, for example 51, 51, 48
								// for "330"; an ID matching none of the five becomes
								// RFID_TYPE_UNKNOWN.
								if(retData[0] == 51 && retData[1] == 51 && retData[2] == 48)
								{
									SdkException.LOGD(TAG, "checkRFIDTypeMethod=====RFID type: MF(330)");
									return Const.RFID_TYPE_M330;
								}
								if(retData[0] == 50 && retData[1] == 49 && retData[2] == 48)
								{
									SdkException.LOGD(TAG, "checkRFIDTypeMethod=====RFID type: ID(210)");
									return Const.RFID_TYPE_M210;
								}
								if(retData[0] == 50 && retData[1] == 54 && retData[2] == 48)
								{
									SdkException.LOGD(TAG, "checkRFIDTypeMethod=====RFID type: HID(260)");
									return Const.RFID_TYPE_M260;
								}
								if(retData[0] == 49 && retData[1] == 51 && retData[2] == 51)
								{
									SdkException.LOGD(TAG, "checkRFIDTypeMethod=====RFID type: HID\\ID\\MF(133)");
									return Const.RFID_TYPE_B133;
								}
								if(retData[0] == 49 && retData[1] == 48 && retData[2] == 55)
								{
									SdkException.LOGD(TAG, "checkRFIDTypeMethod=====RFID type: B107");
									return Const.RFID_TYPE_B107;
								}
								SdkException.LOGE(TAG, "checkRFIDTypeMethod error=====retDate:" + new String(retData) + "dataLength:" + dataLength);
								return Const.RFID_TYPE_UNKNOWN;
							}
							// Only an empty ID reaches this line, returning 0, which
							// RFIDModuleInit does not accept.
							return dataLength;
						}
						// A non-zero module status throws the mapped error, which passes through
						// RFIDModuleInit and openDevice to the caller.
						throw new SdkException(error(retDateTmp[5] & 0xff));
					}
				}
			}
			return 255;
		}
	}
	
	/**
	 * XOR of len bytes beginning at start; for the reply 0xFF 0xAA 0x00 0x01 0x86 0x87 0xBB,
	 * BBC(data, 2, 3) is 00 ^ 01 ^ 86 = 87, matching the byte before 0xBB.
	 */
	private static byte BBC(byte[] datas, int start, int len){
		byte temp = datas[start];
		for (int i = start+1; i < len+start; i++)
		{
			temp = (byte) (temp ^ datas[i]);
		}
		return temp;
	}
	
	public void debugeInformation(boolean status)
	{
		if(status)
		{
			// SdkException.debuge is static, so this switch applies to every Device instance at
			// once.
			SdkException.debuge = true;
		}
		else
		{
			SdkException.debuge = false;
		}
	}
	

}
