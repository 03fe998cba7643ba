package com.fenletia.idcard;

import android.graphics.Bitmap;

/**
 * Filled from a type 1 card; m_FP and m_Photo stay null when the card has none.
 */
public class ywscardinfo {
    public String   m_Name;
    public Bitmap   m_Photo;
    public String   m_Sex;
    public String   m_Addr;
    public String   m_Nation;
    public String   m_Birth;
    public String   m_ID;
    public String   m_Depart;
    public String   m_ValidTime;
    public byte[]    m_FP;
}
