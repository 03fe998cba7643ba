/*
 * Stand-in for a USB fingerprint module (device 0x1B55:0x0120 class): it takes command frames by
 * vendor control request and answers by bulk transfer, in the 13-byte framing (70 | cmd | param
 * LE | size LE | flag | header sum | 0A, then payload and its LE byte sum). It keeps its options,
 * the finger image a run places on it, the templates it derives from images (16 x 32 block means
 * of the image), an uploaded template to verify against, and the firmware it is sent.
 */
package standin;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayDeque;
import java.util.HashMap;
import java.util.Map;

public class FingerprintModuleDevice implements UsbDevices.Device {
    public static final int TEMPLATE_LENGTH = 512;
    static final byte OK = 0x00;
    static final byte SUCCESS = 0x61;
    static final byte HAVE_FINGER = 0x62;
    static final byte NO_DATA = 0x63;
    static final byte NO_PRESS = 0x69;
    static final byte ERROR_DATA = (byte) 0x82;
    static final byte CORRECT_DATA = (byte) 0x83;
    private static final int CHUNK = 8192;

    private final Map<Integer, Integer> options = new HashMap<>();
    private final Map<Integer, Integer> saved = new HashMap<>();
    private final String serialNumber;
    private final ArrayDeque<byte[]> replies = new ArrayDeque<>();
    private byte[] image;
    private int width;
    private int height;
    private byte[] uploaded;
    private ArrayDeque<byte[]> imagePackets;
    private ByteArrayOutputStream firmware;
    private byte[] installed;
    private int resets;

    /** firmware: four characters, as "1.23". */
    public FingerprintModuleDevice(String firmware, String serialNumber) {
        this.serialNumber = serialNumber;
        byte[] v = firmware.getBytes(StandardCharsets.US_ASCII);
        options.put(0x6E, (v[0] << 24) | (v[1] << 16) | (v[2] << 8) | v[3]);
        options.put(0xAA, 0x0B);
        options.put(0xA7, 0x31);
    }

    public synchronized void place(byte[] image, int width, int height) {
        this.image = image.clone();
        this.width = width;
        this.height = height;
    }

    public synchronized void lift() {
        image = null;
    }

    public synchronized Integer option(int id) {
        return options.get(id);
    }

    public synchronized Integer savedOption(int id) {
        return saved.get(id);
    }

    public synchronized byte[] installedFirmware() {
        return installed;
    }

    public synchronized int resets() {
        return resets;
    }

    /** The template of an image: the mean of each of 16 x 32 blocks. */
    public static byte[] template(byte[] image, int width, int height) {
        byte[] t = new byte[TEMPLATE_LENGTH];
        for (int by = 0; by < 32; by++) {
            for (int bx = 0; bx < 16; bx++) {
                long sum = 0;
                int n = 0;
                for (int y = by * height / 32; y < (by + 1) * height / 32; y++) {
                    for (int x = bx * width / 16; x < (bx + 1) * width / 16; x++) {
                        sum += image[y * width + x] & 0xFF;
                        n++;
                    }
                }
                t[by * 16 + bx] = (byte) (n == 0 ? 0 : sum / n);
            }
        }
        return t;
    }

    /** Two templates match when their blocks differ by less than 8 on average. */
    static boolean matches(byte[] a, byte[] b) {
        return FingerReaders.score(a, b) > 92;
    }

    @Override
    public synchronized int control(int requestType, int request, int value, int index, byte[] buffer, int length) {
        if (request != 0xFA || buffer == null || length < 13 || buffer[0] != 0x70 || buffer[12] != 0x0A) {
            return -1;
        }
        int sum = 0;
        for (int i = 0; i < 11; i++) {
            sum += buffer[i];
        }
        int size = le(buffer, 6);
        if ((byte) sum != buffer[11] || size < 0 || 13 + size > length) {
            return -1;
        }
        byte[] payload = new byte[Math.max(0, size - 4)];
        System.arraycopy(buffer, 13, payload, 0, payload.length);
        if (size > 0 && byteSum(payload) != le(buffer, 13 + payload.length)) {
            return -1;
        }
        answer(buffer[1], le(buffer, 2), buffer[10], payload);
        return length;
    }

    private void answer(byte cmd, int param, byte flag, byte[] payload) {
        switch (cmd & 0xFF) {
            case 0x11:
                options.put(flag & 0xFF, param);
                reply(cmd, 0, OK);
                break;
            case 0x12:
                saved.putAll(options);
                reply(cmd, 0, OK);
                break;
            case 0x13:
                if ((flag & 0xFF) == 0x6F) {
                    reply(cmd, 0, OK, serialNumber.getBytes(StandardCharsets.US_ASCII));
                } else {
                    Integer v = options.get(flag & 0xFF);
                    reply(cmd, v == null ? 0 : v, v == null ? NO_DATA : OK);
                }
                break;
            case 0xFC:
                if (image == null) {
                    reply(cmd, 0, NO_PRESS);
                } else {
                    reply(cmd, 0, OK, template(image, width, height));
                }
                break;
            case 0x83:
                if (flag == CORRECT_DATA && imagePackets != null) {
                    byte[] next = imagePackets.poll();
                    if (next != null) {
                        replies.add(next);
                    }
                } else if (flag == ERROR_DATA) {
                    imagePackets = null;
                } else if (image == null) {
                    reply(cmd, 0, NO_DATA);
                } else {
                    reply(cmd, 0, OK);
                    sendImage();
                }
                break;
            case 0x93:
                uploaded = payload.length >= TEMPLATE_LENGTH ? payload : null;
                reply(cmd, 0, uploaded != null ? SUCCESS : ERROR_DATA);
                break;
            case 0x90:
                if (image == null) {
                    reply(cmd, 0, NO_PRESS);
                } else {
                    reply(cmd, 0, uploaded != null && matches(uploaded, template(image, width, height)) ? SUCCESS : ERROR_DATA);
                }
                break;
            case 0x88:
                if (image == null) {
                    reply(cmd, 0, NO_PRESS);
                } else {
                    reply(cmd, 0, HAVE_FINGER);
                    reply(cmd, 0, HAVE_FINGER);
                    reply(cmd, 0, SUCCESS, template(image, width, height));
                }
                break;
            case 0x72:
                upgrade(cmd, param, payload);
                break;
            case 0xD0:
                resets++;
                reply(cmd, 0, OK);
                break;
            default:
                reply(cmd, 0, OK);
        }
    }

    private void upgrade(byte cmd, int param, byte[] payload) {
        if (payload.length == 0) {
            firmware = new ByteArrayOutputStream();
            reply(cmd, 0, SUCCESS);
            return;
        }
        if (firmware == null) {
            reply(cmd, 0, ERROR_DATA);
            return;
        }
        firmware.write(payload, 0, payload.length);
        reply(cmd, 0, CORRECT_DATA);
        if ((param >>> 16) + 1 == (param & 0xFFFF)) {
            installed = firmware.toByteArray();
            firmware = null;
            reply(cmd, 0, SUCCESS);
        }
    }

    /** Packet 0 carries the image header, the next ones the pixels; each after the host's ack. */
    private void sendImage() {
        int length = width * height;
        int count = 1 + (length + CHUNK - 1) / CHUNK;
        imagePackets = new ArrayDeque<>();
        byte[] header = new byte[28];
        putLe(header, 0, width);
        putLe(header, 4, height);
        putLe(header, 20, length);
        putLe(header, 24, TEMPLATE_LENGTH);
        replies.add(extFrame(count, 0, header));
        for (int i = 1; i < count; i++) {
            int from = (i - 1) * CHUNK;
            byte[] part = new byte[Math.min(CHUNK, length - from)];
            System.arraycopy(image, from, part, 0, part.length);
            imagePackets.add(extFrame(count, i, part));
        }
    }

    private void reply(byte cmd, int param, byte flag) {
        reply(cmd, param, flag, new byte[0]);
    }

    private void reply(byte cmd, int param, byte flag, byte[] payload) {
        replies.add(frame(cmd, param, flag, payload));
    }

    private static byte[] extFrame(int count, int index, byte[] payload) {
        return frame((byte) 0x83, (count & 0xFFFF) | (index << 16), OK, payload);
    }

    public static byte[] frame(byte cmd, int param, byte flag, byte[] payload) {
        int size = payload.length == 0 ? 0 : payload.length + 4;
        byte[] f = new byte[13 + size];
        f[0] = 0x70;
        f[1] = cmd;
        putLe(f, 2, param);
        putLe(f, 6, size);
        f[10] = flag;
        int sum = 0;
        for (int i = 0; i < 11; i++) {
            sum += f[i];
        }
        f[11] = (byte) sum;
        f[12] = 0x0A;
        if (size > 0) {
            System.arraycopy(payload, 0, f, 13, payload.length);
            putLe(f, 13 + payload.length, byteSum(payload));
        }
        return f;
    }

    @Override
    public int bulkOut(int endpoint, byte[] buffer, int length) {
        return -1;
    }

    @Override
    public synchronized int bulkIn(int endpoint, byte[] buffer, int length, int timeout) {
        byte[] next = replies.peek();
        if (next == null) {
            return -1;
        }
        int n = Math.min(length, next.length);
        System.arraycopy(next, 0, buffer, 0, n);
        replies.poll();
        if (n < next.length) {
            byte[] rest = new byte[next.length - n];
            System.arraycopy(next, n, rest, 0, rest.length);
            replies.addFirst(rest);
        }
        return n;
    }

    @Override
    public synchronized void reset() {
        resets++;
        replies.clear();
    }

    private static int byteSum(byte[] b) {
        int sum = 0;
        for (byte x : b) {
            sum += x & 0xFF;
        }
        return sum;
    }

    private static int le(byte[] b, int at) {
        return (b[at] & 0xFF) | ((b[at + 1] & 0xFF) << 8) | ((b[at + 2] & 0xFF) << 16) | ((b[at + 3] & 0xFF) << 24);
    }

    private static void putLe(byte[] b, int at, int v) {
        b[at] = (byte) v;
        b[at + 1] = (byte) (v >> 8);
        b[at + 2] = (byte) (v >> 16);
        b[at + 3] = (byte) (v >> 24);
    }
}
