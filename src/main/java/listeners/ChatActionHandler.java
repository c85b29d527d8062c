package listeners;

import com.zoho.livechat.android.modules.messages.domain.entities.Message;

/**
 * Receives the visitor's answers given in message rows; the chat screen sends them.
 */
public interface ChatActionHandler {

    /** The visitor answered a row: send text as a message of this type, with the answer's value and option id (or null). */
    void onWidgetResponse(String text, Message.Type type, String value, String id);
}
