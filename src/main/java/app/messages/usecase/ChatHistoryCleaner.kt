/*
 * Clears one chat's history by handing the chat id to MessagesRepository and returning its
 * Resource unchanged.
 */
package app.messages.usecase

import repository.MessagesRepository
import resource.Resource

internal class ChatHistoryCleaner(private val messagesRepository: MessagesRepository) {
    suspend fun clearChatHistory(chatId: String): Resource<Unit> {
        return messagesRepository.clearChatHistory(chatId)
    }
}
