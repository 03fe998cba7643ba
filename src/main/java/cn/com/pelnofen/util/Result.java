/*
 * Immutable holder for an error code, an optional payload and two numeric arguments; the
 * two-argument constructor sets both arguments to zero.
 */
package cn.com.pelnofen.util;

import android.support.annotation.Nullable;

public final class Result {
    public final int error;
    public final Object data;
    public final int arg1;
    public final double arg2;

    public Result(int err, @Nullable Object obj) {
        this.error = err;
        this.data = obj;
        this.arg1 = 0;
        this.arg2 = 0F;
    }

    public Result(int err, int a1, double a2, @Nullable Object obj) {
        this.error = err;
        this.data = obj;
        this.arg1 = a1;
        this.arg2 = a2;
    }
}
