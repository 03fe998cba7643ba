/*
 * USB vendor and product ID pairs that FpCommon.getUsbList matches to pick a reader driver, plus
 * the broadcast action used for the USB permission reply.
 */
package com.jy.finger.Common;

public class Constant {
    // USB product and vendor IDs of the supported fingerprint readers
    public static final int ZA_FINGER_PID      = 0x7638;
    public static final int ZK_FINGER_PID      = 0x0121;
    public static final int CID4K_FINGER_PID   = 0x2043;
    public static final int ZA_FINGER_BB_PID   = 0x5710;
    /**
     * This has the same value as ZA_FINGER_BB_PID; FpCommon pairs ZA_FINGER_BB_PID with OTHER_VID,
     * so this constant is not read there.
     */
    public static final int OTHER_PID          = 0x5710;

    public static final int ZA_FINGER_VID      = 0x2109;
    public static final int ZK_FINGER_VID      = 0x1B55;
    public static final int CID4K_FINGER_VID   = 0x28ED;
    /**
     * This is equal to ZA_FINGER_VID, so only the product ID tells these two readers apart.
     */
    public static final int ZA_FINGER_BB_VID   = 0x2109;
    public static final int OTHER_VID          = 0x0483;


    /**
     * Used both for the receiver's IntentFilter and for the PendingIntent, so both must use this
     * same string.
     */
    public static final String ACTION_USB_PERMISSION = "com.android.example.USB_PERMISSION";
}
