package com.zoho.livechat.android.utils;

public class MobilistenUtil {

    /** The shared instance some rows keep at hand. */
    public static final MobilistenUtil a = new MobilistenUtil();

    /** Shows text in a short toast. */
    public static void j(String text) {
        showToast(text, android.widget.Toast.LENGTH_SHORT);
    }

    /** The name the content behind the URI is shown under, or its last path segment. */
    public static String getFileName(android.net.Uri uri) {
        if (uri == null) {
            return null;
        }
        android.content.Context context = com.zoho.livechat.android.provider.MobilistenInitProvider.applicationContext();
        if (context != null && "content".equals(uri.getScheme())) {
            try (android.database.Cursor cursor = context.getContentResolver().query(uri, new String[]{android.provider.OpenableColumns.DISPLAY_NAME}, null, null, null)) {
                if (cursor != null && cursor.moveToFirst() && cursor.getString(0) != null) {
                    return cursor.getString(0);
                }
            }
        }
        return uri.getLastPathSegment();
    }

    /** The type the content resolver gives, else the one the name's extension stands for. */
    public static String getMimeType(android.net.Uri uri) {
        if (uri == null) {
            return null;
        }
        android.content.Context context = com.zoho.livechat.android.provider.MobilistenInitProvider.applicationContext();
        String type = context != null ? context.getContentResolver().getType(uri) : null;
        if (type == null) {
            String name = getFileName(uri);
            String extension = name != null && name.contains(".") ? name.substring(name.lastIndexOf('.') + 1).toLowerCase(java.util.Locale.ROOT) : "";
            type = android.webkit.MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);
        }
        return type;
    }

    public static void showToast(String text, int duration) {
        android.content.Context context = com.zoho.livechat.android.provider.MobilistenInitProvider.applicationContext();
        if (context != null) {
            android.widget.Toast.makeText(context, text, duration).show();
        }
    }
}
