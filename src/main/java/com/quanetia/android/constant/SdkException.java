/*
 * A checked exception that carries a negative integer error code and builds its message text from
 * that code. It also holds static logging helpers that wrap android.util.Log. Warnings and errors
 * are always logged, and debug output is logged only when the shared static flag is set.
 */
package com.quanetia.android.constant;

import android.util.Log;

public class SdkException extends Exception {
	private static final long serialVersionUID = -3495268522431934546L;

	/**
	 * Codes are grouped by range: -1000s for finding and granting access to the device, -1500s for
	 * opening, communication and firmware, and -4010 to -4040 for RFID card operations.
	 */
	public static final int 
			ERR_DEVICE_NOT_FOUND 	= -1000,
			ERR_DEVICE_NOT_GRANTED 	= -1001,
			
			ERR_DEVICE_NOT_OPEN 		= -1500,
			ERR_DEVICE_OPEN_FAIL 		= -1501,
			ERR_COMM_ERROR 				= -1502,
			ERR_PARAMETER_ERROR 		= -1503,
			ERR_NOT_SUPPORT 			= -1506, //Function not support
			ERR_UPGRADE_FILE_FORMAT 	= -1507,//Upgrade file format error
			ERR_WATCHDOG_NOT_OPEN 		= -1508,
			ERR_DEVICE_FIRMWARE_ERR 	= -1509,//firmware error need to be upgraded
			
			ERR_RFID_MF_COMM_ERR 					= -4010,
			ERR_RFID_MF_SET_FAILED 					= -4011,
			ERR_RFID_MF_TIME_OUT 					= -4012,
			ERR_RFID_MF_NO_CARD 					= -4013,
			ERR_RFID_MF_RECEIVE_ERROR 				= -4014,
			ERR_RFID_MF_AUTH_FAILED 				= -4015,
			ERR_RFID_MF_CARD_OP_FAILED 				= -4016,
			ERR_RFID_MF_PASS_FAILED 				= -4017,
			ERR_RFID_MF_BAD_COMMAND 				= -4018,
			ERR_RFID_MF_CMD_UNKNOWN_ERROR 			= -4019,

			ERR_RFID_MF_BLOCK_INDEX_ERROR			= -4020,
			ERR_RFID_MF_NO_WRITE_READ_PERMISSION	= -4021,
			
			ERR_RFID_MF_UNKNOWN_ERROR				= -4030,
			ERR_RFID_MF_RESPONSE_BBC_FAILED 		= -4040;

	
	/**
	 * This flag is static and mutable, so setting it turns LOGD output on or off for every caller
	 * in the process. It defaults to false, so debug lines are dropped.
	 */
	public static boolean debuge = false;
	
	int code;
	
	/**
	 * Any int is accepted and stored unchecked. No detail message is passed to the superclass, so
	 * the exception's text comes only from the getMessage override below.
	 */
	public SdkException(int code){
		this.code = code;
	}
	
	public int getCode() {
		return code;
	}
	
	@Override
	public String getMessage() {
		// The message is built as a fixed prefix holding the numeric code plus a phrase chosen by
		// the switch. For example, -1503 gives "Api error(-1503): Parameter error".
		String msg = "Api error(" + code + "): ";

		switch (code) {
			case ERR_RFID_MF_UNKNOWN_ERROR:
				msg += " Unknown error.";
				break;
			case ERR_RFID_MF_NO_WRITE_READ_PERMISSION:
				msg += "The Tralier block hit, no permission to write and read.";
				break;
			case ERR_RFID_MF_BLOCK_INDEX_ERROR:
				msg += "Invalid block index.";
				break;
			case ERR_RFID_MF_CMD_UNKNOWN_ERROR:
				msg += "Module command communication command exception error.";
				break;
			case ERR_RFID_MF_BAD_COMMAND:
				msg += "Enter instruction codes do not exist.";
				break;
			case ERR_RFID_MF_PASS_FAILED:
				msg += "Password authentication failed.";
				break;
			case ERR_RFID_MF_CARD_OP_FAILED:
				msg += "Card Operation Error.";
				break;
			case ERR_RFID_MF_AUTH_FAILED:
				msg += "Authentication failed";
				break;
			case ERR_RFID_MF_RECEIVE_ERROR:
				msg += "Recive data from card failed .";
				break;
			case ERR_RFID_MF_NO_CARD:
				msg += "Card not found";
				break;
			case ERR_RFID_MF_TIME_OUT:
				msg += "Communication timeout";
				break;
			case ERR_RFID_MF_SET_FAILED:
				msg += "Parameter setting failed.";
				break;
			case ERR_RFID_MF_COMM_ERR:
				msg += "Communication Failed.";
				break;
			case ERR_DEVICE_FIRMWARE_ERR:
				msg += "MCU firmware exception needs to be upgraded";
				break;
			case ERR_WATCHDOG_NOT_OPEN:
				msg += "The watchdog is not open. Please set the watchdog function first.";
				break;
			case ERR_UPGRADE_FILE_FORMAT:
				msg += "Upgrade file format error";
				break;
			case ERR_NOT_SUPPORT:
				msg += "Function not support";
				break;
			case ERR_PARAMETER_ERROR:
				msg += "Parameter error";
				break;
			case ERR_COMM_ERROR:
				msg += "General communication error";
				break;
			case ERR_DEVICE_OPEN_FAIL:
				msg += "Device open failed";
				break;
			case ERR_DEVICE_NOT_OPEN:
				msg += "Device not initialization";
				break;
			case ERR_DEVICE_NOT_GRANTED:
				msg += "Access to device not granted";
				break;
			case ERR_DEVICE_NOT_FOUND:
				msg += "Device not fund.";
				break;
			// Codes with no case land here. ERR_RFID_MF_RESPONSE_BBC_FAILED (-4040) is one of
			// them, so it yields "Api error(-4040): unknown".
			default:
				msg += "unknown";
		}

		return msg;
	}
	
	/**
	 * Logs whatever the debuge flag is set to.
	 */
	public static void LOGW(final String tag, final String content) {
		Log.w(tag, content);
	}

	public static void LOGE(final String tag, final String content) {
		Log.e(tag, content);
	}

	public static void LOGD(final String tag, final String content) {
		if (debuge) {
			Log.d(tag, content);
		}
	}
}
