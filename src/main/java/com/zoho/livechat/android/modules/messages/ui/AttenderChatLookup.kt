/*
 * Looks up the chat by the fragment's chat ID, else returns the fragment's own SalesIQChat.
 */
package com.zoho.livechat.android.modules.messages.ui

import com.zoho.livechat.android.models.SalesIQChat
import com.zoho.livechat.android.utils.LiveChatUtil

internal suspend fun ChatFragment.findChatOrDefault(): SalesIQChat =
    LiveChatUtil.getChat(ChatFragment.getChatId(this))
        ?: ChatFragment.getSalesIQChat(this)
