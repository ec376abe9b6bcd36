/*
 * Reads the display width from the context's resources, reporting 0, and hence no width, when no
 * metrics are given.
 */
package com.dalravik.djalokfullbassremix;

import android.content.Context;
import android.util.DisplayMetrics;

/**
 * Display sizes, as the context's resources report them.
 */
public final class DisplayUtils {

    private DisplayUtils() {
    }

    /** True when the context reports a display width. */
    public static boolean isWidthAvailable(Context context) {
        // A width of 0 or less reads as unavailable.
        return getWidthPixels(context) > 0;
    }

    /** The display width in pixels, or 0 when the context reports none. */
    public static int getWidthPixels(Context context) {
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        return metrics == null ? 0 : metrics.widthPixels;
    }
}
