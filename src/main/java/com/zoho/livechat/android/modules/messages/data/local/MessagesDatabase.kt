/*
 * Stores messages in one SQLite table. Each row holds the Gson JSON of a Message plus copies of
 * the fields that queries filter and sort on; writes fill those columns through values, and reads
 * parse the json column back. UNIQUE(chat_id, id) makes a message id unique within a chat, and the
 * indexes serve lookups by chat and time, by acknowledgement key and by conversation. update and
 * transaction let callers change several rows as one unit.
 */
package com.zoho.livechat.android.modules.messages.data.local

import android.content.ContentValues
import android.content.Context
import android.database.DatabaseUtils
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper
import com.zoho.livechat.android.modules.common.DataModule
import com.zoho.livechat.android.modules.messages.domain.entities.Message

/**
 * The app's message store: each message kept as its JSON, with the columns it is looked up by.
 * server_time holds the server time, or the client time until the server gives one.
 */
internal class MessagesDatabase(context: Context) : SQLiteOpenHelper(context, "siq_messages.db", null, 1) {
    override fun onCreate(db: SQLiteDatabase) {
        // Writing a message whose chat_id and id already exist hits the UNIQUE constraint. Under
        // CONFLICT_REPLACE the old row is deleted and the new one gets a fresh row_id.
        db.execSQL("CREATE TABLE messages (row_id INTEGER PRIMARY KEY AUTOINCREMENT, chat_id TEXT NOT NULL, r_chat_id TEXT, conversation_id TEXT, acknowledgement_key TEXT, id TEXT NOT NULL, client_message_id TEXT, status TEXT, type TEXT, server_time INTEGER, read INTEGER, typing INTEGER, json TEXT NOT NULL, UNIQUE(chat_id, id))")
        db.execSQL("CREATE INDEX messages_chat_time ON messages(chat_id, server_time)")
        db.execSQL("CREATE INDEX messages_acknowledgement_key ON messages(acknowledgement_key)")
        db.execSQL("CREATE INDEX messages_conversation ON messages(conversation_id)")
    }

    override fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) {}

    /** Newest first (oldest first when ascending); the newest non-typing message of each chat is marked last. */
    fun query(selection: String?, args: Array<String>?, limit: Int? = null, ascending: Boolean = false): List<Message> {
        val seenChats = HashSet<String>()
        // Rows arrive newest first. seenChats.add is true only for a chat's first non-typing
        // message, which in descending order is its newest, so that one is marked. For example,
        // rows typing A, A2, A1, B1 mark A2 and B1. Ascending results get no mark, and with a
        // limit the mark falls on the newest row returned.
        return rows(selection, args, limit, ascending).map { it.second }
            .onEach { if (it.isTyping != true && seenChats.add(it.chatId) && !ascending) it.isLastMessage = true }
    }

    fun count(selection: String, args: Array<String>): Long =
        DatabaseUtils.queryNumEntries(readableDatabase, TABLE, selection, args)

    /**
     * Returns the new row id, or -1 when the insert is ignored under CONFLICT_IGNORE or fails.
     */
    fun write(message: Message, conflict: Int = SQLiteDatabase.CONFLICT_REPLACE): Long =
        writableDatabase.insertWithOnConflict(TABLE, null, values(message), conflict)

    /** Rewrites each matching message with [transform]; returns how many matched. */
    fun update(selection: String, args: Array<String>, transform: (Message) -> Message): Int = transaction {
        // Reads all matching rows first, then rewrites each one by row_id inside the transaction.
        // The count is of rows matched, whether or not transform changed them.
        val rows = rows(selection, args, null, false)
        rows.forEach { (rowId, message) ->
            writableDatabase.updateWithOnConflict(TABLE, values(transform(message)), "row_id = ?", arrayOf(rowId.toString()), SQLiteDatabase.CONFLICT_REPLACE)
        }
        rows.size
    }

    fun delete(selection: String, args: Array<String>): Int = writableDatabase.delete(TABLE, selection, args)

    fun <T> transaction(block: () -> T): T {
        writableDatabase.beginTransaction()
        try {
            // setTransactionSuccessful runs only after block returns, so an exception rolls back
            // every change made inside it.
            return block().also { writableDatabase.setTransactionSuccessful() }
        } finally {
            writableDatabase.endTransaction()
        }
    }

    private fun rows(selection: String?, args: Array<String>?, limit: Int?, ascending: Boolean): List<Pair<Long, Message>> {
        // row_id breaks ties, so messages with the same time keep their insert order.
        val order = if (ascending) "server_time ASC, row_id ASC" else "server_time DESC, row_id DESC"
        return readableDatabase.query(TABLE, arrayOf("row_id", "json"), selection, args, null, null, order, limit?.toString()).use { cursor ->
            generateSequence { if (cursor.moveToNext()) cursor.getLong(0) to DataModule.getGson().fromJson(cursor.getString(1), Message::class.java) else null }.toList()
        }
    }

    private fun values(message: Message) = ContentValues().apply {
        put("chat_id", message.chatId)
        put("r_chat_id", message.rChatId)
        put("conversation_id", message.conversationId)
        put("acknowledgement_key", message.acknowledgementKey)
        put("id", message.id)
        put("client_message_id", message.clientMessageId)
        put("status", message.status.name)
        put("type", message.messageType.name)
        // Falls back to client time and then 0. For example, an unsent message with clientTime
        // 1500 and no server time sorts at 1500.
        put("server_time", message.serverTime ?: message.clientTime ?: 0L)
        // Null counts as false, so both null and false store 0.
        put("read", if (message.isRead == true) 1 else 0)
        put("typing", if (message.isTyping == true) 1 else 0)
        put("json", DataModule.getGson().toJson(message))
    }

    private companion object {
        const val TABLE = "messages"
    }
}
