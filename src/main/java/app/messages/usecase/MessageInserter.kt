/*
 * Inserts a Message through MessagesRepository, forwarding the addPreviousMessageTime option,
 * which defaults to false, and returning the repository's Resource unchanged.
 */
package app.messages.usecase

import repository.MessagesRepository
import com.zoho.livechat.android.modules.messages.domain.entities.Message
import resource.Resource

internal class MessageInserter(private val messagesRepository: MessagesRepository) {
    suspend fun insertMessage(message: Message, addPreviousMessageTime: Boolean = false): Resource<Unit> {
        return messagesRepository.insertMessage(message, addPreviousMessageTime)
    }
}
