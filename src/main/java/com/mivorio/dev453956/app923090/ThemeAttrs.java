/*
 * Each reader resolves one attribute against the given context's theme. getActiveColor and
 * getInactiveColor build on getColor and the background attribute, so a context made by
 * resolveTheme makes them read the overlay's colours rather than the base theme's.
 */
package com.mivorio.dev453956.app923090;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.support.v4.graphics.ColorUtils;
import android.support.v7.view.ContextThemeWrapper;
import android.util.TypedValue;

/** Reads colours and resources from theme attributes. */
public final class ThemeAttrs {

    private ThemeAttrs() {
    }

    /** Resource id the theme gives the attribute, 0 if unset. */
    public static int getResourceId(Context c, int attr) {
        TypedValue value = new TypedValue();
        // Passing true follows references to the final value; false means the theme does not
        // define the attribute.
        if (!c.getTheme().resolveAttribute(attr, value, true)) {
            return 0;
        }
        return value.resourceId;
    }

    /** Colour of a theme attribute (colour or colour resource), 0 if unset. */
    public static int getColor(Context c, int attr) {
        TypedArray a = c.obtainStyledAttributes(new int[] { attr });
        try {
            // An unset attribute and a colour whose value is 0 both give 0.
            return a.getColor(0, 0);
        } finally {
            // recycle gives the TypedArray back even when getColor throws.
            a.recycle();
        }
    }

    /** The context with the theme (usually an overlay such as R.attr.toolbar_theme) applied. */
    public static Context resolveTheme(Context c, int themeRes) {
        return new ContextThemeWrapper(c, themeRes);
    }

    /**
     * Foreground colour for the theme: its primary text colour, or black/white by the contrast
     * with its background when the theme has none.
     */
    public static int getActiveColor(Context themed) {
        int color = getColor(themed, android.R.attr.textColorPrimary);
        if (color != 0) {
            return color;
        }
        // A white background has luminance 1.0 and gets black; a missing background reads as 0,
        // has luminance 0 and gets white.
        return ColorUtils.calculateLuminance(getBackground(themed)) > 0.5 ? Color.BLACK : Color.WHITE;
    }

    /** activeColor blended halfway towards the theme's background (idle indicators). */
    public static int getInactiveColor(Context themed, int activeColor) {
        // Blending white towards a black background gives a mid grey at full alpha.
        return ColorUtils.blendARGB(activeColor, getBackground(themed), 0.5f);
    }

    private static int getBackground(Context themed) {
        return getColor(themed, android.R.attr.colorBackground);
    }
}
