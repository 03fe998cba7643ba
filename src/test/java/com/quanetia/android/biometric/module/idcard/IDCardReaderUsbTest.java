/*
 * Reads ID cards through IDCardReader over USB, with an IdCardReaderDevice attached through
 * UsbDevices under vendor id 0x0400. One test uses a HID interface with an interrupt endpoint, the
 * other a bulk interface driven through the reader's USB library. The same SAM bytes come back as
 * a compact digit string over HID and as a dotted, hyphenated string over the library path, so the
 * format depends on the transport.
 */
package com.quanetia.android.biometric.module.idcard;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;

import com.quanetia.android.biometric.core.device.TransportType;
import com.quanetia.android.biometric.module.idcard.meta.IDCardInfo;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.HashMap;
import java.util.Map;

import standin.IdCardReaderDevice;
import standin.IdCardReaderDevice.Card;
import standin.UsbDevices;

@RunWith(RobolectricTestRunner.class)
public class IDCardReaderUsbTest {
    /**
     * Each call builds a new reader from only the vendor and product ids, so several readers can
     * be made for one attached device.
     */
    private static IDCardReader reader(TransportType type, int pid) {
        Map<String, Object> params = new HashMap<>();
        params.put("param.key.vid", 0x0400);
        params.put("param.key.pid", pid);
        return IDCardReaderFactory.createIDCardReader(RuntimeEnvironment.getApplication(), type, params);
    }

    private static Card card(String name) {
        return Card.idCard(name, "1", "01", "19900101", "某地", "110101199001010011", "某局", "20200101", "20300101", null);
    }

    @Test
    public void readerOverUsbHid() throws Exception {
        IdCardReaderDevice device = new IdCardReaderDevice(IDCardReaderTest.SAM);
        // Interface class 3 is the USB HID class, matching the USBHID transport the reader is
        // built with.
        UsbDevice usb = UsbDevices.attach(30, 0x0400, 0xc35a, device.usbHid(), true,
                UsbDevices.pipeInterface(0, 3, 0, 0, UsbConstants.USB_ENDPOINT_XFER_INT));
        IDCardReader reader = reader(TransportType.USBHID, 0xc35a);
        reader.open(0);
        assertEquals("0501170003451", reader.getSAMID(0));
        device.place(card("乙"));
        reader.findCard(0);
        reader.selectCard(0);
        IDCardInfo info = new IDCardInfo();
        assertTrue(reader.readCard(0, 0, info));
        assertEquals("乙", info.getName());
        reader.close(0);
        UsbDevices.detach(usb);
    }

    @Test
    public void readerInHostApiModeThroughItsUsbLibrary() throws Exception {
        IdCardReaderDevice device = new IdCardReaderDevice(IDCardReaderTest.SAM);
        // Class 0xFF is the USB vendor-specific class, here with a bulk endpoint for the plain USB
        // transport.
        UsbDevice usb = UsbDevices.attach(31, 0x0400, 0xc35b, device.usbHid(), true,
                UsbDevices.pipeInterface(0, 0xFF, 0, 0, UsbConstants.USB_ENDPOINT_XFER_BULK));
        IDCardReader reader = reader(TransportType.USB, 0xc35b);
        // setLibusbFlag is called before open, so open already takes the library path.
        reader.setLibusbFlag(true);
        reader.open(0);
        assertTrue(reader.getStatus(0));
        assertEquals("05.01-17-0000000034-0000000051", reader.getSAMID(0));
        device.place(card("丙"));
        reader.findCard(0);
        reader.selectCard(0);
        // readCard accepts a null info object; the decoded record is then fetched through
        // getLastIDCardInfo.
        assertTrue(reader.readCard(0, 1, null));
        assertEquals("丙", reader.getLastIDCardInfo().getName());
        reader.close(0);

        // A second reader on the same attached device turns the host API off with setUsedHostAPI
        // before open; only reset is checked on this path.
        IDCardReader direct = reader(TransportType.USB, 0xc35b);
        direct.setUsedHostAPI(false, 0x0400, 0xc35b);
        direct.open(0);
        assertTrue(direct.reset(0));
        direct.close(0);
        UsbDevices.detach(usb);
    }
}
