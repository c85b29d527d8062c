/*
 * Renders one audio attachment row in a chat list and drives its download, upload and playback
 * display. The constructor finds the views once and fixes the bubble width. bind() restyles them
 * for direction and for whether a comment exists, then picks a state from the message status and
 * the local file: playable, transferring, downloadable, sending or failed. Click handlers and
 * playback callbacks read currentChat and currentMessage, which bind() sets, so calling bind()
 * again after a download starts or is confirmed refreshes the same row. Playback goes through
 * AudioPlaybackUtils and MediaPlayerHelper, keyed by the URL from buildAttachmentUrl; the progress
 * stored there lets a rebound row restore its seek position.
 */
package app.chat.attachments;

import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.RecyclerView;

import com.zoho.livechat.android.ChatColors;
import com.zoho.livechat.android.DrawableRes;
import com.zoho.livechat.android.ViewIds;
import com.zoho.livechat.android.constants.UrlUtil;
import com.zoho.livechat.android.models.SalesIQChat;
import com.zoho.livechat.android.modules.messages.domain.entities.Message;
import com.zoho.livechat.android.modules.messages.ui.BaseMessageViewHolder;
import com.zoho.livechat.android.modules.messages.ui.MessagesAdapter;
import com.zoho.livechat.android.ui.activities.ChatActivity;
import com.zoho.livechat.android.ui.customviews.CircularProgressView;
import com.zoho.livechat.android.ui.customviews.MobilistenFlexboxLayout;
import com.zoho.livechat.android.utils.AttachmentUploadManager;
import com.zoho.livechat.android.utils.AudioPlaybackUtils;
import com.zoho.livechat.android.utils.ColorUtil;
import com.zoho.livechat.android.utils.ImageUtils;
import com.zoho.livechat.android.utils.LiveChatUtil;
import com.zoho.livechat.android.utils.MediaPlayerHelper;

import java.io.File;
import java.net.URLEncoder;

import kotlin.Unit;

import listeners.ChatActionListener;

import styling.ViewStyler;

import ui.UiUtils;

/**
 * ViewHolder for audio attachment messages: shows download or upload progress,
 * playback with a seek bar and an optional comment.
 */
public class AttachmentViewHolder extends BaseMessageViewHolder {

    // Message frame
    private LinearLayout rootContainer;
    /**
     * Its padding and background are rewritten on every bind, with full padding when a comment
     * exists and no bottom padding otherwise, so a recycled row never keeps the other layout's
     * look.
     */
    private LinearLayout contentContainer;

    // Attachment content
    private ConstraintLayout bubbleLayout;
    /**
     * Holds the play, pause or file drawable, tinted by selectColorRes for direction and comment
     * presence.
     */
    private ImageView fileIcon;
    private RelativeLayout bubbleBackground;
    /**
     * Each state branch of bind sets exactly one of downloadLayout and playLayout visible: the
     * download layout while sending, transferring or failed, and the play layout when the file is
     * playable or can be downloaded.
     */
    private RelativeLayout downloadLayout;
    private RelativeLayout playLayout;
    /**
     * Spins in indeterminate mode until updateUploadProgress receives a value of zero or more,
     * which switches it to determinate.
     */
    private CircularProgressView progressView;
    private ImageView actionIcon;
    /**
     * Its max is set to the media duration and its progress uses the same values MediaPlayerHelper
     * stores per URL, which formatDuration treats as milliseconds.
     */
    private SeekBar seekBar;
    private TextView durationText;

    // Footer layouts for messages without and with a comment
    private ConstraintLayout captionLayout;
    /**
     * captionFlexbox is the footer used with a comment and captionLayout the one used without, and
     * bind shows only one of them.
     */
    private MobilistenFlexboxLayout captionFlexbox;
    private TextView captionText;

    // Status
    private TextView timeText;
    /**
     * leftStatusIcon shows delivery status for incoming messages without a comment, and statusIcon
     * covers the other cases.
     */
    public ImageView leftStatusIcon;
    public ImageView statusIcon;
    private TextView commentText;

    /**
     * These hold the last bound values. The click listener and the progress callback read them at
     * event time rather than capturing them, so they act on whatever this recycled holder now
     * shows.
     */
    private Message currentMessage;
    private SalesIQChat currentChat;
    /**
     * Kept as a field so that bind can attach the same instance again after the playable state has
     * set the download layout's listener to null.
     */
    private View.OnClickListener downloadClickListener;

    public AttachmentViewHolder(View itemView, boolean isOutgoing, ChatActionListener actionListener) {
        super(itemView, isOutgoing);
        // Root message container
        rootContainer = itemView.findViewById(ViewIds.root_container);
        // The width comes from the inherited getBubbleWidth and the height wraps content. The
        // width is set once here, not per bind.
        ConstraintLayout.LayoutParams rootLp = (ConstraintLayout.LayoutParams) rootContainer.getLayoutParams();
        rootLp.width = getBubbleWidth();
        rootLp.height = ConstraintLayout.LayoutParams.WRAP_CONTENT;
        rootContainer.setLayoutParams(rootLp);

        // Attachment content
        contentContainer = itemView.findViewById(ViewIds.content_container);
        bubbleLayout = itemView.findViewById(ViewIds.bubble_layout);
        fileIcon = itemView.findViewById(ViewIds.file_icon);
        bubbleBackground = itemView.findViewById(ViewIds.bubble_background);
        downloadLayout = itemView.findViewById(ViewIds.download_layout);
        playLayout = itemView.findViewById(ViewIds.play_layout);
        progressView = itemView.findViewById(ViewIds.progress_view);
        actionIcon = itemView.findViewById(ViewIds.action_icon);
        seekBar = itemView.findViewById(ViewIds.seek_bar);
        durationText = itemView.findViewById(ViewIds.duration_text);
        durationText.setTypeface(UiUtils.getRegularTypeface());

        // Footer layouts for messages without and with a comment
        captionLayout = itemView.findViewById(ViewIds.caption_layout);
        captionFlexbox = itemView.findViewById(ViewIds.caption_flexbox);
        captionText = itemView.findViewById(ViewIds.caption_text);
        captionText.setTypeface(UiUtils.getMediumTypeface());

        // Status
        timeText = itemView.findViewById(ViewIds.time_text);
        timeText.setTypeface(UiUtils.getMediumTypeface());
        leftStatusIcon = itemView.findViewById(ViewIds.left_status_icon);
        statusIcon = itemView.findViewById(ViewIds.status_icon);
        commentText = itemView.findViewById(ViewIds.comment_text);

        // Registered here and again on each bind, as a playable file clears it. It reads
        // currentChat and currentMessage, which bind() updates, so it follows recycling.
        downloadClickListener = v -> onDownloadClick(actionListener, v);
        downloadLayout.setOnClickListener(downloadClickListener);
    }

    /**
     * Maps direction and comment presence to one of four accent color resources. For example, an
     * incoming message with a comment gets audio_accent_incoming_comment.
     */
    private static int selectColorRes(boolean outgoing, boolean hasComment) {
        if (outgoing) {
            return hasComment ? ChatColors.audio_accent_outgoing_comment : ChatColors.audio_accent_outgoing;
        } else {
            return hasComment ? ChatColors.audio_accent_incoming_comment : ChatColors.audio_accent_incoming;
        }
    }

    /**
     * Turns a millisecond string into m:ss and returns null for null input. A non-numeric string
     * makes Long.valueOf throw NumberFormatException.
     */
    private static String formatDuration(String milliseconds) {
        String durationText = null;
        if(milliseconds!=null) {
            // Integer division drops the sub-second part. For example, "125400" gives 125 s, then
            // 2 minutes and 5 seconds, and the zero pad yields "2:05".
            long ms = Long.valueOf(milliseconds) / 1000;
            long minutes = ms / 60;
            long seconds = ms % 60;
            durationText = minutes + ":" + (seconds < 10 ? "0" : "") + seconds;

        }
        return durationText;
    }

    /**
     * Both drawable helpers resolve the accent through selectColorRes and differ only in the icon
     * resource they tint.
     */
    private Drawable getPlayDrawable(boolean outgoing, boolean hasComment) {
        int backgroundTint = ColorUtil.getColor(playLayout.getContext(), selectColorRes(outgoing, hasComment));
        return LiveChatUtil.changeDrawableColor(playLayout.getContext(), DrawableRes.play_icon, backgroundTint);
    }

    private Drawable getPauseDrawable(boolean outgoing, boolean hasComment) {
        int backgroundTint = ColorUtil.getColor(playLayout.getContext(), selectColorRes(outgoing, hasComment));
        return LiveChatUtil.changeDrawableColor(playLayout.getContext(), DrawableRes.pause_icon, backgroundTint);
    }

    /**
     * Builds the conversation download endpoint from the base URL, the screen name and the chat's
     * visitor id, then appends the attachment URL, its size and its file name as query parameters.
     */
    private String buildAttachmentUrl(SalesIQChat chat, Message.Attachment attachment) {
        String url = "";
        try {
            url = UrlUtil.getBaseUrl()
                    + String.format("/visitor/v2/%1$s/conversations/%2$s/download", LiveChatUtil.getScreenName(), chat.getVisitorid());
            url = url + ("?url=" + attachment.getUrl()) + ("&file_size=" + attachment.getSize());
            // The file name is percent-encoded in UTF-8 because it may hold spaces or reserved
            // characters. URLEncoder.encode declares UnsupportedEncodingException, and that is one
            // exception the catch handles.
            url = url + ("&file_name=" + URLEncoder.encode(attachment.getFileName(), "UTF-8"));
        } catch (Exception e) {
            // On any exception the error is logged and the URL as built up to the failing step is
            // returned. That can be the empty initial value.
            LiveChatUtil.log(e);
        }
        return url;
    }

    /**
     * Returns Unit.INSTANCE because the callback is a Kotlin function type. On agreement it
     * rebinds with the current chat and the message the callback supplies, so the row shows the
     * state the action led to.
     */
    private Unit onDownloadConfirmed(Boolean isAgreed, Message message) {
        if (isAgreed) {
            bind(currentChat, message);
        }
        return Unit.INSTANCE;
    }

    /**
     * Hands the current chat, message and action icon to the inherited handleAttachmentAction,
     * along with a callback that rebinds when the user agrees.
     */
    private void onDownloadClick(ChatActionListener actionListener, View view) {
        handleAttachmentAction(currentChat, currentMessage, actionIcon, actionListener,
                (isAgreed, msg) -> onDownloadConfirmed(isAgreed, msg));
    }

    /**
     * Player progress callback, registered per URL in bind(). It does nothing once the activity is
     * no longer live, the holder has no adapter position or it now shows another message, so
     * a removed or reused row is not touched. The cast requires the item view's context to be a
     * ChatActivity.
     */
    private void onPlaybackProgress(Message message, int progress, boolean fromUser) {
        ChatActivity chatActivity = (ChatActivity) itemView.getContext();
        if (chatActivity != null && LiveChatUtil.isActivityLive(chatActivity)
                && getAdapterPosition() != RecyclerView.NO_POSITION && message.getId().equals(currentMessage.getId())) {
            // Moves the seek bar to the reported position. A position of zero shows the total
            // duration text instead of "0:00".
            seekBar.setProgress(progress);
            if (progress != 0) {
                durationText.setText(formatDuration(progress + ""));
            } else {
                durationText.setText(message.getExtras().getMediaDurationText());
            }
            boolean hasComment = message.getComment() != null;
            // When fromUser is true the pause drawable is shown, and otherwise the play drawable
            // is shown.
            fileIcon.setImageDrawable(fromUser
                    ? getPauseDrawable(outgoing, hasComment)
                    : getPlayDrawable(outgoing, hasComment));
        }
    }

    /**
     * Runs when the play bubble is tapped. It first stops any other URL's player, then picks an
     * icon and a start point and hands the local file to AudioPlaybackUtils.play.
     */
    private void onFileClick(String url, Message message, File file, View view) {
        final String currentPlayingUrl = AudioPlaybackUtils.getCurrentUrl();
        // Only one URL plays at a time, so a different URL that is current is stopped. Tapping the
        // same URL skips this block and leaves that player to the play call below.
        if (currentPlayingUrl != null && !currentPlayingUrl.equals(url)) {
            MediaPlayerHelper.Player player = MediaPlayerHelper.getPlayer(currentPlayingUrl);
            if (player != null) {
                // The player is stopped at its stored position, and that position is written back
                // under its URL, so the other row's bind can restore its seek bar through
                // MediaPlayerHelper.getProgress.
                player.stop(MediaPlayerHelper.getProgress(currentPlayingUrl), true);
                MediaPlayerHelper.setProgress(currentPlayingUrl, MediaPlayerHelper.getProgress(currentPlayingUrl));
            }
        }
        boolean hasComment = message.getComment() != null;
        Uri uri;
        int startFrom;
        // If this URL is already playing, -1 is passed as the start point. Otherwise the seek
        // bar's current position is passed, so playback starts where the user left the thumb.
        if (AudioPlaybackUtils.isPlaying(url)) {
            fileIcon.setImageDrawable(getPauseDrawable(outgoing, hasComment));
            uri = Uri.fromFile(file);
            startFrom = -1;
        } else {
            fileIcon.setImageDrawable(getPlayDrawable(outgoing, hasComment));
            uri = Uri.fromFile(file);
            startFrom = seekBar.getProgress();
        }
        AudioPlaybackUtils.play(url, uri, startFrom);
    }

    /**
     * Asks AttachmentUploadManager to fetch the attachment into a file name built from the
     * attachment's name and the message id as a long. It then shows the white progress icon at
     * once and rebinds so that bind restyles the row from the manager's in-progress state.
     */
    private void startDownload(Message message, String url, SalesIQChat chat, View view) {
        AttachmentUploadManager.getInstance().download(message.getChatId(), message.getId(),
                url, ImageUtils.INSTANCE.getFileName(message.getAttachment().getFileName(),
                        LiveChatUtil.getLong(message.getId())),
                message.getAttachment().getSize());
        downloadLayout.setVisibility(View.VISIBLE);
        playLayout.setVisibility(View.GONE);
        actionIcon.setImageDrawable(LiveChatUtil.changeDrawableColor(actionIcon.getContext(),
                DrawableRes.progress_action_icon, Color.WHITE));
        progressView.setVisibility(View.VISIBLE);
        bind(chat, message);
    }

    /**
     * Shows the retry icon in the download layout, with no spinner and no status icons, for a
     * message whose status is Failure.
     */
    private void showFailedState() {
        leftStatusIcon.setVisibility(View.GONE);
        statusIcon.setVisibility(View.GONE);
        this.downloadLayout.setVisibility(View.VISIBLE);
        this.playLayout.setVisibility(View.GONE);
        this.progressView.setVisibility(View.GONE);
        this.actionIcon.setImageResource(DrawableRes.retry_icon);
    }

    /**
     * A touch listener that returns true consumes every event, so the user cannot drag the bar;
     * returning false lets the SeekBar handle touches as usual. Programmatic setProgress calls
     * work either way.
     */
    private void setSeekEnabled(boolean enabled) {
        if (enabled) {
            seekBar.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    return false;
                }
            });
        } else {
            seekBar.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    return true;
                }
            });
        }
    }

    @Override
    public void bind(SalesIQChat chat, final Message message) {
        super.bind(chat, message);
        this.currentMessage = message;
        this.currentChat = chat;
        // Reset first because only the comment branch shows it again, and a recycled row could
        // still show a previous comment.
        commentText.setVisibility(View.GONE);
        if (message.getAttachment() != null) {
            // Attached again on each bind because the playable branch below sets this listener to
            // null.
            downloadLayout.setOnClickListener(downloadClickListener);
            if (outgoing) {
                statusIcon.setVisibility(View.GONE);
                timeText.setTextColor(ColorUtil.getColor(progressView.getContext(), ChatColors.time_text_outgoing));
            } else {
                timeText.setTextColor(ColorUtil.getColor(progressView.getContext(), ChatColors.time_text_incoming));
                statusIcon.setVisibility(View.VISIBLE);
                updateStatusIcon(statusIcon, message.getStatus(),
                        Boolean.TRUE.equals(message.isRead()));
            }
            // Cleared before any state is chosen so a recycled row does not keep another message's
            // position. The playable branch then restores this URL's stored progress.
            seekBar.setProgress(0);
            String url = buildAttachmentUrl(chat, message.getAttachment());
            String timestamp = message.getFormattedClientTime();
            boolean hasComment = message.getComment() != null;

            // Bind comment content and layout structure
            if (hasComment) {
                captionLayout.setVisibility(View.GONE);
                captionFlexbox.setVisibility(View.VISIBLE);
                // With a comment the content gets 10dp padding on all sides, and the comment's
                // flexbox footer carries the time.
                contentContainer.setPadding(UiUtils.dp(10), UiUtils.dp(10), UiUtils.dp(10), UiUtils.dp(10));

                commentText.setVisibility(View.VISIBLE);
                MessagesAdapter.s(commentText, message.getComment(), outgoing);
                timeText.setText(timestamp);
                if(outgoing) {
                    progressView.setColor(ColorUtil.getColor(progressView.getContext(), ChatColors.audio_accent_outgoing_comment));
                    actionIcon.setColorFilter(ColorUtil.getColor(progressView.getContext(), ChatColors.audio_accent_outgoing_comment));
                    bubbleLayout.setBackgroundResource(DrawableRes.bubble_background);
                    bubbleLayout.setBackgroundColor(ColorUtil.getColor(bubbleLayout.getContext(), ChatColors.bubble_background_outgoing));
                    seekBar.getProgressDrawable().setColorFilter(ColorUtil.getColor(seekBar.getContext(), ChatColors.seek_progress_outgoing_comment),
                            PorterDuff.Mode.SRC_IN);
                    bubbleBackground.setBackground(
                            ColorUtil.getBorderDrawable(GradientDrawable.OVAL, ColorUtil.getColor(bubbleBackground.getContext(), ChatColors.border_outgoing_comment)));

                    // The outgoing comment text uses android.R.attr.textColorPrimary, passed to
                    // ColorUtil.getColor like the color resources used elsewhere.
                    commentText.setTextColor(ColorUtil.getColor(commentText.getContext(), android.R.attr.textColorPrimary));
                    durationText.setTextColor(ColorUtil.getColor(durationText.getContext(), ChatColors.duration_text_outgoing_comment));
                    seekBar.getThumb().setTint(ColorUtil.getColor(seekBar.getContext(), ChatColors.seek_thumb_outgoing_comment));
                } else {
                    progressView.setColor(ColorUtil.getColor(progressView.getContext(), ChatColors.audio_accent_incoming_comment));
                    actionIcon.setColorFilter(ColorUtil.getColor(progressView.getContext(), ChatColors.audio_accent_incoming_comment));
                    bubbleLayout.setBackgroundResource(DrawableRes.bubble_background);
                    bubbleLayout.setBackgroundColor(ColorUtil.getColor(bubbleLayout.getContext(), ChatColors.bubble_background_incoming));
                    seekBar.getProgressDrawable().setColorFilter(ColorUtil.getColor(seekBar.getContext(), ChatColors.seek_progress_incoming_comment),
                            PorterDuff.Mode.SRC_IN);
                    bubbleBackground.setBackground(
                            ColorUtil.getBorderDrawable(GradientDrawable.OVAL, ColorUtil.getColor(bubbleBackground.getContext(), ChatColors.border_incoming_comment)));

                    commentText.setTextColor(ColorUtil.getColor(commentText.getContext(), ChatColors.comment_text_incoming));
                    durationText.setTextColor(ColorUtil.getColor(durationText.getContext(), ChatColors.duration_text_incoming_comment));
                    seekBar.getThumb().setTint(ColorUtil.getColor(seekBar.getContext(), ChatColors.seek_thumb_incoming_comment));
                }
                if (!outgoing) {
                    statusIcon.setVisibility(View.VISIBLE);
                    updateStatusIcon(statusIcon, message.getStatus(), Boolean.TRUE.equals(message.isRead()));
                }
                // The container's top corners use a 10dp radius and its bottom corners stay
                // square.
                float r = UiUtils.dp(10);
                ViewStyler.setRoundedBackground(contentContainer, new float[]{r, r, r, r, 0, 0, 0, 0}, null, ColorUtil.getColor(contentContainer.getContext(), ChatColors.comment_container_background));
            } else {
                commentText.setVisibility(View.GONE);
                captionLayout.setVisibility(View.VISIBLE);
                captionFlexbox.setVisibility(View.GONE);
                // Without a comment the bottom padding is 0, so the caption strip with the time
                // sits flush against the content.
                contentContainer.setPadding(UiUtils.dp(10), UiUtils.dp(10), UiUtils.dp(10), 0);

                captionText.setText(timestamp);
                if(outgoing) {
                    progressView.setColor(ColorUtil.getColor(progressView.getContext(), ChatColors.audio_accent_outgoing));
                    actionIcon.setColorFilter(ColorUtil.getColor(progressView.getContext(), ChatColors.audio_accent_outgoing));
                    bubbleLayout.setBackgroundResource(DrawableRes.bubble_background);
                    bubbleLayout.setBackgroundColor(ColorUtil.getColor(bubbleLayout.getContext(), ChatColors.bubble_background_outgoing));
                    seekBar.getProgressDrawable().setColorFilter(ColorUtil.getColor(seekBar.getContext(), ChatColors.seek_progress_outgoing),PorterDuff.Mode.SRC_IN);
                    bubbleBackground.setBackground(ColorUtil.getBorderDrawable(GradientDrawable.OVAL, ColorUtil.getColor(bubbleBackground.getContext(), ChatColors.border_outgoing)));
                    captionLayout.setBackgroundColor(ColorUtil.getColor(bubbleLayout.getContext(), ChatColors.bubble_background_outgoing));
                    captionText.setTextColor(ColorUtil.getColor(captionText.getContext(), ChatColors.time_text_outgoing));
                    contentContainer.setBackgroundColor(ColorUtil.getColor(contentContainer.getContext(), ChatColors.bubble_background_outgoing));
                    durationText.setTextColor(ColorUtil.getColor(durationText.getContext(), ChatColors.duration_text_outgoing));
                    seekBar.getThumb().setTint(ColorUtil.getColor(seekBar.getContext(), ChatColors.seek_thumb_outgoing));
                } else {
                    progressView.setColor(ColorUtil.getColor(progressView.getContext(), ChatColors.audio_accent_incoming));
                    actionIcon.setColorFilter(ColorUtil.getColor(progressView.getContext(), ChatColors.audio_accent_incoming));
                    bubbleLayout.setBackgroundResource(DrawableRes.bubble_background);
                    bubbleLayout.setBackgroundColor(ColorUtil.getColor(bubbleLayout.getContext(), ChatColors.bubble_background_incoming));
                    seekBar.getProgressDrawable().setColorFilter(ColorUtil.getColor(seekBar.getContext(), ChatColors.seek_progress_incoming),PorterDuff.Mode.SRC_IN);
                    bubbleBackground.setBackground(ColorUtil.getBorderDrawable(GradientDrawable.OVAL, ColorUtil.getColor(bubbleBackground.getContext(), ChatColors.border_incoming)));
                    contentContainer.setBackgroundColor(ColorUtil.getBackgroundColor(contentContainer.getContext()));
                    captionLayout.setBackgroundColor(ColorUtil.getColor(bubbleLayout.getContext(), ChatColors.bubble_background_incoming));
                    captionText.setTextColor(ColorUtil.getColor(captionText.getContext(), ChatColors.time_text_incoming));
                    durationText.setTextColor(ColorUtil.getColor(durationText.getContext(), ChatColors.duration_text_incoming));
                    seekBar.getThumb().setTint(ColorUtil.getColor(seekBar.getContext(), ChatColors.seek_thumb_incoming));
                }
                // For an incoming message without a comment, the delivery status is shown in the
                // left icon inside the caption strip instead of statusIcon.
                if (!outgoing) {
                    leftStatusIcon.setVisibility(View.VISIBLE);
                    updateStatusIcon(leftStatusIcon, message.getStatus(),
                            Boolean.TRUE.equals(message.isRead()));
                }
            }

            // Bind attachment state (file present, downloading, downloadable, sending, failure)
            if (message.getStatus() == Message.Status.Sent || Boolean.TRUE.equals(message.isRead())) {
                // A message that is Sent or read counts as delivered. The local file is known only
                // when the extras carry a path, and it stays null otherwise.
                File localMediaFile = message.getExtras() != null && message.getExtras().getLocalFilePath() != null
                        ? new File(message.getExtras().getLocalFilePath()) : null;

                // localMediaFile is non-null only when extras exist, so getExtras() is safe in
                // this condition. A file smaller than the attachment size counts as incomplete;
                // for example, 30000 local bytes against 48000 falls through to the download
                // branch.
                if (localMediaFile != null && localMediaFile.exists() && (message.getAttachment() != null
                        && message.getExtras().getLocalFileSize() >= message.getAttachment().getSize())) {

                    downloadLayout.setVisibility(View.GONE);
                    playLayout.setVisibility(View.VISIBLE);
                    setSeekEnabled(true);

                    // The drawable is chosen by AudioPlaybackUtils.isPlaying(url), with the same
                    // tint rules as elsewhere.
                    fileIcon.setImageDrawable(AudioPlaybackUtils.isPlaying(url) ? getPlayDrawable(outgoing, message.getComment() != null)
                            : getPauseDrawable(outgoing, message.getComment() != null));
                    // The duration string must parse as an int, or Integer.parseInt throws
                    // NumberFormatException during bind.
                    seekBar.setMax(Integer.parseInt(LiveChatUtil.getString(message.getExtras().getMediaDuration())));
                    // The position stored for this URL, for example by onFileClick or by a user
                    // seek, is restored. Zero shows the full duration text instead.
                    int lastPlayedPosition = MediaPlayerHelper.getProgress(url);

                    seekBar.setProgress(0);
                    if (lastPlayedPosition != 0) {
                        seekBar.setProgress(lastPlayedPosition);
                        durationText.setText(formatDuration(lastPlayedPosition + ""));
                    } else {
                        durationText.setText(message.getExtras().getMediaDurationText());
                    }

                    // The listener is keyed by URL and captures this message. onPlaybackProgress
                    // compares its id with currentMessage, so a holder rebound to another message
                    // ignores stale callbacks.
                    MediaPlayerHelper.addProgressListener(url, (progressValue, fromUser) -> {
                        onPlaybackProgress(message, progressValue, fromUser);
                    });
                    seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                        @Override
                        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                            // Only user drags are acted on. Calls to setProgress from code, as in
                            // onPlaybackProgress, must not feed back into the player.
                            if (fromUser) {
                                MediaPlayerHelper.setProgress(url, progress);
                                durationText.setText(progress != 0 ? formatDuration(progress + "") : message.getExtras().getMediaDurationText());
                                if (AudioPlaybackUtils.isPlaying(url)) {
                                    // If this URL is playing, playback restarts at the dragged
                                    // position. If it is not, the new position is only stored for
                                    // the next play.
                                    AudioPlaybackUtils.play(url, Uri.fromFile(localMediaFile), progress);
                                }
                            }
                        }

                        @Override
                        public void onStartTrackingTouch(SeekBar seekBar) {

                        }

                        @Override
                        public void onStopTrackingTouch(SeekBar seekBar) {

                        }
                    });
                    // The download layout is hidden in this state, so its listener is removed and
                    // playback starts only from the bubble tap.
                    downloadLayout.setOnClickListener(null);
                    bubbleBackground.setOnClickListener(view -> onFileClick(url, message, localMediaFile, view));
                } else {
                    // Until the file is local, the duration text shows the attachment's display
                    // size instead of a time.
                    durationText.setText(LiveChatUtil.getDisplayFileSize(rootContainer.getContext(), message.getAttachment().getSize() + ""));
                    setSeekEnabled(false);
                    // True when the manager reports this message id as in progress, which is the
                    // state startDownload creates before it rebinds.
                    boolean isUploading = AttachmentUploadManager.getInstance().isInProgress(message.getId());
                    if (isUploading) {
                        downloadLayout.setVisibility(View.VISIBLE);
                        playLayout.setVisibility(View.GONE);

                        // Outgoing rows use the outgoing accent. Incoming rows use
                        // download_icon_incoming_comment when a comment exists and the incoming
                        // accent otherwise.
                        actionIcon.setImageDrawable(outgoing ? LiveChatUtil.changeDrawableColor(actionIcon.getContext(),
                                DrawableRes.progress_action_icon, ColorUtil.getColor(actionIcon.getContext(), ChatColors.audio_accent_outgoing)) : message.getComment() != null
                                ? LiveChatUtil.changeDrawableColor(actionIcon.getContext(), DrawableRes.progress_action_icon, ColorUtil.getColor(actionIcon.getContext(), ChatColors.download_icon_incoming_comment))
                                : LiveChatUtil.changeDrawableColor(actionIcon.getContext(),
                                DrawableRes.progress_action_icon, ColorUtil.getColor(actionIcon.getContext(), ChatColors.audio_accent_incoming)));
                        progressView.setVisibility(View.VISIBLE);
                        // Stays indeterminate until updateUploadProgress delivers a real value.
                        if (!progressView.isIndeterminate()) {
                            progressView.setIndeterminate(true);
                        }
                        // The bubble click is removed so a running transfer cannot be started a
                        // second time from this row.
                        bubbleBackground.setOnClickListener(null);
                    } else {
                        downloadLayout.setVisibility(View.GONE);
                        playLayout.setVisibility(View.VISIBLE);
                        fileIcon.setImageDrawable(getFileIcon(actionIcon.getContext(), outgoing, message.getComment() != null));
                        // The tap starts the download. The bubble click is the only entry point
                        // here, and startDownload then rebinds into the in-progress state.
                        bubbleBackground.setOnClickListener(view -> startDownload(message, url, chat, view));
                    }
                }
            } else if (message.getStatus() == Message.Status.Sending || message.getStatus() == Message.Status.Uploading || message.getStatus() == Message.Status.Failure) {
                // Sending, Uploading and Failure all block seeking and bubble taps. A status
                // outside these two groups changes none of the download, play or seek views.
                durationText.setText(message.getExtras().getMediaDurationText());
                setSeekEnabled(false);
                bubbleBackground.setOnClickListener(null);

                // Failure shows the retry icon. Sending and Uploading show an indeterminate
                // spinner with an accent-tinted progress icon.
                if (message.getStatus() == Message.Status.Failure) {
                    showFailedState();
                } else {
                    downloadLayout.setVisibility(View.VISIBLE);
                    playLayout.setVisibility(View.GONE);
                    progressView.setVisibility(View.VISIBLE);
                    actionIcon.setImageDrawable(LiveChatUtil.changeDrawableColor(actionIcon.getContext(),
                            DrawableRes.progress_action_icon, outgoing ? ColorUtil.getColor(actionIcon.getContext(), ChatColors.audio_accent_outgoing) : ColorUtil.getColor(actionIcon.getContext(), ChatColors.audio_accent_incoming)));
                    if (!progressView.isIndeterminate()) {
                        progressView.setIndeterminate(true);
                    }
                }
            }
        }
    }

    /**
     * Entry point for transfer progress. It acts only when this holder still shows messageId, that
     * message is Uploading or in progress at the manager, and the holder has an adapter position.
     */
    public void updateUploadProgress(String messageId, int progress) {
        if ((currentMessage.getStatus() == Message.Status.Uploading || AttachmentUploadManager.getInstance().isInProgress(messageId)) && currentMessage.getId().equals(messageId)) {
            if (getAdapterPosition() != RecyclerView.NO_POSITION) {
                // Negative values are ignored. The first value of zero or more stops the
                // indeterminate animation and switches to determinate mode, and each later value
                // only moves the ring; for example, 40 sets the ring to 40.
                if (progress > -1) {
                    if (progressView.isIndeterminate()) {
                        progressView.stopIndeterminateAnimation();
                        progressView.setIndeterminate(false);
                    }
                    progressView.setProgress(progress);
                }
            }
        }
    }
}
