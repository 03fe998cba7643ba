/*
 * Stand-in for the ID-card reader (a SAM module on a serial line). It answers the frames the
 * SDK sends (AA AA AA 96 69 | length | cmd | para | data | xor) for the card a run places on
 * it: reset 10 FF, status 11 FF, SAM id 12 FF, find 20 01, select 20 02, read 30 01 / 30 10 and
 * manage number 30 05. It replies only to a whole valid frame and never sends unasked. A read
 * needs a find and a select before it, as on a real reader. IC-card commands come in frames of
 * their own (02 | length | cmd | data | xor, answered 02 | length | cmd | status | data | xor,
 * status 0 for success) and act on the IC card placed on it, whose blocks it keeps. usbHid()
 * puts the same reader on a USB-HID link, where frames have no sync bytes.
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
    private static final byte ICSTX = 0x02;
    private static final byte[] SYNC = {(byte) 0xAA, (byte) 0xAA, (byte) 0xAA, (byte) 0x96, 0x69};

    /** A card as it is stored: its 256-byte text block, photo block and fingerprint block. */
    public static class Card {
        final byte[] text;
        final byte[] photo;
        final byte[] fingerprint;
        byte[] manageNumber = new byte[24];
        byte[] chipNumber = new byte[8];
        byte[] dnCode = new byte[16];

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

        /** A Hong Kong/Macao/Taiwan residence permit: the ID layout, a pass number and an issue count. */
        public static Card residencePermit(String name, String sex, String birth, String address, String id,
                                           String depart, String validFrom, String validTo, String passNumber,
                                           String issueCount, byte[] photoBgr) {
            String text = pad(name, 15) + pad(sex, 1) + pad("", 2) + pad(birth, 8) + pad(address, 35)
                    + pad(id, 18) + pad(depart, 15) + pad(validFrom, 8) + pad(validTo, 8)
                    + pad(passNumber, 9) + pad(issueCount, 2);
            return new Card(pad(pad(text, 124) + "J", 128), photoBgr == null ? null : WltCodec.encode(photoBgr), null);
        }

        /** A foreigner's permanent residence card. */
        public static Card foreignerCard(String enName, String sex, String number, String countryCode, String cnName,
                                         String validFrom, String validTo, String birth, String authority, byte[] photoBgr) {
            String text = pad(enName, 60) + pad(sex, 1) + pad(number, 15) + pad(countryCode, 3) + pad(cnName, 15)
                    + pad(validFrom, 8) + pad(validTo, 8) + pad(birth, 8) + pad("01", 2) + pad(authority, 4) + "I";
            return new Card(pad(text, 128), photoBgr == null ? null : WltCodec.encode(photoBgr), null);
        }

        public Card withFingerprint(byte[] fingerprint) {
            Card card = new Card(new String(text, StandardCharsets.UTF_16LE), photo, fingerprint);
            card.manageNumber = manageNumber;
            card.chipNumber = chipNumber;
            card.dnCode = dnCode;
            return card;
        }

        public Card withManageNumber(byte[] manageNumber) {
            this.manageNumber = manageNumber.clone();
            return this;
        }

        /** The chip's physical number (8 bytes) and its DN code. */
        public Card withChip(byte[] chipNumber, byte[] dnCode) {
            this.chipNumber = chipNumber.clone();
            this.dnCode = dnCode.clone();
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

    /** An IC card: a Mifare serial number and 64 blocks of 16 bytes under one key, an ISO 15693 UID, a bank card number. */
    public static class IcCard {
        final byte[] snr;
        final byte[] key;
        /**
         * All 64 blocks share this one key in this stub, and writing a sector's trailer block
         * changes no key; on a real Mifare Classic 1K card, each sector's trailer block holds that
         * sector's own keys.
         */
        final byte[][] blocks = new byte[64][16];
        final byte[] uid;
        final String bankNumber;

        public IcCard(byte[] snr, byte[] key, byte[] uid, String bankNumber) {
            this.snr = snr.clone();
            this.key = key.clone();
            this.uid = uid == null ? null : uid.clone();
            this.bankNumber = bankNumber;
        }

        public IcCard block(int sector, int block, byte[] data) {
            System.arraycopy(data, 0, blocks[sector * 4 + block], 0, 16);
            return this;
        }
    }

    static final byte IC_OK = 0;
    static final byte IC_NO_CARD = 1;
    static final byte IC_AUTH_FAILED = 2;
    static final byte IC_BAD_COMMAND = 3;
    private static final byte[] VERSION = "IDR-IC 1.0".getBytes(StandardCharsets.US_ASCII);

    private final byte[] samId;
    private volatile Card card;
    private volatile IcCard icCard;
    private boolean found;
    private boolean selected;

    /** samId: the 16 bytes the reader's SAM module reports. */
    public IdCardReaderDevice(byte[] samId) {
        this.samId = samId.clone();
    }

    public synchronized void place(IcCard icCard) {
        place((Card) null);
        this.icCard = icCard;
    }

    public synchronized void place(Card card) {
        this.card = card;
        this.icCard = null;
        found = false;
        selected = false;
    }

    public synchronized void remove() {
        place((Card) null);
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
        while (at < buffer.length) {
            boolean ic = buffer[at] == ICSTX;
            if (!ic && buffer[at] != SYNC[0]) {
                at++;
                continue;
            }
            int head = ic ? 3 : 7;
            if (at + head > buffer.length) {
                return at;
            }
            if (!ic && indexOfSync(buffer, at) != at) {
                at++;
                continue;
            }
            int length = ((buffer[at + head - 2] & 0xFF) << 8) | (buffer[at + head - 1] & 0xFF);
            int end = at + head + length + (ic ? 1 : 0);
            if (end > buffer.length) {
                return at;
            }
            byte xor = 0;
            for (int i = at + head - 2; i < end - 1; i++) {
                xor ^= buffer[i];
            }
            if (xor == buffer[end - 1] && length >= (ic ? 1 : 3)) {
                int dataAt = at + head + (ic ? 1 : 2);
                byte[] data = new byte[end - 1 - dataAt];
                System.arraycopy(buffer, dataAt, data, 0, data.length);
                out.write(ic ? icReply(buffer[at + 3], data) : reply(buffer[at + 7], buffer[at + 8], data));
                out.flush();
            }
            at = end;
        }
        return at;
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

    synchronized byte[] icReply(byte cmd, byte[] data) {
        IcCard ic = icCard;
        switch (cmd & 0xFF) {
            case 0x86:
                return icFrame(cmd, IC_OK, VERSION);
            case 0x26:
                return card != null ? icFrame(cmd, IC_OK, card.chipNumber) : icFrame(cmd, IC_NO_CARD, IC_NO_CARD);
            case 0x29:
                return card != null ? icFrame(cmd, IC_OK, card.dnCode) : icFrame(cmd, IC_NO_CARD, IC_NO_CARD);
            default:
                break;
        }
        if (ic == null) {
            return icFrame(cmd, IC_NO_CARD, IC_NO_CARD);
        }
        switch (cmd & 0xFF) {
            case 0x25:
                byte[] snr = new byte[1 + ic.snr.length];
                snr[0] = (byte) ic.snr.length;
                System.arraycopy(ic.snr, 0, snr, 1, ic.snr.length);
                return icFrame(cmd, IC_OK, snr);
            case 0x20:
            case 0x21:
                if (data.length < 9 || data[2] < 0 || data[2] > 15 || data[1] < 0 || data[1] > 3) {
                    return icFrame(cmd, IC_BAD_COMMAND, IC_BAD_COMMAND);
                }
                byte[] key = new byte[6];
                System.arraycopy(data, 3, key, 0, 6);
                if (!java.util.Arrays.equals(key, ic.key)) {
                    return icFrame(cmd, IC_AUTH_FAILED, IC_AUTH_FAILED);
                }
                byte[] block = ic.blocks[data[2] * 4 + data[1]];
                if (cmd == 0x21) {
                    System.arraycopy(data, 9, block, 0, Math.min(16, data.length - 9));
                    return icFrame(cmd, IC_OK);
                }
                byte[] read = new byte[4 + 16];
                System.arraycopy(ic.snr, 0, read, 0, 4);
                System.arraycopy(block, 0, read, 4, 16);
                return icFrame(cmd, IC_OK, read);
            case 0x06:
                return icFrame(cmd, IC_OK);
            case 0x10:
                return ic.uid != null ? icFrame(cmd, IC_OK, ic.uid) : icFrame(cmd, IC_NO_CARD, IC_NO_CARD);
            case 0x27:
                if (ic.bankNumber == null) {
                    return icFrame(cmd, IC_NO_CARD, IC_NO_CARD);
                }
                String digits = ic.bankNumber.length() % 2 == 0 ? ic.bankNumber : ic.bankNumber + "F";
                byte[] bank = new byte[1 + digits.length() / 2];
                bank[0] = (byte) ic.bankNumber.length();
                for (int i = 0; i < digits.length(); i += 2) {
                    bank[1 + i / 2] = (byte) Integer.parseInt(digits.substring(i, i + 2), 16);
                }
                return icFrame(cmd, IC_OK, bank);
            default:
                return icFrame(cmd, IC_BAD_COMMAND, IC_BAD_COMMAND);
        }
    }

    /** 02 | length | cmd | status | data | xor of length to data. */
    static byte[] icFrame(byte cmd, byte status, byte... data) {
        int length = 2 + data.length;
        byte[] f = new byte[4 + length];
        f[0] = ICSTX;
        f[1] = (byte) (length >> 8);
        f[2] = (byte) length;
        f[3] = cmd;
        f[4] = status;
        System.arraycopy(data, 0, f, 5, data.length);
        byte xor = 0;
        for (int i = 1; i < f.length - 1; i++) {
            xor ^= f[i];
        }
        f[f.length - 1] = xor;
        return f;
    }

    /** The reader on a USB-HID link: Lh Ll | cmd | para | data | xor in, Lh Ll | 00 00 sw3 | data | xor out, 64 bytes a report. */
    public UsbDevices.Device usbHid() {
        return new Hid();
    }

    final class Hid implements UsbDevices.Device {
        private final ByteArrayOutputStream pending = new ByteArrayOutputStream();
        private final java.util.ArrayDeque<byte[]> reports = new java.util.ArrayDeque<>();

        IdCardReaderDevice reader() {
            return IdCardReaderDevice.this;
        }

        @Override
        public int control(int requestType, int request, int value, int index, byte[] buffer, int length) {
            // Every control request fails in this stub, standard ones included, whereas any real
            // USB device must answer standard requests such as GET_DESCRIPTOR.
            return -1;
        }

        @Override
        public synchronized int bulkOut(int endpoint, byte[] buffer, int length) {
            pending.write(buffer, 0, length);
            byte[] b = pending.toByteArray();
            if (b.length < 2 || b.length < 2 + (((b[0] & 0xFF) << 8) | (b[1] & 0xFF))) {
                return length;
            }
            pending.reset();
            int end = 2 + (((b[0] & 0xFF) << 8) | (b[1] & 0xFF));
            byte xor = 0;
            for (int i = 0; i < end - 1; i++) {
                xor ^= b[i];
            }
            if (end >= 5 && xor == b[end - 1]) {
                byte[] data = java.util.Arrays.copyOfRange(b, 4, end - 1);
                byte[] f = reply(b[2], b[3], data);
                for (int at = 5; at < f.length; at += 64) {
                    reports.add(java.util.Arrays.copyOfRange(f, at, Math.min(f.length, at + 64)));
                }
            }
            return length;
        }

        @Override
        public synchronized int bulkIn(int endpoint, byte[] buffer, int length, int timeout) {
            byte[] report = reports.poll();
            if (report == null) {
                return -1;
            }
            System.arraycopy(report, 0, buffer, 0, report.length);
            return report.length;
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
