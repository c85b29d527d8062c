/*
 * Asks MessagesRepository whether a chat holds a message with the given client message id,
 * returning the Boolean wrapped in Resource.
 */
package app.messages.usecase

import repository.MessagesRepository
import resource.Resource

internal class ClientMessageChecker(private val messagesRepository: MessagesRepository) {
    suspend fun hasClientMessage(chatId: String, clientMessageId: String): Resource<Boolean> {
        return messagesRepository.hasClientMessage(chatId, clientMessageId)
    }
}
