package listeners;

import com.zoho.livechat.android.modules.messages.domain.entities.Message;

import java.io.File;

/**
 * Receives taps on a row's media; the chat screen opens them.
 */
public interface ChatActionListener {

    /** The visitor tapped the message's image: open it in the image viewer. */
    void onImageClick(Message message);

    /** The visitor tapped a downloaded file or video: open the local file in an app that shows it. */
    void onFileOpen(File file);
}
