/*
 * Declares the reader operations an implementation must provide. Each takes an int transport tag
 * as its first argument and signals failure by throwing IDCardReaderException. The MF_ methods and
 * Get_VersionNum work through caller-supplied byte arrays, and readCard works through a
 * caller-supplied IDCardInfo.
 */
package com.quanetia.android.biometric.module.idcard;

import com.quanetia.android.biometric.core.device.BiometricInterface;
import com.quanetia.android.biometric.module.idcard.exception.IDCardReaderException;
import com.quanetia.android.biometric.module.idcard.meta.IDCardInfo;

/**
 * The ID-card reader's commands; IC-card commands go through the same reader.
 */
public interface IDCardReaderInterface extends BiometricInterface {
	public void open(int transportTag) throws IDCardReaderException;

	public void close(int transportTag) throws IDCardReaderException;

	public boolean reset(int transportTag) throws IDCardReaderException;

	public boolean getStatus(int transportTag) throws IDCardReaderException;

	/**
	 * getSAMID is the only method returning text. open and close return nothing, so their failures
	 * show only as exceptions.
	 */
	public String getSAMID(int transportTag) throws IDCardReaderException;

	public boolean findCard(int transportTag) throws IDCardReaderException;

	public boolean selectCard(int transportTag) throws IDCardReaderException;

	public boolean readCard(int transportTag, int type, IDCardInfo info) throws IDCardReaderException;

	public boolean MF_Read(int transportTag, byte key_type, byte block, byte sector, byte[] key, byte[] snr, byte[] dataCard) throws IDCardReaderException;

	public boolean MF_Write(int transportTag, byte key_type, byte block, byte sector, byte[] key, byte[] dataCard, byte[] respBuff) throws IDCardReaderException;

	public boolean MF_GET_SNR(int transportTag, byte block, byte sector, byte[] cardNum) throws IDCardReaderException;

	public boolean Get_VersionNum(int transportTag, byte[] dataVersion) throws IDCardReaderException;
}
