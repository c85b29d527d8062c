/*
 * Forwards an update of one message's Message.Extras, picked by chat id and message id, to
 * MessagesRepository and returns its Resource unchanged.
 */
package app.messages.usecase

import repository.MessagesRepository
import com.zoho.livechat.android.modules.messages.domain.entities.Message
import resource.Resource

internal class MessageExtrasUpdater(private val messagesRepository: MessagesRepository) {
    suspend fun updateMessageExtras(chatId: String, messageId: String, extras: Message.Extras): Resource<Unit> {
        return messagesRepository.updateMessageExtras(chatId, messageId, extras)
    }
}
