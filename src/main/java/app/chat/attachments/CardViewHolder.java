/*
 * Binds a chat message that carries card metadata into a fixed set of card views: an image, a
 * title, a time and a delivery-status icon. The constructor looks up the views once and sizes the
 * outer container to the base holder's maximum content width. Each bind then fills these views or
 * clears them, because a recycled holder keeps whatever an earlier message set. Tapping the image
 * builds a maps query from the message text and the card's coordinates and opens it.
 */
package app.chat.attachments;

import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;

import com.zoho.livechat.android.ChatColors;
import com.zoho.livechat.android.ViewIds;
import com.zoho.livechat.android.models.SalesIQChat;
import com.zoho.livechat.android.modules.messages.domain.entities.Message;
import com.zoho.livechat.android.modules.messages.ui.BaseMessageViewHolder;
import com.zoho.livechat.android.utils.LiveChatUtil;
import com.zoho.livechat.android.utils.ColorUtil;

import ui.UiUtils;
import images.ImageLoader;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

public class CardViewHolder extends BaseMessageViewHolder {

    private ConstraintLayout cardContainer;
    private ConstraintLayout contentLayout;
    private ImageView imageView;
    private TextView titleView;
    private TextView timeView;
    private ImageView statusView;

    public CardViewHolder(View itemView, boolean isSelf) {
        super(itemView, isSelf);
        ConstraintLayout.LayoutParams layoutParams;
        cardContainer = itemView.findViewById(ViewIds.locationCardParent);
        layoutParams = (ConstraintLayout.LayoutParams) cardContainer.getLayoutParams();
        // The width is fixed to the maximum content width and the height wraps its content, so
        // only the height follows the card's contents.
        layoutParams.width = getMaxContentWidth();
        layoutParams.height = ConstraintLayout.LayoutParams.WRAP_CONTENT;
        cardContainer.setLayoutParams(layoutParams);
        contentLayout = itemView.findViewById(ViewIds.locationCardContent);
        contentLayout.setBackgroundColor(ColorUtil.getBackgroundColor(itemView.getContext()));
        imageView = itemView.findViewById(ViewIds.locationCardImage);
        titleView = itemView.findViewById(ViewIds.locationCardTitle);
        titleView.setTypeface(UiUtils.getDefaultTypeface());
        timeView = itemView.findViewById(ViewIds.locationCardTime);
        timeView.setTypeface(UiUtils.getDefaultTypeface());
        statusView = itemView.findViewById(ViewIds.locationCardStatus);
    }

    @Override
    public void bind(final SalesIQChat chat, final Message message) {
        super.bind(chat, message);
        cardContainer.setMaxWidth(getMaxContentWidth());
        Message.Meta.CardData.Value value = null;
        // Each level of the meta chain is checked for null, so a message missing any part goes to
        // the clearing branch instead of throwing.
        if (message.getMeta() != null && message.getMeta().getCardData() != null && message.getMeta().getCardData().getValue() != null) {
            value = message.getMeta().getCardData().getValue();
        }
        // Without card data, the card views are emptied of what an earlier message left.
        if (value != null) {
            String url = value.getImage();
            ImageLoader.loadImage(imageView, url, 12f);
            titleView.setText(message.getMessage());
            // Visitor messages use the left-side time colour and all others use the right-side
            // one.
            if (isVisitor) {
                timeView.setTextColor(ColorUtil.getColor(timeView.getContext(), ChatColors.leftTimeTextColor));
            } else {
                timeView.setTextColor(ColorUtil.getColor(timeView.getContext(), ChatColors.rightTimeTextColor));
            }
            // The lambda needs an effectively final copy because value is reassigned above.
            final Message.Meta.CardData.Value value1 = value;
            imageView.setOnClickListener((v) -> openMapLocation(message, value1, v));
            timeView.setText(message.getFormattedClientTime());
            // Boolean.TRUE.equals treats a null read flag as unread.
            updateStatusIcon(statusView, message.getStatus(), Boolean.TRUE.equals(message.isRead()));
        } else {
            // Loading null clears an image left by a previous message, with the same extra
            // argument as the filled branch.
            ImageLoader.loadImage(imageView, null, 12f);
            // Removing the listener stops a tap on an empty card from opening a previous message's
            // location.
            imageView.setOnClickListener(null);
            titleView.setText(null);
            timeView.setText(null);
            statusView.setImageDrawable(null);
        }
    }

    // Opens the shared location in a maps app, if one can handle the link
    private void openMapLocation(Message message, Message.Meta.CardData.Value value, View imageView) {
        StringBuilder urlString = new StringBuilder();
        urlString.append("https://maps.google.com/maps?");
        urlString.append("q=");
        try {
            // The message text is URL-encoded so spaces and symbols survive in the q parameter.
            // For example, "Main St" becomes "Main+St".
            urlString.append(URLEncoder.encode(message.getMessage(), "UTF-8"));
        } catch (UnsupportedEncodingException e) {
            // If encoding fails, the query holds only "q=" followed by the coordinates.
            LiveChatUtil.log(e);
        }
        urlString.append("@").append(value.getLatitude()).append(",").append(value.getLongitude());
        Intent mapIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(urlString.toString()));
        // startActivity would throw if no app can handle the link, so the activity is resolved
        // first and the tap does nothing when none is found.
        if (mapIntent.resolveActivity(itemView.getContext().getPackageManager()) != null) {
            itemView.getContext().startActivity(mapIntent);
        }
    }
}
