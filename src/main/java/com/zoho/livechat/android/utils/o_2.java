package com.zoho.livechat.android.utils;

/** The attachment downloads under the names the image rows call. */
public class o_2 {

    private static final o_2 INSTANCE = new o_2();

    public static o_2 b() {
        return INSTANCE;
    }

    /** Whether the message's attachment is downloading. */
    public boolean c(String messageId) {
        return AttachmentUploadManager.getInstance().isInProgress(messageId);
    }

    /** Downloads the message's attachment from url into the local file fileName. */
    public void a(String chatId, String messageId, String url, String fileName, long size) {
        AttachmentUploadManager.getInstance().download(chatId, messageId, url, fileName, size);
    }
}
