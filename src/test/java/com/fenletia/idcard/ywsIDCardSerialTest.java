/*
 * Drives ywsIDCard_serial against an IdCardReaderDevice registered at /dev/ttyS3. Opening starts a
 * reading thread, cardth, which reports an IC card's UID as a message and an ID card as a
 * ywscardinfo. After each callback the thread waits until ywsIDCard_serial_notify wakes it. The
 * tests rely on that wait to step from one placed card to the next, and close ends the thread.
 */
package com.fenletia.idcard;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.graphics.Color;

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
        // One queue keeps messages and card records in arrival order; nextCard skips the messages.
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
        // The UID bytes A1 02 03 04 arrive as the uppercase hex string A1020304.
        assertEquals("A1020304", calls.poll(5, TimeUnit.SECONDS));

        byte[] photo = new byte[102 * 126 * 3];
        photo[2] = (byte) 0xF8; // red of the first BGR pixel, drawn bottom left
        photo[3] = (byte) 0xF8; // blue of the second, beside it
        device.place(IdCardReaderDevice.Card.idCard("张三", "1", "01", "19900307", "北京市", "110101199003074518",
                "北京市公安局", "20200101", "20400101", photo).withFingerprint(new byte[] {1, 2, 3}));
        ywscardinfo info = nextCard(calls);
        assertEquals("张三", info.m_Name);
        assertEquals("110101199003074518", info.m_ID);
        assertEquals(3, info.m_FP.length);
        // Masking with 0xF8F8F8 compares only the top five bits of each channel, so small colour
        // changes in the conversion do not matter. Row 125 is the bottom row of the 126-row photo.
        assertEquals(Color.RED & 0xF8F8F8, info.m_Photo.getPixel(0, 125) & 0xF8F8F8);
        assertEquals(Color.BLUE & 0xF8F8F8, info.m_Photo.getPixel(1, 125) & 0xF8F8F8);

        device.place(IdCardReaderDevice.Card.foreignerCard("SMITH JOHN", "1", "USA110079080101", "USA", "", "20150101",
                "20250101", "19790801", "1100", photo));
        // The thread is waiting after the previous card, so it must be released before it reads
        // the foreign card.
        release(api);
        info = nextCard(calls);
        assertEquals("SMITH JOHN", info.m_Name);
        assertEquals("USA110079080101", info.m_ID);
        // The country code USA becomes 美国/USA, and the raw dates become 1979年08月01日 and a dotted
        // validity range.
        assertEquals("美国/USA", info.m_Nation);
        assertEquals("1979年08月01日", info.m_Birth);
        assertEquals("2015.01.01-2025.01.01", info.m_ValidTime);
        assertEquals(Color.RED & 0xF8F8F8, info.m_Photo.getPixel(0, 125) & 0xF8F8F8);

        device.place(IdCardReaderDevice.Card.residencePermit("陈大文", "1", "19800101", "香港", "810000198001010018",
                "公安部", "20190101", "20240101", "H12345678", "01", photo));
        release(api);
        info = nextCard(calls);
        assertEquals("陈大文", info.m_Name);
        // Sex code 1 becomes 男.
        assertEquals("男", info.m_Sex);
        assertEquals("香港", info.m_Addr);
        assertEquals("810000198001010018", info.m_ID);
        assertEquals("公安部", info.m_Depart);
        assertNotNull(info.m_Birth);
        assertNotNull(info.m_ValidTime);
        assertNotNull(info.m_Photo);
        device.remove();
        release(api);
        api.ywsIDCard_serial_stop();
        // The SAM ID and card version can still be read after polling has stopped.
        assertEquals("0501100023", api.ywsIDCard_serial_getsamid());
        assertEquals("IDR-IC 1.0", api.ywsIDCard_serial_getcardversion().trim());
        assertTrue(api.ywsIDCard_serial_close());
        // Unregistering keeps the device from reaching other tests.
        SerialDevices.unregister("/dev/ttyS3");
    }

    @Test
    public void notifyFromTheCallbackKeepsPollingAndCloseStopsIt() throws Exception {
        IdCardReaderDevice device = new IdCardReaderDevice(new byte[16]);
        SerialDevices.register("/dev/ttyS3", device);
        BlockingQueue<ywscardinfo> cards = new ArrayBlockingQueue<>(64);
        ywsIDCard_serial api = new ywsIDCard_serial(RuntimeEnvironment.getApplication());
        api.registercallback(new ywsIDCard_serial.IDCardCallBack() {
            @Override
            public void onIDCardMsg(int msgType, String msg) {
            }

            @Override
            public void onIDCardInfo(ywscardinfo cardInfo) {
                cards.offer(cardInfo);
                // Notifying from inside the callback releases the wait at once, so the same card
                // is reported again, which the second poll checks.
                api.ywsIDCard_serial_notify();
            }
        }, false);
        device.place(IdCardReaderDevice.Card.idCard("张三", "1", "01", "19900307", "北京市", "110101199003074518",
                "北京市公安局", "20200101", "20400101", new byte[102 * 126 * 3]));
        assertTrue(api.ywsIDCard_serial_open());
        assertNotNull(cards.poll(5, TimeUnit.SECONDS));
        assertNotNull(cards.poll(5, TimeUnit.SECONDS));
        // The thread is kept before close so its state can be checked afterwards; close has
        // stopped it by the time it returns.
        Thread polling = api.cardth;
        assertTrue(api.ywsIDCard_serial_close());
        assertFalse(polling.isAlive());
        SerialDevices.unregister("/dev/ttyS3");
    }

    /** Notifies once the reading thread waits after its callback, so the notify is not lost. */
    private static void release(ywsIDCard_serial api) throws InterruptedException {
        // The loop has no time limit, so a thread that never reaches WAITING keeps the test here.
        while (api.cardth.getState() != Thread.State.WAITING) {
            Thread.sleep(10);
        }
        api.ywsIDCard_serial_notify();
    }

    private static ywscardinfo nextCard(BlockingQueue<Object> calls) throws InterruptedException {
        Object call;
        // If nothing arrives within 5 seconds, poll gives null, which ends the loop and is
        // returned as the card.
        do {
            call = calls.poll(5, TimeUnit.SECONDS);
        } while (call instanceof String);
        return (ywscardinfo) call;
    }
}
