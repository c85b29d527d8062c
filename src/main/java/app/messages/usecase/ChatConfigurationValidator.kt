/*
 * Forwards a chat configuration check to MessagesRepository, passing the chat id and the validate
 * flag unchanged and returning its Resource.
 */
package app.messages.usecase

import repository.MessagesRepository
import resource.Resource

internal class ChatConfigurationValidator(private val messagesRepository: MessagesRepository) {
    suspend fun validateChatConfiguration(chatId: String, shouldValidateConfiguration: Boolean): Resource<Unit> {
        return messagesRepository.validateChatConfiguration(chatId, shouldValidateConfiguration)
    }
}
