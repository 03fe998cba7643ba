/*
 * Finger color constants and a source-retained marker annotation for int parameters that take
 * them.
 */
package com.jy.finger.Common;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

public class Finger {

    public static final int BLACK = 0;
    public static final int RED   = 1;

    @Retention(RetentionPolicy.SOURCE)
    public @interface Color { }
}
