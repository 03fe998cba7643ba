/*
 * Stand-in for the ID-card reader (a SAM module on a serial line). It answers the frames the
 * SDK sends (AA AA AA 96 69 | length | cmd | para | data | xor) for the card a run places on
 * it: reset 10 FF, status 11 FF, SAM id 12 FF, find 20 01, select 20 02, read 30 01 / 30 10 and
 * manage number 30 05. It replies only to a whole valid frame and never sends unasked. A read
 * needs a find and a select before it, as on a real reader.
 */
package standin;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;

public class IdCardReaderDevice implements SerialDevices.Device {
    static final byte OK = (byte) 0x90;
    static final byte FOUND = (byte) 0x9F;
    static final byte FIND_FAILED = (byte) 0x80;
    static final byte SELECT_FAILED = (byte) 0x81;
    static final byte READ_FAILED = (byte) 0x41;
    static final byte UNKNOWN_COMMAND = (byte) 0x21;
    private static final byte[] SYNC = {(byte) 0xAA, (byte) 0xAA, (byte) 0xAA, (byte) 0x96, 0x69};

    /** A card as it is stored: its 256-byte text block, photo block and fingerprint block. */
    public static class Card {
        final byte[] text;
        final byte[] photo;
        final byte[] fingerprint;
        byte[] manageNumber = new byte[24];

        public Card(String text, byte[] photo, byte[] fingerprint) {
            this.text = new byte[256];
            byte[] encoded = text.getBytes(StandardCharsets.UTF_16LE);
            System.arraycopy(encoded, 0, this.text, 0, Math.min(encoded.length, 256));
            this.photo = photo == null ? new byte[0] : photo;
            this.fingerprint = fingerprint == null ? new byte[0] : fingerprint;
        }

        /** A resident ID card; dates as yyyyMMdd, sex "1" or "2", nation a two-digit code. */
        public static Card idCard(String name, String sex, String nation, String birth, String address,
                                  String id, String depart, String validFrom, String validTo, byte[] photoBgr) {
            String text = pad(name, 15) + pad(sex, 1) + pad(nation, 2) + pad(birth, 8) + pad(address, 35)
                    + pad(id, 18) + pad(depart, 15) + pad(validFrom, 8) + pad(validTo, 8);
            return new Card(pad(text, 128), photoBgr == null ? null : WltCodec.encode(photoBgr), null);
        }

        public Card withFingerprint(byte[] fingerprint) {
            Card card = new Card(new String(text, StandardCharsets.UTF_16LE), photo, fingerprint);
            card.manageNumber = manageNumber;
            return card;
        }

        public Card withManageNumber(byte[] manageNumber) {
            this.manageNumber = manageNumber.clone();
            return this;
        }

        static String pad(String field, int width) {
            StringBuilder b = new StringBuilder(field.length() > width ? field.substring(0, width) : field);
            while (b.length() < width) {
                b.append(' ');
            }
            return b.toString();
        }
    }

    private final byte[] samId;
    private volatile Card card;
    private boolean found;
    private boolean selected;

    /** samId: the 16 bytes the reader's SAM module reports. */
    public IdCardReaderDevice(byte[] samId) {
        this.samId = samId.clone();
    }

    public synchronized void place(Card card) {
        this.card = card;
        found = false;
        selected = false;
    }

    public synchronized void remove() {
        place(null);
    }

    @Override
    public void serve(InputStream in, OutputStream out) throws IOException {
        ByteArrayOutputStream pending = new ByteArrayOutputStream();
        byte[] chunk = new byte[4096];
        int n;
        while ((n = in.read(chunk)) > 0) {
            pending.write(chunk, 0, n);
            byte[] buffer = pending.toByteArray();
            int used = answerFrames(buffer, out);
            pending.reset();
            pending.write(buffer, used, buffer.length - used);
        }
    }

    /** Answers each whole frame in buffer; returns how many bytes were used up. */
    int answerFrames(byte[] buffer, OutputStream out) throws IOException {
        int at = 0;
        while (true) {
            int start = indexOfSync(buffer, at);
            if (start < 0) {
                return Math.max(at, buffer.length - SYNC.length + 1);
            }
            if (start + 7 > buffer.length) {
                return start;
            }
            int length = ((buffer[start + 5] & 0xFF) << 8) | (buffer[start + 6] & 0xFF);
            int end = start + 7 + length;
            if (end > buffer.length) {
                return start;
            }
            byte xor = 0;
            for (int i = start + 5; i < end - 1; i++) {
                xor ^= buffer[i];
            }
            if (length >= 3 && xor == buffer[end - 1]) {
                byte[] data = new byte[length - 3];
                System.arraycopy(buffer, start + 9, data, 0, data.length);
                out.write(reply(buffer[start + 7], buffer[start + 8], data));
                out.flush();
            }
            at = end;
        }
    }

    private static int indexOfSync(byte[] buffer, int from) {
        outer:
        for (int i = from; i + SYNC.length <= buffer.length; i++) {
            for (int j = 0; j < SYNC.length; j++) {
                if (buffer[i + j] != SYNC[j]) {
                    continue outer;
                }
            }
            return i;
        }
        return -1;
    }

    synchronized byte[] reply(byte cmd, byte para, byte[] data) {
        switch (((cmd & 0xFF) << 8) | (para & 0xFF)) {
            case 0x10FF:
                found = false;
                selected = false;
                return frame(OK);
            case 0x11FF:
                return frame(OK);
            case 0x12FF:
                return frame(OK, samId);
            case 0x2001:
                found = card != null;
                return frame(found ? FOUND : FIND_FAILED);
            case 0x2002:
                selected = found && card != null;
                return frame(selected ? OK : SELECT_FAILED, new byte[8]);
            case 0x3001:
            case 0x3010:
                if (!selected || card == null) {
                    return frame(READ_FAILED);
                }
                found = false;
                selected = false;
                return frame(OK, record(card, para == 0x10));
            case 0x3005:
                return card != null && selected ? frame(OK, card.manageNumber) : frame(READ_FAILED);
            default:
                return frame(UNKNOWN_COMMAND);
        }
    }

    /** The read data: big-endian lengths (text, photo[, fingerprint]) then the blocks. */
    static byte[] record(Card card, boolean withFingerprint) {
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        writeLength(b, card.text.length);
        writeLength(b, card.photo.length);
        if (withFingerprint) {
            writeLength(b, card.fingerprint.length);
        }
        b.writeBytes(card.text);
        b.writeBytes(card.photo);
        if (withFingerprint) {
            b.writeBytes(card.fingerprint);
        }
        return b.toByteArray();
    }

    private static void writeLength(ByteArrayOutputStream b, int length) {
        b.write(length >> 8);
        b.write(length);
    }

    /** AA AA AA 96 69 | length | 00 00 sw3 | data | xor of length to data. */
    static byte[] frame(byte sw3, byte... data) {
        int length = 4 + data.length;
        byte[] f = new byte[7 + length];
        System.arraycopy(SYNC, 0, f, 0, SYNC.length);
        f[5] = (byte) (length >> 8);
        f[6] = (byte) length;
        f[9] = sw3;
        System.arraycopy(data, 0, f, 10, data.length);
        byte xor = 0;
        for (int i = 5; i < f.length - 1; i++) {
            xor ^= f[i];
        }
        f[f.length - 1] = xor;
        return f;
    }
}
