/*
 * Keeps every chat's messages in a MessagesDatabase and calls the visitor API to send, upload,
 * sync and post logs. Reads go through io, which runs on Dispatchers.IO and turns any exception
 * into a failed Resource. Changes go through write, which also bumps the changes counter, so every
 * flow built by observe re-runs its query. Upload progress lives only in memory in the progress
 * flow, and syncState records the latest sync. The instance is reachable only through getInstance,
 * which opens the store before returning it.
 */
package com.zoho.livechat.android.modules.messages.data.repository

import android.app.Application
import android.database.sqlite.SQLiteDatabase
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.zoho.livechat.android.constants.UrlUtil
import com.zoho.livechat.android.modules.common.DataModule
import com.zoho.livechat.android.modules.messages.data.local.MessagesDatabase
import com.zoho.livechat.android.modules.messages.domain.entities.Message
import com.zoho.livechat.android.modules.messages.domain.entities.MessageProgress
import com.zoho.livechat.android.modules.messages.domain.entities.MessageSyncData
import com.zoho.livechat.android.utils.LiveChatUtil
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.flowOn
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.withContext
import resource.Resource
import tuple.Triad
import java.io.File
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder

/**
 * The messages of every chat, kept in the app's SQLite store and sent to the server. A chat's
 * messages are those with its chat id or its acknowledgement key. Observe calls emit on every change.
 */
class MessagesRepository private constructor() {
    /**
     * The application the store was opened for; open compares it by identity to decide whether to
     * reopen.
     */
    private var application: Application? = null
    /**
     * Set by open before getInstance returns, so every public call finds it initialized.
     */
    @Volatile
    private lateinit var database: MessagesDatabase
    /**
     * A counter, not data. Each changed bumps it, and each observe flow re-runs its query on every
     * new value, including the current one when collection begins.
     */
    private val changes = MutableStateFlow(0L)
    /**
     * Holds upload progress in memory only; open empties it, and it is never written to the store.
     */
    private val progress = MutableStateFlow<List<MessageProgress>>(emptyList())

    /** Whether a sync is running, the chat id of the latest sync, and whether it succeeded. */
    @Volatile
    private var syncState = Triad(false, "", false)

    /**
     * Leaves typing indicators out. The result is newest first, with each chat's newest message
     * marked last.
     */
    suspend fun fetchMessages(): Resource<List<Message>> = io { database.query("typing = 0", null) }

    /**
     * Unlike fetchMessages, this includes typing rows.
     */
    fun observeMessages(): Resource<Flow<List<Message>>> = Resource.success(observe { database.query(null, null) })

    suspend fun fetchMessagesByAcknowledgement(acknowledgementKey: String, chatId: String): Resource<List<Message>> =
        io { database.query(CHAT_OR_KEY, arrayOf(chatId, acknowledgementKey)) }

    /**
     * With a null key, the OR clause is dropped and filterNotNull removes the key from the
     * arguments, keeping one argument per placeholder.
     */
    fun observeMessagesByAcknowledgement(acknowledgementKey: String?, chatId: String): Resource<Flow<List<Message>>> =
        Resource.success(observe { database.query(if (acknowledgementKey == null) "chat_id = ?" else CHAT_OR_KEY, arrayOf(chatId, acknowledgementKey).filterNotNull().toTypedArray()) })

    suspend fun observeMessagesByType(acknowledgementKey: String, chatId: String, type: Message.Type): Resource<Flow<List<Message>>> =
        Resource.success(observe { database.query("$CHAT_OR_KEY AND type = ?", arrayOf(chatId, acknowledgementKey, type.name)) })

    /**
     * The newest matching non-typing message wins. With searchOnlyWithOperatorMessages, messages
     * with no sender or with sender "visitor" are skipped. No match becomes a failed Resource.
     */
    suspend fun findMessageByAcknowledgement(acknowledgementKey: String, chatId: String, searchOnlyWithOperatorMessages: Boolean): Resource<Message> = io {
        database.query("$CHAT_OR_KEY AND typing = 0", arrayOf(chatId, acknowledgementKey))
            .firstOrNull { !searchOnlyWithOperatorMessages || (it.sender != null && it.sender != VISITOR) } ?: throw NoSuchElementException("No message in chat $chatId")
    }

    suspend fun findMessageByPosition(conversationId: String, chatId: String, position: Message.Position): Resource<Message> = io {
        // Limit 1 with ascending order for First gives the oldest message, and otherwise the
        // newest.
        database.query("(conversation_id = ? OR chat_id = ?) AND typing = 0", arrayOf(conversationId, chatId), 1, position == Message.Position.First)
            .firstOrNull() ?: throw NoSuchElementException("No message in conversation $conversationId")
    }

    suspend fun findMessageByUid(conversationId: String, chatId: String, rChatId: String, messageUID: String): Resource<Message> = io {
        database.query("id = ? AND (conversation_id = ? OR chat_id = ? OR r_chat_id = ?)", arrayOf(messageUID, conversationId, chatId, rChatId), 1)
            .firstOrNull() ?: throw NoSuchElementException("No message $messageUID")
    }

    suspend fun resolveChatIdForAcknowledgement(acknowledgementKey: String): Resource<String> = io {
        // Takes the chat of the newest message that has the key.
        database.query("acknowledgement_key = ?", arrayOf(acknowledgementKey), 1).firstOrNull()?.chatId
            ?: throw NoSuchElementException("No chat for acknowledgement key $acknowledgementKey")
    }

    /**
     * Counts typing rows too, since no typing filter is applied.
     */
    suspend fun hasMessageOfType(chatId: String, messageType: Message.Type): Resource<Boolean> =
        io { database.count("chat_id = ? AND type = ?", arrayOf(chatId, messageType.name)) > 0 }

    suspend fun hasClientMessage(chatId: String, clientMessageId: String): Resource<Boolean> =
        io { database.count("chat_id = ? AND client_message_id = ?", arrayOf(chatId, clientMessageId)) > 0 }

    /** With [addPreviousMessageTime], the message keeps the time of the chat's newest message before it. */
    suspend fun insertMessage(message: Message, addPreviousMessageTime: Boolean): Resource<Unit> = write {
        // The previous time is read before the write. It is the chat's newest non-typing server
        // time, or null when the chat is empty or that time is null. For example, a newest stored
        // message at 1000 gives the new message previousMessageTime 1000. Without the flag, the
        // message keeps its own value.
        val previousTime = if (addPreviousMessageTime) database.query("chat_id = ? AND typing = 0", arrayOf(message.chatId), 1).firstOrNull()?.serverTime else message.previousMessageTime
        // Under CONFLICT_REPLACE, a stored message with the same chat and id is overwritten.
        database.write(message.copy(previousMessageTime = previousTime))
    }

    /**
     * Replaces the whole stored message with the given one, found by its chat and id.
     */
    suspend fun updateMessage(message: Message): Resource<Unit> = updateOne(message.chatId, message.id) { message }

    suspend fun updateMessageStatus(chatId: String, messageId: String, status: Message.Status): Resource<Unit> =
        updateOne(chatId, messageId) { it.copy(status = status) }

    /**
     * Updates every matching message, and unlike updateOne it succeeds when none matches.
     */
    suspend fun updateMessageStatusByType(conversationId: String, messageType: Message.Type, status: Message.Status): Resource<Unit> =
        write { database.update("conversation_id = ? AND type = ?", arrayOf(conversationId, messageType.name)) { it.copy(status = status) } }

    suspend fun updateMessageFlag(chatId: String, messageId: String, status: Boolean?): Resource<Unit> =
        updateOne(chatId, messageId) { it.copy(isFlagged = status) }

    suspend fun updateMessageExtras(chatId: String, messageId: String, extras: Message.Extras): Resource<Unit> =
        updateOne(chatId, messageId) { it.copy(extras = extras) }

    suspend fun updateRespondedMessage(chatId: String, messageId: String, respondedMessage: Message.RespondedMessage): Resource<Unit> =
        updateOne(chatId, messageId) { it.copy(respondedMessage = respondedMessage) }

    /**
     * The filter runs on each emission of the progress state, which starts with its current list.
     */
    fun observeMessageProgress(chatId: String): Resource<Flow<List<MessageProgress>>> =
        Resource.success(progress.map { list -> list.filter { it.chatId == chatId } })

    /** A null progress ends the message's progress. */
    fun updateMessageProgress(chatId: String, messageId: String, progress: Int?): Resource<Unit> {
        // Drops the message's old entry and appends the new one, so at most one entry per message
        // remains. For example, 40 then 80 leaves one entry at 80, and null leaves none.
        this.progress.update { list -> list.filterNot { it.chatId == chatId && it.messageId == messageId } + listOfNotNull(progress?.let { MessageProgress(chatId, messageId, it) }) }
        return Resource.success(Unit)
    }

    /**
     * Deletes succeed even when no row matches.
     */
    suspend fun removeMessage(chatId: String, messageId: String): Resource<Unit> = write { database.delete("chat_id = ? AND id = ?", arrayOf(chatId, messageId)) }

    suspend fun removeMessagesByType(chatId: String, messageType: Message.Type): Resource<Unit> =
        write { database.delete("chat_id = ? AND type = ?", arrayOf(chatId, messageType.name)) }

    suspend fun removeMessagesByConversation(chatId: String, conversationId: String): Resource<Unit> =
        write { database.delete("chat_id = ? AND conversation_id = ?", arrayOf(chatId, conversationId)) }

    suspend fun clearChatHistory(chatId: String): Resource<Unit> = write { database.delete("chat_id = ?", arrayOf(chatId)) }

    /** Removes the messages still being sent or uploaded. */
    suspend fun clearPendingMessages(): Resource<Unit> =
        write { database.delete("status IN (?, ?)", arrayOf(Message.Status.Sending.name, Message.Status.Uploading.name)) }

    /** True puts [messages] as their chats' typing indicators; false or null removes those chats' typing indicators. */
    suspend fun setTypingMessages(messages: List<Message>, isTypingMessages: Boolean?): Resource<Unit> = write {
        // All deletes run before any insert, so several messages for one chat all remain as typing
        // rows. The transaction makes the swap one unit, and write notifies observers once.
        database.transaction {
            messages.forEach { database.delete("chat_id = ? AND typing = 1", arrayOf(it.chatId)) }
            if (isTypingMessages == true) messages.forEach { database.write(it.copy(isTyping = true)) }
        }
    }

    suspend fun markMessageSeen(conversationId: String, messageUId: String): Resource<Unit> =
        write { database.update("conversation_id = ? AND id = ?", arrayOf(conversationId, messageUId)) { it.copy(isRead = true) } }

    /**
     * The time is bound as text, but server_time has INTEGER affinity, so SQLite compares the two
     * numerically. Rows holding only a client time are compared by that time. Passing false for
     * read marks the matching rows unread.
     */
    suspend fun markChatReadUntil(chatId: String, time: Long, read: Boolean): Resource<Unit> =
        write { database.update("chat_id = ? AND server_time <= ?", arrayOf(chatId, time.toString())) { it.copy(isRead = read) } }

    /**
     * Only unread rows are read and rewritten.
     */
    suspend fun resetUnreadState(chatId: String): Resource<Unit> =
        write { database.update("chat_id = ? AND read = 0", arrayOf(chatId)) { it.copy(isRead = true) } }

    /** Moves a chat's messages (and their progress) to [chatId], setting their rChatId to [wmsChatId] when given. */
    suspend fun migrateChatId(previousChatId: String, chatId: String, wmsChatId: String?): Resource<Unit> = write {
        // rChatId stays as stored when wmsChatId is null.
        database.update("chat_id = ?", arrayOf(previousChatId)) { it.copy(chatId = chatId, rChatId = wmsChatId ?: it.rChatId) }
        // Progress entries follow the messages, so observers of the new chat id still see running
        // uploads.
        progress.update { list -> list.map { if (it.chatId == previousChatId) it.copy(chatId = chatId) else it } }
    }

    /**
     * Stores the message as sending, uploads [files] (the message's attachment then names the
     * uploaded file), posts it and marks it sent with the server's id and time, or failed.
     */
    suspend fun sendMessage(acknowledgementKey: String, chatId: String, encryptedConversationId: String, clientMessageId: String, text: String?, messageType: Message.Type, attachment: Message.Attachment?, extras: Message.Extras?, respondedMessage: Message.RespondedMessage?, files: List<File>?): Resource<Unit> = write {
        // One timestamp serves as both client and server time for the first write.
        val now = System.currentTimeMillis()
        // Until the server's time comes back, the client's time places the message.
        var message = Message(acknowledgementKey, encryptedConversationId, chatId, id = clientMessageId, clientMessageId = clientMessageId, message = text, messageType = messageType,
            status = Message.Status.Sending, clientTime = now, serverTime = now, attachment = attachment, extras = extras, respondedMessage = respondedMessage)
        // The message is written and announced before any network call, so observers show it at
        // once with status Sending.
        database.write(message)
        changed()
        try {
            files.orEmpty().forEach { file ->
                database.update(ONE, arrayOf(chatId, clientMessageId)) { it.copy(status = Message.Status.Uploading) }
                // For each file, the stored status is set to Uploading and announced before its
                // upload starts.
                changed()
                val uploaded = upload(encryptedConversationId, chatId, clientMessageId, file)
                // Each pass rebuilds the attachment from the caller's attachment, not from the
                // previous pass, so with several files only the last upload's size and file_id
                // remain. Only the local copy changes here; the stored row keeps its first
                // attachment until the final update.
                message = message.copy(attachment = Message.Attachment(attachment?.type, attachment?.fileName ?: file.name, uploaded.get("size").asLong, file.absolutePath,
                    attachment?.dimension, attachment?.author, uploaded.get("file_id").asString, attachment?.rating, attachment?.blurImage))
            }
            val body = JsonObject().apply {
                addProperty("chat_id", chatId)
                addProperty("client_message_id", clientMessageId)
                addProperty("text", text)
                addProperty("type", messageType.name)
                add("attachment", message.attachment?.let { DataModule.getGson().toJsonTree(it).asJsonObject.apply { addProperty("file_id", it.url) } })
                add("extras", extras?.let { DataModule.getGson().toJsonTree(it) })
                add("responded_message", respondedMessage?.let { DataModule.getGson().toJsonTree(it) })
            }
            // The reply must carry message_id and time; if either is missing, the update below
            // throws and the message is marked failed.
            val sent = request("POST", "conversations/$encryptedConversationId/messages", "application/json") { connection -> connection.outputStream.use { it.write(body.toString().toByteArray()) } }
            // The stored row is replaced by the local message with the server's id and time and
            // status Sent. It keeps isFlagged and isRead as stored, since other calls may change
            // them during the send. From here on the row's id is the server id, and the client id
            // remains only in client_message_id.
            database.update(ONE, arrayOf(chatId, clientMessageId)) {
                message.copy(id = sent.get("message_id").asString, serverTime = sent.get("time").asLong, status = Message.Status.Sent, isFlagged = it.isFlagged, isRead = it.isRead)
            }
        } catch (e: Exception) {
            // Rethrowing lets write and io report the error as a failed Resource.
            database.update(ONE, arrayOf(chatId, clientMessageId)) { it.copy(status = Message.Status.Failure) }
            throw e
        } finally {
            // Runs on success and on failure, so no progress entry outlives the send.
            updateMessageProgress(chatId, clientMessageId, null)
        }
    }

    /** Fetches the conversation's messages from the server and stores those not yet stored. */
    suspend fun fetchMessageSyncData(acknowledgementKey: String, conversationId: String, chatId: String, rChatId: String, fromTime: Long?, toTime: Long?, isProactiveChat: Boolean, isInitialCall: Boolean): Resource<MessageSyncData> = io {
        // Marks a sync running for this chat; a sync started meanwhile for another chat overwrites
        // this state.
        syncState = Triad(true, chatId, false)
        try {
            // For example, from 100 and to 200 give ?from=100&to=200. With neither, joinToString
            // yields just ?, which takeIf rejects, so no query string is added.
            val range = listOfNotNull(fromTime?.let { "from=$it" }, toTime?.let { "to=$it" }).joinToString("&", "?").takeIf { it.length > 1 }.orEmpty()
            val gson = DataModule.getGson()
            val messages = request("GET", "conversations/$conversationId/messages$range").getAsJsonArray("messages").map {
                val json = it.asJsonObject
                // Types are matched by name ignoring case, and unknown or missing ones fall back
                // to Text. A missing message_id throws and fails the whole sync.
                Message(acknowledgementKey, conversationId, chatId, rChatId, json.get("message_id").asString, json.string("client_message_id"), json.string("text"), sender = json.string("sender"),
                    messageType = Message.Type.values().firstOrNull { type -> type.name.equals(json.string("type"), true) } ?: Message.Type.Text,
                    serverTime = json.get("time")?.asLong, attachment = gson.fromJson(json.get("attachment"), Message.Attachment::class.java),
                    extras = gson.fromJson(json.get("extras"), Message.Extras::class.java), respondedMessage = gson.fromJson(json.get("responded_message"), Message.RespondedMessage::class.java))
            }
            // CONFLICT_IGNORE keeps rows already stored, with their local read and flag state, and
            // only adds new ones. The transaction writes all of them or none.
            database.transaction { messages.forEach { database.write(it, SQLiteDatabase.CONFLICT_IGNORE) } }
            changed()
            syncState = Triad(false, chatId, true)
            // The returned data holds every fetched message, including ones that were already
            // stored.
            MessageSyncData(chatId, messages, fromTime, toTime, isInitialCall)
        } catch (e: Exception) {
            syncState = Triad(false, chatId, false)
            throw e
        }
    }

    suspend fun loadSyncState(): Resource<Triad<Boolean, String, Boolean>> = Resource.success(syncState)

    /** Succeeds when the server knows the conversation, or when no validation is asked for. */
    suspend fun validateChatConfiguration(chatId: String, shouldValidateConfiguration: Boolean): Resource<Unit> = io {
        // Any non-2xx reply or network error fails the call; the reply body is parsed but not
        // used.
        if (shouldValidateConfiguration) request("GET", "conversations/$chatId")
    }

    suspend fun sendLogs(visitorId: String, convId: String?, chatId: String, logs: List<String>): Resource<Unit> = io {
        val body = JsonObject()
        body.addProperty("visitor_id", visitorId)
        // A null convId is sent as JSON null.
        body.addProperty("conv_id", convId)
        body.addProperty("chat_id", chatId)
        body.addProperty("logs", logs.joinToString("\n"))
        request("POST", "logs", "application/json") { connection -> connection.outputStream.use { it.write(body.toString().toByteArray()) } }
        Unit
    }

    private fun upload(conversationId: String, chatId: String, messageId: String, file: File): JsonObject {
        val length = file.length()
        // The file name is URL-encoded into the query string.
        return request("POST", "conversations/$conversationId/attachments?file_name=${URLEncoder.encode(file.name, "UTF-8")}", "application/octet-stream") { connection ->
            connection.setFixedLengthStreamingMode(length)
            // In fixed-length streaming mode, bytes go out as they are written rather than being
            // buffered until the end.
            connection.outputStream.use { output ->
                file.inputStream().use { input ->
                    val buffer = ByteArray(8192)
                    var written = 0L
                    var read = input.read(buffer)
                    while (read >= 0) {
                        output.write(buffer, 0, read)
                        written += read
                        // Reports progress after each chunk. For example, 8192 bytes of a
                        // 20000-byte file give 819200 / 20000 = 40 by integer division. maxOf
                        // keeps the divisor at least 1.
                        updateMessageProgress(chatId, messageId, (written * 100 / maxOf(length, 1)).toInt())
                        read = input.read(buffer)
                    }
                }
            }
        }
    }

    private fun request(method: String, path: String, contentType: String? = null, send: ((HttpURLConnection) -> Unit)? = null): JsonObject {
        // Every path is relative to the visitor API for the current screen name.
        val connection = URL("${UrlUtil.getServerUrl()}/visitor/v2/${LiveChatUtil.getScreenName()}/$path").openConnection() as HttpURLConnection
        try {
            LiveChatUtil.getCommonHeaders(connection).requestMethod = method
            if (send != null) {
                connection.doOutput = true
                connection.setRequestProperty("Content-Type", contentType)
                send(connection)
            }
            // Any status outside 200 to 299 throws with the method, path and code.
            if (connection.responseCode !in 200..299) throw IOException("$method $path: HTTP ${connection.responseCode}")
            // A successful reply must carry a JSON object. An empty body parses as JSON null, and
            // asJsonObject then throws, failing the call.
            return connection.inputStream.bufferedReader().use { JsonParser.parseReader(it).asJsonObject }
        } finally {
            // Disconnects on every path, failures included.
            connection.disconnect()
        }
    }

    @Synchronized
    private fun open(application: Application) {
        // The same application does nothing. A different one closes the old store, opens a new
        // one, resets progress and sync state and bumps changes, so running observe flows query
        // the new store.
        if (this.application !== application) {
            if (this.application != null) database.close()
            this.application = application
            database = MessagesDatabase(application)
            progress.value = emptyList()
            syncState = Triad(false, "", false)
            changed()
        }
    }

    /**
     * Absent fields and JSON null fields both give null.
     */
    private fun JsonObject.string(name: String): String? = get(name)?.takeUnless { it.isJsonNull }?.asString

    /**
     * flowOn runs the queries on the IO dispatcher. Because a StateFlow conflates, a burst of
     * changes may trigger only one query, for the latest value.
     */
    private fun observe(query: () -> List<Message>): Flow<List<Message>> = changes.map { query() }.flowOn(Dispatchers.IO)

    /**
     * update retries atomically, so concurrent bumps are not lost.
     */
    private fun changed() = changes.update { it + 1 }

    /**
     * Unlike result in ConversationsRepository, failures here are not logged.
     */
    private suspend fun <T> io(block: () -> T): Resource<T> = withContext(Dispatchers.IO) {
        try {
            Resource.success(block())
        } catch (e: Exception) {
            Resource.failure<T>(e)
        }
    }

    /** Runs a change on the store, telling observers afterwards (also when it fails midway). */
    private suspend fun write(block: () -> Unit): Resource<Unit> = io { try { block() } finally { changed() } }

    /**
     * No matching row makes the call fail with NoSuchElementException.
     */
    private suspend fun updateOne(chatId: String, messageId: String, transform: (Message) -> Message): Resource<Unit> = write {
        if (database.update(ONE, arrayOf(chatId, messageId), transform) == 0) throw NoSuchElementException("No message $messageId in chat $chatId")
    }

    companion object {
        /**
         * Callers pass the chat id first, then the acknowledgement key.
         */
        private const val CHAT_OR_KEY = "(chat_id = ? OR acknowledgement_key = ?)"
        private const val ONE = "chat_id = ? AND id = ?"
        private const val VISITOR = "visitor"

        /**
         * Created eagerly without a store; getInstance opens one.
         */
        private val instance = MessagesRepository()

        /** The one repository, on the store of [application] (a new application, as in tests, gets a fresh start). */
        @JvmStatic
        fun getInstance(application: Application): MessagesRepository = instance.apply { open(application) }
    }
}
