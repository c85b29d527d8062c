/*
 * Forwards a Message.RespondedMessage for one message, chosen by chat id and message id, to
 * MessagesRepository and returns the repository's Resource without change.
 */
package app.messages.usecase

import repository.MessagesRepository
import com.zoho.livechat.android.modules.messages.domain.entities.Message
import resource.Resource

internal class RespondedMessageUpdater(private val messagesRepository: MessagesRepository) {
    suspend fun updateRespondedMessage(chatId: String, messageId: String, respondedMessage: Message.RespondedMessage): Resource<Unit> {
        return messagesRepository.updateRespondedMessage(chatId, messageId, respondedMessage)
    }
}
