/*
 * Sets one message's progress through MessagesRepository without suspending; a null progress is
 * forwarded unchanged.
 */
package app.messages.usecase

import repository.MessagesRepository
import resource.Resource

internal class MessageProgressUpdater(private val messagesRepository: MessagesRepository) {
    fun updateMessageProgress(chatId: String, messageId: String, progress: Int?): Resource<Unit> {
        return messagesRepository.updateMessageProgress(chatId, messageId, progress)
    }
}
