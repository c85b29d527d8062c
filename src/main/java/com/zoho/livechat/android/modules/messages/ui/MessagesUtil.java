package com.zoho.livechat.android.modules.messages.ui;

import android.content.Context;

import com.zoho.livechat.android.modules.messages.domain.entities.Message;

/**
 * Texts shown for messages.
 */
public class MessagesUtil {

    public static class a_2 {

        /** The line an info message shows: its text, or null when it has none. */
        public static String a(Context context, Message.InfoMessage infoMessage) {
            String text = infoMessage.getText();
            return text == null || text.trim().isEmpty() ? null : text;
        }
    }
}
