/*
 * Defines a clickable text span that opens its URL through LiveChatUtil when tapped and draws as
 * underlined text in the link color taken from the fragment's activity.
 */
package com.zoho.livechat.android.modules.messages.ui

import android.text.TextPaint
import android.text.style.ClickableSpan
import android.view.View
import com.zoho.livechat.android.utils.ColorUtil
import com.zoho.livechat.android.utils.LiveChatUtil

class UrlSpan(private val url: String, private val chatFragment: ChatFragment) : ClickableSpan() {
    override fun onClick(textView: View) {
        LiveChatUtil.openUrl(url)
    }

    override fun updateDrawState(ds: TextPaint) {
        super.updateDrawState(ds)
        ds.color = ColorUtil.getLinkColor(chatFragment.activity)
        ds.isUnderlineText = true
    }
}
