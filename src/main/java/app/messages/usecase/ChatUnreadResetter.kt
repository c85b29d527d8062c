/*
 * Resets a chat's unread state through MessagesRepository and returns its Resource unchanged to
 * the caller.
 */
package app.messages.usecase

import repository.MessagesRepository
import resource.Resource

internal class ChatUnreadResetter(private val messagesRepository: MessagesRepository) {
    suspend fun resetUnreadState(chatId: String): Resource<Unit> {
        return messagesRepository.resetUnreadState(chatId)
    }
}
