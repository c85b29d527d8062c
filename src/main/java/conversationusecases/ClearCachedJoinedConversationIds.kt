/*
 * Asks the repository to clear its cached joined conversation IDs and returns the repository's
 * Resource outcome unchanged, without suspending.
 */
package conversationusecases

import com.zoho.livechat.android.modules.conversations.data.ConversationsRepository
import resource.Resource

internal class ClearCachedJoinedConversationIds(private val conversationsRepository: ConversationsRepository) {
    operator fun invoke(): Resource<Unit> {
        return conversationsRepository.clearCachedJoinedConversationIds()
    }
}
