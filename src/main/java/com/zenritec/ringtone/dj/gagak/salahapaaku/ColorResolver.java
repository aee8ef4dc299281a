/*
 * Reads the current theme's primary colour and the app's label through the Context given.
 */
package com.zenritec.ringtone.dj.gagak.salahapaaku;

import android.content.Context;
import android.content.res.TypedArray;

/**
 * Resolves the screen's theme colour and the name shown for the app.
 */
public final class ColorResolver {
    private ColorResolver() {
    }

    /**
     * The theme's primary colour, or -1 when the theme has none.
     */
    public static int resolveColor(Context context) {
        TypedArray colors = context.obtainStyledAttributes(new int[]{R.attr.colorPrimary});
        int color = colors.getColor(0, -1);
        // A TypedArray from obtainStyledAttributes is pooled and must be recycled once the colour
        // has been read.
        colors.recycle();
        return color;
    }

    /**
     * The app's name, used where a share has no text of its own.
     */
    public static String getDisplayName(Context context, int color) {
        // loadLabel falls back to the package name when the app has no label.
        return context.getApplicationInfo().loadLabel(context.getPackageManager()).toString();
    }
}
