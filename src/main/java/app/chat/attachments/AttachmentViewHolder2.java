/*
 * Binds an image, gif or video attachment message into a chat bubble and moves its overlay between
 * upload progress, failure, download prompt and opened states. The constructor finds and tints the
 * views once. Each bind resets them, then picks one state from the message status and from how
 * many bytes of the file are stored locally. The message and chat saved by bind are shared with
 * the click handlers, updateStatus and onUploadProgress, so bind must run before those are used.
 * Starting a download, or an action that reports success, rebinds the same message so the view
 * shows the new state.
 */
package app.chat.attachments;

import android.graphics.BitmapFactory;
import android.graphics.Rect;
import android.util.Base64;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.cardview.widget.CardView;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.content.res.ResourcesCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.zoho.livechat.android.R;
import com.zoho.livechat.android.constants.UrlUtil;
import com.zoho.livechat.android.models.SalesIQChat;
import com.zoho.livechat.android.modules.messages.domain.entities.Message;
import com.zoho.livechat.android.modules.messages.ui.BaseMessageViewHolder;
import com.zoho.livechat.android.modules.messages.ui.MessagesAdapter;
import com.zoho.livechat.android.ui.customviews.CircularProgressView;
import com.zoho.livechat.android.utils.ImageUtils;
import com.zoho.livechat.android.utils.LiveChatUtil;
import com.zoho.livechat.android.utils.g0_2;
import com.zoho.livechat.android.utils.o_2;

import java.io.File;
import java.net.URLEncoder;

import kotlin.Unit;

import listeners.ChatActionListener;

import ui.UiUtils;
import images.ImageLoader;
import styling.ViewStyler;

public class AttachmentViewHolder2 extends BaseMessageViewHolder {

    /**
     * Tap target for the whole media area. Every bind either replaces its click listener or sets
     * it to null.
     */
    private final RelativeLayout imageContainer;
    private final ImageView thumbnail;
    private final View placeholder;
    private final RelativeLayout overlayContainer;
    public RelativeLayout actionButton;
    private final CircularProgressView progressView;
    private final ImageView actionIcon;
    /**
     * Last message bound or passed to updateStatus. The action button handler and onUploadProgress
     * read it.
     */
    public Message message;
    private final ChatActionListener listener;
    /**
     * Set by bind and passed on to handleAttachmentAction and rebinding. It stays null until the
     * first bind.
     */
    private SalesIQChat chat;
    private final TextView commentText;
    private ConstraintLayout commentLayout;
    private final RelativeLayout downloadContainer;
    private final ImageView typeIcon;
    private final TextView sizeText;
    private final ConstraintLayout timeLayout;
    private final TextView timeText;
    /**
     * Used when the message has no comment. commentStatusIcon takes its place when a comment
     * exists.
     */
    public final ImageView statusIcon;
    public ImageView commentStatusIcon;
    private TextView commentTimeText;

    /**
     * The isSender flag picks one of two attribute sets for the card background, the action icon
     * and progress colour, and the comment text colour. The sender side gets primary text and the
     * other side gets inverse primary text.
     */
    public AttachmentViewHolder2(View v, boolean isSender, ChatActionListener listener) {
        super(v, isSender);
        this.listener = listener;

        LinearLayout layoutWrapper = itemView.findViewById(R.id.S6);
        ConstraintLayout.LayoutParams params = (ConstraintLayout.LayoutParams) layoutWrapper.getLayoutParams();

        // Width comes from the base holder's getBubbleWidth, and height wraps the content.
        params.width = getBubbleWidth();

        params.height = ViewGroup.LayoutParams.WRAP_CONTENT;
        layoutWrapper.setLayoutParams(params);

        CardView imageCard = v.findViewById(R.id.O0);
        imageContainer = v.findViewById(R.id.C5);
        thumbnail = v.findViewById(R.id.L6);
        placeholder = v.findViewById(R.id.M6);
        // The placeholder and the thumbnail get the same 12dp rounding, so their corners match.
        ViewStyler.setRoundedBackground(placeholder, null, UiUtils.dpToPx(12f),
                ResourcesCompat.getColor(placeholder.getResources(), R.color.b, placeholder.getContext().getTheme()));
        ViewStyler.setRoundedCorners(thumbnail, null, UiUtils.dpToPx(12f));

        overlayContainer = v.findViewById(R.id.N6);

        actionButton = v.findViewById(R.id.J5);
        progressView = v.findViewById(R.id.H5);
        actionIcon = v.findViewById(R.id.I5);

        commentText = v.findViewById(R.id.G5);
        int textColor;
        if (isSender) {
            int bgColor = R.attr.L0;
            imageCard.setCardBackgroundColor(g0_2.e(imageCard.getContext(), bgColor));
            int actionIconColor = R.attr.J0;
            actionIcon.setColorFilter(g0_2.e(actionIcon.getContext(), actionIconColor));
            progressView.setColor(g0_2.e(progressView.getContext(), actionIconColor));

            textColor = android.R.attr.textColorPrimary;
        } else {
            int bgColor = R.attr.M0;
            imageCard.setCardBackgroundColor(g0_2.e(imageCard.getContext(), bgColor));
            int actionIconColor = R.attr.K0;
            actionIcon.setColorFilter(g0_2.e(actionIcon.getContext(), actionIconColor));
            progressView.setColor(g0_2.e(progressView.getContext(), actionIconColor));

            textColor = android.R.attr.textColorPrimaryInverse;
        }
        // Applied once here. bind sets the comment colour again whenever a comment is shown.
        commentText.setTextColor(g0_2.e(commentText.getContext(), textColor));
        setupMessageText(commentText);
        commentText.setTypeface(UiUtils.getRegularTypeface());

        downloadContainer = v.findViewById(R.id.r0);
        typeIcon = v.findViewById(R.id.v0);
        // One attribute tints the type icon, the size text and the time text alike.
        int attachFileIconColor = R.attr.m;
        typeIcon.setColorFilter(g0_2.e(typeIcon.getContext(), attachFileIconColor));
        sizeText = v.findViewById(R.id.s0);
        sizeText.setTextColor(g0_2.e(sizeText.getContext(), attachFileIconColor));
        sizeText.setTypeface(UiUtils.getRegularTypeface());

        timeLayout = v.findViewById(R.id.z5);
        statusIcon = v.findViewById(R.id.y5);
        timeText = v.findViewById(R.id.A5);
        timeText.setTextColor(g0_2.e(timeText.getContext(), attachFileIconColor));
        timeText.setTypeface(UiUtils.getRegularTypeface());

        commentLayout = v.findViewById(R.id.m);
        commentStatusIcon = v.findViewById(R.id.w5);
        commentTimeText = itemView.findViewById(R.id.x5);

        // onDownloadClick reads the message and chat fields that bind sets.
        actionButton.setOnClickListener(clickedView -> onDownloadClick(listener, clickedView));

    }

    @Override
    public void bind(SalesIQChat chat, final Message msg) {
        super.bind(chat, msg);

        this.message = msg;
        this.chat = chat;

        // Reset step, because a recycled holder may still show the previous message's
        // visibilities. Nothing below runs when the message has no attachment.
        commentText.setVisibility(View.GONE);
        placeholder.setVisibility(View.GONE);
        progressView.setVisibility(View.GONE);
        overlayContainer.setVisibility(View.GONE);
        downloadContainer.setVisibility(View.VISIBLE);

        if (msg.getAttachment() != null) {
            // Icon choice: a video message type comes first, then any attachment type string
            // containing "gif", and otherwise the default icon.
            if (msg.getMessageType() == Message.Type.Video) {
                typeIcon.setImageDrawable(ResourcesCompat.getDrawable(typeIcon.getContext().getResources(),
                        R.drawable.q3, typeIcon.getContext().getTheme()));
            } else if (msg.getAttachment() != null && msg.getAttachment().getType() != null &&
                    msg.getAttachment().getType().contains("gif")) {
                typeIcon.setImageDrawable(ResourcesCompat.getDrawable(typeIcon.getContext().getResources(),
                        R.drawable.c, typeIcon.getContext().getTheme()));
            } else {
                typeIcon.setImageDrawable(ResourcesCompat.getDrawable(typeIcon.getContext().getResources(),
                        R.drawable.c3, typeIcon.getContext().getTheme()));
            }

            // Visitor bubbles hide both status icons. The other side shows them, except that
            // statusIcon is hidden when the status is Failure.
            if (this.isVisitor) {
                statusIcon.setVisibility(View.GONE);
                commentStatusIcon.setVisibility(View.GONE);
                commentTimeText.setTextColor(g0_2.e(commentTimeText.getContext(), R.attr.l1));
            } else {
                statusIcon.setVisibility(View.VISIBLE);
                commentTimeText.setTextColor(g0_2.e(commentTimeText.getContext(), R.attr.m1));
                commentStatusIcon.setVisibility(View.VISIBLE);
                setStatusIcon(statusIcon, msg.getStatus(), Boolean.TRUE.equals(msg.isRead()));
                if (msg.getStatus() == Message.Status.Failure) {
                    statusIcon.setVisibility(View.GONE);
                }
            }


            String formattedClientTime = msg.getFormattedClientTime();
            // With a comment, the time and status move into the comment row and the standalone
            // time row is hidden. Without a comment, the reverse holds.
            if (msg.getAttachment() != null && msg.getComment() != null) {
                timeLayout.setVisibility(View.GONE);
                commentLayout.setVisibility(View.VISIBLE);
                commentText.setVisibility(View.VISIBLE);
                MessagesAdapter.s(commentText, msg.getComment(), this.isVisitor);

                if (this.isVisitor) {
                    commentText.setTextColor(g0_2.e(commentText.getContext(), android.R.attr.textColorPrimary));
                    commentStatusIcon.setVisibility(View.GONE);
                } else {
                    commentStatusIcon.setVisibility(View.VISIBLE);
                    commentText.setTextColor(g0_2.e(commentText.getContext(), R.attr.k1));
                    setStatusIcon(commentStatusIcon, msg.getStatus(), Boolean.TRUE.equals(msg.isRead()));
                    if (msg.getStatus() == Message.Status.Failure) {
                        commentStatusIcon.setVisibility(View.GONE);
                    }
                }
                commentTimeText.setText(formattedClientTime);
            } else {
                timeLayout.setVisibility(View.VISIBLE);
                commentLayout.setVisibility(View.GONE);
                commentText.setVisibility(View.GONE);
                timeText.setText(formattedClientTime);

                if (!this.isVisitor) {
                    statusIcon.setVisibility(View.VISIBLE);
                    setStatusIcon(statusIcon, msg.getStatus(), Boolean.TRUE.equals(msg.isRead()));
                    if (msg.getStatus() == Message.Status.Failure) {
                        statusIcon.setVisibility(View.GONE);
                    }
                } else {
                    statusIcon.setVisibility(View.GONE);
                }

            }

            // The size is turned into a decimal string before formatting, so 2048 becomes "2048".
            sizeText.setText(LiveChatUtil.getDisplayFileSize(downloadContainer.getContext(), msg.getAttachment().getSize() + ""));

            // Stays null when extras or the path are missing. The open handler passes that null on
            // for videos.
            File localFile = null;
            // Size of the local copy, counted only when that file exists
            long downloadedSize = 0;
            if (msg.getExtras() != null) {
                long localFileSize = msg.getExtras().getLocalFileSize();
                if (msg.getExtras().getLocalFilePath() != null) {
                    localFile = new File(msg.getExtras().getLocalFilePath());
                }
                // The local copy counts only when the file exists and its recorded size is above
                // zero. Then the thumbnail loads from disk and downloadedSize takes the recorded
                // size, not the file's real length.
                if (localFile != null && localFile.exists() && localFileSize > 0) {
                    ImageLoader.loadImage(thumbnail, localFile, null, false, false, null, null, null, 10f);
                    downloadedSize = localFileSize;
                }
            }

            // State choice. A status other than Sent means upload progress or failure. Sent with
            // fewer local bytes than the attachment size means a download prompt. Anything else
            // counts as local. Example: size 2048 with no local file gives downloadedSize 0, and 0
            // < 2048 picks the download branch. A local file recorded at 2048 bytes picks the last
            // branch.
            downloadContainer.setVisibility(View.GONE);
            if (msg.getStatus() != Message.Status.Sent || msg.getAttachment() == null) {
                placeholder.setVisibility(View.GONE);
                overlayContainer.setVisibility(View.VISIBLE);
                // Media taps are off in this state, and only actionButton stays clickable.
                imageContainer.setOnClickListener(null);
                actionIcon.setVisibility(View.VISIBLE);
                if (msg.getStatus() == Message.Status.Failure) {   //show failure
                    showFailedState();
                } else {
                    showProgress(true);
                }
            } else if (downloadedSize < msg.getAttachment().getSize()) {
                placeholder.setVisibility(View.VISIBLE);
                overlayContainer.setVisibility(View.VISIBLE);
                actionIcon.setVisibility(View.VISIBLE);
                // Built once per bind and captured by the tap handler below.
                String downloadUrl = buildDownloadUrl(chat, msg.getAttachment());

                // Show the blurred preview until the file is downloaded
                if (msg.getAttachment().getBlurImage() != null) {
                    // The blur preview is a Base64 string decoded into image bytes. It is drawn
                    // only in this branch, where the full file is not yet stored.
                    byte[] blurImageBytes = Base64.decode(msg.getAttachment().getBlurImage(), Base64.DEFAULT);
                    thumbnail.setImageBitmap(BitmapFactory.decodeByteArray(blurImageBytes, 0, blurImageBytes.length));
                }

                // When o_2.b().c returns true for this id, progress replaces the download icon and
                // taps are cleared. A second tap therefore cannot reach startDownload.
                if (o_2.b().c(msg.getId())) {
                    showProgress(true);
                    imageContainer.setOnClickListener(null);
                } else {
                    showDownloadIcon();
                    imageContainer.setOnClickListener(v -> startDownload(msg, downloadUrl, chat, v));
                }
            } else {
                // A video gets a play icon with zero padding, and its size text is replaced by the
                // duration text. An exception while reading the duration is logged and the size
                // text stays.
                if (msg.getMessageType() == Message.Type.Video) {
                    overlayContainer.setVisibility(View.VISIBLE);
                    actionIcon.setVisibility(View.VISIBLE);
                    actionIcon.setImageResource(R.drawable.k3);
                    actionIcon.setPadding(0, 0, 0, 0);
                    try {
                        sizeText.setText(msg.getExtras().getMediaDurationText());
                    } catch (Exception e) {
                        LiveChatUtil.log(e);
                    }
                } else {
                    actionIcon.setVisibility(View.GONE);
                    downloadContainer.setVisibility(View.GONE);
                }
                // Copied into a final local so the anonymous listener can capture it.
                final File finalLocalFile = localFile;
                imageContainer.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (listener != null) {
                            Rect bounds = new Rect();
                            imageContainer.getGlobalVisibleRect(bounds);

                            // A video opens as a file, which may be null. An image goes to the
                            // listener as the whole message.
                            if (msg.getMessageType() == Message.Type.Video) {
                                listener.onFileOpen(finalLocalFile);
                            } else {
                                listener.onImageClick(msg);
                            }
                        }
                    }
                });
            }
        }
    }

    // Rebinds the message once the action reports success
    private void onDownloadClick(ChatActionListener listener, View v) {
        // Passes the current chat and message. The callback rebinds only on success, so otherwise
        // the view keeps its current state. Unit.INSTANCE is returned because the callback is a
        // Kotlin function type.
        handleAttachmentAction(chat, message, actionIcon, listener, (success, msg) -> {
            if (success) {
                bind(chat, msg);
            }
            return Unit.INSTANCE;
        });
    }

    // Builds the download URL of the attachment
    private String buildDownloadUrl(SalesIQChat chat, Message.Attachment attachment) {
        // Starts empty, so any exception while building, such as a null chat or an unsupported
        // encoding, returns an empty string after logging.
        String downloadUrl = "";
        try {
            // In the path template, %1$s takes the screen name and %2$s the visitor id.
            downloadUrl = UrlUtil.d() + String.format("/visitor/v2/%1$s/conversations/%2$s/download", LiveChatUtil.getScreenName(), chat.getVisitorid());
            downloadUrl += "?url=" + attachment.getUrl() + "&file_size=" + attachment.getSize();
            // The file name is form-encoded as UTF-8, so "my photo.jpg" becomes "my+photo.jpg".
            downloadUrl += "&file_name=" + URLEncoder.encode(attachment.getFileName(), "UTF-8");
        } catch (Exception e) {
            LiveChatUtil.log(e);
        }
        return downloadUrl;
    }

    /**
     * Does nothing when o_2.b().c is true for the id, so repeated taps are ignored. Otherwise it
     * passes the chat id, message id, URL, derived file name and size to o_2.b().a. It then shows
     * the progress icon with 4dp padding and rebinds, so the download branch's check runs again.
     */
    private void startDownload(Message message, String downloadUrl, SalesIQChat chat, View v) {
        if (!o_2.b().c(message.getId())) {
            // The file name combines the attachment name with the message id parsed as a long.
            String fileName = ImageUtils.INSTANCE.getFileName(message.getAttachment().getFileName(), LiveChatUtil.getLong(message.getId()));
            o_2.b().a(message.getChatId(), message.getId(), downloadUrl, fileName, message.getAttachment().getSize());
            actionIcon.setImageResource(R.drawable.W2);
            int padding = UiUtils.dpToPx(4f);
            actionIcon.setPadding(padding, padding, padding, padding);
            bind(chat, message);
        }
    }

    /**
     * Hides progress and uses zero padding, unlike the 4dp padding of the progress and failure
     * icons.
     */
    private void showDownloadIcon() {
        progressView.setVisibility(View.GONE);
        actionIcon.setImageResource(R.drawable.m0);
        actionIcon.setPadding(0, 0, 0, 0);
    }

    /**
     * Puts the failure image on both status icons and swaps the action icon. The callers still
     * decide whether statusIcon stays visible.
     */
    private void showFailedState() {
        statusIcon.setImageResource(R.drawable.k2);
        commentStatusIcon.setImageResource(R.drawable.k2);
        actionIcon.setImageResource(R.drawable.l3);
        int padding = UiUtils.dpToPx(4f);
        actionIcon.setPadding(padding, padding, padding, padding);
        progressView.setVisibility(View.GONE);
    }

    /**
     * Progress and failure share the same 4dp icon padding.
     */
    private void showProgress(boolean indeterminate) {
        actionIcon.setImageResource(R.drawable.W2);
        int padding = UiUtils.dpToPx(4f);
        actionIcon.setPadding(padding, padding, padding, padding);
        progressView.setVisibility(View.VISIBLE);

        // With true, the mode is switched only when progressView.h() is false. With false, the
        // mode is left alone, because onUploadProgress sets it itself.
        if (indeterminate) {
            if (!progressView.h()) {
                progressView.setIndeterminate(true);
            }
        }
    }

    /**
     * Refreshes status without a full rebind, and a null message is ignored. The comment status
     * icon is updated when a comment exists, and the standalone one otherwise.
     */
    public void updateStatus(Message msg) {
        if (msg != null) {
            this.message = msg;
            super.setStatusIcon(msg.getComment() != null ? commentStatusIcon : statusIcon, msg.getStatus(), Boolean.TRUE.equals(msg.isRead()));
            if (msg.getStatus() == Message.Status.Failure) {
                statusIcon.setVisibility(View.GONE);
                showFailedState();
            } else if (msg.getStatus() == Message.Status.Uploading) {
                showProgress(false);
            }
        }
    }

    /**
     * Because && binds tighter than ||, this reads: (not Uploading and o_2.b().c false for id), or
     * a different id, or a detached holder, or progress at or below -1. Any of these skips the
     * progress drawing, and a Sent message falls back to the download icon. Example: a matching id
     * with Uploading status, an attached holder and progress 40 takes the else branch.
     */
    public void onUploadProgress(String id, int progress) {
        if (this.message.getStatus() != Message.Status.Uploading && !o_2.b().c(id)
                || !this.message.getId().equals(id) || getAdapterPosition() == RecyclerView.NO_POSITION || progress <= -1) {
            if (this.message.getStatus() == Message.Status.Sent) {
                showDownloadIcon();
            }
        } else {
            showProgress(false);
            // When progressView.h() is true, it is first stopped and switched to determinate, so
            // progress 40 is drawn as a fixed 40.
            if (progressView.h()) {
                progressView.k();
                progressView.setIndeterminate(false);
            }
            progressView.setProgress(progress);
        }
    }
}
