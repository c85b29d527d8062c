package com.zoho.livechat.android.utils;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.OpenableColumns;
import android.webkit.MimeTypeMap;
import android.widget.Toast;

import com.zoho.livechat.android.provider.MobilistenInitProvider;

import java.util.Locale;

public class MobilistenUtil {

    /** The shared instance some rows keep at hand. */
    public static final MobilistenUtil a = new MobilistenUtil();

    /** Shows text in a short toast. */
    public static void j(String text) {
        showToast(text, Toast.LENGTH_SHORT);
    }

    /** The name the content behind the URI is shown under, or its last path segment. */
    public static String getFileName(Uri uri) {
        if (uri == null) {
            return null;
        }
        Context context = MobilistenInitProvider.applicationContext();
        if (context != null && "content".equals(uri.getScheme())) {
            try (Cursor cursor = context.getContentResolver().query(uri, new String[]{OpenableColumns.DISPLAY_NAME}, null, null, null)) {
                if (cursor != null && cursor.moveToFirst() && cursor.getString(0) != null) {
                    return cursor.getString(0);
                }
            }
        }
        return uri.getLastPathSegment();
    }

    /** The type the content resolver gives, else the one the name's extension stands for. */
    public static String getMimeType(Uri uri) {
        if (uri == null) {
            return null;
        }
        Context context = MobilistenInitProvider.applicationContext();
        String type = context != null ? context.getContentResolver().getType(uri) : null;
        if (type == null) {
            String name = getFileName(uri);
            String extension = name != null && name.contains(".") ? name.substring(name.lastIndexOf('.') + 1).toLowerCase(Locale.ROOT) : "";
            type = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);
        }
        return type;
    }

    public static void showToast(String text, int duration) {
        Context context = MobilistenInitProvider.applicationContext();
        if (context != null) {
            Toast.makeText(context, text, duration).show();
        }
    }
}
