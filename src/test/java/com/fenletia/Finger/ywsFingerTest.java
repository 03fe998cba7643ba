/*
 * Checks that when the fingerprint engine cannot be initialised, ywsFinger opens nothing, yet
 * every control call still reports to the callback instead of failing.
 */
package com.fenletia.Finger;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ywsFingerTest {
    @Test
    public void refusedEngineOpensNothingAndTheCallsStillAnswer() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        ywsFinger finger = new ywsFinger(activity, new Handler(Looper.getMainLooper()));
        // Engine setup runs off the test thread, so the test polls the YTF log every 20 ms, for up
        // to 5 seconds, for its failure line.
        long end = System.currentTimeMillis() + 5000;
        while (ShadowLog.getLogsForTag("YTF").stream().noneMatch(l -> l.msg.equals("init fpengine fail"))
                && System.currentTimeMillis() < end) {
            Thread.sleep(20);
        }
        assertTrue(ShadowLog.getLogsForTag("YTF").stream().anyMatch(l -> l.msg.equals("init fpengine fail")));
        List<String> messages = new ArrayList<>();
        finger.setFingerCallback(new ywsFinger.FingerCallBack() {
            public void onFingerMsg(String msg) {
                messages.add(msg);
            }

            public void onFingerResult() {
            }
        });
        finger.fingerstart();
        finger.startFPDev();
        finger.setRegisterMode();
        finger.setVerifyMode();
        finger.fingerstop();
        finger.closeFP();
        finger.fingerclose();
        // The messages are delivered through the main-looper handler, so the looper must be idled
        // before they reach the list.
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(finger.getFpImg());
        // Seven calls give five messages, in this order: the begin failure, two requests to start
        // the device first, then two reports that it is already stopped.
        assertEquals(List.of("begin finger fail errno=-20017,Internal error code: 0,message=Clear last fingerprint buffer failed",
                "please start finger devices first", "please start finger devices first",
                "already stop", "already stop"), messages);
    }
}
