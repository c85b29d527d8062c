/*
 * Shows a single line of info text for a chat message. bind() first clears the text, then passes
 * the context and the message's info message to MessagesUtil.a_2.a and shows the string it
 * returns.
 */
package app.chat.attachments;

import android.view.View;
import android.widget.TextView;

import com.zoho.livechat.android.R;
import com.zoho.livechat.android.models.SalesIQChat;
import com.zoho.livechat.android.modules.messages.domain.entities.Message;
import com.zoho.livechat.android.modules.messages.ui.BaseMessageViewHolder;
import com.zoho.livechat.android.modules.messages.ui.MessagesUtil;

import ui.UiUtils;

public class InfoMessageViewHolder extends BaseMessageViewHolder {

    public TextView infoText;

    public InfoMessageViewHolder(View rootView) {
        // The holder is always built with the visitor flag set to false.
        super(rootView, false);
        infoText = rootView.findViewById(R.id.M5);
        infoText.setTypeface(UiUtils.getRegularTypeface());
    }

    @Override
    public void bind(SalesIQChat chat, Message message) {
        super.bind(chat, message);

        // Clearing first keeps a recycled holder from showing old text when there is no info
        // message or the call returns null.
        infoText.setText(null);
        final Message.InfoMessage infoMessage = message.getInfoMessage();
        if (infoMessage != null) {
            String text = MessagesUtil.a_2.a(infoText.getContext(), infoMessage);
            if (text != null) {
                infoText.setText(text);
            }
        }
    }
}
