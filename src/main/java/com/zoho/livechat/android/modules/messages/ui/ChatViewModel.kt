package com.zoho.livechat.android.modules.messages.ui

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import app.messages.usecase.AcknowledgedMessagesProvider
import app.messages.usecase.ChatUnreadResetter
import app.messages.usecase.MessageProgressObserver
import app.messages.usecase.MessageSender
import app.messages.usecase.MessageSyncFetcher
import com.zoho.livechat.android.models.SalesIQChat
import com.zoho.livechat.android.modules.messages.data.repository.MessagesRepository
import com.zoho.livechat.android.modules.messages.domain.entities.Message
import com.zoho.livechat.android.modules.messages.domain.entities.MessageProgress
import com.zoho.livechat.android.provider.MobilistenInitProvider
import com.zoho.livechat.android.utils.LiveChatUtil
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch
import ui.UiUtils
import java.io.File

/** The shown chat's messages, syncs and upload progress, and the sends made from its screen. */
class ChatViewModel : ViewModel() {

    /** A sync with the server stored these messages of the chat. */
    class SyncedMessageData(val chatId: String, val messages: List<Message>)

    private val repository by lazy { MessagesRepository.getInstance(MobilistenInitProvider.application()!!) }
    private val messagesProvider by lazy { AcknowledgedMessagesProvider(repository) }
    private val progressObserver by lazy { MessageProgressObserver(repository) }
    private val messageSender by lazy { MessageSender(repository) }
    private val syncFetcher by lazy { MessageSyncFetcher(repository) }
    private val unreadResetter by lazy { ChatUnreadResetter(repository) }

    private var chatId: String? = null

    private val _messages = MutableStateFlow<List<Message>?>(null)
    val messages: StateFlow<List<Message>?> = _messages

    private val _syncedMessages = MutableSharedFlow<SyncedMessageData>(extraBufferCapacity = 1)
    val syncedMessages: SharedFlow<SyncedMessageData> = _syncedMessages

    private val _messageProgress = MutableStateFlow<List<MessageProgress>>(emptyList())
    val messageProgress: StateFlow<List<MessageProgress>> = _messageProgress

    /** Follows the chat's stored messages and upload progress; a second call for the same chat does nothing. */
    fun observeChat(chatId: String) {
        if (this.chatId == chatId) return
        this.chatId = chatId
        messagesProvider.observeMessagesByAcknowledgement(null, chatId).data?.let { flow ->
            viewModelScope.launch { flow.collect { _messages.value = it } }
        }
        progressObserver.observeMessageProgress(chatId).data?.let { flow ->
            viewModelScope.launch { flow.collect { _messageProgress.value = it } }
        }
    }

    /** Fetches the conversation's messages from the server, storing new ones; reports on the sync flow. */
    fun syncMessages(chat: SalesIQChat): Job = viewModelScope.launch {
        val convId = chat.convID ?: return@launch
        val result = syncFetcher.fetchMessageSyncData(chat.chid, convId, chat.chid, chat.rchatid ?: "", isInitialCall = true)
        if (result.isSuccess) {
            _syncedMessages.emit(SyncedMessageData(chat.chid, result.data.messages))
        } else {
            LiveChatUtil.log(result.error)
        }
    }

    /** At 0, marks all the chat's messages read; the chat's own count is kept by the screen. */
    suspend fun updateUnreadCount(chatId: String, count: Int) {
        if (count == 0) unreadResetter.resetUnreadState(chatId)
    }

    /**
     * Sends a message (text, or a file with its attachment details) in the chat's conversation;
     * localTime becomes the client message id.
     */
    fun sendMessage(
        token: String?, chatId: String, visitorId: String, botId: String? = null, messageType: Message.Type = Message.Type.Text,
        replyTo: Message.RespondedMessage? = null, localTime: String = System.currentTimeMillis().toString(), text: String? = null,
        meta: Message.Attachment? = null, extras: Message.Extras? = null, file: File? = null, promptFooter: Boolean = false
    ): Job = viewModelScope.launch {
        val result = messageSender.sendMessage(chatId, chatId, token ?: chatId, localTime, text, messageType, meta, extras, replyTo, listOfNotNull(file))
        if (!result.isSuccess) LiveChatUtil.log(result.error)
    }

    /** Sends the app's logs to the server. */
    fun sendLogs(visitorId: String, convId: String?, chatId: String, logs: List<String>): Job = viewModelScope.launch {
        val result = repository.sendLogs(visitorId, convId, chatId, logs)
        if (!result.isSuccess) LiveChatUtil.log(result.error)
    }

    /** Whether feedback was already given for the chat (kept by LiveChatUtil.showFeedbackDialog). */
    fun hasSubmittedFeedback(): Boolean = UiUtils.getPreferences()?.contains("feedback_$chatId") == true
}
