/*
 * Answers two lookups through MessagesRepository: which chat id belongs to an acknowledgement key,
 * and whether a chat holds a message of a given type. Both forward their arguments unchanged and
 * return the Resource.
 */
package app.messages.usecase

import repository.MessagesRepository
import com.zoho.livechat.android.modules.messages.domain.entities.Message
import resource.Resource

internal class MessageKeyResolver(private val messagesRepository: MessagesRepository) {
    suspend fun resolveChatIdForAcknowledgement(acknowledgementKey: String): Resource<String> {
        return messagesRepository.resolveChatIdForAcknowledgement(acknowledgementKey)
    }
    suspend fun hasMessageOfType(chatId: String, messageType: Message.Type): Resource<Boolean> {
        return messagesRepository.hasMessageOfType(chatId, messageType)
    }
}
