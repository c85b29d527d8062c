/*
 * Runs the chat screen under Robolectric against a local StandInServer and checks what its message
 * list shows. Before each test, setUp seeds chat c1 with three messages (an info, a text and a
 * file message) and adds a notification row for that chat. open() then starts ChatActivity on the
 * chat and waits until the list holds those rows. It also keeps the controller so tearDown can
 * wind the activity down before stopping the server. The tests cover row order, the holder type
 * per message type, read marking, live inserts, upload progress payloads, the start command's
 * printout and opening by conversation id.
 */
package com.zoho.livechat.android.modules.messages.ui

import android.content.ContentValues
import android.content.Intent
import androidx.recyclerview.widget.RecyclerView
import app.chat.attachments.CardViewHolder3
import app.chat.attachments.FileAttachmentViewHolder
import app.chat.attachments.InfoMessageViewHolder
import com.google.gson.JsonParser
import com.zoho.livechat.android.R
import com.zoho.livechat.android.models.SalesIQChat
import com.zoho.livechat.android.modules.messages.data.repository.MessagesRepository
import com.zoho.livechat.android.provider.CursorUtility
import com.zoho.livechat.android.provider.ZohoLDContract
import com.zoho.livechat.android.ui.activities.ChatActivity
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.android.controller.ActivityController
import start.ChatScreenStart
import stubs.StandInServer
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.PrintStream

@RunWith(RobolectricTestRunner::class)
class ChatScreenTest {
    /**
     * Port 0 in setUp lets the system pick a free port; url() reports the one chosen.
     */
    private lateinit var server: StandInServer
    private lateinit var chat: SalesIQChat
    /**
     * Stays null in theStartCommandPrintsTitleAndRows, which opens its own activity inside
     * start(), so tearDown uses safe calls.
     */
    private var screen: ActivityController<ChatActivity>? = null

    /**
     * Read by ChatScreenStart.putChat in setUp and, through a temp file, by the start command;
     * unreadCount 3 lets tests see it fall to 0, and the times 1000 to 3000 set the order.
     */
    private val chatFile = """{"chat": {"chid": "c1", "convId": "v1", "visitorId": "vis1", "rchatId": "r1", "status": 2, "unreadCount": 3},
        "messages": [
          {"id": "m1", "type": "Info", "sender": "system", "time": 1000, "infoMessage": {"mode": "JOIN", "text": "Ann joined"}},
          {"id": "m2", "type": "Text", "sender": "Ann", "text": "Hello there", "time": 2000},
          {"id": "m3", "type": "File", "sender": "visitor", "text": "", "time": 3000, "attachment": {"type": "text/plain", "fileName": "a.txt", "size": 5}}
        ]}"""

    @Before
    fun setUp() {
        server = StandInServer.start(0, null)
        chat = ChatScreenStart.putChat(JsonParser.parseString(chatFile).asJsonObject, server.url())
        // A notification row for c1 (id 7), so the first test can check that opening the chat
        // removes it.
        val values = ContentValues()
        values.put(ZohoLDContract.Notifications.CHID, "c1")
        values.put(ZohoLDContract.Notifications.NOTIFICATION_ID, 7)
        RuntimeEnvironment.getApplication().contentResolver.insert(ZohoLDContract.Notifications.CONTENT_URI, values)
    }

    @After
    fun tearDown() {
        screen?.pause()?.stop()?.destroy()
        server.stop()
    }

    private fun open(): ChatActivity {
        val controller = Robolectric.buildActivity(ChatActivity::class.java, Intent().putExtra("chid", "c1")).setup()
        screen = controller
        // Messages load on other threads; waitFor idles the main looper and polls for up to 5
        // seconds, returning even on timeout, so a slow load surfaces as a failed assertion.
        ChatScreenStart.waitFor { adapter(controller.get()).itemCount >= 3 }
        return controller.get()
    }

    private fun adapter(activity: ChatActivity) = activity.findViewById<RecyclerView>(R.id.C3).adapter as MessagesAdapter

    @Test
    fun opensTheChatInOrderWithARowPerTypeAndMarksItRead() {
        val activity = open()
        val adapter = adapter(activity)
        // The adapter holds newest first: m3 (time 3000) is position 0.
        assertEquals(listOf("m3", "m2", "m1"), adapter.messages.map { it.id })
        val list = activity.findViewById<RecyclerView>(R.id.C3)
        // Fresh holders are made from each position's view type without binding; only their
        // classes are compared.
        val holders = (0 until 3).map { adapter.createViewHolder(list, adapter.getItemViewType(it)).javaClass }
        assertEquals(listOf(FileAttachmentViewHolder::class.java, CardViewHolder3::class.java, InfoMessageViewHolder::class.java), holders)
        assertEquals("Ann", activity.title.toString())
        // The chat was seeded with unreadCount 3.
        assertEquals(0, CursorUtility.getChat(ZohoLDContract.Chats.CHID, "c1")!!.unreadCount)
        // A query with no selection returns every notification row; 0 means the row from setUp is
        // gone.
        RuntimeEnvironment.getApplication().contentResolver.query(ZohoLDContract.Notifications.CONTENT_URI, null, null, null, null)!!.use {
            assertEquals(0, it.count)
        }
    }

    @Test
    fun aMessageAddedWhileOpenShowsUp() {
        val activity = open()
        // putMessages blocks until the insert succeeds; time 4000 makes m4 the newest message.
        ChatScreenStart.putMessages(chat, JsonParser.parseString("""[{"id": "m4", "type": "Text", "sender": "Ann", "text": "Still there?", "time": 4000}]""").asJsonArray)
        ChatScreenStart.waitFor { adapter(activity).itemCount == 4 }
        assertEquals("m4", adapter(activity).messages.first().id)
        // describeRows lists oldest first, so the newest message is the last line.
        assertTrue(ChatScreenStart.describeRows(activity).last().contains("Still there?"))
    }

    @Test
    fun uploadProgressReachesItsRow() {
        val activity = open()
        val changes = mutableListOf<Any?>()
        // The three-argument form also receives changes sent without a payload, as null, so every
        // range change is recorded.
        adapter(activity).registerAdapterDataObserver(object : RecyclerView.AdapterDataObserver() {
            override fun onItemRangeChanged(positionStart: Int, itemCount: Int, payload: Any?) {
                changes.add(listOf(positionStart, payload))
            }
        })
        MessagesRepository.getInstance(RuntimeEnvironment.getApplication()).updateMessageProgress("c1", "m3", 40)
        ChatScreenStart.waitFor { changes.isNotEmpty() }
        // Exactly one change: position 0 (m3, the newest) with the progress payload, and no full
        // rebind.
        assertEquals(listOf(listOf(0, listOf(MessagesAdapter.Payload.Progress, "m3", 40))), changes)
    }

    @Test
    fun theStartCommandPrintsTitleAndRows() {
        val file = File.createTempFile("chat", ".json").apply { writeText(chatFile) }
        System.setProperty("chat", file.path)
        val out = ByteArrayOutputStream()
        val console = System.out
        // Autoflush sends each println straight into the buffer.
        System.setOut(PrintStream(out, true))
        try {
            ChatScreenStart().start()
        } finally {
            System.setOut(console)
            System.clearProperty("chat")
        }
        // Skips any output printed before the first title line.
        val lines = out.toString().lines().dropWhile { !it.startsWith("title:") }
        assertEquals("title: Ann", lines[0])
        assertEquals("unread: 0", lines[1])
        // startsWith, because the row's other texts follow, joined by " | ".
        assertTrue(lines[2], lines[2].startsWith("row 1: InfoMessageViewHolder Info: Ann joined"))
        assertTrue(lines[3], lines[3].startsWith("row 2: CardViewHolder3 Text: Hello there"))
        // The file message has empty text, and blank texts are dropped, so only the prefix is
        // fixed.
        assertTrue(lines[4], lines[4].startsWith("row 3: FileAttachmentViewHolder File: "))
    }

    @Test
    fun aChatNamedByItsConversationIdOpensToo() {
        // v1 is the chat's convId in chatFile; no chid extra is given.
        val controller = Robolectric.buildActivity(ChatActivity::class.java, Intent().putExtra("conv_id", "v1")).setup()
        screen = controller
        // Waits for both the rows and the read marking, so the asserts below do not depend on
        // which finishes first.
        ChatScreenStart.waitFor { adapter(controller.get()).itemCount >= 3 && CursorUtility.getChat(ZohoLDContract.Chats.CHID, "c1")!!.unreadCount == 0 }
        assertEquals(3, adapter(controller.get()).itemCount)
        assertEquals(0, CursorUtility.getChat(ZohoLDContract.Chats.CHID, "c1")!!.unreadCount)
    }
}
