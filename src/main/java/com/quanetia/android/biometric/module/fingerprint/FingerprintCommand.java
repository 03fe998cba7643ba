/*
 * Groups the byte and int constants of the sensor protocol: command opcodes, acknowledgement
 * status codes, work modes, system parameter codes, timeouts and size limits. The class is final
 * and holds only these constants.
 */
package com.quanetia.android.biometric.module.fingerprint;

final class FingerprintCommand {
    public static final byte CMD_SYS_WP = 0x11;
    public static final byte CMD_SYS_SP = 0x12;
    public static final byte CMD_SYS_RP = 0x13;
    public static final byte CMD_SYS_STATUS = 0x14;
    public static final byte CMD_FP_STATUS = 0x15;
    public static final byte CMD_VER_FEATURE = 0x20;
    /**
     * The cast is needed because 0xFC is 252, above the byte maximum of 127, so the stored value
     * is -4; the other constants above 0x7F are cast the same way.
     */
    public static final byte CMD_SCAN_TEMPLATE = (byte) 0xFC;
    public static final byte CMD_SCAN_IMAGE_X = (byte) 0x83;
    public static final byte MD_UPDATE_FW = 0x72;
    public static final byte CMD_CANCEL_OP = 0x78;
    public static final byte CMD_RESET = (byte) 0xD0;
    public static final byte CMD_SLEEP = (byte) 0x98;
    public static final byte CMD_WAKEUP = (byte) 0x99;
    public static final byte MD_UPLOAD_TMP = (byte) 0x93;
    public static final byte MD_GET_VER_RESULT = (byte) 0x90;
    public static final byte MD_ENROLL_SCAN = (byte) 0x88;

    public static final byte STATUS_ACK_NOERROR = 0x00;            //通用 Acknowledge没错误
    public static final byte STATUS_ACK_SUCCESS = 0x61;            //通用 Acknowledge成功
    /**
     * Shares the value 0x62 with CODE_SYS_TIMEOUT, so a byte is read in the context of the field
     * it arrives in.
     */
    public static final byte STATUS_HAVE_FP = 0x62;                //verify 有手指在上面
    public static final byte STATUS_ACK_NODATA = 0x63;            //通用 acknowledge无数据
    public static final byte STATUS_ACK_NOPREPARE = 0x6D;        //通用 需要准备数据
    public static final byte STATUS_ACK_NOPRESS = 0x69;            //通用 没有手指按住的状态
    public static final byte STATUS_ACK_ERRORDATA = (byte) 0x82;
    public static final byte STATUS_ACK_CORRECTDATA = (byte) 0x83;

    /**
     * The three work modes take consecutive values 0x30 to 0x32 and are int rather than byte.
     */
    public static final int WORKMODE_VERIFY = 0x30;
    public static final int WORKMODE_SCANIMAGE = 0x31;
    public static final int WORKMODE_SCANTEMPLATE = 0x32;

    public static final int MAX_TRY_CNT = 3;

    public static final byte CODE_SYS_TIMEOUT = 0x62;
    public static final byte CODE_SYS_WORKMODE = 0x50;
    public static final byte CODE_SYS_ALGVER = (byte) 0xAA;
    public static final byte CODE_SYS_TEMPLATE_FMT = 0x51;
    public static final byte CODE_SYS_FIRMWARE_VER = 0x6E;
    public static final byte CODE_SYS_SLEEP_MODE = (byte) 0xA5;

    /**
     * The timeouts range from 100 for control exchanges to 10000 for large data transfers.
     */
    public static final int TIMEOUT_CONTROL = 100;
    public static final int TIMEOUT_MINIDATA = 200;
    public static final int TIMEOUT_SEND = 500;
    public static final int TIMEOUT_COMMON = 2000;
    public static final int TIMEOUT_LONGTIME = 3000;
    public static final int TIMEOUT_LARGEDATA = 10000;
    public static final int MIN_DATA_LEN = 1024;
    /**
     * The default packet length equals the data maximum of 16384; MAX_PACKET_LENGTH is eight times
     * that.
     */
    public static final int DEF_PACKET_LEN = 16384;
    public static final int MAX_DATA_LENGTH = 16384;
    public static final int MAX_PACKET_LENGTH = 131072;
    public static final int HEAD_SIZE = 13;


    public static final int MAX_SEND_PACKET_SIZE = 2048;
}
