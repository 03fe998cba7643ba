package com.quanetia.android.biometric.module.idcard.exception;

import com.quanetia.android.biometric.core.exception.BiometricHandleException;

/**
 * ID-card and IC-card reader errors. Each factory has its own error code, from -1 to -19, * and carries the internal code it is given (a transport code, -20xxx, or -21000 minus the
 * reader's status byte).
 */
public class IDCardReaderException extends BiometricHandleException {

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

	IDCardReaderException(String message, int errorCode, int internalErrorCode) {
		super(message, errorCode, internalErrorCode);
	}

	public static IDCardReaderException openIDCardReaderFailed(int internalErrorCode) {
		return new IDCardReaderException(OPEN_FAILED, -1, internalErrorCode);
	}

	public static IDCardReaderException closeIDCardReaderFailed(int internalErrorCode) {
		return new IDCardReaderException(CLOSE_FAILED, -2, internalErrorCode);
	}

	public static IDCardReaderException controlIDCardDeviceFailed(int internalErrorCode) {
		return new IDCardReaderException(CONTROL_FAILED, -3, internalErrorCode);
	}

	public static IDCardReaderException resetIDCardDeviceFailed(int internalErrorCode) {
		return new IDCardReaderException(RESET_FAILED, -4, internalErrorCode);
	}

	public static IDCardReaderException getstatusIDCardDeviceFailed(int internalErrorCode) {
		return new IDCardReaderException(GET_STATUS_FAILED, -5, internalErrorCode);
	}

	public static IDCardReaderException findCardIDCardDeviceFailed(int internalErrorCode) {
		return new IDCardReaderException(FIND_CARD_FAILED, -6, internalErrorCode);
	}

	public static IDCardReaderException selectCardIDCardDeviceFailed(int internalErrorCode) {
		return new IDCardReaderException(SELECT_CARD_FAILED, -7, internalErrorCode);
	}

	public static IDCardReaderException readCardIDCardDeviceFailed(int internalErrorCode) {
		return new IDCardReaderException(READ_CARD_FAILED, -8, internalErrorCode);
	}

	public static IDCardReaderException ReadCardManageFaile(int internalErrorCode) {
		return new IDCardReaderException(READ_MANAGE_NUM_FAILED, -9, internalErrorCode);
	}

	public static IDCardReaderException TransportDeviceNotSupport(int internalErrorCode) {
		return new IDCardReaderException(TRANSPORT_NOT_SUPPORT, -10, internalErrorCode);
	}

	public static IDCardReaderException MFReadICCardDeviceFailed(int internalErrorCode) {
		return new IDCardReaderException(MF_READ_FAILED, -11, internalErrorCode);
	}

	public static IDCardReaderException MFWriteICCardDeviceFailed(int internalErrorCode) {
		return new IDCardReaderException(MF_WRITE_FAILED, -12, internalErrorCode);
	}

	public static IDCardReaderException MF_GET_SNRICCardDeviceFailed(int internalErrorCode) {
		return new IDCardReaderException(MF_GET_SNR_FAILED, -13, internalErrorCode);
	}

	public static IDCardReaderException MF_GET_PhysicalCardNumICCardDeviceFailed(int internalErrorCode) {
		return new IDCardReaderException(MF_GET_PHYSICAL_NUM_FAILED, -14, internalErrorCode);
	}

	public static IDCardReaderException Get_VersionNumICCardDeviceFailed(int internalErrorCode) {
		return new IDCardReaderException(GET_VERSION_FAILED, -15, internalErrorCode);
	}

	public static IDCardReaderException MF_SET_HaltFailed(int internalErrorCode) {
		return new IDCardReaderException(MF_SET_HALT_FAILED, -16, internalErrorCode);
	}

	public static IDCardReaderException ISO15693_INVENTORY_Failed(int internalErrorCode) {
		return new IDCardReaderException(ISO15693_INVENTORY_FAILED, -17, internalErrorCode);
	}

	public static IDCardReaderException GetDNCodeFail(int internalErrorCode) {
		return new IDCardReaderException(GET_DN_CODE_FAILED, -18, internalErrorCode);
	}

	public static IDCardReaderException GetBankCardNumFail(int internalErrorCode) {
		return new IDCardReaderException(GET_BANK_CARD_NUM_FAILED, -19, internalErrorCode);
	}
}
