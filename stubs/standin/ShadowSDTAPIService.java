/*
 * Stand-in for the native half of com.quanetia.android.biometric.SDTAPIService (libsdtapi, the
 * reader's own USB library): OpenDevice finds the attached ID-card reader stand-in by its ids and
 * each call sends it the command's frame, returning the reader's status byte and data.
 */
package standin;

import com.quanetia.android.biometric.SDTAPIService;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.util.Formatter;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

@Implements(SDTAPIService.class)
public class ShadowSDTAPIService {
    private static final Map<Long, IdCardReaderDevice> OPEN = new ConcurrentHashMap<>();
    private static long nextHandle = 1;

    @Implementation
    protected static synchronized long OpenDevice(int vid, int pid, int fd, int inEndpoint, int outEndpoint) {
        UsbDevices.Device device = UsbDevices.find(vid, pid);
        if (!(device instanceof IdCardReaderDevice.Hid)) {
            return 0;
        }
        OPEN.put(nextHandle, ((IdCardReaderDevice.Hid) device).reader());
        return nextHandle++;
    }

    @Implementation
    protected static int CloseDevice(long handle) {
        return OPEN.remove(handle) == null ? -1 : 0;
    }

    /** Sends one command; returns the reply's data, its first byte the status word SW3. */
    private static byte[] command(long handle, int cmd, int para) {
        IdCardReaderDevice reader = OPEN.get(handle);
        if (reader == null) {
            return new byte[] {0x01};
        }
        byte[] f = reader.reply((byte) cmd, (byte) para, new byte[0]);
        return java.util.Arrays.copyOfRange(f, 9, f.length - 1);
    }

    private static int copy(byte[] reply, byte[] out, int[] outLen) {
        int n = Math.min(reply.length - 1, out.length);
        System.arraycopy(reply, 1, out, 0, n);
        if (outLen != null) {
            outLen[0] = n;
        }
        return reply[0] & 0xFF;
    }

    @Implementation
    protected static int Reset(long handle) {
        return command(handle, 0x10, 0xFF)[0] & 0xFF;
    }

    @Implementation
    protected static int Status(long handle) {
        return command(handle, 0x11, 0xFF)[0] & 0xFF;
    }

    @Implementation
    protected static int GetSAMIDStr(long handle, byte[] outBuffer, int[] outLen) {
        byte[] reply = command(handle, 0x12, 0xFF);
        if (reply[0] != (byte) 0x90 || reply.length < 17) {
            return reply[0] & 0xFF;
        }
        java.nio.ByteBuffer sam = java.nio.ByteBuffer.wrap(reply, 1, 16).order(java.nio.ByteOrder.LITTLE_ENDIAN);
        int a = sam.getShort() & 0xFFFF;
        int b = sam.getShort() & 0xFFFF;
        String id = new Formatter().format("%02d.%02d-%d-%010d-%010d", a, b, sam.getInt() & 0xFFFFFFFFL,
                sam.getInt() & 0xFFFFFFFFL, sam.getInt() & 0xFFFFFFFFL).toString();
        return copy(("\u0090" + id).getBytes(java.nio.charset.StandardCharsets.ISO_8859_1), outBuffer, outLen);
    }

    @Implementation
    protected static int FindIDCard(long handle, byte[] outBuffer) {
        return command(handle, 0x20, 0x01)[0] & 0xFF;
    }

    @Implementation
    protected static int SelectIDCard(long handle, byte[] outBuffer) {
        return copy(command(handle, 0x20, 0x02), outBuffer, null);
    }

    @Implementation
    protected static int ReadCardManage(long handle, byte[] outBuffer) {
        return copy(command(handle, 0x30, 0x05), outBuffer, null);
    }

    @Implementation
    protected static int ReadBaseMsgBuffer(long handle, byte[] outBuffer, int[] outLen) {
        return copy(command(handle, 0x30, 0x01), outBuffer, outLen);
    }

    @Implementation
    protected static int ReadBaseFPMsgBuffer(long handle, byte[] outBuffer, int[] outLen) {
        return copy(command(handle, 0x30, 0x10), outBuffer, outLen);
    }
}
