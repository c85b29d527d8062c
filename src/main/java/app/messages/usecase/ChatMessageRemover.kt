/*
 * Removes stored messages of one chat by one of three selectors: a single message id, a message
 * type or a conversation id. Each method hands its arguments to the same-named MessagesRepository
 * method and returns that Resource unchanged, and none checks its inputs itself.
 */
package app.messages.usecase

import repository.MessagesRepository
import com.zoho.livechat.android.modules.messages.domain.entities.Message
import resource.Resource

internal class ChatMessageRemover(private val messagesRepository: MessagesRepository) {
    suspend fun removeMessage(chatId: String, messageId: String): Resource<Unit> {
        return messagesRepository.removeMessage(chatId, messageId)
    }
    suspend fun removeMessagesByType(chatId: String, messageType: Message.Type): Resource<Unit> {
        return messagesRepository.removeMessagesByType(chatId, messageType)
    }
    suspend fun removeMessagesByConversation(chatId: String, conversationId: String): Resource<Unit> {
        return messagesRepository.removeMessagesByConversation(chatId, conversationId)
    }
}
