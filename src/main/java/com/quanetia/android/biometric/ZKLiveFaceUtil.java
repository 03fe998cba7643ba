/*
 * Small helpers shared by the live-face service: reading and writing licence files, buffer size
 * checks, a MAC address string, the application context, process-wide handles, and the
 * little-endian float encoding that face templates use. All methods are static. Failures come back
 * as null, false or an empty string rather than as exceptions.
 */
package com.quanetia.android.biometric;

import android.content.Context;
import android.util.Base64;

import com.quanetia.android.biometric.core.utils.ToolUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.concurrent.atomic.AtomicLong;

/**
 * Helpers of the live-face service: licence files, buffers, hardware id, handles and templates.
 */
final class ZKLiveFaceUtil {
    /**
     * Shared counter behind createHandle; being atomic, it never gives two concurrent callers the
     * same value.
     */
    private static final AtomicLong sLastHandle = new AtomicLong();

    private ZKLiveFaceUtil() {
    }

    /**
     * The licence a licence file holds, as Base64 text; null when the file is missing, empty or not
     * Base64.
     */
    static byte[] decodeLicenseData(String filename) {
        try {
            // The text is read as ASCII and trimmed, so a file ending in a newline still decodes.
            String text = new String(Files.readAllBytes(new File(filename).toPath()), StandardCharsets.US_ASCII).trim();
            byte[] data = Base64.decode(text, Base64.DEFAULT);
            // An empty decode is treated like a missing file.
            return data.length == 0 ? null : data;
        } catch (IOException | IllegalArgumentException e) {
            return null;
        }
    }

    static boolean writeLicenseFile(String path, byte[] data) {
        // Overwrites any existing file, and returns false rather than throwing on an I/O error.
        try (FileOutputStream out = new FileOutputStream(path)) {
            out.write(data);
            return true;
        } catch (IOException e) {
            return false;
        }
    }

    static byte[] toBytes(String text) {
        return text == null ? null : text.getBytes(StandardCharsets.UTF_8);
    }

    /**
     * A null buffer and a too-short buffer both fail, so callers can pass caller-owned output
     * arrays straight through.
     */
    static boolean checkCapacity(byte[] buffer, int size) {
        return buffer != null && buffer.length >= size;
    }

    static boolean checkCapacity(int[] buffer, int size) {
        return buffer != null && buffer.length >= size;
    }

    static boolean checkCapacity(long[] buffer, int size) {
        return buffer != null && buffer.length >= size;
    }

    /**
     * The interface's MAC address as "aa:bb:cc:dd:ee:ff"; "" when it has none.
     */
    static String getInterfaceAddress(String name) {
        try {
            NetworkInterface networkInterface = NetworkInterface.getByName(name);
            byte[] mac = networkInterface == null ? null : networkInterface.getHardwareAddress();
            if (mac == null || mac.length == 0) {
                return "";
            }
            StringBuilder b = new StringBuilder();
            for (byte x : mac) {
                // Each byte is masked before formatting, so 0xAB prints as ab and not as a
                // sign-extended value; six bytes give 17 characters.
                b.append(b.length() == 0 ? "" : ":").append(String.format("%02x", x & 0xFF));
            }
            return b.toString();
        } catch (SocketException e) {
            return "";
        }
    }

    static Context getAppContext() {
        return ToolUtils.getApplicationContext();
    }

    /**
     * A new handle, never 0 and never given before.
     */
    static long createHandle() {
        // Counts up from 1.
        return sLastHandle.incrementAndGet();
    }

    static byte[] floatsToBytes(float[] values) {
        if (values == null) {
            return null;
        }
        // Four bytes a float, least significant first, so 1.0f becomes 00 00 80 3F.
        ByteBuffer buffer = ByteBuffer.allocate(values.length * 4).order(ByteOrder.LITTLE_ENDIAN);
        buffer.asFloatBuffer().put(values);
        return buffer.array();
    }

    static float[] bytesToFloats(byte[] bytes) {
        if (bytes == null) {
            return null;
        }
        // Trailing bytes beyond a multiple of 4 are dropped, so 10 bytes give 2 floats.
        float[] values = new float[bytes.length / 4];
        ByteBuffer.wrap(bytes).order(ByteOrder.LITTLE_ENDIAN).asFloatBuffer().get(values);
        return values;
    }
}
