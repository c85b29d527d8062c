/*
 * Returns the chat stored under the given ID, or null when none is found.
 */
package com.zoho.livechat.android.modules.messages.ui

import com.zoho.livechat.android.models.SalesIQChat
import com.zoho.livechat.android.utils.LiveChatUtil

internal suspend fun ChatFragment.loadChatById(id: String): SalesIQChat? =
    LiveChatUtil.getChat(id)
