package com.zoho.livechat.android.utils;

public class LiveChatUtil {

    public static com.zoho.livechat.android.models.SalesIQChat getChat(String chid) {
        return com.zoho.livechat.android.provider.CursorUtility.getChat(com.zoho.livechat.android.provider.ZohoLDContract.Chats.CHID, chid);
    }

    public static com.zoho.livechat.android.models.SalesIQChat getChatFromConvID(String convId) {
        return com.zoho.livechat.android.provider.CursorUtility.getChat(com.zoho.livechat.android.provider.ZohoLDContract.Chats.CONV_ID, convId);
    }

    /** Seconds a visitor waits in the queue before giving up (setting "embed_waiting_time"); 0 when unset. */
    public static int getEmbedWaitingTime() {
        android.content.SharedPreferences preferences = ui.UiUtils.getPreferences();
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
        android.content.SharedPreferences preferences = ui.UiUtils.getPreferences();
        return preferences != null ? preferences.getString("screen_name", "siq") : "siq";
    }

    public static boolean isFormContextStarted() {
        android.content.SharedPreferences preferences = ui.UiUtils.getPreferences();
        return preferences != null && preferences.getBoolean("form_context_started", false);
    }

    /** Adds the headers every request to the server carries: the channel and, when set, the app id. */
    public static java.net.HttpURLConnection getCommonHeaders(java.net.HttpURLConnection connection) {
        connection.setRequestProperty("X-SIQ-Channel", "android");
        android.content.SharedPreferences preferences = ui.UiUtils.getPreferences();
        if (preferences != null && preferences.getString("app_id", null) != null) {
            connection.setRequestProperty("X-SIQ-AppId", preferences.getString("app_id", null));
        }
        return connection;
    }

    public static void log(Object message) {
        if (message instanceof Throwable) {
            android.util.Log.e("SIQ", String.valueOf(message), (Throwable) message);
        } else {
            android.util.Log.d("SIQ", String.valueOf(message));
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
    public static android.graphics.drawable.Drawable changeDrawableColor(android.content.Context context, int drawableRes, int color) {
        android.graphics.drawable.Drawable drawable = androidx.core.content.ContextCompat.getDrawable(context, drawableRes).mutate();
        drawable.setColorFilter(color, android.graphics.PorterDuff.Mode.SRC_ATOP);
        return drawable;
    }

    /** A size in bytes, given as text, the way the device shows sizes ("2.0 kB"). */
    public static String getDisplayFileSize(android.content.Context context, String size) {
        return android.text.format.Formatter.formatShortFileSize(context, getLong(size));
    }

    public static boolean isActivityLive(android.app.Activity activity) {
        return activity != null && !activity.isFinishing() && !activity.isDestroyed();
    }

    /** Gives the view the theme's touch feedback, over whatever background it has. */
    public static void applySelectableItemBackground(android.view.View view) {
        android.util.TypedValue value = new android.util.TypedValue();
        view.getContext().getTheme().resolveAttribute(android.R.attr.selectableItemBackground, value, true);
        view.setForeground(androidx.core.content.ContextCompat.getDrawable(view.getContext(), value.resourceId));
    }

    /** Opens the link in an app that shows it. */
    public static void openUrl(String url) {
        android.content.Intent intent = new android.content.Intent(android.content.Intent.ACTION_VIEW, android.net.Uri.parse(url));
        intent.addFlags(android.content.Intent.FLAG_ACTIVITY_NEW_TASK);
        try {
            com.zoho.livechat.android.provider.MobilistenInitProvider.applicationContext().startActivity(intent);
        } catch (android.content.ActivityNotFoundException e) {
            log(e);
        }
    }

    /** Tells the app's listener the new badge count (event "BADGE_COUNT", the count as data). */
    public static void updateBadgeListener(int count) {
        triggerSalesIQListener("BADGE_COUNT", count, null);
    }

    public static void hideKeyboard(android.view.View view) {
        if (view == null) {
            return;
        }
        android.view.inputmethod.InputMethodManager manager = (android.view.inputmethod.InputMethodManager)
                view.getContext().getSystemService(android.content.Context.INPUT_METHOD_SERVICE);
        if (manager != null) {
            manager.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
    }

    /**
     * Asks for the chat's rating, starting at the tapped one, and an optional comment; submitting
     * keeps them as the chat's feedback (setting "feedback_<chat id>").
     */
    public static void showFeedbackDialog(android.content.Context context, com.zoho.livechat.android.models.SalesIQChat chat, int rating) {
        if (context == null || chat == null) {
            return;
        }
        android.widget.LinearLayout layout = new android.widget.LinearLayout(context);
        layout.setOrientation(android.widget.LinearLayout.VERTICAL);
        android.widget.RatingBar ratingBar = new android.widget.RatingBar(context);
        ratingBar.setNumStars(5);
        ratingBar.setStepSize(1f);
        ratingBar.setRating(rating);
        android.widget.EditText comment = new android.widget.EditText(context);
        comment.setHint(com.zoho.livechat.android.R.string.siq_feedback_hint);
        layout.addView(ratingBar, new android.widget.LinearLayout.LayoutParams(-2, -2));
        layout.addView(comment);
        new androidx.appcompat.app.AlertDialog.Builder(context)
                .setTitle(com.zoho.livechat.android.R.string.siq_feedback_title)
                .setView(layout)
                .setPositiveButton(com.zoho.livechat.android.R.string.siq_feedback_submit, (dialog, which) -> {
                    android.content.SharedPreferences preferences = ui.UiUtils.getPreferences();
                    if (preferences != null) {
                        preferences.edit().putString("feedback_" + chat.getChid(), (int) ratingBar.getRating() + ":" + comment.getText()).apply();
                    }
                    hideKeyboard(comment);
                })
                .setNegativeButton(android.R.string.cancel, null)
                .show();
    }
}
