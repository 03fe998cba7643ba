/*
 * Callback interface that reports whether a USB permission request was granted.
 */
package cn.com.pelnofen.util;

public interface OnUsbPermissionGrantedListener {
    void onUsbPermissionGranted(boolean granted);
}
