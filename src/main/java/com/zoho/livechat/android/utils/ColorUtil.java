package com.zoho.livechat.android.utils;

import android.content.Context;
import android.content.res.Configuration;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;

import com.zoho.livechat.android.g_2;

import ui.UiUtils;

public class ColorUtil {

    public static int getAttrColor(Context context, int attr) {
        return getThemeColor(context, attr);
    }

    public static int getColor(Context context, int attr) {
        return getAttrColor(context, attr);
    }

    /** A shape (GradientDrawable.RECTANGLE, OVAL...) filled with color. */
    public static GradientDrawable createShapeDrawable(int shape, int color) {
        return createStrokedDrawable(shape, color, 0, 0, Color.TRANSPARENT);
    }

    /** A shape filled with color, with corners of radius px and a border strokeWidth px wide. */
    public static GradientDrawable createStrokedDrawable(int shape, int color, float radius, int strokeWidth, int strokeColor) {
        GradientDrawable drawable = new GradientDrawable();
        drawable.setShape(shape);
        drawable.setColor(color);
        drawable.setCornerRadius(radius);
        if (strokeWidth > 0) {
            drawable.setStroke(strokeWidth, strokeColor);
        }
        return drawable;
    }

    /** An unfilled shape with a 1dp border in color. */
    public static GradientDrawable getBorderDrawable(int shape, int color) {
        return createStrokedDrawable(shape, Color.TRANSPARENT, 0, UiUtils.dpToPx(1), color);
    }

    /** The color at percent opacity (0-100). */
    public static int applyAlpha(int color, int percent) {
        return (color & 0x00FFFFFF) | (Math.round(255 * percent / 100f) << 24);
    }

    public static int getBackgroundColor(Context context) {
        return getAttrColor(context, android.R.attr.colorBackground);
    }

    public static int getButtonTextColor(Context context) {
        return getAttrColor(context, g_2.a);
    }

    /** 1 when the app shows in dark mode, else 0. */
    public static int getDisplayMode(Context context) {
        int night = context.getResources().getConfiguration().uiMode & Configuration.UI_MODE_NIGHT_MASK;
        return night == Configuration.UI_MODE_NIGHT_YES ? 1 : 0;
    }

    public static int getAccentColor(Context context) {
        return getThemeColor(context, androidx.appcompat.R.attr.colorAccent);
    }

    public static int getLinkColor(Context context) {
        return getThemeColor(context, android.R.attr.textColorLink);
    }

    /** The colour the context's theme gives the attribute; black without a context or a value. */
    private static int getThemeColor(Context context, int attr) {
        if (context == null) {
            return Color.BLACK;
        }
        TypedArray array = context.obtainStyledAttributes(new int[]{attr});
        int color = array.getColor(0, Color.BLACK);
        array.recycle();
        return color;
    }
}
