/*
 * Exposes a Flow of MessageProgress lists for one chat by forwarding to MessagesRepository; the
 * call is not suspend, so it can run outside a coroutine.
 */
package app.messages.usecase

import repository.MessagesRepository
import com.zoho.livechat.android.modules.messages.domain.entities.MessageProgress
import resource.Resource
import kotlinx.coroutines.flow.Flow

internal class MessageProgressObserver(private val messagesRepository: MessagesRepository) {
    fun observeMessageProgress(chatId: String): Resource<Flow<List<MessageProgress>>> {
        return messagesRepository.observeMessageProgress(chatId)
    }
}
