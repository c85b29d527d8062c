package com.zoho.livechat.android.modules.conversations.data.local

/** A chat waiting in the queue and when its wait started (millis). */
data class WaitingChatDetails(val chatId: String, val waitingStartTime: Long)
