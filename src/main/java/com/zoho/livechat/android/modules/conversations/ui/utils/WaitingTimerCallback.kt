/*
 * Reacts when a chat's waiting countdown ends: it re-reads the chat, sends a visitor action
 * request if its status is still 1 or 5, then drops the chat's timer entry.
 */
package com.zoho.livechat.android.modules.conversations.ui.utils

import com.zoho.livechat.android.models.SalesIQChat
import com.zoho.livechat.android.utils.LiveChatUtil
import app.api.VisitorActionRequest
import listeners.ChatEventListener

internal class WaitingTimerCallback(private val chat: SalesIQChat) : ChatEventListener {
    override fun onTick(millisUntilFinished: Long) {}

    override fun onFinish() {
        val currentChat = LiveChatUtil.getChat(chat.chid)
        if (currentChat != null && (currentChat.status == 1 || currentChat.status == 5)) {
            VisitorActionRequest(chat.visitorid, true).execute()
        }
        // Removing the entry lets addToWaitingTimerQueueIfNeeded start a new timer for this chat
        // id later.
        ConversationsWaitingTimerUtil.waitingTimerMap.remove(chat.chid)
    }
}
