package com.zoho.livechat.android.utils;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.text.format.Formatter;
import android.util.Log;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RatingBar;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;

import com.zoho.livechat.android.R;
import com.zoho.livechat.android.models.SalesIQChat;
import com.zoho.livechat.android.provider.CursorUtility;
import com.zoho.livechat.android.provider.MobilistenInitProvider;
import com.zoho.livechat.android.provider.ZohoLDContract;

import java.net.HttpURLConnection;

import ui.UiUtils;

public class LiveChatUtil {

    public static SalesIQChat getChat(String chid) {
        return CursorUtility.getChat(ZohoLDContract.Chats.CHID, chid);
    }

    public static SalesIQChat getChatFromConvID(String convId) {
        return CursorUtility.getChat(ZohoLDContract.Chats.CONV_ID, convId);
    }

    /** Seconds a visitor waits in the queue before giving up (setting "embed_waiting_time"); 0 when unset. */
    public static int getEmbedWaitingTime() {
        SharedPreferences preferences = UiUtils.getPreferences();
        return preferences != null ? preferences.getInt("embed_waiting_time", 0) : 0;
    }

    /** Whole seconds left of a wait of waitingSeconds started at startTime (millis; 0 = not started), never below 0. */
    public static long getTimeRemaining(long startTime, int waitingSeconds) {
        long elapsed = startTime > 0 ? (System.currentTimeMillis() - startTime) / 1000 : 0;
        return Math.max(0, waitingSeconds - elapsed);
    }

    /** Receives the library's events, such as "OPERATOR_ONLINE" and "OPERATOR_OFFLINE". */
    public interface SalesIQListener {
        void handleEvent(String event, Object data, Object extra);
    }

    private static volatile SalesIQListener salesIQListener;

    public static void setSalesIQListener(SalesIQListener listener) {
        salesIQListener = listener;
    }

    public static void triggerSalesIQListener(String event, Object data, Object extra) {
        SalesIQListener listener = salesIQListener;
        if (listener != null) {
            listener.handleEvent(event, data, extra);
        }
    }

    public static String getScreenName() {
        SharedPreferences preferences = UiUtils.getPreferences();
        return preferences != null ? preferences.getString("screen_name", "siq") : "siq";
    }

    public static boolean isFormContextStarted() {
        SharedPreferences preferences = UiUtils.getPreferences();
        return preferences != null && preferences.getBoolean("form_context_started", false);
    }

    /** Adds the headers every request to the server carries: the channel and, when set, the app id. */
    public static HttpURLConnection getCommonHeaders(HttpURLConnection connection) {
        connection.setRequestProperty("X-SIQ-Channel", "android");
        SharedPreferences preferences = UiUtils.getPreferences();
        if (preferences != null && preferences.getString("app_id", null) != null) {
            connection.setRequestProperty("X-SIQ-AppId", preferences.getString("app_id", null));
        }
        return connection;
    }

    public static void log(Object message) {
        if (message instanceof Throwable) {
            Log.e("SIQ", String.valueOf(message), (Throwable) message);
        } else {
            Log.d("SIQ", String.valueOf(message));
        }
    }

    public static String getString(Object value) {
        return value == null ? null : String.valueOf(value);
    }

    public static int getInteger(Object value) {
        return (int) getLong(value);
    }

    /** Numbers and numeric strings give their value; null gives 0. */
    public static long getLong(Object value) {
        if (value == null) {
            return 0;
        }
        if (value instanceof Number) {
            return ((Number) value).longValue();
        }
        return (long) Double.parseDouble(value.toString().trim());
    }


    /** A copy of the drawable resource tinted with color. */
    public static Drawable changeDrawableColor(Context context, int drawableRes, int color) {
        Drawable drawable = ContextCompat.getDrawable(context, drawableRes).mutate();
        drawable.setColorFilter(color, PorterDuff.Mode.SRC_ATOP);
        return drawable;
    }

    /** A size in bytes, given as text, the way the device shows sizes ("2.0 kB"). */
    public static String getDisplayFileSize(Context context, String size) {
        return Formatter.formatShortFileSize(context, getLong(size));
    }

    public static boolean isActivityLive(Activity activity) {
        return activity != null && !activity.isFinishing() && !activity.isDestroyed();
    }

    /** Gives the view the theme's touch feedback, over whatever background it has. */
    public static void applySelectableItemBackground(View view) {
        TypedValue value = new TypedValue();
        view.getContext().getTheme().resolveAttribute(android.R.attr.selectableItemBackground, value, true);
        view.setForeground(ContextCompat.getDrawable(view.getContext(), value.resourceId));
    }

    /** Opens the link in an app that shows it. */
    public static void openUrl(String url) {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        try {
            MobilistenInitProvider.applicationContext().startActivity(intent);
        } catch (ActivityNotFoundException e) {
            log(e);
        }
    }

    /** Tells the app's listener the new badge count (event "BADGE_COUNT", the count as data). */
    public static void updateBadgeListener(int count) {
        triggerSalesIQListener("BADGE_COUNT", count, null);
    }

    public static void hideKeyboard(View view) {
        if (view == null) {
            return;
        }
        InputMethodManager manager = (InputMethodManager) view.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        if (manager != null) {
            manager.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
    }

    /**
     * Asks for the chat's rating, starting at the tapped one, and an optional comment; submitting
     * keeps them as the chat's feedback (setting "feedback_<chat id>").
     */
    public static void showFeedbackDialog(Context context, SalesIQChat chat, int rating) {
        if (context == null || chat == null) {
            return;
        }
        LinearLayout layout = new LinearLayout(context);
        layout.setOrientation(LinearLayout.VERTICAL);
        RatingBar ratingBar = new RatingBar(context);
        ratingBar.setNumStars(5);
        ratingBar.setStepSize(1f);
        ratingBar.setRating(rating);
        EditText comment = new EditText(context);
        comment.setHint(R.string.siq_feedback_hint);
        layout.addView(ratingBar, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        layout.addView(comment);
        new AlertDialog.Builder(context)
                .setTitle(R.string.siq_feedback_title)
                .setView(layout)
                .setPositiveButton(R.string.siq_feedback_submit, (dialog, which) -> {
                    SharedPreferences preferences = UiUtils.getPreferences();
                    if (preferences != null) {
                        preferences.edit().putString("feedback_" + chat.getChid(), (int) ratingBar.getRating() + ":" + comment.getText()).apply();
                    }
                    hideKeyboard(comment);
                })
                .setNegativeButton(android.R.string.cancel, null)
                .show();
    }
}
