/*
 * Stand-in for the RFID reader module on the controller board's serial port 1: frames
 * FF AA 00 len cmd data bcc BB in, AA 00 len status data bcc BB out (bcc: XOR from the 00 through
 * the data). It answers only at its own baud rate, reports its type ("133" and so on), and works
 * on the Mifare card a run places on it: its serial number and 64 blocks, each sector's key A in
 * its trailer block.
 */
package standin;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

public class RfidModule {
    static final int NO_CARD = 0x83;
    static final int AUTH_FAILED = 0x85;
    static final int BAD_COMMAND = 0x8F;

    /** A Mifare card: serial number and 64 blocks, keys A FF FF FF FF FF FF. */
    public static class Card {
        final byte[] snr;
        /**
         * Block 0 starts as all zeros here and can be overwritten with command 0x21, unlike a real
         * Mifare Classic card, whose block 0 holds its serial number and manufacturer data and
         * cannot be written.
         */
        final byte[][] blocks = new byte[64][16];

        public Card(byte[] snr) {
            this.snr = snr.clone();
            for (int sector = 0; sector < 16; sector++) {
                byte[] trailer = blocks[sector * 4 + 3];
                Arrays.fill(trailer, 0, 6, (byte) 0xFF);
                trailer[6] = (byte) 0xFF;
                trailer[7] = 0x07;
                trailer[8] = (byte) 0x80;
                trailer[9] = 0x69;
                Arrays.fill(trailer, 10, 16, (byte) 0xFF);
            }
        }

        public byte[] block(int index) {
            return blocks[index].clone();
        }
    }

    private final String type;
    private final int baudIndex;
    private volatile Card card;

    /** type: the three characters it reports; baudIndex: the board's code for its rate (7 is 115200, 3 is 9600). */
    public RfidModule(String type, int baudIndex) {
        this.type = type;
        this.baudIndex = baudIndex;
    }

    public void place(Card card) {
        this.card = card;
    }

    /** The module's answer to bytes sent at that rate; null when it stays silent. */
    byte[] answer(byte[] f, int baud) {
        if (baud != baudIndex || f.length < 7 || f[0] != (byte) 0xFF || f[1] != (byte) 0xAA) {
            return null;
        }
        int len = f[3] & 0xFF;
        if (f.length < len + 6 || f[len + 5] != (byte) 0xBB) {
            return null;
        }
        byte bcc = 0;
        for (int i = 2; i <= len + 3; i++) {
            bcc ^= f[i];
        }
        if (bcc != f[len + 4]) {
            return null;
        }
        byte[] data = Arrays.copyOfRange(f, 5, len + 4);
        Card c = card;
        switch (f[4] & 0xFF) {
            case 0x86:
                return reply(0, concat(new byte[] {0}, type.getBytes(StandardCharsets.US_ASCII)));
            case 0x25:
            case 0x26:
                return c == null ? error(NO_CARD) : reply(0, c.snr);
            case 0x30:
                return c == null ? error(NO_CARD) : reply(0, concat(new byte[] {1}, c.snr));
            case 0x20:
            case 0x21:
                if (c == null) {
                    return error(NO_CARD);
                }
                int block = data[2] & 0xFF;
                if (block > 63 || !Arrays.equals(Arrays.copyOfRange(data, 3, 9), Arrays.copyOfRange(c.blocks[block / 4 * 4 + 3], 0, 6))) {
                    return error(AUTH_FAILED);
                }
                if ((f[4] & 0xFF) == 0x20) {
                    // Reading a trailer block returns its key A as stored, unlike a real Mifare
                    // Classic card, which always reads key A back as zeros.
                    return reply(0, concat(c.snr, c.blocks[block]));
                }
                System.arraycopy(data, 9, c.blocks[block], 0, 16);
                return reply(0, new byte[0]);
            default:
                return error(BAD_COMMAND);
        }
    }

    private static byte[] concat(byte[] a, byte[] b) {
        byte[] r = Arrays.copyOf(a, a.length + b.length);
        System.arraycopy(b, 0, r, a.length, b.length);
        return r;
    }

    private static byte[] error(int code) {
        return reply(code, new byte[] {(byte) code});
    }

    private static byte[] reply(int status, byte[] data) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(0xAA);
        out.write(0);
        out.write(1 + data.length);
        out.write(status);
        out.writeBytes(data);
        byte bcc = 0;
        byte[] body = out.toByteArray();
        for (int i = 1; i < body.length; i++) {
            bcc ^= body[i];
        }
        out.write(bcc);
        out.write(0xBB);
        return out.toByteArray();
    }
}
