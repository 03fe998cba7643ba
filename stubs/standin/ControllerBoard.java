/*
 * Stand-in for the controller board (USB mass storage 0483:5720): it takes bulk-only transport
 * commands (CBW 55 53 42 43, WRITE(10) 0x2A with a 512-byte block, READ(10) 0x28 answered with the
 * 512-byte block and the CSW in one transfer) and in each written block a request packet (AA, cmd,
 * sub-command, sequence, length, data, byte sum), which it checks and answers in the next read
 * block (AA, cmd, sub-command, the same sequence, length, data). An invalid packet gets no answer:
 * the read returns the previous one. It keeps its own state: GPIO levels and properties, the clock,
 * the watchdog, the A/D value, the three serial ports (port 1 carries the RFID module, ports 2 and
 * 3 are buffers a run fills and reads), Wiegand, and the firmware it is sent.
 */
package standin;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.time.LocalDateTime;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class ControllerBoard implements UsbDevices.Device {
    private static final byte[] CSW_HEAD = {0x55, 0x53, 0x42, 0x53};

    private final String version;
    public final Map<Integer, Integer> gpioLevel = new ConcurrentHashMap<>();
    public final Map<Integer, int[]> gpioProperty = new ConcurrentHashMap<>();
    public volatile byte[] encryptKey;
    public volatile int watchdogSeconds;
    public volatile int watchdogFeeds;
    public volatile int adCycle;
    public volatile int adValue;
    public volatile int resets;
    public final Map<Integer, int[]> uartProperty = new ConcurrentHashMap<>();
    /** What the board sent out of each port. */
    public final Map<Integer, ByteArrayOutputStream> uartOut = new ConcurrentHashMap<>();
    private final Map<Integer, ArrayDeque<Byte>> uartIn = new ConcurrentHashMap<>();
    public volatile int[] wiegandProperty;
    public final List<byte[]> wiegandOut = new ArrayList<>();
    private volatile byte[] wiegandIn;
    private final RfidModule rfid;
    private final ByteArrayOutputStream firmware = new ByteArrayOutputStream();
    private int firmwareLength = -1;
    private int firmwareSum;
    private LocalDateTime clock = LocalDateTime.of(2024, 1, 1, 0, 0, 0);
    private long clockSetAt = System.currentTimeMillis();
    private boolean expectData;
    private byte[] reply = new byte[512];
    private final ArrayDeque<byte[]> in = new ArrayDeque<>();

    /** version: what the MCU reports ("... BOOT ..." for a board in boot mode). */
    public ControllerBoard(String version, RfidModule rfid) {
        this.version = version;
        this.rfid = rfid;
    }

    public byte[] firmware() {
        return firmware.toByteArray();
    }

    /** Data arriving on serial port 2 or 3. */
    public synchronized void receive(int port, byte[] data) {
        ArrayDeque<Byte> q = uartIn.computeIfAbsent(port, p -> new ArrayDeque<>());
        for (byte b : data) {
            q.add(b);
        }
    }

    public synchronized void receiveWiegand(byte[] data) {
        wiegandIn = data.clone();
    }

    public synchronized void setClock(LocalDateTime time) {
        clock = time;
        clockSetAt = System.currentTimeMillis();
    }

    @Override
    public int control(int requestType, int request, int value, int index, byte[] buffer, int length) {
        return -1;
    }

    @Override
    public synchronized int bulkOut(int endpoint, byte[] buffer, int length) {
        if (expectData) {
            expectData = false;
            answer(buffer, length);
            in.add(csw(0));
            return length;
        }
        // Only the signature and a 31-byte minimum are checked; the CBW's direction flag, LUN and
        // transfer length are ignored.
        if (length < 31 || buffer[0] != 0x55 || buffer[1] != 0x53 || buffer[2] != 0x42 || buffer[3] != 0x43) {
            return -1;
        }
        // Only WRITE(10) and READ(10) are acted on. Any other command is accepted but queues no
        // status, whereas bulk-only transport sends a CSW after every CBW.
        if (buffer[15] == 0x2A) {
            expectData = true;
        } else if (buffer[15] == 0x28) {
            byte[] block = new byte[512 + 13];
            System.arraycopy(reply, 0, block, 0, 512);
            System.arraycopy(csw(0), 0, block, 512, 13);
            in.add(block);
        }
        return length;
    }

    /**
     * The tag bytes here are fixed rather than copied from the CBW's tag, which bulk-only
     * transport requires the CSW to echo, and the data residue is always zero.
     */
    private static byte[] csw(int status) {
        byte[] csw = new byte[13];
        System.arraycopy(CSW_HEAD, 0, csw, 0, 4);
        csw[4] = 0x04;
        csw[5] = (byte) 0x83;
        csw[6] = 0x57;
        csw[7] = 0x20;
        csw[12] = (byte) status;
        return csw;
    }

    @Override
    public synchronized int bulkIn(int endpoint, byte[] buffer, int length, int timeout) {
        byte[] next = in.poll();
        if (next == null) {
            return -1;
        }
        int n = Math.min(length, next.length);
        System.arraycopy(next, 0, buffer, 0, n);
        return n;
    }

    @Override
    public synchronized void reset() {
        resets++;
        in.clear();
        expectData = false;
    }

    private void answer(byte[] p, int length) {
        if (length < 7 || p[0] != (byte) 0xAA) {
            return;
        }
        int dataLength = ((p[4] & 0xFF) << 8) | (p[5] & 0xFF);
        if (6 + dataLength >= length) {
            return;
        }
        byte sum = 0;
        for (int i = 0; i < 6 + dataLength; i++) {
            sum += p[i];
        }
        if (sum != p[6 + dataLength]) {
            return;
        }
        byte[] data = new byte[dataLength];
        System.arraycopy(p, 6, data, 0, dataLength);
        byte[] out = handle(p[1] & 0xFF, p[2] & 0xFF, data);
        reply = new byte[512];
        reply[0] = (byte) 0xAA;
        reply[1] = p[1];
        reply[2] = p[2];
        reply[3] = p[3];
        reply[4] = (byte) (out.length >> 8);
        reply[5] = (byte) out.length;
        System.arraycopy(out, 0, reply, 6, out.length);
    }

    private static byte bcd(int v) {
        return (byte) (((v / 10) << 4) | (v % 10));
    }

    private static int unbcd(byte b) {
        return ((b >> 4) & 0x0F) * 10 + (b & 0x0F);
    }

    private byte[] handle(int cmd, int sub, byte[] data) {
        switch ((cmd << 8) | sub) {
            case 0x0001:
                return version.getBytes(StandardCharsets.US_ASCII);
            case 0x0002:
                watchdogFeeds++;
                return new byte[] {(byte) (watchdogSeconds > 0 ? 1 : 0), 0};
            case 0x0003:
                return new byte[] {0, (byte) (wiegandIn != null ? 1 : 0), (byte) (pending(1) ? 1 : 0),
                        (byte) (pending(3) ? 1 : 0), (byte) (pending(2) ? 1 : 0)};
            case 0x0004:
                encryptKey = data.clone();
                return new byte[0];
            case 0x0100:
                if (data.length == 2) {
                    adCycle = ((data[0] & 0xFF) << 8) | (data[1] & 0xFF);
                    return new byte[0];
                }
                return new byte[] {(byte) (adValue >> 8), (byte) adValue};
            case 0x0200:
                int hour = unbcd((byte) (data[2] & 0x7F));
                setClock(LocalDateTime.of(2000 + unbcd(data[6]), unbcd(data[5]), unbcd(data[4]), hour, unbcd(data[1]), unbcd(data[0])));
                return new byte[0];
            case 0x0201:
                LocalDateTime now = clock.plusSeconds((System.currentTimeMillis() - clockSetAt) / 1000);
                return new byte[] {bcd(now.getSecond()), bcd(now.getMinute()), bcd(now.getHour()),
                        (byte) (now.getDayOfWeek().getValue() % 7), bcd(now.getDayOfMonth()), bcd(now.getMonthValue()),
                        bcd(now.getYear() - 2000)};
            case 0x0300:
                return new byte[] {data[0], (byte) (int) gpioLevel.getOrDefault((int) data[0], 0)};
            case 0x0301:
                gpioLevel.put((int) data[0], (int) data[1]);
                return new byte[0];
            case 0x0302:
                gpioProperty.put((int) data[0], new int[] {data[1], data[2]});
                return new byte[0];
            case 0x0400:
                wiegandOut.add(data.clone());
                return new byte[0];
            case 0x0401:
                wiegandProperty = new int[] {data[0] & 0xFF, ((data[1] & 0xFF) << 8) | (data[2] & 0xFF), data[3] & 0xFF};
                return new byte[0];
            case 0x0500:
                byte[] w = wiegandIn == null ? new byte[0] : wiegandIn;
                wiegandIn = null;
                return w;
            case 0x0700:
                watchdogSeconds = ((data[0] & 0xFF) << 8) | (data[1] & 0xFF);
                return new byte[0];
            case 0x0900:
                firmware.reset();
                firmwareLength = ((data[0] & 0xFF) << 8) | (data[1] & 0xFF);
                firmwareSum = (byte) (((data[2] & 0xFF) << 8) | (data[3] & 0xFF));
                return new byte[0];
            case 0x0901:
                firmware.write(data, 0, data.length);
                return new byte[0];
            case 0x0902:
                byte[] got = firmware.toByteArray();
                byte sum = 0;
                for (int i = 0; i < Math.min(firmwareLength, got.length); i++) {
                    sum += got[i];
                }
                boolean ok = firmwareLength >= 0 && got.length >= firmwareLength && sum == (byte) firmwareSum;
                return new byte[] {(byte) (ok ? 0 : 1), 0};
            default:
                break;
        }
        int port = cmd == 0x08 ? 1 : cmd == 0x0B ? 2 : cmd == 0x06 ? 3 : 0;
        if (port == 0) {
            return new byte[0];
        }
        switch (sub) {
            case 0:
                uartProperty.put(port, new int[] {data[0], data[1], data[2], data[3]});
                return new byte[0];
            case 1:
                byte[] bytes = new byte[data.length - 1];
                System.arraycopy(data, 1, bytes, 0, bytes.length);
                uartOut.computeIfAbsent(port, p -> new ByteArrayOutputStream()).writeBytes(bytes);
                if (port == 1 && rfid != null) {
                    byte[] answer = rfid.answer(bytes, uartProperty.getOrDefault(1, new int[] {7})[0]);
                    if (answer != null) {
                        receive(1, answer);
                    }
                }
                return new byte[0];
            default:
                ArrayDeque<Byte> q = uartIn.computeIfAbsent(port, p -> new ArrayDeque<>());
                int n = Math.min(500, q.size());
                byte[] chunk = new byte[1 + n];
                chunk[0] = (byte) (q.size() > 500 ? 0 : 0xFF);
                for (int i = 0; i < n; i++) {
                    chunk[1 + i] = q.poll();
                }
                return chunk;
        }
    }

    private boolean pending(int port) {
        ArrayDeque<Byte> q = uartIn.get(port);
        return q != null && !q.isEmpty();
    }
}
