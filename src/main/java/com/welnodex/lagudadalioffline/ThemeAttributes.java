/*
 * Each read asks a theme for one attribute through a one-element TypedArray, takes index 0 and
 * recycles the array.
 */
package com.welnodex.lagudadalioffline;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;

/**
 * Reads colours and resource ids from theme attributes, such as the toolbar theme whose text
 * colours tint the music controls.
 */
final class ThemeAttributes {

    /**
     * 0 when the context's theme does not set the attribute.
     */
    static int getColor(Context context, int attr) {
        return getColor(context.getTheme(), attr, 0);
    }

    /**
     * 0 when the context's theme does not set the attribute.
     */
    static int getResourceId(Context context, int attr) {
        // recycle returns the array to a shared pool, so the id is read out before that call.
        TypedArray values = context.getTheme().obtainStyledAttributes(new int[] { attr });
        int id = values.getResourceId(0, 0);
        values.recycle();
        return id;
    }

    /**
     * A theme holding only the given style, so its attributes are read on their own.
     */
    static Resources.Theme obtainTheme(Context context, int themeId) {
        Resources.Theme theme = context.getResources().newTheme();
        // The true argument lets the style's values replace any that the new theme already holds.
        theme.applyStyle(themeId, true);
        return theme;
    }

    /**
     * The theme's primary text colour, or 0 when it has none.
     */
    static int getPrimaryColor(Resources.Theme theme) {
        return getColor(theme, android.R.attr.textColorPrimary, 0);
    }

    /**
     * The theme's secondary text colour, or fallback when it has none.
     */
    static int getSecondaryColor(Resources.Theme theme, int fallback) {
        return getColor(theme, android.R.attr.textColorSecondary, fallback);
    }

    private static int getColor(Resources.Theme theme, int attr, int fallback) {
        TypedArray values = theme.obtainStyledAttributes(new int[] { attr });
        // The fallback is returned when the attribute is absent. getPrimaryColor passes 0, and
        // getSecondaryColor passes its caller's value.
        int color = values.getColor(0, fallback);
        values.recycle();
        return color;
    }
}
