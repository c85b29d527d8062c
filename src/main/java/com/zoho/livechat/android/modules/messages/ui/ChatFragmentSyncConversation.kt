/*
 * Asks CursorUtility to sync the conversation of the fragment's current chat.
 */
package com.zoho.livechat.android.modules.messages.ui

import com.zoho.livechat.android.provider.CursorUtility

internal fun ChatFragment.syncChatConversation() {
    CursorUtility.syncConversation(getSalesIQChat())
}
