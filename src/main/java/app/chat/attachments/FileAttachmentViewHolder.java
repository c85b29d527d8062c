/*
 * Shows a file attachment bubble with the file name, size, extension badge, timestamp, delivery
 * status and an action slot that downloads, shows progress, shows failure or opens the file. bind
 * chooses between two layouts: the right layout with a comment strip when the message has a
 * comment, and the left layout otherwise, each colored separately for visitor and operator
 * messages. bind records the chat and message in fields that the download click, startDownload and
 * updateProgress read later, so bind must run before any of them. Downloads go through the shared
 * AttachmentUploadManager, and a download counts as finished when the local file is at least the
 * attachment's size.
 */
package app.chat.attachments;

import android.content.Context;
import android.graphics.drawable.GradientDrawable;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.RecyclerView;

import com.zoho.livechat.android.constants.UrlUtil;
import com.zoho.livechat.android.ChatColors;
import com.zoho.livechat.android.DrawableRes;
import com.zoho.livechat.android.ViewIds;
import com.zoho.livechat.android.models.SalesIQChat;
import com.zoho.livechat.android.modules.messages.domain.entities.Message;
import com.zoho.livechat.android.modules.messages.ui.BaseMessageViewHolder;
import com.zoho.livechat.android.modules.messages.ui.MessagesAdapter;
import com.zoho.livechat.android.StringIds;
import com.zoho.livechat.android.ui.customviews.CircularProgressView;
import com.zoho.livechat.android.utils.AttachmentUploadManager;
import com.zoho.livechat.android.utils.ColorUtil;
import com.zoho.livechat.android.utils.ImageUtils;
import com.zoho.livechat.android.utils.LiveChatUtil;

import java.io.File;
import java.net.URLEncoder;

import kotlin.Unit;

import listeners.ChatActionListener;
import styling.ViewStyler;
import ui.UiUtils;

public class FileAttachmentViewHolder extends BaseMessageViewHolder  {
    private ConstraintLayout contentLayout, leftLayout, rightLayout;
    private ImageView fileIconView;
    public ImageView leftStatusView, rightStatusView;
    private TextView timeTextView, timeStampView;
    private TextView fileNameView;
    private TextView fileSizeView;
    private RelativeLayout bubbleLayout;
    private RelativeLayout actionContainer;
    private RelativeLayout downloadButton;
    private CircularProgressView progressView;
    private ImageView actionIcon;
    private TextView extensionView;

    /**
     * Set by each bind and by onMessageUpdated; the download button and updateProgress use it to
     * know which message this holder shows.
     */
    private Message currentMessage;
    /**
     * Chat from the last bind, passed to the download action and used for rebinds.
     */
    private SalesIQChat currentChat;
    private ChatActionListener listener;
    private View backgroundView;
    private TextView commentView;

    public FileAttachmentViewHolder(View view, boolean isVisitor, ChatActionListener listener) {
        super(view, isVisitor);

        this.listener = listener;

        contentLayout = view.findViewById(ViewIds.attachment_content_layout);
        leftLayout = view.findViewById(ViewIds.attachment_left_layout);
        timeTextView = view.findViewById(ViewIds.attachment_time_text);

        rightLayout = view.findViewById(ViewIds.attachment_right_layout);
        fileIconView = view.findViewById(ViewIds.attachment_avatar);
        fileNameView = view.findViewById(ViewIds.attachment_file_name);
        fileNameView.setTypeface(UiUtils.getMediumTypeface());
        fileSizeView = view.findViewById(ViewIds.attachment_file_size);
        fileSizeView.setTypeface(UiUtils.getRegularTypeface());
        downloadButton = view.findViewById(ViewIds.attachment_download_button);
        actionContainer = view.findViewById(ViewIds.attachment_action_container);
        actionIcon = view.findViewById(ViewIds.attachment_action_icon);
        progressView = view.findViewById(ViewIds.attachment_progress_view);
        bubbleLayout = view.findViewById(ViewIds.attachment_bubble_layout);
        extensionView = view.findViewById(ViewIds.attachment_extension_text);
        extensionView.setTypeface(UiUtils.getRegularTypeface());
        backgroundView = view.findViewById(ViewIds.attachment_background_view);
        commentView = view.findViewById(ViewIds.attachment_comment_text);
        commentView.setTypeface(UiUtils.getRegularTypeface());
        commentView.setTextColor(ColorUtil.getAttrColor(commentView.getContext(), android.R.attr.textColorPrimary));
        leftStatusView = view.findViewById(ViewIds.attachment_left_status);
        rightStatusView = view.findViewById(ViewIds.attachment_right_status);

        timeStampView = view.findViewById(ViewIds.attachment_time_stamp);
        timeStampView.setTypeface(UiUtils.getRegularTypeface());
        // Visitor bubbles never show the left status icon; for operators, bind turns it on in the
        // comment layout.
        if (isVisitor) {
            setBubbleBackground(contentLayout, ChatColors.visitor_bubble_color);
            commentView.setBackgroundColor(ColorUtil.getAttrColor(commentView.getContext(), ChatColors.visitor_bubble_color));
            leftStatusView.setVisibility(View.GONE);
            timeTextView.setTextColor(ColorUtil.getAttrColor(timeTextView.getContext(), ChatColors.visitor_time_color));
        } else {
            setBubbleBackground(contentLayout, ChatColors.operator_bubble_color);
            timeTextView.setTextColor(ColorUtil.getAttrColor(timeTextView.getContext(), ChatColors.operator_time_color));
        }

        // Reads currentChat and currentMessage when the tap happens, so it acts on whichever
        // message was bound last.
        downloadButton.setOnClickListener(view1 -> onDownloadClick(listener, view1));

        setupMessageText(commentView);
    }

    /**
     * Returns the text after the last dot, or the default extension string when there is none.
     * "report.pdf" gives "pdf". ".profile" (dot at index 0), "notes" (no dot) and "archive."
     * (nothing after the dot) all fall back to the default. A null name throws inside the try, is
     * logged, and also falls back.
     */
    private String getExtension(final Context context, String fileName) {
        String extension = null;
        try {
            if (fileName.lastIndexOf(".") != -1 && fileName.lastIndexOf(".") != 0) {
                extension = fileName.substring(fileName.lastIndexOf(".") + 1);
            }
        } catch (Exception e) {
            LiveChatUtil.log(e);
        }
        if(TextUtils.isEmpty(extension)) {
            extension = context.getString(StringIds.default_file_extension);
        }
        return extension;
    }

    /**
     * Builds the visitor download endpoint from the server URL, the screen name and the chat's
     * visitor id, then appends the attachment's url, size and URL-encoded file name as query
     * parameters. On any exception it logs and returns what was built so far, which is the empty
     * string if the first step failed.
     */
    private String getDownloadUrl(SalesIQChat chat, Message.Attachment attachment) {
        String downloadUrl = "";
        try {
            downloadUrl = UrlUtil.getServerUrl() + String.format("/visitor/v2/%1$s/conversations/%2$s/download", LiveChatUtil.getScreenName(), chat.getVisitorid());
            downloadUrl += "?url=" + attachment.getUrl() + "&file_size=" + attachment.getSize();
            downloadUrl += "&file_name=" + URLEncoder.encode(attachment.getFileName(), "UTF-8");
        } catch(Exception e) {
            LiveChatUtil.log(e);
        }
        return downloadUrl;
    }

    /**
     * Callback from handleAttachmentAction. It always keeps the newest message, but re-renders only
     * when the action succeeded. It returns Unit because the callback is a Kotlin function
     * type.
     */
    private Unit onMessageUpdated(Boolean success, Message message) {
        currentMessage = message;
        if (success) {
            bind(currentChat, message);
        }
        return Unit.INSTANCE;
    }

    /**
     * Delegates to the base class's attachment action with the stored chat and message;
     * onMessageUpdated receives the outcome.
     */
    private void onDownloadClick(final ChatActionListener listener, View view) {
        handleAttachmentAction(currentChat, currentMessage, actionIcon, listener, (success, message) -> onMessageUpdated(success, message));
    }
    /**
     * Hands the local file to the listener; does nothing if no listener was given.
     */
    private void openFile(File fileToOpen, View view) {
           if (listener != null) {
               listener.onFileOpen(fileToOpen);
           }
    }

    /**
     * Starts the download through the manager under this message's chat and message ids. It saves
     * under a name from ImageUtils that combines the file name with the message id read as a long.
     * The icon changes at once, and the rebind lets bind read the manager's in-progress state for
     * this message.
     */
    private void startDownload(Message message, String downloadUrl,
                               Message.Attachment attachment, SalesIQChat currentChat, View view) {
        AttachmentUploadManager.getInstance().download(message.getChatId(), message.getId(), downloadUrl, ImageUtils.INSTANCE.getFileName(attachment.getFileName(), LiveChatUtil.getLong(message.getId())), attachment.getSize());
        actionIcon.setImageResource(DrawableRes.progress_action_icon);
        bind(currentChat, message);
    }
    /**
     * Puts the action slot into its failed look: failed icon, no progress ring and no right status
     * icon.
     */
    private void showFailedState() {
        rightStatusView.setVisibility(View.GONE);
        actionIcon.setImageResource(DrawableRes.failed_icon);
        progressView.setVisibility(View.GONE);
    }

    @Override
    public void bind(SalesIQChat currentChat, Message message) {
        super.bind(currentChat, message);

        contentLayout.setMaxWidth(getMaxContentWidth());
        // Stored for the click handlers and updateProgress, which run after bind returns.
        currentMessage = message;
        this.currentChat = currentChat;
        // Hidden first so that only the comment branch shows it again; with no attachment, nothing
        // else is updated.
        commentView.setVisibility(View.GONE);
        Message.Attachment attachment = message.getAttachment();
        if (attachment != null) {
            fileNameView.setText(attachment.getFileName());
            // The size is passed as text (2048 becomes "2048") and formatted for display by the
            // utility.
            fileSizeView.setText(LiveChatUtil.getDisplayFileSize(contentLayout.getContext(),attachment.getSize()+""));
            extensionView.setText(getExtension(extensionView.getContext(), attachment.getFileName()));

            String timeStamp = message.getFormattedClientTime();

                // A non-null comment switches to the right layout, which has the comment strip and
                // its own timestamp view; otherwise the left layout is used, with timeTextView for
                // the time.
                if (message.getComment() != null) {
                    leftLayout.setVisibility(View.GONE);
                    rightLayout.setVisibility(View.VISIBLE);
                    // The comment layout pads all four sides by 10 dp, unlike the plain layout
                    // below.
                    bubbleLayout.setPadding(UiUtils.dpToPx(10), UiUtils.dpToPx(10), UiUtils.dpToPx(10), UiUtils.dpToPx(10));
                    commentView.setVisibility(View.VISIBLE);
                    MessagesAdapter.s(commentView, message.getComment(), isVisitor);
                    timeStampView.setText(timeStamp);
                    if (isVisitor) {
                        progressView.setColor(ColorUtil.getAttrColor(progressView.getContext(), ChatColors.visitor_comment_icon_color));
                        fileIconView.setImageDrawable(LiveChatUtil.changeDrawableColor(fileIconView.getContext(), DrawableRes.file_icon, ColorUtil.getAttrColor(fileIconView.getContext(), ChatColors.visitor_comment_icon_color)));
                        actionContainer.setBackground(ColorUtil.createShapeDrawable(GradientDrawable.OVAL, ColorUtil.getAttrColor(actionContainer.getContext(), ChatColors.visitor_comment_action_background)));
                        actionIcon.setColorFilter(ColorUtil.getAttrColor(actionIcon.getContext(), ChatColors.visitor_comment_icon_color));
                        backgroundView.setBackground(ColorUtil.createShapeDrawable(GradientDrawable.OVAL, ColorUtil.getAttrColor(fileNameView.getContext(), ChatColors.visitor_comment_file_background)));
                        extensionView.setTextColor(ColorUtil.getAttrColor(fileNameView.getContext(), ChatColors.visitor_comment_extension_color));
                        timeStampView.setTextColor(ColorUtil.getAttrColor(fileNameView.getContext(), ChatColors.visitor_time_color));
                        downloadButton.setBackground(ColorUtil.createShapeDrawable(GradientDrawable.OVAL, ColorUtil.getAttrColor(downloadButton.getContext(), ChatColors.visitor_comment_action_background)));
                        commentView.setTextColor(ColorUtil.getAttrColor(commentView.getContext(), android.R.attr.textColorPrimary));

                        fileSizeView.setTextColor(ColorUtil.getAttrColor(fileNameView.getContext(), ChatColors.visitor_comment_file_size_color));
                        fileNameView.setTextColor(ColorUtil.getAttrColor(fileNameView.getContext(), ChatColors.visitor_comment_file_name_color));

                    } else {

                        progressView.setColor(ColorUtil.getAttrColor(progressView.getContext(), ChatColors.operator_comment_icon_color));
                        fileIconView.setImageDrawable(LiveChatUtil.changeDrawableColor(fileIconView.getContext(), DrawableRes.file_icon, ColorUtil.getAttrColor(fileIconView.getContext(), ChatColors.operator_comment_icon_color)));
                        actionContainer.setBackground(ColorUtil.createShapeDrawable(GradientDrawable.OVAL, ColorUtil.getAttrColor(actionContainer.getContext(), ChatColors.operator_comment_action_background)));
                        actionIcon.setColorFilter(ColorUtil.getAttrColor(actionIcon.getContext(), ChatColors.operator_comment_icon_color));
                        backgroundView.setBackground(ColorUtil.createShapeDrawable(GradientDrawable.OVAL, ColorUtil.getAttrColor(fileNameView.getContext(), ChatColors.operator_comment_file_background)));
                        extensionView.setTextColor(ColorUtil.getAttrColor(fileNameView.getContext(), ChatColors.operator_comment_extension_color));
                        timeStampView.setTextColor(ColorUtil.getAttrColor(fileNameView.getContext(), ChatColors.operator_time_color));
                        downloadButton.setBackground(ColorUtil.createShapeDrawable(GradientDrawable.OVAL, ColorUtil.getAttrColor(downloadButton.getContext(), ChatColors.operator_comment_action_background)));
                        commentView.setTextColor(ColorUtil.getAttrColor(commentView.getContext(), ChatColors.operator_comment_text_color));

                        fileSizeView.setTextColor(ColorUtil.getAttrColor(fileNameView.getContext(), ChatColors.operator_comment_file_size_color));
                        fileNameView.setTextColor(ColorUtil.getAttrColor(fileNameView.getContext(), ChatColors.operator_comment_file_name_color));

                        // In this layout operators show delivery status on the left; visitors keep
                        // it hidden, as set in the constructor.
                        leftStatusView.setVisibility(View.VISIBLE);

                        // A null read flag counts as unread.
                        updateStatusIcon(leftStatusView, message.getStatus(), Boolean.TRUE.equals(message.isRead()));
                    }
                    float CORNER_RADIUS = UiUtils.dpToPx(10);
                    // Eight values as four x/y radius pairs. Only the first two pairs get 10 dp,
                    // so two corners are rounded and the other two are square.
                    float[] cornerRadius = {CORNER_RADIUS, CORNER_RADIUS, CORNER_RADIUS, CORNER_RADIUS, 0, 0, 0, 0};
                    ViewStyler.setRoundedBackground(bubbleLayout, cornerRadius, null, ColorUtil.getAttrColor(contentLayout.getContext(), ChatColors.comment_bubble_color));
                } else {

                    commentView.setVisibility(View.GONE);
                    rightLayout.setVisibility(View.GONE);
                    leftLayout.setVisibility(View.VISIBLE);

                    if (isVisitor) {

                        progressView.setColor(ColorUtil.getAttrColor(progressView.getContext(), ChatColors.visitor_icon_color));
                        fileIconView.setImageDrawable(LiveChatUtil.changeDrawableColor(fileIconView.getContext(), DrawableRes.file_icon, ColorUtil.getAttrColor(fileIconView.getContext(), ChatColors.visitor_icon_color)));
                        actionContainer.setBackground(ColorUtil.createShapeDrawable(GradientDrawable.OVAL, ColorUtil.getAttrColor(actionContainer.getContext(), ChatColors.visitor_action_background)));
                        actionIcon.setColorFilter(ColorUtil.getAttrColor(actionIcon.getContext(), ChatColors.visitor_icon_color));
                        backgroundView.setBackground(ColorUtil.createShapeDrawable(GradientDrawable.OVAL, ColorUtil.getAttrColor(fileNameView.getContext(), ChatColors.visitor_file_background)));
                        extensionView.setTextColor(ColorUtil.getAttrColor(fileNameView.getContext(), ChatColors.visitor_extension_color));
                        downloadButton.setBackground(ColorUtil.createShapeDrawable(GradientDrawable.OVAL, ColorUtil.getAttrColor(downloadButton.getContext(), ChatColors.visitor_action_background)));

                        fileSizeView.setTextColor(ColorUtil.getAttrColor(fileNameView.getContext(), ChatColors.visitor_file_size_color));
                        fileNameView.setTextColor(ColorUtil.getAttrColor(fileNameView.getContext(), ChatColors.visitor_file_name_color));

                        leftLayout.setBackgroundColor(ColorUtil.getAttrColor(leftLayout.getContext(), ChatColors.visitor_bubble_color));

                    } else {

                        progressView.setColor(ColorUtil.getAttrColor(progressView.getContext(), ChatColors.operator_icon_color));
                        fileIconView.setImageDrawable(LiveChatUtil.changeDrawableColor(fileIconView.getContext(), DrawableRes.file_icon, ColorUtil.getAttrColor(fileIconView.getContext(), ChatColors.operator_icon_color)));
                        actionContainer.setBackground(ColorUtil.createShapeDrawable(GradientDrawable.OVAL, ColorUtil.getAttrColor(actionContainer.getContext(), ChatColors.operator_action_background)));
                        actionIcon.setColorFilter(ColorUtil.getAttrColor(actionIcon.getContext(), ChatColors.operator_icon_color));
                        backgroundView.setBackground(ColorUtil.createShapeDrawable(GradientDrawable.OVAL, ColorUtil.getAttrColor(fileNameView.getContext(), ChatColors.operator_file_background)));
                        extensionView.setTextColor(ColorUtil.getAttrColor(fileNameView.getContext(), ChatColors.operator_extension_color));
                        downloadButton.setBackground(ColorUtil.createShapeDrawable(GradientDrawable.OVAL, ColorUtil.getAttrColor(downloadButton.getContext(), ChatColors.operator_action_background)));
                        fileSizeView.setTextColor(ColorUtil.getAttrColor(fileNameView.getContext(), ChatColors.operator_file_size_color));
                        fileNameView.setTextColor(ColorUtil.getAttrColor(fileNameView.getContext(), ChatColors.operator_file_name_color));

                        leftLayout.setBackgroundColor(ColorUtil.getAttrColor(leftLayout.getContext(), ChatColors.operator_bubble_color));

                    }
                    bubbleLayout.setBackgroundColor(ColorUtil.getAttrColor(bubbleLayout.getContext(), isVisitor ? ChatColors.visitor_bubble_color : ChatColors.operator_bubble_color));
                    // No bottom padding here, unlike the comment layout's 10 dp on every side.
                    bubbleLayout.setPadding(UiUtils.dpToPx(10), UiUtils.dpToPx(10), UiUtils.dpToPx(10), 0);
                    timeTextView.setText(timeStamp);

                    // Only operator messages show the right status icon; a failed status hides it
                    // again through updateStatusIcon.
                    if (!isVisitor) {
                        rightStatusView.setVisibility(View.VISIBLE);
                        updateStatusIcon(rightStatusView, message.getStatus(), Boolean.TRUE.equals(message.isRead()));
                    }
                }
            // Sent messages get an open or download action, while sending, uploading and failed
            // ones get progress or the failed icon. Any other status leaves the action views as an
            // earlier bind left them.
            if ((message.getStatus() == Message.Status.Sent)) {
                File fileToOpen = null;
                if (message.getExtras() != null && message.getExtras().getLocalFilePath() != null) {
                    fileToOpen = new File(message.getExtras().getLocalFilePath());
                }
                // extras is non-null here because fileToOpen is set only when it is. The file
                // counts as complete only when the recorded local size is at least the attachment
                // size, so a 1024-byte copy of a 2048-byte attachment goes to the download branch.
                if (fileToOpen != null && fileToOpen.exists() && (message.getExtras().getLocalFileSize() >= attachment.getSize())) {
                    downloadButton.setVisibility(View.GONE);
                    actionContainer.setVisibility(View.VISIBLE);
                    actionIcon.setImageDrawable(actionIcon.getContext().getResources().getDrawable(DrawableRes.open_file_icon));
                    // Effectively final copy, so the lambda can capture it.
                    File finalFileToOpen = fileToOpen;
                    bubbleLayout.setOnClickListener(view -> openFile(finalFileToOpen, view));
                } else {
                    String downloadUrl = getDownloadUrl(currentChat, attachment);
                    downloadButton.setVisibility(View.VISIBLE);
                    actionContainer.setVisibility(View.GONE);
                    // While a download for this message runs, the bubble shows an indeterminate
                    // ring and ignores taps, so a second download cannot be started from here.
                    if (AttachmentUploadManager.getInstance().isInProgress(message.getId())) {
                        actionIcon.setImageResource(DrawableRes.progress_action_icon);
                        progressView.setVisibility(View.VISIBLE);
                        if (!progressView.isIndeterminate()) {
                            progressView.setIndeterminate(true);
                        }
                        bubbleLayout.setOnClickListener(null);
                    } else {
                        actionIcon.setImageResource(DrawableRes.download_icon);
                        progressView.setVisibility(View.GONE);
                        // Captures this bind's message, URL and chat, so a tap downloads exactly
                        // what was shown.
                        bubbleLayout.setOnClickListener(view -> startDownload(message, downloadUrl, attachment, currentChat, view));
                    }
                }
            } else if (message.getStatus() == Message.Status.Sending || message.getStatus() == Message.Status.Uploading || message.getStatus() == Message.Status.Failure) {
                downloadButton.setVisibility(View.VISIBLE);
                actionContainer.setVisibility(View.GONE);
                // Taps do nothing while the message is sending, uploading or failed.
                bubbleLayout.setOnClickListener(null);
                if (message.getStatus() == Message.Status.Failure) {
                    showFailedState();
                } else {
                    actionIcon.setImageResource(DrawableRes.progress_action_icon);
                    progressView.setVisibility(View.VISIBLE);
                    actionContainer.setVisibility(View.GONE);
                    // The ring stays indeterminate until updateProgress receives a real value.
                    if (!progressView.isIndeterminate()) {
                        progressView.setIndeterminate(true);
                    }
                }

            }
        }
    }

    /**
     * Applies a progress value only when three things hold: this holder still shows that message,
     * the message is uploading or has a download in progress, and the holder still has an adapter
     * position. Otherwise the call is ignored, which matters because holders are recycled for
     * other messages. Negative values are ignored. The first value of 0 or more stops the
     * indeterminate spin and switches to a determinate ring; for example, a call with 40 sets it
     * to 40, and later calls only move it.
     */
    public void updateProgress(String messageId, int progress) {
        if ((currentMessage.getStatus() == Message.Status.Uploading || AttachmentUploadManager.getInstance().isInProgress(messageId)) && currentMessage.getId().equals(messageId) && getAdapterPosition() != RecyclerView.NO_POSITION) {
            if (progress > -1) {
                if (progressView.isIndeterminate()) {
                    progressView.stopIndeterminateAnimation();
                    progressView.setIndeterminate(false);
                }
                progressView.setProgress(progress);
            }
        }
    }

    @Override
    public void updateStatusIcon(ImageView imageView, Message.Status status, Boolean isRead) {
        super.updateStatusIcon(imageView, status, isRead);
        if (status == Message.Status.Failure) {
            showFailedState();
        }
    }
}
