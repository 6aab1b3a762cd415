/*
 * Reads screen facts from a context's resources: whether the screen layout size class is large or
 * bigger, and the display width in pixels.
 */
package com.quavebex.koplorel;

import android.content.Context;
import android.content.res.Configuration;

/**
 * Screen facts the layout managers use.
 */
public final class ScreenUtils {
    /**
     * True when the configuration's screen layout size is large or bigger.
     */
    public static boolean isLargeScreen(Context context) {
        // The mask keeps only the size bits of screenLayout, and the size constants rise with
        // size, so XLARGE also passes the >= LARGE test.
        int size = context.getResources().getConfiguration().screenLayout
                & Configuration.SCREENLAYOUT_SIZE_MASK;
        return size >= Configuration.SCREENLAYOUT_SIZE_LARGE;
    }

    public static int getScreenWidthPx(Context context) {
        return context.getResources().getDisplayMetrics().widthPixels;
    }
}
