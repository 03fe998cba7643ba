package com.quanetia.android.constant;

public class Const {

	/**
	 * Type codes for the supported RFID modules; each value must stay unique.
	 */
	public final static byte RFID_TYPE_M330 		= 1;
	public final static byte RFID_TYPE_M210 		= 2;
	public final static byte RFID_TYPE_M260 		= 3;
	public final static byte RFID_TYPE_B133 		= 4;
	public final static byte RFID_TYPE_B107 		= 5;
	
	/**
	 * Marks a module that matches none of the type codes above.
	 */
	public final static byte RFID_TYPE_UNKNOWN 		= - 1;
	
	/**
	 * COMM
	 */

	/** set GPIO  */
	public final static byte CMD_GPIO_SET 		= (byte) 0xC1;
	/** get GPIO  */
	public final static byte CMD_GPIO_GET 		= (byte) 0xC2;
	
	/** get GPIO pulse signal */
	public final static byte CMD_GPIO_RECIVE 	= (byte) 0xC3;
	/** sent serial data  */
	public final static byte CMD_SERIAL_SENT 	= (byte) 0xC5;
	/** receive serial data*/
	public final static byte CMD_SERIAL_RECIVE 	= (byte) 0xC6;

	
	/** gpio high level */
	public final static int GPIO_ON 			= 1;
	/** gpio low level  */
	public final static int GPIO_OFF 			= 0;
	
	
	/**
	 * RFID error code
	 */
	public final static int RFID_COMM_ERR 			= 0xFF;
	/**
	 * Status bytes reported by the RFID module, held as ints in 0..255. Mask a received byte with
	 * 0xFF before comparing, or 0x81 and up never match.
	 */
	public final static int RFID_SET_FAILED 		= 0x81;	//Set param unsuccessful
	public final static int RFID_TIME_OUT 			= 0x82; //communication timeout
	public final static int RFID_NO_CARD 			= 0x83;	//No RF cards in the signal area
	public final static int RFID_RECEIVE_ERROR 		= 0x84;	//Failed to receive card data
	public final static int RFID_AUTH_FAILED 		= 0x85;	//Authentication failed
	public final static int RFID_CARD_OP_FAILED 	= 0x89;	//Card operation failed
	public final static int RFID_PASS_FAILED 		= 0x8C;	//Password authentication failed
	public final static int RFID_BAD_COMMAND 		= 0x8F;	//Error module command communication data
	/**
	 * The codes are not contiguous, so test each one rather than checking a range.
	 */
	public final static int RFID_UNKNOWN_ERROR		= 0x87;	//unknown error
	
	
	/**
	 * This action string must be the same in the permission PendingIntent and in the receiver's
	 * IntentFilter, or the grant result is never delivered.
	 */
	public static final String ACTION_USB_PERMISSION = "com.zk.android.usb.USB_PERMISSION";
}
