package com.norrevan.yes;

import android.content.Context;

/**
 * The app's accent colour.
 */
public final class AccentColors {

    private AccentColors() {
    }

    public static int get(Context context) {
        return ThemeUtils.getColor(context, R.attr.colorAccent);
    }

    /**
     * A readable name of the colour: its RGB value, as "#RRGGBB".
     */
    public static String getName(Context context, int color) {
        return String.format("#%06X", color & 0xffffff);
    }
}
