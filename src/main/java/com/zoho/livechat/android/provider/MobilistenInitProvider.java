package com.zoho.livechat.android.provider;

import android.app.Application;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;

import com.zoho.livechat.android.provider.ZohoLDContract.Chats;
import com.zoho.livechat.android.provider.ZohoLDContract.Notifications;

/**
 * Started by Android before the app code runs: keeps the Application and serves the local store's
 * tables (ZohoLDContract) from SQLite.
 */
public class MobilistenInitProvider extends ContentProvider {
    private static Application application;
    private SQLiteOpenHelper helper;

    public static Application application() {
        return application;
    }

    public static Context applicationContext() {
        return application == null ? null : application.getApplicationContext();
    }

    public static Context f() {
        return applicationContext();
    }

    @Override
    public boolean onCreate() {
        application = (Application) getContext().getApplicationContext();
        helper = new SQLiteOpenHelper(getContext(), "siq_store.db", null, 1) {
            @Override
            public void onCreate(SQLiteDatabase db) {
                db.execSQL("CREATE TABLE " + Chats.TABLE + " (" + Chats.CHID + " TEXT PRIMARY KEY, " + Chats.CONV_ID + " TEXT, "
                        + Chats.VISITOR_ID + " TEXT, " + Chats.RCHAT_ID + " TEXT, " + Chats.STATUS + " INTEGER DEFAULT 0, "
                        + Chats.UNREAD_COUNT + " INTEGER DEFAULT 0, " + Chats.WAITING_TIMER_START_TIME + " INTEGER DEFAULT 0, "
                        + Chats.SHOW_QUEUE + " INTEGER DEFAULT 0)");
                db.execSQL("CREATE TABLE " + Notifications.TABLE + " (_id INTEGER PRIMARY KEY AUTOINCREMENT, " + Notifications.CHID + " TEXT, "
                        + Notifications.NOTIFICATION_ID + " INTEGER, " + Notifications.MESSAGE + " TEXT, " + Notifications.TIME + " INTEGER)");
            }

            @Override
            public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            }
        };
        return true;
    }

    private static String table(Uri uri) {
        String table = uri.getLastPathSegment();
        if (!Chats.TABLE.equals(table) && !Notifications.TABLE.equals(table)) {
            throw new IllegalArgumentException("Unknown uri " + uri);
        }
        return table;
    }

    private void notifyChange(Uri uri) {
        getContext().getContentResolver().notifyChange(uri, null);
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        return helper.getReadableDatabase().query(table(uri), projection, selection, selectionArgs, null, null, sortOrder);
    }

    @Override
    public String getType(Uri uri) {
        return "vnd.android.cursor.dir/" + table(uri);
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        long id = helper.getWritableDatabase().insertOrThrow(table(uri), null, values);
        notifyChange(uri);
        return Uri.withAppendedPath(uri, String.valueOf(id));
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        int count = helper.getWritableDatabase().delete(table(uri), selection, selectionArgs);
        notifyChange(uri);
        return count;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        int count = helper.getWritableDatabase().update(table(uri), values, selection, selectionArgs);
        notifyChange(uri);
        return count;
    }
}
