package uni.dcloud.io.uniplugin_reader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.taobao.weex.WXSDKInstance;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.util.Map;

import standin.IdCardReaderDevice;
import standin.SerialDevices;

@RunWith(RobolectricTestRunner.class)
public class IdModuleTest {
    static final String PORT = "/dev/ttyS2";
    private final IdCardReaderDevice reader = new IdCardReaderDevice(new byte[16]);
    private WXSDKInstance host;
    private IdModule module;

    /**
     * Worked values for the single-read test: sex code "2" must come out as 女, nation "98" as
     * 外籍人士, birth "19851120" as 1985年11月20日, and the two dates as 2018.06.01-2038.06.01. Only the
     * photo's first byte is set, so it marks the photo.
     */
    static IdCardReaderDevice.Card card(String name) {
        byte[] photo = new byte[102 * 126 * 3];
        photo[0] = 7;
        return IdCardReaderDevice.Card.idCard(name, "2", "98", "19851120", "广州市越秀区中山路1号",
                "440104198511200021", "广州市公安局", "20180601", "20380601", photo);
    }

    @Before
    public void setUp() {
        // Gives any media source a 100 ms duration and no preparation delay, because Robolectric's
        // MediaPlayer shadow rejects a data source it has no info for.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(100, 0));
        SerialDevices.register(PORT, reader);
        host = new WXSDKInstance(RuntimeEnvironment.getApplication());
        module = new IdModule();
        module.mWXSDKInstance = host;
    }

    @After
    public void tearDown() {
        SerialDevices.unregister(PORT);
    }

    /**
     * Runs in wall-clock time, idling the main looper every 20 ms and once more after the
     * deadline, so work posted to it from other threads gets run.
     */
    private void pumpUntil(long millis) throws InterruptedException {
        long end = System.currentTimeMillis() + millis;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void initSdkOpensTheReaderOrReportsError() {
        assertEquals("success", module.initSDK().getString("code"));
        module.close();
        SerialDevices.unregister(PORT);
        // With the port gone, a fresh module (its host set in an initializer block) must answer
        // error.
        assertEquals("error", new IdModule() {{ mWXSDKInstance = host; }}.initSDK().getString("code"));
    }

    @Test
    public void singleReadFiresTheCardsFieldsAndNothingWithoutACard() {
        module.initSDK();
        module.sigleRead();
        assertEquals(0, host.getEvents().size());
        reader.place(card("李四"));
        module.sigleRead();
        assertEquals(1, host.getEvents().size());
        Map<String, Object> info = host.getEvents().get(0).params;
        assertEquals("readInfo", host.getEvents().get(0).name);
        assertEquals("李四", info.get("Name"));
        assertEquals("女", info.get("Sex"));
        assertEquals("外籍人士", info.get("Nation"));
        assertEquals("1985年11月20日", info.get("Birth"));
        assertEquals("440104198511200021", info.get("Id"));
        assertEquals("广州市公安局", info.get("Depart"));
        assertEquals("2018.06.01-2038.06.01", info.get("ValidityTime"));
        assertEquals(7, ((byte[]) info.get("Photo"))[0]);
        module.close();
    }

    @Test
    public void pollingFiresForEachCardUntilCancelled() throws Exception {
        module.initSDK();
        reader.place(card("张三"));
        module.cycleReadCard();
        pumpUntil(1500);
        reader.place(card("王五"));
        pumpUntil(1500);
        module.cancelCycle();
        pumpUntil(200);
        // Events between the first and the last may repeat a card, so only the two ends are
        // checked. Then 400 ms more must add no event, which shows the cycle stopped.
        int fired = host.getEvents().size();
        assertEquals("张三", host.getEvents().get(0).params.get("Name"));
        assertEquals("王五", host.getEvents().get(fired - 1).params.get("Name"));
        pumpUntil(400);
        assertEquals(fired, host.getEvents().size());
        module.cycleReadCard();
        pumpUntil(500);
        module.cancelCycle();
        // Cancelling and then restarting must leave polling running, with 王五 still on the reader.
        module.cycleReadCard();
        int before = host.getEvents().size();
        pumpUntil(1500);
        assertTrue(host.getEvents().size() > before);
        module.close();
    }
}
