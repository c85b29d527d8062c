/*
 * Looks up a chat layout's child views from one root view, styles them once with typefaces, color
 * filters and starting visibility, and hands many of them to callers through getters so other code
 * can show, hide and fill them. The constructor must run first and be given a view whose hierarchy
 * holds the looked-up IDs, because most views are used right after lookup. The only behavior
 * beyond lookup and styling is setHighlightedText, which formats a string resource around a value
 * and makes that value bold.
 */
package app.chat.ui;

import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.Typeface;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.StyleSpan;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.constraintlayout.widget.Group;
import androidx.recyclerview.widget.RecyclerView;

import com.zoho.livechat.android.R;
import com.zoho.livechat.android.g_2;
import com.zoho.livechat.android.k_2;
import com.zoho.livechat.android.modules.conversations.ui.ConversationsUtil;
import com.zoho.livechat.android.n_2;
import com.zoho.livechat.android.utils.g0_2;

import ui.UiUtils;

public class ChatViewHolder {

    private LinearLayout headerLayout;
    private FrameLayout overlayFrame;
    private LinearLayout emptyLayout;
    private TextView emptyTitle;
    private LinearLayout footerLayout;
    private TextView subtitle;
    private EditText messageInput;
    private Button attachButton;
    private Button photoButton;
    private RelativeLayout errorLayout;
    private ImageView errorIcon;
    private RecyclerView messageList;
    private RelativeLayout loadingLayout;
    private ImageView loadingIcon;
    private ProgressBar loadingProgress;
    private RelativeLayout bottomBar;
    private TextView titleText;
    private RelativeLayout contentLayout;
    private LinearLayout actionLayout;
    private TextView actionText;
    private LinearLayout secondaryLayout;
    private TextView secondaryText;
    private LinearLayout progressLayout;
    private ProgressBar progressSpinner;
    private FrameLayout blockerFrame;
    private View dividerView;
    private TextView headerText;
    private TextView statusText;
    private ImageView statusIcon;
    private RelativeLayout statusLayout;
    private ImageView closeIcon;
    private LinearLayout chipLayout;
    private RelativeLayout badgeLayout;
    private TextView pillText;
    private Group contentGroup;
    private LinearLayout leftLayout;
    private LinearLayout rightLayout;
    private ConstraintLayout cardLayout;
    private TextView timeText;
    private TextView dateText;
    private ConstraintLayout footerCard;
    private TextView nameText;
    private TextView detailText;
    private View separatorView;
    private ConstraintLayout infoLayout;
    private TextView highlightedText;

    /**
     * The view passed in must be the inflated layout holding these IDs: most lookups are
     * dereferenced straight away, so a missing ID throws NullPointerException during construction.
     * Styling happens only here, and anything a caller sets later through the getters overrides
     * it.
     */
    public ChatViewHolder(View view) {
        headerLayout = view.findViewById(k_2.P0);
        overlayFrame = view.findViewById(k_2.w3);

        emptyLayout = view.findViewById(k_2.p9);

        emptyTitle = view.findViewById(k_2.q9);
        emptyTitle.setTypeface(UiUtils.getDefaultTypeface());

        footerLayout = view.findViewById(k_2.i7);
        subtitle = view.findViewById(k_2.j7);
        subtitle.setTypeface(UiUtils.getDefaultTypeface());

        messageInput = view.findViewById(k_2.T6);
        messageInput.setTypeface(UiUtils.getDefaultTypeface());
        attachButton = view.findViewById(R.id.siq_attach);
        photoButton = view.findViewById(R.id.siq_photo);

        errorLayout = view.findViewById(k_2.A);
        errorIcon = view.findViewById(k_2.z);

        messageList = view.findViewById(k_2.C3);
        // With a null item animator, RecyclerView does not animate item changes, so updated
        // messages redraw in place instead of fading or sliding.
        messageList.setItemAnimator(null);

        loadingLayout = view.findViewById(k_2.i8);

        loadingIcon = view.findViewById(k_2.h8);

        loadingProgress = view.findViewById(k_2.K6);
        // SRC_ATOP keeps the drawable's alpha shape and paints the given color over it, so the
        // spinner keeps its form but takes that color; only the indeterminate drawable is
        // filtered.
        loadingProgress.getIndeterminateDrawable().setColorFilter(g0_2.a(loadingProgress.getContext()), PorterDuff.Mode.SRC_ATOP);

        bottomBar = view.findViewById(k_2.B3);

        titleText = view.findViewById(k_2.m7);
        titleText.setTypeface(UiUtils.getDefaultTypeface());

        contentLayout = view.findViewById(k_2.l9);

        actionLayout = view.findViewById(k_2.H9);

        actionText = view.findViewById(k_2.G9);
        actionText.setTypeface(UiUtils.getDefaultTypeface());

        secondaryLayout = view.findViewById(k_2.I9);

        secondaryText = view.findViewById(k_2.J9);
        secondaryText.setTypeface(UiUtils.getMediumTypeface());

        progressLayout = view.findViewById(k_2.k7);

        progressSpinner = view.findViewById(k_2.l7);
        progressSpinner.getIndeterminateDrawable().setColorFilter(Color.WHITE, PorterDuff.Mode.SRC_ATOP);

        blockerFrame = view.findViewById(k_2.G0);
        // Hidden at construction whatever visibility the layout itself gives it.
        blockerFrame.setVisibility(View.GONE);

        dividerView = view.findViewById(k_2.P7);
        // getBackground() must be non-null here, so this view needs a background in the layout;
        // the same holds for statusLayout, badgeLayout and footerCard below.
        dividerView.getBackground().setColorFilter(g0_2.e(dividerView.getContext(), g_2.w1), PorterDuff.Mode.SRC_ATOP);

        headerText = view.findViewById(k_2.Q7);
        headerText.setTypeface(UiUtils.getDefaultTypeface());
        headerText.setTextColor(g0_2.e(headerText.getContext(), g_2.x1));

        statusText = view.findViewById(k_2.O7);
        statusText.setTextColor(g0_2.e(statusText.getContext(), g_2.A1));
        statusText.setTypeface(UiUtils.getDefaultTypeface());

        statusIcon = view.findViewById(k_2.N7);
        statusIcon.setColorFilter(g0_2.e(statusIcon.getContext(), g_2.z1), PorterDuff.Mode.SRC_ATOP);

        statusLayout = view.findViewById(k_2.M7);
        statusLayout.getBackground().setColorFilter(g0_2.e(statusLayout.getContext(), g_2.y1), PorterDuff.Mode.SRC_ATOP);

        closeIcon = view.findViewById(k_2.L7);

        chipLayout = view.findViewById(k_2.t8);

        badgeLayout = view.findViewById(k_2.K7);
        // MULTIPLY blends the color with the background's own pixels instead of replacing them as
        // the SRC_ATOP filters do, so the drawable's darker areas still show through.
        badgeLayout.getBackground().setColorFilter(g0_2.g(g0_2.e(badgeLayout.getContext(), g_2.a), 64), PorterDuff.Mode.MULTIPLY);

        pillText = view.findViewById(k_2.R7);

        contentGroup = view.findViewById(k_2.S7);

        pillText.setBackground(g0_2.d(0, g0_2.e(pillText.getContext(), g_2.B1), UiUtils.dpToPx(4.0f), 0, 0));
        pillText.setTypeface(UiUtils.getMediumTypeface());

        leftLayout = view.findViewById(k_2.D);

        rightLayout = view.findViewById(k_2.C);

        cardLayout = view.findViewById(k_2.u7);

        timeText = view.findViewById(k_2.z7);
        timeText.setTextColor(g0_2.e(timeText.getContext(), g_2.t1));
        timeText.setTypeface(UiUtils.getMediumTypeface());

        dateText = view.findViewById(k_2.y7);
        // When ConversationsUtil.q() is true the date text is hidden and never gets its color or
        // typeface, so a caller that shows it again sees the layout's defaults.
        if (ConversationsUtil.q()) {
            dateText.setVisibility(View.GONE);
        } else {
            dateText.setTextColor(g0_2.e(dateText.getContext(), g_2.s1));
            dateText.setTypeface(UiUtils.getDefaultTypeface());
        }

        footerCard = view.findViewById(k_2.w7);
        footerCard.getBackground().setColorFilter(g0_2.e(footerCard.getContext(), g_2.p1), PorterDuff.Mode.SRC_ATOP);

        nameText = view.findViewById(k_2.v7);
        nameText.setTextColor(g0_2.e(nameText.getContext(), g_2.r1));
        // Passing Typeface.BOLD lets Android synthesize bold when the default typeface has no bold
        // style of its own.
        nameText.setTypeface(UiUtils.getDefaultTypeface(), Typeface.BOLD);

        detailText = view.findViewById(k_2.x7);
        detailText.setTextColor(g0_2.e(detailText.getContext(), g_2.q1));
        detailText.setTypeface(UiUtils.getDefaultTypeface());

        separatorView = view.findViewById(k_2.Q0);

        infoLayout = view.findViewById(k_2.D3);

        // Left unstyled here; its content comes only from setHighlightedText.
        highlightedText = view.findViewById(k_2.E3);
    }

    public ImageView getLoadingIcon() {
        return loadingIcon;
    }

    public RelativeLayout getLoadingLayout() {
        return loadingLayout;
    }

    public View getSeparatorView() {
        return separatorView;
    }

    public LinearLayout getEmptyLayout() {
        return emptyLayout;
    }

    public TextView getEmptyTitle() {
        return emptyTitle;
    }

    public LinearLayout getProgressLayout() {
        return progressLayout;
    }

    // Inserts the value into the formatted message and shows it in bold.
    public void setHighlightedText(String str) {
        // str must be non-null and the n_2.w2 format must include it verbatim, because the next
        // steps search for it in the formatted text.
        String formatted = String.format(highlightedText.getContext().getString(n_2.w2), str);
        SpannableStringBuilder spannableStringBuilder = new SpannableStringBuilder();
        spannableStringBuilder.append(formatted);
        // indexOf returns the first match, so if the template already holds str earlier, that
        // earlier copy is bolded; if str is absent, start is -1 and setSpan throws. Example: str
        // "7" formatted into "Position 7" gives start 9 and a bold span from 9 to 10.
        int start = formatted.indexOf(str);
        // EXCLUSIVE_EXCLUSIVE keeps text later inserted at either edge of the span from turning
        // bold.
        spannableStringBuilder.setSpan(new StyleSpan(Typeface.BOLD), start, str.length() + start, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        highlightedText.setText(spannableStringBuilder);
    }

    public ImageView getErrorIcon() {
        return errorIcon;
    }

    public RelativeLayout getErrorLayout() {
        return errorLayout;
    }

    public LinearLayout getRightLayout() {
        return rightLayout;
    }

    public LinearLayout getLeftLayout() {
        return leftLayout;
    }

    public LinearLayout getSecondaryLayout() {
        return secondaryLayout;
    }

    public TextView getSecondaryText() {
        // Uses the medium typeface, unlike most text views here, which get the default one.
        return secondaryText;
    }

    public LinearLayout getActionLayout() {
        return actionLayout;
    }

    public TextView getActionText() {
        return actionText;
    }

    public LinearLayout getHeaderLayout() {
        return headerLayout;
    }

    public RelativeLayout getBottomBar() {
        return bottomBar;
    }

    public RecyclerView getMessageList() {
        // Comes with its item animator removed; setting one on it brings item animations back.
        return messageList;
    }

    public ConstraintLayout getInfoLayout() {
        return infoLayout;
    }

    public RelativeLayout getContentLayout() {
        return contentLayout;
    }

    public ProgressBar getLoadingProgress() {
        // Already tinted in the constructor; replacing its indeterminate drawable drops that tint.
        return loadingProgress;
    }

    public EditText getMessageInput() {
        return messageInput;
    }

    public Button getAttachButton() {
        return attachButton;
    }

    public Button getPhotoButton() {
        return photoButton;
    }

    public TextView getTitleText() {
        return titleText;
    }

    public ConstraintLayout getCardLayout() {
        return cardLayout;
    }

    public TextView getNameText() {
        return nameText;
    }

    public TextView getDateText() {
        // May already be GONE and unstyled if ConversationsUtil.q() was true at construction.
        return dateText;
    }

    public RelativeLayout getBadgeLayout() {
        return badgeLayout;
    }

    public FrameLayout getBlockerFrame() {
        // Starts GONE, so callers must make it visible before it shows.
        return blockerFrame;
    }

    public ImageView getCloseIcon() {
        return closeIcon;
    }

    public LinearLayout getChipLayout() {
        return chipLayout;
    }

    public TextView getHeaderText() {
        return headerText;
    }

    public TextView getPillText() {
        // Its background was replaced in the constructor, so setting a new one discards that built
        // drawable.
        return pillText;
    }

    public Group getContentGroup() {
        // Setting this ConstraintLayout Group's visibility also sets the visibility of every view
        // it references.
        return contentGroup;
    }
}
