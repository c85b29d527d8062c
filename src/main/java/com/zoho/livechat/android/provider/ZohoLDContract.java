package com.zoho.livechat.android.provider;

import android.net.Uri;

/**
 * Tables of the local store served by MobilistenInitProvider; each CONTENT_URI ends in its table name.
 */
public final class ZohoLDContract {
    public static final String AUTHORITY = "com.zoho.livechat.android.mobilistenprovider";

    public static final class Chats {
        public static final String TABLE = "siq_chats";
        public static final Uri CONTENT_URI = Uri.parse("content://" + AUTHORITY + "/" + TABLE);
        public static final String CHID = "chid";
        public static final String CONV_ID = "conv_id";
        public static final String VISITOR_ID = "visitor_id";
        public static final String RCHAT_ID = "rchat_id";
        public static final String STATUS = "status";
        public static final String UNREAD_COUNT = "unread_count";
        public static final String WAITING_TIMER_START_TIME = "waiting_timer_start_time";
        public static final String SHOW_QUEUE = "show_queue";
    }

    public static final class Notifications {
        public static final String TABLE = "siq_notifications";
        public static final Uri CONTENT_URI = Uri.parse("content://" + AUTHORITY + "/" + TABLE);
        public static final String CHID = "chid";
        public static final String NOTIFICATION_ID = "notification_id";
        public static final String MESSAGE = "message";
        public static final String TIME = "time";
    }
}
