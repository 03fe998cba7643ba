/*
 * Holds the face engine key in memory and on disk, and fetches a new one from a licence server.
 * loadKeyCodeFromFile and checkLicense read KEY_FILE into bpKeyCode. startLicenseSession runs one
 * request on a worker thread, writes the received key to the file before publishing it in
 * bpKeyCode, then reports to the listener. The socket sits in a static field so that disconnect
 * can close it from another thread. bitmapToBytes is a standalone pixel helper.
 */
package com.gardanex.livingface;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.Log;

import com.common.ywsresult;
import com.gardanex.faceRec.FacePoseCoreHelper;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.Socket;
import java.nio.file.Files;

/**
 * The face engine's key store and licence-session client, the twin of LivingKeyCodeManager: the
 * key lives in KEY_FILE; a session sends the device's request code to the licence server, framed
 * as a 4-byte big-endian length and the code, and saves the key the server answers with (a frame
 * of length 0, or a closed line, is a refusal). The system properties "licence.server.host" and
 * "licence.server.port", when set, take the place of the address the caller names.
 */
public final class LicenseKeyStore {
    private static final String TAG = "LicenseKeyStore";
    public static final String KEY_FILE = "/sdcard/FaceKeyCode/hwKeyCode.dat";

    public interface OnLicenseResultListener {
        void onfaceResult(int result);
    }

    /**
     * The current key, shared with callers. It is null until a load or session succeeds, and a
     * session replaces it only after the key has been written to disk.
     */
    public static byte[] bpKeyCode = null;
    /**
     * The last session's socket, kept so that disconnect can close it; each new session overwrites
     * it.
     */
    private static Socket socket;

    private LicenseKeyStore() {
    }

    /**
     * 0 and bpKeyCode set when the key file holds a key; -1 otherwise.
     */
    public static int loadKeyCodeFromFile() {
        try {
            File file = new File(KEY_FILE);
            // A missing file and an empty file both take the -1 path, and bpKeyCode keeps its
            // previous value on any failure.
            byte[] key = file.exists() ? Files.readAllBytes(file.toPath()) : new byte[0];
            if (key.length == 0) {
                Log.e(TAG, "Face key code file missing or empty");
                return -1;
            }
            bpKeyCode = key;
            return 0;
        } catch (IOException e) {
            e.printStackTrace();
            return -1;
        }
    }

    private static int saveKeyCodeToFile(byte[] keyCode) {
        File file = new File(KEY_FILE);
        // Creates the FaceKeyCode directory first, so the write can succeed on a device that lacks
        // it.
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(keyCode);
            return 0;
        } catch (IOException e) {
            e.printStackTrace();
            return -1;
        }
    }

    /**
     * Starts a licence session on its own thread; the listener gets YWS_FACEFILE_OK once a key was
     * saved, YWS_FACEFILE_FAILED when the server refuses or can't be reached.
     */
    public static int startLicenseSession(final String ip, final int port, final OnLicenseResultListener listener, final Context context) {
        // Returns 0 at once. The outcome reaches only the listener, on the worker thread, so a
        // listener that touches UI must hand off to the main thread.
        new Thread(new Runnable() {
            @Override
            public void run() {
                int result = ywsresult.YWS_FACEFILE_FAILED;
                try {
                    // A set system property wins over the argument. Integer.getInteger falls back
                    // to port when the property is unset or not a number.
                    socket = new Socket(System.getProperty("licence.server.host", ip), Integer.getInteger("licence.server.port", port));
                    // The buffer holds up to 256 bytes. keySize goes in as the buffer length and
                    // is read back as the code's length; a non-positive value skips the exchange
                    // and reports failure.
                    byte[] keyCode = new byte[256];
                    int[] keySize = {keyCode.length};
                    FacePoseCoreHelper.HwGetKeyCode(keyCode, keySize, context);
                    if (keySize[0] > 0) {
                        DataOutputStream out = new DataOutputStream(socket.getOutputStream());
                        // Sends a 4-byte length header followed by the code, so a 20-byte code
                        // goes out with a header carrying 20.
                        out.write(LivingKeyCodeManager.intToBytes(keySize[0]));
                        out.write(keyCode, 0, keySize[0]);
                        out.flush();
                        DataInputStream in = new DataInputStream(socket.getInputStream());
                        byte[] head = new byte[4];
                        // readFully throws EOFException, an IOException, when the server closes
                        // early, and that lands in the catch as a failure.
                        in.readFully(head);
                        int length = LivingKeyCodeManager.bytesToInt(head);
                        if (length > 0) {
                            byte[] key = new byte[length];
                            in.readFully(key);
                            // Disk comes first and memory second, so a key that failed to save is
                            // never put in bpKeyCode.
                            if (saveKeyCodeToFile(key) == 0) {
                                bpKeyCode = key;
                                result = ywsresult.YWS_FACEFILE_OK;
                            }
                        }
                    }
                } catch (IOException e) {
                    Log.e(TAG, "licence session failed: " + e.getMessage());
                }
                // Reached on every path, including a refusal or an exception, and always on the
                // worker thread.
                if (listener != null) {
                    listener.onfaceResult(result);
                }
            }
        }).start();
        return 0;
    }

    public static int disconnect() {
        try {
            if (socket != null) {
                socket.close();
                socket = null;
            }
        } catch (IOException e) {
            e.printStackTrace();
            return -1;
        }
        return 0;
    }

    /**
     * 0 (HW_OK) when a key is on the device, -1 otherwise.
     */
    public static int checkLicense() {
        return loadKeyCodeFromFile() == 0 ? 0 : -1;
    }

    /**
     * The bitmap's pixels as RGB bytes, three a pixel, row by row.
     */
    public static byte[] bitmapToBytes(Bitmap bitmap) {
        // Alpha is dropped, and each byte keeps the low 8 bits after its shift, so the pixel
        // 0xFF102030 becomes 0x10, 0x20, 0x30.
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        int[] pixels = new int[width * height];
        bitmap.getPixels(pixels, 0, width, 0, 0, width, height);
        byte[] rgb = new byte[pixels.length * 3];
        for (int i = 0; i < pixels.length; i++) {
            rgb[i * 3] = (byte) (pixels[i] >> 16);
            rgb[i * 3 + 1] = (byte) (pixels[i] >> 8);
            rgb[i * 3 + 2] = (byte) pixels[i];
        }
        return rgb;
    }
}
