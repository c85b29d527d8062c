/*
 * Loads the sync state from MessagesRepository as a Triad of Boolean, String and Boolean wrapped
 * in Resource.
 */
package app.messages.usecase

import repository.MessagesRepository
import resource.Resource
import tuple.Triad

internal class MessageSyncStateLoader(private val messagesRepository: MessagesRepository) {
    suspend fun loadSyncState(): Resource<Triad<Boolean, String, Boolean>> {
        return messagesRepository.loadSyncState()
    }
}
