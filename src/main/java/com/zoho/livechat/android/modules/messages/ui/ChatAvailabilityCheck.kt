/*
 * Looks up the fragment's chat on the IO dispatcher, by conversation ID first and chat ID second;
 * when both return null, it hides the keyboard and shows a dialog that finishes the activity.
 */
package com.zoho.livechat.android.modules.messages.ui

import android.content.DialogInterface
import com.zoho.livechat.android.StringIds
import com.zoho.livechat.android.utils.LiveChatUtil
import utils.ObjectUtil
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun ChatFragment.checkChatAvailability() {
    // The chat-ID lookup runs only when the conversation-ID lookup returns null.
    val chat = withContext(Dispatchers.IO) {
        LiveChatUtil.getChatFromConvID(ChatFragment.getConvId(this@checkChatAvailability))
            ?: LiveChatUtil.getChat(ChatFragment.getChatId(this@checkChatAvailability))
    }
    // The conversation no longer exists: tell the user and close the screen
    if (ObjectUtil.isNull(chat)) {
        val message = getString(StringIds.conversation_unavailable)
        val buttonText = getString(StringIds.mobilisten_common_okay)
        if (ObjectUtil.isNotNull(view)) {
            LiveChatUtil.hideKeyboard(view)
        }
        // Finishing the activity on both button click and dismiss closes the screen whichever way
        // the dialog ends.
        ChatFragment.showDialogFor(
            this,
            message,
            buttonText,
            DialogInterface.OnClickListener { _, _ -> activity?.finish() },
            DialogInterface.OnDismissListener { activity?.finish() },
        )
    }
}
