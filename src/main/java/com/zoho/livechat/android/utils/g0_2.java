package com.zoho.livechat.android.utils;

import android.content.Context;
import android.graphics.drawable.GradientDrawable;

/** The row colour helpers under the names some rows call. */
public class g0_2 {

    /** The colour the context's theme gives the attribute. */
    public static int e(Context context, int attr) {
        return ColorUtil.getAttrColor(context, attr);
    }

    /** A shape filled with color, with corners of radius px and a border strokeWidth px wide. */
    public static GradientDrawable d(int shape, int color, float radius, int strokeWidth, int strokeColor) {
        return ColorUtil.createStrokedDrawable(shape, color, radius, strokeWidth, strokeColor);
    }

    /** The colour of text and icons on buttons. */
    public static int a(Context context) {
        return ColorUtil.getButtonTextColor(context);
    }

    /** The color at percent opacity (0-100). */
    public static int g(int color, int percent) {
        return ColorUtil.applyAlpha(color, percent);
    }

    /** "DARK" in dark mode, else "LIGHT". */
    public static String j(Context context) {
        return ColorUtil.getDisplayMode(context) == 1 ? "DARK" : "LIGHT";
    }
}
