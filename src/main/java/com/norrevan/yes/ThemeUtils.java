/*
 * Resolves theme attributes to colours or resource ids, falling back to a given value when an
 * attribute is absent or not a colour.
 */
package com.norrevan.yes;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Color;
import android.util.TypedValue;
import android.view.ContextThemeWrapper;

/**
 * Reads colours and resources from theme attributes.
 */
public final class ThemeUtils {

    private ThemeUtils() {
    }

    public static int getColor(Context context, int attr) {
        // Falls back to 0, fully transparent, when unresolved.
        return getColor(context.getTheme(), attr, 0);
    }

    public static int getResourceId(Context context, int attr) {
        TypedValue value = new TypedValue();
        // Without following references, data holds the referenced resource id itself; 0 when the
        // attribute is absent.
        return context.getTheme().resolveAttribute(attr, value, false) ? value.data : 0;
    }

    public static Resources.Theme getTheme(Context context, int themeResId) {
        return new ContextThemeWrapper(context, themeResId).getTheme();
    }

    public static int getTextColor(Resources.Theme theme) {
        return getColor(theme, android.R.attr.textColorPrimary, Color.WHITE);
    }

    /**
     * The theme's secondary text colour, or the active colour at half its alpha.
     */
    public static int getInactiveColor(Resources.Theme theme, int activeColor) {
        // Keeps the RGB bits and halves the alpha: 0xFF336699 gives alpha 255 / 2 = 127, so
        // 0x7F336699.
        int halfAlpha = (activeColor & 0x00ffffff) | ((Color.alpha(activeColor) / 2) << 24);
        return getColor(theme, android.R.attr.textColorSecondary, halfAlpha);
    }

    private static int getColor(Resources.Theme theme, int attr, int fallback) {
        TypedValue value = new TypedValue();
        if (!theme.resolveAttribute(attr, value, true)) {
            return fallback;
        }
        // A literal colour value is returned as is.
        if (value.type >= TypedValue.TYPE_FIRST_COLOR_INT && value.type <= TypedValue.TYPE_LAST_COLOR_INT) {
            return value.data;
        }
        // A reference to a colour or colour state list yields its default colour; anything else
        // falls back.
        return value.resourceId != 0 ? theme.getResources().getColorStateList(value.resourceId, theme).getDefaultColor() : fallback;
    }
}
