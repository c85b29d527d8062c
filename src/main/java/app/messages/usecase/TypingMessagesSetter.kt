/*
 * Passes a list of messages and a nullable typing flag to MessagesRepository and returns its
 * Resource; a null flag is forwarded as is.
 */
package app.messages.usecase

import repository.MessagesRepository
import com.zoho.livechat.android.modules.messages.domain.entities.Message
import resource.Resource

internal class TypingMessagesSetter(private val messagesRepository: MessagesRepository) {
    suspend fun setTypingMessages(messages: List<Message>, isTypingMessages: Boolean?): Resource<Unit> {
        return messagesRepository.setTypingMessages(messages, isTypingMessages)
    }
}
