/*
 * Reads the unread count on the IO dispatcher and passes it to the badge listener.
 */
package com.zoho.livechat.android.modules.messages.ui

import com.zoho.livechat.android.utils.LiveChatUtil
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun ChatFragment.updateBadgeCount() {
    val count = withContext(Dispatchers.IO) { loadBadgeCount() }
    LiveChatUtil.updateBadgeListener(count)
}
