/*
 * Static helpers that read a colour or a resource id from a context's theme, or build a theme from
 * a style. getTextColor and getSecondaryColor take a theme such as obtainTheme returns.
 * getSecondaryColor scales a colour's alpha by the theme's disabledAlpha and leaves its red, green
 * and blue as they are.
 */
package com.zenritec.ringtone.dj.gagak.salahapaaku;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.util.TypedValue;

/**
 * Reads colours and styles from themes.
 */
public final class ThemeUtils {
    private ThemeUtils() {
    }

    /** The colour a theme attribute of the context's theme gives. */
    public static int getAttrColor(Context context, int attr) {
        // The array holds the one attribute asked for, so index 0 reads it; black is the result
        // when the theme leaves it unset.
        TypedArray values = context.obtainStyledAttributes(new int[]{attr});
        int color = values.getColor(0, Color.BLACK);
        // Recycled once the colour is read, since the typed array must not be used after recycle.
        values.recycle();
        return color;
    }

    /** The resource (e.g. a style) a theme attribute names; 0 when it names none. */
    public static int getAttrResourceId(Context context, int attr) {
        TypedValue value = new TypedValue();
        // With resolveRefs true, a reference is followed to the resource it names; false means the
        // theme does not define the attribute.
        if (!context.getTheme().resolveAttribute(attr, value, true)) {
            return 0;
        }
        return value.resourceId;
    }

    /** A theme made of the style. */
    public static Resources.Theme obtainTheme(Context context, int styleRes) {
        Resources.Theme theme = context.getResources().newTheme();
        // Force true lets the style's values replace any already in the new theme.
        theme.applyStyle(styleRes, true);
        return theme;
    }

    /** The theme's primary text colour. */
    public static int getTextColor(Resources.Theme theme) {
        TypedArray values = theme.obtainStyledAttributes(new int[]{android.R.attr.textColorPrimary});
        int color = values.getColor(0, Color.BLACK);
        values.recycle();
        return color;
    }

    /** The base colour dimmed the way the theme dims disabled things. */
    public static int getSecondaryColor(Resources.Theme theme, int baseColor) {
        TypedArray values = theme.obtainStyledAttributes(new int[]{android.R.attr.disabledAlpha});
        // A theme without disabledAlpha dims by half.
        float alpha = values.getFloat(0, 0.5f);
        values.recycle();
        // Only alpha changes: an opaque base (alpha 255) with disabledAlpha 0.5 gives round(127.5)
        // = 128; a base alpha of 0 stays 0.
        return Color.argb(Math.round(Color.alpha(baseColor) * alpha), Color.red(baseColor),
                Color.green(baseColor), Color.blue(baseColor));
    }
}
