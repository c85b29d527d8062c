/*
 * Returns the repository's latest conversation time for the chat ID, wrapped in its Resource,
 * without suspending or altering it.
 */
package conversationusecases

import com.zoho.livechat.android.modules.conversations.data.ConversationsRepository
import resource.Resource

internal class GetLatestConversationTime(private val conversationsRepository: ConversationsRepository) {
    operator fun invoke(chatId: String): Resource<Long> {
        return conversationsRepository.getLatestConversationTime(chatId)
    }
}
