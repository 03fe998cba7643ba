/*
 * Stand-in for the CID4K reader SDK's scanner (cn.com.pelnofen.fp), which no registry serves: the
 * reader stand-in in standin.FingerReaders with USB ids 28ED:2043. capture answers the image on it,
 * or -2005 while no finger is there; 0 is success.
 */
package cn.com.pelnofen.fp;

import android.content.Context;

import cn.com.pelnofen.util.Result;
import standin.FingerReaders;

public class FingerprintScanner {
    public static final int NO_FINGER = -2005;
    public static final int NOT_OPEN = -2001;
    private static final int VID = 0x28ED;
    private static final int PID = 0x2043;
    private boolean open;

    public FingerprintScanner(Context context) {
    }

    public int open() {
        open = FingerReaders.reader(VID, PID) != null;
        return open ? 0 : NOT_OPEN;
    }

    public int close() {
        boolean was = open;
        open = false;
        return was ? 0 : NOT_OPEN;
    }

    public int prepare() {
        return open ? 0 : NOT_OPEN;
    }

    public Result capture() {
        if (!open) {
            return new Result(NOT_OPEN, null);
        }
        byte[] raw = FingerReaders.image(VID, PID);
        return raw == null ? new Result(NO_FINGER, null) : new Result(0, new FingerprintImage(raw.clone()));
    }

    public int finish() {
        return open ? 0 : NOT_OPEN;
    }
}
