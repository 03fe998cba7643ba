/*
 * Gives each ID-card and IC-card reader operation its own failure message through one static
 * factory per operation. Every factory takes only a code and builds through the single
 * package-private constructor, so outside code cannot pair a message with an unrelated code.
 * Because the message is fixed per factory, a catcher can tell the failed step from getMessage()
 * and the cause from getErrorCode(). The internal code is read the same way as the error code.
 */
package com.quanetia.android.biometric.module.idcard.exception;

import com.quanetia.android.biometric.core.exception.BiometricHandleException;

/**
 * ID-card and IC-card reader errors. The code a factory is given (a transport code, -20xxx, or
 * -21000 minus the reader's status byte) is both the error code and the internal code, so it
 * survives the reader re-throwing the exception through another factory.
 */
public class IDCardReaderException extends BiometricHandleException {

	/**
	 * Fixed English messages; each one is used by exactly one factory below.
	 */
	private static final String OPEN_FAILED = "Open idcard reader failed";
	private static final String CLOSE_FAILED = "Close idcard reader failed";
	private static final String CONTROL_FAILED = "Control idcard reader failed";
	private static final String RESET_FAILED = "Reset idcard reader failed";
	private static final String GET_STATUS_FAILED = "Get idcard reader status failed";
	private static final String FIND_CARD_FAILED = "Find card failed";
	private static final String SELECT_CARD_FAILED = "Select card failed";
	private static final String READ_CARD_FAILED = "Read card failed";
	private static final String READ_MANAGE_NUM_FAILED = "Read card manage number failed";
	private static final String TRANSPORT_NOT_SUPPORT = "Transport device not support";
	private static final String MF_READ_FAILED = "Read IC card failed";
	private static final String MF_WRITE_FAILED = "Write IC card failed";
	private static final String MF_GET_SNR_FAILED = "Get IC card serial number failed";
	private static final String MF_GET_PHYSICAL_NUM_FAILED = "Get physical card number failed";
	private static final String GET_VERSION_FAILED = "Get version number failed";
	private static final String MF_SET_HALT_FAILED = "Set IC card halt failed";
	private static final String ISO15693_INVENTORY_FAILED = "ISO15693 inventory failed";
	private static final String GET_DN_CODE_FAILED = "Get DN code failed";
	private static final String GET_BANK_CARD_NUM_FAILED = "Get bank card number failed";

	/**
	 * Passing errorCode for both fields means getErrorCode() and getInternalErrorCode() always
	 * agree; for example, openIDCardReaderFailed(-5) gives -5 from both.
	 */
	IDCardReaderException(String message, int errorCode) {
		super(message, errorCode, errorCode);
	}

	/**
	 * Factories do no checking or mapping: the code is stored exactly as given, including 0 or
	 * positive values.
	 */
	public static IDCardReaderException openIDCardReaderFailed(int errorCode) {
		return new IDCardReaderException(OPEN_FAILED, errorCode);
	}

	public static IDCardReaderException closeIDCardReaderFailed(int errorCode) {
		return new IDCardReaderException(CLOSE_FAILED, errorCode);
	}

	public static IDCardReaderException controlIDCardDeviceFailed(int errorCode) {
		return new IDCardReaderException(CONTROL_FAILED, errorCode);
	}

	public static IDCardReaderException resetIDCardDeviceFailed(int errorCode) {
		return new IDCardReaderException(RESET_FAILED, errorCode);
	}

	public static IDCardReaderException getstatusIDCardDeviceFailed(int errorCode) {
		return new IDCardReaderException(GET_STATUS_FAILED, errorCode);
	}

	public static IDCardReaderException findCardIDCardDeviceFailed(int errorCode) {
		return new IDCardReaderException(FIND_CARD_FAILED, errorCode);
	}

	public static IDCardReaderException selectCardIDCardDeviceFailed(int errorCode) {
		return new IDCardReaderException(SELECT_CARD_FAILED, errorCode);
	}

	public static IDCardReaderException readCardIDCardDeviceFailed(int errorCode) {
		return new IDCardReaderException(READ_CARD_FAILED, errorCode);
	}

	public static IDCardReaderException ReadCardManageFaile(int errorCode) {
		return new IDCardReaderException(READ_MANAGE_NUM_FAILED, errorCode);
	}

	/**
	 * Unlike the others, this factory names no reader step. It tags an unsupported transport
	 * device, still keeping the caller's code.
	 */
	public static IDCardReaderException TransportDeviceNotSupport(int errorCode) {
		return new IDCardReaderException(TRANSPORT_NOT_SUPPORT, errorCode);
	}

	/**
	 * This factory and those after it cover IC-card commands sent through the same reader, with
	 * the same code handling.
	 */
	public static IDCardReaderException MFReadICCardDeviceFailed(int errorCode) {
		return new IDCardReaderException(MF_READ_FAILED, errorCode);
	}

	public static IDCardReaderException MFWriteICCardDeviceFailed(int errorCode) {
		return new IDCardReaderException(MF_WRITE_FAILED, errorCode);
	}

	public static IDCardReaderException MF_GET_SNRICCardDeviceFailed(int errorCode) {
		return new IDCardReaderException(MF_GET_SNR_FAILED, errorCode);
	}

	public static IDCardReaderException MF_GET_PhysicalCardNumICCardDeviceFailed(int errorCode) {
		return new IDCardReaderException(MF_GET_PHYSICAL_NUM_FAILED, errorCode);
	}

	public static IDCardReaderException Get_VersionNumICCardDeviceFailed(int errorCode) {
		return new IDCardReaderException(GET_VERSION_FAILED, errorCode);
	}

	public static IDCardReaderException MF_SET_HaltFailed(int errorCode) {
		return new IDCardReaderException(MF_SET_HALT_FAILED, errorCode);
	}

	public static IDCardReaderException ISO15693_INVENTORY_Failed(int errorCode) {
		return new IDCardReaderException(ISO15693_INVENTORY_FAILED, errorCode);
	}

	public static IDCardReaderException GetDNCodeFail(int errorCode) {
		return new IDCardReaderException(GET_DN_CODE_FAILED, errorCode);
	}

	public static IDCardReaderException GetBankCardNumFail(int errorCode) {
		return new IDCardReaderException(GET_BANK_CARD_NUM_FAILED, errorCode);
	}
}
