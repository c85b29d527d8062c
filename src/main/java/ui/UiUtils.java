/*
 * Display and typeface helpers, plus access to the library's shared preferences. Pixel and screen
 * sizes come from the system display metrics, not from an activity's configuration. Several
 * methods are aliases that delegate to one implementation.
 */
package ui;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Typeface;

import com.zoho.livechat.android.provider.MobilistenInitProvider;

public class UiUtils {

    public static int dpToPx(float dp) {
        // Multiplies by density and rounds, so 10 dp at density 2.75 gives 27.5, which rounds to
        // 28 px.
        return Math.round(dp * Resources.getSystem().getDisplayMetrics().density);
    }

    public static int dp(float dp) {
        return dpToPx(dp);
    }

    public static int getScreenWidth() {
        return Resources.getSystem().getDisplayMetrics().widthPixels;
    }

    public static int getScreenHeight() {
        return Resources.getSystem().getDisplayMetrics().heightPixels;
    }

    public static Typeface getRegularTypeface() {
        return Typeface.create("sans-serif", Typeface.NORMAL);
    }

    public static Typeface getDefaultTypeface() {
        return getRegularTypeface();
    }

    public static Typeface getRegularFont() {
        return getRegularTypeface();
    }

    public static Typeface getBodyTypeface() {
        return getRegularTypeface();
    }

    /** For titles, labels and buttons. */
    public static Typeface getMediumTypeface() {
        return Typeface.create("sans-serif-medium", Typeface.NORMAL);
    }

    /** The library's preferences ("siq_settings"), or null before the application is known. */
    public static SharedPreferences getPreferences() {
        Context application = MobilistenInitProvider.application();
        // Private mode limits the file to this app. Callers must handle null while
        // MobilistenInitProvider has no application.
        return application != null ? application.getSharedPreferences("siq_settings", Context.MODE_PRIVATE) : null;
    }
}
