/*
 * Renders a chat message that carries a single-value slider or a two-thumb range slider: a text
 * bubble, an optional card image, and, when input is allowed, a seek bar with min and max labels,
 * a live selected-value label and a submit button. The constructor finds every view once and
 * applies the fixed styling, while bind reconfigures visibility, colours, listeners and widths for
 * each message. The type passed at construction chooses single or range behaviour in both the
 * label text and the submitted payload. Values move from the seek bar through its change listener
 * into the selected-value label, and on submit into the action handler.
 */
package app.chat.attachments;

import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.GradientDrawable;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.view.ViewCompat;

import com.zoho.livechat.android.ChatColors;
import com.zoho.livechat.android.DrawableRes;
import com.zoho.livechat.android.StringIds;
import com.zoho.livechat.android.ViewIds;
import com.zoho.livechat.android.models.SalesIQChat;
import com.zoho.livechat.android.modules.messages.domain.entities.Message;
import com.zoho.livechat.android.modules.messages.ui.BaseMessageViewHolder;
import com.zoho.livechat.android.modules.messages.ui.MessagesAdapter;
import com.zoho.livechat.android.ui.customviews.slider.RangeSeekBar;
import com.zoho.livechat.android.utils.ColorUtil;
import com.zoho.livechat.android.utils.LiveChatUtil;

import java.util.ArrayList;
import java.util.List;

import listeners.ChatActionHandler;
import listeners.ChatActionListener;
import ui.UiUtils;
import images.ImageLoader;
import json.ListJsonUtils;

public class SliderMessageViewHolder extends BaseMessageViewHolder {

    private ConstraintLayout messageContainer;
    private ImageView cardImage;
    private TextView messageText, timeText, lastTimeText;
    private LinearLayout inputLayout, lastTimeLayout, submitLayout;
    private RangeSeekBar slider;
    private TextView selectedValueText, minValueText, maxValueText, submitText;
    private RelativeLayout sliderLayout;
    private ConstraintLayout sliderContainer;
    /**
     * Fixed for the holder's lifetime; only WidgetSlider selects single mode, and every other type
     * is handled as a range slider.
     */
    private Message.Type type;
    /**
     * The same handler is also given to the base class; submit checks it for null before sending.
     */
    private ChatActionHandler actionListener;
    /**
     * Called on every card image tap with the bound message, without a null check.
     */
    private ChatActionListener imageClickListener;


    public SliderMessageViewHolder(View itemView, boolean isSender, ChatActionHandler actionHandler, Message.Type type, ChatActionListener imageClickListener) {
        super(itemView, isSender);
        super.setChatActionHandler(actionHandler);
        this.actionListener = actionHandler;
        this.type = type;
        this.imageClickListener = imageClickListener;
        messageContainer = itemView.findViewById(ViewIds.slider_message_container);
        messageContainer.setOnClickListener(null);
        cardImage = itemView.findViewById(ViewIds.slider_card_image);
        messageText = itemView.findViewById(ViewIds.slider_message_text);
        messageText.setTypeface(UiUtils.getDefaultTypeface());
        setupMessageText(messageText);
        inputLayout = itemView.findViewById(ViewIds.slider_input_layout);
        sliderContainer = itemView.findViewById(ViewIds.slider_content_layout);
        submitLayout = itemView.findViewById(ViewIds.slider_submit_layout);
        submitText = itemView.findViewById(ViewIds.slider_submit_text);
        // SRC_ATOP keeps the background's shape and paints it in the themed submit colour; the
        // layout must already have a background drawable.
        submitLayout.getBackground().setColorFilter(ColorUtil.getAttrColor(submitLayout.getContext(), ChatColors.submit_button_background_color), PorterDuff.Mode.SRC_ATOP);
        submitText.setTypeface(UiUtils.getMediumTypeface());
        submitText.setText(StringIds.slider_submit);
        submitText.setTextColor(ColorUtil.getButtonTextColor(submitText.getContext()));
        slider = itemView.findViewById(ViewIds.slider_seek_bar);
        sliderLayout = itemView.findViewById(ViewIds.slider_selected_value_layout);
        ViewCompat.setBackground(sliderLayout, createSliderBackground());
        selectedValueText = itemView.findViewById(ViewIds.slider_selected_value_text);
        selectedValueText.setTypeface(UiUtils.getDefaultTypeface());
        minValueText = itemView.findViewById(ViewIds.slider_min_value_text);
        minValueText.setTypeface(UiUtils.getDefaultTypeface());
        maxValueText = itemView.findViewById(ViewIds.slider_max_value_text);
        maxValueText.setTypeface(UiUtils.getDefaultTypeface());
        lastTimeLayout = itemView.findViewById(ViewIds.slider_last_time_layout);
        lastTimeText = itemView.findViewById(ViewIds.slider_last_time_text);
        lastTimeText.setTypeface(UiUtils.getDefaultTypeface());
        timeText = itemView.findViewById(ViewIds.slider_time_text);
        timeText.setTypeface(UiUtils.getDefaultTypeface());
    }

    /**
     * A single slider shows its first value, or nothing without values. A range joins all values,
     * so ["10", "20"] shows "10 - 20", which is the same text that submit sends.
     */
    private void updateSelectedText(ArrayList<String> values) {
        if (type == Message.Type.WidgetSlider) {
            selectedValueText.setText(values.isEmpty() ? "" : values.get(0));
        } else {
            selectedValueText.setText(TextUtils.join(" - ", values));
        }
    }

    /**
     * Reads colours through itemView, which the super constructor has already set when this is
     * called from the constructor.
     */
    private GradientDrawable createSliderBackground() {
        GradientDrawable gd = new GradientDrawable();
        gd.setCornerRadius(UiUtils.dpToPx(4.0F));
        gd.setColor(ColorUtil.getAttrColor(this.itemView.getContext(), ChatColors.selected_value_background_color));
        return gd;
    }


    @Override
    public void bind(SalesIQChat chat, Message message) {
        super.bind(chat, message);
        // Stays true only when the message has neither a card image nor the input area; either one
        // moves the time out of the compact card layout.
        boolean isTimeInCard = true;
        setBubbleBackground(messageContainer, ChatColors.message_background_color);
        sliderContainer.setMaxWidth(getMaxContentWidth());
        MessagesAdapter.s(messageText, message.getMessage(), isVisitor);

        // Each level of the meta chain may be null; any missing level hides the image.
        if (message.getMeta() != null && message.getMeta().getDisplayCard() != null && message.getMeta().getDisplayCard().getImage() != null) {
            cardImage.setVisibility(View.VISIBLE);
            ImageLoader.loadImage(cardImage, message.getMeta().getDisplayCard().getImage(), 12.0F);
            isTimeInCard = false;
        } else {
            cardImage.setVisibility(View.GONE);
        }
        // Set on every bind, even when the image is hidden, so the listener always refers to the
        // message bound most recently.
        cardImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                imageClickListener.onImageClick(message);
            }
        });
        // The slider only takes input on the last message while the chat is in one of these statuses
        if (message.isLastMessage() && (chat.getStatus() == 2 || chat.getStatus() == 6 || chat.getStatus() == 5)) {
            inputLayout.setVisibility(View.VISIBLE);
            submitLayout.setVisibility(View.VISIBLE);
            int primaryColor = ColorUtil.getAttrColor(itemView.getContext(), ChatColors.slider_primary_color);
            // Both derived colours are faded versions of the themed primary colour, so a theme
            // change recolours the whole slider.
            int progressColor = ColorUtil.applyAlpha(primaryColor, 14);
            int dotColor = ColorUtil.applyAlpha(primaryColor, 54);
            int dotColorLight = ColorUtil.applyAlpha(Color.WHITE, 54);
            // Without an input card the options list is empty, so the slider has no tick labels
            // and both end labels are blank.
            List<Object> options;
            if (message.getMeta() != null && message.getMeta().getInputCard() != null) {
                options = message.getMeta().getInputCard().getValues();
            } else {
                options = new ArrayList<>();
            }

            if (type == Message.Type.WidgetSlider) {
                slider.setSeekBarMode(1);
                // Copying into String[] requires every option value to be a String.
                slider.setTickMarkTextArray(options.toArray(new String[options.size()]));
            } else {
                // Mode 1 is used for single sliders and mode 2 for ranges; the range interval of 1
                // keeps the two thumbs from sitting on the same tick.
                slider.setSeekBarMode(2);
                slider.setTickMarkTextArray(options.toArray(new String[options.size()]));
                slider.setRangeInterval(1f);
            }
            slider.setIndicatorShowMode(1);
            slider.setIndicatorBackgroundColor(primaryColor);
            slider.setProgressColor(progressColor, primaryColor);
            slider.setDotColor(dotColor);
            slider.setDotColorLight(dotColorLight);
            slider.setProgressHeight(UiUtils.dpToPx(4.0F));
            slider.setThumbDrawable(LiveChatUtil.changeDrawableColor(slider.getContext(), DrawableRes.slider_thumb, primaryColor));

            // Values are read when the button is tapped, not when the view is bound, so the latest
            // thumb positions are sent; with no values or no handler, nothing is sent.
            submitLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    ArrayList<String> values = slider.getValues();
                    if (values.size() > 0 && actionListener != null) {
                        String text, action;
                        Message.Type sendType;
                        if (type == Message.Type.WidgetSlider) {
                            text = values.get(0);
                            action = text;
                            sendType = Message.Type.WidgetSlider;
                        } else {
                            // A range sends readable text for display and a JSON list as the
                            // action, so ["10", "20"] gives text "10 - 20" and an action holding
                            // both values.
                            text = TextUtils.join(" - ", values);
                            sendType = Message.Type.WidgetRangeSlider;
                            action = ListJsonUtils.toJson(values);
                        }
                        actionListener.onWidgetResponse(text, sendType, action, null);
                    }
                }
            });
            // Without options both labels are blank. With one option, the min and max labels show
            // the same value.
            minValueText.setText(options.isEmpty() ? "" : options.get(0).toString());
            maxValueText.setText(options.isEmpty() ? "" : options.get(options.size() - 1).toString());
            // Sets the label from the slider's current values before any drag, so it is correct as
            // soon as the view is shown.
            updateSelectedText(slider.getValues());
            // Replaces the listener from any earlier bind, so a recycled view never updates its
            // label for an older message.
            slider.setOnRangeChangeListener(new RangeSeekBar.RangeChangeListener() {
                @Override
                public void onRangeChanged(ArrayList<String> values) {
                    updateSelectedText(values);
                }
            });
            isTimeInCard = false;
        } else {
            // Hidden input keeps its old listeners, but they cannot fire while the layouts are
            // gone.
            submitLayout.setVisibility(View.GONE);
            inputLayout.setVisibility(View.GONE);
        }
        String time = message.getFormattedClientTime();
        // The cast assumes the container's parent is a ConstraintLayout; any other parent throws
        // ClassCastException.
        ConstraintLayout.LayoutParams layoutParams = (ConstraintLayout.LayoutParams) messageContainer.getLayoutParams();

        if (isTimeInCard) {
            // With only text, the bubble wraps its content, and the text may use the full content
            // width less 28dp for padding.
            layoutParams.width = ConstraintLayout.LayoutParams.WRAP_CONTENT;
            timeText.setVisibility(View.VISIBLE);
            timeText.setText(time);
            lastTimeLayout.setVisibility(View.GONE);
            messageText.setMaxWidth(getMaxContentWidth() - UiUtils.dpToPx(28.0F));
        } else {
            // An image or the input area gives the bubble a fixed width, so the card, slider and
            // submit button line up with one another.
            layoutParams.width = getBubbleWidth();

            messageText.setMaxWidth(getBubbleWidth() - UiUtils.dpToPx(28.0F));
            // On the last message, the time moves to the separate layout under the card; on
            // earlier messages it stays inside the bubble.
            if (message.isLastMessage()) {
                lastTimeLayout.setVisibility(View.VISIBLE);
                timeText.setVisibility(View.GONE);
                lastTimeText.setText(time);
            } else {
                lastTimeLayout.setVisibility(View.GONE);
                timeText.setVisibility(View.VISIBLE);
                timeText.setText(time);
            }
        }
        layoutParams.height = ConstraintLayout.LayoutParams.WRAP_CONTENT;
        // Setting the params again makes the view take the new width and request a new layout;
        // changing the object alone would not request one.
        messageContainer.setLayoutParams(layoutParams);


    }
}
