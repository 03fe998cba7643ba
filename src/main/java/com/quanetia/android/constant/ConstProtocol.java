/*
 * Byte codes for a command protocol: 0xAA marks a command's header, a group byte picks the
 * interface (system, ADC, RTC, GPIO, Wiegand, RS485, watchdog, UART, upgrade), and a sub-command
 * byte picks the operation within that group. Each answer code equals its group code with the high
 * bit set.
 */
package com.quanetia.android.constant;

public class ConstProtocol {
	/**
	 * 配置信息
	 */
	/** cmd header */
	public static final byte CMD_HEAD 					= (byte) 0xAA; 

	/** system control */
	public static final byte CMD_MAIN 					= 0x00;
	/** A/D converter interface */
	public static final byte CMD_ADC 					= 0x01;
	/** RTC control interface */
	public static final byte CMD_RTC 					= 0x02;
	/** GPIO control interface */
	public static final byte CMD_GPIO 					= 0x03;
	/** Wiegend output interface */
	public static final byte CMD_WIEGAND_OUT 			= 0x04;
	/** Wiegend input interface */
	public static final byte CMD_WIEGAND_IN 			= 0x05;
	/** RS485 control interface */
	public static final byte CMD_RS485 					= 0x06;
	/** software watchdog interface */
	public static final byte CMD_WATCHDOG 				= 0x07;
	/** UART control interface */
	public static final byte CMD_UART 					= 0x08;
	/** System upgrade interface */
	public static final byte CMD_UPGRADE 				= 0x09;
	/** UART control interface 2 */
	public static final byte CMD_UART2 					= 0x0B;
	
	/**
	 * An answer code is its group code ORed with 0x80; for example, CMD_GPIO 0x03 becomes 0x83.
	 * The (byte) casts are needed because 0x80 to 0x89 exceed Java's signed byte range, so 0x80 is
	 * stored as -128 and 0x83 as -125.
	 */
	public static final byte CMD_MAIN_ANSWER 			= (byte) 0x80;
	public static final byte CMD_ADC_ANSWER 			= (byte) 0x81;
	public static final byte CMD_RTC_ANSWER 			= (byte) 0x82;
	public static final byte CMD_GPIO_ANSWER 			= (byte) 0x83;
	public static final byte CMD_WIEGAND_OUT_ANSWER 	= (byte) 0x84;
	public static final byte CMD_WIEGAND_IN_ANSWER 		= (byte) 0x85;
	public static final byte CMD_RS485_ANSWER 			= (byte) 0x86;
	public static final byte CMD_WATCHDOG_ANSWER 		= (byte) 0x87;
	/**
	 * Matches CMD_UART (0x08 | 0x80 = 0x88).
	 */
	public static final byte CMD_UAR_ANSWER 			= (byte) 0x88;
	public static final byte CMD_UPGRADE_ANSWER 		= (byte) 0x89;
	
	/**
	 * Sub-command values repeat across groups, since 0x00 appears in nearly every group. A
	 * sub-command byte has meaning only together with its group byte.
	 */
	public static final byte CMD_MAIN_SUB_ANSWER 		= 0x00;
	public static final byte CMD_MAIN_SUB_GET_VERSION 	= 0x01;
	public static final byte CMD_MAIN_SUB_SET_WATCHDOG 	= 0x02;
	public static final byte CMD_MAIN_SUB_CHECK			= 0x03;
	public static final byte CMD_MAIN_SUB_COM_ENCRYPTION = 0x04;
	
	
	public static final byte CMD_ADC_SUB_GET_AD 		= 0x00;
	public static final byte CMD_ADC_SUB_SET_CYCLE 		= 0x00;
	
	/**
	 * RTC sub-commands come in set/get pairs: even values set and odd values get, for both the
	 * clock and its format.
	 */
	public static final byte CMD_RTC_SUB_SET_RTC 		= 0x00;
	public static final byte CMD_RTC_SUB_GET_RTC 		= 0x01;
	public static final byte CMD_RTC_SUB_SET_RTC_FORMAT = 0x02;
	public static final byte CMD_RTC_SUB_GET_RTC_FORMAT = 0x03;
	
	public static final byte CMD_GPIO_SUB_GET_STATUS 	= 0x00;
	public static final byte CMD_GPIO_SUB_SET_STATUS 	= 0x01;
	public static final byte CMD_GPIO_SUB_SET_PRO 		= 0x02;
	
	public static final byte CMD_WIEGAND_OUT_SENT_DATA 	= 0x00;
	public static final byte CMD_WIEGAND_OUT_SET_PRO 	= 0x01;
	
	public static final byte CMD_WIEGAND_IN_GET_DATA 	= 0x00;
	
	public static final byte CMD_RS485_SET_PRO 			= 0x00;
	public static final byte CMD_RS485_SENT_DATA 		= 0x01;
	public static final byte CMD_RS485_GET_DATA 		= 0x02;
	
	public static final byte CMD_WATCHDOG_SET_TIME 		= 0x00;
	
	public static final byte CMD_UART_SET_PRO 			= 0x00;
	public static final byte CMD_UART_SENT_DATA 		= 0x01;
	public static final byte CMD_UART_GET_DATA 			= 0x02;
	
	/**
	 * The upgrade sub-commands are numbered in order 0x00, 0x01, 0x02, following their names: send
	 * properties, send data, get result.
	 */
	public static final byte CMD_UPGRADE_SENT_PRO 		= 0x00;
	public static final byte CMD_UPGRADE_SENT_DATA 		= 0x01;
	public static final byte CMD_UPGRADE_GET_RES 		= 0x02;
}
