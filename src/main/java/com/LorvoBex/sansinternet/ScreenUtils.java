package com.LorvoBex.sansinternet;

import android.content.Context;
import android.util.DisplayMetrics;

public final class ScreenUtils {
    private ScreenUtils() {
    }

    /**
     * @return Whether grids adjust their column count to their width.
     */
    public static boolean isColumnAdjustmentEnabled(Context context) {
        return context.getResources().getBoolean(R.bool.column_adjustment);
    }

    /**
     * The width the default column count was made for: the shorter side of the screen, so a
     * portrait screen keeps the default and a landscape one gets more columns.
     * @return The width in pixels.
     */
    public static int getReferenceWidth(Context context) {
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        return Math.min(metrics.widthPixels, metrics.heightPixels);
    }
}
