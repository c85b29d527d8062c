/*
 * Renders a chat message that carries a widget card: an optional image or video thumbnail, the
 * message text, and, for the last message in a chat with certain statuses, a set of tappable
 * options. bind resets the selection state, lays out the display card, then builds one option view
 * per entry of the input card's JSON options array through createOptionView. Each option's click
 * listener either replies at once for single selection, or toggles the option in selectedOptions
 * or selectedItems and dims or brightens the submit text against the minimum. onClick on the
 * submit button reads that opacity and the selection lists to send a multi-select reply through
 * the ChatActionHandler.
 */
package app.chat.attachments;

import android.graphics.Color;
import android.graphics.PorterDuff;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.cardview.widget.CardView;
import androidx.constraintlayout.widget.ConstraintLayout;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.zoho.livechat.android.g_2;
import com.zoho.livechat.android.j_2;
import com.zoho.livechat.android.k_2;
import com.zoho.livechat.android.n_2;
import com.zoho.livechat.android.models.SalesIQChat;
import com.zoho.livechat.android.modules.messages.domain.entities.Message;
import com.zoho.livechat.android.modules.messages.ui.BaseMessageViewHolder;
import com.zoho.livechat.android.modules.messages.ui.MessagesAdapter;
import com.zoho.livechat.android.ui.customviews.FlowLayout;
import com.zoho.livechat.android.utils.LiveChatUtil;
import com.zoho.livechat.android.utils.g0_2;

import java.util.ArrayList;
import java.util.Hashtable;

import ui.UiUtils;
import images.ImageLoader;
import json.ListJsonUtils;
import listeners.ChatActionHandler;
import listeners.ChatActionListener;

/**
 * One holder serves one message type, fixed at construction. The same instance is rebound to
 * different messages, so bind must clear all selection state before it builds options.
 */
public class WidgetMessageViewHolder extends BaseMessageViewHolder implements View.OnClickListener {
    private ConstraintLayout cardContainer;
    private ImageView cardImage;
    private TextView messageText;
    private FlowLayout optionsLayout;
    private LinearLayout submitButton;
    private TextView submitText;
    private TextView footerText;
    private TextView bottomLabel;
    private final RelativeLayout videoLayout;
    private final RelativeLayout linkLayout;
    private ImageView playIcon;
    /**
     * Texts of chosen options that came as plain JSON strings, in tap order.
     */
    private ArrayList<String> selectedOptions = new ArrayList<>();
    /**
     * Chosen options that came as JSON objects, each stored as a table with "id" and "text" keys,
     * in tap order.
     */
    private ArrayList<Hashtable<String, String>> selectedItems = new ArrayList<>();
    private ChatActionHandler listener;
    private Message.Type messageType;
    private ChatActionListener actionListener;
    /**
     * Set in bind when any option is a JSON object. Submit then reads selectedItems and ignores
     * selectedOptions.
     */
    private boolean hasIdOptions = false;
    /**
     * Copied from the input card in bind and read by the submit handler. Option listeners use
     * their own captured minimum instead, which is taken from the same card.
     */
    private int minimumSelection = 1;

    /**
     * Views are looked up once here and reused across binds. Only listeners and content that
     * depend on the message are set in bind.
     */
    public WidgetMessageViewHolder(View itemView, boolean isCurrentUser, ChatActionHandler listener, Message.Type messageType, ChatActionListener actionListener) {
        super(itemView, isCurrentUser);
        super.setChatActionHandler(listener);
        this.listener = listener;
        this.messageType = messageType;
        this.actionListener = actionListener;
        cardContainer = itemView.findViewById(k_2.h3);
        ConstraintLayout.LayoutParams params = (ConstraintLayout.LayoutParams) cardContainer.getLayoutParams();
        // The width is pinned to the inherited maximum content width, so cards keep that width
        // whatever their content.
        params.width = getMaxContentWidth();
        cardContainer.setLayoutParams(params);
        // Clearing the container's click listener leaves taps to the child views: the image, the
        // link layout, the options and the submit button.
        cardContainer.setOnClickListener(null);
        cardImage = itemView.findViewById(k_2.F1);
        messageText = itemView.findViewById(k_2.f8);
        messageText.setTypeface(UiUtils.getRegularFont());
        setupMessageText(messageText);
        optionsLayout = itemView.findViewById(k_2.G2);
        videoLayout = itemView.findViewById(k_2.N6);
        linkLayout = itemView.findViewById(k_2.J5);
        playIcon = itemView.findViewById(k_2.I5);
        submitButton = itemView.findViewById(k_2.o1);
        // The submit background is tinted once here, and this holder handles its click in onClick.
        submitButton.getBackground().setColorFilter(g0_2.e(submitButton.getContext(), g_2.H), PorterDuff.Mode.SRC_ATOP);
        submitButton.setOnClickListener(this);
        submitText = itemView.findViewById(k_2.q1);
        submitText.setTypeface(UiUtils.getMediumTypeface());
        footerText = itemView.findViewById(k_2.o5);
        footerText.setTypeface(UiUtils.getRegularFont());
        bottomLabel = itemView.findViewById(k_2.g8);
        bottomLabel.setTypeface(UiUtils.getRegularFont());
    }

    /**
     * Binds message content into the reused views, then decides whether the footer time view is
     * shown. The footer is hidden when a card image or an option row is shown.
     */
    @Override
    public void bind(final SalesIQChat salesIQChat, final Message message) {
        super.bind(salesIQChat, message);
        cardContainer.setMaxWidth(getMaxContentWidth());
        // The text may use the card width less 28 dp.
        messageText.setMaxWidth(cardContainer.getMaxWidth() - UiUtils.dpToPx(28.0f));
        // Selections left from the previous message bound to this holder are discarded before new
        // option views are created.
        selectedOptions.clear();
        selectedItems.clear();
        hasIdOptions = false;
        MessagesAdapter.s(messageText, message.getMessage(), isCurrentUser);
        videoLayout.setVisibility(View.GONE);
        boolean showFooter;
        // A card image is shown when the display card has an image URL or when its link info has a
        // thumbnail URL.
        if (message.getMeta() != null && message.getMeta().getDisplayCard() != null && (message.getMeta().getDisplayCard().getImage() != null || (message.getMeta().getDisplayCard().getLinkInfo() != null && message.getMeta().getDisplayCard().getLinkInfo().getThumbnailUrl() != null))) {
            String imageUrl = message.getMeta().getDisplayCard().getImage();
            // For a video card, the link thumbnail, passed through LiveChatUtil.getString,
            // replaces the image URL, and the link layout opens the card's URL through
            // openCardLink.
            if (message.getMeta().getDisplayCard().getType() == Message.Type.WidgetVideo) {
                if (message.getMeta() != null && message.getMeta().getDisplayCard() != null && message.getMeta().getDisplayCard().getLinkInfo() != null) {
                    imageUrl = LiveChatUtil.getString(message.getMeta().getDisplayCard().getLinkInfo().getThumbnailUrl());
                }
                videoLayout.setVisibility(View.VISIBLE);
                playIcon.setImageResource(j_2.k3);
                playIcon.setPadding(0, 0, 0, 0);
                linkLayout.setOnClickListener(vw -> openCardLink(message, vw));
            }
            cardImage.setVisibility(View.VISIBLE);
            ImageLoader.loadImage(cardImage, imageUrl, 12.0F);
            showFooter = false;
        } else {
            cardImage.setVisibility(View.GONE);
            showFooter = true;
        }
        // The image listener is set on every bind, even when the image is hidden, so it always
        // refers to the message currently bound.
        cardImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                actionListener.onImageClick(message);
            }
        });
        // Options and submit start hidden. They are shown only when the input card below yields at
        // least one option.
        optionsLayout.setVisibility(View.GONE);
        submitButton.setVisibility(View.GONE);
        optionsLayout.setPadding(0, 0, 0, 0);
        // Options are offered only on the last message and only while the chat status is 2, 5 or
        // 6, so older widget messages render without their options.
        if (message.getMeta() != null && message.isLastMessage() && (salesIQChat.getStatus() == 2 || salesIQChat.getStatus() == 6 || salesIQChat.getStatus() == 5) && message.getMeta().getInputCard() != null) {
            // Stored for the submit handler. Option views are rebuilt from scratch on each bind,
            // so the previous message's views are removed first.
            minimumSelection = message.getMeta().getInputCard().getMinimumSelection();
            optionsLayout.removeAllViews();
            JsonArray options = null;
            if (message.getMeta().getInputCard().getOptions() != null) {
                options = message.getMeta().getInputCard().getOptions().getAsJsonArray();
            }
            if (options != null && options.size() > 0) {
                optionsLayout.setPadding(0, 0, 0, UiUtils.dpToPx(10.0F));
                optionsLayout.setVisibility(View.VISIBLE);
                if (messageType == Message.Type.WidgetMultiSelect) {
                    submitButton.setVisibility(View.VISIBLE);
                    // selectedOptions was just cleared, so the submit text starts dimmed to 0.38
                    // unless the minimum is zero or less.
                    submitText.setAlpha(selectedOptions.size() < minimumSelection ? 0.38F : 1.0F);
                }
                for (int i = 0; i < options.size(); ++i) {
                    JsonElement jsonElement = options.get(i);
                    // Null elements and JSON nulls are skipped. JSON objects supply both a
                    // "text" and an "id" member; other elements
                    // use their own string as the text and have no id.
                    if (jsonElement != null && !jsonElement.isJsonNull()) {
                        View optionLayout = null;
                        if (jsonElement.isJsonObject()) {
                            hasIdOptions = true;
                            // The "text" and "id" members are each read with getAsString.
                            optionLayout = createOptionView(jsonElement.getAsJsonObject().get("text").getAsString(), jsonElement.getAsJsonObject().get("id").getAsString(), message.getMeta().getInputCard().getMinimumSelection(), message.getMeta().getInputCard().getMaximumSelection());
                        } else if (!jsonElement.isJsonNull()) {
                            optionLayout = createOptionView(jsonElement.getAsString(), null, message.getMeta().getInputCard().getMinimumSelection(), message.getMeta().getInputCard().getMaximumSelection());
                        }
                        if (optionLayout != null) {
                            optionsLayout.addView(optionLayout);
                        }
                    }
                }
                // A shown option row replaces the footer, as a card image does.
                showFooter = false;
            }
        }
        if (isCurrentUser) {
            footerText.setTextColor(g0_2.e(footerText.getContext(), g_2.l1));
        } else {
            footerText.setTextColor(g0_2.e(footerText.getContext(), g_2.m1));
        }
        // showFooter is false if either a card image or options were shown.
        setupTimeView(message, showFooter, cardContainer, footerText, bottomLabel, true);
        // When the submit button is visible, the bottom label gets a 4 dp bottom margin; otherwise
        // it gets 10 dp.
        applyBottomMargin(submitButton.getVisibility() == View.VISIBLE ? 4 : 10);
    }

    /**
     * Converts dp to pixels and applies the result as the bottom label's bottom margin. It runs at
     * the end of each bind, so the margin follows the current submit visibility.
     */
    private void applyBottomMargin(int bottomInDp) {
        ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) bottomLabel.getLayoutParams();
        params.bottomMargin = UiUtils.dpToPx(bottomInDp);
        bottomLabel.setLayoutParams(params);
    }

    /**
     * Opens the display card's link URL only when actionListener and every step of the meta chain
     * are non-null. Otherwise the tap does nothing.
     */
    private void openCardLink(Message message, View v) {
        if (actionListener != null && message.getMeta() != null && message.getMeta().getDisplayCard() != null && message.getMeta().getDisplayCard().getLinkInfo() != null && message.getMeta().getDisplayCard().getLinkInfo().getUrl() != null) {
            LiveChatUtil.openUrl(LiveChatUtil.getString(message.getMeta().getDisplayCard().getLinkInfo().getUrl()));
        }
    }

    /**
     * Builds one option chip: a RelativeLayout holding a CardView with 16 dp corners, which holds
     * a LinearLayout with the text. Single-selection chips use their own colour pair. Multi-select
     * chips switch between an unselected and a selected pair as they toggle. minimumSelection and
     * maximumSelection are captured per chip.
     */
    private View createOptionView(final String text, final String id, final int minimumSelection, final int maximumSelection) {
        RelativeLayout mainLayout = new RelativeLayout(optionsLayout.getContext());
        mainLayout.setLayoutParams(new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        final CardView optionCardView = new CardView(optionsLayout.getContext());
        optionCardView.setLayoutParams(new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        optionCardView.setRadius(UiUtils.dpToPx(16.0F));
        optionCardView.setCardElevation(0.0F);
        optionCardView.setCardBackgroundColor(Color.TRANSPARENT);
        final LinearLayout optionLayout = new LinearLayout(optionsLayout.getContext());
        optionLayout.setLayoutParams(new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        LiveChatUtil.applySelectableItemBackground(optionLayout);
        optionLayout.setMinimumWidth(UiUtils.dpToPx(42.0F));
        optionLayout.setGravity(Gravity.CENTER_HORIZONTAL);
        optionLayout.setBackgroundColor(messageType == Message.Type.WidgetSingleSelection ? g0_2.e(optionLayout.getContext(), g_2.U) : g0_2.e(optionLayout.getContext(), g_2.N));
        optionLayout.setClickable(true);
        final TextView optionText = new TextView(optionsLayout.getContext());
        optionText.setTypeface(UiUtils.getRegularFont());
        LinearLayout.LayoutParams textLayoutParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        textLayoutParams.setMargins(UiUtils.dpToPx(12.0F), UiUtils.dpToPx(8.0F), UiUtils.dpToPx(12.0F), UiUtils.dpToPx(8.0F));
        optionText.setLayoutParams(textLayoutParams);
        optionText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14.0F);
        optionText.setTextColor(messageType == Message.Type.WidgetSingleSelection ? g0_2.e(optionText.getContext(), g_2.T) : g0_2.e(optionText.getContext(), g_2.O));
        optionText.setText(text);
        optionText.setTypeface(UiUtils.getRegularFont());
        // The listener reads and changes the holder's shared selection lists and the submit
        // opacity, so all chips of one bind act together.
        optionLayout.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Single selection sends the reply on the first tap, with the option text as both
                // display and value, plus the id, which is null for plain-string options. No
                // selection state is kept.
                if (messageType == Message.Type.WidgetSingleSelection) {
                    if (listener != null) {
                        listener.onWidgetResponse(text, Message.Type.WidgetSingleSelection, text, id);
                    }
                } else {
                    // Object options toggle an entry in selectedItems. Plain-string options toggle
                    // their text in selectedOptions.
                    if (id != null) {
                        boolean isRemoved = false;
                        int i;
                        for (i = 0; i < selectedItems.size(); ++i) {
                            Hashtable<String, String> table = selectedItems.get(i);
                            // An existing entry is found by comparing texts while ignoring case,
                            // not by id. Removing it restores the unselected colours.
                            if (table != null && text.equalsIgnoreCase(LiveChatUtil.getString(table.get("text")))) {
                                selectedItems.remove(i);
                                optionLayout.setBackgroundColor(g0_2.e(optionLayout.getContext(), g_2.N));
                                optionText.setTextColor(g0_2.e(optionText.getContext(), g_2.O));
                                isRemoved = true;
                                break;
                            }
                        }
                        if (isRemoved) {
                            if (selectedItems.size() < minimumSelection) {
                                submitText.setAlpha(0.38F);
                            } else {
                                submitText.setAlpha(1.0F);
                            }
                        } else {
                            // A maximum of 0 means no upper limit. Example: with minimum 2 and
                            // maximum 3, a tap on a fourth chip after three selections shows the
                            // toast and adds nothing, while a tap on a selected chip still removes
                            // it.
                            if (maximumSelection != 0 && selectedItems.size() == maximumSelection) {
                                Toast.makeText(optionCardView.getContext(), n_2.k2, Toast.LENGTH_SHORT).show();
                            } else {
                                Hashtable<String, String> table = new Hashtable<>();
                                table.put("id", id);
                                table.put("text", text);
                                selectedItems.add(table);
                                optionLayout.setBackgroundColor(g0_2.e(optionLayout.getContext(), g_2.L));
                                optionText.setTextColor(g0_2.e(optionText.getContext(), g_2.M));
                            }
                            // Opacity is recomputed after every add or refused add: below the
                            // minimum it is 0.38, otherwise 1.0, which onClick treats as
                            // permission to submit.
                            if (selectedItems.size() < minimumSelection) {
                                submitText.setAlpha(0.38F);
                            } else {
                                submitText.setAlpha(1.0F);
                            }
                        }
                    } else if (selectedOptions.contains(text)) {
                        selectedOptions.remove(text);
                        optionLayout.setBackgroundColor(g0_2.e(optionLayout.getContext(), g_2.N));
                        optionText.setTextColor(g0_2.e(optionText.getContext(), g_2.O));
                        if (selectedOptions.size() < minimumSelection) {
                            submitText.setAlpha(0.38F);
                        } else {
                            submitText.setAlpha(1.0F);
                        }
                    } else if (maximumSelection != 0 && selectedOptions.size() == maximumSelection) {
                        // The limit is reached, so only the toast is shown and the chip keeps its
                        // unselected look.
                        Toast.makeText(optionCardView.getContext(), n_2.k2, Toast.LENGTH_SHORT).show();
                        if (selectedOptions.size() < minimumSelection) {
                            submitText.setAlpha(0.38F);
                        } else {
                            submitText.setAlpha(1.0F);
                        }
                    } else {
                        // A new plain-string selection is added in tap order and given the
                        // selected colours.
                        selectedOptions.add(text);
                        optionLayout.setBackgroundColor(g0_2.e(optionLayout.getContext(), g_2.L));
                        optionText.setTextColor(g0_2.e(optionText.getContext(), g_2.M));
                        if (selectedOptions.size() < minimumSelection) {
                            submitText.setAlpha(0.38F);
                        } else {
                            submitText.setAlpha(1.0F);
                        }
                    }
                }
            }
        });
        optionLayout.addView(optionText);
        optionCardView.addView(optionLayout);
        mainLayout.addView(optionCardView);
        return mainLayout;
    }

    /**
     * Handles taps on the submit button only.
     */
    @Override
    public void onClick(View v) {
        if (v.getId() == submitButton.getId()) {
            // Full opacity means the minimum number of options has been selected
            if (submitText.getAlpha() == 1.0F) {
                if (hasIdOptions) {
                    // Nothing is sent when the list is empty or no handler is set, even at full
                    // opacity, for example when the minimum is zero.
                    if (!selectedItems.isEmpty() && listener != null) {
                        ArrayList<String> optionList = new ArrayList<>();
                        for (int i = 0; i < selectedItems.size(); ++i) {
                            Hashtable<String, String> table = selectedItems.get(i);
                            optionList.add(table.get("text"));
                        }
                        // The display text joins the chosen texts with ", " in tap order, for
                        // example "Red, Blue". The value is the JSON of the id/text tables, and no
                        // id is passed.
                        listener.onWidgetResponse(TextUtils.join(", ", optionList), Message.Type.WidgetMultiSelect, ListJsonUtils.toJson(selectedItems), null);
                    }
                } else if (!selectedOptions.isEmpty() && listener != null) {
                    // Plain-string options are sent the same way, with the JSON of the text list
                    // as the value.
                    listener.onWidgetResponse(TextUtils.join(", ", selectedOptions), Message.Type.WidgetMultiSelect, ListJsonUtils.toJson(selectedOptions), null);
                }
            } else {
                // Below the minimum, the inherited hint is shown with the stored minimum and
                // nothing is sent.
                showMinimumSelectionHint(minimumSelection);
            }
        }
    }
}
