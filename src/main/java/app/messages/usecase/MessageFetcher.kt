/*
 * Reads messages from MessagesRepository in three forms: a one-shot list, a single message matched
 * by acknowledgement key and chat id, and a Flow of lists to observe. Each method only forwards to
 * the repository, so success and failure come back inside the Resource.
 */
package app.messages.usecase

import repository.MessagesRepository
import com.zoho.livechat.android.modules.messages.domain.entities.Message
import resource.Resource
import kotlinx.coroutines.flow.Flow

internal class MessageFetcher(private val messagesRepository: MessagesRepository) {
    suspend fun fetchMessages(): Resource<List<Message>> {
        return messagesRepository.fetchMessages()
    }
    /**
     * The operator-only option defaults to false and is forwarded unchanged.
     */
    suspend fun findMessageByAcknowledgement(acknowledgementKey: String, chatId: String, searchOnlyWithOperatorMessages: Boolean = false): Resource<Message> {
        return messagesRepository.findMessageByAcknowledgement(acknowledgementKey, chatId, searchOnlyWithOperatorMessages)
    }
    suspend fun observeMessages(): Resource<Flow<List<Message>>> {
        return messagesRepository.observeMessages()
    }
}
