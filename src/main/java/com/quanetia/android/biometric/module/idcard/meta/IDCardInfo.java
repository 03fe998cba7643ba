/*
 * Decodes the identity payload from a card read into text fields, a photo block and an optional
 * fingerprint block. unPacket and unPacketExt clear every field and read big-endian block lengths
 * from the header. They then check that all blocks fit, copy the blocks out and pass the text
 * block to decodeIdCardBaseInfo. That method splits UTF-16LE text at fixed character offsets and
 * formats the sex, nation, birth date and validity period. setCardType must be called before
 * unpacking for the cardType 3 layout to apply.
 */
package com.quanetia.android.biometric.module.idcard.meta;

import java.io.UnsupportedEncodingException;

public class IDCardInfo {

	private int contentLength;
	private int photolength;
	private int fplength;
	private byte content[];
	private byte photo[];
	private byte fpdata[];
	/**
	 * Indexed by the two-digit nation code; entry 0 is an empty placeholder so codes 1 to 56 index
	 * the table directly.
	 */
	private static final String NATION_ARRAY[] = { "", "汉", "蒙古", "回", "藏",
			"维吾尔", "苗", "彝", "壮", "布依", "朝鲜", "满", "侗", "瑶", "白", "土家", "哈尼",
			"哈萨克", "傣", "黎", "傈僳", "佤", "畲", "高山", "拉祜", "水", "东乡", "纳西", "景颇",
			"柯尔克孜", "土", "达斡尔", "仫佬", "羌", "布朗", "撒拉", "毛南", "仡佬", "锡伯", "阿昌",
			"普米", "塔吉克", "怒", "乌孜别克", "俄罗斯", "鄂温克", "德昂", "保安", "裕固", "京",
			"塔塔尔", "独龙", "鄂伦春", "赫哲", "门巴", "珞巴", "基诺" };

	private String name;
	private String sex;
	private String nation;
	private String birth;
	private String address;
	private String id;
	private String depart;
	private String validityTime;
	private int cardType;
	private String passNum;
	private String visaTimes;

	private static final String BOY_CODE = "1";

	public String getName() {
		return name;
	}

	private void setName(String name) {
		this.name = name;
	}

	public String getBirth() {
		return birth;
	}

	private void setBirth(String birth) {
		this.birth = birth;
	}

	public String getId() {
		return id;
	}

	private void setId(String id) {
		this.id = id;
	}

	public String getAddress() {
		return address;
	}

	private void setAddress(String address) {
		this.address = address;
	}

	public String getDepart() {
		return depart;
	}

	private void setDepart(String depart) {
		this.depart = depart;
	}

	public String getSex() {
		return sex;
	}

	private void setSex(String sex) {
		this.sex = sex;
	}

	public String getNation() {
		return nation;
	}

	private void setNation(String nation) {
		this.nation = nation;
	}

	public String getValidityTime() {
		return validityTime;
	}

	private void setValidityTime(String validityTime) {
		this.validityTime = validityTime;
	}

	/**
	 * 1 for the resident ID card, 3 for the Hong Kong/Macao/Taiwan residence permit.
	 */
	public void setCardType(int cardType) {
		this.cardType = cardType;
	}

	/**
	 * The residence permit's pass number; null for other cards.
	 */
	public String getPassNum() {
		return passNum;
	}

	/**
	 * How many times the residence permit was issued; null for other cards.
	 */
	public String getVisaTimes() {
		return visaTimes;
	}

	/**
	 * Code "1" maps to male and any other value maps to female.
	 */
	private String getSex(String sexCodeString) {
		if (sexCodeString.equals(BOY_CODE)) {
			return "男";
		} else {
			return "女";
		}
	}

	private String getNation(String nationNumString) {
		// parseInt throws NumberFormatException on non-digits; 97 and 98 have their own labels, 1
		// to 56 read the table, and anything else, including 0, gives an empty string.
		int nationNum = Integer.parseInt(nationNumString);
		if (nationNum == 97) {
			return "其他";
		} else if (nationNum == 98) {
			return "外籍人士";
		} else if (0 < nationNum && nationNum <= 56) {
			return NATION_ARRAY[nationNum];
		}
		return "";
	}

	/**
	 * Needs at least eight characters, YYYYMMDD, and returns them with year, month and day markers
	 * inserted.
	 */
	private String getBirthDay(String birthdayString) {
		return birthdayString.substring(0, 4) + "年"
				+ birthdayString.substring(4, 6) + "月"
				+ birthdayString.substring(6, 8) + "日";
	}

	/**
	 * Turns a 16-digit YYYYMMDDYYYYMMDD string into two dot-separated dates joined by a hyphen.
	 */
	private String getValidityTime(String validityTimeString) {
		return validityTimeString.substring(0, 4) + "."
				+ validityTimeString.substring(4, 6) + "."
				+ validityTimeString.substring(6, 8) + "-"
				+ validityTimeString.substring(8, 12) + "."
				+ validityTimeString.substring(12, 14) + "."
				+ validityTimeString.substring(14, 16);
	}

	private void decodeIdCardBaseInfo(byte[] dataByte)
			throws UnsupportedEncodingException {
		String text = new String(dataByte, "UTF-16LE");
		text = new String(text.getBytes("UTF-8"));

		// Offsets count UTF-16 characters of two bytes each: the basic layout needs 110 characters
		// (220 bytes) and cardType 3 needs 121 (242 bytes), or substring throws.
		setName(text.substring(0, 15).trim());
		setSex(getSex(text.substring(15, 16)));
		// The residence permit keeps the nation field blank.
		setNation(cardType == 3 ? "" : getNation(text.substring(16, 18)));
		setBirth(getBirthDay(text.substring(18, 26)));
		setAddress(text.substring(26, 61).trim());
		setId(text.substring(61, 79).trim());
		setDepart(text.substring(79, 94).trim());
		setValidityTime(getValidityTime(text.substring(94, 110)));
		// Only cardType 3 reads the pass number and issue count; for other types they stay null
		// after the reset in the unpack methods.
		if (cardType == 3) {
			passNum = text.substring(110, 119).trim();
			visaTimes = text.substring(119, 121).trim();
		}

	}

	private int getContentLength() {
		return contentLength;
	}

	public int getPhotolength() {
		return photolength;
	}

	public int getFplength() {
		return fplength;
	}

	private byte[] getContent() {
		return content;
	}

	public byte[] getPhoto() {
		return photo;
	}

	public byte[] getFpdata() {
		return fpdata;
	}

	/**
	 * 解包 身份信息包：信息长度（2个字节共2个字节）+照片长度（2个字节共2个字节） + 信息数据 + 照片数据
	 * @param buffer
	 * @param length
	 */
	public void unPacket(final byte[] buffer, int length) {
		contentLength = 0;
		photolength = 0;
		fplength = 0;
		content = photo = fpdata = null;
		name = sex = nation = birth = address = id = depart = validityTime = passNum = visaTimes = null;

		// The lengths, blocks and text are reset first, so a rejected buffer keeps nothing of an
		// earlier card.
		if (null == buffer || length < 4 || buffer.length < 4) {
			return;
		}
		// Each length is a big-endian unsigned 16-bit value, at most 65535.
		contentLength = (buffer[0] << 8) & 0xff00;
		contentLength += buffer[1] & 0xff;

		photolength = (buffer[2] << 8) & 0xff00;
		photolength += buffer[3] & 0xff;

		// All blocks must fit inside both the declared length and the array: with length 1300,
		// content 256 and photo 1024 need 1284 bytes and pass; an overrun zeroes the lengths and
		// leaves every block null.
		if (4 + contentLength + photolength > Math.min(length, buffer.length)) {
			contentLength = 0;
			photolength = 0;
			return;
		}

		if (contentLength > 0) {
			content = new byte[contentLength];
			System.arraycopy(buffer, 4, content, 0, contentLength);
			// Only UnsupportedEncodingException is caught, and Java guarantees both UTF-16LE and
			// UTF-8; an index error from a short text block reaches the caller.
			try {
				decodeIdCardBaseInfo(content);
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}
		}

		if (photolength > 0) {
			photo = new byte[photolength];
			// The photo follows the text block directly, starting at 4 + contentLength.
			System.arraycopy(buffer, 4 + contentLength, photo, 0, photolength);
		}
	}

	/**
	 * 解包 身份信息包：信息长度（2个字节共2个字节）+照片长度（2个字节共2个字节）+指纹长度（2个字节共2个字节） + 信息数据 + 照片数据 + 指纹FPData数据
	 * @param buffer
	 * @param length
	 */
	public void unPacketExt(final byte[] buffer, int length) {
		contentLength = 0;
		photolength = 0;
		fplength = 0;
		content = photo = fpdata = null;
		name = sex = nation = birth = address = id = depart = validityTime = passNum = visaTimes = null;

		// The header here carries three lengths, so six bytes are the minimum.
		if (null == buffer || length < 6 || buffer.length < 6) {
			return;
		}
		contentLength = (buffer[0] << 8) & 0xff00;
		contentLength += buffer[1] & 0xff;

		photolength = (buffer[2] << 8) & 0xff00;
		photolength += buffer[3] & 0xff;

		fplength = (buffer[4] << 8) & 0xff00;
		fplength += buffer[5] & 0xff;

		// The fingerprint length joins the bound check: content 256, photo 1024 and fingerprint
		// 1024 need 6 + 2304 = 2310 bytes.
		if (6 + contentLength + photolength + fplength > Math.min(length, buffer.length)) {
			contentLength = 0;
			photolength = 0;
			fplength = 0;
			return;
		}

		if (contentLength > 0) {
			content = new byte[contentLength];
			System.arraycopy(buffer, 6, content, 0, contentLength);
			try {
				decodeIdCardBaseInfo(content);
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}
		}

		if (photolength > 0) {
			photo = new byte[photolength];
			System.arraycopy(buffer, 6 + contentLength, photo, 0, photolength);
		}

		if (fplength > 0) {
			fpdata = new byte[fplength];
			// The fingerprint block starts after both the text and photo blocks.
			System.arraycopy(buffer, 6 + contentLength + photolength, fpdata,
					0, fplength);
		}
	}

}
