/*
 * Shows a card message with text, an optional image and, when it is the last message of a chat in
 * certain states, an input button. bind stores the message and sizes and fills the views. A tap on
 * the button opens an input-card fragment over the activity content and gives it the message meta
 * serialized as JSON. The fragment's reply comes back through dispatchAction to the
 * ChatActionHandler. onClick reads the message field set in bind, so bind must run before any
 * click.
 */
package app.chat.attachments;

import android.graphics.PorterDuff;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.fragment.app.FragmentManager;

import com.zoho.livechat.android.g_2;
import com.zoho.livechat.android.k_2;
import com.zoho.livechat.android.models.SalesIQChat;
import com.zoho.livechat.android.modules.common.DataModule;
import com.zoho.livechat.android.modules.messages.domain.entities.Message;
import com.zoho.livechat.android.modules.messages.ui.BaseMessageViewHolder;
import com.zoho.livechat.android.modules.messages.ui.MessagesAdapter;
import com.zoho.livechat.android.n_2;
import com.zoho.livechat.android.utils.g0_2;

import images.ImageLoader;
import listeners.ChatActionListener;
import listeners.ChatActionHandler;
import ui.UiUtils;

public class CardViewHolder2 extends BaseMessageViewHolder implements View.OnClickListener {

    private ConstraintLayout wrapper;
    private ConstraintLayout cardLayout;
    private ImageView cardImage;
    private TextView cardText;
    private LinearLayout inputButton;
    private TextView inputLabel;
    private ImageView iconView;
    private TextView timeText;
    private Message message;
    private ChatActionListener cardListener;
    /**
     * Handler kept here as well as in the base class so dispatchAction can forward widget
     * responses to it.
     */
    private ChatActionHandler listener;

    public CardViewHolder2(View itemView, boolean isVisitor, ChatActionHandler chatActionHandler, ChatActionListener chatActionListener) {
        super(itemView, isVisitor);
        super.setChatActionHandler(chatActionHandler);
        this.listener = chatActionHandler;
        this.cardListener = chatActionListener;
        cardLayout = itemView.findViewById(k_2.a3);
        wrapper = itemView.findViewById(k_2.Y9);
        // Width is set once here to the base bubble width; bind later also caps it with a max
        // width.
        ConstraintLayout.LayoutParams params = (ConstraintLayout.LayoutParams) cardLayout.getLayoutParams();
        params.width = getBubbleWidth();
        cardLayout.setLayoutParams(params);
        cardImage = itemView.findViewById(k_2.F1);
        cardText = itemView.findViewById(k_2.X9);
        cardText.setTypeface(UiUtils.getBodyTypeface());
        setupMessageText(cardText);
        inputButton = itemView.findViewById(k_2.o1);
        inputButton.getBackground().setColorFilter(g0_2.e(inputButton.getContext(), g_2.H), PorterDuff.Mode.SRC_ATOP);
        inputLabel = itemView.findViewById(k_2.q1);
        inputLabel.setTypeface(UiUtils.getMediumTypeface());
        iconView = itemView.findViewById(k_2.p1);
        iconView.setColorFilter(g0_2.a(itemView.getContext()));

        timeText = itemView.findViewById(k_2.Z9);
        timeText.setTypeface(UiUtils.getBodyTypeface());
    }

    /**
     * Forwards a response only when a handler exists and the action type is non-null. The other
     * three arguments are passed through unchanged, even when null.
     */
    private void dispatchAction(String actionType, Message.Type contextType, String data, String identifier) {
        if (listener != null) {
            if (actionType != null) {
                listener.onWidgetResponse(actionType, contextType, data, identifier);
            }
        }
    }

    @Override
    public void bind(SalesIQChat chat, final Message message) {
        super.bind(chat, message);
        this.message = message;
        // Max widths come from the base class on every bind. The text gets 28 dp less than the
        // card and the wrapper.
        cardLayout.setMaxWidth(getMaxContentWidth());
        cardText.setMaxWidth(getMaxContentWidth() - UiUtils.dpToPx(28));
        wrapper.setMaxWidth(getMaxContentWidth());

        MessagesAdapter.s(cardText, message.getMessage(), this.isVisitor);

        // Stays true only when neither the image nor the input button is shown, and it decides how
        // setupTimeView places the time.
        boolean showTimeOnly = true;
        // The image is shown only when the meta, its display card and that card's image are all
        // present; the 12 goes to ImageLoader along with the image.
        if (message.getMeta() != null && (message.getMeta().getDisplayCard() != null && message.getMeta().getDisplayCard().getImage() != null)) {
            cardImage.setVisibility(View.VISIBLE);
            ImageLoader.loadImage(cardImage, message.getMeta().getDisplayCard().getImage(), 12);
            showTimeOnly = false;
        } else {
            cardImage.setVisibility(View.GONE);
        }

        // Recreated on each bind so the click reports the message currently bound, not the one
        // this holder showed before.
        cardImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                cardListener.onImageClick(message);
            }
        });

        // The button appears only on the last message of a chat whose status is 2, 5 or 6; for
        // example, the last message in a status 3 chat hides it. Without an input-card label, the
        // string resource n_2.c2 is used.
        if (message.isLastMessage() && (chat.getStatus() == 2 || chat.getStatus() == 6 || chat.getStatus() == 5)) {
            inputButton.setVisibility(View.VISIBLE);
            showTimeOnly = false;
            String inputLabelText = message.getMeta() != null && message.getMeta().getInputCard() != null ? message.getMeta().getInputCard().getLabel() : null;
            if (inputLabelText == null) {
                inputLabel.setText(n_2.c2);
            } else {
                inputLabel.setText(inputLabelText);
            }
            if (chat.getStatus() == 4 || chat.getStatus() == 3) {
                inputButton.setVisibility(View.GONE);
            } else {
                inputButton.setOnClickListener(this);
            }
        } else {
            inputButton.setVisibility(View.GONE);
        }

        setupTimeView(message, showTimeOnly, cardLayout, timeText, null, true);
    }

    @Override
    public void onClick(View view) {
        // Only the input button is handled, and only when the meta exists, because the fragment is
        // built from it.
        if (view.getId() == inputButton.getId()) {
            if (message.getMeta() != null) {
                // The cast requires the button's context to be an AppCompatActivity.
                FragmentManager manager = ((AppCompatActivity) inputButton.getContext()).getSupportFragmentManager();
                com.zoho.livechat.android.ui.fragments.n_2 inputCardFragment = new com.zoho.livechat.android.ui.fragments.n_2();
                Bundle args = new Bundle();
                args.putString("data", DataModule.a().toJson(message.getMeta()));
                inputCardFragment.setArguments(args);
                // The fragment is added over android.R.id.content and pushed on the back stack
                // under its class name, so Back removes it.
                manager.beginTransaction().add(android.R.id.content, inputCardFragment).addToBackStack(com.zoho.livechat.android.ui.fragments.n_2.class.getName()).commit();
                // commit only schedules the transaction, so registering the callback right
                // afterwards still happens before the fragment runs on this thread.
                inputCardFragment.b1((action, contextType, data, identifier) -> dispatchAction(action, contextType, data, identifier));
            }
        }
    }

}
