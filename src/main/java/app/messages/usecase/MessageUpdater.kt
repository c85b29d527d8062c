/*
 * Hands a whole Message to MessagesRepository for update and returns the resulting Resource
 * unchanged to the caller.
 */
package app.messages.usecase

import repository.MessagesRepository
import com.zoho.livechat.android.modules.messages.domain.entities.Message
import resource.Resource

internal class MessageUpdater(private val messagesRepository: MessagesRepository) {
    suspend fun updateMessage(message: Message): Resource<Unit> {
        return messagesRepository.updateMessage(message)
    }
}
