/*
 * Runs a scripted page session against IdModule under Robolectric and prints what comes back. main
 * runs the nested Page test through JUnitCore, prints each failure's trace and exits with 0 or 1.
 * Page registers an IdCardReaderDevice on /dev/ttyS2 and wires a WXSDKInstance into the module. It
 * then places and removes cards around single reads and a polling cycle, pumping the main looper
 * so that posted work runs. printEvents keeps a cursor into the host's event list, so each step
 * prints only the events that arrived since the step before it.
 */
package uni.dcloud.io.uniplugin_reader;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.taobao.weex.WXSDKInstance;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.util.Arrays;
import java.util.Map;

import standin.IdCardReaderDevice;
import standin.SerialDevices;

/**
 * The uni-app host's part, and no more: it loads IdModule into a page on the Android host
 * (Robolectric), with an ID-card reader stand-in on /dev/ttyS2, and calls the module's methods as
 * a page would, printing every result and every event.
 */
public class IdModuleExample {
    public static void main(String[] args) {
        Result result = JUnitCore.runClasses(Page.class);
        for (Failure failure : result.getFailures()) {
            System.out.println(failure.getTrace());
        }
        // The exit status carries the outcome, so a script can test it: 0 only when every test
        // passed.
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @RunWith(RobolectricTestRunner.class)
    public static class Page {
        /**
         * This is the page host whose event list printEvents reads, so it has to be the same
         * instance handed to the module.
         */
        private WXSDKInstance host;
        /**
         * Counts how many of host's events have been printed already; printEvents moves it up to
         * the list size.
         */
        private int printed;

        @Test
        public void run() throws Exception {
            // Every data source gets a duration of 200 ms and no preparation delay, so any
            // playback the module starts has media info to use under the shadow player.
            ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(200, 0));
            IdCardReaderDevice reader = new IdCardReaderDevice("0123456789ABCDEF".getBytes());
            SerialDevices.register("/dev/ttyS2", reader);
            host = new WXSDKInstance(RuntimeEnvironment.getApplication());
            IdModule module = new IdModule();
            // Set before the first module call so that the module's events land on host.
            module.mWXSDKInstance = host;

            System.out.println("initSDK -> " + module.initSDK());

            // The card is placed before one read and removed before the next, so the two printouts
            // show both outcomes of sigleRead in turn.
            reader.place(card("张三", "1", "01", "19900307", "北京市东城区景山前街4号", "110101199003074518", "北京市公安局东城分局", "20200101", "20400101"));
            module.sigleRead();
            printEvents("sigleRead with a card");
            reader.remove();
            module.sigleRead();
            printEvents("sigleRead with no card");

            // Polling starts with no card on the reader. The card then stays for 1500 ms of
            // pumping and is gone for the next 600 ms, so the printed events cover both its
            // arrival and its removal.
            module.cycleReadCard();
            reader.place(card("李四", "2", "03", "19851120", "广州市越秀区中山路1号", "440104198511200021", "广州市公安局越秀分局", "20180601", "20380601"));
            pump(1500);
            reader.remove();
            pump(600);
            printEvents("polling");
            // After cancelCycle, a 300 ms pump lets queued work drain before events are counted.
            // The later card, with 600 ms of pumping, shows whether polling still reacts.
            module.cancelCycle();
            pump(300);
            printEvents("after cancelCycle");
            reader.place(card("王五", "1", "02", "19700101", "呼和浩特市新城区1号", "150102197001010013", "呼和浩特市公安局", "20100101", "20300101"));
            pump(600);
            printEvents("a card after cancelCycle");

            module.close();
            System.out.println("close -> done");
        }

        /**
         * Builds a card with a synthetic 102 x 126 photo, three bytes a pixel. Rows 0-62 hold
         * (200, 120, 40) and rows 63-125 hold (40, 120, 200). For example, byte index 30600 is
         * pixel 10200, which lies in row 100, so its first byte is 40.
         */
        private static IdCardReaderDevice.Card card(String name, String sex, String nation, String birth,
                                                    String address, String id, String depart, String from, String to) {
            byte[] photo = new byte[102 * 126 * 3];
            for (int i = 0; i < photo.length; i += 3) {
                int row = i / 3 / 102;
                photo[i] = (byte) (row < 63 ? 200 : 40);
                photo[i + 1] = (byte) 120;
                photo[i + 2] = (byte) (row < 63 ? 40 : 200);
            }
            return IdCardReaderDevice.Card.idCard(name, sex, nation, birth, address, id, depart, from, to, photo);
        }

        /** Lets the polling task run, idling the main looper so its progress reaches the module. */
        private void pump(long millis) throws InterruptedException {
            // Loops on the wall clock. Each pass runs everything due on the paused main looper,
            // then sleeps 20 ms so the polling thread can move on; 600 ms gives roughly 30 passes.
            long end = System.currentTimeMillis() + millis;
            while (System.currentTimeMillis() < end) {
                shadowOf(Looper.getMainLooper()).idle();
                Thread.sleep(20);
            }
            // One last idle catches work posted during the final sleep.
            shadowOf(Looper.getMainLooper()).idle();
        }

        private void printEvents(String step) {
            java.util.List<WXSDKInstance.Event> events = host.getEvents();
            // Only new events are counted. With 5 events recorded and printed at 3, it reports 2
            // and lists events 3 and 4.
            System.out.println(step + ": " + (events.size() - printed) + " event(s)");
            for (WXSDKInstance.Event event : events.subList(printed, events.size())) {
                System.out.println("  " + event.name + " " + describe(event.params));
            }
            printed = events.size();
        }

        /**
         * Renders the fixed card keys in order, printing null for any key the event lacks. The
         * photo is shown as its byte count and first three bytes rather than the whole array.
         */
        private static String describe(Map<String, Object> params) {
            StringBuilder b = new StringBuilder("{");
            for (String key : new String[] {"Name", "Sex", "Nation", "Birth", "Address", "Id", "Depart", "ValidityTime"}) {
                b.append(key).append('=').append(params.get(key)).append(", ");
            }
            Object photo = params.get("Photo");
            b.append("Photo=").append(photo == null ? "none" : ((byte[]) photo).length + " bytes BGR, first pixel "
                    + Arrays.toString(Arrays.copyOf((byte[]) photo, 3)));
            return b.append('}').toString();
        }
    }
}
