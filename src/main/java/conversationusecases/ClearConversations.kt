/*
 * Suspends while the repository clears conversations against the given list of available IDs, then
 * returns its Resource<Boolean> unchanged.
 */
package conversationusecases

import com.zoho.livechat.android.modules.conversations.data.ConversationsRepository
import resource.Resource

internal class ClearConversations(private val conversationsRepository: ConversationsRepository) {
    suspend operator fun invoke(availableIds: List<String>): Resource<Boolean> {
        return conversationsRepository.clearConversations(availableIds)
    }
}
