/*
 * Suspends while the repository joins the conversation named by chat ID and conversation ID, then
 * passes back its Resource outcome unchanged.
 */
package conversationusecases

import com.zoho.livechat.android.modules.conversations.data.ConversationsRepository
import resource.Resource

internal class JoinConversation(private val conversationsRepository: ConversationsRepository) {
    suspend operator fun invoke(chatId: String, conversationId: String): Resource<Unit> {
        return conversationsRepository.joinConversation(chatId, conversationId)
    }
}
