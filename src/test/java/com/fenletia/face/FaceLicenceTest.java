/*
 * Robolectric tests of the face and living-face licence paths. Each test starts with the key files
 * removed and a LicenceServer that records the requests it receives. The tests can therefore tell
 * whether a key was asked for or refused, and tearDown closes the server and removes what the
 * tests wrote.
 */
package com.fenletia.face;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.app.Activity;
import android.graphics.Bitmap;

import com.common.utils.StringUtil;
import com.gardanex.faceRec.HWFaceLib;
import com.gardanex.faceRec.HWVisibleLive;
import com.gardanex.livingface.LicenseKeyStore;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import standin.LicenceServer;

@RunWith(RobolectricTestRunner.class)
public class FaceLicenceTest {
    private static final File KEY = new File(LicenseKeyStore.KEY_FILE);
    private static final File BIN = new File("/sdcard/FaceKeyCode/HWData_fast_E.bin");
    private LicenceServer server;
    private Activity activity;

    @Before
    public void setUp() throws Exception {
        // Deleting both key files first means no licence left by an earlier test can be found.
        KEY.delete();
        new File("/sdcard/LivingKeyCode/hwKeyCode.dat").delete();
        server = new LicenceServer();
        activity = Robolectric.buildActivity(Activity.class).setup().get();
    }

    @After
    public void tearDown() throws Exception {
        server.close();
        KEY.delete();
        BIN.delete();
    }

    @Test
    public void faceKeyIsRefusedByTheServerThenByTheEngine() throws Exception {
        BlockingQueue<Integer> states = new LinkedBlockingQueue<>();
        procFace face = new procFace(activity);
        face.registerCallBack(result -> {
            states.add(result);
            return 0;
        });
        face.startFacekey();
        // With no key on disk the face module asks the server once, with a 32-character request,
        // and reports NOTKEY after INITING.
        assertEquals(procFace.YWS_FACESTATES_INITING, (int) states.poll(5, TimeUnit.SECONDS));
        assertEquals(procFace.YWS_FACESTATES_NOTKEY, (int) states.poll(5, TimeUnit.SECONDS));
        assertEquals(1, server.requests.size());
        assertEquals(32, server.requests.get(0).length());

        KEY.getParentFile().mkdirs();
        // With a key file and a data file present, the failure moves to the engine start and is
        // reported as INITFAILED.
        Files.write(KEY.toPath(), "a key nobody issued".getBytes());
        Files.write(BIN.toPath(), new byte[64]);
        face.startFacekey();
        assertEquals(procFace.YWS_FACESTATES_INITING, (int) states.poll(5, TimeUnit.SECONDS));
        assertEquals(procFace.YWS_FACESTATES_INITFAILED, (int) states.poll(5, TimeUnit.SECONDS));
        // Without an engine, detection gives null and comparison gives "0-0".
        assertNull(face.detectface(Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888)));
        assertEquals("0-0", face.compareface(new byte[16], new byte[16], 70));
        face.uninitFacekey();
    }

    @Test
    public void livingFaceStopsAtTheDeviceCheck() {
        BlockingQueue<Integer> states = new LinkedBlockingQueue<>();
        procLivingFace living = new procLivingFace(activity);
        living.registerCallBack(new procLivingFace.procLivingFaceCallBack() {
            public int onprocLivingFaceResult(int result) {
                states.add(result);
                return 0;
            }

            public void onprocLivingFacePose(int yaw, int pitch, int cx, int cy) {
            }
        });
        living.startLivingFacekey();
        // Both states are already in the queue without any waiting, so startLivingFacekey reports
        // them before it returns.
        assertEquals(List.of(procLivingFace.YWS_LIVINGFACESTATES_INITING, procLivingFace.YWS_LIVINGFACESTATES_NOTKEY), List.copyOf(states));
        living.Livingfacedetect(new byte[640 * 480 * 3 / 2]);
        living.Livingfacestop();
        living.releaselivingface();
        // Detect, stop and release leave the status at NOTKEY, and the server saw no request, so
        // this path stops before asking for a key.
        assertEquals(procLivingFace.YWS_LIVINGFACESTATES_NOTKEY, living.getLivingfacestatus());
        assertEquals(0, server.requests.size());
    }

    @Test
    public void faceEngineNeedsALicenceAndTheKeyIsRefused() throws Exception {
        HWFaceLib lib = HWFaceLib.getInstance();
        // Initialisation fails both with no key file and with a key nobody issued, and release
        // fails for an engine that never started.
        assertEquals(HWFaceLib.HW_FAIL, lib.InitFaceEngine(new byte[4], HWFaceLib.eClockwise.Rotation_0, activity));
        KEY.getParentFile().mkdirs();
        Files.write(KEY.toPath(), "a key nobody issued".getBytes());
        assertEquals(HWFaceLib.HW_FAIL, lib.InitFaceEngine(new byte[4], HWFaceLib.eClockwise.Rotation_0, activity));
        assertEquals(HWFaceLib.HW_FAIL, lib.ReleaseFaceEngine(new byte[4]));
    }

    @Test
    public void greyAndRgbConversions() {
        byte[] grey = new byte[3];
        StringUtil.getGrayDataFromRgb32(new int[] {0xFFFF0000, 0xFF00FF00, 0xFFFFFFFF}, 3, 1, grey);
        // Red, green and white give 76, 149 and 255. These match truncated 0.299 and 0.587 luma
        // weights: 255×0.299≈76.2 and 255×0.587≈149.7.
        assertArrayEquals(new byte[] {(byte) 76, (byte) 149, (byte) 255}, grey);
        byte[] nv21 = {(byte) 235, (byte) 235, (byte) 235, (byte) 235, (byte) 128, (byte) 128};
        byte[] rgb = new byte[12];
        // A 2×2 frame of luma 235 and neutral chroma yields four white pixels in 12 RGB bytes, so
        // the first and last bytes are both 255.
        assertEquals(0, HWVisibleLive.NV21ToRGB(2, 2, nv21, rgb));
        assertEquals((byte) 255, rgb[0]);
        assertEquals((byte) 255, rgb[11]);
    }
}
