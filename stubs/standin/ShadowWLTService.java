/*
 * Stand-in for the native half of com.quanetia.android.IDReader.WLTService (libwlt2bmp): decodes
 * a card's photo block into the 102 x 126 BGR image (WltCodec's scheme) and returns 1, or 0 for a
 * block that holds no photo or a buffer too small.
 */
package standin;

import com.quanetia.android.IDReader.WLTService;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(WLTService.class)
public class ShadowWLTService {
    @Implementation
    protected static int wlt2Bmp(byte[] wltData, byte[] bmpData) {
        if (wltData == null || bmpData == null || bmpData.length < WltCodec.IMAGE_LENGTH) {
            return 0;
        }
        return WltCodec.decode(wltData, bmpData) ? 1 : 0;
    }
}
