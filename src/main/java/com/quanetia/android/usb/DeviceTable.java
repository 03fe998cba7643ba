/*
 * Parallel vendor and product ID arrays that UsbHost matches devices against by index.
 */
package com.quanetia.android.usb;

final class DeviceTable {
	public static final int[] VendorID = { 0x0483 };
	public static final int[] ProductID = { 0x5720 };
}
