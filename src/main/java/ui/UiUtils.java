package ui;

public class UiUtils {

    public static int dpToPx(float dp) {
        return Math.round(dp * android.content.res.Resources.getSystem().getDisplayMetrics().density);
    }

    public static int dp(float dp) {
        return dpToPx(dp);
    }

    public static int getScreenWidth() {
        return android.content.res.Resources.getSystem().getDisplayMetrics().widthPixels;
    }

    public static int getScreenHeight() {
        return android.content.res.Resources.getSystem().getDisplayMetrics().heightPixels;
    }

    public static android.graphics.Typeface getRegularTypeface() {
        return android.graphics.Typeface.create("sans-serif", android.graphics.Typeface.NORMAL);
    }

    public static android.graphics.Typeface getDefaultTypeface() {
        return getRegularTypeface();
    }

    public static android.graphics.Typeface getRegularFont() {
        return getRegularTypeface();
    }

    public static android.graphics.Typeface getBodyTypeface() {
        return getRegularTypeface();
    }

    /** For titles, labels and buttons. */
    public static android.graphics.Typeface getMediumTypeface() {
        return android.graphics.Typeface.create("sans-serif-medium", android.graphics.Typeface.NORMAL);
    }

    /** The library's preferences ("siq_settings"), or null before the application is known. */
    public static android.content.SharedPreferences getPreferences() {
        android.content.Context application = com.zoho.livechat.android.provider.MobilistenInitProvider.application();
        return application != null ? application.getSharedPreferences("siq_settings", android.content.Context.MODE_PRIVATE) : null;
    }
}
