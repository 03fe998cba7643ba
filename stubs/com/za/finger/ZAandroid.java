/*
 * Stand-in for the ZA fingerprint reader SDK (com.za.finger), which no registry serves: the
 * members ZAFingerprintOperate calls, over the reader stand-in in standin.FingerReaders (USB ids
 * 2109:7638). The reader has character buffers 1-3 for templates; 0 is success.
 */
package com.za.finger;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

import standin.FingerReaders;

public class ZAandroid {
    static final int OK = 0;
    static final int NO_FINGER = 2;
    static final int FAILED = 1;
    private static final int VID = 0x2109;
    private static final int PID = 0x7638;
    private boolean open;
    private byte[] image;
    private final byte[][] buffers = new byte[4][];

    /** fd: the USB connection's descriptor, -1 when the caller has none yet. */
    public int ZAZOpenDevice(int fd, int type, int a, int b, int c, int d) {
        open = fd >= 0 && FingerReaders.reader(VID, PID) != null;
        return open ? OK : FAILED;
    }

    public int ZAZVfyPwd(int address, byte[] password) {
        return open ? OK : FAILED;
    }

    public int ZAZSetImageSize(int size) {
        return open ? OK : FAILED;
    }

    public int ZAZGetImage(int address) {
        image = open ? FingerReaders.image(VID, PID) : null;
        return image != null ? OK : NO_FINGER;
    }

    public int ZAZUpImage(int address, byte[] out, int[] length) {
        if (image == null || out.length < image.length) {
            return FAILED;
        }
        System.arraycopy(image, 0, out, 0, image.length);
        length[0] = image.length;
        return OK;
    }

    /** Writes a raw image as an 8-bit grey BMP file. */
    public int ZAZImgData2BMP(byte[] raw, String path) {
        byte[] bmp = FingerReaders.toBmp(raw);
        if (bmp == null) {
            return FAILED;
        }
        try {
            Files.write(new File(path).toPath(), bmp);
            return OK;
        } catch (IOException e) {
            return FAILED;
        }
    }

    public int ZAZGenChar(int address, int bufferId) {
        if (image == null || bufferId < 1 || bufferId > 3) {
            return FAILED;
        }
        buffers[bufferId] = FingerReaders.template(image);
        return OK;
    }

    public int ZAZUpChar(int address, int bufferId, byte[] out, int[] length) {
        byte[] t = bufferId >= 1 && bufferId <= 3 ? buffers[bufferId] : null;
        if (t == null || out.length < t.length) {
            return FAILED;
        }
        System.arraycopy(t, 0, out, 0, t.length);
        length[0] = t.length;
        return OK;
    }

    public int ZAZDownChar(int address, int bufferId, byte[] template, int length) {
        if (bufferId < 1 || bufferId > 3 || template == null) {
            return FAILED;
        }
        buffers[bufferId] = template.clone();
        return OK;
    }

    /** Merges buffers 1 and 2 into buffer 3 when they hold the same finger. */
    public int ZAZRegModule(int address) {
        if (buffers[1] == null || buffers[2] == null || FingerReaders.score(buffers[1], buffers[2]) < 60) {
            return FAILED;
        }
        byte[] merged = new byte[buffers[1].length];
        for (int i = 0; i < merged.length; i++) {
            merged[i] = (byte) (((buffers[1][i] & 0xFF) + (buffers[2][i] & 0xFF)) / 2);
        }
        buffers[3] = merged;
        return OK;
    }

    public int ZAZStoreChar(int address, int bufferId, int pageId) {
        return bufferId >= 1 && bufferId <= 3 && buffers[bufferId] != null ? OK : FAILED;
    }

    /** Scores buffer 1 against buffer 2, 0 to 100. */
    public int ZAZMatch(int address, int[] score) {
        score[0] = FingerReaders.score(buffers[1], buffers[2]);
        return OK;
    }

    public int ZAZCloseDeviceEx() {
        open = false;
        return OK;
    }

    public int powerOff() {
        return OK;
    }
}
