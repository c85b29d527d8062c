package com.zoho.livechat.android.provider;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;

import com.zoho.livechat.android.models.SalesIQChat;
import com.zoho.livechat.android.provider.ZohoLDContract.Chats;

import java.util.ArrayList;
import java.util.List;

/**
 * Reads and writes the local store through the application's ContentResolver.
 */
public class CursorUtility {

    public static int delete(ContentResolver resolver, Uri uri, String where, String[] args) {
        return resolver.delete(uri, where, args);
    }

    private static ContentResolver resolver() {
        return MobilistenInitProvider.f().getContentResolver();
    }

    /**
     * Writes the chat's row, inserting it when the store has no chat with its id. A null chat is ignored.
     */
    public static void syncConversation(SalesIQChat chat) {
        if (chat == null || chat.getChid() == null) {
            return;
        }
        ContentValues values = new ContentValues();
        values.put(Chats.CHID, chat.getChid());
        values.put(Chats.CONV_ID, chat.getConvID());
        values.put(Chats.VISITOR_ID, chat.getVisitorid());
        values.put(Chats.RCHAT_ID, chat.getRchatid());
        values.put(Chats.STATUS, chat.getStatus());
        values.put(Chats.UNREAD_COUNT, chat.getUnreadCount());
        values.put(Chats.WAITING_TIMER_START_TIME, chat.getWaitingTimerStartTime());
        values.put(Chats.SHOW_QUEUE, chat.canShowQueue() ? 1 : 0);
        if (resolver().update(Chats.CONTENT_URI, values, Chats.CHID + " = ?", new String[]{chat.getChid()}) == 0) {
            resolver().insert(Chats.CONTENT_URI, values);
        }
    }

    /**
     * The chats whose rows match the selection, in the store's order.
     */
    public static List<SalesIQChat> getChats(String selection, String[] args) {
        List<SalesIQChat> chats = new ArrayList<>();
        try (Cursor cursor = resolver().query(Chats.CONTENT_URI, null, selection, args, null)) {
            while (cursor != null && cursor.moveToNext()) {
                chats.add(new SalesIQChat(
                        cursor.getString(cursor.getColumnIndexOrThrow(Chats.CHID)),
                        cursor.getString(cursor.getColumnIndexOrThrow(Chats.CONV_ID)),
                        cursor.getString(cursor.getColumnIndexOrThrow(Chats.VISITOR_ID)),
                        cursor.getString(cursor.getColumnIndexOrThrow(Chats.RCHAT_ID)),
                        cursor.getInt(cursor.getColumnIndexOrThrow(Chats.STATUS)),
                        cursor.getInt(cursor.getColumnIndexOrThrow(Chats.UNREAD_COUNT)),
                        cursor.getLong(cursor.getColumnIndexOrThrow(Chats.WAITING_TIMER_START_TIME)),
                        cursor.getInt(cursor.getColumnIndexOrThrow(Chats.SHOW_QUEUE)) == 1));
            }
        }
        return chats;
    }

    /**
     * The first chat whose column equals the value, or null (also for a null value).
     */
    public static SalesIQChat getChat(String column, String value) {
        if (value == null) {
            return null;
        }
        List<SalesIQChat> chats = getChats(column + " = ?", new String[]{value});
        return chats.isEmpty() ? null : chats.get(0);
    }
}
