/*
 * Stand-in for the live-face vendor SDK's detected-face class (mobile.zkliveface): the face's
 * rectangle as x, y, width, height.
 */
package mobile.zkliveface;

public class YMFace {
    private final float[] rect;

    public YMFace(float[] rect) {
        this.rect = rect;
    }

    public float[] getRect() {
        return rect;
    }
}
