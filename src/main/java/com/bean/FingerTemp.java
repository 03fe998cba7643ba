/*
 * Plain mutable holder for a fingerprint template with its return code, length and id.
 */
package com.bean;

public class FingerTemp {
    public int ret;
    public int length;
    public int id;
    public byte[] fpTemplate;
}
