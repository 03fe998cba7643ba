package com.quanetia.zkfinger;

/**
 * Holds only a name; nothing in this class loads it.
 */
public class ZKFingerLibSetting {
    // Finger library name; public and mutable so callers can change it
    public static String sFingerLibName = "zkfinger10";
}
