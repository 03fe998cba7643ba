/*
 * Stand-in for the optical fingerprint reader (a 1600 x 1200 sensor behind vendor requests):
 * init 0xE0, GPIO 0xE1/0xE2 (line 1 reads 1 while a finger is on it), sensor registers 0xE3,
 * raw image 0xE5 then bulk reads, EEPROM 0xE7 (its calibration, with valid checksums) and the
 * licence challenge 0xF3, which it answers from its own key. The raw image is the one a run places
 * on it.
 */
package standin;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

public class OpticalReaderDevice implements UsbDevices.Device {
    public static final int RAW_WIDTH = 1600;
    public static final int RAW_HEIGHT = 1200;
    private final int key;
    private final byte[] eeprom = new byte[256];
    /** The challenge codes the reader was asked, in order. */
    public final List<Integer> challenges = new CopyOnWriteArrayList<>();
    public final Map<Integer, Integer> gpio = new ConcurrentHashMap<>();
    public final Map<Integer, Integer> registers = new ConcurrentHashMap<>();
    private volatile byte[] raw;
    private byte[] pending;
    private int pendingAt;
    private volatile boolean initialised;

    /** key: the reader's own licence key; the target image is dstWidth x dstHeight. */
    public OpticalReaderDevice(int key, int dstWidth, int dstHeight) {
        this.key = key;
        int[] distortion = {0, 0, RAW_WIDTH, RAW_HEIGHT, 200, 100, 1400, 100, 200, 1100, 1400, 1100, dstWidth, dstHeight};
        putWords(0, distortion, true);
        putWords(38, new int[] {10, 10, 290, 390}, true);
        putWords(48, new int[] {0x0200, 0x20, 0x21, 0x22, 0x23}, true);
        putWords(106, new int[] {800, 600}, false);
        int sum = 1;
        for (int i = 0; i < 9; i++) {
            eeprom[112 + i] = (byte) (i < 6 ? 0x10 + i : 0);
            sum += eeprom[112 + i];
        }
        eeprom[121] = (byte) sum;
    }

    /** Little-endian words at addr, then (with a sum) 1 plus their sum. */
    private void putWords(int addr, int[] words, boolean withSum) {
        int sum = 1;
        int at = addr;
        for (int w : words) {
            eeprom[at++] = (byte) w;
            eeprom[at++] = (byte) (w >> 8);
            sum += w;
        }
        if (withSum) {
            eeprom[at++] = (byte) sum;
            eeprom[at] = (byte) (sum >> 8);
        }
    }

    public boolean initialised() {
        return initialised;
    }

    public void place(byte[] raw) {
        this.raw = raw.clone();
    }

    public void lift() {
        raw = null;
    }

    /** The reader's answer to a challenge code. */
    public int answer(int code) {
        return Integer.rotateLeft(code ^ key, 7);
    }

    @Override
    public synchronized int control(int requestType, int request, int value, int index, byte[] buffer, int length) {
        switch (request) {
            case 0xE0:
                initialised = true;
                return 0;
            case 0xE1:
                gpio.put(index & 0xFF, value & 0xFFFF);
                return 0;
            case 0xE2:
                buffer[0] = (byte) (index == 1 ? (raw != null ? 1 : 0) : gpio.getOrDefault(index, 0));
                return 1;
            case 0xE3:
                registers.put(index & 0xFF, value & 0xFF);
                return 0;
            case 0xE5:
                pending = raw;
                pendingAt = 0;
                return 0;
            case 0xE7:
                buffer[0] = eeprom[index & 0xFF];
                return 1;
            case 0xF3:
                int code = (value << 16) | (index & 0xFFFF);
                challenges.add(code);
                int a = answer(code);
                buffer[0] = (byte) a;
                buffer[1] = (byte) (a >> 8);
                buffer[2] = (byte) (a >> 16);
                buffer[3] = (byte) (a >> 24);
                return 4;
            default:
                return -1;
        }
    }

    @Override
    public int bulkOut(int endpoint, byte[] buffer, int length) {
        return -1;
    }

    @Override
    public synchronized int bulkIn(int endpoint, byte[] buffer, int length, int timeout) {
        if (pending == null || pendingAt >= pending.length) {
            return -1;
        }
        int n = Math.min(length, pending.length - pendingAt);
        System.arraycopy(pending, pendingAt, buffer, 0, n);
        pendingAt += n;
        return n;
    }
}
