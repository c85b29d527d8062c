/*
 * Shows a chat message that points to a knowledge-base article as a card with a label, title,
 * person name, avatar and time. The constructor looks up each view once and sets its width,
 * background, colors and typefaces. bind fills those views from the message meta and sets the
 * container's tap handler to openResource. loadIcon shows a placeholder that depends on the theme,
 * then asks ImageLoader for the remote image and keeps the placeholder if that load fails.
 */
package app.chat.attachments;

import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.content.res.AppCompatResources;
import androidx.constraintlayout.widget.ConstraintLayout;

import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;
import com.zoho.livechat.android.constants.UrlUtil;
import com.zoho.livechat.android.g_2;
import com.zoho.livechat.android.j_2;
import com.zoho.livechat.android.k_2;
import com.zoho.livechat.android.models.SalesIQChat;
import com.zoho.livechat.android.modules.knowledgebase.ui.listeners.OpenResourceListener;
import com.zoho.livechat.android.modules.messages.domain.entities.Message;
import com.zoho.livechat.android.modules.messages.ui.BaseMessageViewHolder;
import com.zoho.livechat.android.n_2;
import com.zoho.livechat.android.utils.LiveChatUtil;
import com.zoho.livechat.android.utils.MobilistenUtil;
import com.zoho.livechat.android.utils.g0_2;
import com.zoho.salesiqembed.ZohoSalesIQ;

import images.ImageLoader;
import listeners.ChatActionHandler;
import listeners.ChatActionListener;
import ui.UiUtils;

/**
 * Holder for one article-reference message row; every view field is assigned in the constructor
 * and only read after that.
 */
public class ArticleViewHolder extends BaseMessageViewHolder implements View.OnClickListener {

    private ImageView icon;
    private TextView nameText;
    private TextView timeText;
    private TextView titleText;
    private LinearLayout container;
    private LinearLayout bubble;
    private TextView label;

    public ArticleViewHolder(View itemView, boolean isVisitor, ChatActionHandler chatActionHandler, ChatActionListener chatActionListener) {
        super(itemView, isVisitor);
        super.setChatActionHandler(chatActionHandler);

        container = itemView.findViewById(k_2.r);

        // The container's params are cast to the ConstraintLayout type, so the parent must be a
        // ConstraintLayout. Width is fixed to the base class's bubble width, and height wraps
        // content so a long title makes the card taller, not wider.
        ConstraintLayout.LayoutParams params1 = (ConstraintLayout.LayoutParams) container.getLayoutParams();
        params1.width = getBubbleWidth();
        params1.height = LinearLayout.LayoutParams.WRAP_CONTENT;
        container.setLayoutParams(params1);

        bubble = itemView.findViewById(k_2.q);
        // The background drawable is built in code, and the 12 dp figure is converted to pixels so
        // it scales with screen density.
        bubble.setBackground(g0_2.d(GradientDrawable.RECTANGLE, g0_2.e(bubble.getContext(), g_2.j), UiUtils.dpToPx(12), 0, Color.WHITE));

        label = itemView.findViewById(k_2.p);
        label.setTextColor(g0_2.e(label.getContext(), g_2.a));
        label.setTypeface(UiUtils.getMediumTypeface());

        titleText = itemView.findViewById(k_2.o);
        titleText.setTextColor(g0_2.e(titleText.getContext(), android.R.attr.textColorPrimary));
        titleText.setTypeface(UiUtils.getMediumTypeface());

        icon = itemView.findViewById(k_2.e);
        nameText = itemView.findViewById(k_2.d);
        nameText.setTextColor(g0_2.e(nameText.getContext(), android.R.attr.textColorSecondary));
        nameText.setTypeface(UiUtils.getBodyTypeface());

        timeText = itemView.findViewById(k_2.Z7);
        timeText.setTextColor(g0_2.e(timeText.getContext(), g_2.l1));
        timeText.setTypeface(UiUtils.getBodyTypeface());
    }

    @Override
    public void onClick(View v) {

    }

    /**
     * Opens the article only when the meta has a resource id; otherwise a tap does nothing. The
     * Articles type, the id and a listener go to the SDK call. Success needs no further work here;
     * on failure a string resource is passed to MobilistenUtil.j.
     */
    private void openResource(Message message, View view) {
        if (message.getMeta() != null && message.getMeta().getResourceId() != null) {
            ZohoSalesIQ.d_2.n(ZohoSalesIQ.ResourceType.Articles, message.getMeta().getResourceId(), new OpenResourceListener() {
                @Override
                public void onSuccess() {

                }

                @Override
                public void onFailure(int errorCode, String errorMessage) {
                    MobilistenUtil.j(itemView.getContext().getString(n_2.s2));
                }
            });
        }
    }

    private void loadIcon(String url) {
        Drawable placeholder;
        // The filter is reapplied on every call because the holder is rebound for different
        // messages.
        icon.getBackground().setColorFilter(g0_2.e(icon.getContext(), g_2.j), PorterDuff.Mode.SRC_ATOP);
        // The placeholder is chosen by theme. When g0_2.j returns "DARK" in any letter case, one
        // drawable is used; any other value, including null, gives the other, and the
        // constant-first equalsIgnoreCase cannot throw on null.
        if ("DARK".equalsIgnoreCase(g0_2.j(icon.getContext()))) {
            placeholder = AppCompatResources.getDrawable(icon.getContext(), j_2.K1);
            icon.setImageDrawable(placeholder);
        } else {
            placeholder = AppCompatResources.getDrawable(icon.getContext(), j_2.L1);
            icon.setImageDrawable(placeholder);
        }
        // With a null string nothing is requested, so the placeholder set above stays.
        if (url != null) {
            RequestListener<Drawable> requestListener = new RequestListener<Drawable>() {
                // Keep the placeholder when the image cannot be loaded
                @Override
                public boolean onLoadFailed(@Nullable GlideException e, @Nullable Object model, @NonNull Target<Drawable> target, boolean isFirstResource) {
                    icon.setImageDrawable(placeholder);
                    // Returning true tells Glide the failure has been handled, so Glide applies no
                    // error drawable of its own.
                    return true;
                }

                @Override
                public boolean onResourceReady(@NonNull Drawable resource, @NonNull Object model, Target<Drawable> target, @NonNull DataSource dataSource, boolean isFirstResource) {
                    // Returning false lets Glide put the loaded drawable into the view as usual.
                    return false;
                }
            };
            // The string goes through UrlUtil.b before loading, and ImageLoader also receives the
            // unmodified string, the placeholder and the listener.
            ImageLoader.loadImage(icon, UrlUtil.b(url, false), null, true, true, requestListener, placeholder, url, 0f);
        }
    }

    @Override
    public void bind(SalesIQChat chat, final Message message) {
        // Nothing below runs unless the meta exists and has a resource type.
        super.bind(chat, message);
        if (message.getMeta() != null) {
            if (message.getMeta().getResourceType() != null) {
                Message.User user = null;
                // The last modifier takes priority over the creator. For example, an article that
                // was later edited by someone else shows the editor's name and avatar.
                if (message.getMeta().getLastModifier() != null) {
                    user = message.getMeta().getLastModifier();
                    nameText.setText(user.getName());
                    loadIcon(LiveChatUtil.getString(user.getId()));
                } else if (message.getMeta().getCreator() != null) {
                    user = message.getMeta().getCreator();
                    nameText.setText(user.getName());
                    loadIcon(LiveChatUtil.getString(user.getId()));
                }
                String resourceType = message.getMeta().getResourceType();
                // Only the "article" type, in any letter case, sets the label text from a string
                // resource.
                if (resourceType != null && resourceType.equalsIgnoreCase("article")) {
                    label.setText(label.getContext().getResources().getString(n_2.p));
                }
                titleText.setText(message.getMeta().getResourceTitle());
                timeText.setText(message.getFormattedClientTime());
            }
        }
        // The listener is set on every bind, even without meta. It replaces the previous row's
        // listener, so a tap always acts on the message currently bound; openResource then decides
        // whether anything happens.
        container.setOnClickListener(v -> openResource(message, v));
    }
}
