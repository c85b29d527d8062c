/*
 * Fetches MessageSyncData for a conversation through MessagesRepository, forwarding all eight
 * arguments in order and returning its Resource unchanged.
 */
package app.messages.usecase

import repository.MessagesRepository
import com.zoho.livechat.android.modules.messages.domain.entities.MessageSyncData
import resource.Resource

internal class MessageSyncFetcher(private val messagesRepository: MessagesRepository) {
    /**
     * The time bounds default to null and both flags to false, so a caller may pass only the four
     * strings.
     */
    suspend fun fetchMessageSyncData(acknowledgementKey: String, conversationId: String, chatId: String, rChatId: String, fromTime: Long? = null, toTime: Long? = null, isProactiveChat: Boolean = false, isInitialCall: Boolean = false): Resource<MessageSyncData> {
        return messagesRepository.fetchMessageSyncData(acknowledgementKey, conversationId, chatId, rChatId, fromTime, toTime, isProactiveChat, isInitialCall)
    }
}
