/*
 * One message's upload progress, keyed by chat and message id.
 */
package com.zoho.livechat.android.modules.messages.domain.entities

data class MessageProgress(val chatId: String, val messageId: String, val progress: Int)
