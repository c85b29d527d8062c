/*
 * Forwards a flag update for one message to MessagesRepository; status defaults to null when
 * omitted and is passed on unchanged.
 */
package app.messages.usecase

import repository.MessagesRepository
import resource.Resource

internal class MessageFlagUpdater(private val messagesRepository: MessagesRepository) {
    suspend fun updateMessageFlag(chatId: String, messageId: String, status: Boolean? = null): Resource<Unit> {
        return messagesRepository.updateMessageFlag(chatId, messageId, status)
    }
}
