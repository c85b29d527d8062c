/*
 * Delegates to the repository's loadDraftMessageIntoConversationFromForms for the chat ID and
 * returns its Resource outcome unchanged, without suspending.
 */
package conversationusecases

import com.zoho.livechat.android.modules.conversations.data.ConversationsRepository
import resource.Resource

internal class LoadDraftMessageIntoConversationFromForms(private val conversationsRepository: ConversationsRepository) {
    operator fun invoke(chatId: String): Resource<Unit> {
        return conversationsRepository.loadDraftMessageIntoConversationFromForms(chatId)
    }
}
