/*
 * Stand-in for the card photo format (WLT), which no served package decodes: here a photo block
 * is the 102 x 126 BGR image deflated, padded with zeros to the 1024 bytes a card holds. The ID
 * card reader stand-in encodes with it and the WLTService shadow decodes.
 */
package standin;

import java.io.ByteArrayOutputStream;
import java.util.zip.DataFormatException;
import java.util.zip.Deflater;
import java.util.zip.Inflater;

public final class WltCodec {
    public static final int IMAGE_LENGTH = 102 * 126 * 3;
    public static final int BLOCK_LENGTH = 1024;

    private WltCodec() {
    }

    public static byte[] encode(byte[] bgr) {
        Deflater deflater = new Deflater(Deflater.BEST_COMPRESSION);
        deflater.setInput(bgr);
        deflater.finish();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] chunk = new byte[1024];
        while (!deflater.finished()) {
            out.write(chunk, 0, deflater.deflate(chunk));
        }
        deflater.end();
        if (out.size() > BLOCK_LENGTH) {
            throw new IllegalArgumentException("photo does not fit a card: " + out.size() + " bytes");
        }
        byte[] block = new byte[BLOCK_LENGTH];
        System.arraycopy(out.toByteArray(), 0, block, 0, out.size());
        return block;
    }

    /** Fills bgr with the image of a photo block; false for a block that holds none. */
    public static boolean decode(byte[] block, byte[] bgr) {
        Inflater inflater = new Inflater();
        inflater.setInput(block);
        try {
            int n = inflater.inflate(bgr, 0, IMAGE_LENGTH);
            return n == IMAGE_LENGTH && inflater.finished();
        } catch (DataFormatException e) {
            return false;
        } finally {
            inflater.end();
        }
    }
}
