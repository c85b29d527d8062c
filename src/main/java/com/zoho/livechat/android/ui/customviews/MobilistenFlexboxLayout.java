package com.zoho.livechat.android.ui.customviews;

import android.content.Context;
import android.util.AttributeSet;

/**
 * The wrapping row of a comment and its time: a FlowLayout.
 */
public class MobilistenFlexboxLayout extends FlowLayout {

    public MobilistenFlexboxLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
