package com.zoho.livechat.android.modules.notifications.ui.helpers

import android.net.Uri
import com.zoho.livechat.android.provider.MobilistenInitProvider
import com.zoho.livechat.android.provider.ZohoLDContract

object NotificationsHelper {
    private fun sum(uri: Uri, expression: String): Int =
        MobilistenInitProvider.applicationContext()?.contentResolver?.query(uri, arrayOf(expression), null, null, null)?.use {
            if (it.moveToFirst()) it.getInt(0) else 0
        } ?: 0

    /** The badge: how many chat notifications are pending in the store. */
    @JvmStatic
    fun getBadgeCount(): Int = sum(ZohoLDContract.Notifications.CONTENT_URI, "COUNT(*)")

    /** Unread messages over all the chats in the store. */
    @JvmStatic
    fun unreadCount(): Int = sum(ZohoLDContract.Chats.CONTENT_URI, "TOTAL(${ZohoLDContract.Chats.UNREAD_COUNT})")
}
