/*
 * Tests the message store through small use-case classes, all built on the repository singleton
 * taken from the init provider's application. message() derives the acknowledgement key, client
 * id, rChatId and text from its chat and message ids, so tests can look messages up by those
 * values. Lists read through stored() and the providers come newest first by serverTime. The tests
 * that reach a server start one through serve(), which stores its url in preferences, and results
 * are read through isSuccess and data.
 */
package app.messages.usecase

import com.zoho.livechat.android.models.SalesIQChat
import com.zoho.livechat.android.modules.conversations.ui.ConversationsUtil
import com.zoho.livechat.android.modules.messages.data.repository.MessagesRepository
import com.zoho.livechat.android.modules.messages.domain.entities.Message
import com.zoho.livechat.android.modules.messages.domain.entities.MessageProgress
import com.zoho.livechat.android.provider.MobilistenInitProvider
import com.zoho.livechat.android.provider.ZohoLDContract
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Robolectric
import stubs.StandInServer
import tuple.Triad
import ui.UiUtils
import java.io.File

@RunWith(RobolectricTestRunner::class)
class MessagesRepositoryTest {
    /**
     * A new folder for each test, holding data files and files to send.
     */
    @get:Rule
    val folder = TemporaryFolder()

    private lateinit var repository: MessagesRepository
    /**
     * Only tests that call serve() set this. failedSendIsStoredAsFailure stops its server itself
     * and sets this back to null.
     */
    private var server: StandInServer? = null

    @Before
    fun setUp() {
        // Set up first, because the next line takes the application from this provider.
        Robolectric.setupContentProvider(MobilistenInitProvider::class.java, ZohoLDContract.AUTHORITY)
        repository = MessagesRepository.getInstance(MobilistenInitProvider.application())
    }

    @After
    fun tearDown() {
        server?.stop()
    }

    /**
     * message("m1", 1000) gives ack key "ack_chat1", client id "cm1", rChatId "r_chat1" and text
     * "text m1". The tests rely on these derived values when they look messages up.
     */
    private fun message(id: String, time: Long, chatId: String = "chat1", type: Message.Type = Message.Type.Text, conversationId: String = "conv1",
                        sender: String? = "operator", status: Message.Status = Message.Status.Sent) =
        Message("ack_$chatId", conversationId, chatId, "r_$chatId", id, "c$id", "text $id", messageType = type, status = status, sender = sender, serverTime = time)

    /**
     * Fails the test at once if any insert reports failure.
     */
    private fun put(vararg messages: Message) = runBlocking {
        messages.forEach { assertTrue(MessageInserter(repository).insertMessage(it).isSuccess) }
    }

    /**
     * Passes "none" as the acknowledgement key, so the lookup goes by chatId.
     */
    private fun stored(chatId: String = "chat1"): List<Message> =
        runBlocking { AcknowledgedMessagesProvider(repository).fetchMessagesByAcknowledgement("none", chatId).data }

    /**
     * A null list gives an empty id list.
     */
    private fun ids(messages: List<Message>?) = messages.orEmpty().map { it.id }

    private fun serve(data: String? = null): StandInServer {
        // Single quotes become double quotes, so the JSON can be written in Kotlin strings without
        // escapes. With no data, no file is written.
        val file = data?.let { folder.newFile().apply { writeText(it.replace('\'', '"')) } }
        return StandInServer.start(0, file).also {
            server = it
            // commit writes synchronously, so the url is stored before the test's first request.
            UiUtils.getPreferences().edit().putString("server_url", it.url()).commit()
        }
    }

    @Test
    fun insertsAndReadsByAcknowledgementKeyAndType() = runBlocking {
        put(message("m1", 1000), message("x1", 500, chatId = "chat2"))
        MessageInserter(repository).insertMessage(message("m2", 2000, type = Message.Type.Image), true)
        val provider = AcknowledgedMessagesProvider(repository)
        // The key "ack_chat1" finds the chat1 messages even though the chatId given is "other".
        val byKey = provider.fetchMessagesByAcknowledgement("ack_chat1", "other").data
        assertEquals(listOf("m2", "m1"), ids(byKey))
        // Newest first: m2 at 2000, whose previous message is m1 at 1000. Only m2 is marked as
        // last.
        assertEquals(1000L, byKey[0].previousMessageTime)
        assertTrue(byKey[0].isLastMessage)
        assertFalse(byKey[1].isLastMessage)
        assertEquals(listOf("m2", "m1"), ids(provider.observeMessagesByAcknowledgement(null, "chat1").data.first()))
        assertEquals(listOf("m2"), ids(provider.observeMessagesByType("ack_chat1", "chat1", Message.Type.Image).data.first()))
    }

    @Test
    fun observedMessagesEmitOnChange() = runBlocking {
        val emissions = Channel<List<Message>>(Channel.UNLIMITED)
        // The collector runs on IO and feeds the channel. It must be cancelled below, or
        // runBlocking would wait for it forever.
        val job = launch(Dispatchers.IO) { MessageFetcher(repository).observeMessages().data.collect { emissions.send(it) } }
        withTimeout(5000) {
            // The first emission comes before any insert and is empty. withTimeout turns a missing
            // emission into a failure rather than a hang.
            assertEquals(emptyList<String>(), ids(emissions.receive()))
            put(message("m1", 1000))
            assertEquals(listOf("m1"), ids(emissions.receive()))
        }
        job.cancel()
    }

    @Test
    fun lastMessagesGoToTheirChats() = runBlocking {
        put(message("m1", 1000), message("m2", 2000, sender = "visitor"), message("m3", 1500, chatId = "chat2"))
        // The typing message t1 is not among the messages returned below.
        TypingMessagesSetter(repository).setTypingMessages(listOf(message("t1", 3000)), true)
        val fetcher = MessageFetcher(repository)
        // Newest first across chats: m2 (2000), m3 (1500), m1 (1000).
        assertEquals(listOf("m2", "m3", "m1"), ids(fetcher.fetchMessages().data))
        assertEquals("m2", fetcher.findMessageByAcknowledgement("ack_chat1", "chat1").data.id)
        // With true the result is m1, sent by "operator", rather than the newer m2, sent by
        // "visitor".
        assertEquals("m1", fetcher.findMessageByAcknowledgement("ack_chat1", "chat1", true).data.id)
        val chats = listOf("chat1", "chat2", "chat3").map { SalesIQChat(it, "conv", "visitor1", "r", 2, 0, 0, false) }
        val mapped = ConversationsUtil.getLastMessageMappedConversations(chats)
        // chat3 has no messages, so its last message is null.
        assertEquals(listOf("m2", "m3", null), mapped.map { it.lastMessage?.id })
    }

    @Test
    fun locatesMessagesByPositionAndUid() = runBlocking {
        put(message("m1", 1000), message("m2", 2000), message("m3", 3000, conversationId = "conv2"))
        val locator = MessageLocator(repository)
        // "none" fills the ids that match nothing, so each lookup shows which argument it goes by:
        // conv1 gives m1 as first. chat1 gives m3 as last, even though m3 is in conv2.
        assertEquals("m1", locator.findMessageByPosition("conv1", "none", Message.Position.First).data.id)
        assertEquals("m3", locator.findMessageByPosition("none", "chat1", Message.Position.Last).data.id)
        assertEquals("m2", locator.findMessageByUid("conv1", "none", "none", "m2").data.id)
        // Found through rChatId "r_chat1" alone.
        assertEquals("m3", locator.findMessageByUid("none", "none", "r_chat1", "m3").data.id)
        assertFalse(locator.findMessageByUid("conv1", "chat1", "r_chat1", "missing").isSuccess)
        assertFalse(locator.findMessageByPosition("conv9", "chat9", Message.Position.Last).isSuccess)
    }

    @Test
    fun resolvesKeysTypesAndClientIds() = runBlocking {
        put(message("m1", 1000, type = Message.Type.Image))
        val resolver = MessageKeyResolver(repository)
        assertEquals("chat1", resolver.resolveChatIdForAcknowledgement("ack_chat1").data)
        assertFalse(resolver.resolveChatIdForAcknowledgement("ack_none").isSuccess)
        assertTrue(resolver.hasMessageOfType("chat1", Message.Type.Image).data)
        assertFalse(resolver.hasMessageOfType("chat1", Message.Type.Video).data)
        assertTrue(ClientMessageChecker(repository).hasClientMessage("chat1", "cm1").data)
        assertFalse(ClientMessageChecker(repository).hasClientMessage("chat1", "cm2").data)
    }

    @Test
    fun updatesStatusFlagExtrasAndRespondedMessage() = runBlocking {
        put(message("m1", 1000), message("m2", 2000, type = Message.Type.Image))
        val status = MessageStatusUpdater(repository)
        assertTrue(status.updateMessageStatus("chat1", "m1", Message.Status.Failure).isSuccess)
        // Changes every Image message of conv1, which here is only m2.
        status.updateMessageStatusByType("conv1", Message.Type.Image, Message.Status.Uploading)
        MessageFlagUpdater(repository).updateMessageFlag("chat1", "m1", true)
        MessageExtrasUpdater(repository).updateMessageExtras("chat1", "m2", Message.Extras(filePath = "/tmp/a.png", fileSize = 42))
        RespondedMessageUpdater(repository).updateRespondedMessage("chat1", "m1", Message.RespondedMessage(id = "m0", message = "Yes"))
        // Newest first, so m2 comes before m1.
        val (m2, m1) = stored()
        assertEquals(Message.Status.Failure, m1.status)
        assertEquals(true, m1.isFlagged)
        assertEquals("Yes", m1.respondedMessage?.message)
        assertEquals(Message.Status.Uploading, m2.status)
        assertEquals("/tmp/a.png", m2.extras?.localFilePath)
        assertEquals(42L, m2.extras?.localFileSize)
        assertTrue(MessageUpdater(repository).updateMessage(m1.copy(message = "edited")).isSuccess)
        assertEquals("edited", stored()[1].message)
        assertFalse(status.updateMessageStatus("chat1", "missing", Message.Status.Sent).isSuccess)
        assertFalse(MessageUpdater(repository).updateMessage(message("missing", 5)).isSuccess)
        // The failed updates neither add nor drop messages.
        assertEquals(listOf("m2", "m1"), ids(stored()))
    }

    @Test
    fun marksMessagesRead() = runBlocking {
        put(message("m1", 1000), message("m2", 2000), message("m3", 3000))
        val marker = MessageReadMarker(repository)
        marker.markMessageSeen("conv1", "m1")
        // Newest first [m3, m2, m1]: only m1, the message seen, is read.
        assertEquals(listOf(null, null, true), stored().map { it.isRead })
        // Marks messages up to time 2000, so m2 becomes read and m3 stays unread.
        marker.markChatReadUntil("chat1", 2000, true)
        assertEquals(listOf(null, true, true), stored().map { it.isRead })
        ChatUnreadResetter(repository).resetUnreadState("chat1")
        assertEquals(listOf(true, true, true), stored().map { it.isRead })
        // With false, messages up to 1000, here m1, are set back to unread.
        marker.markChatReadUntil("chat1", 1000, false)
        assertEquals(listOf(true, true, false), stored().map { it.isRead })
    }

    @Test
    fun removesAndClearsMessages() = runBlocking {
        put(message("m1", 1000), message("m2", 2000, type = Message.Type.Image), message("m3", 3000, conversationId = "conv2"),
            message("m4", 4000, status = Message.Status.Sending), message("m5", 5000, status = Message.Status.Failure), message("x1", 1000, chatId = "chat2"))
        val remover = ChatMessageRemover(repository)
        remover.removeMessage("chat1", "m1")
        remover.removeMessagesByType("chat1", Message.Type.Image)
        remover.removeMessagesByConversation("chat1", "conv2")
        // m1 was removed by id, m2 by the Image type and m3 by conversation conv2, which leaves m5
        // and m4.
        assertEquals(listOf("m5", "m4"), ids(stored()))
        PendingMessagesCleaner(repository).clearPendingMessages()
        // The Sending message m4 is cleared; the Failure message m5 stays.
        assertEquals(listOf("m5"), ids(stored()))
        ChatHistoryCleaner(repository).clearChatHistory("chat2")
        // Clearing chat2 leaves the chat1 messages as they were.
        assertEquals(emptyList<String>(), ids(stored("chat2")))
        assertEquals(listOf("m5"), ids(stored()))
    }

    @Test
    fun setsAndClearsTypingMessages() = runBlocking {
        put(message("m1", 1000))
        val setter = TypingMessagesSetter(repository)
        setter.setTypingMessages(listOf(message("t1", 2000)), true)
        // The second call replaces t1, so only t2 is stored as typing.
        setter.setTypingMessages(listOf(message("t2", 3000)), true)
        val withTyping = stored()
        assertEquals(listOf("t2", "m1"), ids(withTyping))
        assertEquals(true, withTyping[0].isTyping)
        // m1 stays the last message while a typing message sits above it.
        assertTrue(withTyping[1].isLastMessage)
        // A null second argument removes the typing message.
        setter.setTypingMessages(listOf(message("t2", 3000)), null)
        assertEquals(listOf("m1"), ids(stored()))
    }

    @Test
    fun migratesChatIdWithProgress() = runBlocking {
        put(message("m1", 1000, chatId = "temp"))
        MessageProgressUpdater(repository).updateMessageProgress("temp", "m1", 30)
        // Moves the message and its progress from "temp" to "chat9" and sets rChatId to "wms9".
        ChatIdMigrator(repository).migrateChatId("temp", "chat9", "wms9")
        assertEquals(emptyList<String>(), ids(stored("temp")))
        assertEquals("wms9", stored("chat9").single().rChatId)
        assertEquals(listOf(MessageProgress("chat9", "m1", 30)), MessageProgressObserver(repository).observeMessageProgress("chat9").data.first())
    }

    @Test
    fun reportsProgressPerChat() = runBlocking {
        val updater = MessageProgressUpdater(repository)
        updater.updateMessageProgress("chat1", "m1", 40)
        updater.updateMessageProgress("chat1", "m2", 10)
        updater.updateMessageProgress("chat2", "m3", 5)
        // A second update for m1 replaces 40 with 60 rather than adding an entry. The chat2 entry
        // is kept out of the chat1 list.
        updater.updateMessageProgress("chat1", "m1", 60)
        val observer = MessageProgressObserver(repository)
        assertEquals(listOf(MessageProgress("chat1", "m2", 10), MessageProgress("chat1", "m1", 60)), observer.observeMessageProgress("chat1").data.first())
        // A null progress removes the entry for m2.
        updater.updateMessageProgress("chat1", "m2", null)
        assertEquals(listOf("m1"), observer.observeMessageProgress("chat1").data.first().map { it.messageId })
    }

    @Test
    fun sendsTextAndFileToTheServer() = runBlocking {
        serve()
        val sender = MessageSender(repository)
        assertTrue(sender.sendMessage("ack_chat1", "chat1", "conv1", "client1", "Hi").isSuccess)
        val file = folder.newFile("photo.png").apply { writeBytes(ByteArray(20000) { it.toByte() }) }
        val attachment = Message.Attachment(mimeType = "image/png", name = "photo.png", size = 20000)
        assertTrue(sender.sendMessage("ack_chat1", "chat1", "conv1", "client2", null, Message.Type.Image, attachment, files = listOf(file)).isSuccess)
        val state = server!!.state()
        // The server records posts in the order they were sent: the text first, then the image.
        val posted = state.getAsJsonObject("messages").getAsJsonArray("conv1").map { it.asJsonObject }
        assertEquals("Hi", posted[0].get("text").asString)
        val fileId = posted[1].getAsJsonObject("attachment").get("file_id").asString
        // The server holds the full 20000 bytes under the file id the post carried.
        assertEquals(20000, state.getAsJsonObject("uploads").getAsJsonObject(fileId).get("size").asInt)
        val (image, text) = stored()
        // The stored text takes its id and time from the server's reply, not from the values given
        // when sending.
        assertEquals(posted[0].get("message_id").asString, text.id)
        assertEquals(posted[0].get("time").asLong, text.serverTime)
        assertEquals(listOf(Message.Status.Sent, Message.Status.Sent), listOf(text.status, image.status))
        assertEquals(fileId, image.attachment?.url)
        assertEquals("image/png", image.attachment?.type)
        assertTrue(ClientMessageChecker(repository).hasClientMessage("chat1", "client2").data)
        // No progress entry is left after a finished upload.
        assertEquals(emptyList<MessageProgress>(), MessageProgressObserver(repository).observeMessageProgress("chat1").data.first())
    }

    @Test
    fun syncStoresServerMessagesOnce() = runBlocking {
        serve("{'conversations':{'conv1':[{'message_id':'s1','chat_id':'chat1','text':'Hello','type':'text','time':1000,'sender':'operator'}," +
            "{'message_id':'s2','text':'Later','type':'image','time':5000,'sender':'operator'}]}}")
        val fetcher = MessageSyncFetcher(repository)
        // toTime 2000 keeps s1 at 1000 and leaves out s2 at 5000.
        val synced = fetcher.fetchMessageSyncData("ack_chat1", "conv1", "chat1", "r1", toTime = 2000, isInitialCall = true).data
        assertEquals(listOf("s1"), ids(synced.messages))
        assertEquals(Triad(false, "chat1", true), MessageSyncStateLoader(repository).loadSyncState().data)
        val file = folder.newFile("photo.png").apply { writeBytes(ByteArray(10)) }
        MessageSender(repository).sendMessage("ack_chat1", "chat1", "conv1", "client1", null, Message.Type.Image, Message.Attachment(name = "photo.png"), files = listOf(file))
        ChatHistoryCleaner(repository).clearChatHistory("chat1")
        fetcher.fetchMessageSyncData("ack_chat1", "conv1", "chat1", "r1")
        val all = stored()
        // After the history is cleared, a sync without toTime brings back s1 and s2 below the
        // newest entry.
        assertEquals(listOf("s2", "s1"), ids(all.drop(1)))
        // The server's type "image" is stored as Message.Type.Image.
        assertEquals(Message.Type.Image, all[1].messageType)
        assertEquals("Hello", all[2].message)
        // The image sent before clearing comes back first, with its client id, the uploaded file's
        // id as url and its file name.
        assertEquals("client1", all[0].clientMessageId)
        assertEquals(server!!.state().getAsJsonObject("uploads").keySet().single(), all[0].attachment?.url)
        assertEquals("photo.png", all[0].attachment?.fileName)
    }

    @Test
    fun validatesChatConfigurationWithTheServer() = runBlocking {
        serve("{'conversations':{'conv1':[]}}")
        val validator = ChatConfigurationValidator(repository)
        // conv1 exists on the server, so it validates. conv2 fails only when the flag is true.
        assertTrue(validator.validateChatConfiguration("conv1", true).isSuccess)
        assertFalse(validator.validateChatConfiguration("conv2", true).isSuccess)
        assertTrue(validator.validateChatConfiguration("conv2", false).isSuccess)
    }

    @Test
    fun failedSendIsStoredAsFailure() = runBlocking {
        val stopped = serve()
        val sender = MessageSender(repository)
        val missing = File(folder.root, "gone.pdf")
        // The file does not exist, so the send fails, and the server is stopped before the text
        // send after it.
        assertFalse(sender.sendMessage("ack_chat1", "chat1", "conv1", "client1", null, Message.Type.File, files = listOf(missing)).isSuccess)
        stopped.stop()
        server = null
        assertFalse(sender.sendMessage("ack_chat1", "chat1", "conv1", "client2", "Hi").isSuccess)
        // Both failed sends are still stored, each with status Failure.
        assertEquals(listOf(Message.Status.Failure, Message.Status.Failure), stored().map { it.status })
        assertEquals(0, stopped.state().getAsJsonObject("messages").size())
        assertFalse(MessageSyncFetcher(repository).fetchMessageSyncData("ack_chat1", "conv1", "chat1", "r1").isSuccess)
        // The last value of the sync state is false after the failed sync, where a successful one
        // gave true.
        assertEquals(Triad(false, "chat1", false), MessageSyncStateLoader(repository).loadSyncState().data)
    }
}
