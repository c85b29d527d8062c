/*
 * Renders a chat message as a card bubble with an optional image and, on the last message of a
 * chat whose status is 2, 5 or 6, a text input with a show/hide toggle and a submit button. bind()
 * decides which parts are visible and sizes the card from that choice. On each edit, onTextChanged
 * hands the adapter a table holding the current text under the key "value". bind() prefills the
 * input from the "value" entry of the table the adapter returns. watchInput and unwatchInput
 * attach and detach this holder as the input's watcher, so edits reach the adapter only between
 * those calls.
 */
package app.chat.attachments;

import android.graphics.PorterDuff;
import android.text.Editable;
import android.text.TextWatcher;
import android.text.method.PasswordTransformationMethod;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;

import com.zoho.livechat.android.R;
import com.zoho.livechat.android.g_2;
import com.zoho.livechat.android.models.SalesIQChat;
import com.zoho.livechat.android.modules.messages.domain.entities.Message;
import com.zoho.livechat.android.modules.messages.ui.BaseMessageViewHolder;
import com.zoho.livechat.android.modules.messages.ui.MessagesAdapter;
import com.zoho.livechat.android.utils.g0_2;

import java.util.Hashtable;

import ui.UiUtils;
import images.ImageLoader;
import listeners.ChatActionHandler;
import listeners.ChatActionListener;

public class CardMessageViewHolder extends BaseMessageViewHolder implements TextWatcher {

    private ConstraintLayout bubbleLayout;
    private ConstraintLayout cardLayout;
    private ImageView cardImage;
    private TextView messageText;
    private LinearLayout inputContainer;
    private EditText inputField;
    private LinearLayout submitButton;
    private TextView submitLabel;
    private RelativeLayout passwordToggle;
    private ImageView passwordIcon;
    private TextView errorText;
    private TextView statusText;
    private TextView timeText;

    /**
     * Receives the submitted input text; cardListener receives taps on the card image.
     */
    private ChatActionHandler actionListener;
    private MessagesAdapter adapter;
    private ChatActionListener cardListener;

    /**
     * Looks up every child view once and applies typefaces and tints here, so bind() only sets
     * content, visibility and widths.
     */
    public CardMessageViewHolder(View rootView, boolean isVisitor, ChatActionHandler actionListener, MessagesAdapter adapter, ChatActionListener cardListener) {
        super(rootView, isVisitor);

        this.actionListener = actionListener;
        this.adapter = adapter;
        this.cardListener = cardListener;

        cardLayout = rootView.findViewById(R.id.W2);
        bubbleLayout = rootView.findViewById(R.id.R5);
        cardImage = rootView.findViewById(R.id.F1);
        messageText = rootView.findViewById(R.id.Q5);
        messageText.setTypeface(UiUtils.getRegularTypeface());
        setupMessageText(messageText);

        inputContainer = rootView.findViewById(R.id.T1);
        inputField = rootView.findViewById(R.id.S1);
        inputField.setBackground(g0_2.d(0, g0_2.e(inputField.getContext(), g_2.H), UiUtils.dpToPx(4.0f), 0, 0));
        inputField.setTypeface(UiUtils.getRegularTypeface());

        submitButton = rootView.findViewById(R.id.o1);
        submitButton.getBackground().setColorFilter(g0_2.e(submitButton.getContext(), g_2.H), PorterDuff.Mode.SRC_ATOP);

        submitLabel = rootView.findViewById(R.id.q1);
        submitLabel.setTextColor(g0_2.e(submitButton.getContext(), g_2.a));
        submitLabel.setTypeface(UiUtils.getMediumTypeface());

        passwordToggle = rootView.findViewById(R.id.V1);
        passwordIcon = rootView.findViewById(R.id.U1);
        passwordIcon.setColorFilter(g0_2.e(passwordIcon.getContext(), g_2.o1), PorterDuff.Mode.SRC_ATOP);

        errorText = rootView.findViewById(R.id.P1);
        errorText.setTypeface(UiUtils.getRegularTypeface());

        statusText = rootView.findViewById(R.id.l5);
        statusText.setTypeface(UiUtils.getRegularTypeface());

        timeText = rootView.findViewById(R.id.S5);
        timeText.setTypeface(UiUtils.getRegularTypeface());
    }

    @Override
    public void bind(final SalesIQChat chat, final Message message) {
        super.bind(chat, message);

        cardLayout.setMaxWidth(getMaxContentWidth());
        setBubbleBackground(cardLayout, g_2.c1);

        MessagesAdapter.s(messageText, message.getMessage(), isVisitor);

        // Full width is used only when neither an image nor an input field is shown
        boolean isFullWidth = false;
        if (message.getMeta() != null && message.getMeta().getDisplayCard() != null
                && message.getMeta().getDisplayCard().getImage() != null) {

            cardImage.setVisibility(View.VISIBLE);
            ImageLoader.loadImage(cardImage, message.getMeta().getDisplayCard().getImage(), 12.0f);
        } else {
            cardImage.setVisibility(View.GONE);
            isFullWidth = true;
        }

        // The listener is set again on each bind so a recycled holder reports the message it
        // currently shows rather than an earlier one.
        cardImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                cardListener.onImageClick(message);
            }
        });

        // All three conditions must hold for the input to appear; otherwise both the input
        // container and the submit button are hidden, so a recycled holder does not keep a stale
        // form.
        if (message.isLastMessage() && (chat.getStatus() == 2
                || chat.getStatus() == 6 || chat.getStatus() == 5)
                && (message.getMeta() != null && message.getMeta().getInputCard() != null)) {

            inputContainer.setVisibility(View.VISIBLE);
            inputField.setHint(message.getMeta().getInputCard().getPlaceholder());

            submitButton.setVisibility(View.VISIBLE);
            errorText.setVisibility(View.GONE);

            Hashtable<String, String> values = adapter.m();
            String val = null;
            if (values != null) {
                val = values.get("value");
            }

            // A stored value such as "abc" is restored with the cursor at index 3, the end. A
            // missing or empty value clears the field so text from a previously bound message does
            // not carry over. If the watcher is attached during bind, these setText calls also
            // fire onTextChanged.
            if (val != null && val.length() > 0) {
                inputField.setText(val);
                inputField.setSelection(inputField.getText().toString().length());
            } else {
                inputField.setText(null);
            }

            passwordToggle.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // A null transformation method means the text is shown in plain form, so the
                    // first tap masks it. The cursor is moved back to the end after each switch,
                    // and the tint is reapplied because a new drawable replaces the tinted one.
                    if (inputField.getTransformationMethod() == null) {
                        inputField.setTransformationMethod(PasswordTransformationMethod.getInstance());
                        inputField.setSelection(inputField.getText().length());
                        passwordIcon.setImageDrawable(passwordIcon.getContext().getResources().getDrawable(R.drawable.s3));
                    } else {
                        inputField.setTransformationMethod(null);
                        inputField.setSelection(inputField.getText().length());
                        passwordIcon.setImageDrawable(passwordIcon.getContext().getResources().getDrawable(R.drawable.t3));
                    }

                    passwordIcon.setColorFilter(g0_2.e(passwordIcon.getContext(), g_2.o1), PorterDuff.Mode.SRC_ATOP);
                }
            });

            submitButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Empty input sends nothing and shows the error text instead. Otherwise the
                    // handler gets the fixed mask "********" as its first argument and the real
                    // text as its third, and the adapter is then passed null.
                    if (inputField != null && inputField.getText() != null && inputField.getText().length() > 0) {
                        actionListener.onWidgetResponse("********", Message.Type.WidgetInputName, inputField.getText().toString(), null);
                        adapter.t(null);
                    } else {
                        errorText.setVisibility(View.VISIBLE);
                        errorText.setText(R.string.X1);
                    }
                }
            });
            // Showing the input forces the narrower bubble width even when there is no image.
            isFullWidth = false;
        } else {
            inputContainer.setVisibility(View.GONE);
            submitButton.setVisibility(View.GONE);
        }

        // The message text is kept 28dp narrower than the card. For example, with a content width
        // of 300px at a density of 1, the card allows 300px and the text 272px.
        if (isFullWidth) {
            cardLayout.setMaxWidth(getMaxContentWidth());
            messageText.setMaxWidth(getMaxContentWidth() - UiUtils.dpToPx(28.0f));
        } else {
            cardLayout.setMaxWidth(getBubbleWidth());
            messageText.setMaxWidth(getBubbleWidth() - UiUtils.dpToPx(28.0f));
        }

        // The same full-width flag that sized the card also goes to the time and status layout, so
        // the two stay consistent.
        setupTimeView(message, isFullWidth, cardLayout, statusText, timeText, true);
    }

    /**
     * While the watcher is detached, edits, including the setText calls in bind, never reach
     * onTextChanged.
     */
    public void unwatchInput() {
        inputField.removeTextChangedListener(this);
    }

    public void watchInput() {
        inputField.addTextChangedListener(this);
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {

    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
        // A new table holding the whole current text is built on every change. For example, typing
        // "b" after "a" passes {"value": "ab"}, not just the inserted character.
        Hashtable<String, String> ht = new Hashtable<>();
        ht.put("value", s.toString());
        adapter.t(ht);
    }

    @Override
    public void afterTextChanged(Editable s) {
        // Any edit hides the error that an empty submit displayed.
        errorText.setVisibility(View.GONE);
    }
}
