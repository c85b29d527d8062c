/*
 * Marks read state through MessagesRepository, either for one message by conversation id and UId
 * or for a whole chat up to a given time.
 */
package app.messages.usecase

import repository.MessagesRepository
import resource.Resource

internal class MessageReadMarker(private val messagesRepository: MessagesRepository) {
    suspend fun markMessageSeen(conversationId: String, messageUId: String): Resource<Unit> {
        return messagesRepository.markMessageSeen(conversationId, messageUId)
    }
    /**
     * The time bound and the read flag both pass through unchanged.
     */
    suspend fun markChatReadUntil(chatId: String, time: Long, read: Boolean): Resource<Unit> {
        return messagesRepository.markChatReadUntil(chatId, time, read)
    }
}
