/*
 * Finds a single Message within a conversation and chat, either by a Message.Position or by a
 * message UID that also takes rChatId. Both methods forward every argument, in order, to
 * MessagesRepository and return its Resource unchanged.
 */
package app.messages.usecase

import repository.MessagesRepository
import com.zoho.livechat.android.modules.messages.domain.entities.Message
import resource.Resource

internal class MessageLocator(private val messagesRepository: MessagesRepository) {
    suspend fun findMessageByPosition(conversationId: String, chatId: String, position: Message.Position): Resource<Message> {
        return messagesRepository.findMessageByPosition(conversationId, chatId, position)
    }
    suspend fun findMessageByUid(conversationId: String, chatId: String, rChatId: String, messageUID: String): Resource<Message> {
        return messagesRepository.findMessageByUid(conversationId, chatId, rChatId, messageUID)
    }
}
