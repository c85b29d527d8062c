/*
 * Keeps conversation state in three places: chat and notification rows in the content provider,
 * per-chat latest conversation times in the "siq_conversations" preferences, and an in-memory set
 * of conversation ids already joined on the server. Each public call runs its body through result,
 * so callers get a logged failed Resource instead of an exception. The joined set lives only as
 * long as the shared instance, so a new process joins each conversation again.
 */
package com.zoho.livechat.android.modules.conversations.data

import android.app.Application
import android.content.ContentValues
import android.content.Context
import android.content.SharedPreferences
import com.zoho.livechat.android.constants.UrlUtil
import com.zoho.livechat.android.provider.CursorUtility
import com.zoho.livechat.android.provider.MobilistenInitProvider
import com.zoho.livechat.android.provider.ZohoLDContract
import com.zoho.livechat.android.utils.LiveChatUtil
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import resource.Resource
import java.net.HttpURLConnection
import java.net.URL
import java.util.Collections

/**
 * Conversations over the local store (chats and notifications), the conversation times kept in
 * preferences and the server's join.
 */
class ConversationsRepository private constructor(private val application: Application) {
    /**
     * Synchronized because joinConversation runs on IO threads; an id is added only after a join
     * returns HTTP 200.
     */
    private val joinedConversationIds: MutableSet<String> = Collections.synchronizedSet(HashSet())

    /**
     * Prefers the application the init provider returns and falls back to the one given on
     * creation when the provider returns null.
     */
    private val context: Context
        get() = MobilistenInitProvider.application() ?: application

    private val preferences: SharedPreferences
        get() = context.getSharedPreferences("siq_conversations", Context.MODE_PRIVATE)

    /**
     * Logs any Exception from block and returns it as Resource.failure; throwables that are not
     * Exceptions still propagate.
     */
    private fun <T> result(block: () -> T): Resource<T> =
        try {
            Resource.success(block())
        } catch (e: Exception) {
            LiveChatUtil.log(e)
            Resource.failure(e)
        }

    /** Leaves the chat as a draft: its conversation id and unread count are cleared. */
    fun loadDraftMessageIntoConversationFromForms(chatId: String): Resource<Unit> = result {
        val values = ContentValues().apply {
            putNull(ZohoLDContract.Chats.CONV_ID)
            put(ZohoLDContract.Chats.UNREAD_COUNT, 0)
        }
        // A chat id with no row updates nothing and still counts as success.
        context.contentResolver.update(ZohoLDContract.Chats.CONTENT_URI, values, "${ZohoLDContract.Chats.CHID} = ?", arrayOf(chatId))
        Unit
    }

    /** Posts the join once per conversation id; ids already joined are not sent again. */
    suspend fun joinConversation(chatId: String, conversationId: String): Resource<Unit> = withContext(Dispatchers.IO) {
        result {
            if (!joinedConversationIds.contains(conversationId)) {
                val url = "${UrlUtil.getServerUrl()}/visitor/v2/${LiveChatUtil.getScreenName()}/conversations/$conversationId/join"
                val connection = LiveChatUtil.getCommonHeaders(URL(url).openConnection() as HttpURLConnection)
                connection.requestMethod = "POST"
                connection.doOutput = true
                connection.setRequestProperty("Content-Type", "application/json")
                connection.outputStream.use { it.write("{\"chat_id\":\"$chatId\"}".toByteArray()) }
                val code = connection.responseCode
                connection.disconnect()
                // Only 200 counts as joined. Any other code, 204 included, throws, so the id stays
                // out of the set and the next call posts again.
                if (code != HttpURLConnection.HTTP_OK) throw IllegalStateException("Join failed: $code")
                joinedConversationIds.add(conversationId)
            }
        }
    }

    /**
     * After this, every conversation id is posted again on its next join.
     */
    fun clearCachedJoinedConversationIds(): Resource<Unit> = result { joinedConversationIds.clear() }

    /** Removes the chats (and their notifications) whose ids are not given; data is true when any was removed. */
    suspend fun clearConversations(availableIds: List<String>): Resource<Boolean> = withContext(Dispatchers.IO) {
        result {
            // Uses one placeholder per id, so ids a and b give CHID NOT IN (?,?). An empty list
            // gives NOT IN (), which SQLite treats as true for every row, so every chat is
            // removed.
            val where = "${ZohoLDContract.Chats.CHID} NOT IN (${availableIds.joinToString(",") { "?" }})"
            val args = availableIds.toTypedArray()
            val resolver = context.contentResolver
            // Notifications are deleted first, because the chat ids to clear are read from the
            // chat rows that are deleted next.
            CursorUtility.getChats(where, args).forEach {
                CursorUtility.delete(resolver, ZohoLDContract.Notifications.CONTENT_URI, "${ZohoLDContract.Notifications.CHID} = ?", arrayOf(it.chid))
            }
            CursorUtility.delete(resolver, ZohoLDContract.Chats.CONTENT_URI, where, args) > 0
        }
    }

    /**
     * Returns 0 when no time has been stored for the chat.
     */
    fun getLatestConversationTime(chatId: String): Resource<Long> = result { preferences.getLong("latest_conversation_time_$chatId", 0L) }

    fun updateLatestConversationTime(chatId: String, time: Long): Resource<Unit> = result {
        // apply updates the in-memory preferences at once and writes them to disk in the
        // background.
        preferences.edit().putLong("latest_conversation_time_$chatId", time).apply()
    }

    companion object {
        @Volatile
        private var instance: ConversationsRepository? = null

        /**
         * Uses double-checked locking: the first application passed in creates the instance, and
         * later arguments are ignored.
         */
        @JvmStatic
        fun getInstance(application: Application): ConversationsRepository =
            instance ?: synchronized(this) { instance ?: ConversationsRepository(application).also { instance = it } }
    }
}
