/*
 * Sends a message by passing every argument, in declared order, to MessagesRepository.sendMessage
 * and returning its Resource unchanged.
 */
package app.messages.usecase

import repository.MessagesRepository
import com.zoho.livechat.android.modules.messages.domain.entities.Message
import resource.Resource
import java.io.File

internal class MessageSender(private val messagesRepository: MessagesRepository) {
    /**
     * Only the acknowledgement key, chat id, encrypted conversation id and client message id are
     * required; the type defaults to Message.Type.Text, and text, attachment, extras, responded
     * message and files default to null.
     */
    suspend fun sendMessage(acknowledgementKey: String, chatId: String, encryptedConversationId: String, clientMessageId: String, text: String? = null, messageType: Message.Type = Message.Type.Text, attachment: Message.Attachment? = null, extras: Message.Extras? = null, respondedMessage: Message.RespondedMessage? = null, files: List<File>? = null): Resource<Unit> {
        return messagesRepository.sendMessage(acknowledgementKey, chatId, encryptedConversationId, clientMessageId, text, messageType, attachment, extras, respondedMessage, files)
    }
}
