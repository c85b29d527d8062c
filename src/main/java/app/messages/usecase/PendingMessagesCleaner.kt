/*
 * Clears pending messages through MessagesRepository; it takes no chat id and returns the Resource
 * unchanged.
 */
package app.messages.usecase

import repository.MessagesRepository
import resource.Resource

internal class PendingMessagesCleaner(private val messagesRepository: MessagesRepository) {
    suspend fun clearPendingMessages(): Resource<Unit> {
        return messagesRepository.clearPendingMessages()
    }
}
