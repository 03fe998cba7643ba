/*
 * Reads a card record from a reader reply. The static CheckType methods classify a reply by its
 * header and type character, and an instance's unPacket methods fill the text fields and photo.
 * Both paths share the header layout and differ only in header size (4 or 6 bytes). A fresh
 * instance returns null from its text getters until a record is accepted.
 */
package com.quanetia.android.biometric.module.idcard.meta;

import java.nio.charset.StandardCharsets;
import java.util.Locale;

/**
 * One foreigner's permanent residence card record. The text block is UTF-16LE: English name 60,
 * sex 1, card number 15, country code 3, Chinese name 15, valid from 8, valid to 8, birth 8,
 * version 2, authority code 4, card type 1 ('I'), reserved 3 characters.
 */
public class IDPRPCardInfo {
	/**
	 * Character of the text block that tells the card type.
	 */
	private static final int CARD_TYPE_INDEX = 124;

	private int photolength;
	private byte[] photo;
	private String enName;
	private String cnName;
	private String id;
	private String countryCode;
	private String birth;
	private String validityTime;

	/**
	 * The card type of a read reply whose text block follows a 4-byte header (two lengths): 1 for
	 * the resident ID card, 2 for the foreigner's permanent residence card, 3 for the Hong
	 * Kong/Macao/Taiwan residence permit, 0 for anything else or a short reply.
	 */
	public static int CheckType(byte[] buffer, int length) {
		return checkType(buffer, length, 4);
	}

	/**
	 * As CheckType, for a reply with three lengths (6-byte header).
	 */
	public static int CheckTypeEx(byte[] buffer, int length) {
		return checkType(buffer, length, 6);
	}

	private static int checkType(byte[] buffer, int length, int header) {
		if (buffer == null || length < header || buffer.length < header) {
			return 0;
		}
		// The text length is big-endian in the first two bytes. A zero length, or one that runs
		// past the reply, yields 0.
		int textLen = ((buffer[0] & 0xFF) << 8) | (buffer[1] & 0xFF);
		if (textLen <= 0 || header + textLen > Math.min(length, buffer.length)) {
			return 0;
		}
		// A text block too short to reach character 124 (under 250 bytes) counts as the resident
		// ID card.
		if (textLen < (CARD_TYPE_INDEX + 1) * 2) {
			return 1;
		}
		// Each character is two bytes, so with a 4-byte header the type sits at 4 + 124*2 = 252,
		// read little-endian like the text.
		int at = header + CARD_TYPE_INDEX * 2;
		char type = (char) ((buffer[at] & 0xFF) | ((buffer[at + 1] & 0xFF) << 8));
		switch (type) {
		case ' ':
		case 0:
			return 1;
		case 'I':
			return 2;
		case 'J':
			return 3;
		default:
			return 0;
		}
	}

	public void unPacket(final byte[] buffer, int length) {
		unPacket(buffer, length, 4);
	}

	public void unPacketExt(final byte[] buffer, int length) {
		unPacket(buffer, length, 6);
	}

	/**
	 * Header: big-endian lengths of the text, the photo (and the fingerprint), then the blocks.
	 * A record that doesn't fit leaves the fields empty.
	 */
	private void unPacket(final byte[] buffer, int length, int header) {
		// Only photolength is reset here; on a rejected record the other fields keep their
		// previous values.
		photolength = 0;
		if (null == buffer || length < header || buffer.length < header) {
			return;
		}
		int textLen = ((buffer[0] & 0xFF) << 8) | (buffer[1] & 0xFF);
		int photoLen = ((buffer[2] & 0xFF) << 8) | (buffer[3] & 0xFF);
		// Requiring at least 248 text bytes guarantees the substrings below, which reach character
		// 118 (236 bytes), fit. The sum check keeps the photo copy inside the reply.
		if (header + textLen + photoLen > Math.min(length, buffer.length) || textLen < CARD_TYPE_INDEX * 2) {
			return;
		}
		String text = new String(buffer, header, textLen, StandardCharsets.UTF_16LE);
		enName = text.substring(0, 60).trim();
		// Character 60 (sex) is skipped; no field keeps it.
		id = text.substring(61, 76).trim();
		countryCode = text.substring(76, 79).trim();
		cnName = text.substring(79, 94).trim();
		// Dates become yyyy.mm.dd, so 20200101 and 20300101 give 2020.01.01-2030.01.01.
		validityTime = date(text.substring(94, 102), ".") + "-" + date(text.substring(102, 110), ".");
		String b = text.substring(110, 118);
		// Birth uses the Chinese year, month and day markers; for example, 19800215 gives
		// 1980年02月15日.
		birth = b.substring(0, 4) + "年" + b.substring(4, 6) + "月" + b.substring(6, 8) + "日";
		if (photoLen > 0) {
			photolength = photoLen;
			photo = new byte[photoLen];
			System.arraycopy(buffer, header + textLen, photo, 0, photoLen);
		}
	}

	private static String date(String yyyymmdd, String sep) {
		return yyyymmdd.substring(0, 4) + sep + yyyymmdd.substring(4, 6) + sep + yyyymmdd.substring(6, 8);
	}

	public String getEnName() {
		return enName;
	}

	public String getCnName() {
		return cnName;
	}

	public String getId() {
		return id;
	}

	public String getCountryCode() {
		return countryCode;
	}

	/**
	 * The country's name in Chinese, from its three-letter code; the code itself when unknown.
	 */
	public String getCountry() {
		// Walks every two-letter region and compares its three-letter code case-insensitively, so
		// a null or unmatched code returns countryCode unchanged.
		for (String iso2 : Locale.getISOCountries()) {
			Locale locale = new Locale("", iso2);
			if (locale.getISO3Country().equalsIgnoreCase(countryCode)) {
				return locale.getDisplayCountry(Locale.SIMPLIFIED_CHINESE);
			}
		}
		return countryCode;
	}

	public String getBirth() {
		return birth;
	}

	public String getValidityTime() {
		return validityTime;
	}

	public int getPhotolength() {
		return photolength;
	}

	public byte[] getPhoto() {
		return photo;
	}
}
