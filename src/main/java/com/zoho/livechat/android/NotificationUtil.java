/*
 * Clears a chat's notifications in two steps. It reads the notification ids stored in the
 * notifications provider for the chat id and cancels each one with the system NotificationManager.
 * Then it deletes those rows. The cancelling must come first, because the ids are only known from
 * the rows. A null context or chat id makes the call return at once.
 */
package com.zoho.livechat.android;

import android.app.NotificationManager;
import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;

import com.zoho.livechat.android.provider.CursorUtility;
import com.zoho.livechat.android.provider.ZohoLDContract.Notifications;

public class NotificationUtil {

    /**
     * Cancels the system notifications shown for the chat and removes its rows from the store.
     */
    public static void clearChatNotifications(Context context, String chid) {
        if (context == null || chid == null) {
            return;
        }
        ContentResolver resolver = context.getContentResolver();
        String where = Notifications.CHID + " = ?";
        String[] args = new String[]{chid};
        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        try (Cursor cursor = resolver.query(Notifications.CONTENT_URI, new String[]{Notifications.NOTIFICATION_ID}, where, args, null)) {
            // With no NotificationManager or no cursor nothing is cancelled, but the rows below
            // are still deleted.
            while (manager != null && cursor != null && cursor.moveToNext()) {
                manager.cancel(cursor.getInt(0));
            }
        }
        CursorUtility.delete(resolver, Notifications.CONTENT_URI, where, args);
    }
}
