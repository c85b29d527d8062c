package com.zoho.livechat.android.modules.messages.ui;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.text.method.LinkMovementMethod;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.recyclerview.widget.RecyclerView;

import com.zoho.livechat.android.ChatColors;
import com.zoho.livechat.android.DrawableRes;
import com.zoho.livechat.android.R;
import com.zoho.livechat.android.constants.UrlUtil;
import com.zoho.livechat.android.models.SalesIQChat;
import com.zoho.livechat.android.modules.messages.domain.entities.Message;
import com.zoho.livechat.android.utils.AttachmentUploadManager;
import com.zoho.livechat.android.utils.ColorUtil;
import com.zoho.livechat.android.utils.ImageUtils;
import com.zoho.livechat.android.utils.LiveChatUtil;

import java.io.File;
import java.net.URLEncoder;

import kotlin.Unit;
import kotlin.jvm.functions.Function2;
import listeners.ChatActionHandler;
import listeners.ChatActionListener;
import styling.ViewStyler;
import ui.UiUtils;

/**
 * What every message row shares: the side flag, the widths, the message text, time and status
 * views, and the attachment action icon.
 */
public class BaseMessageViewHolder extends RecyclerView.ViewHolder {

    /** The flag the adapter passes: true for the visitor's own messages. The next two name the same flag. */
    protected boolean isVisitor;
    protected boolean outgoing;
    protected boolean isCurrentUser;

    protected ChatActionHandler chatActionHandler;

    public BaseMessageViewHolder(View itemView, boolean isVisitor) {
        super(itemView);
        this.isVisitor = outgoing = isCurrentUser = isVisitor;
    }

    /** Subclasses fill their views from the message after calling this. */
    public void bind(SalesIQChat chat, Message message) {
    }

    public void setChatActionHandler(ChatActionHandler chatActionHandler) {
        this.chatActionHandler = chatActionHandler;
    }

    /** The widest a bubble may grow: four fifths of the screen. */
    protected int getMaxContentWidth() {
        return UiUtils.getScreenWidth() * 4 / 5;
    }

    /** The fixed width of a card that shows an image or an input: 260dp, within the widest. */
    protected int getBubbleWidth() {
        return Math.min(getMaxContentWidth(), UiUtils.dpToPx(260));
    }

    /** Lets the links in a message text take taps. */
    protected void setupMessageText(TextView textView) {
        textView.setMovementMethod(LinkMovementMethod.getInstance());
    }

    /** Gives a bubble 12dp rounded corners filled with the theme colour colorAttr. */
    protected void setBubbleBackground(View bubble, int colorAttr) {
        ViewStyler.setRoundedBackground(bubble, null, UiUtils.dpToPx(12), ColorUtil.getAttrColor(bubble.getContext(), colorAttr));
    }

    /**
     * Shows the message time inside the bubble, which then wraps its content, or, when the card
     * has an image or input and outerTime is given, under the card kept at card width.
     */
    protected void setupTimeView(Message message, boolean timeInBubble, View bubble, TextView bubbleTime, TextView outerTime, boolean showTime) {
        ViewGroup.LayoutParams params = bubble.getLayoutParams();
        params.width = timeInBubble ? ViewGroup.LayoutParams.WRAP_CONTENT : getBubbleWidth();
        bubble.setLayoutParams(params);
        boolean outside = !timeInBubble && outerTime != null;
        bubbleTime.setText(message.getFormattedClientTime());
        bubbleTime.setVisibility(showTime && !outside ? View.VISIBLE : View.GONE);
        if (outerTime != null) {
            outerTime.setText(message.getFormattedClientTime());
            outerTime.setVisibility(showTime && outside ? View.VISIBLE : View.GONE);
        }
    }

    /** Shows the delivery state: a ring while sending, a dot once sent (accent once read), the failed icon on failure. */
    public void updateStatusIcon(ImageView icon, Message.Status status, Boolean isRead) {
        Context context = icon.getContext();
        if (status == Message.Status.Failure) {
            icon.setImageResource(R.drawable.k2);
            return;
        }
        int grey = ColorUtil.getAttrColor(context, android.R.attr.textColorSecondary);
        GradientDrawable drawable = status == Message.Status.Sent
                ? ColorUtil.createShapeDrawable(GradientDrawable.OVAL, Boolean.TRUE.equals(isRead) ? ColorUtil.getAccentColor(context) : grey)
                : ColorUtil.createStrokedDrawable(GradientDrawable.OVAL, Color.TRANSPARENT, 0, UiUtils.dpToPx(1), grey);
        drawable.setSize(UiUtils.dpToPx(8), UiUtils.dpToPx(8));
        icon.setImageDrawable(drawable);
    }

    protected void setStatusIcon(ImageView icon, Message.Status status, Boolean isRead) {
        updateStatusIcon(icon, status, isRead);
    }

    /** Tells the visitor to pick at least minimum options. */
    protected void showMinimumSelectionHint(int minimum) {
        Context context = itemView.getContext();
        Toast.makeText(context, context.getString(R.string.o2, minimum), Toast.LENGTH_SHORT).show();
    }

    /** The download icon of an audio row, in the row's accent colour. */
    protected Drawable getFileIcon(Context context, boolean outgoing, boolean hasComment) {
        int colorAttr;
        if (outgoing) {
            colorAttr = hasComment ? ChatColors.audio_accent_outgoing_comment : ChatColors.audio_accent_outgoing;
        } else {
            colorAttr = hasComment ? ChatColors.audio_accent_incoming_comment : ChatColors.audio_accent_incoming;
        }
        return LiveChatUtil.changeDrawableColor(context, DrawableRes.download_icon, ColorUtil.getAttrColor(context, colorAttr));
    }

    /**
     * A tap on an attachment's action icon: a complete local file is opened through the listener;
     * a sent attachment not yet downloaded starts downloading, and done(true, message) lets the
     * row show it. Sending, uploading, failed and already downloading messages are left alone.
     */
    protected void handleAttachmentAction(SalesIQChat chat, Message message, ImageView icon, ChatActionListener listener, Function2<Boolean, Message, Unit> done) {
        if (chat == null || message == null || message.getAttachment() == null || message.getStatus() != Message.Status.Sent) {
            return;
        }
        Message.Attachment attachment = message.getAttachment();
        Message.Extras extras = message.getExtras();
        File file = extras != null && extras.getLocalFilePath() != null ? new File(extras.getLocalFilePath()) : null;
        if (file != null && file.exists() && extras.getLocalFileSize() >= attachment.getSize()) {
            if (listener != null) {
                listener.onFileOpen(file);
            }
        } else if (!AttachmentUploadManager.getInstance().isInProgress(message.getId())) {
            String url = "";
            try {
                url = UrlUtil.getServerUrl() + String.format("/visitor/v2/%1$s/conversations/%2$s/download", LiveChatUtil.getScreenName(), chat.getVisitorid())
                        + "?url=" + attachment.getUrl() + "&file_size=" + attachment.getSize() + "&file_name=" + URLEncoder.encode(attachment.getFileName(), "UTF-8");
            } catch (Exception e) {
                LiveChatUtil.log(e);
            }
            AttachmentUploadManager.getInstance().download(message.getChatId(), message.getId(), url,
                    ImageUtils.INSTANCE.getFileName(attachment.getFileName(), LiveChatUtil.getLong(message.getId())), attachment.getSize());
            icon.setImageResource(DrawableRes.progress_action_icon);
            done.invoke(true, message);
        }
    }
}
