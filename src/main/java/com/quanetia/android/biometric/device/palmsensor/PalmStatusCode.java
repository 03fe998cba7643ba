package com.quanetia.android.biometric.device.palmsensor;

/**
 * <p>
 * Define palm module status code. Usually to transfer to other
 * languages.
 *********************************************************/
public class PalmStatusCode
{
	//掌静脉
	public static final int ERROR_OPEN_PALM_FAILED = -20001;					//Open palmsensor error
	/**
	 * Module error codes run from -20001 to -20015, one per kind of failure. Each must stay
	 * unique.
	 */
	public static final int ERROR_CLOSE_PALM_FAILED = -20002;					//Close palmsensor error
	public static final int ERROR_GET_GPIO_FAILED = -20003;						//Get GPIO info error
	public static final int ERROR_SET_GPIO_FAILED = -20004;						//Set GPIO info error
	public static final int ERROR_READ_EEPROM_FAILED = -20005;					//Read EEPROM error
	public static final int ERROR_GET_MAGE_FAILED = -20006;						//Get image error
	public static final int ERROR_DET_MAGE_FAILED = -20007;						//Det image error
	public static final int BUFFER_NOT_ENOUTH = -20008;						//Buffer is not enough long
	public static final int READ_DATA_FAIL =	-20009;					//Read data fail
	public static final int CAPTURE_FAIL = -20010;							    //Capture fail
	public static final int DECRYPT_FAIL = -20011;								//Decrypt fail
	public static final int ERROR_START_PALM_CAPTURE_THREAD_FAILED = -20012;	//Start the capture thread fail
	public static final int ERROR_STOP_PALM_CAPTURE_THREAD_FAILED = -20013;	//Stop the capture thread fail
	public static final int ERROR_INIT_PALM_SERVICE_FAILED = -20014;	        //Init palm service failed
	public static final int SET_CORRECT_PARAMS_FAIL	= -20015;	                //Set parameters fail
	/**
	 * Compared against status() by the capture thread, where it raises onException at once without
	 * waiting for repeated failures.
	 */
	public static final int BULK_ERROR = -99998;                   //Bulk read/write fail

}
