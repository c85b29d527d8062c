/*
 * Returns NotificationsHelper's unread count as is, with nothing added or cached here.
 */
package com.zoho.livechat.android.modules.messages.ui

import com.zoho.livechat.android.modules.notifications.ui.helpers.NotificationsHelper

internal fun loadBadgeCount(): Int =
    NotificationsHelper.unreadCount()
