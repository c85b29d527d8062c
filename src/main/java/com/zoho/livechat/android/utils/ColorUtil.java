package com.zoho.livechat.android.utils;

public class ColorUtil {

    public static int getAttrColor(android.content.Context context, int attr) {
        return getThemeColor(context, attr);
    }

    public static int getColor(android.content.Context context, int attr) {
        return getAttrColor(context, attr);
    }

    /** A shape (GradientDrawable.RECTANGLE, OVAL...) filled with color. */
    public static android.graphics.drawable.GradientDrawable createShapeDrawable(int shape, int color) {
        return createStrokedDrawable(shape, color, 0, 0, 0);
    }

    /** A shape filled with color, with corners of radius px and a border strokeWidth px wide. */
    public static android.graphics.drawable.GradientDrawable createStrokedDrawable(int shape, int color, float radius, int strokeWidth, int strokeColor) {
        android.graphics.drawable.GradientDrawable drawable = new android.graphics.drawable.GradientDrawable();
        drawable.setShape(shape);
        drawable.setColor(color);
        drawable.setCornerRadius(radius);
        if (strokeWidth > 0) {
            drawable.setStroke(strokeWidth, strokeColor);
        }
        return drawable;
    }

    /** An unfilled shape with a 1dp border in color. */
    public static android.graphics.drawable.GradientDrawable getBorderDrawable(int shape, int color) {
        return createStrokedDrawable(shape, android.graphics.Color.TRANSPARENT, 0, ui.UiUtils.dpToPx(1), color);
    }

    /** The color at percent opacity (0-100). */
    public static int applyAlpha(int color, int percent) {
        return (color & 0x00FFFFFF) | (Math.round(255 * percent / 100f) << 24);
    }

    public static int getBackgroundColor(android.content.Context context) {
        return getAttrColor(context, android.R.attr.colorBackground);
    }

    public static int getButtonTextColor(android.content.Context context) {
        return getAttrColor(context, com.zoho.livechat.android.g_2.a);
    }

    /** 1 when the app shows in dark mode, else 0. */
    public static int getDisplayMode(android.content.Context context) {
        int night = context.getResources().getConfiguration().uiMode & android.content.res.Configuration.UI_MODE_NIGHT_MASK;
        return night == android.content.res.Configuration.UI_MODE_NIGHT_YES ? 1 : 0;
    }

    public static int getAccentColor(android.content.Context context) {
        return getThemeColor(context, androidx.appcompat.R.attr.colorAccent);
    }

    public static int getLinkColor(android.content.Context context) {
        return getThemeColor(context, android.R.attr.textColorLink);
    }

    /** The colour the context's theme gives the attribute; black without a context or a value. */
    private static int getThemeColor(android.content.Context context, int attr) {
        if (context == null) {
            return android.graphics.Color.BLACK;
        }
        android.content.res.TypedArray array = context.obtainStyledAttributes(new int[]{attr});
        int color = array.getColor(0, android.graphics.Color.BLACK);
        array.recycle();
        return color;
    }
}
