/*
 * Hands the chat ID and the time to the repository's updateLatestConversationTime and returns its
 * Resource outcome unchanged, without suspending.
 */
package conversationusecases

import com.zoho.livechat.android.modules.conversations.data.ConversationsRepository
import resource.Resource

internal class UpdateLatestConversationTime(private val conversationsRepository: ConversationsRepository) {
    operator fun invoke(chatId: String, time: Long): Resource<Unit> {
        return conversationsRepository.updateLatestConversationTime(chatId, time)
    }
}
