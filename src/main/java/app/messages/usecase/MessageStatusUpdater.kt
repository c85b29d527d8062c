/*
 * Sets a Message.Status through MessagesRepository, either by conversation id and message type or
 * for a single message picked by chat id and message id. Both methods return the repository's
 * Resource unchanged.
 */
package app.messages.usecase

import repository.MessagesRepository
import com.zoho.livechat.android.modules.messages.domain.entities.Message
import resource.Resource

internal class MessageStatusUpdater(private val messagesRepository: MessagesRepository) {
    suspend fun updateMessageStatusByType(conversationId: String, messageType: Message.Type, status: Message.Status): Resource<Unit> {
        return messagesRepository.updateMessageStatusByType(conversationId, messageType, status)
    }
    suspend fun updateMessageStatus(chatId: String, messageId: String, status: Message.Status): Resource<Unit> {
        return messagesRepository.updateMessageStatus(chatId, messageId, status)
    }
}
