/*
 * A process-wide helper that sends conversation operations (join, clear, draft loading,
 * latest-time tracking and last-message mapping) to use cases, all built lazily on two shared
 * repositories. It also keeps mutable state shared by all callers: the current and previous
 * waiting-chat details. Join and clear-except launch on the app coroutine scope and return at
 * once, while the other calls run on the caller's thread. Changes are announced by local
 * broadcasts with action "receivelivechat" and a "message" extra naming the event.
 */
package com.zoho.livechat.android.modules.conversations.ui

import android.content.Intent

import androidx.localbroadcastmanager.content.LocalBroadcastManager

import com.zoho.livechat.android.models.SalesIQChat
import com.zoho.livechat.android.modules.conversations.data.ConversationsRepository
import com.zoho.livechat.android.modules.conversations.data.local.WaitingChatDetails
import com.zoho.livechat.android.modules.messages.data.repository.MessagesRepository
import com.zoho.livechat.android.provider.MobilistenInitProvider

import conversationusecases.ClearCachedJoinedConversationIds
import conversationusecases.ClearConversations
import conversationusecases.GetLatestConversationTime
import conversationusecases.JoinConversation
import conversationusecases.LoadDraftMessageIntoConversationFromForms
import conversationusecases.UpdateLatestConversationTime

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking

import app.messages.usecase.MessageFetcher

import scopes.AppCoroutineScopes

import utils.ObjectUtil

object ConversationsUtil {
    var currentWaitingChatDetails: WaitingChatDetails? = null
    var previousWaitingChatDetails: WaitingChatDetails? = null
    /**
     * On first access MobilistenInitProvider.application() must be non-null, or the !! throws.
     * Every use case below builds on this repository or the messages repository, so the same rule
     * holds for them.
     */
    private val conversationsRepository: ConversationsRepository by lazy {
        ConversationsRepository.getInstance(MobilistenInitProvider.application()!!)
    }
    private val messagesRepository: MessagesRepository by lazy {
        MessagesRepository.getInstance(MobilistenInitProvider.application()!!)
    }
    private val loadDraftMessageIntoConversationFromForms: LoadDraftMessageIntoConversationFromForms by lazy {
        LoadDraftMessageIntoConversationFromForms(conversationsRepository)
    }
    private val joinConversation: JoinConversation by lazy {
        JoinConversation(conversationsRepository)
    }
    private val clearCachedJoinedConversationIds: ClearCachedJoinedConversationIds by lazy {
        ClearCachedJoinedConversationIds(conversationsRepository)
    }
    private val clearConversations: ClearConversations by lazy {
        ClearConversations(conversationsRepository)
    }
    private val getLastMessage: MessageFetcher by lazy {
        MessageFetcher(messagesRepository)
    }
    private val getLatestConversationTimeUseCase: GetLatestConversationTime by lazy {
        GetLatestConversationTime(conversationsRepository)
    }
    private val updateLatestConversationTimeUseCase: UpdateLatestConversationTime by lazy {
        UpdateLatestConversationTime(conversationsRepository)
    }
    @JvmStatic
    var isPendingRefresh: Boolean = false

    /**
     * Splits on "_", keeps the last segment and strips one trailing "b". For example, "x_123b"
     * gives "123", "123" stays "123" and "12bb" gives "12b". A null id gives null, and a non-null
     * id always yields a segment because split returns at least one element.
     */
    @JvmStatic
    fun extractChatId(id: String?): String? = id?.split("_")?.lastOrNull()?.removeSuffix("b")

    @JvmStatic
    fun updateLatestConversationTime(chatId: String, time: Long) {
        updateLatestConversationTimeUseCase(chatId, time)
    }

    @JvmStatic
    fun clearConversationsExcept(availableIds: List<String>) {
        // Runs asynchronously, so the caller returns before any conversation is cleared.
        coroutineScope.launch {
            clearConversations(availableIds).also {
                // The broadcast is sent only when the use case succeeds and its data is true.
                if (it.isSuccess && it.data) {
                    LocalBroadcastManager.getInstance(MobilistenInitProvider.application()!!).sendBroadcast(
                        Intent("receivelivechat").apply {
                            putExtra("message", "validate_conversation_for_deletion")
                        }
                    )
                }
            }
        }
    }

    @JvmStatic
    fun clearJoinedConversationIds() {
        clearCachedJoinedConversationIds()
    }

    @JvmStatic
    fun setWaitingChatDetails(waitingChatDetails: WaitingChatDetails) {
        // On the first call only current is set. Previous is assigned only when a current value
        // already exists, and takes that value.
        when (currentWaitingChatDetails) {
            null -> {}
            else -> previousWaitingChatDetails = currentWaitingChatDetails
        }
        // Assigned after the shift above, so previous always holds the value current had before
        // this call.
        currentWaitingChatDetails = waitingChatDetails
    }

    /** True while a chat waits in the queue (waiting details are set). */
    @JvmStatic
    fun q(): Boolean = currentWaitingChatDetails != null


    /**
     * runBlocking holds the calling thread until the fetch completes.
     */
    @JvmStatic
    fun getLastMessageMappedConversations(chats: List<SalesIQChat>): List<SalesIQChat> =
        runBlocking {
            val lastMessageResult = getLastMessage.fetchMessages()
            chats.map { chat ->
                lastMessageResult.data?.apply {
                    this.find { chat.chid == it.chatId }?.let { chat.lastMessage = it }
                }
                chat
            }
        }

    @JvmStatic
    fun join(chatId: String, conversationId: String) {
        coroutineScope.launch {
            joinConversation(chatId, conversationId)
        }
    }

    @JvmStatic
    fun getLatestConversationTime(chatId: String): Long {
        return ObjectUtil.toLongValue(getLatestConversationTimeUseCase(chatId).data)
    }

    @JvmStatic
    fun clearConversation(chatId: String) {
        // The draft is loaded synchronously before the refresh broadcast is sent.
        loadDraftMessageIntoConversationFromForms(chatId)
        sendRefreshBroadcast(chatId = chatId)
    }

    /**
     * Sends a broadcast to notify that the conversations or chat list has changed and needs to be refreshed.
     *
     * @param chatId the ID of the chat that has been updated
     * @param conversationId the ID of the conversation that has been updated
     * @param startWaitingTimer Boolean to indicate whether the waiting timer should be started
     */
    private fun sendRefreshBroadcast(
        chatId: String? = null, conversationId: String? = null, startWaitingTimer: Boolean = false
    ) {
        // If both ids are null, no broadcast is sent. Only ids that are present are added as
        // extras, and "StartWaitingTimer" appears only when it is true. The one caller passes only
        // chatId, so the other extras are left out.
        if (chatId != null || conversationId != null) {
            LocalBroadcastManager.getInstance(MobilistenInitProvider.application()!!).sendBroadcast(
                Intent("receivelivechat").apply {
                    putExtra("message", "refreshchat")
                    chatId?.let {
                        putExtra("chid", chatId)
                    }
                    conversationId?.let {
                        putExtra("conversation_id", conversationId)
                    }
                    if (startWaitingTimer) putExtra("StartWaitingTimer", true)
                })
        }
    }

    /**
     * This is a getter, so AppCoroutineScopes.scope is read on every access rather than cached.
     */
    private val coroutineScope: CoroutineScope
        get() = AppCoroutineScopes.scope
}
