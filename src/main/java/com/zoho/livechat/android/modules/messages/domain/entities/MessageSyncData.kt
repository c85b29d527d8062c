/*
 * One sync result: a chat's fetched messages and their time range.
 */
package com.zoho.livechat.android.modules.messages.domain.entities

data class MessageSyncData(val chatId: String, val messages: List<Message>, val fromTime: Long?, val toTime: Long?, val isInitialCall: Boolean)
