/*
 * Gives message lookups keyed by an acknowledgement key and chat id, each call passing its
 * arguments unchanged to MessagesRepository and returning the repository's Resource as is, with no
 * caching or state of its own.
 */
package app.messages.usecase

import repository.MessagesRepository
import com.zoho.livechat.android.modules.messages.domain.entities.Message
import resource.Resource
import kotlinx.coroutines.flow.Flow

internal class AcknowledgedMessagesProvider(private val messagesRepository: MessagesRepository) {
    suspend fun fetchMessagesByAcknowledgement(acknowledgementKey: String, chatId: String): Resource<List<Message>> {
        return messagesRepository.fetchMessagesByAcknowledgement(acknowledgementKey, chatId)
    }
    /**
     * Unlike its neighbours this is not suspend, so it can be called outside a coroutine; a null
     * key is passed straight through.
     */
    fun observeMessagesByAcknowledgement(acknowledgementKey: String?, chatId: String): Resource<Flow<List<Message>>> {
        return messagesRepository.observeMessagesByAcknowledgement(acknowledgementKey, chatId)
    }
    suspend fun observeMessagesByType(acknowledgementKey: String, chatId: String, type: Message.Type): Resource<Flow<List<Message>>> {
        return messagesRepository.observeMessagesByType(acknowledgementKey, chatId, type)
    }
}
