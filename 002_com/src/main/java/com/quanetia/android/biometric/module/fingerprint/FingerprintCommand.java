package com.quanetia.android.biometric.module.fingerprint;

/**
 * description: commands for fingerprint sensor
 */
final class FingerprintCommand {
  /** command: sys write pwd **/
  public static final byte CMD_SYS_WP = (byte) 0x11;
  /** command: sys set parameter **/
  public static final byte CMD_SYS_SP = (byte) 0x12;
  /** command: sys read parameter **/
  public static final byte CMD_SYS_RP = (byte) 0x13;

  public static final byte CMD_SYS_STATUS = (byte) 0x14;

  public static final byte CMD_FP_STATUS = 0x15;

  /** command: verify with feature only **/
  public static final byte CMD_VER_FEATURE = (byte) 0x20;

  /** command: capture image + return template **/
  public static final byte CMD_SCAN_TEMPLATE = (byte) 0xFC;
  /** UP Image **/
  public static final byte CMD_SCAN_IMAGE_X = (byte) 0x83;

  /** update firmware **/
  public static final byte MD_UPDATE_FW = 0x72;
  /** command: cancel operation **/
  public static final byte CMD_CANCEL_OP = (byte) 0x78;

  /** command: reset **/
  public static final byte CMD_RESET = (byte) 0xD0;
  /** command: sleep **/
  public static final byte CMD_SLEEP = (byte) 0x98;
  /** command: wakeup **/
  public static final byte CMD_WAKEUP = (byte) 0x99;

  public static final byte MD_UPLOAD_TMP = (byte) 0x93;
  public static final byte MD_GET_VER_RESULT = (byte) 0x90;

  public static final byte MD_ENROLL_SCAN = (byte) 0x88;

  /** command: cmd normal result **/
  public static final byte STATUS_ACK_NOERROR = (byte) 0x00;
  /** command: success **/
  public static final byte STATUS_ACK_SUCCESS = (byte) 0x61;
  /**
   * Same value as CODE_SYS_TIMEOUT; which one applies depends on whether a status or a parameter
   * code is read.
   */
  public static final byte STATUS_HAVE_FP = (byte) 0x62;
  /** command: no fp data transformation **/
  public static final byte STATUS_ACK_NODATA = (byte) 0x63;
  public static final byte STATUS_ACK_NOPREPARE = (byte) 0x6D;
  public static final byte STATUS_ACK_NOPRESS = (byte) 0x69;
  public static final byte STATUS_ACK_ERRORDATA = (byte) 0x82;
  /**
   * Same value as CMD_SCAN_IMAGE_X; only the field it appears in tells them apart.
   */
  public static final byte STATUS_ACK_CORRECTDATA = (byte) 0x83;

  /**
   * Work modes are ints, not bytes, unlike the command codes.
   */
  public static final int WORKMODE_VERIFY = 0x30;
  public static final int WORKMODE_SCANIMAGE = 0x31;
  public static final int WORKMODE_SCANTEMPLATE = 0x32;
  public static final int MAX_TRY_CNT = 3;

  public static final byte CODE_SYS_TIMEOUT = (byte) 0x62;
  public static final byte CODE_SYS_WORKMODE = (byte) 0x50;
  public static final byte CODE_SYS_ALGVER = (byte) 0xAA;
  public static final byte CODE_SYS_TEMPLATE_FMT = (byte) 0x51;
  public static final byte CODE_SYS_FIRMWARE_VER = (byte) 0x6E;
  public static final byte CODE_SYS_SLEEP_MODE = (byte) 0xA5;

  /** command: control timeout **/
  public static final int TIMEOUT_CONTROL = 100;
  /** command: small data timeout **/
  public static final int TIMEOUT_MINIDATA = 200;
  /** command: send timeout **/
  public static final int TIMEOUT_SEND = 500;
  /** command: common timeout **/
  public static final int TIMEOUT_COMMON = 2000;
  /** command: long time timeout **/
  public static final int TIMEOUT_LONGTIME = 3000;
  /** command: average big data timeout **/
  public static final int TIMEOUT_LARGEDATA = 10000;

  /** command: data default block length **/
  public static final int DEF_PACKET_LEN = 0x4000;

  /** command: max data length **/
  public static final int MAX_DATA_LENGTH = 0x4000;

  /** command: max packet length **/
  public static final int MAX_PACKET_LENGTH = 0x20000;

  /** command: head size **/
  public static final int HEAD_SIZE = 0x0d;

  public static final int MAX_SEND_PACKET_SIZE = 2048;
}
