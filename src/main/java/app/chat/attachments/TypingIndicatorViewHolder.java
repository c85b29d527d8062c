/*
 * Animates three dots as a typing indicator. The constructor gives all three dots one shared oval
 * drawable in the theme's tertiary text color. In one display mode it also sets a title from a
 * string resource, with the first letter upper-cased. Each bind cancels a running animation and
 * builds a fresh set in which the dots pulse one after another, and the set restarts each time it
 * ends until it is cancelled.
 */
package app.chat.attachments;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.graphics.drawable.GradientDrawable;
import android.view.View;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.widget.TextView;

import com.zoho.livechat.android.ViewIds;
import com.zoho.livechat.android.models.SalesIQChat;
import com.zoho.livechat.android.modules.messages.domain.entities.Message;
import com.zoho.livechat.android.modules.messages.ui.BaseMessageViewHolder;
import com.zoho.livechat.android.StringIds;
import com.zoho.livechat.android.utils.ColorUtil;

public class TypingIndicatorViewHolder extends BaseMessageViewHolder {

    private View dot1, dot2, dot3;
    private AnimatorSet animatorSet;
    private TextView titleView;

    public TypingIndicatorViewHolder(View v, boolean isVisitor) {
        super(v, isVisitor);
        this.dot1 = v.findViewById(ViewIds.typing_dot1);
        this.dot2 = v.findViewById(ViewIds.typing_dot2);
        this.dot3 = v.findViewById(ViewIds.typing_dot3);
        // One drawable instance serves all three dots.
        GradientDrawable drawable = ColorUtil.createShapeDrawable(GradientDrawable.OVAL, ColorUtil.getAttrColor(dot1.getContext(), android.R.attr.textColorTertiary));
        dot1.setBackground(drawable);
        dot2.setBackground(drawable);
        dot3.setBackground(drawable);
        // The title view is looked up and filled only in this mode; in other modes titleView stays
        // null. For example, a string "abc" becomes "Abc".
        if(ColorUtil.getDisplayMode(dot1.getContext()) == 1) {
            titleView = v.findViewById(ViewIds.typing_title);
            String title = titleView.getContext().getResources().getString(StringIds.typing_indicator_text);
            title = title.substring(0, 1).toUpperCase() + title.substring(1);
            titleView.setText(title);
        }
    }

    @Override
    public void bind(SalesIQChat chat, Message message) {
        super.bind(chat, message);
        // Cancelling first resets the dot scales and stops the old set's listener from restarting
        // it, so two loops never drive the same dots.
        if (animatorSet != null && animatorSet.isRunning()) {
            cancelAnimation();
        }
        // Each dot grows to 1.6 times its size and back, on both axes.
        ObjectAnimator scaleDownX1 = ObjectAnimator.ofFloat(dot1, "scaleX", new float[]{1.0f, 1.6f, 1.0f});
        ObjectAnimator scaleDownY1 = ObjectAnimator.ofFloat(dot1, "scaleY", new float[]{1.0f, 1.6f, 1.0f});

        AnimatorSet scaleDown = new AnimatorSet();
        scaleDown.playTogether(scaleDownX1, scaleDownY1);

        ObjectAnimator scaleDownX2 = ObjectAnimator.ofFloat(dot2, "scaleX", new float[]{1.0f, 1.6f, 1.0f});
        ObjectAnimator scaleDownY2 = ObjectAnimator.ofFloat(dot2, "scaleY", new float[]{1.0f, 1.6f, 1.0f});
        AnimatorSet scaleDown2 = new AnimatorSet();
        scaleDown2.playTogether(scaleDownX2, scaleDownY2);
        // With the 500 ms duration set below, dot 1 runs from 0 to 500 ms, dot 2 from 250 to 750
        // ms and dot 3 from 500 to 1000 ms, so one pass of the set lasts about 1000 ms.
        scaleDown2.setStartDelay(250);

        ObjectAnimator scaleDownX3 = ObjectAnimator.ofFloat(dot3, "scaleX", new float[]{1.0f, 1.6f, 1.0f});
        ObjectAnimator scaleDownY3 = ObjectAnimator.ofFloat(dot3, "scaleY", new float[]{1.0f, 1.6f, 1.0f});
        AnimatorSet scaleDown3 = new AnimatorSet();
        scaleDown3.playTogether(scaleDownX3, scaleDownY3);
        scaleDown3.setStartDelay(500);

        animatorSet = new AnimatorSet();
        animatorSet.playTogether(scaleDown, scaleDown2, scaleDown3);

        animatorSet.setInterpolator(new AccelerateDecelerateInterpolator());
        animatorSet.setDuration(500);
        animatorSet.addListener(new Animator.AnimatorListener() {
            // Belongs to this bind's set only; each bind makes a new listener, so an earlier
            // cancel never blocks a later loop.
            private boolean cancelled;

            @Override
            public void onAnimationStart(Animator animation) {

            }

            @Override
            public void onAnimationEnd(Animator animation) {
                // a cancelled set also reports its end; only loop after a normal run
                if (!cancelled) {
                    animatorSet.start();
                }
            }

            @Override
            public void onAnimationCancel(Animator animation) {
                cancelled = true;
            }

            @Override
            public void onAnimationRepeat(Animator animation) {

            }
        });
        animatorSet.start();
    }

    /**
     * Call this only after bind has created animatorSet. Besides stopping the set, it resets the
     * scales to 1.0, because a cancel leaves the dots wherever the animation had them.
     */
    public void cancelAnimation() {
        animatorSet.cancel();
        dot1.setScaleX(1.0f);
        dot1.setScaleY(1.0f);
        dot2.setScaleX(1.0f);
        dot2.setScaleY(1.0f);
        dot3.setScaleX(1.0f);
        dot3.setScaleY(1.0f);
    }
}
