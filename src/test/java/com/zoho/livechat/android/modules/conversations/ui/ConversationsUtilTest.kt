/*
 * Exercises ConversationsUtil and ConversationsWaitingTimerUtil under Robolectric against a local
 * server that is started for each test and whose recorded state (joins, actions) the tests read
 * back. setUp points the "siq_settings" preferences at that server with a 30-second embed waiting
 * time. It also clears the static waiting-chat details and joined ids so tests do not leak into
 * one another, and registers a receiver that collects every "receivelivechat" local broadcast.
 * Asynchronous outcomes are awaited by pumping the main looper: until polls a condition for up to
 * five seconds, and settle idles repeatedly before a check that something did not happen.
 */
package com.zoho.livechat.android.modules.conversations.ui

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Looper
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import com.google.gson.JsonPrimitive
import com.zoho.livechat.android.models.SalesIQChat
import com.zoho.livechat.android.modules.conversations.data.local.WaitingChatDetails
import com.zoho.livechat.android.modules.conversations.ui.utils.ConversationsWaitingTimerUtil
import com.zoho.livechat.android.modules.messages.data.repository.MessagesRepository
import com.zoho.livechat.android.modules.messages.domain.entities.Message
import com.zoho.livechat.android.provider.CursorUtility
import com.zoho.livechat.android.provider.MobilistenInitProvider
import com.zoho.livechat.android.provider.ZohoLDContract
import com.zoho.livechat.android.utils.LiveChatUtil
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import stubs.StandInServer
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class ConversationsUtilTest {
    /**
     * Started in setUp and stopped in tearDown; its url() is written into the settings, which the
     * code under test reads to find the server it talks to.
     */
    private lateinit var server: StandInServer
    private lateinit var context: Context
    /**
     * Every broadcast intent caught, in arrival order; JUnit builds a fresh instance for each
     * test, so the list never carries intents over from an earlier test.
     */
    private val received = mutableListOf<Intent>()
    private val receiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            received += intent
        }
    }

    @Before
    fun setUp() {
        server = StandInServer.start(0, null)
        Robolectric.setupContentProvider(MobilistenInitProvider::class.java, ZohoLDContract.AUTHORITY)
        // The provider registered on the line above supplies the application context; the !! makes
        // setUp fail outright if it is missing.
        context = MobilistenInitProvider.applicationContext()!!
        // commit() writes synchronously, so the server URL and the 30-second waiting time are in
        // place before any code under test reads them; that 30 is why the timer tests expect
        // nothing after 29 s and an action after 31 s.
        context.getSharedPreferences("siq_settings", Context.MODE_PRIVATE).edit()
            .putString("server_url", server.url()).putInt("embed_waiting_time", 30).commit()
        // These are static fields on ConversationsUtil, so they survive between tests unless reset
        // here; keepsWaitingChatDetails asserts a null previous value that an earlier test could
        // otherwise have filled.
        ConversationsUtil.currentWaitingChatDetails = null
        ConversationsUtil.previousWaitingChatDetails = null
        ConversationsUtil.clearJoinedConversationIds()
        LocalBroadcastManager.getInstance(context).registerReceiver(receiver, IntentFilter("receivelivechat"))
    }

    @After
    fun tearDown() {
        // LocalBroadcastManager is a process-wide instance and keeps registered receivers, so this
        // one is removed before the next test registers its own.
        LocalBroadcastManager.getInstance(context).unregisterReceiver(receiver)
        server.stop()
    }

    /**
     * Derives the other ids from chid (for "w1": "conv_w1", "visitor_w1") and stores the chat
     * through CursorUtility so LiveChatUtil.getChat finds it;
     * chatAnsweredBeforeTheEndSendsNoAction calls it twice with the same chid to change the stored
     * status.
     */
    private fun chat(chid: String, status: Int = 2, showQueue: Boolean = false) =
        SalesIQChat(chid, "conv_$chid", "visitor_$chid", "r_$chid", status, 1, System.currentTimeMillis(), showQueue)
            .also { CursorUtility.syncConversation(it) }

    /**
     * Runs the tasks queued on the main looper; results that background work posts to the main
     * thread arrive only when this runs.
     */
    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    /**
     * Each round idles the looper and sleeps 20 ms so work on other threads can progress; once
     * 5000 ms pass with the condition still false, the assertTrue fails the test with "timed out".
     */
    private fun until(condition: () -> Boolean) {
        val end = System.currentTimeMillis() + 5000
        while (!condition()) {
            assertTrue("timed out", System.currentTimeMillis() < end)
            idle()
            Thread.sleep(20)
        }
    }

    /** Lets background work run a while, for checks that something did not happen. */
    private fun settle() = repeat(15) { idle(); Thread.sleep(20) }

    /**
     * Filters the collected broadcasts by their "message" extra, for example "refreshchat" or
     * "validate_conversation_for_deletion".
     */
    private fun messages(name: String) = received.filter { it.getStringExtra("message") == name }

    /**
     * Read fresh from the server on each call, so a polling loop sees actions recorded after it
     * started.
     */
    private fun actions() = server.state().getAsJsonArray("actions")

    @Test
    fun extractsChatIds() {
        // A prefixed id "a_b_42b" is expected to yield "42", a bare "7" comes back unchanged, and
        // null gives null.
        assertEquals("42", ConversationsUtil.extractChatId("a_b_42b"))
        assertEquals("7", ConversationsUtil.extractChatId("7"))
        assertNull(ConversationsUtil.extractChatId(null))
    }

    @Test
    fun keepsWaitingChatDetails() {
        val first = WaitingChatDetails("c1", 1L)
        val second = WaitingChatDetails("c2", 2L)
        assertFalse(ConversationsUtil.q())
        // The first set leaves previous null; the second set is expected to move first into
        // previous and make second current.
        ConversationsUtil.setWaitingChatDetails(first)
        assertEquals(first, ConversationsUtil.currentWaitingChatDetails)
        assertNull(ConversationsUtil.previousWaitingChatDetails)
        assertTrue(ConversationsUtil.q())
        ConversationsUtil.setWaitingChatDetails(second)
        assertEquals(second, ConversationsUtil.currentWaitingChatDetails)
        assertEquals(first, ConversationsUtil.previousWaitingChatDetails)
    }

    @Test
    fun chatsGetTheirNewestMessage() {
        val withMessages = chat("m1")
        val without = chat("m2")
        // The repository ConversationsUtil reads from (kept from the first test that used it).
        val delegate = ConversationsUtil::class.java.getDeclaredField("messagesRepository\$delegate").apply { isAccessible = true }
        // A delegated property keeps its Lazy in a static "$delegate" field, so this is the same
        // repository object that getLastMessageMappedConversations reads, and the messages
        // inserted below are visible to it.
        val repository = (delegate.get(null) as Lazy<*>).value as MessagesRepository
        runBlocking {
            repository.insertMessage(Message(chatId = "m1", id = "a", message = "older", serverTime = 1L, clientTime = 1L), false)
            repository.insertMessage(Message(chatId = "m1", id = "b", message = "newer", serverTime = 2L, clientTime = 2L), false)
        }
        // Expects the same chat objects back in input order, with lastMessage set on them in
        // place: m1 gets "newer" (serverTime 2 over 1), and m2, which has no messages, keeps null.
        val mapped = ConversationsUtil.getLastMessageMappedConversations(listOf(withMessages, without))
        assertSame(withMessages, mapped[0])
        assertEquals("newer", withMessages.lastMessage?.message)
        assertNull(without.lastMessage)
    }

    @Test
    fun joinReachesTheServer() {
        ConversationsUtil.join("j1", "conv_j1")
        // The join reaches the server asynchronously, so the test polls until "conv_j1" appears in
        // the server's joins.
        until { server.state().getAsJsonArray("joins").contains(JsonPrimitive("conv_j1")) }
    }

    @Test
    fun clearingAllButGivenIdsRemovesTheOthersAndBroadcasts() {
        chat("k1"); chat("k2"); chat("k3")
        // A notification row for k2 lets the test check that removing k2 also removes its
        // notification; the final query expects zero rows.
        context.contentResolver.insert(ZohoLDContract.Notifications.CONTENT_URI, android.content.ContentValues().apply {
            put(ZohoLDContract.Notifications.CHID, "k2")
            put(ZohoLDContract.Notifications.NOTIFICATION_ID, 5)
        })
        ConversationsUtil.clearConversationsExcept(listOf("k1", "k3"))
        // Deletion runs asynchronously, so the broadcast is awaited before the database checks: k2
        // is gone and k1 and k3 remain.
        until { messages("validate_conversation_for_deletion").isNotEmpty() }
        assertNull(LiveChatUtil.getChat("k2"))
        assertNotNull(LiveChatUtil.getChat("k1"))
        assertNotNull(LiveChatUtil.getChat("k3"))
        assertEquals(0, context.contentResolver.query(ZohoLDContract.Notifications.CONTENT_URI, null, null, null, null)!!.use { it.count })
    }

    @Test
    fun clearingWithNothingToRemoveDoesNotBroadcast() {
        chat("n1")
        // Every stored chat is in the keep list, so nothing is expected to be deleted or
        // broadcast; settle gives any stray work time to show up first.
        ConversationsUtil.clearConversationsExcept(listOf("n1"))
        settle()
        assertNotNull(LiveChatUtil.getChat("n1"))
        assertTrue(messages("validate_conversation_for_deletion").isEmpty())
    }

    @Test
    fun storesAndReadsLatestConversationTime() {
        ConversationsUtil.updateLatestConversationTime("t1", 1234L)
        assertEquals(1234L, ConversationsUtil.getLatestConversationTime("t1"))
        // An id that was never written reads back as 0L.
        assertEquals(0L, ConversationsUtil.getLatestConversationTime("t2"))
    }

    @Test
    fun clearingAConversationBroadcastsARefresh() {
        chat("r1")
        ConversationsUtil.clearConversation("r1")
        idle()
        // Exactly one "refreshchat" broadcast is expected, carrying the chid but no
        // conversation_id, and the chat row stays while its convID becomes null.
        val refresh = messages("refreshchat").single()
        assertEquals("r1", refresh.getStringExtra("chid"))
        assertFalse(refresh.hasExtra("conversation_id"))
        assertNull(LiveChatUtil.getChat("r1")!!.convID)
    }

    @Test
    fun waitingTimerSendsTheVisitorActionWhenItRunsOut() {
        // Status 5 with showQueue false is expected to put the chat into waitingTimerMap.
        val waiting = chat("w1", status = 5)
        ConversationsWaitingTimerUtil.addToWaitingTimerQueueIfNeeded(waiting)
        idle()
        assertTrue(ConversationsWaitingTimerUtil.waitingTimerMap.containsKey("w1"))
        // Against the 30-second limit, 29 s of looper time sends nothing; 2 more seconds (31 in
        // total) crosses it, after which exactly one action for visitor_w1 with action true is
        // expected and the map entry is removed.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(29))
        assertEquals(0, actions().size())
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2))
        until { actions().size() == 1 }
        val action = actions()[0].asJsonObject
        assertEquals("visitor_w1", action.get("visitor_id").asString)
        assertTrue(action.get("action").asBoolean)
        assertFalse(ConversationsWaitingTimerUtil.waitingTimerMap.containsKey("w1"))
    }

    @Test
    fun stoppedWaitingTimerSendsNothing() {
        val waiting = chat("w2", status = 1)
        ConversationsWaitingTimerUtil.addToWaitingTimerQueueIfNeeded(waiting)
        idle()
        // Stopping is expected to remove the entry, so even 31 s of looper time past the 30-second
        // limit sends no action.
        ConversationsWaitingTimerUtil.stopWaitingTimerIfAvailable(waiting)
        idle()
        assertFalse(ConversationsWaitingTimerUtil.waitingTimerMap.containsKey("w2"))
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(31))
        settle()
        assertEquals(0, actions().size())
    }

    @Test
    fun noTimerForActiveOrQueueShownChats() {
        // A chat with status 2, and one with status 1 but showQueue true, are both expected to get
        // no timer.
        ConversationsWaitingTimerUtil.addToWaitingTimerQueueIfNeeded(chat("w3", status = 2))
        ConversationsWaitingTimerUtil.addToWaitingTimerQueueIfNeeded(chat("w4", status = 1, showQueue = true))
        idle()
        assertFalse(ConversationsWaitingTimerUtil.waitingTimerMap.containsKey("w3"))
        assertFalse(ConversationsWaitingTimerUtil.waitingTimerMap.containsKey("w4"))
    }

    @Test
    fun chatAnsweredBeforeTheEndSendsNoAction() {
        ConversationsWaitingTimerUtil.addToWaitingTimerQueueIfNeeded(chat("w5", status = 1))
        idle()
        // The chat is stored again with status 2 before the limit; the test expects no action and
        // the entry gone, so the outcome depends on the stored status when time runs out, not on
        // the status at the time the chat was queued.
        chat("w5", status = 2)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(31))
        settle()
        assertEquals(0, actions().size())
        assertFalse(ConversationsWaitingTimerUtil.waitingTimerMap.containsKey("w5"))
    }
}
