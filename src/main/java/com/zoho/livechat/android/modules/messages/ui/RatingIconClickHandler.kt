/*
 * On a rating-icon click, opens the feedback dialog with the message's rating, unless the view
 * model reports feedback already submitted.
 */
package com.zoho.livechat.android.modules.messages.ui

import com.zoho.livechat.android.modules.messages.domain.entities.Message
import com.zoho.livechat.android.utils.LiveChatUtil

suspend fun ChatFragment.handleRatingIconClick(message: Message) {
    // Messages without an attachment rating return here, which the later !! assertions rely on.
    message.attachment?.rating ?: return
    if (!getChatViewModel().hasSubmittedFeedback()) {
        LiveChatUtil.showFeedbackDialog(
            view?.context, getSalesIQChat(this), message.attachment!!.rating!!.toInt()
        )
    }
}
