/*
 * Passes a chat id migration from previousChatId to chatId on to MessagesRepository and returns
 * its Resource as is.
 */
package app.messages.usecase

import repository.MessagesRepository
import resource.Resource

internal class ChatIdMigrator(private val messagesRepository: MessagesRepository) {
    /**
     * Callers may omit wmsChatId, in which case null is forwarded.
     */
    suspend fun migrateChatId(previousChatId: String, chatId: String, wmsChatId: String? = null): Resource<Unit> {
        return messagesRepository.migrateChatId(previousChatId, chatId, wmsChatId)
    }
}
