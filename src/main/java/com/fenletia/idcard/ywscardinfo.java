package com.fenletia.idcard;

import android.graphics.Bitmap;

/**
 * Filled from a resident ID card, a foreigner's permanent residence card (m_Nation holds its
 * country) or a residence permit; a field the card does not carry stays null, as do m_FP and
 * m_Photo when the card has none.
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
