package com.fenletia.idcard;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;

import standin.IdCardReaderDevice;
import standin.SerialDevices;

@RunWith(RobolectricTestRunner.class)
public class ywsIDCardSerialTest {
    @Test
    public void callbacksCarryTheCardsOnTheReader() throws Exception {
        IdCardReaderDevice device = new IdCardReaderDevice(new byte[] {5, 0, 1, 0, 1, 0, 0, 0, 2, 0, 0, 0, 3, 0, 0, 0});
        SerialDevices.register("/dev/ttyS3", device);
        BlockingQueue<Object> calls = new ArrayBlockingQueue<>(64);
        ywsIDCard_serial api = new ywsIDCard_serial(RuntimeEnvironment.getApplication());
        api.registercallback(new ywsIDCard_serial.IDCardCallBack() {
            @Override
            public void onIDCardMsg(int msgType, String msg) {
                calls.offer(msg);
            }

            @Override
            public void onIDCardInfo(ywscardinfo cardInfo) {
                calls.offer(cardInfo);
            }
        }, false);
        device.place(new IdCardReaderDevice.IcCard(new byte[] {(byte) 0xA1, 2, 3, 4}, new byte[6], null, null));
        assertTrue(api.ywsIDCard_serial_open());
        assertEquals("A1020304", calls.poll(5, TimeUnit.SECONDS));

        byte[] photo = new byte[102 * 126 * 3];
        photo[2] = (byte) 0xF8;
        device.place(IdCardReaderDevice.Card.idCard("张三", "1", "01", "19900307", "北京市", "110101199003074518",
                "北京市公安局", "20200101", "20400101", photo).withFingerprint(new byte[] {1, 2, 3}));
        Object call;
        do {
            call = calls.poll(5, TimeUnit.SECONDS);
        } while (call instanceof String);
        ywscardinfo info = (ywscardinfo) call;
        assertEquals("张三", info.m_Name);
        assertEquals("110101199003074518", info.m_ID);
        assertEquals(3, info.m_FP.length);
        assertNotEquals(0, info.m_Photo.getPixel(0, 125) & 0xFFFFFF);
        device.remove();
        api.ywsIDCard_serial_notify();
        api.ywsIDCard_serial_stop();
        assertEquals("0501100023", api.ywsIDCard_serial_getsamid());
        assertEquals("IDR-IC 1.0", api.ywsIDCard_serial_getcardversion().trim());
        assertTrue(api.ywsIDCard_serial_close());
        SerialDevices.unregister("/dev/ttyS3");
    }
}
