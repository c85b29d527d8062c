/*
 * Shows a chat message as a card with its text, an optional image from the message's display card,
 * a row of tappable phrase chips and the client time. The constructor looks up the views once and
 * keeps two callbacks. Because the holder is reused, bind refills everything for each message and
 * resets the image visibility, the phrase row and the container width every time. A tap on the
 * image goes to the ChatActionListener, and a tap on a phrase sends that phrase's text back
 * through the ChatActionHandler as a widget response.
 */
package app.chat.attachments;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;

import com.zoho.livechat.android.ChatColors;
import com.zoho.livechat.android.LayoutIds;
import com.zoho.livechat.android.ViewIds;
import com.zoho.livechat.android.models.SalesIQChat;
import com.zoho.livechat.android.modules.messages.domain.entities.Message;
import com.zoho.livechat.android.modules.messages.ui.BaseMessageViewHolder;
import com.zoho.livechat.android.modules.messages.ui.MessagesAdapter;
import com.zoho.livechat.android.ui.customviews.FlowLayout;
import com.zoho.livechat.android.utils.ColorUtil;

import java.util.List;

import images.ImageLoader;
import listeners.ChatActionHandler;
import listeners.ChatActionListener;
import ui.UiUtils;

public class CardViewHolder3 extends BaseMessageViewHolder implements View.OnClickListener {
    private ConstraintLayout cardContainer;
    private ImageView cardImageView;
    private TextView cardTitleView;
    private FlowLayout phraseLayout;
    private TextView timeView;

    /**
     * Receives phrase taps as widget responses; the constructor also gives the same handler to the
     * base class.
     */
    private ChatActionHandler listener;
    /**
     * Receives image taps together with the bound message.
     */
    private ChatActionListener cardListener;

    public CardViewHolder3(View v, boolean isVisitor, final ChatActionHandler listener, final ChatActionListener cardListener) {
        super(v, isVisitor);
        super.setChatActionHandler(listener);
        this.listener = listener;
        this.cardListener = cardListener;
        cardImageView = v.findViewById(ViewIds.card_image);
        cardContainer = v.findViewById(ViewIds.card_container);
        cardTitleView = v.findViewById(ViewIds.card_title);
        cardTitleView.setTypeface(UiUtils.getRegularTypeface());
        setupMessageText(cardTitleView);
        phraseLayout = v.findViewById(ViewIds.card_phrase_layout);
        timeView = v.findViewById(ViewIds.card_time);
        timeView.setTypeface(UiUtils.getRegularTypeface());
    }


    @Override
    public void bind(SalesIQChat currentChat, final Message message) {
        super.bind(currentChat, message);
        MessagesAdapter.s(cardTitleView, message.getMessage(), isVisitor);

        // Stays true unless an image is found, and later decides between a wrap-content card and a
        // fixed-width card.
        boolean withoutImage = true;

        if (message.getMeta() != null && message.getMeta().getDisplayCard() != null && message.getMeta().getDisplayCard().getImage() != null) {
            cardImageView.setVisibility(View.VISIBLE);
            ImageLoader.loadImage(cardImageView, message.getMeta().getDisplayCard().getImage(), 12);
            withoutImage = false;
        } else {
            cardImageView.setVisibility(View.GONE);
        }

        // Set on every bind, even when the image is hidden, so a tap always reports the message
        // bound now rather than one from an earlier use of this holder.
        cardImageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                cardListener.onImageClick(message);
            }
        });


        // Hidden first, so cards with no display card, or in any chat status other than the three
        // checked below, show no phrases.
        phraseLayout.setVisibility(View.GONE);
        if (message.getMeta() != null && message.getMeta().getDisplayCard() != null && (currentChat.getStatus() == 2 || currentChat.getStatus() == 6 || currentChat.getStatus() == 5)) {
            // Cleared before filling because the holder is reused; without this, chips from an
            // earlier message would pile up next to the new ones.
            phraseLayout.removeAllViews();
            List<Message.Meta.DisplayCard.Phrase> phrases = message.getMeta().getDisplayCard().getPhrases();
            if (phrases != null && phrases.size() > 0) {
                phraseLayout.setVisibility(View.VISIBLE);
                for (int i = 0; i < phrases.size(); i++) {
                    Message.Meta.DisplayCard.Phrase phrase = phrases.get(i);
                    // Null or empty phrases are skipped, so the row can be visible yet hold fewer
                    // chips than the list has, or none at all.
                    if (phrase.getText() != null && !phrase.getText().isEmpty()) {
                        phraseLayout.addView(createPhraseView(phrase.getText()));
                    }
                }
            }
        }

        ConstraintLayout.LayoutParams params = (ConstraintLayout.LayoutParams) cardContainer.getLayoutParams();
        // Without an image the card shrinks to fit its text; with one it takes the maximum content
        // width.
        if (withoutImage) {
            params.width = ViewGroup.LayoutParams.WRAP_CONTENT;
        } else {
            params.width = getMaxContentWidth();
        }
        params.height = ViewGroup.LayoutParams.WRAP_CONTENT;
        cardContainer.setLayoutParams(params);

        timeView.setText(message.getFormattedClientTime());
    }

    private View createPhraseView(final String text) {
        // Inflated with no parent, so root layout attributes from the XML are dropped; the phrase
        // container gets wrap-content params in code instead.
        View layout = LayoutInflater.from(itemView.getContext()).inflate(LayoutIds.phrase_item_layout, null);
        FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        LinearLayout phraseContainer = layout.findViewById(ViewIds.phrase_container);
        phraseContainer.setLayoutParams(lp);
        // A stroked chip background built from the theme's phrase background and border colors,
        // with sizes of 20 dp and 1.5 dp converted to pixels.
        phraseContainer.setBackground(ColorUtil.createStrokedDrawable(0, ColorUtil.getAttrColor(phraseContainer.getContext(), ChatColors.phrase_background_color), UiUtils.dpToPx(20), UiUtils.dpToPx(1.5f), ColorUtil.getAttrColor(phraseContainer.getContext(), ChatColors.phrase_border_color)));

        RelativeLayout option = layout.findViewById(ViewIds.phrase_option);
        TextView phraseText = layout.findViewById(ViewIds.phrase_text);
        phraseText.setTypeface(UiUtils.getRegularTypeface());
        phraseText.setText(text);

        option.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Passes the phrase text in both string positions, typed as a dropdown widget
                // input, with null as the last argument.
                listener.onWidgetResponse(text, Message.Type.WidgetInputDropdown, text, null);
            }
        });
        return layout;
    }

    @Override
    public void onClick(View v) {

    }
}
